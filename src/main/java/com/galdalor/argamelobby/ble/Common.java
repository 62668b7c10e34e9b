/*
 * Static helpers that read and write little-endian ints and shorts in byte arrays, decode
 * zero-terminated UTF-16 and single-byte strings, and render an int as grouped binary digits.
 */
package com.galdalor.argamelobby.ble;

public class Common {
	// 获取int值（小端字节序）
	public static int toInt(byte[] data, int offset) {
		int value = 0;
		// Each shifted byte is masked so a negative byte's sign extension cannot spill into higher
		// bits; {0xFF, 0, 0, 0} gives 255.
		value = ((data[offset + 3] << 24) & 0xFF000000) | ((data[offset + 2] << 16) & 0xFF0000)
				| ((data[offset + 1] << 8) & 0xFF00) | (data[offset + 0] & 0xFF);
		return value;
	}

	// 获取short值（小端字节序）
	public static short toShort(byte[] data, int offset) {
		int value = 0;
		value = ((data[offset + 1] << 8) & 0xFF00) | (data[offset + 0] & 0xFF);
		return (short) value;
	}

	// 转为4字节的字节数组（小端字节序）
	public static void toByteArray(int value, byte[] data, int offset) {
		data[offset + 0] = (byte) (value & 0xFF);
		data[offset + 1] = (byte) ((value >> 8) & 0xFF);
		data[offset + 2] = (byte) ((value >> 16) & 0xFF);
		data[offset + 3] = (byte) ((value >> 24) & 0xFF);
	}

	// 转为4字节的字节数组（小端字节序）
	public static byte[] toByteArray(int value) {
		byte data[] = new byte[4];
		toByteArray(value, data, 0);
		return data;
	}

	// 获取unicode编码的字符串。需要注意的是，len会自动调整成偶数（因为xxx -> 2*xxx）。
	public static String getUnicodeString(byte[] data, int offset, int len) {
		String decodeData = null;
		try {
			// Clears the low bit, so a length of 5 reads 4 bytes.
			len = len & ~1;
			byte[] tmpData = new byte[len + 2];
			// Prefixes the little-endian byte-order mark so the unicode charset reads the pairs as
			// little-endian UTF-16.
			tmpData[0] = (byte) 0xFF;
			tmpData[1] = (byte) 0xFE;
			int i = 0;
			for (i = 0; i < len; i += 2) {
				if ((data[offset + i] == 0) && (data[offset + i + 1] == 0)) {
					break;
				}
				tmpData[i + 2] = data[offset + i];
				tmpData[i + 2 + 1] = data[offset + i + 1];
			}
			decodeData = new String(tmpData, 0, i + 2, "unicode");
		} catch (Exception e) {
		}
		// Stays null if array access or decoding threw.
		return decodeData;
	}

	// 获取ASCII编码的字符串，遇到0结束。
	public static String getASCIIString(byte[] data, int offset, int len) {
		String decodeData = null;
		try {
			byte[] tmpData = new byte[len];
			int i = 0;
			for (i = 0; i < len; i += 1) {
				if ((data[offset + i] == 0)) {
					break;
				}
				tmpData[i] = data[offset + i];
			}
			// Decodes the bytes before the first zero with the platform default charset.
			decodeData = new String(tmpData, 0, i);
		} catch (Exception e) {
		}
		return decodeData;
	}

	public static String toBin(int value) {
		String s = "";

		for (int i = 0; i < 32; i++) {
			// Tests the top bit and then shifts left, so digits come most significant first, with
			// a space after every fourth, including the last.
			if ((value & (1 << 31)) != 0) {
				s += "1";
			} else {
				s += "0";
			}
			if (((i + 1) % 4) == 0) {
				s += " ";
			}
			value <<= 1;
		}

		return s;
	}
}
