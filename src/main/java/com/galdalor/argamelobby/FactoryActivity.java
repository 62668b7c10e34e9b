/*
 * Extends the Unity player activity with public methods for a controller link, a small game store
 * and device info. Controller calls go to one lazily built ISageBlue and return fixed fallback
 * values while none exists. Store calls map a package name to an APK file name, then launch,
 * install or download that game through DownloadAppService. downloadGameStatus polls
 * DownloadManager and records sizes and speed in infoMap. The progress getters only read infoMap,
 * so they report nothing until a running download has been polled.
 */
package com.galdalor.argamelobby;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdalor.argamelobby.ble.ISageBlue;
import com.galdalor.argamelobby.ble.SageBlue;
import com.galdalor.argamelobby.download.DownloadAppService;
import com.galdalor.argamelobby.download.PreferenceHelper;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FactoryActivity extends UnityPlayerActivity {
	/**
	 * Set in onCreate and passed to SageBlue by init, so init needs onCreate to have run first.
	 */
	private Context context;
	private ISageBlue sageBlue;
	/**
	 * Holds the gameParam extra as read on each resume; it becomes null when the intent carries no
	 * such extra.
	 */
	private String mParam = "";
	private String TAG = "FactoryActivity";

	/**
	 * Extra key that onResume reads and openGameApp writes, so a game started from here receives
	 * the param under the same key.
	 */
	private static final String GAMEPARAM = "gameParam";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = this.getIntent();
		mParam = intent.getStringExtra(GAMEPARAM);
		Log.e(TAG, "onResume param: " + mParam);
	}

	/**
	 * Creates the SageBlue only on the first call and reuses it afterwards, so a later call
	 * re-inits the same object with a new address.
	 */
	public void init(long targetBleAddress) {
		if (sageBlue == null) {
			sageBlue = new SageBlue(context);
		}

		sageBlue.init(targetBleAddress);
	}

	/**
	 * Leaves sageBlue set, so the getters below keep delegating to it after this call.
	 */
	public void destoryInit() {
		if (sageBlue != null) {
			sageBlue.destoryInit();
		}
	}

	/**
	 * This getter and those below return their fallback (0, or 127 for the two positions) until
	 * init has created sageBlue.
	 */
	public int getBleEvent() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getEvent();
		}
		return ret;
	}

	public void notifyBlue(byte value0, byte value1, byte value2) {
		if (sageBlue != null) {
			sageBlue.notifyBlue(value0, value1, value2);
		}
	}

	public int getBleConnState() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getConnState();
		}

		return ret;
	}

	public int getFrontAndBackPosition() {
		int ret = 127;
		if (sageBlue != null) {
			ret = sageBlue.getFrontAndBackPosition();
		}
		return ret;
	}

	public int getLeftAndRightPosition() {
		int ret = 127;
		if (sageBlue != null) {
			ret = sageBlue.getLeftAndRightPosition();
		}
		return ret;
	}

	public int getButton2Event() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getButton2Event();
		}
		return ret;
	}

	public int getButton3Event() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getButton3Event();
		}
		return ret;
	}

	public int getButton4Event() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getButton4Event();
		}
		return ret;
	}

	public int getButton5Event() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getButton5Event();
		}
		return ret;
	}

	public int getButton6Event() {
		int ret = 0;
		if (sageBlue != null) {
			ret = sageBlue.getButton6Event();
		}
		return ret;
	}

	public String getExternalAppParam() {
		return mParam;
	}

	/**
	 * Kills the app's own background processes, then its own process; code after this call does
	 * not run.
	 */
	public void exitApp() {
		ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityMgr.killBackgroundProcesses(this.getPackageName());
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void openGameApp(String packageName, String param) {
		Log.e(TAG, "-------------------openGameApp------------------------");
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		// The extra is added only for a non-empty param, so otherwise the started game sees no
		// gameParam at all.
		if (!TextUtils.isEmpty(param)) {
			launchIntent.putExtra(GAMEPARAM, param);
		}
		startActivity(launchIntent);
	}

	public int getVersionCode() {
		// Stays 1 when the package lookup fails.
		int versionCode = 1;
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;// 获取版本号(内部识别号)
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public boolean isDebugDev() {
		// True when the path in DownloadAppService.APP_DEBUG_FOLDER exists on the device.
		String apkNameStr = DownloadAppService.APP_DEBUG_FOLDER;
		File apk = new File(apkNameStr);
		return apk.exists();
	}

	/**
	 * description(打开应用商城游戏)
	 * return startType : 0:error 1:download 2:install 3:open
	 **/
	public int openExternalGame(String downloadUrl, String packageName, String param) {
		// An empty URL or package name returns 0 before any check.
		int startType = 0;
		if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(packageName)) {
			return startType;
		}
		// APK name used both for the stored download id and for the file, e.g. a.b.c becomes
		// a_b_c.apk.
		String gameName = packageName.replace(".", "_") + ".apk";
		Log.e(TAG, "openExternalGame----gameName-------------" + gameName);
		if (isInstallApkGame(packageName)) {
			openGameApp(packageName, param);

			startType = 3;
		} else {
			// Only STATUS_RUNNING counts as in progress; -1 (no record), pending, paused and
			// failed all reach default and start a new download.
			int state = downloadGameStatus(packageName);
			Log.e(TAG, "downloadGameStatus-------------" + state);
			switch (state) {
			case DownloadManager.STATUS_RUNNING:
				startType = 1;
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// A successful record does not ensure the APK is still in the download folder, so
				// a missing file is downloaded again and 1 is returned.
				if (isDownloadFile(gameName)) {
					startType = 2;
					installGameAPK(gameName);
				} else {
					startType = 1;
					downloadApk(downloadUrl, gameName);
				}
				break;
			default:
				startType = 1;
				downloadApk(downloadUrl, gameName);
				break;
			}
		}
		return startType;
	}

	/**
	 * Uses the sizes last stored by downloadGameStatus, e.g. 3 MB of 12 MB gives 25; returns 0
	 * until a running download has been polled.
	 */
	public int getDownloadPercent(String packageName) {
		String gameName = packageName.replace(".", "_") + ".apk";
		Info info = infoMap.get(gameName);
		int percent = 0;
		if (info != null) {
			float cldl = info.currSize;
			float cldt = info.totoalSize;
			float percentDn = 100.0F * cldl / cldt;
			percent = (int) percentDn;
		}
		return percent;
	}

	public String getDownloadSpeed(String packageName) {
		String gameName = packageName.replace(".", "_") + ".apk";
		Info info = infoMap.get(gameName);
		String speed = "";
		if (info != null) {
			int ds = info.speed;
			// The stored speed is bytes per millisecond and is labelled KB; 1024 or more shows one
			// truncated decimal, so 1536 gives 1.5MB/S and 1000 gives 1000KB/S.
			int decimal = info.speed % 1024;
			if (ds >= 1024) {
				speed = String.format("%d.%dMB", ds / 1024, decimal * 10 / 1024);
			} else {
				speed = ds + "KB";
			}
			speed = speed + "/S";
		}
		return speed;
	}

	/**
	 * Gives e.g. 1.5 MB/12.0 MB from the last polled sizes, or an empty string before any running
	 * poll.
	 */
	public String getDownloadSizeProgress(String packageName) {
		String gameName = packageName.replace(".", "_") + ".apk";
		Info info = infoMap.get(gameName);
		String ret = "";
		if (info != null) {
			String cldl = convertFileSize(info.currSize);
			String cldt = convertFileSize(info.totoalSize);

			ret = cldl + "/" + cldt;
		}
		return ret;
	}

	/**
	 * @return DownloadManager.STATUS_*, or -1 if no download is found
	 **/
	public int downloadGameStatus(String packageName) {
		String gameName = packageName.replace(".", "_") + ".apk";
		// Looks up the download id that PreferenceHelper saved under the APK name.
		long downloadId = PreferenceHelper.getDownloadId(gameName, context);
		DownloadManager mManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = mManager.query(query);
		// Stays -1 when the cursor is null or has no row.
		int state = -1;
		if (cursor != null && cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int currSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			int totoalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			// Sizes and speed are recorded only while running, so after completion the getters
			// keep showing the last running values.
			if (state == DownloadManager.STATUS_RUNNING) {
				int speed = 0;
				long lastTime = 0;
				Info info = infoMap.get(gameName);
				if (info != null) {
					// speed briefly holds the previous byte count as the baseline for the
					// difference below.
					speed = info.currSize;
					lastTime = info.lastTime;
				} else {
					info = new Info();
				}
				int dis = (currSize - speed);// bytes

				long dtime = System.currentTimeMillis();
				// Bytes per millisecond since the last poll, with at least 1 ms as divisor; e.g.
				// 500000 to 1500000 bytes over 1000 ms gives 1000. On the first poll lastTime is
				// 0, so the result is near 0.
				speed = (int) (dis / Math.max(1, dtime - lastTime));
				info.speed = speed;
				info.currSize = currSize;
				info.totoalSize = totoalSize;
				info.lastTime = dtime;
				infoMap.put(gameName, info);
			}
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return state;
	}

	private boolean isDownloadFile(String gameName) {
		String apkNameStr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ DownloadAppService.DOWNLOAD_FOLDER_NAME + File.separator + gameName;
		File apk = new File(apkNameStr);
		return apk.exists();
	}

	/**
	 * Keyed by APK name; only downloadGameStatus writes it and the three progress getters read it.
	 */
	Map<String, Info> infoMap = new HashMap<String, Info>();

	/**
	 * Last polled state of one download: byte counts, speed in bytes per millisecond and the poll
	 * time in milliseconds.
	 */
	class Info {
		int speed;
		int currSize;
		int totoalSize;
		long lastTime;
	}

	private String convertFileSize(long size) {
		String res;
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		// Picks the largest unit the size reaches and drops the decimal above 100 of a unit, so
		// 1536 gives 1.5 KB and 150 MiB gives 150 MB.
		if (size >= gb) {
			res = String.format("%.1f GB", (float) size / gb);
		} else if (size >= mb) {
			float f = (float) size / mb;
			res = String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
		} else if (size >= kb) {
			float f = (float) size / kb;
			res = String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
		} else
			res = String.format("%d B", size);
		return res;
	}

	private void installGameAPK(String gameName) {
		Log.e(TAG, "-------------------installGameAPK------------------------");
		// Same path that isDownloadFile checks.
		String apkNameStr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ DownloadAppService.DOWNLOAD_FOLDER_NAME + File.separator + gameName;
		DownloadAppService.installApk(context, apkNameStr);
	}

	private void downloadApk(String downloadUrl, String gameName) {
		Log.e(TAG, "-------------------start DownloadAppService------------------------");
		// Passes the URL and APK name to DownloadAppService as extras and returns at once, so
		// openExternalGame reports 1 without waiting.
		Intent intent = new Intent(context, DownloadAppService.class);
		intent.putExtra(DownloadAppService.DOWNLOAD_URL_KEY, downloadUrl);
		intent.putExtra(DownloadAppService.DOWNLOAD_FILE_NAME_KEY, gameName);
		startService(intent);
	}

	private boolean isInstallApkGame(String packageName) {
		PackageManager pckMan = getPackageManager();
		// Scans every installed package for an exact name match.
		List<PackageInfo> packageInfos = pckMan.getInstalledPackages(0);
		boolean isInstall = false;
		for (PackageInfo pInfo : packageInfos) {
			if (pInfo.packageName.equals(packageName)) {
				isInstall = true;
				break;
			}
		}
		return isInstall;
	}

	public String getPhoneVersion() {
		String version = android.os.Build.VERSION.RELEASE;
		// A null or empty release string becomes an empty string.
		if (TextUtils.isEmpty(version)) {
			version = "";
		}
		return version;
	}

	public String getPhoneType() {
		String type = android.os.Build.BRAND + " " + android.os.Build.MODEL;
		if (TextUtils.isEmpty(type)) {
			type = "";
		}
		return type;
	}

	public String getPhoneIMEI() {
		String imei = "";
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			imei = telephonyManager.getDeviceId();
		}
		// getDeviceId may return null; null and an empty id both become an empty string.
		if (TextUtils.isEmpty(imei)) {
			imei = "";
		}
		return imei;
	}
}
