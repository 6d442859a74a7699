/*
 * Turns Firebase Cloud Messaging pushes into native Android notifications and saves each new push
 * token in the "hawk_store" preferences with a dirty flag set to "1". ensureChannels creates the
 * "avisos_v1", "ofertas_v2" and "gig_v1" channels only when they are missing, and it runs both in
 * onCreate and before every post. onMessageReceived merges the notification payload with the data
 * payload, where data keys win, then picks a channel and hands everything to notif.
 */
package com.zalvilor.vromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HawkMessagingService extends FirebaseMessagingService {

    // Garante a existência dos canais mesmo quando a mensagem chega antes do app rodar.
    @Override public void onCreate() { super.onCreate(); ensureChannels(); }

    @Override
    public void onNewToken(String token) {
        try {
            // Token and flag go in one edit, so both are written together; any exception is
            // swallowed and the token is then not saved.
            getSharedPreferences("hawk_store", MODE_PRIVATE)
                    .edit().putString("hawk_fcm_token", token).putString("hawk_fcm_dirty", "1").apply();
        } catch (Exception ignored) {}
    }

    private void ensureChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The existence check makes this safe to call on every post. Android keeps the sound and
        // vibration of an existing channel, so changing them needs a new channel ID.
        if (nm.getNotificationChannel("avisos_v1") == null) {
            NotificationChannel ch = new NotificationChannel("avisos_v1", "Avisos",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Avisos e blocos aceitos");
            ch.enableVibration(true);
            // The pattern reads as 0 ms wait, 200 ms buzz, 100 ms pause, 200 ms buzz.
            ch.setVibrationPattern(new long[]{0, 200, 100, 200});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel("ofertas_v2") == null) {
            NotificationChannel ch = new NotificationChannel("ofertas_v2", "Ofertas",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Alerta de bloco aceito");
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 120, 60, 120});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // This URI points at res/raw/offer_alert inside this app's own package.
            ch.setSound(android.net.Uri.parse("android.resource://" + getPackageName() + "/raw/offer_alert"), aa);
            nm.createNotificationChannel(ch);
        }
        // "gig_v1" = canal dos blocos, com som próprio.
        if (nm.getNotificationChannel("gig_v1") == null) {
            NotificationChannel ch = new NotificationChannel("gig_v1", "Blocos", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 120, 60, 120});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            ch.setSound(android.net.Uri.parse("android.resource://" + getPackageName() + "/raw/gig_alert"), aa);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The title falls back to "HAWK BOTS" and the body to empty when neither payload supplies
        // them.
        String title = "HAWK BOTS", body = "";
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null)  body  = message.getNotification().getBody();
        }
        Map<String, String> d = message.getData();
        String chanId = "avisos_v1";
        if (d != null) {
            if (d.get("title") != null) title = d.get("title");
            if (d.get("body")  != null) body  = d.get("body");
            String ch = d.get("channel"), tp = d.get("type");
            // For example, data {type: "acc"} or {channel: "ofertas_v2"} routes to "ofertas_v2".
            // Any other value, or no data at all, keeps "avisos_v1".
            if ("ofertas_v2".equals(ch) || "acc".equals(tp) || "offer".equals(tp))
                chanId = "ofertas_v2";
        }
        notif(title, body, chanId);
    }

    private void notif(String title, String text, String chanId) {
        try {
            // Creating the channels again here covers a channel deleted since onCreate, because a
            // post to a missing channel is not shown.
            ensureChannels(); // garante o canal antes de notificar
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b = new Notification.Builder(this, chanId);
            b.setContentTitle(title).setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setSmallIcon(android.R.drawable.ic_dialog_info)
             .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC);
            b.setCategory(Notification.CATEGORY_MESSAGE);
            // The ID is the clock in ms mod 100000, so it stays within 0..99999; for example,
            // 1700000012345 gives 12345.
            nm.notify((int)(System.currentTimeMillis() % 100000), b.build());
        } catch (Exception ignored) {}
    }
}
