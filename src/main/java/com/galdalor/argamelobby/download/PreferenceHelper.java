/*
 * Stores the DownloadManager id of each game's download in a private SharedPreferences file, keyed
 * by "downloadId_" plus the game name, so the id can be read back or removed by name.
 */
package com.galdalor.argamelobby.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferenceHelper {
	private static final String GAME_DOWN_SP = "gameDownload";
	private static final String DOWNLOADID = "downloadId_";
	private static final String LASTDOWNLOADTIME = "lastDownloadTime_";
	private static final String LASTDOWNLOADSIZE = "lastDownloadSize_";

	private static SharedPreferences getPreferences(Context context) {
		return obtainWinPreference(context, GAME_DOWN_SP);
	}

	/**
	 * MODE_PRIVATE makes the file readable only by this app.
	 */
	private static SharedPreferences obtainWinPreference(Context context,
			String configName) {
		SharedPreferences preferences = context.getSharedPreferences(
				configName, Context.MODE_PRIVATE);
		return preferences;
	}

	public static void saveDownloadId(String gameName, long downloadId,
			Context context) {
		String downId = DOWNLOADID + gameName;
		SharedPreferences preferences = getPreferences(context);
		Editor edit = preferences.edit();
		// commit writes synchronously, and a second save for the same game overwrites the first
		// id.
		edit.putLong(downId, downloadId);
		edit.commit();
	}
	
	/**
	 * Returns 0 when no id is stored or when reading throws.
	 */
	public static long getDownloadId(String gameName, Context context) {
		long downloadId  = 0;
		String downId = DOWNLOADID + gameName;
		try {
			SharedPreferences preferences = getPreferences(context);
			downloadId = preferences.getLong(downId, 0);
		} catch (Exception e) {
		}
		return downloadId;
	}
	/**
	 * Removes the stored id; removing a key that is absent has no effect.
	 */
	public static void deleteDownloadId(String gameName, Context context) {
		String downId = DOWNLOADID + gameName;
		SharedPreferences preferences = getPreferences(context);
		Editor edit = preferences.edit();
		edit.remove(downId);
		edit.commit();
	}
}
