/*
 * Reads a list of memory-mapped buffers as one continuous stream of bytes. Buffers are read in the
 * order they were added, and activeBuffer and activeCounter mark the one in use. Each relative
 * read first checks whether it would reach that buffer's limit while a later buffer exists; if so,
 * get(byte[]) gathers the bytes across the boundary and moves on to the next buffer. position()
 * and limit() report totals over all buffers, while indexed reads, writes and views act on the
 * active buffer alone. At least one buffer must be added before any read, since activeBuffer
 * starts null.
 */
package com.renvalor.heaphero.parser.hprofconverter;

import com.renvalor.util.ExceptionUtil;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LargeMappedByteBuffer {
	private static final Logger s_logger = LogManager.getLogger(LargeMappedByteBuffer.class);
	/**
	 * Kept in insertion order, which is the order bytes are read; activeCounter indexes into it.
	 */
	private List<MappedByteBuffer> buffers = new ArrayList<>();
	/**
	 * Set by the first non-null addBuffer and afterwards only switched to
	 * buffers.get(activeCounter), so the two fields stay paired.
	 */
	private MappedByteBuffer activeBuffer = null;
	private int activeCounter = 0;

	/**
	 * A null buffer is ignored. The first one added becomes active, and later ones are only
	 * appended, so adding never moves the read position.
	 */
	public void addBuffer(MappedByteBuffer newBuffer) {
		if (newBuffer == null) {
			return;
		}
		if (activeBuffer == null) {
			this.activeBuffer = newBuffer;
		}
		buffers.add(newBuffer);
	}

	/**
	 * When length bytes would reach the active limit and a later buffer exists, skips them without
	 * reading: the next buffer becomes active at the overflow offset. For example, position 95,
	 * limit 100 and length 10 give position 5 in the next buffer. Otherwise nothing moves and
	 * false is returned. The earlier buffer's own position is left as it was, and a failed
	 * position() call is only logged, with true still returned.
	 */
	public boolean isActiveBufferLimitReached(int length) {
		if (activeBuffer.position() + length >= activeBuffer.limit() && activeCounter < buffers.size() - 1) {
			activeCounter = activeCounter + 1;
			int diff = activeBuffer.position() + length - activeBuffer.limit();
			activeBuffer = buffers.get(activeCounter);

			try {
				activeBuffer.position(diff);
				System.out.println("Buffer is Switched :-)");
			} catch (Exception e) {
				s_logger.error("Failed to set position, for length: " + length + ", startPosition: " + diff + ", because: " + ExceptionUtil.getDetails(e));
			}
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	/**
	 * Fills byteArray from the current position, spanning buffers when needed. With 3 bytes left
	 * in the active buffer and 8 requested, the 3 are read, the next buffer becomes active, and 5
	 * more come from it. A read ending exactly at the limit also takes this path and leaves the
	 * next buffer active. Returns the buffer active after the read, or null if a single-buffer
	 * read underflows.
	 */
	public ByteBuffer get(byte[] byteArray) {
		try {
			if (activeBuffer.position() + byteArray.length >= activeBuffer.limit() && activeCounter < buffers.size() - 1) {
				int readLength = 0;
				List<byte[]> readData = new ArrayList<byte[]>();
				while (readLength < byteArray.length && activeCounter < buffers.size()) {
					int bufferSize = activeBuffer.limit() - activeBuffer.position();
					if (readLength + bufferSize <= byteArray.length) {
						byte[] bytes = new byte[bufferSize];
						activeBuffer.get(bytes);
						readData.add(bytes);
						readLength = readLength + bufferSize;
						activeCounter = activeCounter + 1;
						activeBuffer = buffers.get(activeCounter);
					} else {
						bufferSize = byteArray.length - readLength;
						byte[] bytes = new byte[bufferSize];
						activeBuffer.get(bytes);
						readData.add(bytes);
						readLength = readLength + bufferSize;
					}
				}
				// The pieces are joined in read order before the copy into the caller's array.
				byte[] allBytes = new byte[readLength];
				int counter = 0;
				for (byte[] bs : readData) {
					for (byte b : bs) {
						allBytes[counter++] = b;
					}
				}
				System.arraycopy(allBytes, 0, byteArray, 0, readLength);
				return activeBuffer;
			} else {
				return activeBuffer.get(byteArray);
			}
		} catch (BufferUnderflowException e) {
			return null;
		}
	}

	/**
	 * Each earlier buffer is counted at its own limit in size.
	 */
	public long position() {
		// For example, earlier limits of 100 and 200 with an active position of 5 give 305.
		long currentPosition = 0;
		for (int counter = 0; counter < activeCounter; counter++) {
			currentPosition = currentPosition + buffers.get(counter).limit();
		}
		currentPosition = currentPosition + activeBuffer.position();
		return currentPosition;
	}

	/**
	 * Computed once and cached; buffers added later do not change it. With several buffers it sums
	 * the limits of all buffers.
	 */
	public Long limit = null;

	public long limit() {
		if (limit == null) {
			limit = 0L;
			// A call before any buffer is added takes the loop over an empty list and caches 0.
			if (buffers.size() == 1) {
				limit = (long) activeBuffer.limit();
			} else {
				for (int counter = 0; counter < buffers.size(); counter++) {
					limit = limit + buffers.get(counter).limit();
				}
			}
		}
		return limit;
	}

	/**
	 * When the value reaches the active limit and a later buffer exists, its bytes are gathered
	 * across buffers and the next buffer is left positioned just past the value.
	 */
	public byte get() {
		if (!isCrossingActiveLimit(1)) {
			byte value = activeBuffer.get();
			return value;
		} else {
			return getAcross(1).get();
		}
	}

	public char getChar() {
		if (!isCrossingActiveLimit(2)) {
			char value = activeBuffer.getChar();
			return value;
		} else {
			return getAcross(2).getChar();
		}
	}

	public double getDouble() {
		if (!isCrossingActiveLimit(8)) {
			double value = activeBuffer.getDouble();
			return value;
		} else {
			return getAcross(8).getDouble();
		}
	}

	public float getFloat() {
		if (!isCrossingActiveLimit(4)) {
			float value = activeBuffer.getFloat();
			return value;
		} else {
			return getAcross(4).getFloat();
		}
	}

	public int getInt() {
		if (!isCrossingActiveLimit(4)) {
			int value = activeBuffer.getInt();
			return value;
		} else {
			return getAcross(4).getInt();
		}
	}

	public long getLong() {
		if (!isCrossingActiveLimit(8)) {
			long value = activeBuffer.getLong();
			return value;
		} else {
			return getAcross(8).getLong();
		}
	}

	public short getShort() {
		if (!isCrossingActiveLimit(2)) {
			short value = activeBuffer.getShort();
			return value;
		} else {
			return getAcross(2).getShort();
		}
	}

	/**
	 * Same test as isActiveBufferLimitReached, but with no side effect. On the last buffer it is
	 * always false, so reads go straight to that buffer, and a read past its end throws
	 * BufferUnderflowException.
	 */
	private boolean isCrossingActiveLimit(int length) {
		return activeBuffer.position() + length >= activeBuffer.limit() && activeCounter < buffers.size() - 1;
	}

	/**
	 * The wrapped copy starts at index 0 and takes the byte order of the buffer active after
	 * gathering, which is the later one.
	 */
	private ByteBuffer getAcross(int length) {
		byte[] bytes = new byte[length];
		get(bytes);
		return ByteBuffer.wrap(bytes).order(activeBuffer.order());
	}

	/**
	 * Every buffer goes back to position 0 and the first becomes active, so position() returns 0
	 * afterwards.
	 */
	public Buffer rewind() {
		for (MappedByteBuffer mappedByteBuffer : buffers) {
			mappedByteBuffer.rewind();
		}
		activeCounter = 0;
		activeBuffer = buffers.get(activeCounter);

		return activeBuffer;
	}

	/**
	 * This view, like the duplicate and read-only copies below, covers only the active buffer, not
	 * the combined sequence.
	 */
	public ByteBuffer slice() {
		return activeBuffer.slice();
	}

	public ByteBuffer duplicate() {
		return activeBuffer.duplicate();
	}

	public ByteBuffer asReadOnlyBuffer() {
		return activeBuffer.asReadOnlyBuffer();
	}

	/**
	 * Writes, like every put method here, go only to the active buffer and never switch to a later
	 * one.
	 */
	public ByteBuffer put(byte b) {
		return activeBuffer.put(b);
	}

	/**
	 * Indexes here and in the other indexed getters and putters count from the start of the active
	 * buffer, not from position().
	 */
	public byte get(int index) {
		return activeBuffer.get(index);
	}

	public ByteBuffer put(int index, byte b) {
		return activeBuffer.put(index, b);
	}

	public ByteBuffer compact() {
		return activeBuffer.compact();
	}

	public boolean isDirect() {
		return activeBuffer.isDirect();
	}

	public ByteBuffer putChar(char value) {
		return activeBuffer.putChar(value);
	}

	public char getChar(int index) {
		return activeBuffer.getChar(index);
	}

	public ByteBuffer putChar(int index, char value) {
		return activeBuffer.putChar(index, value);
	}

	public CharBuffer asCharBuffer() {
		return activeBuffer.asCharBuffer();
	}

	public ByteBuffer putShort(short value) {
		return activeBuffer.putShort(value);
	}

	public short getShort(int index) {
		return activeBuffer.getShort(index);
	}

	public ByteBuffer putShort(int index, short value) {
		return activeBuffer.putShort(index, value);
	}

	public ShortBuffer asShortBuffer() {
		return activeBuffer.asShortBuffer();
	}

	public ByteBuffer putInt(int value) {
		return activeBuffer.putInt(value);
	}

	public int getInt(int index) {
		return activeBuffer.getInt(index);
	}

	public ByteBuffer putInt(int index, int value) {
		return activeBuffer.putInt(index, value);
	}

	public IntBuffer asIntBuffer() {
		return activeBuffer.asIntBuffer();
	}

	public ByteBuffer putLong(long value) {
		return activeBuffer.putLong(value);
	}

	public long getLong(int index) {
		return activeBuffer.getLong(index);
	}

	public ByteBuffer putLong(int index, long value) {
		return activeBuffer.putLong(index, value);
	}

	public LongBuffer asLongBuffer() {
		return activeBuffer.asLongBuffer();
	}

	public ByteBuffer putFloat(float value) {
		return activeBuffer.putFloat(value);
	}

	public float getFloat(int index) {
		return activeBuffer.getFloat(index);
	}

	public ByteBuffer putFloat(int index, float value) {
		return activeBuffer.putFloat(index, value);
	}

	public FloatBuffer asFloatBuffer() {
		return activeBuffer.asFloatBuffer();
	}

	public ByteBuffer putDouble(double value) {
		return activeBuffer.putDouble(value);
	}

	public double getDouble(int index) {
		return activeBuffer.getDouble(index);
	}

	public ByteBuffer putDouble(int index, double value) {
		return activeBuffer.putDouble(index, value);
	}

	public DoubleBuffer asDoubleBuffer() {
		return activeBuffer.asDoubleBuffer();
	}

	/**
	 * Reports on the active buffer only.
	 */
	public boolean isReadOnly() {
		return activeBuffer.isReadOnly();
	}

}
