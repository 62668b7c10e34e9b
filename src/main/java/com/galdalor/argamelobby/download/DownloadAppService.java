/*
 * Downloads APK files through the system DownloadManager and opens the installer when each one
 * finishes. onStartCommand takes a URL and file name from the intent, registers a completion
 * receiver under that name and starts a DownloadRunable thread. That thread enqueues the request
 * and records the download id, with the name and start id, in hashMap and in PreferenceHelper. On
 * a completion broadcast, checkStatus looks up the id. On success it installs the file,
 * unregisters the receiver for that name, stops the service for that start id and drops the entry.
 */
package com.galdalor.argamelobby.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadAppService extends Service {

	private static final String APP_NAME = "SGARGames";
	private static final String APP_DEBUG_NAME = "Debug" + File.separator
			+ "AndroidToken";
	/**
	 * External-storage path of a debug folder under the app directory. DOWNLOAD_FOLDER_NAME is
	 * relative to the storage root and has to match the folders startDownload creates.
	 */
	public static final String APP_DEBUG_FOLDER = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ APP_NAME
			+ File.separator + APP_DEBUG_NAME;
	private static final String DOWNLOAD_NAME = "GAMEAPK";

	public static final String DOWNLOAD_FOLDER_NAME = APP_NAME + File.separator
			+ DOWNLOAD_NAME;

	/**
	 * Intent extra keys read by onStartCommand.
	 */
	public static final String DOWNLOAD_URL_KEY = "download_url";
	public static final String DOWNLOAD_FILE_NAME_KEY = "apk_name";

	private static final String SERVICEIDACTION = "ServiceIdAction";

	/**
	 * Maps a download id, as a decimal string, to a map holding the APK name and start id. It is
	 * written on the download thread and read on the receiver's thread.
	 */
	private Map<String, Map> hashMap = new ConcurrentHashMap<String, Map>();
	/**
	 * Maps an APK name to its completion receiver, so the receiver can be unregistered once that
	 * file is done.
	 */
	private HashMap<String, BroadcastReceiver> receMaps = new HashMap<String, BroadcastReceiver>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("DownloadAppService",
				"-------------------onStartCommand------------------------");
		if (intent != null) {
			String downloadUrl = intent.getExtras().getString(DOWNLOAD_URL_KEY);
			String downloadName = intent.getExtras().getString(
					DOWNLOAD_FILE_NAME_KEY);
			// Both extras are required; a request missing either one is ignored but still counts
			// as a start.
			if (!TextUtils.isEmpty(downloadUrl)
					&& !TextUtils.isEmpty(downloadName)) {
				DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
				// The receiver is registered before the download is enqueued, so a fast completion
				// is not missed. Its filter matches only the action, so every registered receiver
				// sees every completed download, and the id lookup decides which entry is handled.
				registerReceiver(receiver, new IntentFilter(
						DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				receMaps.put(downloadName, receiver);
				Log.e("onStartCommand",
						"-------------------DownloadRunable------------------------");
				new Thread(new DownloadRunable(downloadUrl, downloadName,
						startId)).start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (intent.getAction() == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
				Log.e("onReceive",
						"-------------------ACTION_DOWNLOAD_COMPLETE------------------------");
				checkStatus(context, completeDownloadId);
			}
		}

		/**
		 * An unknown id, or one whose entry was already removed, finds a null map and nothing
		 * happens. Only STATUS_SUCCESSFUL acts; every other status is left as it is.
		 */
		private void checkStatus(Context context, Long completeDownloadId) {
			DownloadManager mManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Query query = new Query();
			query.setFilterById(completeDownloadId);
			Cursor cursor = mManager.query(query);
			String key = Long.toString(completeDownloadId);
			Map map = hashMap.get(key);
			if (cursor.moveToFirst()) {
				int status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));

				switch (status) {
				case DownloadManager.STATUS_PAUSED:
					break;
				case DownloadManager.STATUS_PENDING:
					break;
				case DownloadManager.STATUS_RUNNING:
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					Log.e("checkStatus",
							"-------------------STATUS_SUCCESSFUL------------------------");
					if (map != null) {
						String mApkName = (String) map.get(GAMENAME_KEY);
						int mStartId = (Integer) map.get(SERVICEID_KEY);
						// Rebuilds the same path that startDownload gave DownloadManager.
						String app_apk_path = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ File.separator
								+ DOWNLOAD_FOLDER_NAME
								+ File.separator + mApkName;
						installApk(context, app_apk_path);
						BroadcastReceiver receiver = receMaps
								.get(mApkName);
						if (receiver != null) {
							unregisterReceiver(receiver);
							receMaps.remove(mApkName);
						}
						// stopSelf(startId) stops the service only if no later start has arrived,
						// so other pending downloads keep it alive.
						DownloadAppService.this.stopSelf(mStartId);
						hashMap.remove(key);
					}
					break;
				}
			}
			cursor.close();
		}
	}

	/**
	 * Keys of the per-download map stored in hashMap.
	 */
	private final String GAMENAME_KEY = "gameName_key";
	private final String SERVICEID_KEY = "ServiceIdKey";

	class DownloadRunable implements Runnable {

		private String mDownloadUrl;
		private String mDownloadName;
		private int mStartId = 0;

		public DownloadRunable(String downloadUrl, String mDownloadName,
				int startId) {
			this.mDownloadUrl = downloadUrl;
			this.mStartId = startId;
			this.mDownloadName = mDownloadName;
		}

		@Override
		public void run() {
			startDownload();
		}

		private void startDownload() {
			String root = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + APP_NAME;
			File file1 = new File(root);
			if (!file1.exists()) {
				// mkdir creates only one level, so the root folder must exist before the GAMEAPK
				// folder below it is created.
				if (file1.mkdir()) {
					Log.e("startDownload",
							"-------------------create root dir success!------------------------");
				}
			}
			File file = new File(file1, DOWNLOAD_NAME);
			if (!file.exists()) {
				if (file.mkdir()) {
					Log.e("startDownload",
							"-------------------create apk dir success!------------------------");
				}
			}
			Log.e("startDownload",
					"-------------------startDownload------------------------");
			DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			Request request = new Request(Uri.parse(mDownloadUrl));
			request.setMimeType("application/vnd.android.package-archive"); // 文件的类型，最好准确填写，否则有可能导致类型校验错误
			request.setDestinationUri(Uri.fromFile(new File(file, mDownloadName))); // 文件存储地址
			// Downloads only over Wi-Fi; on other networks the download waits.
			request.setAllowedNetworkTypes(Request.NETWORK_WIFI); // 只有wifi下才下载
			request.setTitle(mDownloadName);
			request.setNotificationVisibility(Request.VISIBILITY_VISIBLE); // 显示通知栏
			request.setVisibleInDownloadsUi(true); // 下载管理界面是可见的

			// The id returned here is what the completion broadcast carries, and checkStatus finds
			// the entry by it.
			long downId = manager.enqueue(request); // 开始下载
			String mapKey = Long.toString(downId);
			Map map = new HashMap();
			map.put(GAMENAME_KEY, mDownloadName);
			map.put(SERVICEID_KEY, mStartId);
			hashMap.put(mapKey, map);
			PreferenceHelper.saveDownloadId(mDownloadName, downId,
					DownloadAppService.this);
		}
	}

	/**
	 * Shows a short toast at the top of the screen with a custom view: black 14sp text centred in
	 * a full-width, 200-pixel-high white box.
	 */
	public static void showMyToast(Context context, String msg) {

		RelativeLayout layout = new RelativeLayout(context);

		layout.setBackgroundColor(Color.WHITE);
		TextView tv = new TextView(context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 200);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		tv.setLayoutParams(params);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(14);
		tv.setText(msg);

		layout.addView(tv);

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setView(layout);

		toast.show();
	}

	/**
	 * Opens the system installer on a file URI. FLAG_ACTIVITY_NEW_TASK is needed because the call
	 * comes from a service or receiver context, not an activity.
	 */
	public static void installApk(Context context, String app_apk_path) {

		File apkFile = new File(app_apk_path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
