/*
 * Builds HPROF dumps byte by byte with the nested Hprof writer, saves them in the temporary
 * folder, and reads them back through HprofFileParser to check what the resulting Heap holds. dump
 * writes the UTF8 and LOAD CLASS records first, then one heap dump segment with class dumps, roots
 * and instances, then the end record. Every test starts from that dump or from a bare header.
 * Segment buffers its own sub-records, but the field and static names it needs go straight into
 * the enclosing file, so they land before the segment that uses them.
 */
package com.renvalor.heaphero.superpower.dump.read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JValue;
import com.renvalor.heaphero.superpower.util.Flags;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The HPROF record rules, on small dumps written here record by record: both identifier sizes,
 * field order and values, statics as roots, and the errors for files that are not whole dumps.
 */
class HprofFileParserTest {

	/**
	 * Class ids are kept apart from the instance ids below and from the name ids, which Hprof
	 * hands out from 0x10_0000 upward, so no two records share an id.
	 */
	private static final long OBJECT = 0x100, STRING = 0x200, BUILDER = 0x300, CLASS = 0x400, BYTES = 0x500,
			OBJ_ARRAY = 0x600, FOO = 0x700;
	private static final long STR = 0x1000, STR_VALUE = 0x1100, FOO1 = 0x2000, ARR = 0x3000;

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(ints = { 4, 8 })
	void readsObjectsFieldsArraysAndStaticRootsWithEitherIdSize(int idSize) throws IOException {
		// The same dump is written once per identifier size, so every id in it is 4 or 8 bytes
		// wide.
		Heap heap = read(write(idSize, dump(idSize)));
		try {
			assertEquals(idSize, heap.hprofPointerSize);
			// Four comes from the byte[], the String, the Foo and the Object[] sub-records; the
			// class dumps are not counted.
			assertEquals(4, heap.totalNumObjects);
			JClass foo = heap.getClassForName("test.Foo");
			assertEquals(1, foo.getClassStats().numInstances);

			JObject foo1 = (JObject) heap.getObjectForId(FOO1);
			JThing[] fields = foo1.readFields();
			assertEquals(42, ((JValue.JInt) fields[foo.getFirstDefinedFieldIdxForName("x")]).value);
			// 1L << 40 is above the int range, so this passes only if all eight bytes of the long
			// are read in place after x and ref.
			assertEquals(1L << 40, ((JValue.JLong) fields[foo.getFirstDefinedFieldIdxForName("big")]).value);
			// ref points at STR, whose value field is the byte[] holding 'h' and 'i' and whose
			// coder byte is 0.
			JObject str = (JObject) fields[foo.getFirstDefinedFieldIdxForName("ref")];
			assertEquals("hi", heap.stringReader.readString(str));

			JHeapObject[] els = ((JObjectArray) heap.getObjectForId(ARR)).readElements();
			assertEquals(3, els.length);
			assertEquals(FOO1, els[0].readId());
			assertEquals(STR, els[1].readId());
			// The third element was written as id 0, which comes back as null.
			assertNull(els[2]);

			// The static INSTANCE written in Foo's class dump is reported as a JavaStatic root
			// that carries the field name and the FOO1 id.
			assertTrue(Arrays.stream(heap.gcRoots).anyMatch(r -> r instanceof HeapGCRoot.JavaStatic
					&& ((HeapGCRoot.JavaStatic) r).staticFieldName.equals("INSTANCE") && r.id == FOO1));
			assertTrue(Arrays.stream(heap.gcRoots).anyMatch(r -> r.rootType == HeapGCRoot.RootType.JNI_GLOBAL && r.id == ARR));
			JThing staticValue = foo.getStaticFieldValues()[0];
			assertEquals(FOO1, ((JHeapObject) staticValue).readId());
		} finally {
			// Closed in finally so the heap is released even when an assertion fails.
			heap.close();
		}
	}

	@Test
	void fileEndingInsideARecordIsCorrupt() throws IOException {
		byte[] whole = dump(8);
		// inside the heap dump segment, which ends 9 bytes before the end (HEAP DUMP END)
		for (int cut : new int[] { whole.length - 12, whole.length - 40, 40 }) {
			// With idSize 8 the header is 19 + 4 + 8 = 31 bytes and each record header is 9 bytes,
			// so a cut at 40 stops right after the first UTF8 record's header. A cut 12 bytes from
			// the end stops 3 bytes into the Object[]'s last element id.
			File f = write(8, Arrays.copyOf(whole, cut));
			DumpCorruptedException e = assertThrows(DumpCorruptedException.class, () -> read(f));
			assertTrue(e.getMessage().contains("truncated"), e.getMessage());
		}
	}

