/*
 * Builds and reads the fixed 16-byte packets of a BLE handshake. sendSYNC1Data sends the device
 * MAC with a fresh random 4-byte token kept in the token field. The reply is classified by
 * checkReceiveHeadData, matched by checkToken and read by getACKRandomData. sendSYNC2Data then
 * masks those six bytes with 0x55 and returns them with the same token, so sendSYNC1Data must run
 * first on the same instance. State2Pkt and wrapState3Pkt do the same parse-and-answer step
 * without instance state.
 */
package com.galdalor.argamelobby.ble;

import java.util.Arrays;
import java.util.Random;

public class SageData {
	private byte[] token;

	/**
	 * Parses a colon-separated hex MAC such as "AA:BB:CC:DD:EE:FF" into six bytes; more than six
	 * groups overflow the array, and a non-hex group throws NumberFormatException.
	 */
	private byte[] getMacBytes(String mac) {
		byte[] data = new byte[6];
		String[] macBytes = mac.split(":");
		for (int i = 0; i < macBytes.length; i++) {
			int octet = Integer.parseInt(macBytes[i], 16);
			data[i] = (byte) (octet & 0xFF);
		}
		return data;
	}

	public byte[] sendSYNC1Data(String macAddress, short ver,
			byte[] encryptData) {
		byte[] macs = getMacBytes(macAddress);
		// Each call replaces the previous token, so checkToken and sendSYNC2Data always refer to
		// the latest SYNC1.
		token = new byte[4];
		Random random = new Random();
		random.nextBytes(token);
		byte[] data = new byte[16];
		ByteStream bs = new ByteStream(16);
		bs.push((byte) '2');
		bs.push((byte) '0');
		bs.push((byte) 8);
		bs.push(macs, 0, macs.length);
		bs.push((short) 1);
		bs.push(token, 0, token.length);
		bs.push(random.nextInt());
		// Only the first 16 bytes of the stream's array go into the packet.
		byte[] array = bs.array();
		System.arraycopy(array, 0, data, 0, 16);
		return data;
	}

	/**
	 * Returns 2 for a reply starting with ASCII "31", 1 for "30" and 0 otherwise; the buffer needs
	 * at least two bytes.
	 */
	public int checkReceiveHeadData(byte[] buffer) {
		int ret = 1;
		if (buffer[0] == '3' && buffer[1] == '1') {
			ret = 2;
		} else if (buffer[0] == '3' && buffer[1] == '0') {
			ret = 1;
		} else {
			ret = 0;
		}
		return ret;
	}

	public boolean checkToken(byte[] buffer) {
		boolean ret = false;
		byte[] tk = new byte[4];
		// The echoed token sits at offset 11, so the buffer needs at least 15 bytes; without an
		// earlier sendSYNC1Data the result is false.
		System.arraycopy(buffer, 2 + 9, tk, 0, tk.length);
		if (token != null) {
			ret = Arrays.equals(tk, token);
		} else {
			SGLog.msg("token is null...");
		}
		return ret;
	}

	public byte[] getACKRandomData(byte[] buffer) {
		byte[] randomData = new byte[6];
		// Takes the six bytes at offsets 3 to 8, which is the input sendSYNC2Data expects.
		System.arraycopy(buffer, 2 + 1, randomData, 0, randomData.length);
		return randomData;
	}

	public byte[] sendSYNC2Data(byte[] randomData) {
		ByteStream bs = new ByteStream(16);

		if (randomData.length != 6) {
			SGLog.msg("randomData length not 6...");
			throw new RuntimeException();
		}

		if (token == null) {
			SGLog.msg("token is null...");
			throw new NullPointerException();
		}

		bs.push((byte) '2');
		bs.push((byte) '1');
		bs.push((byte) 10);

		for (byte b : randomData) {
			// Each byte is masked with 0x55, so 0x12 becomes 0x47.
			int b2 = b ^ 0x55;
			bs.push((byte) b2);
		}

		// Three header bytes, six masked bytes, four token bytes and three random bytes fill
		// exactly 16.
		bs.push(token, 0, token.length);
		// random 3
		Random random = new Random();
		byte[] rdByte = new byte[3];
		random.nextBytes(rdByte);

		bs.push(rdByte, 0, rdByte.length);

		byte[] array = bs.array();
		byte[] ret = new byte[16];
		System.arraycopy(array, 0, ret, 0, 16);
		return ret;
	}

	public static class State2Pkt {
		int token;
		public byte[] randData = new byte[6];
		byte fwMajor = 0;
		byte fwMinor = 0;

		private State2Pkt() {
		}

		public static State2Pkt parse(byte[] buf, int start, int len) {
			State2Pkt ret = new State2Pkt();
			// Returns null unless the packet starts with "30".
			if (buf[0] != '3' || buf[1] != '0') {
				ret = null;
			} else {
				System.arraycopy(buf, 3, ret.randData, 0, ret.randData.length);
				ret.fwMajor = buf[9];
				ret.fwMinor = buf[10];
				// Assembles the token little-endian, so bytes 01 02 03 04 at offsets 11 to 14 give
				// 0x04030201. The masks drop the sign extension of negative bytes: (byte) 0x80
				// contributes 0x80 rather than all ones.
				ret.token = ((buf[11] << 0) & 0x000000FF)
						| ((buf[12] << 8) & 0x0000FF00)
						| ((buf[13] << 16) & 0X00FF0000)
						| ((buf[14] << 24) & 0XFF000000);

			}

			return ret;
		}
	}

	/**
	 * Static counterpart of sendSYNC2Data that takes the token from State2Pkt instead of the
	 * instance field; randData must hold six bytes.
	 */
	public static byte[] wrapState3Pkt(byte[] randData, int token) {
		ByteStream bs = new ByteStream(16);

		if (randData.length != 6) {
			throw new RuntimeException();
		}

		bs.push((byte) '2');
		bs.push((byte) '1');
		bs.push((byte) 6);

		for (byte b : randData) {
			int b2 = b ^ 0x55;
			bs.push((byte) b2);
		}

		bs.push(token);

		bs.push((byte) 0);

		byte[] array = bs.array();
		byte[] ret = new byte[16];
		System.arraycopy(array, 0, ret, 0, 16);
		return ret;
	}

	/**
	 * Frames an event as ASCII "67" followed by the code, type and data bytes, copied out as a
	 * 16-byte packet.
	 */
	public static byte[] writeNotify(byte eventCode, byte type, byte data) {

		ByteStream byteStream = new ByteStream(16);

		byteStream.push((byte) '6');
		byteStream.push((byte) '7');
		byteStream.push(eventCode);
		byteStream.push(type);
		byteStream.push(data);
		byte[] array = byteStream.array();
		byte[] ret = new byte[16];
		System.arraycopy(array, 0, ret, 0, 16);
		return ret;
	}
}
