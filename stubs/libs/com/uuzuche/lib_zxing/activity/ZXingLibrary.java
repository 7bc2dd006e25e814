// Stand-in for lib_zxing's ZXingLibrary: nothing to set up, the scanner measures its own views
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    /**
     * This does nothing here, while lib_zxing records the screen metrics at this point.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
