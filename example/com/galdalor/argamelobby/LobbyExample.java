/*
 * Example: plays the Unity lobby scripts' part. Android (Robolectric) starts FactoryActivity with a
 * game parameter, the gun stand-in is switched on, and the calls a lobby script makes are printed
 * with their results. Run it with: mvn -B test -Dtest=LobbyExample
 */
package com.galdalor.argamelobby;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.galdalor.argamelobby.stubs.GunStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LobbyExample {

	/**
	 * Prints each call as lobby> call = result, so the output reads like a lobby script's
	 * transcript.
	 */
	private static void show(String call, Object result) {
		System.out.println("lobby> " + call + " = " + result);
	}

	/**
	 * Polls the condition every 20 ms until it holds or ms milliseconds pass. Unlike
	 * GunLinkTest.waitFor it never fails, so the next show prints whatever state was reached.
	 */
	private static void waitUntil(long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void lobbySession() throws InterruptedException {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), FactoryActivity.class);
		launch.putExtra("gameParam", "room=7");
		// setup() takes the activity through create, start and resume, so the launch intent's
		// gameParam extra is in place before getExternalAppParam is asked.
		FactoryActivity lobby = Robolectric.buildActivity(FactoryActivity.class, launch).setup().get();
		// The adapter must be enabled before init(0). With Bluetooth off the connection state
		// stays 0, as GunLinkTest checks.
		Shadows.shadowOf(((BluetoothManager) lobby.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
				.setEnabled(true);
		// From construction the gun advertises every 100 ms with VID 0xFFF0, and its key comes
		// from DataHelper's table.
		GunStandIn gun = new GunStandIn(lobby, "AA:BB:CC:DD:EE:01", "ARGunPro", 0xFFF0);

		show("getExternalAppParam()", lobby.getExternalAppParam());
		lobby.init(0);
		show("init(0)", "scanning");
		// State 2 alone is not enough: the wait also needs a SYNC2 that checked out on the gun's
		// side (handshakes > 0), so later packets are accepted.
		waitUntil(5000, () -> lobby.getBleConnState() == 2 && gun.handshakes > 0);
		show("getBleConnState()", lobby.getBleConnState());

		// Stick at 200 and 30, with bits 0x80 and 0x40, which GunLinkTest shows set the trigger
		// event to 1 and button 2.
		gun.sendState(200, 30, 0x80 | 0x40);
		waitUntil(2000, () -> lobby.getBleEvent() == 1);
		show("getBleEvent()", lobby.getBleEvent());
		show("getButton2Event()", lobby.getButton2Event());
		show("getButton3Event()", lobby.getButton3Event());
		show("getFrontAndBackPosition()", lobby.getFrontAndBackPosition());
		show("getLeftAndRightPosition()", lobby.getLeftAndRightPosition());

		// Reaches the gun as { 3, 1, 50 }. The wait gives the gun's radio thread time to record
		// it.
		lobby.notifyBlue((byte) 3, (byte) 1, (byte) 50);
		waitUntil(2000, () -> !gun.feedback.isEmpty());
		show("notifyBlue(3, 1, 50), the gun got", gun.feedback.isEmpty() ? "nothing" : Arrays.toString(gun.feedback.get(0)));

		show("openExternalGame(url, \"com.sg.shooter\", \"room=7\")",
				lobby.openExternalGame("http://store.example/shooter.apk", "com.sg.shooter", "room=7"));
		show("getDownloadPercent(\"com.sg.shooter\")", lobby.getDownloadPercent("com.sg.shooter"));
		show("getVersionCode()", lobby.getVersionCode());
		show("getPhoneVersion()", lobby.getPhoneVersion());
		show("getPhoneType()", lobby.getPhoneType());
		show("getPhoneIMEI()", "\"" + lobby.getPhoneIMEI() + "\"");
		show("isDebugDev()", lobby.isDebugDev());

		// After destoryInit the connection state reads 0 and the event 2, as stopClosesTheLink
		// asserts.
		lobby.destoryInit();
		show("destoryInit(), getBleConnState()", lobby.getBleConnState());
		show("getBleEvent()", lobby.getBleEvent());
		gun.stop();
	}
}
