/*
 * Opens the fixed store web address in whatever app handles ACTION_VIEW for it.
 */
package cn.belvolix.dxx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Utils {

	public static void ShowStore(Activity activity){
        String url = "http://store.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
	}

}
