// Stand-in for the Cocos2d-x engine's activity (engine not rebuilt here): keeps the current activity,
// hosts the GL view, shows dialogs and reports the screen turning off.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            raiseScreenStateChange();
        }
    };

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(onCreateView());
        setContentView(frameLayout);
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mScreenOffReceiver);
        super.onDestroy();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /** Called when the screen turns off; the game activity overrides it. */
    protected void raiseScreenStateChange() {
    }
}
