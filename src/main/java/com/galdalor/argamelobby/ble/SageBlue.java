/*
 * Finds a BLE game controller by scanning, connects to it over GATT, runs a SYNC1/ACK/SYNC2
 * exchange with it, and turns its notifications into joystick and button state that callers poll
 * through the getters. init starts a repeating scan. onLeScan picks a device by name, stores its
 * two advertised manufacturer bytes (vidByte) and derives the AES key from them, then connectGatt
 * hands control to mGattCallback, which discovers services, enables notifications, sends SYNC1 and
 * routes incoming data by characteristic. The hex form of vidByte selects the mode: "fffb" sends
 * plaintext, "fffc" serializes GATT writes through a static queue, and "ffff" reads FFF3 data as
 * fixed patterns. A self-rescheduling TimeoutCheck counts down timecount and drops the link unless
 * an ACK or heartbeat refreshes it, while a socket thread asks a server whether the device may be
 * used and blacklists it if refused.
 */
package com.galdalor.argamelobby.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 连接和断开服务 ,发送数据到设备,解析接收数据.
 *
 */
@SuppressLint("NewApi")
public class SageBlue implements ISageBlue{
	/**
	 * Log tag is taken from the interface, so logs from this class appear under ISageBlue's simple
	 * name.
	 */
	private static final String TAG = ISageBlue.class.getSimpleName();
	/**
	 * Vendor service holding the characteristics below: FFF1 carries handshake replies, FFF3
	 * carries button data, and FFF5 is the one this class writes to.
	 */
	private static final String UUID_SERVICE_FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
	private static final String UUID_CHARACTERISTIC_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
	private static final String UUID_CHARACTERISTIC_FFF3 = "0000fff3-0000-1000-8000-00805f9b34fb";
	private static final String UUID_CHARACTERISTIC_FFF5 = "0000fff5-0000-1000-8000-00805f9b34fb";
	/**
	 * Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the device push notifications.
	 */
	private static final String UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Static, so the most recently constructed instance's context is the one every instance and
	 * getSharedPreferences use.
	 */
	private static Context context;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothManager mBluetoothManager = null;
	private BluetoothGatt mCurrGatt = null;
	private BluetoothDevice remoteDevice = null;
	private String macAddress;
	/**
	 * Set in enableCharacteristic after service discovery; notifyBlue and sendStart need it to be
	 * non-null.
	 */
	public BluetoothGattService gattService = null;
	/**
	 * Guards startScan so that a second call while scanning is active does not schedule another
	 * repeating scan task.
	 */
	private boolean fScanning = false;
	private String SCAN_TIME = "scan_timer";
	private String SCAN_TASK = "start_scan";
	private boolean isStartCheck = false;
	DataHelper dtHelper = null;
	/**
	 * Key material from DataHelper.currOriginalData(manufacturer bytes), used to encrypt outgoing
	 * frames and decrypt FFF1 replies.
	 */
	private byte[] currEncryptData;
	/**
	 * 2 means not connected; it is set on construction and by disScanningConn, becomes 0 on
	 * connect, and becomes 0 or 1 from FFF3 data afterwards.
	 */
	private int currEvt = 2;
	/**
	 * Holds the raw newState from the GATT callback, so it is 2 (STATE_CONNECTED) when linked and
	 * 0 after disScanningConn; the scan task only scans while it is 0.
	 */
	private int connState = 0;
	private AuthenticationThread authenticationThread;
	private byte[] vidByte;
	/**
	 * Countdown of TimeoutCheck ticks; it is reset to 20 on SYNC1, ACK and heartbeat, and the link
	 * is closed when it reaches 0.
	 */
	private int timecount = 0;
	private long lastTime = 0;
	/**
	 * Static queue and flag shared by all instances; pending characteristic or descriptor writes
	 * wait here until the previous one completes.
	 */
	private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<Object>();
	private static boolean sIsWriting = false;
	private static String BLUEDEVICE_PREFERENCES = "bluedevice_preferences";
	private int leftAndRightPosition;
	private int frontAndBackPosition;
	private int button2Event;
	private int button3Event;
	private int button4Event;
	private int button5Event;
	private int button6Event;
	/**
	 * Created fresh by sendStart for each connection; it builds and parses the handshake frames.
	 */
	private SageData sageData;

