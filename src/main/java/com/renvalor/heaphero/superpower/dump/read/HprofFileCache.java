package com.renvalor.heaphero.superpower.dump.read;

import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A hybrid caching implementation for reading the content of random-access HPROF dump files.
 */
public class HprofFileCache {
  private static final int MAX_PAGE_SIZE_BITS = 18;
  /**
   * Contains constant 1 << 30, or 2^30 (one gigabyte).
   */
  public static final int ONE_GB = 1 << 30;

  public final int pageSize;
  public final long fileSize;
  public final long cacheSize;

  private final int pageSizeBits;

  // /////////////////////
  // Fields for the pool-based implementation
  private final Page[] pagePool;
  private final int numPagesInPool;
  private final Page[] pageIdxInFileToPage;

  private final RandomAccessFile raFile;

  // ////////////////////////////////
  // Fields for the partial caching implementation
  // ////////////////////////////////

  // The following fields are accessed only under the lock on
  // pageIdxInFileToPage.
  private Page lruPage;
  private Page mruPage;
  private int freePageIdx;

  private final boolean partialCache;
  private final int pageStartMask;

  private static final String INCREASE_XMX_OR_USE_FLAG =
          "Please use the -J-Xmx flag with the jxray.sh script, setting it\n"
                  + "to at least the heap dump size, and preferably more.\n"
                  + "If you still want to run the tool with the current JVM memory size,\n"
                  + "specify the cache size explicitly with the 'hprof_file_cache_size <value>'\n"
                  + "or use the -disable_file_size_check command line flag.";

  private volatile long numPageFaults;
  private volatile long numGCClearances;

