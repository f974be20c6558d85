package com.selvilia.mmc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.sessions.SessionLifecycleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android would on this host (Robolectric): `mvn -B -q test -Dtest=StartGame`,
 * optionally with -Dmmc.uri=... as the launch intent's data. The log on stdout shows what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /**
     * Starts FirebaseInitProvider as Android does. The Firebase Sessions service gets a binder that takes its
     * messages, as Robolectric otherwise connects it with none. Firebase threads may outlive a test and fail once
     * Robolectric has torn it down; Crashlytics ends the JVM when no default handler follows its own, so one that
     * prints the exception is set first.
     */
    static void startFirebase() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("Uncaught in " + thread + ":");
                e.printStackTrace();
            });
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionLifecycleService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.selvilia.mmc.firebaseinitprovider");
    }

    @Test
    public void start() {
        startFirebase();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String uri = System.getProperty("mmc.uri");
        if (uri != null && !uri.isEmpty()) {
            launch.setData(Uri.parse(uri));
        }
        ActivityController<DA2Activity> game = Robolectric.buildActivity(DA2Activity.class, launch);
        game.create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
    }
}
