/*
 * Estimates whether free memory is too small for full-screen bitmaps, sized by
 * DeviceUtils.getMaxDisplaySize, and shows a modal dialog offering to clear or close.
 */
package com.renlenex.draw.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import myobfuscated.draw.R;

public class MemoryUtils {
	/**
	 * Returns true when the available memory is below what the display size needs,
	 * or when it can't be queried.
	 */
	public static boolean isLowOnMemory(Context context) {
		final Size displaySize = DeviceUtils.getMaxDisplaySize(context.getResources().getDisplayMetrics());

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return true;
		}
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes; dividing by 1048576 gives whole MiB.
		long availableMemory = mi.availMem / 1048576L;// MB
		// The product and division run in int arithmetic and are truncated before becoming double.
		// For a 2560x1920 size, 2560 * 3 * 1920 * 4 = 58,982,400, so required is 58.
		double required = displaySize.width * 3 * displaySize.height * 4 / 1000000;
		return availableMemory < required;
	}

	/**
	 * With setCancelable(false), back presses and outside taps don't dismiss the dialog, so one of
	 * the two buttons must be pressed; each dismisses first, then runs its action if it is
	 * non-null.
	 */
	public static void showLowMemoryDialog(Context context, final Runnable closeAction, final Runnable clearAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.error_insufficient_memory).setMessage(R.string.error_insufficient_memory_free_space)
				.setCancelable(false);

		builder.setPositiveButton(R.string.btn_clear_capital, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (clearAction != null) {
					clearAction.run();
				}
			}
		}).setNegativeButton(R.string.btn_close_capital, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				if (closeAction != null) {
					closeAction.run();
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
