/*
 * Drives FactoryActivity's BLE link against GunStandIn over Robolectric's Bluetooth shadows: scan,
 * connect, the SYNC1/SYNC2 handshake, input notifications, feedback writes, heartbeat timeout, a
 * refused authorisation and a drop during setup. setUp enables the adapter. tearDown stops the
 * link and the gun and cancels the timers, so each test starts unconnected. Waits poll real time
 * because the gun and the link run on their own threads.
 */
package com.galdalor.argamelobby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galdalor.argamelobby.ble.TimerMgr;
import com.galdalor.argamelobby.stubs.AuthServerStandIn;
import com.galdalor.argamelobby.stubs.GunStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GunLinkTest {
	private FactoryActivity activity;
	private GunStandIn gun;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FactoryActivity.class).setup().get();
		bluetooth(true);
	}

	@After
	public void tearDown() throws InterruptedException {
		activity.destoryInit();
		if (gun != null) {
			gun.stop();
		}
		// SageBlue's timers are static and restart themselves: cancel until none is left
		for (int i = 0; i < 3; i++) {
			for (String id : new String[] { "TIMEOUT CHECK", "start_scan", "scan_timer", "BLEStatusCheck" }) {
				TimerMgr.cancel(id);
			}
			Thread.sleep(150);
		}
	}

	private void bluetooth(boolean on) {
		shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
	}

	/**
	 * Unlike LobbyExample.waitUntil, this fails the test, naming what it waited for, once ms
	 * milliseconds pass. StoreGameTest uses it too.
	 */
	static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void connect(int vid) throws InterruptedException {
		gun = new GunStandIn(activity, "AA:BB:CC:DD:EE:01", "ARGunPro", vid);
		activity.init(0);
		// State 2 counts as connected here. handshakes > 0 shows that the gun accepted the SYNC2
		// token and XOR-ed random bytes.
		waitFor("handshake", 5000, () -> activity.getBleConnState() == 2 && gun.handshakes > 0);
	}

	@Test
	public void connectsAndCompletesTheHandshakeOnlyWithBluetoothOn() throws InterruptedException {
		assertEquals(0, activity.getBleEvent());
		// Before any packet the front-and-back position reads 127, the same value the stick is
		// sent at when released in gunInputSetsEventButtonsAndStick.
		assertEquals(127, activity.getFrontAndBackPosition());
		connect(0xFFF0);
		assertEquals(0, activity.getBleEvent());

		activity.destoryInit();
		// A second activity with the adapter disabled: init(0) and a feedback write must neither
		// connect nor open a connection to the idle gun.
		FactoryActivity off = Robolectric.buildActivity(FactoryActivity.class).setup().get();
		bluetooth(false);
		GunStandIn idle = new GunStandIn(off, "AA:BB:CC:DD:EE:02", "ARGunGame", 0xFFF0);
		off.init(0);
		off.notifyBlue((byte) 3, (byte) 1, (byte) 50);
		Thread.sleep(500);
		idle.stop();
		assertEquals(0, off.getBleConnState());
		assertEquals(0, idle.connections);
	}

	@Test
	public void gunInputSetsEventButtonsAndStick() throws InterruptedException {
		connect(0xFFF0);
		// Bit 0x80 sets the event to 1, and 0x40, 0x10 and 0x04 set buttons 2, 4 and 6. Buttons 3
		// and 5 stay 0 because 0x20 and 0x08 are clear.
		gun.sendState(200, 30, 0x80 | 0x40 | 0x10 | 0x04);
		waitFor("trigger", 2000, () -> activity.getBleEvent() == 1);
		assertEquals(200, activity.getFrontAndBackPosition());
		assertEquals(30, activity.getLeftAndRightPosition());
		assertEquals(1, activity.getButton2Event());
		assertEquals(0, activity.getButton3Event());
		assertEquals(1, activity.getButton4Event());
		assertEquals(0, activity.getButton5Event());
		assertEquals(1, activity.getButton6Event());
		// Buttons follow each packet. The new bits set buttons 3 and 5, button 2, now absent,
		// reads 0, and with no trigger bit the event returns to 0.
		gun.sendState(127, 127, 0x20 | 0x08);
		waitFor("release", 2000, () -> activity.getBleEvent() == 0);
		assertEquals(1, activity.getButton3Event());
		assertEquals(1, activity.getButton5Event());
		assertEquals(0, activity.getButton2Event());
	}

	@Test
	public void codedGunSetsTheEventFromItsCodes() throws InterruptedException {
		// A VID 0xFFFF gun sends a 16-byte code instead of state bits, and the event follows that
		// code.
		connect(0xFFFF);
		gun.sendTrigger(true);
		waitFor("pressed", 2000, () -> activity.getBleEvent() == 1);
		gun.sendTrigger(false);
		waitFor("released", 2000, () -> activity.getBleEvent() == 0);
	}

	@Test
	public void feedbackReachesEncryptedPlainAndQueuedGuns() throws InterruptedException {
		// 0xFFF0 is written to encrypted and 0xFFFB in plain. Only 0xFFFC has its notification
		// descriptors written, one for each of the gun's two notify characteristics.
		for (int vid : new int[] { 0xFFF0, 0xFFFB, 0xFFFC }) {
			connect(vid);
			activity.notifyBlue((byte) 3, (byte) 1, (byte) 50);
			waitFor("feedback", 2000, () -> gun.feedback.size() == 1);
			assertArrayEquals(new byte[] { 3, 1, 50 }, gun.feedback.get(0));
			assertEquals(vid == 0xFFFC ? 2 : 0, gun.descriptorWrites);
			// Each VID needs a fresh activity and gun, so tearDown and setUp run by hand inside
			// the loop.
			tearDown();
			setUp();
		}
	}

	@Test
	public void silentGunIsDroppedAndFoundAgain() throws InterruptedException {
		connect(0xFFF0);
		gun.stopHeartbeats();
		long silent = System.currentTimeMillis();
		waitFor("drop", 3000, () -> activity.getBleConnState() == 0);
		// The drop comes only after at least a second of silence. The event then reads 2, and the
		// gun, advertising again, is reconnected as its second connection.
		assertTrue(System.currentTimeMillis() - silent >= 1000);
		assertEquals(2, activity.getBleEvent());
		waitFor("reconnect", 5000, () -> activity.getBleConnState() == 2 && gun.connections == 2);
	}

	@Test
	public void refusedGunIsDroppedAndSkipped() throws Exception {
		// The server answers every authentication request with an error, so the app must close the
		// link after one request that carries the MAC without colons and the VID.
		try (AuthServerStandIn server = new AuthServerStandIn()) {
			gun = new GunStandIn(activity, "AA:BB:CC:DD:EE:01", "ARGunPro", 0xFFF0);
			activity.init(0);
			waitFor("verdict", 5000, () -> gun.connections == 1 && !server.requests.isEmpty() && !gun.isConnected());
			assertEquals(1, server.requests.size());
			assertEquals("AABBCCDDEE01", server.requests.get(0).getString("MAC_ADDR"));
			assertEquals(0xFFF0, server.requests.get(0).getInt("VID"));
			// 2.5 s later the refused gun still has only its one connection: it is not connected
			// again.
			Thread.sleep(2500);
			assertEquals(1, gun.connections);
			assertEquals(0, activity.getBleConnState());
		}
	}

	@Test
	public void stopClosesTheLink() throws InterruptedException {
		connect(0xFFF0);
		activity.destoryInit();
		assertEquals(0, activity.getBleConnState());
		assertEquals(2, activity.getBleEvent());
		assertFalse(gun.isConnected());
		// A feedback write after the link is closed must return without throwing.
		activity.notifyBlue((byte) 3, (byte) 1, (byte) 50);
	}

	@Test
	public void queuedGunDroppedMidWriteHandshakesOnReconnect() throws InterruptedException {
		gun = new GunStandIn(activity, "AA:BB:CC:DD:EE:01", "ARGunPro", 0xFFFC);
		// The first descriptor write is never answered and the link drops, so the handshake can
		// only complete on a later connection.
		gun.dropOnNextDescriptorWrite();
		activity.init(0);
		waitFor("handshake after reconnect", 8000, () -> gun.connections >= 2 && gun.handshakes > 0);
	}
}
