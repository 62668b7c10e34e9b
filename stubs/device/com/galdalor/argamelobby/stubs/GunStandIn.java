/*
 * Stand-in for the AR gun controller, a BLE device that is not rebuilt here. It works over
 * Robolectric's Bluetooth shadows: it advertises to the app's LE scan, accepts the GATT connection,
 * offers service fff0 (fff1 and fff3 notify, fff5 write) and plays the gun's side of the protocol
 * with its key from the project's own table (DataHelper): it checks SYNC1 and SYNC2, answers with
 * an ACK, sends heartbeats, its stick and button states, and decodes the feedback written to fff5.
 */
package com.galdalor.argamelobby.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galdalor.argamelobby.ble.DataHelper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GunStandIn {
	private static final UUID SERVICE = uuid("fff0");
	private static final UUID NOTIFY_LINK = uuid("fff1");
	private static final UUID NOTIFY_STATE = uuid("fff3");
	private static final UUID WRITE = uuid("fff5");
	private static final UUID CCC = uuid("2902");
	private static final byte[] FW = { 1, 2 };

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final String name;
	private final byte[] vid;
	private final byte[] key;
	private final Random random = new Random();
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();

	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private BluetoothGattCharacteristic link;
	private BluetoothGattCharacteristic state;
	private volatile byte[] token;
	private volatile byte[] ackRandom;
	private volatile boolean heartbeats = true;
	private volatile boolean dropOnDescriptorWrite;
	private int ticks;

	/** Connections the app opened, SYNC2 packets that checked out, descriptors written. */
	public volatile int connections;
	public volatile int handshakes;
	public volatile int descriptorWrites;
	/** Feedback packets written to fff5, each as { event, effect, duration }. */
	public final List<byte[]> feedback = new ArrayList<byte[]>();

	public GunStandIn(Context context, String mac, String name, int vid) {
		this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		this.device = adapter.getRemoteDevice(mac);
		this.name = name;
		this.vid = new byte[] { (byte) (vid >> 8), (byte) vid };
		this.key = DataHelper.getInstance().currOriginalData(this.vid);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		radio.scheduleWithFixedDelay(this::tick, 0, 100, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		radio.shutdownNow();
	}

	public void stopHeartbeats() {
		heartbeats = false;
	}

	/** Goes out of range on the app's next descriptor write: the link drops and that write is never answered. */
	public void dropOnNextDescriptorWrite() {
		dropOnDescriptorWrite = true;
	}

	public boolean isConnected() {
		BluetoothGatt g = gatt;
		return g != null && !shadowOf(g).isClosed();
	}

	/** Presses and moves: the stick positions and the trigger (bit 7) and button bits go out on fff3. */
	public void sendState(int frontAndBack, int leftAndRight, int buttonBits) {
		byte[] pkt = new byte[5];
		pkt[0] = (byte) frontAndBack;
		pkt[1] = (byte) leftAndRight;
		pkt[4] = (byte) buttonBits;
		notify(state, pkt);
	}

	/** A VID ffff gun's trigger: a 16-byte code, the pressed text or all zeros. */
	public void sendTrigger(boolean pressed) {
		notify(state, pressed ? "ARGun KeyPressed".getBytes() : new byte[16]);
	}

	/** The advertisement: flags, the short name, then the manufacturer data whose VID is at bytes 17 and 18. */
	private byte[] scanRecord() {
		byte[] rec = new byte[31];
		byte[] shortName = Arrays.copyOf(name.getBytes(), 8);
		rec[0] = 2;
		rec[1] = 0x01;
		rec[2] = 0x06;
		rec[3] = 9;
		rec[4] = 0x08;
		System.arraycopy(shortName, 0, rec, 5, 8);
		rec[13] = 5;
		rec[14] = (byte) 0xFF;
		rec[17] = vid[0];
		rec[18] = vid[1];
		return rec;
	}

	private void tick() {
		try {
			if (!isConnected()) {
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					cb.onLeScan(device, -50, scanRecord());
				}
			} else if (heartbeats && token != null && ++ticks % 5 == 0) {
				byte[] beat = new byte[16];
				beat[0] = '3';
				beat[1] = '1';
				notify(link, encrypt(beat));
			}
		} catch (RuntimeException e) {
			// a scan list changing under the copy: the next tick advertises again
		}
	}

	private void accept(BluetoothGatt newGatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		link = characteristic(service, NOTIFY_LINK, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		state = characteristic(service, NOTIFY_STATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		characteristic(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(link);
		shadow.allowCharacteristicNotification(state);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Wire());
		token = null;
		heartbeats = true;
		gatt = newGatt;
		connections++;
		// the link comes up once connectGatt has returned, as a real radio answers later
		radio.schedule(() -> shadow.notifyConnection(device.getAddress()), 50, TimeUnit.MILLISECONDS);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int props) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, props, 0);
		if (props == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
			ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(ch);
		return ch;
	}

	/** The gun always encrypts what it sends; only a VID fffb gun is written to in plain. */
	private byte[] encrypt(byte[] data) {
		return DataHelper.getInstance().encryptAESData(data, key);
	}

	private void notify(BluetoothGattCharacteristic ch, byte[] value) {
		BluetoothGatt g = gatt;
		radio.execute(() -> {
			if (isConnected() && g == gatt) {
				ch.setValue(value);
				app.onCharacteristicChanged(g, ch);
			}
		});
	}

	/** What the app writes to fff5. */
	private void received(byte[] raw) {
		byte[] pkt = vid[0] == (byte) 0xFF && vid[1] == (byte) 0xFB ? raw : DataHelper.getInstance().decryptAESData(raw, key);
		if (pkt[0] == '2' && pkt[1] == '0') {
			token = Arrays.copyOfRange(pkt, 11, 15);
			ackRandom = new byte[6];
			random.nextBytes(ackRandom);
			byte[] ack = new byte[16];
			ack[0] = '3';
			ack[1] = '0';
			ack[2] = 12;
			System.arraycopy(ackRandom, 0, ack, 3, 6);
			System.arraycopy(FW, 0, ack, 9, 2);
			System.arraycopy(token, 0, ack, 11, 4);
			notify(link, encrypt(ack));
		} else if (pkt[0] == '2' && pkt[1] == '1') {
			boolean ok = token != null && Arrays.equals(token, Arrays.copyOfRange(pkt, 9, 13));
			for (int i = 0; i < 6 && ok; i++) {
				ok = (pkt[3 + i] ^ 0x55) == ackRandom[i];
			}
			if (ok) {
				handshakes++;
			}
		} else if (pkt[0] == '6' && pkt[1] == '7') {
			synchronized (feedback) {
				feedback.add(Arrays.copyOfRange(pkt, 2, 5));
			}
		}
	}

	/**
	 * Hands every callback on to the app's, seeing the writes on the way. A closed BluetoothGatt has
	 * no callback left, as on a device: its link changes and writes reach neither the gun nor the app.
	 */
	private class Wire extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (shadowOf(g).isClosed()) {
				return;
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (shadowOf(g).isClosed()) {
				return;
			}
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			if (shadowOf(g).isClosed()) {
				return;
			}
			if (ch.getUuid().equals(WRITE)) {
				received(ch.getValue());
			}
			app.onCharacteristicWrite(g, ch, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (shadowOf(g).isClosed()) {
				return;
			}
			if (dropOnDescriptorWrite) {
				dropOnDescriptorWrite = false;
				radio.schedule(() -> shadowOf(g).notifyDisconnection(device.getAddress()), 50, TimeUnit.MILLISECONDS);
				return;
			}
			if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				descriptorWrites++;
			}
			app.onDescriptorWrite(g, d, status);
		}
	}

	private static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}
}
