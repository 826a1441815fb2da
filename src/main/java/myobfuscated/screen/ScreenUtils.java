/*
 * Decides tablet or phone from the screen size class and sets the activity's orientation from it.
 */
package myobfuscated.screen;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

public class ScreenUtils {

    /** A large or extra large screen counts as a tablet. */
    public static boolean isTablet(Resources resources) {
        int layout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes grow from small to extra large, so >= LARGE takes large and extra large; an
        // undefined size counts as a phone.
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Tablets follow the user's rotation; phones are locked to portrait. */
    public static void applyOrientation(Activity activity) {
        activity.setRequestedOrientation(isTablet(activity.getResources())
                ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
