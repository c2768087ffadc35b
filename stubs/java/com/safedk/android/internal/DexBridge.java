// Stand-in for SafeDK's DexBridge (SafeDK, an ad-SDK monitor, is not rebuilt): the app start hook does nothing.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
