package com.pelnoro.shared.objects;

/**
 * Helpers for arrays and lists.
 */
public final class ListsEx {

    private ListsEx() {}

    /**
     * Returns the last element of the array, or null if it is empty.
     */
    public static <T> T getLast(T[] array) {
        if(array.length == 0) {
            return null;
        }

        return array[array.length - 1];
    }
}
