/*
 * Robolectric tests that start the app's entry points and check what they leave behind. Launching
 * MainActivity must start KeepAliveService in the foreground with its channels and a held wake
 * lock, and the service's revive alarm and a boot broadcast must both lead BootReceiver to start
 * it again. HawkMessagingService must route pushes to channels and store new tokens, and
 * ReminderReceiver must fill in default texts. All notification checks share one
 * NotificationManager, and each step must clear it first, because onlyNotification fails on
 * anything but exactly one posting.
 */
package com.zalvilor.vromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Asserts exactly one posted notification, so a leftover from an earlier step fails the test
     * rather than being read by mistake.
     */
    private Notification onlyNotification() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so an absent title fails the
     * comparison instead of throwing; the "" expected in the reminder test therefore means an
     * empty string was really set.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * Follows the real launch path: the intent MainActivity started is the one used to create the
     * service, so a wrong component or extras would show here.
     */
    @Test public void launchStartsKeepAliveServiceInForeground() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class, started).create();
        KeepAliveService s = c.get();
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("hawk_vromo_keep", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
        assertNotNull(nm.getNotificationChannel("avisos_v1"));
        assertEquals(Uri.parse("android.resource://com.zalvilor.vromo/raw/offer_alert"),
                nm.getNotificationChannel("ofertas_v2").getSound());
        // create must take the wake lock and destroy must release it; a service that never
        // releases it would fail the last assertion.
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        c.destroy();
        assertFalse(wl.isHeld());
    }

    /**
     * startCommand(0, 1) must schedule exactly one alarm, whose PendingIntent carries
     * REVIVE_ACTION to BootReceiver.
     */
    @Test public void startCommandSchedulesReviveThatRestartsService() {
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, am.getScheduledAlarms().size());
        // Destroying first shows the alarm is still pending after the service is gone, which is
        // what lets it bring the service back.
        c.destroy();
        Intent revive = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(KeepAliveService.REVIVE_ACTION, revive.getAction());
        assertEquals(BootReceiver.class.getName(), revive.getComponent().getClassName());

        // getNextStartedService removes the start it returns, so each pass checks the start caused
        // by its own intent.
        for (Intent i : new Intent[]{revive, new Intent(Intent.ACTION_BOOT_COMPLETED)}) {
            new BootReceiver().onReceive(app, i);
            assertEquals(KeepAliveService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    /**
     * kv holds alternating keys and values, so an odd count throws; notifications are cleared
     * before the message is delivered so onlyNotification sees only this push's result.
     */
    private void push(HawkMessagingService s, String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        nm.cancelAll();
        s.onMessageReceived(new RemoteMessage(b));
    }

    /**
     * Four routings: a data "offer" goes to ofertas_v2; a notification payload (gcm.n.*) goes to
     * avisos_v1; data title and channel win over the notification's while the body falls back to
     * it; an unknown type with no texts gets avisos_v1 and the title "HAWK BOTS".
     */
    @Test public void pushBecomesNotificationOnItsChannel() {
        HawkMessagingService s = Robolectric.buildService(HawkMessagingService.class).create().get();
        assertNotNull(nm.getNotificationChannel("gig_v1"));
        assertEquals(Uri.parse("android.resource://com.zalvilor.vromo/raw/gig_alert"),
                nm.getNotificationChannel("gig_v1").getSound());

        push(s, "type", "offer", "title", "Oferta", "body", "R$ 90");
        Notification n = onlyNotification();
        assertEquals("ofertas_v2", n.getChannelId());
        assertEquals("Oferta", text(n, Notification.EXTRA_TITLE));
        assertEquals("R$ 90", text(n, Notification.EXTRA_TEXT));

        push(s, "gcm.n.e", "1", "gcm.n.title", "Aviso", "gcm.n.body", "corpo");
        n = onlyNotification();
        assertEquals("avisos_v1", n.getChannelId());
        assertEquals("Aviso", text(n, Notification.EXTRA_TITLE));
        assertEquals("corpo", text(n, Notification.EXTRA_TEXT));

        // Example: title "Dados" from data beats "Aviso", channel ofertas_v2 from data beats the
        // default, and the body "corpo" comes from gcm.n.body since data has none.
        push(s, "gcm.n.e", "1", "gcm.n.title", "Aviso", "gcm.n.body", "corpo", "title", "Dados", "channel", "ofertas_v2");
        n = onlyNotification();
        assertEquals("ofertas_v2", n.getChannelId());
        assertEquals("Dados", text(n, Notification.EXTRA_TITLE));
        assertEquals("corpo", text(n, Notification.EXTRA_TEXT));

        push(s, "type", "other");
        n = onlyNotification();
        assertEquals("avisos_v1", n.getChannelId());
        assertEquals("HAWK BOTS", text(n, Notification.EXTRA_TITLE));
    }

    /**
     * A new token is stored in hawk_store together with the flag "1" under hawk_fcm_dirty.
     */
    @Test public void newTokenIsStoredAsDirty() {
        Robolectric.buildService(HawkMessagingService.class).create().get().onNewToken("tok-123");
        assertEquals("tok-123", app.getSharedPreferences("hawk_store", 0).getString("hawk_fcm_token", null));
        assertEquals("1", app.getSharedPreferences("hawk_store", 0).getString("hawk_fcm_dirty", null));
    }

    @Test public void reminderBroadcastPostsItsTitleAndText() {
        new ReminderReceiver().onReceive(app, new Intent().putExtra("title", "Pickup").putExtra("text", "Loja 3"));
        Notification n = onlyNotification();
        assertEquals("lembretes_v1", n.getChannelId());
        assertEquals("Pickup", text(n, Notification.EXTRA_TITLE));
        assertEquals("Loja 3", text(n, Notification.EXTRA_TEXT));

        nm.cancelAll();
        // An intent with no extras still posts, with the title "Lembrete" and an empty text.
        new ReminderReceiver().onReceive(app, new Intent());
        n = onlyNotification();
        assertEquals("Lembrete", text(n, Notification.EXTRA_TITLE));
        assertEquals("", text(n, Notification.EXTRA_TEXT));
    }
}
