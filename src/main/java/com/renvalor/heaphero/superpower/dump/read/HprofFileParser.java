/*
 * Parses an HPROF heap dump in one forward pass through a 1 MiB buffer over the file's channel.
 * read() first checks the header, which fixes the id width. It then loops over top-level records:
 * string records fill a local id-to-text table, class-load records map class ids to dotted names,
 * stack frame and trace records go to the ThreadStackBuilder, and heap dump segments are walked
 * sub-record by sub-record into the HeapBuilder. Lookups in both tables only find entries from
 * records that came earlier in the file. The volatile progress fields let another thread poll
 * while read() runs.
 */
package com.renvalor.heaphero.superpower.dump.read;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JUnresolvedObj;
import com.renvalor.heaphero.superpower.dump.objects.JValue;
import com.renvalor.heaphero.superpower.util.Flags;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads an HPROF binary heap dump ("JAVA PROFILE 1.0.1" or "1.0.2", with 4- or 8-byte ids) in
 * one sequential pass. Classes, objects and GC roots go to a {@link HeapBuilder}, and stack
 * frames, traces and thread objects to a {@link ThreadStackBuilder}. Object contents are not kept:
 * each object is recorded with the file offset of its id, from which the heap reads it lazily.
 * <p>
 * A file that ends inside a record, or holds an unknown record kind inside the heap data, gives a
 * {@link DumpCorruptedException}.
 */
public class HprofFileParser {
    // top-level record tags
    private static final int TAG_UTF8 = 0x01;
    private static final int TAG_LOAD_CLASS = 0x02;
    private static final int TAG_STACK_FRAME = 0x04;
    private static final int TAG_STACK_TRACE = 0x05;
    private static final int TAG_HEAP_DUMP = 0x0C;
    private static final int TAG_HEAP_DUMP_SEGMENT = 0x1C;

    // heap dump sub-record tags
    private static final int ROOT_UNKNOWN = 0xFF;
    private static final int ROOT_JNI_GLOBAL = 0x01;
    private static final int ROOT_JNI_LOCAL = 0x02;
    private static final int ROOT_JAVA_FRAME = 0x03;
    private static final int ROOT_NATIVE_STACK = 0x04;
    private static final int ROOT_STICKY_CLASS = 0x05;
    private static final int ROOT_THREAD_BLOCK = 0x06;
    private static final int ROOT_MONITOR_USED = 0x07;
    private static final int ROOT_THREAD_OBJECT = 0x08;
    private static final int CLASS_DUMP = 0x20;
    private static final int INSTANCE_DUMP = 0x21;
    private static final int OBJ_ARRAY_DUMP = 0x22;
    private static final int PRIM_ARRAY_DUMP = 0x23;

    private static final String MAGIC_PREFIX = "JAVA PROFILE 1.0.";
    private static final String UNKNOWN_SOURCE = "Unknown Source";
    /**
     * 1 << 20 is 1,048,576 bytes, the most ensure() can hold at once, so bytes() copies longer
     * strings in several chunks.
     */
    private static final int BUF_SIZE = 1 << 20;

    private final File hprofFile;
    private final Flags flags;
    private final long fileSize;
    private final FileInputStream fileStream;
    private final FileChannel channel;

    // input buffer: buf[pos..len) holds the file bytes from offset bufStart + pos on
    private final byte[] buf = new byte[BUF_SIZE];
    private final ByteBuffer byteBuf = ByteBuffer.wrap(buf);
    private int pos;
    private int len;
    private long bufStart;
    /**
     * Written by the reading thread and read by getProgressPercentage from any thread. It counts
     * bytes loaded into the buffer or skipped past, so it can run ahead of what has been parsed.
     */
    private volatile long bytesRead;