	@Test
	void headerMustBeHprofWithAKnownIdSize() throws IOException {
		byte[] whole = dump(4);
		byte[] android = whole.clone();
		android[17] = '3';     // "JAVA PROFILE 1.0.3"
		byte[] badIdSize = whole.clone();
		// The size is big-endian, so index 22 is its lowest byte, and the header now claims 6-byte
		// ids.
		badIdSize[22] = 6;     // identifier size u4 right after the NUL
		byte[] notHprof = "not a heap dump\0 at all".getBytes(StandardCharsets.US_ASCII);
		for (byte[] bytes : new byte[][] { android, badIdSize, notHprof }) {
			File f = write(4, bytes);
			assertThrows(DumpCorruptedException.class, () -> read(f));
		}
	}

	@Test
	void unknownHeapRecordIsCorrupt() throws IOException {
		Hprof h = new Hprof(4);
		h.header();
		// A segment whose only byte is 0x42, which starts no known sub-record; the error message
		// has to name that tag in hex.
		h.segment(seg -> seg.u1(0x42));
		File f = write(4, h.bytes());
		DumpCorruptedException e = assertThrows(DumpCorruptedException.class, () -> read(f));
		assertTrue(e.getMessage().contains("0x42"), e.getMessage());
	}

	private Heap read(File f) throws IOException {
		// The parser's file handles are closed in finally, whether read returns or throws.
		HprofFileParser parser = new HprofFileParser(f, new Flags("2.0", true));
		try {
			return parser.read();
		} finally {
			parser.closeFileHandles();
		}
	}

