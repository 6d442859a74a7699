/*
 * Posts a reminder notification from a broadcast, using the "title" and "text" extras. It creates
 * its high-importance "lembretes_v1" channel on first use, and any failure is swallowed.
 */
package com.zalvilor.vromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recebe o disparo do lembrete (título e texto nos extras) e posta a notificação direto.
 */
public class ReminderReceiver extends BroadcastReceiver {
    static final String CH = "lembretes_v1";
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            // A missing title becomes "Lembrete" and a missing text becomes empty, so the builder
            // never gets null.
            String title = intent.getStringExtra("title"); if (title == null) title = "Lembrete";
            String text  = intent.getStringExtra("text");  if (text == null)  text = "";
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created here, when missing, because the broadcast can arrive with no
            // other app code having run.
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "Lembretes", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Lembretes de pickup das suas ordens");
                ch.enableVibration(true); ch.setVibrationPattern(new long[]{0,300,150,300});
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            Notification.Builder b = new Notification.Builder(ctx, CH);
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
             .setContentTitle(title).setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC);
            // The ID is the current ms mod 100000, so it stays within 0..99999 and each reminder
            // normally gets its own slot.
            nm.notify((int)(System.currentTimeMillis() % 100000), b.build());
        } catch (Exception ignored) {}
    }
}