    /**
     * Set to 4 or 8 by readHeader(); every id() read and every id-sized skip depends on it.
     */
    private int idSize;
    /**
     * Stays null until read() creates it, so the progress getters return 0 or "" before that.
     */
    private volatile HeapBuilder heapBuilder;
    private ThreadStackBuilder threadStackBuilder;
    /**
     * Maps ids from UTF8 records to their text; it is only filled and read during read().
     */
    private final Long2ObjectOpenHashMap<String> strings = new Long2ObjectOpenHashMap<>();
    /**
     * Maps class ids from LOAD_CLASS records to dotted names, which class dumps use to name their
     * classes and static roots.
     */
    private final Long2ObjectOpenHashMap<String> classIdToName = new Long2ObjectOpenHashMap<>();

    /**
     * Opens the file for reading; nothing is read until {@link #read()}.
     */
    public HprofFileParser(File hprofFile, Flags flags) throws IOException {
        this.hprofFile = hprofFile;
        this.flags = flags;
        // Taken once; truncation checks and the progress percentage both compare against this
        // length.
        this.fileSize = hprofFile.length();
        this.fileStream = new FileInputStream(hprofFile);
        this.channel = fileStream.getChannel();
    }

    /**
     * Reads the whole dump and builds the heap. The caller closes the parser's file with
     * {@link #closeFileHandles()}; the returned heap keeps its own file handle until Heap.close().
     */
    public Heap read() throws IOException {
        // Must run first: it sets idSize, which the HeapBuilder and every later id read need.
        long creationDate = readHeader();
        threadStackBuilder = new ThreadStackBuilder();
        heapBuilder = new HeapBuilder(hprofFile, creationDate, (byte) idSize, (byte) flags.hprofPointerSize,
                null, threadStackBuilder, flags);
        // The loop ends only at a record boundary; a file ending inside a record throws from
        // ensure() instead.
        while (!atEof()) {
            int tag = u1();
            u4();   // time offset
            // Record lengths are unsigned 32-bit values; masking keeps large ones positive, e.g.
            // 0x80000000 becomes 2147483648 rather than -2147483648.
            long recLen = u4() & 0xFFFFFFFFL;
            switch (tag) {
                case TAG_UTF8:
                    long strId = id();
                    // The text is the record minus its id: recLen 13 with 8-byte ids gives 5
                    // bytes. A recLen below idSize gives a negative count, which bytes() rejects.
                    strings.put(strId, new String(bytes((int) (recLen - idSize)), StandardCharsets.UTF_8));
                    break;
                case TAG_LOAD_CLASS:
                    readLoadClass();
                    break;
                case TAG_STACK_FRAME:
                    readStackFrame();
                    break;
                case TAG_STACK_TRACE:
                    readStackTrace();
                    break;
                case TAG_HEAP_DUMP:
                case TAG_HEAP_DUMP_SEGMENT:
                    // The segment end is computed right after the record header, so the sub-record
                    // loop can stop at, and check against, that exact offset.
                    readHeapDumpSegment(position() + recLen);
                    break;
                default:
                    // Every other top-level record kind is passed over whole using its length.
                    skip(recLen);
            }
        }
        // Forces progress to report 100 before build() runs.
        bytesRead = fileSize;
        // The name tables are only consulted while parsing, so their entries are dropped before
        // the heap is built.
        strings.clear();
        classIdToName.clear();
        return heapBuilder.build();
    }

    /**
     * Share of the file read so far, 0..100.
     */
    public int getProgressPercentage() {
        // A zero-length file reports 0 to avoid dividing by zero; 512 MiB read of 2 GiB gives 25.
        return fileSize == 0 ? 0 : (int) (bytesRead * 100 / fileSize);
    }

    /**
     * Number of objects (instances and arrays) recorded so far.
     */
    public int getNumObjsRead() {
        // The volatile field is read once, so the null check and the call use the same builder.
        HeapBuilder hb = heapBuilder;
        return hb == null ? 0 : hb.getTotalNumObjs();
    }

