// Stands in for com.pf.common.utility.ChunkIterator of the vendor common library: splits 0..size into ranges of at
// most a given length.
package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChunkIterator implements Iterator<ChunkIterator.Range> {
    /** The half-open index range [start, end). */
    public static final class Range {
        public final int start;
        public final int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final int size;
    private final int chunkSize;
    private int next;

    public ChunkIterator(int size, int chunkSize) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be positive");
        }
        this.size = size;
        this.chunkSize = chunkSize;
    }

    @Override
    public boolean hasNext() {
        return next < size;
    }

    @Override
    public Range next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Range r = new Range(next, Math.min(size, next + chunkSize));
        next = r.end;
        return r;
    }
}
