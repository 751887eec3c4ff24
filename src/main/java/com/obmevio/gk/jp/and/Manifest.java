/*
 * Holds the full name of the app-defined ngpush permission as a string constant.
 */
package com.obmevio.gk.jp.and;

public final class Manifest {
    public static final class permission {
        public static final String ngpush = "com.obmevio.gk.jp.and.permission.ngpush";
    }
}