    public String getObjIdMapDebugInfo() {
        HeapBuilder hb = heapBuilder;
        return hb == null ? "" : hb.getObjIdToIdxInObjTable().getDebugInfo();
    }

    /**
     * Closes this parser's own file handle. It may be called more than once.
     */
    public void closeFileHandles() {
        try {
            // Closing the stream also closes the channel taken from it; closing an already closed
            // stream has no effect.
            fileStream.close();
        } catch (IOException e) {
            System.err.println("Warning: could not close " + hprofFile + ": " + e);
        }
    }

    // --- records

    private long readHeader() throws IOException {
        StringBuilder magic = new StringBuilder(20);
        int c;
        // The format name is a zero-terminated run of bytes at the start of the file.
        while ((c = u1()) != 0) {
            magic.append((char) c);
            // The cap stops a file that has no zero byte near its start from being scanned through
            // whole.
            if (magic.length() > 64) {
                throw new DumpCorruptedException("Not an HPROF heap dump: " + hprofFile.getName());
            }
        }
        String format = magic.toString();
        if (!format.startsWith(MAGIC_PREFIX)) {
            throw new DumpCorruptedException("Not an HPROF heap dump: " + hprofFile.getName());
        }
        if (format.equals("JAVA PROFILE 1.0.3")) {
            throw new DumpCorruptedException("Android heap dump (" + format
                    + "): convert it to JAVA PROFILE 1.0.2 with HprofConv first");
        }
        // The id width read here decides how many bytes every id field takes from now on.
        idSize = u4();
        if (idSize != 4 && idSize != 8) {
            throw new DumpCorruptedException("Unsupported HPROF identifier size " + idSize);
        }
        // The header ends with an 8-byte value, which is returned as the creation date.
        return u8();
    }

    private void readLoadClass() throws IOException {
        int classSerial = u4();
        long classId = id();
        u4();   // stack trace serial
        // The name resolves only if its UTF8 record came earlier; otherwise id 0x7f0012 gives
        // "UNKNOWN CLASS @7f0012". Slashes become dots, so "java/lang/String" becomes
        // "java.lang.String".
        String name = str(id(), null);
        name = (name == null) ? "UNKNOWN CLASS @" + Long.toHexString(classId) : name.replace('/', '.');
        classIdToName.put(classId, name);
        threadStackBuilder.addClass(classSerial, name);
    }

    private void readStackFrame() throws IOException {
        long frameId = id();
        String methodName = str(id(), "unknown");
        // The signature id is read only to advance past it.
        id();   // method signature
        String sourceFile = str(id(), UNKNOWN_SOURCE);
        int classSerial = u4();
        int lineNum = u4();
        threadStackBuilder.addFrame(frameId, classSerial, methodName, sourceFile, lineNum);
    }

    private void readStackTrace() throws IOException {
        u4();   // stack trace serial
        int threadSerial = u4();
        // The count is read as a signed int, so a value of 2^31 or more turns negative and the
        // array allocation fails.
        int numFrames = u4();
        long[] frameIds = new long[numFrames];
        for (int i = 0; i < numFrames; i++) {
            frameIds[i] = id();
        }
        threadStackBuilder.addStackTrace(threadSerial, frameIds);
    }

