/*
 * Callback that receives an activity result's request code and returned intent.
 */
package com.maning.updatelibrary.utils;

import android.content.Intent;

public interface ActForResultCallback {
    void onActivityResult(int requestCode, Intent data);
}