  /**
   * Construct a new instance.
   * 
   * @param file the dump file to read
   * @param preferredSize the specified size of the object cache, in bytes. If not positive, the size will be
   *        determined based on the amount of currently available memory; if 0, that size is also checked to be
   *        sufficient.
   */
  HprofFileCache(File file, long preferredSize, long numObjsInDump) {
    fileSize = file.length();
    long adjCacheSize;
    if (preferredSize > 0) {
      adjCacheSize = preferredSize;
    } else {
      // A negative preferredSize skips the sufficiency check; zero enables it.
      adjCacheSize = determineSizeFromFreeMem(fileSize, numObjsInDump, preferredSize == 0);
    }

    // Locking and the LRU list are used only when the cache is smaller than the file.
    partialCache = adjCacheSize < fileSize;

    int adjPageSizeBits = MAX_PAGE_SIZE_BITS;
    // When the cache covers less than half the file, pages are halved to 2^17 bytes (128 KiB).
    if (adjCacheSize < fileSize / 2) {
      // For partially-cached files, we need a page that's small enough, so
      // that MRU/LRU lists work more or less efficiently.
      adjPageSizeBits--;
    }

    pageSizeBits = adjPageSizeBits;
    pageSize = 1 << pageSizeBits;
    pageStartMask = ~(pageSize - 1);

    // We want to round up the preferredSize to a multiple of pageSize
    cacheSize = (adjCacheSize / pageSize + 1) * pageSize;
    // The leading carriage return starts the message at the beginning of the console line. The
    // size is printed in whole megabytes (cacheSize >> 20).
    System.err.println("\rFile cache size set to " + (cacheSize >> 20) + "M");

    // We use one pool for both fully and partially cached file.
    numPagesInPool = (int) (cacheSize / pageSize);
    pagePool = new Page[numPagesInPool];
    for (int i = 0; i < numPagesInPool; i++) {
      pagePool[i] = new Page(i);
    }

    // One more entry than full pages, which covers a trailing partial page. For a file of exactly
    // 3 pages of 2^18 bytes this still gives 4 entries.
    int numPagesInFile = (int) ((fileSize >> pageSizeBits) + 1);

    // Maps the index of each page in the file to the Page object currently
    // holding its data, or null if it is not cached.
    pageIdxInFileToPage = new Page[numPagesInFile];

    try {
      raFile = new RandomAccessFile(file, "r");
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a number of bytes, equal to the length of the passed-in array, from this cache.
   * 
   * @param ofsInFile the offset in the file to start reading from
   * @param buf the buffer to read the data into
   */
  public void getBytes(long ofsInFile, byte[] buf) {
    get(ofsInFile, buf, buf.length);
  }

  /**
   * Returns a specified number of bytes from this cache.
   * 
   * @param ofsInFile the offset in the file to start reading from
   * @param buf the buffer to read the data into
   * @param numBytesToRead the number of bytes to read
   */
  public void get(long ofsInFile, byte[] buf, int numBytesToRead) {
    int numBytesLeft = numBytesToRead;
    long fileOfs = ofsInFile;
    int bufOfs = 0;
    while (numBytesLeft > 0) {
      int pageIdxInFile = (int) (fileOfs >> pageSizeBits);
      Page page;

      boolean writeLocked = false;
      if (partialCache) {
        synchronized (pageIdxInFileToPage) {
          page = pageIdxInFileToPage[pageIdxInFile];

          if (page == null) {
            // Take a free page or evict the LRU one and reuse it for
            // this part of the file.
            page = getNextFreeOrLruPage();
            // Mapping and relinking happen under the monitor, and the write lock is taken before
            // the monitor is released. Another thread that finds this page in the map then blocks
            // on the read lock until the refill below completes.
            page.makeMRU();

            page.lock.writeLock().lock();
            writeLocked = true;

            // Drop the mapping for the file page this pool page held before, so that index no
            // longer resolves to a page about to be overwritten.
            pageIdxInFileToPage[page.pageIdxInFile] = null;
            // Forces a refill below even if the soft reference still holds the old page's bytes.
            page.refillByteBuf = true;
            pageIdxInFileToPage[pageIdxInFile] = page;
          } else {
            page.makeMRU();
            page.lock.readLock().lock();
          }
        }
      } else {
        page = pageIdxInFileToPage[pageIdxInFile];
        if (page == null) {
          // Without a partial cache each file page gets the pool page with the same index. The
          // rounded-up cacheSize guarantees numPagesInPool >= numPagesInFile, so this index is
          // always in range.
          page = pageIdxInFileToPage[pageIdxInFile] = pagePool[pageIdxInFile];
        }
      }

      byte[] byteBuf = page.byteBufRef.get();
      // The buffer is null when the GC has cleared the soft reference; fill reallocates it.
      if (page.refillByteBuf || byteBuf == null) {
        // Rounds down to the page start. With pageSize 262144, offset 300000 gives 262144.
        byteBuf = page.fill(fileOfs & pageStartMask, pageIdxInFile);
      }

      int startDataOfsInPage = (int) (fileOfs - page.startOfsInFile);
      int numBytesToEndOfPage = pageSize - startDataOfsInPage;
      int numBytesToCopy = Math.min(numBytesLeft, numBytesToEndOfPage);
      System.arraycopy(byteBuf, startDataOfsInPage, buf, bufOfs, numBytesToCopy);
      numBytesLeft -= numBytesToCopy;

      if (partialCache) {
        if (writeLocked) {
          page.lock.writeLock().unlock();
        } else {
          page.lock.readLock().unlock();
        }
      }

      if (numBytesLeft > 0) {
        bufOfs += numBytesToCopy;
        fileOfs += numBytesToCopy;
      }

      // A read that copied a whole page is treated as a scan, so the page goes to the LRU end and
      // is evicted first. This keeps large sequential reads from displacing the working set.
      if (partialCache && numBytesToCopy == pageSize) {
        synchronized (pageIdxInFileToPage) {
          page.makeLRU();
        }
      }
    }
  }

  /**
   * Returns an int (4 bytes) from the cache.
   */
  public int getInt(long fileOfs) {
    byte[] numBuf = new byte[4];
    get(fileOfs, numBuf, 4);
    // Big-endian decoding; the 0xFF masks stop sign extension of each byte.
    return ((numBuf[0] & 0xFF) << 24) |
            ((numBuf[1] & 0xFF) << 16) |
            ((numBuf[2] & 0xFF) << 8) |
            (numBuf[3] & 0xFF);
  }

  /**
   * Returns a long (8 bytes) from the cache.
   */
  public long getLong(long fileOfs) {
    byte[] numBuf = new byte[8];
    get(fileOfs, numBuf, 8);
    int word1 = ((numBuf[0] & 0xFF) << 24) |
            ((numBuf[1] & 0xFF) << 16) |
            ((numBuf[2] & 0xFF) << 8) |
            (numBuf[3] & 0xFF);
    int word2 = ((numBuf[4] & 0xFF) << 24) |
            ((numBuf[5] & 0xFF) << 16) |
            ((numBuf[6] & 0xFF) << 8) |
            (numBuf[7] & 0xFF);
    // Masking word2 stops a negative word2 from setting the upper 32 bits; without it, word2 = -1
    // would yield -1 overall.
    return (((long) word1) << 32) | (((long) word2) & 0xFFFFFFFFL);
  }

  public String getDebugInfo() {
    return "pgFaults=" + numPageFaults + ", gcClears=" + numGCClearances;
  }

  public void close() {
    try {
      raFile.close();
    } catch (Exception e) {
      // Close failures are reported and not rethrown.
      System.out.println("Failed to close the file: " + e);
    }
  }

  /**
   * Returns the next free page in the pool, or the LRU page if none is free. Must be called under the lock on
   * pageIdxInFileToPage.
   */
  private Page getNextFreeOrLruPage() {
    // Once every pool page has been handed out, the least recently used page is reused.
    if (freePageIdx == numPagesInPool) {
      // No free pages left.
      return lruPage;
    }

    Page result = pagePool[freePageIdx++];
    // The first page handed out starts the list as both MRU and LRU. Later pages join it through
    // makeMRU.
    if (freePageIdx == 1) {
      // First time
      mruPage = result;
      lruPage = result;
    }

    return result;
  }

  /**
   * Reads numBytesToRead bytes from the raFile at the offset startOfsInFile into the beginning of pageBuf.
   */
  private void readFromFileIntoBuffer(long startOfsInFile, byte[] pageBuf, int numBytesToRead) {
    // seek and read share the file pointer, so concurrent page fills must not interleave.
    synchronized (raFile) {
      try {
        raFile.seek(startOfsInFile);
        int remainingBytes = numBytesToRead;
        do {
          int bytesRead = raFile.read(pageBuf, numBytesToRead - remainingBytes, remainingBytes);
          // At end of file the rest of pageBuf keeps its previous contents.
          if (bytesRead < 0) {
            break;
          }
          remainingBytes -= bytesRead;
        } while (remainingBytes > 0);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private class Page {
    final int idxInPagePool;
    /**
     * Soft reference, so the GC may reclaim page buffers under memory pressure; fill() then
     * reallocates.
     */
    SoftReference<byte[]> byteBufRef = new SoftReference<byte[]>(new byte[pageSize]);
    boolean refillByteBuf = true;
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // ///////////////////////////
    // These fields are used in the partial caching implementation only.
    // ///////////////////////////

    // Starting offset in the file for the data within this page.
    long startOfsInFile;
    int pageIdxInFile;

    Page next;
    Page previous;

    Page(int idxInPagePool) {
      this.idxInPagePool = idxInPagePool;
    }

    /**
     * Fills this page's buffer with data read from the file, reallocating the buffer if it was garbage collected.
     */
    byte[] fill(long ofsInFile, int pageIdxInFile) {
      numPageFaults++;

      byte[] byteBuf = byteBufRef.get();
      if (byteBuf == null) {
        numGCClearances++;
        byteBuf = new byte[pageSize];
        byteBufRef = new SoftReference<byte[]>(byteBuf);
      }

      startOfsInFile = ofsInFile;
      this.pageIdxInFile = pageIdxInFile;

      long numBytesToEnd = fileSize - ofsInFile;
      // The last page of the file is usually shorter than pageSize; only the bytes up to fileSize
      // are read.
      int numBytesToRead = numBytesToEnd < pageSize ? (int) numBytesToEnd : pageSize;
      readFromFileIntoBuffer(ofsInFile, byteBuf, numBytesToRead);

      refillByteBuf = false;
      return byteBuf;
    }

    /**
     * Make this page the MRU end of the double-linked list. Must be called under the lock on pageIdxInFileToPage.
     */
    void makeMRU() {
      if (this == mruPage) {
        // We're already MRU - do nothing.
        return;
      }

      Page oldPreviousPage = previous;
      Page oldNextPage = next;

      // First, attach ourselves after the current MRU page.
      previous = mruPage;
      next = null;

      // Now fix the pointers in our two neighbors.
      if (oldPreviousPage != null) {
        oldPreviousPage.next = oldNextPage;
      }

      if (oldNextPage != null) {
        oldNextPage.previous = oldPreviousPage;
      }

      mruPage.next = this;

      // Finally, update mru page ref.
      mruPage = this;

      // If this page was LRU, its old successor becomes the new LRU end. A single-page list
      // returned earlier, so oldNextPage is non-null here.
      if (this == lruPage) {
        lruPage = oldNextPage;
        lruPage.previous = null;
      }
    }

    /**
     * Make this page the LRU end of the double-linked list. Must be called under the lock on pageIdxInFileToPage.
     */
    void makeLRU() {
      if (this == lruPage) {
        // We're already LRU - do nothing.
        return;
      }

      Page oldPreviousPage = previous;
      Page oldNextPage = next;

      // First, attach ourselves before the current LRU page.
      next = lruPage;
      previous = null;

      // Now fix the pointers in our two neighbors.
      if (oldPreviousPage != null) {
        oldPreviousPage.next = oldNextPage;
      }

      if (oldNextPage != null) {
        oldNextPage.previous = oldPreviousPage;
      }

      lruPage.previous = this;

      // Finally, update lru page ref.
      lruPage = this;

      // Mirror of makeMRU: when the MRU page moves to the LRU end, its old predecessor becomes
      // MRU.
      if (this == mruPage) {
        mruPage = oldPreviousPage;
        mruPage.next = null;
      }
    }

    @Override
    public String toString() {
      return "Page " + idxInPagePool + ", idxInFile = " +
              pageIdxInFile + ", previous = " + (previous != null ? previous.idxInPagePool : "null") +
              ", next = " + (next != null ? next.idxInPagePool : "null");
    }
  }

  private long determineSizeFromFreeMem(long fileSize, long numObjsInDump, boolean checkCacheSize) {
    // Collect first so freeMemory reflects live data rather than garbage.
    System.gc();
    Runtime runtime = Runtime.getRuntime();
    long totalMem = runtime.totalMemory();
    long freeMem = runtime.freeMemory();
    long maxMem = runtime.maxMemory();
    long usedMem = totalMem - freeMem;

    // For a 10 GB file the data estimate is (1.042 * 10 - 0.34) GB, about 10.08 GB, before the
    // object-size adjustment.
    double fileSizeInG = fileSize / (double) ONE_GB;
    // The following is a heuristic related to the size of dump data
    // structures, used to make sure that we leave enough memory for them.
    long memForData = (long) ((1.042 * fileSizeInG - 0.34) * ONE_GB);

    // We correct the above estimate based on the average object size,
    // because for small objects the size of many data structures is higher
    // (e.g. the size of the incoming reference list is proportional to the
    // number of objects, not to the dump file size).
    double objSize = fileSize / (double) numObjsInDump;
    double objSizeAdjFactor = 1.0;
    // Average objects above 80 bytes shrink the data estimate. A 160-byte average gives 0.5, which
    // is then raised to the 0.6 floor.
    if (objSize > 80.0) {
      objSizeAdjFactor = 80.0 / objSize;
      if (objSizeAdjFactor < 0.6) {
        objSizeAdjFactor = 0.6;
      }
    }
    memForData *= objSizeAdjFactor;

    long memForCache = maxMem - memForData;

    // For very large files, use 90% of the remaining memory.
    if (fileSizeInG > 45.0) {
      memForCache = 9 * memForCache / 10;
    } else {
      // Estimate the data size from the currently used memory instead, and
      // take a third of any extra memory this leaves for the cache.
      double factor = 0.95f * (fileSize / (double) ONE_GB) + 186;
      // For a 10 GB file, factor = 0.95 * 10 + 186 = 195.5, a percentage: the data size is
      // estimated at 1.955 times the used memory.
      factor *= objSizeAdjFactor;
      memForData = (long) (usedMem * factor / 100);
      long altMemForCache = maxMem - memForData;

      // Only a third of the extra memory from the alternative estimate goes to the cache.
      if (altMemForCache > memForCache) {
        long diff = altMemForCache - memForCache;
        memForCache += diff / 3;
      }
    }

    if (checkCacheSize) {
      if (memForCache <= 0) {
        throw new InsufficientMemoryException(UserErrorUtil.INCREASE_XMX);
      } else if (memForCache <= fileSize / 10) {
        throw new InsufficientMemoryException("Memory available for HPROF file cache too small: " +
                toMB(memForCache) + "\n(less than 1/10th of your heap dump file size).\n" +
                UserErrorUtil.INCREASE_XMX);
      }
    } else {
      // Too small cache size can be really bad for performance, so we
      // still ensure that too small max memory does not cause negative or
      // very small cache size.
      if (memForCache <= fileSize / 12) {
        // Floor of 1/12 of the file; a 12 GB file gets at least 1 GB even when the estimate is
        // negative.
        memForCache = fileSize / 12;
      }
    }

    if (memForCache < fileSize / 4) {
      System.err.println("Warning: could reserve only " + toMB(memForCache) + " for HPROF file cache.\n" +
              UserErrorUtil.INCREASE_XMX);
    }

    // The result never exceeds the file size.
    if (memForCache > fileSize) {
      memForCache = fileSize;
    }

    return memForCache;
  }

  private String toMB(long mem) {
    return Long.toString(mem >> 20) + "M";
  }
}
