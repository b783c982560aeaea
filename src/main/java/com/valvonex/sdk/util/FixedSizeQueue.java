/*
 * Keeps the most recent items in a fixed-size circular array; once the queue is full, adding an
 * item drops the oldest one. startIndex marks the oldest item and size counts the items held, and
 * each public method locks on the backing array.
 */
package com.valvonex.sdk.util;

public class FixedSizeQueue<T> {
    private T[] data = null;
    private int startIndex = 0;
    private int size = 0;

    public FixedSizeQueue(int capacity) {
        data = (T[])(new Object[capacity]);
    }

    /**
     * Wraps only by one array length, so it covers indices from -length up to 2*length - 1; with
     * capacity 5, 6 maps to 1 and -1 maps to 4.
     */
    private int getIndex(int index) {
        if (index >= data.length) {
            return index - data.length;
        } else if (index < 0) {
            return index + data.length;
        } else {
            return index;
        }
    }

    public void add(T item) {
        synchronized(data) {
            // With capacity 3, start 0 and size 3, the slot is getIndex(3)=0; size becomes 4,
            // remove moves start to 1, and the new item then replaces the oldest in slot 0.
            int insertionIndex = (size == 0) ? startIndex : getIndex(startIndex + size);
            size++;

            // The evicted item that remove returns is discarded.
            if (size > data.length) {
                remove();
            }

            data[insertionIndex] = item;
        }
    }

    // getFromHead(0) returns the first (oldest) item, getFromHead(1) returns the second, etc.
    public T getFromHead(int position) {
        synchronized(data) {
            if (position >= size) {
                return null;
            }

            return data[getIndex(startIndex + position)];
        }
    }

    // getFromTail(0) returns the last (newest) item, getFromTail(1) returns number 2 from the end...
    public T getFromTail(int position) {
        synchronized(data) {
            if (position >= size) {
                return null;
            }

            // With capacity 3, start 1 and size 3, getFromTail(0) reads getIndex(1+3-1)=0, the
            // newest slot.
            return data[getIndex(startIndex + size - 1 - position)];
        }
    }

    public T remove() {
        synchronized(data) {
            if (size == 0) {
                return null;
            }

            // The slot is not cleared, so it keeps its reference until a later add overwrites it.
            T oldest = data[startIndex];
            startIndex = getIndex(startIndex + 1);
            size--;
            return oldest;
        }
    }

    public int size() {
        synchronized(data) {
            return size;
        }
    }
}
