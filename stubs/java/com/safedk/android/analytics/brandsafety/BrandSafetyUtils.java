// Stand-in for SafeDK's ad-click check (SafeDK not rebuilt here): logs each intent it inspects.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "detectAdClick " + sdkPackage + " " + intent);
    }
}
