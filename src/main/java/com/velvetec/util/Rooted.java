/*
 * Static checks against the device itself. Root is detected from the build tags and known su
 * paths, BlueStacks from a fixed list of file paths, and mock locations from a secure setting.
 * Every call reads the file system or settings afresh; nothing is cached.
 */
package com.velvetec.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Signals of a device that cannot be trusted with its location. */
public class Rooted {

	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/app/Superuser.apk",
			"/data/local/xbin/su", "/data/local/bin/su"
	};

	private static final String[] BLUESTACKS_PATHS = {
			"/data/app/com.bluestacks.appmart-1.apk", "/data/app/com.bluestacks.home-1.apk",
			"/data/bluestacks.prop", "/data/data/com.bluestacks.home", "/sdcard/windows/BstSharedFolder"
	};

	public static boolean isDeviceRooted() {
		String tags = Build.TAGS;
		// A build signed with test keys counts as rooted even when no su binary is present.
		if (tags != null && tags.contains("test-keys"))
			return true;
		for (String path : SU_PATHS) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	/** @return the BlueStacks files found on the device; empty on a real phone */
	public static List<String> getIsBlueStacksEnvironment() {
		List<String> found = new ArrayList<String>();
		// Every path that exists is collected, not just the first, so callers can report which
		// ones matched.
		for (String path : BLUESTACKS_PATHS) {
			if (new File(path).exists())
				found.add(path);
		}
		return found;
	}

	@SuppressWarnings("deprecation")
	public static boolean isAllowedMockLocation() {
		Context context = WeakContext.getContext();
		// With no context from WeakContext the answer is false. Only the exact string "1" counts
		// as enabled.
		return context != null
				&& "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
	}
}