    private void readHeapDumpSegment(long segmentEnd) throws IOException {
        HeapBuilder hb = heapBuilder;
        while (position() < segmentEnd) {
            int subTag = u1();
            // objects are recorded with the offset of their id, the byte after the sub-record tag
            long ofs = position();
            switch (subTag) {
                case ROOT_UNKNOWN:
                    hb.addGCRoot(new HeapGCRoot(id(), HeapGCRoot.RootType.UNKNOWN));
                    break;
                case ROOT_JNI_GLOBAL: {
                    long id = id();
                    id();   // JNI global ref id
                    hb.addGCRoot(new HeapGCRoot(id, HeapGCRoot.RootType.JNI_GLOBAL));
                    break;
                }
                case ROOT_JNI_LOCAL: {
                    long id = id();
                    // These 8 bytes are two 4-byte fields.
                    skip(8);    // thread serial, frame number
                    hb.addGCRoot(new HeapGCRoot(id, HeapGCRoot.RootType.JNI_LOCAL));
                    break;
                }
                case ROOT_JAVA_FRAME: {
                    long id = id();
                    int threadSerial = u4();
                    int frameNum = u4();
                    // Negative frame numbers are clamped, so -1 is stored as 0.
                    hb.addGCRoot(new HeapGCRoot.JavaLocal(id, threadSerial, Math.max(frameNum, 0)));
                    break;
                }
                case ROOT_NATIVE_STACK: {
                    long id = id();
                    u4();   // thread serial
                    hb.addGCRoot(new HeapGCRoot(id, HeapGCRoot.RootType.NATIVE_STACK));
                    break;
                }
                case ROOT_STICKY_CLASS:
                    hb.addGCRoot(new HeapGCRoot(id(), HeapGCRoot.RootType.SYSTEM_CLASS));
                    break;
                case ROOT_THREAD_BLOCK: {
                    long id = id();
                    u4();   // thread serial
                    hb.addGCRoot(new HeapGCRoot(id, HeapGCRoot.RootType.THREAD_BLOCK));
                    break;
                }
                case ROOT_MONITOR_USED:
                    hb.addGCRoot(new HeapGCRoot(id(), HeapGCRoot.RootType.BUSY_MONITOR));
                    break;
                case ROOT_THREAD_OBJECT: {
                    long id = id();
                    int threadSerial = u4();
                    u4();   // stack trace serial
                    // The thread object id is registered under the same thread serial that stack
                    // trace records carry.
                    threadStackBuilder.addThread(threadSerial, id);
                    hb.addGCRoot(new HeapGCRoot(id, HeapGCRoot.RootType.THREAD_BLOCK));
                    break;
                }
                case CLASS_DUMP:
                    readClassDump(hb);
                    break;
                case INSTANCE_DUMP: {
                    long id = id();
                    u4();   // stack trace serial
                    long classId = id();
                    // Instance field data is length-prefixed (unsigned 32 bits) and skipped here;
                    // its bytes are read later from ofs.
                    skip(u4() & 0xFFFFFFFFL);
                    hb.addInstance(id, classId, ofs);
                    break;
                }
                case OBJ_ARRAY_DUMP: {
                    long id = id();
                    u4();   // stack trace serial
                    int numEls = u4();
                    long arrayClassId = id();
                    // The product is taken in long, so a large count cannot overflow int, and a
                    // negative count makes skip() throw.
                    skip((long) numEls * idSize);
                    hb.addObjectArray(id, arrayClassId, ofs, numEls);
                    break;
                }
                case PRIM_ARRAY_DUMP: {
                    long id = id();
                    u4();   // stack trace serial
                    int numEls = u4();
                    byte type = (byte) u1();
                    // The element type is checked before its size is used to skip the element
                    // data.
                    if (!JField.validPrimitiveTypeCodeInDump(type)) {
                        throw new DumpCorruptedException("Invalid primitive array element type " + type
                                + " at file offset " + ofs);
                    }
                    skip((long) numEls * JField.primitiveTypeCodeToSize(type));
                    hb.addPrimitiveArray(id, JField.primitiveTypeCodeToCharSig(type), ofs, numEls);
                    break;
                }
                default:
                    // Sub-records carry no length, so an unknown tag cannot be stepped over and
                    // parsing stops.
                    throw new DumpCorruptedException("Unknown heap dump record type 0x" + Integer.toHexString(subTag)
                            + " at file offset " + (ofs - 1));
            }
        }
        // Getting here with a different position means the last sub-record ran past the segment's
        // declared end.
        if (position() != segmentEnd) {
            throw new DumpCorruptedException("Heap dump segment overruns its length at file offset " + position());
        }
    }

