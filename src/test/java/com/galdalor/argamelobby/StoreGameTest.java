/*
 * Tests openExternalGame's four outcomes and the download path behind them. FactoryActivity starts
 * DownloadAppService, which enqueues the APK with DownloadManager and records the id in the
 * gameDownload preferences. When the download completes it starts the installer and stops itself.
 * The progress test swaps in a DownloadManager shadow with a host-style cursor and reads percent,
 * size and speed from two polls. APKs go under SGARGames/GAMEAPK in external storage, named after
 * the package with dots turned to underscores.
 */
package com.galdalor.argamelobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.galdalor.argamelobby.download.DownloadAppService;
import com.galdalor.argamelobby.download.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoreGameTest {
	private static final String GAME = "com.sg.shooter";
	private static final String APK = "com_sg_shooter.apk";
	private static final String URL = "http://store.example/shooter.apk";

	private FactoryActivity activity;
	private DownloadManager downloads;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FactoryActivity.class).setup().get();
		downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private File apkFile() {
		return new File(Environment.getExternalStorageDirectory(), "SGARGames/GAMEAPK/" + APK);
	}

	/** Runs DownloadAppService with the intent that FactoryActivity started, until it has enqueued. */
	private ServiceController<DownloadAppService> runStartedService() throws InterruptedException {
		// The activity only queues the service start. The service is built from that intent here,
		// and its start command runs with start id 7.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadAppService.class.getName(), started.getComponent().getClassName());
		ServiceController<DownloadAppService> service = Robolectric.buildService(DownloadAppService.class, started)
				.create().startCommand(0, 7);
		// Idling the main looper on each poll lets posted work run. The saved downloadId key shows
		// that the request was enqueued.
		GunLinkTest.waitFor("enqueue", 3000, () -> {
			shadowOf(Looper.getMainLooper()).idle();
			return activity.getSharedPreferences("gameDownload", Context.MODE_PRIVATE).contains("downloadId_" + APK);
		});
		return service;
	}

	private ShadowDownloadManager.ShadowRequest request() {
		// The id saved in preferences is also the shadow DownloadManager's request id.
		long id = PreferenceHelper.getDownloadId(APK, activity);
		return shadowOf(shadowOf(downloads).getRequest(id));
	}

	@Test
	public void openExternalGameOpensInstallsOrDownloads() throws InterruptedException {
		PackageInfo lite = new PackageInfo();
		lite.packageName = GAME + ".lite"; // installed, and its name holds the game's
		shadowOf(activity.getPackageManager()).installPackage(lite);
		// An empty URL or a null package name gives 0, even with a package installed whose name
		// contains the game's.
		assertEquals(0, activity.openExternalGame("", GAME, "p"));
		assertEquals(0, activity.openExternalGame(URL, null, "p"));

		// 1 means a download was started or is under way. No download id exists yet, so
		// DownloadAppService is started.
		assertEquals(1, activity.openExternalGame(URL, GAME, "p"));
		runStartedService();
		request().setStatus(DownloadManager.STATUS_RUNNING);
		// While the download runs, the same call returns 1 without starting the service again.
		assertEquals(1, activity.openExternalGame(URL, GAME, "p"));
		assertNull(shadowOf(activity).getNextStartedService());

		request().setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A successful download whose file is absent starts the service again, passing the APK
		// name.
		assertEquals(1, activity.openExternalGame(URL, GAME, "p"));
		assertEquals(APK, shadowOf(activity).getNextStartedService().getStringExtra("apk_name"));
		apkFile().getParentFile().mkdirs();
		// Creating the APK path as a directory is enough to make the file count as present. The
		// result 2 means an activity was started on that file's URI.
		assertTrue(apkFile().mkdir());
		assertEquals(2, activity.openExternalGame(URL, GAME, "p"));
		assertEquals(Uri.fromFile(apkFile()), shadowOf(activity).getNextStartedActivity().getData());

		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		shadowOf(activity.getPackageManager()).installPackage(game);
		ComponentName main = new ComponentName(GAME, GAME + ".Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// 3 means the installed game's launcher activity was started, with the given parameter as
		// its gameParam extra.
		assertEquals(3, activity.openExternalGame(URL, GAME, "room=7"));
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(main, launch.getComponent());
		assertEquals("room=7", launch.getStringExtra("gameParam"));
	}

	@Test
	public void downloadServiceEnqueuesTheFileAndInstallsWhenDone() throws InterruptedException {
		// A null parameter still starts the download service.
		activity.openExternalGame(URL, GAME, null);
		ServiceController<DownloadAppService> service = runStartedService();
		ShadowDownloadManager.ShadowRequest request = request();
		assertEquals(Uri.parse(URL), request.getUri());
		assertEquals(Uri.fromFile(apkFile()), request.getDestination());
		assertTrue(apkFile().getParentFile().isDirectory());
		assertEquals("application/vnd.android.package-archive", request.getMimeType());
		// The request is limited to Wi-Fi, titled with the APK name and visible in notifications.
		// Its destination directory exists before the download starts.
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
		assertEquals(APK, request.getTitle());
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request.getNotificationVisibility());

		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId());
		// The completion broadcast, carrying the request's id with the status set to successful,
		// must start the package installer as a new task, stop the service and unregister the
		// DownloadCompleteReceiver.
		activity.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();

		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apkFile()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.getBroadcastReceiver().getClass().getSimpleName().equals("DownloadCompleteReceiver")));
	}

	/** The host's DownloadManager, whose cursor gives the byte counts through getInt as Android's does. */
	@Implements(DownloadManager.class)
	public static class HostDownloadManager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// Rebuilds each row with just status, bytes so far and total size, then closes the
			// source cursor once it has been copied.
			Cursor rows = super.query(query);
			String[] columns = { DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES };
			MatrixCursor host = new MatrixCursor(columns);
			while (rows.moveToNext()) {
				host.addRow(new Object[] { rows.getInt(rows.getColumnIndex(columns[0])),
						rows.getLong(rows.getColumnIndex(columns[1])), rows.getLong(rows.getColumnIndex(columns[2])) });
			}
			rows.close();
			return host;
		}
	}

	@Test
	@Config(shadows = HostDownloadManager.class)
	public void progressFiguresComeFromTheRunningDownload() throws InterruptedException {
		// With nothing enqueued the status is -1, the percent 0, and both strings are empty.
		assertEquals(-1, activity.downloadGameStatus(GAME));
		assertEquals(0, activity.getDownloadPercent(GAME));
		assertEquals("", activity.getDownloadSpeed(GAME));
		assertEquals("", activity.getDownloadSizeProgress(GAME));

		activity.openExternalGame(URL, GAME, null);
		runStartedService();
		ShadowDownloadManager.ShadowRequest request = request();
		request.setStatus(DownloadManager.STATUS_RUNNING);
		request.setTotalSize(4 * 1024 * 1024);
		request.setBytesSoFar(1024 * 1024);
		// The first RUNNING poll records 1 MiB and its time. The second, about 200 ms later at 3
		// MiB, gives the speed from the 2 MiB difference.
		assertEquals(DownloadManager.STATUS_RUNNING, activity.downloadGameStatus(GAME));
		long first = System.currentTimeMillis();
		Thread.sleep(200);
		request.setBytesSoFar(3 * 1024 * 1024);
		activity.downloadGameStatus(GAME);
		long elapsed = System.currentTimeMillis() - first;

		// 3 MiB of 4 MiB is 75 percent. Sizes print in MB with one decimal.
		assertEquals(75, activity.getDownloadPercent(GAME));
		assertEquals("3.0 MB/4.0 MB", activity.getDownloadSizeProgress(GAME));
		// 2 MiB in about 200 ms: bytes a millisecond, shown as KB/S or as MB/S past 1024
		String speed = activity.getDownloadSpeed(GAME);
		assertTrue(speed, speed.matches("\\d+\\.\\dMB/S"));
		int whole = Integer.parseInt(speed.substring(0, speed.indexOf('.')));
		// The lower bound spreads 2 MiB over elapsed + 5 ms and the upper bound over 200 ms. For
		// example, 2097152 / 200 = 10485 bytes per ms, and / 1024 that is at most 10, so the speed
		// shows as 10.x MB/S.
		assertTrue(speed, whole >= 2 * 1024 * 1024 / (elapsed + 5) / 1024 && whole <= 2 * 1024 * 1024 / 200 / 1024);
		// polls quicker than a millisecond apart
		for (int i = 0; i < 100; i++) {
			// A hundred back-to-back polls, many with no time between them, must each still report
			// RUNNING without throwing.
			assertEquals(DownloadManager.STATUS_RUNNING, activity.downloadGameStatus(GAME));
		}
	}
}
