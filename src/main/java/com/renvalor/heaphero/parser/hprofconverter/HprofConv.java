package com.renvalor.heaphero.parser.hprofconverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Streams an HPROF file from 1.0.3 to 1.0.2 layout. Only the header version digit and heap dump
 * records change; every other record is copied byte for byte.
 */
public class HprofConv {

	private static boolean DEBUG; // enabled with -DHprofConv.DEBUG=1

	// ==================== Begin HPROF byte array related constants ====================

	private static final String MAGIC_STRING_1_0_2 = "JAVA PROFILE 1.0.2"; // length 19 including terminating \0
	private static final String MAGIC_STRING_1_0_3 = "JAVA PROFILE 1.0.3"; // length 19 including terminating \0

	/**
	 * All ID offsets and sizes below assume 4-byte IDs. The identifier size in the file header is
	 * copied out but never read.
	 */
	private static final int kIdentSize = 4; // identifier size in bytes
	/**
	 * Record header layout: tag at [0], timestamp at [1..4], big-endian body length at [5..8].
	 */
	private static final int kRecHdrLen = 9; // Constant header length for any type of record. 1 byte record.type + 4 byte timestamp + 4 byte record.length

	/**
	 * A record is read in pieces of at most this size, so the buffer grows as bytes actually
	 * arrive rather than up front to whatever length the header declares.
	 */
	private static final int READ_CHUNK_SIZE = 1 << 20; // buffer grows by at most this much per read

	// record type
	private static final byte HPROF_TAG_HEAP_DUMP = 0x0c;
	private static final byte HPROF_TAG_HEAP_DUMP_SEGMENT = 0x1c;

	// sub record types
	private static final byte HPROF_ROOT_UNKNOWN = (byte) 0xff;
	private static final byte HPROF_ROOT_JNI_GLOBAL = 0x01;
	private static final byte HPROF_ROOT_JNI_LOCAL = 0x02;
	private static final byte HPROF_ROOT_JAVA_FRAME = 0x03;
	private static final byte HPROF_ROOT_NATIVE_STACK = 0x04;
	private static final byte HPROF_ROOT_STICKY_CLASS = 0x05;
	private static final byte HPROF_ROOT_THREAD_BLOCK = 0x06;
	private static final byte HPROF_ROOT_MONITOR_USED = 0x07;
	private static final byte HPROF_ROOT_THREAD_OBJECT = 0x08;
	private static final byte HPROF_CLASS_DUMP = 0x20;
	private static final byte HPROF_INSTANCE_DUMP = 0x21;
	private static final byte HPROF_OBJECT_ARRAY_DUMP = 0x22;
	private static final byte HPROF_PRIMITIVE_ARRAY_DUMP = 0x23;

	private static final byte HPROF_HEAP_DUMP_INFO = (byte) 0xfe;

	private static final byte HPROF_ROOT_INTERNED_STRING = (byte) 0x89;
	private static final byte HPROF_ROOT_FINALIZING = (byte) 0x8a; /* obsolete */
	private static final byte HPROF_ROOT_DEBUGGER = (byte) 0x8b;
	private static final byte HPROF_ROOT_REFERENCE_CLEANUP = (byte) 0x8c; /* obsolete */
	private static final byte HPROF_ROOT_VM_INTERNAL = (byte) 0x8d;
	private static final byte HPROF_ROOT_JNI_MONITOR = (byte) 0x8e;
	private static final byte HPROF_UNREACHABLE = (byte) 0x90;
	/**
	 * The cast keeps only the low byte, giving a negative byte value (0xc3) like the other tags at
	 * 0x80 and above.
	 */
	private static final byte HPROF_PRIMITIVE_ARRAY_NODATA_DUMP = (byte) (0xFF & 0xc3);

	/**
	 * Growable byte array. Invariant: 0 <= length <= data.length. Callers may write past length
	 * straight into the backing array and then commit the bytes with adjustLengthBy.
	 */
	private static class DynamicByteBuffer {
		private static final int INITIAL_CAPACITY = 64;

