/*
 * True for null or zero-length text; whitespace alone counts as non-empty.
 */
package com.belrerel.lottery.sdk.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
