/*
 * Stores elements in 16,384-slot Object arrays appended to an outer list; element i lives in chunk
 * i / 16384, slot i % 16384. add fills the last chunk and opens a new one each time the count
 * reaches a multiple of the chunk size. sort orders each chunk, then k-way merges them into fresh
 * chunks. Both iterators walk by index; the destructive one detaches the storage from the list up
 * front and drops chunks behind it.
 */
package com.renvalor.heaphero.superpower.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * A list kept in fixed-size chunks, so that it never needs one huge array and never copies its
 * contents when it grows. Not thread-safe: callers lock.
 * <p>
 * {@link #iterator()} is destructive: each chunk is released once it has been iterated, and the
 * list is empty afterwards. {@link #nonDestructiveIterable()} leaves the list as it is.
 */
public class ChunkedArrayList<T> implements Iterable<T> {
    /**
     * 1 << 14 is 16,384 slots per chunk.
     */
    private static final int CHUNK_SIZE = 1 << 14;

    private ArrayList<Object[]> chunks = new ArrayList<>();
    /**
     * A long count lets the list hold more than an int can index, although each chunk index is
     * still an int.
     */
    private long size;

    public void add(T el) {
        // When size is 16384, the slot index is 0, so a second chunk is opened.
        int idxInChunk = (int) (size % CHUNK_SIZE);
        if (idxInChunk == 0) {
            chunks.add(new Object[CHUNK_SIZE]);
        }
        chunks.get(chunks.size() - 1)[idxInChunk] = el;
        size++;
    }

    /**
     * Appends the elements of other; other is left unchanged and shares no storage with this list.
     */
    public void addAll(ChunkedArrayList<T> other) {
        for (T el : other.nonDestructiveIterable()) {
            add(el);
        }
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public long size() {
        return size;
    }

    /** Drops all elements. */
    public void reset() {
        // Replacing the outer list, rather than clearing it, leaves an iterator that already holds
        // the old list with its elements.
        chunks = new ArrayList<>();
        size = 0;
    }

    /**
     * Sorts all elements with the given comparator: each chunk is sorted, then the chunks are
     * merged into new chunks.
     */
    @SuppressWarnings("unchecked")
    public void sort(Comparator<? super T> cmp) {
        if (size <= 1) {
            return;
        }
        int nChunks = chunks.size();
        int[] chunkLen = new int[nChunks];
        for (int i = 0; i < nChunks; i++) {
            // Only the last chunk can be partly full: 40,000 elements give lengths 16384, 16384
            // and 7232.
            chunkLen[i] = (i < nChunks - 1) ? CHUNK_SIZE : (int) (size - (long) (nChunks - 1) * CHUNK_SIZE);
            Arrays.sort((T[]) chunks.get(i), 0, chunkLen[i], cmp);
        }
        if (nChunks == 1) {
            return;
        }
        // k-way merge; the queue holds {chunk index, position in chunk}
        ArrayList<Object[]> oldChunks = chunks;
        // The queue orders each chunk's next unmerged element, so poll() always yields the
        // smallest remaining element.
        PriorityQueue<int[]> heads = new PriorityQueue<>(nChunks,
                (a, b) -> cmp.compare((T) oldChunks.get(a[0])[a[1]], (T) oldChunks.get(b[0])[b[1]]));
        for (int i = 0; i < nChunks; i++) {
            heads.add(new int[] { i, 0 });
        }
        // Emptying the list first lets add() write the merged order into new chunks while the old
        // ones are read through oldChunks.
        reset();
        while (!heads.isEmpty()) {
            int[] head = heads.poll();
            Object[] chunk = oldChunks.get(head[0]);
            add((T) chunk[head[1]]);
            if (++head[1] < chunkLen[head[0]]) {
                heads.add(head);
            } else {
                // A chunk whose elements are all merged is cleared from oldChunks.
                oldChunks.set(head[0], null);
            }
        }
    }

    /**
     * Iterates over all elements, releasing each chunk once it is done; the list is empty when
     * the iteration ends.
     */
    @Override
    public Iterator<T> iterator() {
        return new ChunkIterator(true);
    }

    /** Iterates over all elements without changing the list. */
    public Iterable<T> nonDestructiveIterable() {
        return () -> new ChunkIterator(false);
    }

    private class ChunkIterator implements Iterator<T> {
        private final boolean destructive;
        /**
         * The chunk list and size are captured at construction, so elements added to the list
         * afterwards are not visited.
         */
        private final ArrayList<Object[]> itChunks = chunks;
        private final long itSize = size;
        private long pos;

        ChunkIterator(boolean destructive) {
            this.destructive = destructive;
            // The destructive iterator empties the list at once, so during iteration the list
            // reports size 0 and new adds go into fresh chunks.
            if (destructive) {
                reset();
            }
        }

        @Override
        public boolean hasNext() {
            return pos < itSize;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T next() {
            if (pos >= itSize) {
                throw new NoSuchElementException();
            }
            // Position 20000 maps to chunk 1, slot 3616.
            int chunkIdx = (int) (pos / CHUNK_SIZE);
            int idxInChunk = (int) (pos % CHUNK_SIZE);
            T el = (T) itChunks.get(chunkIdx)[idxInChunk];
            pos++;
            // A chunk is dropped after its last slot, or after the final element when the last
            // chunk is partly full.
            if (destructive && (idxInChunk == CHUNK_SIZE - 1 || pos == itSize)) {
                itChunks.set(chunkIdx, null);
            }
            return el;
        }
    }
}