		private byte[] data; // holds buffer contents. Actual data length <= data.length.
		private int length; // valid data length <= data.length

		public DynamicByteBuffer() {
			data = new byte [INITIAL_CAPACITY];
		}

		/**
		 * Returns the live backing array, not a copy. Any growth replaces the array, so a
		 * reference held across an append or ensureFreeSpace can go stale.
		 */
		public byte[] getByteArray() {
			return data;
		}
		
		public int getLength() {
			return length;
		}
		
		public boolean isEmpty() {
			return (length == 0);
		}

		public int getCapacity() {
			return data.length;
		}

		public void append(byte b) {
			ensureCapacity(length + 1);
			data[length] = b;
			length ++;
		}

		public void append (byte [] bytes) {
			append (bytes, 0, bytes.length);
		}

		/**
		 * An empty append returns before the offset check, so offset == bytes.length is accepted
		 * when len is 0. An offset + len past the end of bytes is left to System.arraycopy, which
		 * throws IndexOutOfBoundsException.
		 */
		public void append (byte [] bytes, int offset, int len) {
			if (offset < 0)
				throw new IllegalArgumentException("invalid offset");
			if (len < 0)
				throw new IllegalArgumentException("negative length");
			if (len == 0)
				return;
			if (offset >= bytes.length)
				throw new IllegalArgumentException("invalid offset");
			ensureCapacity(length + len);
			System.arraycopy(bytes, offset, data, length, len);
			length += len;
		}

		/**
		 * Sums are done in long so length + len cannot overflow int. Example: length 100, capacity
		 * 128, len 50 gives required 150 and grown max(278, 256) = 278, so capacity becomes 278.
		 * The result is capped at Integer.MAX_VALUE - 8.
		 */
		public void ensureFreeSpace(int len) {
			if (len < 0)
				throw new IllegalArgumentException("negative length");
			int currentFreeSpace = data.length - length;
			if (currentFreeSpace < len) {
				long required = (long) length + len;
				if (required > Integer.MAX_VALUE - 8)
					throw new IllegalArgumentException("buffer size overflow");
				// 128 bytes of extra headroom, growing at least geometrically
				long grown = Math.max(required + 128, (long) data.length * 2);
				ensureCapacity((int) Math.max(required, Math.min(grown, Integer.MAX_VALUE - 8)));
			}
		}

		/**
		 * Commits bytes written directly into the array. A negative delta shrinks the length.
		 */
		public void adjustLengthBy (int delta) {
			int newLength = length + delta;
			if (newLength < 0)
				throw new IllegalArgumentException ("delta is too large");
			if (newLength > data.length)
				throw new IllegalArgumentException("buffer capacity is too small");
			length = newLength;
		}

		/**
		 * Capacity is kept, so the next record reuses the same array.
		 */
		public void clear() {
			length = 0;
			// data remains valid
		}

		/**
		 * Grows to exactly the requested size; only ensureFreeSpace adds headroom.
		 */
		private void ensureCapacity(int capacity) {
			if (capacity > data.length) {
				data = Arrays.copyOf(data, capacity);
			}
		}
	}

	// ==================== Begin methods ====================

