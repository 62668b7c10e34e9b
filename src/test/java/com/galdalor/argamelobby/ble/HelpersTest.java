/*
 * Unit tests for the BLE helpers: Common's little-endian conversions and zero-terminated strings,
 * ByteStream's growth and bounds, SageData's handshake packets, DataHelper's per-VID keys and AES
 * round trip, and PreferenceHelper's download ids. The expected bytes are written out in full, so
 * any change in byte order or packet layout fails here.
 */
package com.galdalor.argamelobby.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galdalor.argamelobby.download.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void commonReadsAndWritesLittleEndianAndStopsStringsAtZero() {
		byte[] data = new byte[6];
		Common.toByteArray(0x81020304, data, 1);
		// 0x81020304 is written low byte first from offset 1 as 04 03 02 81, leaving bytes 0 and 5
		// untouched.
		assertArrayEquals(new byte[] { 0, 4, 3, 2, (byte) 0x81, 0 }, data);
		assertEquals(0x81020304, Common.toInt(data, 1));
		assertArrayEquals(new byte[] { 4, 3, 2, (byte) 0x81 }, Common.toByteArray(0x81020304));
		// Two bytes at offset 2, 03 02, read as 0x0203. At offset 3, 02 81 read as 0x8102, a
		// negative short.
		assertEquals((short) 0x0203, Common.toShort(data, 2));
		assertEquals((short) 0x8102, Common.toShort(data, 3));

		// UTF-16LE from offset 1: 'H' 0 and 'i' 0 are characters, then a 0 0 pair ends the text,
		// so the '!' after it is never read.
		assertEquals("Hi", Common.getUnicodeString(new byte[] { 'x', 'H', 0, 'i', 0, 0, 0, '!', 0 }, 1, 9));
		// ASCII reading stops at the first zero byte, so the 'X' is dropped. The third argument is
		// a length: two bytes from index 1 of gun give un.
		assertEquals("ARG", Common.getASCIIString(new byte[] { 'A', 'R', 'G', 0, 'X' }, 0, 5));
		assertEquals("un", Common.getASCIIString("gun".getBytes(), 1, 2));
		// toBin prints all 32 bits, highest first, in groups of four, each group followed by a
		// space.
		assertEquals("0000 0000 0000 0000 0000 0000 0000 0101 ", Common.toBin(5));
		assertEquals("1000 0000 0000 0000 0000 0000 0000 0000 ", Common.toBin(Integer.MIN_VALUE));
	}

	@Test
	public void byteStreamGrowsKeepsByteOrderAndChecksBounds() {
		// Starting at capacity 2, the stream grows to hold all 15 bytes pushed.
		ByteStream bs = new ByteStream(2);
		bs.push((byte) 9);
		bs.push((short) 0x0102);
		bs.push(0x03040506);
		// Plain pushes are little-endian. Passing true writes big-endian, as 07 08 09 0a and 0b 0c
		// show.
		bs.push(0x0708090a, true);
		bs.push((short) 0x0b0c, true);
		// Pushes two bytes of the array from offset 1: 0e and 0f.
		bs.push(new byte[] { 0x0d, 0x0e, 0x0f }, 1, 2);
		assertEquals(15, bs.size());
		assertArrayEquals(new byte[] { 9, 2, 1, 6, 5, 4, 3, 7, 8, 9, 10, 11, 12, 14, 15 },
				Arrays.copyOf(bs.array(), 15));
		// intToByteArray is big-endian, unlike Common.toByteArray.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteStream.intToByteArray(0x01020304));

		bs.set(14, (byte) 99);
		assertEquals(99, bs.at(14));
		// at() without an index reads at the offset and then advances it: from 1 it gives byte 1
		// (2), then byte 2 (1).
		bs.setOffset(1);
		assertEquals(2, bs.at());
		assertEquals(1, bs.at());
		assertThrows(IndexOutOfBoundsException.class, () -> bs.at(-1));
		// Index 16 lies past the 15 bytes held, and -1 lies below the start, so both throw.
		assertThrows(IndexOutOfBoundsException.class, () -> bs.at(16));
		assertThrows(IndexOutOfBoundsException.class, () -> bs.set(16, (byte) 0));
		// pop removes the last byte, bringing the size from 15 to 14.
		bs.pop();
		assertEquals(14, bs.size());
		bs.clear();
		assertTrue(bs.isEmpty());
	}

	@Test
	public void sageDataBuildsAndChecksTheHandshake() {
		SageData sage = new SageData();
		// Before a SYNC1 has been built, no token check passes and SYNC2 cannot be built.
		assertFalse(sage.checkToken(new byte[16]));
		assertThrows(NullPointerException.class, () -> sage.sendSYNC2Data(new byte[6]));

		byte[] sync1 = sage.sendSYNC1Data("AA:BB:CC:DD:EE:01", (short) 3, null);
		assertEquals(16, sync1.length);
		// SYNC1 starts '2' '0', a length of 8, the six MAC bytes, then 1 and 0. Bytes 11 to 14
		// hold the token the gun must echo.
		assertArrayEquals(new byte[] { '2', '0', 8, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 1, 1, 0 },
				Arrays.copyOf(sync1, 11));

		byte[] ack = new byte[16];
		ack[0] = '3';
		ack[1] = '0';
		byte[] random = { 1, 2, 3, 4, 5, 6 };
		System.arraycopy(random, 0, ack, 3, 6);
		// The ACK built by hand: '3' '0', six random bytes from index 3, and the SYNC1 token
		// copied back at 11.
		System.arraycopy(sync1, 11, ack, 11, 4);
		// Head '3' '0' gives 1, '3' '1' gives 2, and any other head gives 0.
		assertEquals(1, sage.checkReceiveHeadData(ack));
		assertTrue(sage.checkToken(ack));
		assertArrayEquals(random, sage.getACKRandomData(ack));

		byte[] sync2 = sage.sendSYNC2Data(random);
		// SYNC2 is '2' '1', length 10, each ACK random byte XOR 0x55 (1 ^ 0x55 = 0x54), then the
		// same token from byte 9.
		assertArrayEquals(new byte[] { '2', '1', 10, 0x54, 0x57, 0x56, 0x51, 0x50, 0x53 }, Arrays.copyOf(sync2, 9));
		assertArrayEquals(Arrays.copyOfRange(sync1, 11, 15), Arrays.copyOfRange(sync2, 9, 13));
		// The random data must be exactly six bytes.
		assertThrows(RuntimeException.class, () -> sage.sendSYNC2Data(new byte[5]));

		// Flipping a single token bit makes the check fail.
		ack[12] ^= 1;
		assertFalse(sage.checkToken(ack));
		assertEquals(2, sage.checkReceiveHeadData(new byte[] { '3', '1' }));
		assertEquals(0, sage.checkReceiveHeadData(new byte[] { '3', '2' }));
	}

	@Test
	public void state2PacketParsesAndState3Wraps() {
		// ACK layout: '3' '0', a length, random bytes 3 to 8, firmware major and minor at 9 and
		// 10, and the token little-endian at 11 to 14, so 78 56 34 92 gives 0x92345678.
		byte[] ack = { '3', '0', 12, 1, 2, 3, 4, 5, 6, 7, 8, 0x78, 0x56, 0x34, (byte) 0x92, 0 };
		SageData.State2Pkt pkt = SageData.State2Pkt.parse(ack, 0, ack.length);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, pkt.randData);
		assertEquals(7, pkt.fwMajor);
		assertEquals(8, pkt.fwMinor);
		assertEquals(0x92345678, pkt.token);
		// A packet not headed '3' '0' parses to null.
		assertNull(SageData.State2Pkt.parse(new byte[] { '3', '1' }, 0, 2));

		// wrapState3Pkt builds a full 16-byte packet: length 6 here rather than SYNC2's 10, the
		// XOR-ed random bytes, the token little-endian, then zero padding.
		byte[] wrapped = SageData.wrapState3Pkt(pkt.randData, pkt.token);
		assertArrayEquals(new byte[] { '2', '1', 6, 0x54, 0x57, 0x56, 0x51, 0x50, 0x53, 0x78, 0x56, 0x34, (byte) 0x92, 0, 0, 0 },
				wrapped);
		// Seven random bytes are refused with an exception.
		assertThrows(RuntimeException.class, () -> SageData.wrapState3Pkt(new byte[7], 1));
	}

	@Test
	public void dataHelperFindsKeysByVidAndRoundTripsAes() {
		DataHelper helper = DataHelper.getInstance();
		// The key is chosen by the two VID bytes, high byte first. An unknown VID or null gives
		// null.
		byte[] key = helper.currOriginalData(new byte[] { (byte) 0xFF, (byte) 0xF0 });
		assertEquals(16, key.length);
		assertFalse(Arrays.equals(key, helper.currOriginalData(new byte[] { (byte) 0xFF, (byte) 0xF1 })));
		assertNull(helper.currOriginalData(new byte[] { 0x12, 0x34 }));
		assertNull(helper.currOriginalData(null));

		byte[] plain = SageData.writeNotify((byte) 1, (byte) 2, (byte) 3);
		byte[] sealed = helper.encryptAESData(plain, key);
		assertFalse(Arrays.equals(plain, sealed));
		// AES round trip on a feedback packet. A null key or null input gives null rather than an
		// exception.
		assertArrayEquals(plain, helper.decryptAESData(sealed, key));
		assertNull(helper.encryptAESData(plain, null));
		assertNull(helper.decryptAESData(null, key));
	}

	@Test
	public void preferenceHelperSavesReadsAndDeletesDownloadIds() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// An unsaved name reads 0. Ids are stored in the gameDownload preferences under
		// downloadId_ followed by the APK name.
		assertEquals(0, PreferenceHelper.getDownloadId("a.apk", context));
		PreferenceHelper.saveDownloadId("a.apk", 42, context);
		assertEquals(42, PreferenceHelper.getDownloadId("a.apk", context));
		assertNotNull(context.getSharedPreferences("gameDownload", 0).getAll().get("downloadId_a.apk"));
		PreferenceHelper.deleteDownloadId("a.apk", context);
		assertEquals(0, PreferenceHelper.getDownloadId("a.apk", context));
	}
}
