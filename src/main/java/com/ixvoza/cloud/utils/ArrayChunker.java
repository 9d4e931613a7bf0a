package com.ixvoza.cloud.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility to split an array into chunks.
 */
public class ArrayChunker {

    /**
     * Return a list of chunks of the given array; the last chunk holds the rest.
     *
     * @param items     to be split
     * @param chunkSize size of the chunks
     * @return List with the chunks.
     */
    public static <T> List<T[]> chunk(T[] items, int chunkSize) {
        // chunkSize must be positive, because zero throws ArithmeticException. For example, 10
        // items with size 3 give chunks of 3, 3, 3 and 1.
        int itemSize = items.length;
        int loopCount = itemSize / chunkSize;
        List<T[]> chunks = new ArrayList<T[]>();
        if (itemSize > 0) {
            // Chunks use the first element's runtime class. That element must be non-null, and
            // every other element must be an instance of that class, or arraycopy throws.
            Class elementType = items[0].getClass();
            int i = 0;
            int counter = 0;

            T[] chunk;
            for (int remainder = 0; i < loopCount; ++i) {
                counter += chunkSize;
                chunk = (T[]) Array.newInstance(elementType, chunkSize);
                System.arraycopy(items, remainder, chunk, 0, chunkSize);
                chunks.add(chunk);
                remainder = counter;
            }

            if (counter < itemSize) {
                int restSize = itemSize - counter;
                chunk = (T[]) Array.newInstance(elementType, restSize);
                System.arraycopy(items, counter, chunk, 0, restSize);
                chunks.add(chunk);
            }
        }

        return chunks;
    }

}
