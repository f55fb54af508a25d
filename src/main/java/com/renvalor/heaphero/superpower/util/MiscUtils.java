/*
 * Static helpers shared across the tool: quoting and escaping strings for output, joining lists, a
 * global debug switch, and formatting stack traces and times. It also chooses thread counts for
 * scanning heap dumps, merges fastutil int-to-int count maps, and sizes power-of-two hash arrays.
 * The only state held is the debug flag, which setDebugOutput sets for the whole process.
 */
package com.renvalor.heaphero.superpower.util;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class MiscUtils
{

    private static final char[] HTML_LT = "&lt;".toCharArray();

    /**
     * Returns the string in double quotes, with newline and carriage return written as \n and \r
     * and each '<' replaced by "&lt;". A null input gives the unquoted word null, and a maxLen of
     * zero or less means no truncation.
     */
    public static String escapeSpecialsAndAddQuotes(final String str, final int maxLen)
    {
        if (str == null)
        {
            return "null";
        }

        String s = str;
        if (maxLen > 0 && s.length() > maxLen)
        {
            // Keeps maxLen - 16 chars and appends the original length. For example, maxLen 100 on
            // a 500-char string keeps 84 chars plus the 16-char " ...[length 500]", for exactly
            // 100. A positive maxLen must be at least 16, or substring throws.
            s = s.substring(0, maxLen - 16) + " ...[length " + s.length() + ']';
        }

        // Avoid regular expression stuff here.
        if (s.indexOf('\n') == -1 && s.indexOf('\r') == -1 && s.indexOf('<') == -1)
        {
            return "\"" + s + '\"';
        }

        // The widest replacement is "&lt;" (4 chars per input char), plus two quotes, so this can
        // never overflow.
        final char[] dst = new char[s.length() * 4 + 2]; // We expect just a few special chars, but this should be enough.

        int dstIdx = 0;
        dst[dstIdx] = '\"';
        dstIdx++;
        // dstIdx tracks how much of dst is filled, and the result is taken from dst[0..dstIdx), so
        // the unused capacity never reaches the output.
        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);
            if (c == '\n')
            {
                dst[dstIdx] = '\\';
                dst[dstIdx + 1] = 'n';
                dstIdx += 2;
            }
            else if (c == '\r')
            {
                dst[dstIdx] = '\\';
                dst[dstIdx + 1] = 'r';
                dstIdx += 2;
            }
            else if (c == '<')
            {
                System.arraycopy(HTML_LT, 0, dst, dstIdx, HTML_LT.length);
                dstIdx += HTML_LT.length;
            }
            else
            {
                dst[dstIdx] = c;
                dstIdx += 1;
            }
        }
        dst[dstIdx] = '\"';
        dstIdx++;

        return new String(dst, 0, dstIdx);
    }


    /**
     * Prefixes the first line and every line after a '\n' with indent; for example, "a\nb" with "
     * " gives "  a\n  b".
     */
    public static String indentNewLines(final String s, final String indent)
    {
        return indent + s.replace("\n", "\n" + indent);
    }

    public static String mkString(final List l, final String start,
                                  final String div, final String end)
    {
        return mkString(l, start, div, end, Integer.MAX_VALUE, "");
    }

    /**
     * Appends each of the first maxEls elements followed by div, then removes the last div. For
     * example, [1,2,3] with "[", ",", "]", maxEls 2 and "..." gives "[1,2...]". An empty list
     * gives start followed by end.
     */
    public static String mkString(final List l, final String start,
                                  final String div, final String end, final int maxEls, final String ifMoreThanMaxEls)
    {
        final StringBuilder res = new StringBuilder(100);
        res.append(start);

        final int numEls = Math.min(maxEls, l.size());
        for (int i = 0; i < numEls; i++)
        {
            res.append(l.get(i));
            res.append(div);
        }

        if (numEls > 0)
        {
            res.setLength(res.length() - div.length());
        }

        if (l.size() > numEls)
        {
            res.append(ifMoreThanMaxEls);
        }

        res.append(end);
        return res.toString();
    }

    private static boolean debugOutput;

    public static void setDebugOutput(final boolean v)
    {
        debugOutput = v;
    }

    public static boolean isDebugOutputEnabled()
    {
        return debugOutput;
    }

    /**
     * Prints to standard error only when debug output is on, and flushes so the message appears
     * right away.
     */
    public static void debug(final String msg)
    {
        if (debugOutput)
        {
            System.err.println("DEBUG: " + msg);
            System.err.flush();
        }
    }

    public static String stackTraceString(final Throwable t)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * An interrupt is caught and dropped, which leaves the thread's interrupt flag cleared, so the
     * sleep can end early with no sign to the caller.
     */
    public static void sleep(final int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (final InterruptedException e)
        {
        }
    }

    /**
     * Opens the file for writing, creating or truncating it. On failure it prints the error
     * message to standard error and returns null, so callers must check for null.
     */
    public static PrintStream checkFileWritable(final String fileName)
    {
        try
        {
            return new PrintStream(fileName);
        }
        catch (final Exception e)
        {
            System.err.println(e.getMessage());
            return null;

        }

    }

    /**
     * Splits millis into hours, minutes and seconds and drops whole days. For example, 3,725,000
     * ms gives "1h 2m 5s", and 125,000 ms gives "2m 5s".
     */
    public static String toHMS(final long millis)
    {
        final int secs = (int) (millis / 1000) % 60;
        final int mins = (int) ((millis / (1000 * 60)) % 60);
        final int hrs = (int) ((millis / (1000 * 60 * 60)) % 24);
        if (hrs > 0)
        {
            return String.format("%dh %dm %ds", hrs, mins, secs);
        }
        else
        {
            return String.format("%dm %ds", mins, secs);
        }

    }

    /**
     * On machines with more than four CPUs it leaves three free, otherwise it uses 2, and it caps
     * the result at 4. For example, 6 CPUs give 3, 8 give 4, and a single CPU still gives 2.
     */
    public static int getOptNumThreadsBasedOnNumCPUs()
    {
        final int maxThreads = 4;
        final int nProcessors = Runtime.getRuntime().availableProcessors();
        int nThreads;
        if (nProcessors > maxThreads)
        {
            nThreads = nProcessors - 3;
        }
        else
        {
            nThreads = 2;
        }
        nThreads = Math.min(nThreads, maxThreads);
        return nThreads;
    }

    /**
     * Cuts scan threads as less of the heap dump fits in the file cache: three quarters or more
     * keeps nThreads, at least half removes one, and less than half removes two, never below 1.
     * For example, with 4 threads and a 1,000-byte file, a 600-byte cache gives 3 and a 400-byte
     * cache gives 2.
     */
    public static int adjustNumScanThreadsForHprofCacheSize(final int nThreads,
                                                            final long hprofFileSize, final long hprofFileCacheSize)
    {
        if (hprofFileCacheSize >= hprofFileSize * 3L / 4L)
        {
            // Most of the file fits in cache, no need to reduce.
            return nThreads;
        }
        int result = nThreads - 1;
        if (hprofFileCacheSize < hprofFileSize / 2)
        {
            result -= 1;
        }
        if (result < 1)
        {
            result = 1;
        }
        return result;
    }

    /**
     * Adds other's counts into primary key by key and returns the merged map. On the plain path
     * primary itself is changed and returned. Copies are made only when both maps exceed 100,000
     * entries.
     */
    public static Int2IntOpenHashMap fastMergeObject2IntMaps(final Int2IntOpenHashMap primary,
                                                             final Int2IntOpenHashMap other)
    {
        final int primarySize = primary.size();
        final int otherSize = other.size();
        Int2IntOpenHashMap t1 = primary;
        Int2IntOpenHashMap t2 = other;

        int newT1Size = 0;

        // Below this size in either map, no copy is made and primary is merged into directly.
        if (Math.min(t1.size(), t2.size()) > 100_000)
        { // Large-ish maps, main complexity of this method relies on handling
          // this scenario.
            if (primarySize < otherSize / 2)
            {
                // other is much larger, merge into a copy of it.
                t1 = other;
                t2 = primary;
                newT1Size = t1.size();
            }
            final int expectedT1capacity = HashCommon.nextPowerOfTwo(t1.size());
            final double currentFill = (double) t1.size() / expectedT1capacity;
            // When the entry count is between 55% and 75% of the next power of two, the copy is
            // built with room for twice as many entries. For example, 150,000 entries against
            // 262,144 is about 57%, which gives a 300,000-entry copy.
            if (currentFill < 0.75 && currentFill > 0.55)
            {
                newT1Size = t1.size() * 2;
            }

        }

        // A newT1Size equal to the current size marks the swapped case with no resize, where a
        // plain clone of other is enough; any other positive value builds a larger map.
        if (newT1Size > 0)
        {
            if (newT1Size == t1.size())
            {
                t1 = t1.clone();
            }
            else
            {
                final Int2IntOpenHashMap newT1 = new Int2IntOpenHashMap(newT1Size);
                newT1.putAll(t1);
                t1 = newT1;
            }
        }

        return simpleMerge(t1, t2);

    }

    /**
     * Adds each of t2's counts to t1's entry for the same key, starting from t1's default return
     * value when the key is missing, and returns the changed t1.
     */
    private static Int2IntOpenHashMap simpleMerge(final Int2IntOpenHashMap t1, final Int2IntOpenHashMap t2)
    {
        // add all counts of t2 into t1
        final Int2IntMap.FastEntrySet t2s = t2.int2IntEntrySet();
        // fastIterator may reuse one entry object, so each key and value is read at once and the
        // entry is not kept.
        final ObjectIterator<Int2IntMap.Entry> iter = t2s.fastIterator();
        while (iter.hasNext())
        {
            final Int2IntMap.Entry e = iter.next();
            t1.addTo(e.getIntKey(), e.getIntValue());
        }
        return t1;
    }

    /**
     * True when the count is at most Integer.MAX_VALUE and a table at load factor 0.75 would need
     * no more than 2^30 slots. For example, 500 million elements need 2^30 slots and fit, while
     * 900 million need 2^31 and do not.
     */
    public static boolean numFitsSingleHashArray(final long expectedNumEls)
    {
        if (expectedNumEls > Integer.MAX_VALUE)
        {
            return false;
        }
        final long expectedArraySize = expectedHashArraySize(expectedNumEls, 0.75f);
        return expectedArraySize <= 1024L * 1024L * 1024L;
    }

    /**
     * Slots needed to hold expNumEls at loadFactor, rounded up to a power of two and at least 2.
     * For example, 100 elements at 0.75 need ceil(133.3) = 134 slots, which gives 256.
     */
    public static long expectedHashArraySize(final long expNumEls, final float loadFactor)
    {
        return Math.max(2, nextPowerOfTwo((long) Math.ceil(expNumEls / loadFactor)));
    }

    /**
     * Rounds up by copying the highest set bit into every lower bit and adding one. Subtracting
     * one first keeps exact powers unchanged (64 stays 64, 65 gives 128), and 0 gives 1.
     */
    public static long nextPowerOfTwo(long x)
    {
        if (x == 0)
        {
            return 1;
        }
        else
        {
            x--;
            x |= x >> 1;
            x |= x >> 2;
            x |= x >> 4;
            x |= x >> 8;
            x |= x >> 16;
            return (x | (x >> 32)) + 1;
        }
    }

}