    /**
     * CLASS_DUMP: statics become values plus JAVA_STATIC roots; instance fields are stored in reverse
     * of their order in the record, which is the order JObject reads their values in.
     */
    private void readClassDump(HeapBuilder hb) throws IOException {
        long classId = id();
        u4();   // stack trace serial
        long superId = id();
        long loaderId = id();
        long signersId = id();
        long protectionDomainId = id();
        id();   // reserved
        id();   // reserved
        int instanceSize = u4();
        // Named from the LOAD_CLASS record for this id, if one was read before this dump.
        String className = classIdToName.get(classId);
        if (className == null) {
            className = "UNKNOWN CLASS @" + Long.toHexString(classId);
        }

        // Constant pool entries are skipped, each by the width of its type: idSize for object ids,
        // the primitive size otherwise.
        int cpSize = u2();
        for (int i = 0; i < cpSize; i++) {
            u2();   // constant pool index
            skip(valueSize(checkedType(u1())));
        }

        int nStatics = u2();
        // The two extra slots, at nStatics and nStatics + 1, hold the signers and protection
        // domain values set below.
        JField[] staticFields = new JField[nStatics + 2];
        JThing[] staticValues = new JThing[nStatics + 2];
        for (int i = 0; i < nStatics; i++) {
            String fieldName = str(id(), "unknown");
            byte type = checkedType(u1());
            staticFields[i] = new JField(fieldName, type);
            // An object static keeps its id unresolved, and each non-null one also becomes a
            // JAVA_STATIC root named by class and field.
            if (type == JField.T_CLASS) {
                long valueId = id();
                staticValues[i] = unresolved(valueId);
                if (valueId != 0) {
                    hb.addGCRoot(new HeapGCRoot.JavaStatic(valueId, className, fieldName));
                }
            } else {
                staticValues[i] = readValue(type);
            }
        }
        JField.addStaticQuaziFields(staticFields);
        staticValues[nStatics] = unresolved(signersId);
        staticValues[nStatics + 1] = unresolved(protectionDomainId);

        int nInstFields = u2();
        JField[] instFields = new JField[nInstFields];
        for (int i = 0; i < nInstFields; i++) {
            String fieldName = str(id(), "unknown");
            // Filling from the end reverses the record's order: fields a, b, c are stored as c, b,
            // a.
            instFields[nInstFields - 1 - i] = new JField(fieldName, checkedType(u1()));
        }
        hb.addClass(new JClass(classId, className, superId, loaderId, instFields, staticFields, staticValues,
                instanceSize));
    }

    private static JThing unresolved(long id) {
        // Id 0 is a null reference and is stored as null.
        return id == 0 ? null : new JUnresolvedObj(id);
    }

    private byte checkedType(int type) {
        if (!JField.validTypeCodeInDump((byte) type)) {
            // position() - 1 points at the type byte the caller has just read.
            throw new DumpCorruptedException("Invalid field type " + type + " at file offset " + (position() - 1));
        }
        return (byte) type;
    }

    private int valueSize(byte type) {
        return type == JField.T_CLASS ? idSize : JField.primitiveTypeCodeToSize(type);
    }

    private JThing readValue(byte type) throws IOException {
        // Callers pass only checked primitive codes, since T_CLASS is handled before this call, so
        // any code not listed is read as an 8-byte long.
        switch (type) {
            case JField.T_BOOLEAN:
                return new JValue.JBoolean(u1() != 0);
            case JField.T_CHAR:
                return new JValue.JChar((char) u2());
            case JField.T_FLOAT:
                return new JValue.JFloat(Float.intBitsToFloat(u4()));
            case JField.T_DOUBLE:
                return new JValue.JDouble(Double.longBitsToDouble(u8()));
            case JField.T_BYTE:
                return new JValue.JByte((byte) u1());
            case JField.T_SHORT:
                return new JValue.JShort((short) u2());
            case JField.T_INT:
                return new JValue.JInt(u4());
            default:    // T_LONG
                return new JValue.JLong(u8());
        }
    }

