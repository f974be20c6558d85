// Stand-in for the engine's web view helper (not rebuilt here): keeps the activity it is given.
package org.go3k.utilities;

import android.app.Activity;

public class ZYWebView {
    private static Activity sActivity;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }
}
