/*
 * Main menu screen with three public handlers, each taking the clicked View so layout buttons can
 * name them, which open the scan screen, the help screen or the store.
 */
package cn.belvolix.dxx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
    }

    public void onMainScan(View view) {
        startActivity(new Intent(this, ScanActivity.class));
    }

    public void onMainHelp(View view) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Utils.ShowStore opens the store; the menu test sees it as an ACTION_VIEW intent.
     */
    public void onMainStore(View view) {
        Utils.ShowStore(this);
    }
}
