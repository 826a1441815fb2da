/*
 * Returns the test URL from the test.json asset only when its enable flag is set, and null
 * otherwise. getTestUrl reads the asset through getJsonFromAssets, which opens it and reads it
 * whole via convertStreamToString. A missing, empty or malformed file yields null rather than an
 * exception.
 */
package com.lorvanix.update.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlTestUtil {

    public static String getTestUrl(Context context) {
        String json = getJsonFromAssets(context, "test.json");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String url = jsonObject.optString("test_url");
            // optBoolean gives false when enable_test is absent, so the flag must be present for a
            // URL to be returned.
            boolean enable = jsonObject.optBoolean("enable_test");
            return enable ? url : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getJsonFromAssets(Context context, String filename) {
        try {
            InputStream inputStream = context.getAssets().open(filename);
            return convertStreamToString(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String convertStreamToString(InputStream is) {
        String s = null;
        try {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // UTF-8 text as one token; an empty asset gives null.
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            s = scanner.hasNext() ? scanner.next() : null;
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

}