    private String str(long stringId, String ifMissing) {
        String s = strings.get(stringId);
        return s != null ? s : ifMissing;
    }

    // --- buffered input

    private long position() {
        return bufStart + pos;
    }

    /** Makes at least n bytes available in the buffer (n &lt;= BUF_SIZE). */
    private void ensure(int n) throws IOException {
        if (len - pos >= n) {
            return;
        }
        // Unread bytes move to the front, and bufStart advances by pos so that position() is
        // unchanged. With 3 bytes left at pos 1048573, they move to 0..2 and bufStart grows by
        // 1048573.
        System.arraycopy(buf, pos, buf, 0, len - pos);
        bufStart += pos;
        len -= pos;
        pos = 0;
        // A channel read may return fewer bytes than asked for, so reading repeats until n are
        // buffered; end of file (-1) before that means the dump is truncated.
        while (len < n) {
            byteBuf.limit(buf.length).position(len);
            int nRead = channel.read(byteBuf);
            if (nRead < 0) {
                throw truncated();
            }
            len += nRead;
        }
        bytesRead = bufStart + len;
    }

    private boolean atEof() throws IOException {
        // Returns true only when no byte at all remains, using ensure()'s truncation exception as
        // the end-of-file signal.
        if (pos < len) {
            return false;
        }
        try {
            ensure(1);
            return false;
        } catch (DumpCorruptedException e) {
            return true;
        }
    }

    private DumpCorruptedException truncated() {
        return new DumpCorruptedException("Heap dump file " + hprofFile.getName() + " is truncated: it ends at offset "
                + fileSize + " inside a record");
    }

    private int u1() throws IOException {
        ensure(1);
        return buf[pos++] & 0xFF;
    }

    private int u2() throws IOException {
        ensure(2);
        int v = TypeReader.charAt(pos, buf);
        pos += 2;
        return v;
    }

    private int u4() throws IOException {
        ensure(4);
        int v = TypeReader.intAt(pos, buf);
        pos += 4;
        return v;
    }

    private long u8() throws IOException {
        ensure(8);
        long v = TypeReader.longAt(pos, buf);
        pos += 8;
        return v;
    }

    private long id() throws IOException {
        ensure(idSize);
        long v = TypeReader.objectIdAt(pos, buf, idSize);
        pos += idSize;
        return v;
    }

    private byte[] bytes(int n) throws IOException {
        if (n < 0) {
            throw new DumpCorruptedException("Negative record length at file offset " + position());
        }
        byte[] result = new byte[n];
        int done = 0;
        while (done < n) {
            // Asking for at most BUF_SIZE bytes at a time keeps ensure() within its limit;
            // 3,000,000 bytes are copied over three refills.
            ensure(Math.min(n - done, BUF_SIZE));
            int chunk = Math.min(n - done, len - pos);
            System.arraycopy(buf, pos, result, done, chunk);
            pos += chunk;
            done += chunk;
        }
        return result;
    }

    private void skip(long n) throws IOException {
        if (n < 0) {
            throw new DumpCorruptedException("Negative record length at file offset " + position());
        }
        // A skip that stays within the buffered bytes only moves pos.
        if (n <= len - pos) {
            pos += (int) n;
            return;
        }
        long target = position() + n;
        // A skip past the end of the file is reported as truncation, without seeking.
        if (target > fileSize) {
            throw truncated();
        }
        // Otherwise the buffer is emptied and the channel repositioned, so the next ensure() reads
        // from the target offset.
        channel.position(target);
        bufStart = target;
        pos = 0;
        len = 0;
        bytesRead = target;
    }
}
