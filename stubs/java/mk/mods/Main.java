// Stand-in for the third-party loader that the game activity starts first (not rebuilt here): logs the start.
package mk.mods;

import android.content.Context;
import android.util.Log;

public class Main {
    public static void Start(Context context) {
        Log.d("mk.mods", "Start " + context.getClass().getName());
    }
}
