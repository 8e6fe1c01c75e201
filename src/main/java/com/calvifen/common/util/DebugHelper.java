package com.calvifen.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Build type helper.
 */
public class DebugHelper {

    /**
     * True when the application is debuggable. A null context gives false.
     */
    public static boolean isDebugBuild(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