	/**
	 * Converts an HPROF file in the JAVA PROFILE 1.0.3 format to the
	 * JAVA PROFILE 1.0.2 layout. Heap dump records are rewritten, all other
	 * records are copied unchanged.
	 *
	 * @param args command-line arguments: infile outfile
	 * @throws Exception on error
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.printf("Usage: java %s infile outfile\n\n",
					HprofConv.class.getCanonicalName());
			throw new IllegalArgumentException("Usage: java %s infile outfile\n\n"
					+ HprofConv.class.getCanonicalName());
		}

		// DEBUG stays false unless main sets it here.
		DEBUG = System.getProperty("HprofConv.DEBUG", "0").equals("1");

		// Both streams are closed even when conversion fails. The output file then holds whatever
		// was written before the error.
		try (InputStream in = new FileInputStream(new File(args[0]));
				OutputStream out = new FileOutputStream(new File(args[1]))) {
			filterData(in, out);
		} catch (Exception e) {
			System.err.println("ERROR: " + e.getMessage() + ".");
			e.printStackTrace();
			throw e;
		}
	}

	// ==================== Begin methods to process input byte array ====================

	private static void filterData(InputStream in, OutputStream out)
			throws IOException {
		// Phase 1 read: read the file header.
		DynamicByteBuffer buffer = new DynamicByteBuffer();
		// readString leaves the magic bytes plus the terminating \0 in buffer, so the version
		// digit can be patched in place before the write below.
		String magicString = readString(in, buffer);
		if (magicString.equals(MAGIC_STRING_1_0_2)) {
			throw new IOException("HPROF file already in 1.0.2 format");
		} else if (!magicString.equals(MAGIC_STRING_1_0_3)) {
			throw new IOException("expecting HPROF file format 1.0.3");
		}
		// Change version string to 1.0.2, all other fields remains same
		buffer.getByteArray() [MAGIC_STRING_1_0_2.lastIndexOf(".") + 1] = '2';
		// The patch above sets index 17, the last digit. Both magic strings have the same length,
		// so the \0 at index 18 and every later offset are unchanged.
		writeData(out, buffer);
		// Phase 1 complete.

		// Phase 2 read: copy the rest of file header which does not
		// change between HPROF version 1.0.3 and 1.0.2.
		readData(in, kIdentSize + (2 * 4), buffer, false);
		// 12 bytes: the u4 identifier size followed by two u4 timestamp words, copied unchanged.
		writeData(out, buffer);
		// Phase 2 complete.

		// Phase 3 read: read rest of data.
		int recNo = 0;
		// Invariant: buffer is empty at the top of each pass. Both branches below must leave it
		// cleared.
		while (true) {
			if (!buffer.isEmpty()) {
				throw new IllegalStateException("Internal error, input buffer must be empty at this point");
			}
			if (DEBUG) {
				System.out.printf("(%d): reading record\n", recNo);
			}
			// if end of data while reading a record, we are done
			if (readData(in, 1, buffer, true) == -1) {
				break;
			}
			readData(in, kRecHdrLen-1, buffer, false);
			byte[] data = buffer.getByteArray();
			byte type = data[0];
			// ignore timestamp at [1]
			int length = get4BE(data, 5);
			// data is dropped because the read below may replace the backing array. The length
			// above is read as signed, so a value over 2^31-1 turns negative and readData rejects
			// it.
			data = null;
			// A zero-length record is just its 9-byte header.
			if (length != 0) {
				readData(in, length, buffer, false);
			}
			// Every heap dump record is converted to 1.0.2 format and
			// written. Rest of the records are written out as is.
			if (type == HPROF_TAG_HEAP_DUMP || type == HPROF_TAG_HEAP_DUMP_SEGMENT) {
				if (DEBUG) {
					System.out.printf("(%d): Processing heap dump 0x%02x (%d bytes)\n",
							recNo, 0xff & type, length);
				}
				// The whole record, header included, starts at offset 0. processHeapDump writes
				// from its own buffer, so this one is cleared separately.
				processHeapDump(buffer, 0, out);

				// Clear the dynamic buffer.
				buffer.clear();
			} else {
				if (DEBUG) {
					System.out.printf("(%d): Keeping 0x%02x (%d bytes)\n",
							recNo, 0xff & type, length);
				}

				writeData(out, buffer);
			}

			recNo ++;
		}
		// Phase 3 complete.
	}

	// Converts one heap dump record and writes the result to the output
	// data stream.
	private static void processHeapDump(DynamicByteBuffer inputBuffer, int offset,
			OutputStream out) throws IOException {
		// Input must start with the 9-byte record header. Sub-record type bytes are rewritten
		// inside inputBuffer itself. Because sub-records can be dropped, the output length field
		// is recomputed as the output size minus 9.
		int currentOffset = offset;
		int len = inputBuffer.getLength();
		byte[] data = inputBuffer.getByteArray();
		DynamicByteBuffer outputBuffer = new DynamicByteBuffer();

		// Copy the record header from the inputBuffer.
		outputBuffer.append(data, currentOffset, kRecHdrLen);
		currentOffset += kRecHdrLen;
		// len now counts the body bytes not yet consumed, including each sub-record's type byte.
		len -= kRecHdrLen;

		int subRecNo = 0;
		while (len > 0) {
			byte subType = data[currentOffset];
			boolean justCopy = true;
			// subLen is the sub-record body size, excluding its one type byte.
			int subLen = -1;

			if (DEBUG) {
				System.out.printf("[%d] --- 0x%02x  ", subRecNo, 0xff & subType);
			}

			// Process this sub-record's type.
			switch (subType) {
			// Root types that 1.0.2 lacks are re-tagged ROOT_UNKNOWN in place. Each keeps its
			// one-ID body, so its size does not change.
			case HPROF_ROOT_INTERNED_STRING:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				subLen = kIdentSize; // object ID
				break;
			case HPROF_ROOT_FINALIZING:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				subLen = kIdentSize; // object ID
				break;
			case HPROF_ROOT_DEBUGGER:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				subLen = kIdentSize; // object ID
				break;
			case HPROF_ROOT_REFERENCE_CLEANUP:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				subLen = kIdentSize; // object ID
				break;
			case HPROF_ROOT_VM_INTERNAL:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				subLen = kIdentSize; // object ID
				break;
			// Body is three IDs (12 bytes). Only the type byte and the first 4 bytes are emitted
			// as a ROOT_UNKNOWN entry, and the other 8 bytes are skipped: 13 bytes in, 5 out.
			case HPROF_ROOT_JNI_MONITOR:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				justCopy = false;
				subLen = (kIdentSize * 3);
				outputBuffer.append(data, currentOffset, 1 + 4); // includes 1 for skipped sub-id
				break;
			case HPROF_UNREACHABLE:
				data[currentOffset] = HPROF_ROOT_UNKNOWN;
				subLen = kIdentSize; // object ID
				break;
			// Dropped entirely, 1 + 8 = 9 bytes removed from the record.
			case HPROF_HEAP_DUMP_INFO:
				justCopy = false;
				subLen = kIdentSize + 4; // heapId. read it and skip.
				break;
			case HPROF_ROOT_UNKNOWN:
				subLen = kIdentSize;
				break;
			case HPROF_ROOT_JNI_GLOBAL:
				subLen = (kIdentSize * 2);
				break;
			case HPROF_ROOT_JNI_LOCAL:
				subLen = (kIdentSize * 3); // threadId, jnilocal
				break;
			case HPROF_ROOT_JAVA_FRAME:
				subLen = (kIdentSize * 3); // threadId, frame#
				break;
			case HPROF_ROOT_NATIVE_STACK:
				subLen = (kIdentSize * 2); // threadId
				break;
			case HPROF_ROOT_STICKY_CLASS:
				subLen = kIdentSize;
				break;
			case HPROF_ROOT_THREAD_BLOCK:
				subLen = (kIdentSize * 2); // threadId
				break;
			case HPROF_ROOT_MONITOR_USED:
				subLen = kIdentSize;
				break;
			// Body is one ID plus two u4 values, 12 bytes.
			case HPROF_ROOT_THREAD_OBJECT:
				subLen = (kIdentSize + 8); // (objectId, threadId, seq)
				break;
			case HPROF_CLASS_DUMP:
				// These lengths are parsed from the body itself. Passing len - 1 leaves out the
				// type byte.
				subLen = computeClassDumpLen(data, currentOffset + 1,
						len - 1);
				break;
			case HPROF_INSTANCE_DUMP:
				subLen = computeInstanceDumpLen(data, currentOffset + 1,
						len - 1);
				break;
			case HPROF_OBJECT_ARRAY_DUMP:
				subLen = computeObjectArrayDumpLen(data, currentOffset + 1,
						len - 1);
				break;
			case HPROF_PRIMITIVE_ARRAY_DUMP:
				subLen = computePrimitiveArrayDumpLen(data,
						currentOffset + 1, len - 1);
				break;
			// Body is ID, stack serial, element count, 1 type byte = 13 bytes with no element data
			// after it.
			case HPROF_PRIMITIVE_ARRAY_NODATA_DUMP:
				// Change the sub-type to HPROF_PRIMITIVE_ARRAY_DUMP and
				// zero the element count, since no element data follows.
				data[currentOffset] = HPROF_PRIMITIVE_ARRAY_DUMP;
				data[currentOffset + 1 + (kIdentSize * 1) + 4] = 0;
				data[currentOffset + 1 + (kIdentSize * 1) + 5] = 0;
				data[currentOffset + 1 + (kIdentSize * 1) + 6] = 0;
				data[currentOffset + 1 + (kIdentSize * 1) + 7] = 0;
				subLen = kIdentSize + 4 + 4 + 1;
				break;
			default:
				// Any unknown subtype aborts the whole conversion. The offset is reported relative
				// to the record start.
				throw new IOException(String.format(
						"unexpected subtype 0x%02x at offset %d", 0xff & subType,
						currentOffset - offset));
			}

			// len still includes the type byte, so a sub-record fits only if 1 + subLen <= len.
			// Example: with len 5, subLen 4 passes and subLen 5 fails. Negative lengths from the
			// parsers are rejected here too.
			if (subLen < 0 || subLen >= len) {
				throw new IOException(String.format(
						"invalid sub-record length %d at offset %d", subLen,
						currentOffset - offset));
			}

			// If the sub-record is to be kept, append its contents
			// (including the sub-type) to outputBuffer. Otherwise skip it.
			if (justCopy) {
				// Include length of sub-type itself in the total sub-length
				if (DEBUG) {
					System.out.printf("(%d)\n", 1 + subLen);
				}

				outputBuffer.append(data, currentOffset, 1 + subLen);
			} else {
				if (DEBUG) {
					System.out.printf("(adv %d)\n", 1 + subLen);
				}
			}

			// Advance past the type byte and body whether the sub-record was kept or skipped.
			int adv = 1 + subLen;
			currentOffset += adv;
			len -= adv;
			subRecNo++;
		}

		// Update the length field in the record header within the
		// output buffer.
		set4BE(outputBuffer.getByteArray(), 1+4, outputBuffer.getLength() - 9);

		// Write this processed heap record's resultant data to the output
		// stream.
		writeData(out, outputBuffer);
	}

	// Read a null-terminated string from input stream into byte array buffer
	// and return it as a String without the terminating \0.
	//
	// The bytes are decoded as US-ASCII, which is sufficient for the HPROF
	// header.
	private static String readString(InputStream in, 
			DynamicByteBuffer buffer) throws IOException {
		// Reads one byte at a time up to \0; end of input first is an error. The bytes and the \0
		// are both stored so the header can be written back byte for byte.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			while (true) {
				int b = in.read();
				if (b == -1) {
					throw new IOException("failed reading input");
				}
				if (b == 0) {
					byte [] bytes = bos.toByteArray();

					// Reserving space first means the two appends trigger at most one array copy.
					buffer.ensureFreeSpace (bytes.length + 1);
					buffer.append(bytes);
					buffer.append((byte)0);

					return new String (bytes, StandardCharsets.US_ASCII); // \0 excluded
				}
				bos.write(b);
			}
		}
	}

	// Read 'length' bytes from InputStream 'in' and append them to the
	// provided DynamicByteBuffer 'buffer'.
	//
	// If 'expectEof' is true, caller is okay with only reading (and storing
	// in buffer) 'n' bytes where n <= length. If there were only 'n' remaining
	// bytes, method simply returns after reading the 'n' bytes without
	// throwing an exception. In case there are no bytes remaining, returns -1,
	// just like InputStream.read(byte[], offset, len).
	private static int readData(InputStream in, int length, DynamicByteBuffer buffer,
			boolean expectEof) throws IOException {
		// Returns length on a full read, or fewer when expectEof is set and input ends partway.
		// Returns -1 only when nothing at all could be read. A length of 0 returns 0 without
		// touching the stream.
		if (length < 0) {
			throw new IOException(String.format("invalid length %d", length));
		}
		if (DEBUG) {
			System.out.printf("Buffer capacity %d\n", buffer.getCapacity());
			System.out.printf("Reading: pos=%d len=%d expectEof=%s\n",
					buffer.getLength(), length, expectEof);
		}

		int count = 0;
		boolean eof = false;
		while (count < length) {
			int chunk = Math.min(length - count, READ_CHUNK_SIZE);
			buffer.ensureFreeSpace(chunk);
			// The backing array is fetched after ensureFreeSpace, because growth replaces it.
			// Bytes land past the current length and are committed by adjustLengthBy.
			int n = in.read(buffer.getByteArray(), buffer.getLength(), chunk);
			if (n == -1) {
				eof = true;
				break;
			}
			buffer.adjustLengthBy(n);
			count += n;
		}
		if (eof && count == 0) {
			count = -1;
		}

		if (DEBUG) {
			System.out.printf("Read %d bytes\n", count);
		}

		// Without expectEof, a short read always throws.
		if (count != length && !expectEof) {
			throw new IOException(String.format("read %d of %d bytes", count, length));
		}

		return count;
	}

	// Write the valid bytes of the provided DynamicByteBuffer to the
	// OutputStream 'out'.
	private static void writeData(OutputStream out, DynamicByteBuffer buffer)
			throws IOException {
		// Callers rely on the buffer being empty afterwards; filterData checks this at the top of
		// each record.
		out.write(buffer.getByteArray(), 0, buffer.getLength());

		// It is important to clear the dynamicbuffer here.
		buffer.clear();
	}

	// ==================== Begin helper methods ====================

	private static short get2BE(byte[] bytes, int pos) {
		// Result is signed, so big-endian values 0x8000 and above come back negative.
		short val = (short)(((0xff & bytes[pos]) << 8) |
				(0xff & bytes[pos + 1]));

		return val;
	}

	/**
	 * Big-endian and signed. Example: bytes 00 00 01 02 give 258.
	 */
	private static int get4BE(byte[] bytes, int pos) {
		int val = ((0xff & bytes[pos]) << 24) | ((0xff & bytes[pos+1]) << 16)
				| ((0xff & bytes[pos+2]) << 8) | (0xff & bytes[pos+3]);

		return val;
	}

