/*
 * Robolectric test that the manifest launches the main menu and that its first three buttons, in
 * layout order, start the scan screen, the help screen and a view intent for the store address.
 */
package cn.belvolix.dxx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    // Starts the app as Android does: the manifest's launcher activity.
    @Test
    public void buttonsOpenScanHelpAndStore() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.belvolix.dxx");
        assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
        // The buttons are taken by index from the layout's root group, so reordering them in
        // activity_main_menu breaks this test.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        buttons.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the click just before it.
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        buttons.getChildAt(1).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        buttons.getChildAt(2).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://store.example", store.getDataString());
    }
}