	public SageBlue(Context mcontext) {
		context = mcontext;

		// One-shot task, but TimeoutCheck reschedules itself on each run, so this starts an
		// endless tick that decrements timecount.
		TimerMgr.start("TIMEOUT CHECK", 100, false, new TimeoutCheck());
	}

	public int getFrontAndBackPosition() {
		return frontAndBackPosition;
	}

	public int getLeftAndRightPosition() {
		return leftAndRightPosition;
	}

	public int getButton2Event() {
		return button2Event;
	}

	public int getButton3Event() {
		return button3Event;
	}

	public int getButton4Event() {
		return button4Event;
	}

	public int getButton5Event() {
		return button5Event;
	}

	public int getButton6Event() {
		return button6Event;
	}

	/**
	 * 初始化蓝牙并开始扫描设备.
	 * @param timeout 扫描时间参数
	 */
	public void init(long timeout) {
		// initialize returns true only when an adapter exists and is enabled; otherwise nothing is
		// scheduled and dtHelper stays null.
		if (!initialize()) {
			SGLog.msg("connect to gatt but blue is off...");
			return;
		}else{
			dtHelper = DataHelper.getInstance();
			startScan(timeout);
		}
		
	}

	public void destoryInit() {
		// Stops further scan passes and tears down the current connection.
		TimerMgr.cancel(SCAN_TASK);
		disScanningConn();
	}
/**
 * 
 * @return 当前事件, 2 表示未连接.
 */
	public int getEvent() {
		return currEvt;
	}
	/**
	 * 
	 * @return 0 未连接BLE, 2 已连接.
	 */
	public int getConnState() {
		return connState;
	}
	/**
	 * 发送数据到设备.
	 * @param midEvt 事件ID
	 * @param midEid 效果类型
	 * @param durationTime 震动时间.
	 */
	public void notifyBlue(byte midEvt, byte midEid, byte durationTime) {
		// Both are null until services have been discovered on a connected device, so calls made
		// before that are dropped.
		if (gattService == null || mCurrGatt == null) {
			return;
		}
		BluetoothGattCharacteristic ch = gattService
				.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_FFF5));
		if (ch != null) {
			byte[] data = SageData.writeNotify(midEvt, midEid, durationTime);
			// Only "fffb" devices receive plaintext; every other vendor ID gets the frame
			// AES-encrypted with the per-device key.
			if (!bytesToHexString(vidByte).equals("fffb")) {
				data = dtHelper.encryptAESData(data, this.currEncryptData);
			}

			ch.setValue(data);
			// "fffc" devices go through the write queue, so this write waits behind any pending
			// descriptor or characteristic write; other devices are written directly.
			if (bytesToHexString(vidByte).equals("fffc")) {
				write(ch);
			} else {
				mCurrGatt.writeCharacteristic(ch);
			}
		}
	}
	/**
	 * Fetches the BluetoothManager once, refreshes the adapter on every call, and reports whether
	 * Bluetooth is on; false also covers a missing manager or adapter.
	 */
	public boolean initialize() {
		boolean isOff = false;
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return isOff;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			SGLog.msg("Unable to obtain a BluetoothAdapter.");
			isOff = false;
		} else {
			isOff = mBluetoothAdapter.isEnabled();
		}

		return isOff;
	}

	/**
	 * Schedules a repeating task that, while disconnected, starts an LE scan plus a one-shot
	 * SCAN_TIME task that stops it, so scanning runs in short bursts until a device connects.
	 */
	private void startScan(final long timeout) {
		if (!fScanning) {
			TimerMgr.start(SCAN_TASK, 2000, true, new TimerTask() {
				@Override
				public void run() {
					if (connState == 0) {
						fScanning = true;
						SGLog.msg("start to scan.");
						mBluetoothAdapter.startLeScan(leScan);
						// 扫描时间
						TimerMgr.start(SCAN_TIME, 1000, false, new TimerTask() {

							@Override
							public void run() {
								stopScan();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Also called from onLeScan when a device is found; there, cancelling SCAN_TIME keeps the
	 * pending stop from running a second time.
	 */
	private void stopScan() {
		SGLog.msg("stop scan.");
		fScanning = false;
		mBluetoothAdapter.stopLeScan(leScan);
		TimerMgr.cancel(SCAN_TIME);
	}

	private void scanningConnect(String mac) {
		if (mac == null) {
			SGLog.msg("unspecified address.");
			return;
		}
		// Skips reconnecting to the same address while a GATT object exists; macAddress is read
		// only when mCurrGatt is non-null, which means it has already been set.
		if (mCurrGatt != null && macAddress.equals(mac)) {
			return;
		}
		remoteDevice = mBluetoothAdapter.getRemoteDevice(mac);
		macAddress = mac;
		// autoConnect is false, so this is a direct connection attempt; the result arrives in
		// mGattCallback.onConnectionStateChange.
		mCurrGatt = remoteDevice.connectGatt(context, false, mGattCallback);
		SGLog.msg("connect to gatt." + " with addr: " + mac);
	}

	/**
	 * Android's BluetoothGatt accepts one pending operation at a time. A write therefore runs
	 * immediately only when nothing is queued and none is in flight; otherwise it is appended and
	 * started later by nextWrite from the write callbacks.
	 */
	private synchronized void write(Object obj) {
		if (sWriteQueue.isEmpty() && !sIsWriting) {
			doWrite(obj);
		} else {
			sWriteQueue.add(obj);
		}
	}

	/**
	 * Called after each completed write; it polls one item and starts it, which keeps the queue
	 * order.
	 */
	private synchronized void nextWrite() {
		if (!sWriteQueue.isEmpty() && !sIsWriting) {
			doWrite(sWriteQueue.poll());
		}

	}

	/**
	 * Marks a write as in flight before issuing it. An object that is neither a characteristic nor
	 * a descriptor is dropped, and the next queued item is tried.
	 */
	private synchronized void doWrite(Object obj) {
		if (obj instanceof BluetoothGattCharacteristic) {
			sIsWriting = true;
			mCurrGatt.writeCharacteristic((BluetoothGattCharacteristic) obj);
		} else if (obj instanceof BluetoothGattDescriptor) {
			sIsWriting = true;
			mCurrGatt.writeDescriptor((BluetoothGattDescriptor) obj);
		} else {
			nextWrite();
		}
	}

	/**
	 * Repeating check that closes the link once bleStatusTimer is more than 2000 ms in the past;
	 * isStartCheck keeps a second check task from being started.
	 */
	private void startCheckBLEHeart() {
		if (!isStartCheck) {
			TimerMgr.start(BLESTATUSCHECK, 200, true, new TimerTask() {
				@Override
				public void run() {
					isStartCheck = true;
					if (System.currentTimeMillis()
							- bleStatusTimer > 2000) {
						SGLog.msg("link timeout close ble.........");
						isStartCheck = false;
						this.cancel();
						TimerMgr.cancel(BLESTATUSCHECK);
						disScanningConn();
					}

				}
			});
		}

	}

	/**
	 * Returns to the disconnected state. It clears the queue and the write flag so later writes
	 * start fresh, and closes the GATT object so scanningConnect can open a new one; macAddress,
	 * vidByte and the key are kept.
	 */
	private void disScanningConn() {
		connState = 0;
		currEvt = 2;
		remoteDevice = null;
		sWriteQueue.clear();
		sIsWriting = false;
		if (mCurrGatt != null) {
			mCurrGatt.close();
			mCurrGatt = null;
		}

	}

	BluetoothAdapter.LeScanCallback leScan = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
			// Reads advertisement bytes 17 and 18 before any filtering, so a record shorter than
			// 19 bytes throws here.
			byte[] manuFac = getManuFacturer(scanRecord);
			String address = device.getAddress();
			String name = device.getName();

			if (address != null && name != null) {
				// Devices refused by the authentication server stay in unUseDevs for the life of
				// this object and are never connected again.
				if (unUseDevs.contains(address)) {
					SGLog.msg("The equipment cannot be used ");
					return;
				}
				if (name.contains("ARGunPro") || name.contains("ARGunGame")||name.contains("ARGUN4")) {
					SGLog.msg("found device, names: " + name + ", mac: "
							+ address + ", manuFac: "
							+ bytesToHexString(manuFac));
					// The first matching device stops the scan; if a connection is already open,
					// the device is ignored.
					stopScan();
					if (mCurrGatt == null) {
						SGLog.msg("start to connect.");
						vidByte = manuFac;
						currEncryptData = dtHelper
								.currOriginalData(manuFac);
						scanningConnect(address);
					}
				}
			}

		}

	};
	/**
	 * Addresses the server approved; connecting to one of these skips the authentication request.
	 */
	private List<String> useDevs = new ArrayList<String>();
	private List<String> unUseDevs = new ArrayList<String>();

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
			// Only a successful connect proceeds; any non-success status, even with a connected
			// state, falls to the else branch and tears the link down.
			if ((newState == BluetoothGatt.STATE_CONNECTED)
					&& (status == BluetoothGatt.GATT_SUCCESS)) {
				SGLog.msg("device connected." + newState);
				connState = newState;
				currEvt = 0;
				// Service discovery continues in onServicesDiscovered, while the authentication
				// request runs on its own thread at the same time.
				gatt.discoverServices();
				if (!useDevs.contains(macAddress)) {
					sendAuthenticationRequset(createSendAuthenticationJson());
				}

			} else if ((newState == BluetoothGatt.STATE_DISCONNECTED)
					|| (status != BluetoothGatt.GATT_SUCCESS)) {
				SGLog.msg("Disconnected :" + newState);
				disScanningConn();
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Notifications must be enabled before SYNC1 so the ACK on FFF1 is delivered; for
				// "fffc" devices the descriptor writes are queued ahead of SYNC1 in the same
				// queue.
				enableCharacteristic(mCurrGatt);
				sendStart(mCurrGatt);
			} else {
				SGLog.msg("pair ble onServicesDiscovered fail status: " + status);
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().toString()
					.equals(UUID_CHARACTERISTIC_FFF3)) {
				
				byte valByte[] = characteristic.getValue();
				
				// For vendor ID ff ff, the FFF3 value's hex form is compared with fixed 16-byte
				// patterns to set currEvt to 1 or 0, and unknown values leave it unchanged. Other
				// IDs send raw joystick and button bytes.
				if (dtHelper.isBufferSame(vidByte, new byte[] { (byte) 0xFF, (byte) 0xFF })) {
					String lunCiKey = bytesToHexString(valByte);
					if (lunCiKey.equals("dff6a6d943f35660502d6f0e4136e415")
							|| lunCiKey.equals("3c6d52f781b09dc300da3d5688a9570c")) {
						currEvt = 1;
					} else if (lunCiKey.equals("415247756e204b657950726573736564")) {
						currEvt = 1;
					} else if (lunCiKey.equals("d8e02d2bc00841a845a3f1e51c624716")
							|| lunCiKey.equals("f722a3e50bd25f57f054db9448232297")
							|| lunCiKey.equals("00000000000000000000000000000000")) {
						currEvt = 0;
					}
				} else {
					changeBtnState(valByte);
				}
				
			} else if (characteristic.getUuid().toString()
					.equals(UUID_CHARACTERISTIC_FFF1)) {
				byte val[] = characteristic.getValue();
				// FFF1 carries the encrypted ACK and heartbeat frames.
				receiveDataProcesser(gatt, val);
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
			// Only "fffc" devices use the queue, so only they clear the in-flight flag and start
			// the next queued write here, whatever the status.
			if (bytesToHexString(vidByte).equals("fffc")) {
				SGLog.msg("write characteristic uuid:"
						+ characteristic.getUuid().toString() + ",status :"
						+ status);
				sIsWriting = false;
				nextWrite();
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
			if (bytesToHexString(vidByte).equals("fffc")) {
				SGLog.msg("write descriptor uuid :"
						+ descriptor.getUuid().toString() + ",status :"
						+ status);
				sIsWriting = false;
				nextWrite();
			}
		}

	};
	long bleStatusTimer = 0;

	/**
	 * Decrypts with the per-device key, then branches on the frame header: 1 is an ACK answered
	 * with SYNC2, and 2 is a heartbeat; both reset the countdown. Frames that arrive before
	 * sendStart has created sageData are ignored.
	 */
	private void receiveDataProcesser(BluetoothGatt gatt, byte[] val) {
		byte[] decVal = dtHelper.decryptAESData(val,
				this.currEncryptData);
		try {
			// do the data parse here
			if (sageData != null) {
				if (sageData.checkReceiveHeadData(decVal) == 1) {
					SGLog.msg("receive ACK...");
					// A bad token leaves timecount running down, so the link closes when the
					// countdown expires.
					if (sageData.checkToken(decVal)) {
						byte random[] = sageData.getACKRandomData(decVal);
						byte SYNC2Data[] = sageData.sendSYNC2Data(random);
						BluetoothGattCharacteristic ch = gattService
								.getCharacteristic(UUID
										.fromString(UUID_CHARACTERISTIC_FFF5));
						if (!bytesToHexString(vidByte).equals("fffb")) {
							SYNC2Data = dtHelper.encryptAESData(SYNC2Data,
									this.currEncryptData);
						}

						// SYNC2 is written from a separate thread after a short delay rather than
						// from inside this GATT callback.
						DelaySend send = new DelaySend(gatt, ch, SYNC2Data);
						send.start();

						timecount = 20;
					} else {
						SGLog.msg("receive ACK token is error...");
					}

				} else if (sageData.checkReceiveHeadData(decVal) == 2) {
					timecount = 20;
					SGLog.msg("receive heartbeat...");
				}
			}
		} catch (Exception e) {
			SGLog.exception(e);
		}
	}

	/**
	 * Starts the handshake. A fresh SageData builds SYNC1 from the MAC address, the app version
	 * and the key, and timecount is armed so a missing ACK closes the link.
	 */
	private void sendStart(BluetoothGatt gatt) {
		BluetoothGattCharacteristic ch = gattService
				.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_FFF5));
		if (ch != null) {
			timecount = 20;
			SGLog.msg("send SYNC1 to device");
			if (sageData != null)
				sageData = null;

			sageData = new SageData();

			byte data[] = sageData.sendSYNC1Data(macAddress,
					getVersion(), currEncryptData);
			if (!bytesToHexString(vidByte).equals("fffb")) {
				data = DataHelper.getInstance()
						.encryptAESData(data, this.currEncryptData);
			}
			ch.setValue(data);

			if (bytesToHexString(vidByte).equals("fffc")) {
				write(ch);
			} else {
				gatt.writeCharacteristic(ch);
			}

		}

	}

	/**
	 * Enables notifications on FFF1 and FFF3 locally; only "fffc" devices also get the descriptor
	 * written, through the queue, so that the device itself starts sending.
	 */
	private void enableCharacteristic(BluetoothGatt gatt) {
		gattService = gatt.getService(UUID.fromString(UUID_SERVICE_FFF0));
		BluetoothGattCharacteristic ch = gattService
				.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_FFF1));
		BluetoothGattDescriptor descriptor = null;
		if (ch != null) {
			if (gatt.setCharacteristicNotification(ch, true)) {
				if (bytesToHexString(vidByte).equals("fffc")) {
					descriptor = ch.getDescriptor(UUID
							.fromString(UUID_DESCRIPTOR));
					if (descriptor != null) {
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						write(descriptor);
					}
				}
			}
		}
		ch = gattService.getCharacteristic(UUID
				.fromString(UUID_CHARACTERISTIC_FFF3));
		if (ch != null) {
			if (gatt.setCharacteristicNotification(ch, true)) {
				if (bytesToHexString(vidByte).equals("fffc")) {
					descriptor = ch.getDescriptor(UUID
							.fromString(UUID_DESCRIPTOR));
					if (descriptor != null) {
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						write(descriptor);
					}
				}
			}
		}
	}
	/**
	 * 获取手机IMEI
	 * @return
	 */
	private String getPhoneIMEI() {
		// Returns an empty string when telephony is unavailable or the ID is empty, so the JSON
		// field is never null.
		String deviceString = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deviceString = tm.getDeviceId();
		}
		if (TextUtils.isEmpty(deviceString)) {
			deviceString = "";
		}
		return deviceString;
	}
	/**
	 * 组装一个网络请求的授权认证的代码
	 * @return
	 */
	private String createSendAuthenticationJson(){
		// Builds the request sent to the server; MSG_TYPE 513 is the request, and 514 is the reply
		// handled in authenticationResultManage.
		JSONObject object = new JSONObject();
		try {
			object.put("VERSION", "1");
			object.put("MSG_TYPE", 513);
			object.put("UUID", getPhoneIMEI());
			object.put("PHONE_TYPE", "android");
			object.put("APP_ID", 0);
			// Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
			object.put("MAC_ADDR", macAddress.replace(":",""));
			// Vendor ID as a big-endian int: bytes ff fc give 0xFFFC = 65532.
			int vid=byteToInt(vidByte);
			object.put("VID", vid);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * 将一个byte数组(大端)转为int
	 * @param buf
	 * @return
	 */
	private int byteToInt(byte[] buf) {
		// Big-endian: each byte shifts the result left by 8, so {0x01, 0x02} gives 0x0102 = 258.
		// An empty array gives 0, and more than 4 bytes would not fit an int, so they are
		// rejected.
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buf.length > 4) {
			throw new IllegalArgumentException("byte array size > 4 !");
		}
		int r = 0;
		for (int i = 0; i < buf.length; i++) {
			r <<= 8;
			r |= buf[i] & 0xFF; 
		}
		return r;
	}

	/**
	 * 授权认证
	 * @param json
	 */
	private void sendAuthenticationRequset(String json){
		authenticationThread = new AuthenticationThread(json);
		authenticationThread.start();
	}


	/**
	 * 将一个int转为byte数组
	 * @param value
	 * @return
	 */
	public byte[] intToByteArray (int value) {
		// Little-endian, unlike byteToInt: 258 becomes {0x02, 0x01, 0x00, 0x00}. This is the
		// length-prefix format of the socket frames.
		byte[] byteArray = new byte[4];
		byteArray[0] = (byte)(value & 0xff);
		byteArray[1] = (byte)(value >> 8 & 0xff);
		byteArray[2] = (byte)(value >> 16 & 0xff);
		byteArray[3] = (byte)(value >> 24 & 0xff);
		return byteArray;
	}

	/**
	 * 将一个byte数组转为int
	 * @param bytes
	 * @return
	 */
	public int byteArrayToInt (byte[] bytes) {
		// Inverse of intToByteArray: it reads the first four bytes little-endian, so {0x02, 0x01,
		// 0, 0} gives 258, and an array shorter than four bytes throws.
		return (int) bytes[0] & 0xff
				| ((int) bytes[1] & 0xff) << 8
				| ((int) bytes[2] & 0xff) << 16
				| ((int) bytes[3] & 0xff) << 24;
	}

	/**
	 * 授权认证结果处理
	 * @param json
	 */
	private void authenticationResultManage(String json){
		try {
			JSONObject obj = new JSONObject(json);
			int msgtype=obj.getInt("MSG_TYPE");
			if(msgtype==514){//AUTHENTICATION RESULT
				int result = obj.getInt("RESULT");
				SGLog.msg("AUTHENTICATION result:"+result);
				// RESULT 1 means refused: the link is dropped and the address blacklisted. Any
				// other value approves the address, so later reconnects skip the request; parse
				// errors change neither list.
				if(result==1){
					disScanningConn();
					unUseDevs.add(macAddress);
				}else{
					useDevs.add(macAddress);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one length-prefixed JSON request over TCP and passes the reply to
	 * authenticationResultManage on this same thread.
	 */
	class AuthenticationThread extends Thread{
		private String mJson;

		public AuthenticationThread(String json){
			mJson = json;
		}

		@Override
		public void run() {
			Socket socket;
			try {
				socket = new Socket("auth.example", 8011);
				try {
					// Read timeout, in milliseconds, for blocking reads on this socket.
					socket.setSoTimeout(10000);
					if(socket.isConnected()){
						//1、封装json数据
						int len = mJson.length();
						// Frame layout is a 4-byte little-endian length followed by the JSON
						// bytes; for example, a 50-character JSON makes a 54-byte buffer starting
						// 32 00 00 00.
						byte[] sendBuffer = new byte[4+len];
						byte[] lenbuffer = intToByteArray(len);
						//长度一个int四个字节
						System.arraycopy(lenbuffer, 0, sendBuffer, 0, 4);
						byte[] jsonBuffer = mJson.getBytes();

						System.arraycopy(jsonBuffer, 0, sendBuffer, 4, len);
						//2、发送数据
						OutputStream os = socket.getOutputStream();
						os.write(sendBuffer);
						os.flush();
						//3、接收返回数据
						InputStream isRead = socket.getInputStream();
						int count = 0;
						// Spins until some reply bytes are available, then takes them in a single
						// read.
						while (count == 0) {
							count = isRead.available();
						}
						byte[] buffer = new byte[count];
						isRead.read(buffer);
						//4、结果
						byte[] rlbuf = new byte[4];
						System.arraycopy(buffer, 0, rlbuf, 0, 4);
						int readleng = byteArrayToInt(rlbuf);
						// Accepts the reply only when its declared length fits inside the bytes
						// actually read; otherwise it is ignored.
						if (readleng >= 0 && readleng <= buffer.length - 4) {
							byte[] rjbuf = new byte[readleng];
							System.arraycopy(buffer, 4, rjbuf, 0, readleng);
							String s = new String(rjbuf);
							if(!TextUtils.isEmpty(s)){
								authenticationResultManage(s);
							}
						}
						isRead.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					socket.close();
				}
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}
	/**
	 * 获取当前版本号
	 * @return
	 */
	public short getVersion() {
		// versionCode is cast to short, so values above 32767 wrap (70000 becomes 4464); the
		// result is 0 when the lookup fails.
		short version = 0;
		try {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = manager.getPackageInfo(
		context.getPackageName(), 0);
		version = (short) info.versionCode;
		} catch (Exception e) {
		e.printStackTrace();
		}
		return version;
	}

	/**
	 * 字节数组转十六进制字符串, 空数组返回null
	 * @param src
	 * @return
	 */
	private static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Each byte becomes two lowercase hex digits with a leading zero, so {0xFF, 0x0C} gives
		// "ff0c"; callers compare this with "fffb" and "fffc".
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 从广播数据中取出两字节厂商标识
	 * @param scanRecord
	 * @return
	 */
	public byte[] getManuFacturer(byte[] scanRecord) {
		// Fixed offset into the raw record, so the result depends on the advertisement's field
		// layout; a record shorter than 19 bytes throws IndexOutOfBoundsException.
		byte byte_manufacturer[] = new byte[2]; // 定义字节数组
		System.arraycopy(scanRecord, 17, byte_manufacturer, 0,
				byte_manufacturer.length);

		return byte_manufacturer;

	}

	/**
	 * byte 0: front and rear direction of the joystick, byte 1: left and
	 * right direction of the joystick, byte 4: button event bits
	 */
	public void changeBtnState(byte[] value) {

		// Bits 7 to 2 of byte 4 map to currEvt and buttons 2 to 6; for example, 0xC0 sets currEvt
		// and button2Event to 1 and the rest to 0. The & 0x01 mask keeps only the wanted bit even
		// though the byte is sign-extended before shifting.
		byte buttonBits = value[4];
		currEvt = buttonBits >> 7 & 0x01;
		button2Event = buttonBits >> 6 & 0x01;

		button3Event = buttonBits >> 5 & 0x01;
		button4Event = buttonBits >> 4 & 0x01;
		button5Event = buttonBits >> 3 & 0x01;
		button6Event = buttonBits >> 2 & 0x01;

		// Masked to unsigned, so positions range from 0 to 255.
		frontAndBackPosition = value[0] & 0xFF;
		leftAndRightPosition = value[1] & 0xFF;

		SGLog.dump(value, 0, value.length);
	}

	private static SharedPreferences getSharedPreferences() {
		// Uses the static context, so a SageBlue must have been constructed first.
		return context.getSharedPreferences(BLUEDEVICE_PREFERENCES,
				Context.MODE_PRIVATE);
	}
	private String BLESTATUSCHECK = "BLEStatusCheck";

	/**
	 * Writes SYNC2 from its own thread after sleeping 100 ms, using the same queue-or-direct rule
	 * as the other writes.
	 */
	class DelaySend extends Thread {
		BluetoothGatt gatt;
		BluetoothGattCharacteristic ch;
		byte data[];

		DelaySend(BluetoothGatt gatt, BluetoothGattCharacteristic ch,
				byte data[]) {
			this.gatt = gatt;
			this.ch = ch;
			this.data = data;
		}

		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			SGLog.msg("send SYNC2 to device");
			ch.setValue(data);

			if (bytesToHexString(vidByte).equals("fffc")) {
				write(ch);
			} else {
				gatt.writeCharacteristic(ch);
			}
		}
	};

	/**
	 * Each run decrements timecount and schedules a new instance, giving a steady tick. The link
	 * closes only when the count lands exactly on 0, so after expiry it keeps falling below 0 and
	 * does nothing until a frame resets it to 20.
	 */
	class TimeoutCheck extends TimerTask {

		@Override
		public void run() {
			timecount--;
			if (timecount == 0) {
				SGLog.msg("not receive data close ble.........");
				disScanningConn();
			} else if (timecount > 0) {
				lastTime = System.currentTimeMillis();
			}

			// Cancels by name before restarting, so only one TIMEOUT CHECK task stays registered.
			TimerMgr.cancel("TIMEOUT CHECK");
			TimerMgr.start("TIMEOUT CHECK", 100, false, new TimeoutCheck());
		}

	}

}