	private static void set4BE(byte[] bytes, int pos, int value) {
		bytes[pos] = (byte) ((value >> 24) & 0xff);
		bytes[pos + 1] = (byte) ((value >> 16) & 0xff);
		bytes[pos + 2] = (byte) ((value >> 8) & 0xff);
		bytes[pos + 3] = (byte) (value & 0xff);
	}

	// Sizes indexed by HPROF basic type; -1 marks an invalid type
	private static final int[] BASIC_TYPE_SIZES = {
			-1, -1, kIdentSize, -1,
			1, 2, 4, 8,
			1, 2, 4, 8
	};

	/**
	 * Indexed by HPROF basic type code: 2 is an object ID, 4..11 are the primitives. Negative
	 * bytes are rejected before indexing.
	 */
	private static int computeBasicLen(byte basicType) throws IOException {
		if (basicType < 0 || basicType >= BASIC_TYPE_SIZES.length ||
				BASIC_TYPE_SIZES [basicType] < 0) {
			throw new IOException(
					String.format("Invalid basicType %d", 0xff & basicType));
		}
		return BASIC_TYPE_SIZES [basicType];
	}

	// Length of CLASS_DUMP, up to but excluding the constant pool
	// size field.
	private static final int CLASS_DUMP_BLOCK_LEN = (
			kIdentSize +  // class object ID
					4 +           // stack trace serial number
					(kIdentSize * 6) +  // super, loader, signers, domain,
					// reserved-1, reserved-2
					4);                  // instance size (in bytes)

