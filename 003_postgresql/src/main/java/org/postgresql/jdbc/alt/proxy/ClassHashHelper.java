/*
 * Builds hash codes by repeated multiply-and-add with the factor 37. A null counts as 0, and array
 * elements are folded in one at a time, with int overflow wrapping.
 */
package org.postgresql.jdbc.alt.proxy;

import java.lang.reflect.Array;

public class ClassHashHelper {

    static int hash(int initCode, int factor) {
        return firstTerm(initCode) + factor;
    }

    // Arrays are hashed element by element
    static int hash(int initCode, Object obj) {
        // An empty array returns the seed unchanged. For example, hash(23, null) is 37*23 + 0 =
        // 851.
        int hashCode = initCode;
        if (obj == null) {
            hashCode = hash(initCode, 0);
        } else if (!obj.getClass().isArray()) {
            hashCode = hash(initCode, obj.hashCode());
        } else {
            int arrLength = Array.getLength(obj);
            for (int i = 0; i < arrLength; i++) {
                Object o = Array.get(obj, i);
                hashCode = hash(hashCode, o);
            }
        }
        return hashCode;
    }

    private static int firstTerm(int initCode) {
        return 37 * initCode;
    }
}
