/*
 * Resolves this package's launcher activity, or falls back to the named gallery activity when the
 * query finds none. It then builds that activity through setup and prints the visible view tree,
 * one line per view, with its class name, id name and any text.
 */
package com.telnevia.artboard;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start: does the host's part (finds the launcher activity in the manifest and runs it
 * under Robolectric), then prints what the screen shows. Run from the README, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first match wins; the hard-coded name is used only when the manifest query returns
        // nothing.
        String name = found.isEmpty() ? "com.telnevia.artboard.activity.ProjectsGalleryActivity"
                : found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> activityClass =
                (Class<? extends android.app.Activity>) Class.forName(name);
        // The launcher intent is passed on, so the activity gets the same intent as it would from
        // the launcher.
        android.app.Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("Screen of " + name + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no id part.
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * An id with no resource entry makes the lookup throw, and the raw number is printed instead.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