	/**
	 * Body after the type byte is a 36-byte fixed block, then three u2-counted lists. The constant
	 * pool entries are (u2, type, value), the static fields are (ID, type, value) and the instance
	 * fields are (ID, type). Returns the body length; with all counts 0 that is 36 + 3*2 = 42.
	 */
	static int computeClassDumpLen(byte[] buf, int offset, int len)
			throws IOException {
		int currentOffset = offset;

		currentOffset += CLASS_DUMP_BLOCK_LEN; len -= CLASS_DUMP_BLOCK_LEN;
		if (len < 0) {
			throw new IOException("data underflow #0");
		}

		int count = get2BE(buf, currentOffset); currentOffset += 2; len -= 2;
		if (DEBUG) {
			System.out.printf("CDL: 1st count is %d\n", count);
		}
		for (int i=0; i < count; i++) {
			// The type byte sits after the u2 pool index.
			byte basicType = buf[currentOffset + 2];
			int basicLen = computeBasicLen(basicType);
			int step = (2 + 1 + basicLen);
			currentOffset += step; len -= step;
			if (len < 0) {
				throw new IOException("data underflow #1");
			}
		}

		count = get2BE(buf, currentOffset); currentOffset += 2; len -= 2;
		if (DEBUG) {
			System.out.printf("CDL: 2nd count is %d\n", count);
		}
		for (int i=0; i < count; i++) {
			// The type byte sits after the 4-byte name ID.
			byte basicType = buf[currentOffset + 4];
			int basicLen = computeBasicLen(basicType);
			int step = (4 + 1 + basicLen);
			currentOffset += step; len -= step;
			if (len < 0) {
				throw new IOException("data underflow #2");
			}
		}

		count = get2BE(buf, currentOffset); currentOffset += 2; len -= 2;
		if (DEBUG) {
			System.out.printf("CDL: 3rd count is %d\n", count);
		}
		for (int i=0; i < count; i++) {
			currentOffset += (kIdentSize + 1); len -= (kIdentSize + 1);
			if (len < 0) {
				throw new IOException("data underflow #3");
			}
		}
		if (DEBUG) {
			System.out.printf("Total class dump len: %d\n", currentOffset - offset);
		}

		return (currentOffset - offset);
	}

