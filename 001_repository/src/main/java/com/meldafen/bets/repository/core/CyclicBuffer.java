package com.meldafen.bets.repository.core;

import java.util.ArrayList;

/**
 * Buckets values by a long index and keeps only the last cyclicBufferLength indexes up to
 * maxIndex, reusing slots for newer indexes. Example: length 10 and maxIndex 25 keep indexes
 * 16..25.
 */
public class CyclicBuffer<T> {
    private final ArrayList<T>[] cyclicBuffer; //@index % cyclicBuffer.length
    private final int cyclicBufferLength; //@cyclicBuffer.length
    private volatile long maxIndex = 0;

    public CyclicBuffer(int cyclicBufferLength) {
        this.cyclicBufferLength = cyclicBufferLength;
        cyclicBuffer = new ArrayList[cyclicBufferLength];
        for (int i = 0; i < cyclicBufferLength; ++i) {
            cyclicBuffer[i] = new ArrayList<T>();
        }
    }

    public boolean isInBuffer(long index) {
        // With length 10 and maxIndex 25, this is true only for 16..25.
        return maxIndex >= index && (maxIndex - cyclicBufferLength) < index;
    }

    /**
     * Synchronized as a whole, so slots cleared for a new maxIndex never drop a value that another
     * thread has just added there
     */
    public synchronized void putValue(long index, T value) {
        if (!isInBuffer(index)) {
            // Indexes older than the window are silently dropped.
            if (maxIndex >= index) {
                return;
            }

            // Empties every slot between the old maxIndex and the new index before advancing.
            // Starting at most one window back bounds the work: maxIndex 25, index 100 and length
            // 10 clear only 91..100.
            for (long i = Math.max(maxIndex, index - cyclicBufferLength) + 1; i <= index; ++i) {
                ArrayList<T> list = cyclicBuffer[(int) (i % cyclicBufferLength)];
                // Lists grown past 200 are replaced rather than cleared, so their large backing
                // arrays can be freed.
                if (list.size() > 200) {
                    cyclicBuffer[(int) (i % cyclicBufferLength)] = new ArrayList<T>(200);
                } else if (list.size() > 0) {
                    list.clear();
                }
            }
            maxIndex = index;
        }

        cyclicBuffer[(int) (index % cyclicBufferLength)].add(value);
    }

    public void clear() {
        // Fresh lists rather than clear(), so an iterator still holding an old list keeps its
        // contents.
        for (int i = 0; i < cyclicBufferLength; ++i) {
            cyclicBuffer[i] = new ArrayList<T>();
        }
        maxIndex = 0;
    }

    public class Iterator implements java.util.Iterator<T> {
        long currentIndex;
        ArrayList<T> currentArrayList;
        int nextElementPosInArray;

        /**
         * startIndex: from here elements will be taken (including)
         */
        public Iterator(long startIndex) {
            // Never starts before the oldest retained index: length 10, maxIndex 25 and startIndex
            // 3 start at 16.
            setCurrentIndex(Math.max(maxIndex - cyclicBufferLength + 1, startIndex));
        }

        public void setCurrentIndex(long currentIndex) {
            this.currentIndex = currentIndex;
            // A negative index gives a negative slot and ArrayIndexOutOfBoundsException.
            this.currentArrayList = cyclicBuffer[(int) (currentIndex % cyclicBufferLength)];
            this.nextElementPosInArray = 0;
        }

        /**
         * No synchronization, so it works only on the single-thread
         */
        @Override
        public boolean hasNext() {
            // Once the window has moved past currentIndex, its slot holds a newer index's values.
            if (isInBuffer(currentIndex) && nextElementPosInArray < currentArrayList.size()) {
                return true;
            } else {
                return findNextNonEmptyArrayList() != -1;
            }
        }

        private long findNextNonEmptyArrayList() {
            // Scans only up to the current maxIndex, so values put later are picked up by later
            // calls, and from no earlier than the oldest retained index, whose slots are not reused.
            for (long i = Math.max(currentIndex, maxIndex - cyclicBufferLength) + 1; i <= maxIndex; ++i) {
                ArrayList<T> ts = cyclicBuffer[(int) (i % cyclicBufferLength)];
                if (ts.size() > 0) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public T next() {
            if (isInBuffer(currentIndex) && nextElementPosInArray < currentArrayList.size()) {
                return currentArrayList.get(nextElementPosInArray++);
            } else {
                long nextNonEmptyArrayList = findNextNonEmptyArrayList();
                if (nextNonEmptyArrayList == -1) {
                    throw new RuntimeException("Illegal call of next() method: buffer is empty");
                }
                setCurrentIndex(nextNonEmptyArrayList);
                return currentArrayList.get(nextElementPosInArray++);
            }
        }
    }
}
