/*
 * A static helper that widens a path's permissions through a root shell; failures are only logged,
 * so callers never learn whether it worked.
 */
package com.ralvovan.fingerprint;

import android.util.Log;

public class tesoutil {
	/**
	 * Opens the permissions of the directory tree at path as root (chmod -R 777 through su), so
	 * the reader's device nodes can be opened without the USB permission dialog.
	 */
	public static void upgradedirPermission(String path) {
		try {
			Process su = Runtime.getRuntime().exec(new String[] { "su", "-c", "chmod -R 777 " + path });
			// Blocks the calling thread until su exits.
			int code = su.waitFor();
			if (code != 0) {
				Log.e("tesoutil", "su chmod -R 777 " + path + " ended with " + code);
			}
		} catch (Exception e) {
			Log.e("tesoutil", "su failed: " + e);
		}
	}
}