	/**
	 * Body is ID, u4, class ID, u4 byte count, then that many bytes; len is not used. Example: a
	 * count of 16 gives 16 + 16 = 32.
	 */
	private static int computeInstanceDumpLen(byte[] buf, int offset, int len) {
		int extraCount = get4BE(buf, offset +
				kIdentSize + // object ID
				4 +          // stack trace ID
				kIdentSize); // class ID

		return (kIdentSize + // object ID
				4 + // stack trace ID
				kIdentSize + // class ID
				4 + // extra count
				extraCount);
	}

	/**
	 * Body is ID, u4, u4 count, class ID, then count IDs. Example: a count of 3 gives 16 + 12 =
	 * 28.
	 */
	private static int computeObjectArrayDumpLen(byte[] buf, int offset,
			int len) {
		int arrayCount = get4BE(buf, offset +
				kIdentSize + // id
				4);          // stack trace ID

		return (kIdentSize +  // id
				4 +           // stack trace ID
				4 +           // num elements
				kIdentSize +  // array class ID
				(arrayCount * kIdentSize));
	}

	/**
	 * The byte labelled pad is the element type read below. Example: 10 elements of type 10 (4
	 * bytes each) give 13 + 40 = 53.
	 */
	private static int computePrimitiveArrayDumpLen(byte[] buf, int offset,
			int len) throws IOException {
		int arrayCount = get4BE(buf, offset +
				kIdentSize + // id
				4);          // stack trace ID

		byte basicType = buf[offset +
				kIdentSize + // id
				4 +          // stack trace ID
				4]; // element count

		int basicLen = computeBasicLen(basicType);
		return (kIdentSize + // id
				4 + // stack trace ID
				4 + // element count
				1 + // pad
				(arrayCount * basicLen));
	}

}
