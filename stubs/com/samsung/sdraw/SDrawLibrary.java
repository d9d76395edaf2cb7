// Stand-in for com.samsung.sdraw.SDrawLibrary (Samsung's S Pen drawing SDK, served by no
// registry): tells from the device's Build fields whether it is an S Pen model.
package com.samsung.sdraw;

import android.os.Build;

public final class SDrawLibrary {

    private SDrawLibrary() {
    }

    /** True for the Galaxy Note phones (GT-N..., SM-N...) and Note tablets (SM-P...). */
    public static boolean isSupportedModel() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
        return model.startsWith("GT-N") || model.startsWith("SM-N") || model.startsWith("SM-P");
    }
}