	private File write(int idSize, byte[] bytes) throws IOException {
		File f = Files.createTempFile(dir, "h" + idSize, ".hprof").toFile();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/**
	 * Object, String (byte[] value + coder), StringBuilder, Class, byte[], Object[] and test.Foo
	 * {int x; Object ref; long big; static Object INSTANCE}; one String "hi", one Foo and one Object[].
	 */
	private static byte[] dump(int idSize) throws IOException {
		Hprof h = new Hprof(idSize);
		h.header();
		// Each loadClass writes a UTF8 record for the slash-separated name, then the LOAD CLASS
		// record; the test looks classes up by the dotted name.
		h.loadClass(1, OBJECT, "java/lang/Object");
		h.loadClass(2, STRING, "java/lang/String");
		h.loadClass(3, BUILDER, "java/lang/StringBuilder");
		h.loadClass(4, CLASS, "java/lang/Class");
		h.loadClass(5, BYTES, "[B");
		h.loadClass(6, OBJ_ARRAY, "[Ljava/lang/Object;");
		h.loadClass(7, FOO, "test/Foo");
		h.segment(seg -> {
			seg.classDump(OBJECT, 0, new Object[0], new Object[0], 0);
			// The instance size counts only field bytes: one id for value plus one byte for coder.
			seg.classDump(STRING, OBJECT, new Object[0], new Object[] { "value", 2, "coder", 8 }, idSize + 1);
			// One id for value, 4 bytes for the int count and one byte for coder.
			seg.classDump(BUILDER, OBJECT, new Object[0], new Object[] { "value", 2, "count", 10, "coder", 8 }, idSize + 5);
			seg.classDump(CLASS, OBJECT, new Object[0], new Object[0], 0);
			seg.classDump(BYTES, OBJECT, new Object[0], new Object[0], 0);
			seg.classDump(OBJ_ARRAY, OBJECT, new Object[0], new Object[0], 0);
			// int x, id ref and long big make 16 bytes with 4-byte ids and 20 with 8-byte ids,
			// matching the FOO1 instance record below.
			seg.classDump(FOO, OBJECT, new Object[] { "INSTANCE", FOO1 }, new Object[] { "x", 10, "ref", 2, "big", 11 },
					4 + idSize + 8);
			seg.u1(0x05).id(OBJECT);                                       // sticky class root
			seg.u1(0x01).id(ARR).id(0x9999);                               // JNI global root
			// Primitive array: id, stack serial, element count 2, element type 8 (byte), then the
			// elements.
			seg.u1(0x23).id(STR_VALUE).u4(0).u4(2).u1(8).u1('h').u1('i');  // byte[] {'h','i'}
			// Instance dump: id, stack serial, class id, byte count, then the field values in
			// declared order; the last byte is the String's coder.
			seg.u1(0x21).id(STR).u4(0).id(STRING).u4(idSize + 1).id(STR_VALUE).u1(0);
			seg.u1(0x21).id(FOO1).u4(0).id(FOO).u4(4 + idSize + 8).u4(42).id(STR).u8(1L << 40);
			// Object array: id, stack serial, count 3, array class id, then the elements.
			seg.u1(0x22).id(ARR).u4(0).u4(3).id(OBJ_ARRAY).id(FOO1).id(STR).id(0);
		});
		h.record(0x2C, new byte[0]);   // HEAP DUMP END
		return h.bytes();
	}

	/** Writes HPROF 1.0.2 records. */
	static class Hprof {
		private final int idSize;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(buf);
		/**
		 * Name ids start far above every object and class id used in dump. A Segment never
		 * advances its own counter, because classDump asks the enclosing file for names.
		 */
		private long nextStringId = 0x10_0000;

		Hprof(int idSize) {
			this.idSize = idSize;
		}

		Hprof u1(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		Hprof u4(int v) throws IOException {
			out.writeInt(v);
			return this;
		}

		Hprof u8(long v) throws IOException {
			out.writeLong(v);
			return this;
		}

		/**
		 * The identifier width follows the size this writer was made with; with size 4 only the
		 * low 32 bits of the value are written.
		 */
		Hprof id(long v) throws IOException {
			if (idSize == 4) {
				out.writeInt((int) v);
			} else {
				out.writeLong(v);
			}
			return this;
		}

		byte[] bytes() {
			return buf.toByteArray();
		}

		/**
		 * The magic text with its NUL (19 bytes), the identifier size as u4 and a millisecond
		 * timestamp as u8, 31 bytes in all.
		 */
		void header() throws IOException {
			out.write("JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII));
			u4(idSize);
			u8(System.currentTimeMillis());
		}

		/**
		 * Every record is a tag, a zero time offset and the body length, so the body has to be
		 * built in full first.
		 */
		void record(int tag, byte[] body) throws IOException {
			u1(tag).u4(0).u4(body.length);
			out.write(body);
		}

		/**
		 * Builds the body in a scratch writer to learn its length: the id, then the UTF-8 bytes
		 * with no terminator; returns the id so later records can refer to the name.
		 */
		long utf8(String s) throws IOException {
			long id = nextStringId++;
			Hprof body = new Hprof(idSize);
			body.id(id);
			body.out.write(s.getBytes(StandardCharsets.UTF_8));
			record(0x01, body.bytes());
			return id;
		}

		void loadClass(int serial, long classId, String name) throws IOException {
			// utf8 appends its record at once, so the name's UTF8 record precedes the LOAD CLASS
			// record that points at it.
			long nameId = utf8(name);
			Hprof body = new Hprof(idSize);
			// Class serial, class id, stack trace serial 0 and the name id.
			body.u4(serial).id(classId).u4(0).id(nameId);
			record(0x02, body.bytes());
		}

		interface SegmentWriter {
			void write(Segment seg) throws IOException;
		}

		/**
		 * The callback fills the segment's own buffer while classDump writes names to this file,
		 * so those names end up before the HEAP DUMP SEGMENT record appended here.
		 */
		void segment(SegmentWriter w) throws IOException {
			Segment seg = new Segment(this);
			w.write(seg);
			record(0x1C, seg.bytes());
		}

		/** Sub-records; field and static names become UTF8 records of the enclosing file. */
		static class Segment extends Hprof {
			private final Hprof file;

			Segment(Hprof file) {
				super(file.idSize);
				this.file = file;
			}

			/**
			 * The overrides only narrow the return type, so chained calls still reach Segment
			 * methods such as classDump.
			 */
			@Override
			Segment u1(int v) throws IOException {
				super.u1(v);
				return this;
			}

			@Override
			Segment u4(int v) throws IOException {
				super.u4(v);
				return this;
			}

			@Override
			Segment u8(long v) throws IOException {
				super.u8(v);
				return this;
			}

			@Override
			Segment id(long v) throws IOException {
				super.id(v);
				return this;
			}

			/** statics: name, object id pairs; fields: name, type code pairs. */
			void classDump(long classId, long superId, Object[] statics, Object[] fields, int instanceSize)
					throws IOException {
				// Class dump: tag, class id, stack serial, super id, five zero ids (loader,
				// signers, protection domain and two reserved), then the instance size.
				u1(0x20).id(classId).u4(0).id(superId).id(0).id(0).id(0).id(0).id(0).u4(instanceSize);
				// Because out is private to Hprof, super.out is used to reach this Segment's own
				// stream; the u2 counts are written on it directly.
				super.out.writeShort(0);   // constant pool
				super.out.writeShort(statics.length / 2);
				for (int i = 0; i < statics.length; i += 2) {
					// Static entry: name id, type 2 (object), then the object id.
					id(file.utf8((String) statics[i])).u1(2).id((Long) statics[i + 1]);
				}
				super.out.writeShort(fields.length / 2);
				for (int i = 0; i < fields.length; i += 2) {
					// Instance field entry: name id and type code only; the values come in the
					// instance dumps.
					id(file.utf8((String) fields[i])).u1((Integer) fields[i + 1]);
				}
			}
		}
	}
}
