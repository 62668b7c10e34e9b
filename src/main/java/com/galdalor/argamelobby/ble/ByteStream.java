/*
 * Keeps a growable byte array with a count of used bytes and appends bytes, shorts and ints,
 * little-endian by default or big-endian on request. Data reads back by index or sequentially from
 * a settable offset. Capacity doubles whenever an append would not fit. The stream type and in-use
 * flags are only stored and returned here.
 */
package com.galdalor.argamelobby.ble;

import java.util.Arrays;

public class ByteStream {

	private final int DEFAULT_BUFFERSIZE = 200;

	private byte m_data[] = null;
	private int m_used = 0;
	/**
	 * Position for the no-argument at(); setOffset sets it and only that method advances it.
	 */
	private int m_readOffset = 0;//byte at时使用

	public static final byte STREAM_TYPE_NORMAL = 0;
	public static final byte STREAM_TYPE_CIRC = 1;

	/**
	 * ByteStream类型
	 */
	private byte mStreamType = STREAM_TYPE_NORMAL;

	/**
	 * 有没有被使用
	 */
	private boolean mIsUsing = false;

	public ByteStream() {
		m_data = new byte[DEFAULT_BUFFERSIZE];
	}

	/**
	 * A size of 0 or less allocates no array; wrap passes -1 so it can adopt the caller's array
	 * instead.
	 */
	public ByteStream(int size) {
		if (size > 0) {
			m_data = new byte[size];
		} else {
			m_data = null;
		}
	}

	/**
	 * Keeps the caller's array itself, so later writes through either side are seen by both.
	 */
	public static ByteStream wrap(byte[] buffer, int size) {
		ByteStream out = new ByteStream(-1);
		out.m_used = size;
		out.m_data = buffer;
		return out;
	}

	/**
	 * Copies only the used bytes but keeps the same capacity.
	 */
	public ByteStream copy() {
		ByteStream out = new ByteStream(m_data.length);
		out.m_used = this.m_used;
		System.arraycopy(this.m_data, 0, out.m_data, 0, this.m_used);
		return out;
	}

	/**
	 * Hands the array and count to out and leaves this stream empty with no array.
	 */
	public void move(ByteStream out) {
		out.m_used = m_used;
		out.m_data = m_data;
		m_used = 0;
		m_data = null;
	}

	public void push(byte n) {
		if (m_used >= m_data.length) {
			byte data[] = m_data;
			m_data = new byte[data.length * 2];
			System.arraycopy(data, 0, m_data, 0, m_used);
		}
		m_data[m_used] = n;
		m_used++;
	}

	public void push(byte data[], int offset, int lenght) {
		// Doubles until used plus length is strictly below capacity, so 190 used plus 10 in a
		// 200-byte array grows it to 400.
		while (m_used + lenght >= m_data.length) {
			byte temp[] = m_data;
			m_data = new byte[temp.length * 2];
			System.arraycopy(temp, 0, m_data, 0, m_used);
		}
		System.arraycopy(data, offset, m_data, m_used, lenght);
		m_used += lenght;

	}

	// 以下压入（小端字节序）
	public void push(short n) {
		// 0x1234 is stored as 0x34 then 0x12.
		push((byte) (n & 0xFF));
		push((byte) ((n >> 8) & 0xFF));
	}

	// 转为4字节的字节数组（大端字节序）
	public static byte[] intToByteArray(int n) {
		// 0x01020304 becomes {1, 2, 3, 4}.
		byte b[] = new byte[4];
		b[0] = (byte) ((n >> 24) & 0xFF);
		b[1] = (byte) ((n >> 16) & 0xFF);
		b[2] = (byte) ((n >> 8) & 0xFF);
		b[3] = (byte) (n & 0xFF);
		return b;

	}

	// 压入4个字节（小端字节序）
	public void push(int n) {
		push((byte) (n & 0xFF));
		push((byte) ((n >> 8) & 0xFF));
		push((byte) ((n >> 16) & 0xFF));
		push((byte) ((n >> 24) & 0xFF));
	}

	/**
	 * @param n
	 * @param isBigEndian true：是大端字节序
	 */
	public void push(int n, boolean isBigEndian) {
		if (isBigEndian) {
			push((byte) ((n >> 24) & 0xFF));
			push((byte) ((n >> 16) & 0xFF));
			push((byte) ((n >> 8) & 0xFF));
			push((byte) (n & 0xFF));
		} else {
			push(n);
		}
	}

	/**
	 * @param n
	 * @param isBigEndian true：是大端字节序
	 */
	public void push(short n, boolean isBigEndian) {
		if (isBigEndian) {
			push((byte) ((n >> 8) & 0xFF));
			push((byte) (n & 0xFF));
		} else {
			push(n);
		}
	}

	public void pop() {
		if (m_used != 0) {
			m_used--;
		}
	}

	/**
	 * Returns the whole backing array, including unused capacity beyond size().
	 */
	public byte[] array() {
		return m_data;
	}

	public byte at(int index) throws IndexOutOfBoundsException {
		if ((index >= m_used) || (index < 0)) {
			throw new IndexOutOfBoundsException();
		}
		return m_data[index];
	}

	public void set(int index, byte n) throws IndexOutOfBoundsException {
		if ((index >= m_used) || (index < 0)) {
			throw new IndexOutOfBoundsException();
		}
		m_data[index] = n;
	}

	public boolean isEmpty() {
		return (m_used == 0);
	}

	public void clear() {
		// Zeroes the whole capacity, not only the used part.
		Arrays.fill(m_data, (byte) 0);
		m_used = 0;
	}

	public int size() {
		return m_used;
	}

	public void setOffset(int offset) {
		m_readOffset = offset;
	}

	public byte at()
	{
		// Reads at the current offset, then advances it; throws once the offset reaches size().
		byte b = at(m_readOffset);
		m_readOffset++;
		return b;
	}

	public boolean isUsing() {
		return mIsUsing;
	}

	public void setUsing(boolean isUsing) {
		this.mIsUsing = isUsing;
	}

	public byte getStreamType() {
		return mStreamType;
	}

	public void setStreamType(byte type) {
		this.mStreamType = type;
	}

}
