/*
 * Checks the device facts and process calls that FactoryActivity exposes, each against
 * Robolectric's shadows: OS version and model from Build, the IMEI from the telephony service, the
 * debug flag from a token file, exitApp's process kill and the toast helper's text. Each test gets
 * a fresh, resumed activity from setUp.
 */
package com.galdalor.argamelobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdalor.argamelobby.download.DownloadAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private FactoryActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FactoryActivity.class).setup().get();
	}

	@Test
	public void deviceFactsComeFromTheHost() {
		assertEquals(Build.VERSION.RELEASE, activity.getPhoneVersion());
		assertEquals(Build.BRAND + " " + Build.MODEL, activity.getPhoneType());
		// With no device id set on the TelephonyManager shadow, getPhoneIMEI gives an empty
		// string, not null.
		assertEquals("", activity.getPhoneIMEI());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", activity.getPhoneIMEI());
	}

	@Test
	public void debugDeviceHasTheTokenFile() throws IOException {
		// isDebugDev follows whether this file exists: false before it is created, true after. The
		// file is deleted at the end so that later tests see a non-debug device.
		File token = new File(DownloadAppService.APP_DEBUG_FOLDER);
		assertFalse(activity.isDebugDev());
		token.getParentFile().mkdirs();
		assertTrue(token.createNewFile());
		assertTrue(activity.isDebugDev());
		token.delete();
	}

	@Test
	public void exitKillsTheAppsBackgroundProcesses() {
		// exitApp must both ask the ActivityManager to kill this package's background processes
		// and kill the current process. The shadows record both.
		activity.exitApp();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals(activity.getPackageName(), shadowOf(am).getBackgroundPackage());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void toastShowsTheMessage() {
		DownloadAppService.showMyToast(activity, "Download started");
		Toast toast = ShadowToast.getLatestToast();
		// The toast carries a custom view whose first child is the TextView holding the message.
		TextView text = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
		assertEquals("Download started", text.getText().toString());
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
