package com.zalvilor.vromo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Plays the phone for a start of the app: runs the backend stand-in on 127.0.0.1, stores the
 * session that the app's login would leave (-Dhawk.session, none by default), launches
 * MainActivity, starts the KeepAliveService it asks for, waits for the first poll cycle and prints
 * each notification posted. Data: stubs/backend.json or -Dhawk.data=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    @Test public void run() throws Exception {
        BackendStub backend = new BackendStub(18089, new File(System.getProperty("hawk.data", "stubs/backend.json")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            String session = System.getProperty("hawk.session");
            if (session != null)
                app.getSharedPreferences("hawk_store", Context.MODE_PRIVATE).edit().putString("hawk_session", session).commit();
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            ServiceController<KeepAliveService> c = Robolectric
                    .buildService(KeepAliveService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
            Thread.sleep(10000);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sb : nm.getActiveNotifications()) {
                Notification n = sb.getNotification();
                System.out.println("notification " + sb.getId() + " [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            c.destroy();
        } finally {
            backend.stop();
        }
    }
}
