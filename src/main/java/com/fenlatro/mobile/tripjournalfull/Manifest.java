/*
 * Exposes a custom permission name, scoped under the app package, as a string constant.
 */
package com.fenlatro.mobile.tripjournalfull;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenlatro.mobile.tripjournalfull.permission.C2D_MESSAGE";
    }
}
