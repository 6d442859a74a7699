package com.zalvilor.vromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service que fica rodando com o app FECHADO: a cada ciclo busca anúncios,
 * eventos de bloco aceito e lembretes de agenda, e posta a notificação NATIVA.
 * START_STICKY: o SO revive se matar.
 */
public class KeepAliveService extends Service {
    private static final String BACKEND = System.getProperty("hawk.backend", "https://api.backend.example");
    // mesmos IDs de canal usados pelo HawkMessagingService
    private static final String CH_AVISOS = "avisos_v1";
    private static final String CH_OFERTAS = "ofertas_v2";
    /**
     * Volatile because onDestroy writes this on the main thread while the poll thread reads it.
     */
    private volatile boolean running = true;
    private static final String CH = "hawk_vromo_keep";
    private static final long POLL_MS = 120000; // ciclo a cada 2min
    static final String REVIVE_ACTION = "com.zalvilor.vromo.REVIVE";
    /**
     * This is longer than POLL_MS (150 s vs 120 s), so the lock re-acquired each cycle still
     * covers the sleep. If the loop stops, the timeout frees the lock.
     */
    private static final long WAKE_MS = 150000; // WakeLock cobre a janela acordada
    private PowerManager.WakeLock wl;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CH, "HAWK VROMO", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
        // These settings repeat HawkMessagingService. Whichever creates a channel first fixes it,
        // so keep both copies identical.
        if (nm.getNotificationChannel(CH_AVISOS) == null) {
            NotificationChannel a = new NotificationChannel(CH_AVISOS, "Avisos", NotificationManager.IMPORTANCE_HIGH);
            a.setDescription("Avisos e blocos aceitos");
            a.enableVibration(true); a.setVibrationPattern(new long[]{0,200,100,200});
            a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(a);
        }
        if (nm.getNotificationChannel(CH_OFERTAS) == null) {
            NotificationChannel o = new NotificationChannel(CH_OFERTAS, "Ofertas", NotificationManager.IMPORTANCE_HIGH);
            o.setDescription("Alerta de bloco aceito");
            o.enableVibration(true); o.setVibrationPattern(new long[]{0,120,60,120});
            o.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            android.media.AudioAttributes a = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            o.setSound(android.net.Uri.parse("android.resource://" + getPackageName() + "/raw/offer_alert"), a);
            nm.createNotificationChannel(o);
        }
        android.app.Notification no = new android.app.Notification.Builder(this, CH)
            .setContentTitle("HAWK · VROMO").setContentText("monitorando ofertas")
            .setSmallIcon(android.R.drawable.ic_menu_compass).setOngoing(true).build();
        // startForeground must run soon after startForegroundService, or the system kills the app.
        // On API 29+ the type must match the one declared for the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, no,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, no);
        try {
            wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hawk:vromo-ws");
            // Without reference counting, each acquire only resets the timeout instead of stacking
            // holds that each need a release.
            wl.setReferenceCounted(false);
            wl.acquire(WAKE_MS);
        } catch (Exception ignored) {}
        startPollLoop();
    }

    // thread de fundo: espera 8s e depois roda o ciclo a cada POLL_MS até o serviço parar
    private void startPollLoop() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(8000); } catch (InterruptedException e) { return; }
                while (running) {
                    // Each step is wrapped separately, so a failure in one does not skip the
                    // others in the same cycle.
                    try { if (wl != null) wl.acquire(WAKE_MS); } catch (Exception ignored) {}
                    try { pollAnnounce(); } catch (Exception ignored) {}
                    try { checkBotEvents(); } catch (Exception ignored) {}
                    try { checkReminders(); } catch (Exception ignored) {}
                    // running=false is seen only after the current sleep ends, up to POLL_MS
                    // later. An interrupt exits at once.
                    try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { break; }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void pollAnnounce() throws Exception {
        // COM ?product=hawkbots obrigatório
        java.net.URL u = new java.net.URL(BACKEND + "/announce?product=hawkbots");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("Accept", "application/json");
        if (c.getResponseCode() != 200) { c.disconnect(); return; }
        StringBuilder sb = new StringBuilder();
        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
        try { String line; while ((line = br.readLine()) != null) sb.append(line); }
        finally { br.close(); c.disconnect(); }
        org.json.JSONObject o = new org.json.JSONObject(sb.toString());
        long id = o.optLong("id", 0);
        // An id that is missing or 0 means there is no announcement.
        if (id == 0) return;
        String seen = String.valueOf(id);
        android.content.SharedPreferences sp = getSharedPreferences("hawk_store", MODE_PRIVATE);
        // Only the latest id is kept, so an older announcement that returns after a newer one is
        // shown again.
        if (seen.equals(sp.getString("hawk_ann_seen", ""))) return; // já mostrado
        // The id is marked before posting, so a failed post is not retried.
        sp.edit().putString("hawk_ann_seen", seen).apply();
        postAnnounce(o.optString("title", "HAWK BOTS"), o.optString("text", ""));
    }

    private void checkBotEvents() throws Exception {
        // drena os eventos pendentes do servidor e dispara a notificação NATIVA de
        // "bloco aceito" para cada evento "acc".
        String s = getSharedPreferences("hawk_store", MODE_PRIVATE).getString("hawk_session", "");
        // A session shorter than 8 characters counts as logged out, and no request is made.
        if (s == null || s.length() < 8) return;
        android.content.SharedPreferences rm = getSharedPreferences("hawk_rem", MODE_PRIVATE);
        long since = rm.getLong("botev_id", 0);
        java.net.URL u = new java.net.URL(BACKEND + "/bot/events?s="
            + java.net.URLEncoder.encode(s, "UTF-8") + "&since=" + since);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("Accept", "application/json");
        if (c.getResponseCode() != 200) { c.disconnect(); return; }
        StringBuilder sb = new StringBuilder();
        java.io.BufferedReader br = new java.io.BufferedReader(
            new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
        try { String line; while ((line = br.readLine()) != null) sb.append(line); }
        finally { br.close(); c.disconnect(); }
        org.json.JSONObject r = new org.json.JSONObject(sb.toString());
        org.json.JSONArray evs = r.optJSONArray("events");
        if (evs == null) return;
        long maxId = since;
        for (int i = 0; i < evs.length(); i++) {
            org.json.JSONObject e = evs.optJSONObject(i);
            if (e == null) continue;
            long id = e.optLong("id", 0);
            // The cursor takes every event id, including skipped non-"acc" events.
            if (id > maxId) maxId = id;
            if (!"acc".equals(e.optString("type"))) continue;
            double val = e.optDouble("value", 0);
            String rest = e.optString("rest", "Bloco");
            // Whole values print without decimals, so 42.0 becomes "42" while 42.5 stays "42.5".
            String valStr = (val == Math.floor(val)) ? String.valueOf((int) val) : String.valueOf(val);
            String body = rest + (val > 0 ? " · $" + valStr : "");
            // For non-negative ids this gives 30000..49999; for example, event 123456 becomes
            // 30000 + 3456 = 33456.
            postNotif(30000 + (int)(id % 20000), "Bloco aceito", body);
        }
        // avança sempre (inclusive quando nenhum virou notificação): senão o mesmo backlog
        // seria re-puxado a cada ciclo
        if (maxId > since) rm.edit().putLong("botev_id", maxId).apply();
    }

    // dispara a notificação de anúncio (o Service pode postar mesmo com a activity morta)
    private void postAnnounce(String title, String text) {
        // The fixed id means each new announcement replaces the previous one.
        postNotif(7777, title, text);
    }
    private void postNotif(int id, String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        android.app.Notification.Builder b = new android.app.Notification.Builder(this, CH_AVISOS);
        android.content.Intent ti = new android.content.Intent(this, MainActivity.class);
        ti.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code keeps each PendingIntent distinct. With a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the other one's extras. FLAG_IMMUTABLE
        // is required on API 31+.
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(this, id, ti,
            android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentTitle(title).setContentText(text)
         .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
         .setSmallIcon(android.R.drawable.ic_dialog_info).setAutoCancel(true).setContentIntent(pi);
        nm.notify(id, b.build());
    }

    // checa as ordens de agenda do cache hawk_orders e dispara os lembretes pelo relógio
    // local: um aviso até 2h antes do pickup e outro até 12h antes, cada um uma só vez.
    private void checkReminders() {
        String raw = getSharedPreferences("hawk_store", MODE_PRIVATE).getString("hawk_orders", null);
        // "[]" has length 2 and "[{}]" has length 4, so a string under 5 characters holds no
        // usable order.
        if (raw == null || raw.length() < 5) return; // "[]" não conta
        android.content.SharedPreferences rm = getSharedPreferences("hawk_rem", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject e = arr.optJSONObject(i);
                if (e == null || !"agenda".equals(e.optString("kind"))) continue;
                long ts = e.optLong("ts", 0);
                // ts is in epoch milliseconds, as it is compared to currentTimeMillis.
                if (ts <= 0 || ts < now) continue; // só futuro
                // A missing id becomes the string "null" here, which the next line rejects.
                String key = String.valueOf(e.opt("id"));
                if (key == null || key.equals("null") || key.isEmpty()) continue;
                String rest = e.optString("rest", e.optString("name", "Bloco"));
                String pick = e.optString("pickup", "");
                double val = e.optDouble("value", 0);
                String tail = (val > 0 ? " · $" + val : "") + (pick.isEmpty() ? "" : " · " + pick);
                long rem = ts - now;
                // id da notificação derivado do hash da chave da ordem. Reminder ids run 100000..179999,
                // clear of the event ids (30000..49999) and the clock-based ids (0..99999); the 2 h
                // reminder takes the even id and the 12 h one the odd id after it.
                int id = 100000 + 2 * Math.floorMod(key.hashCode(), 40000);
                // Once inside 2 h, only the 2 h reminder fires. An order first seen under 2 h away
                // never gets the 12 h one.
                if (rem <= 2L * 3600000 && !rm.getBoolean("b_" + key, false)) {
                    rm.edit().putBoolean("b_" + key, true).apply();
                    postNotif(id, "Pickup em ~2h", rest + tail);
                } else if (rem > 2L * 3600000 && rem <= 12L * 3600000 && !rm.getBoolean("d_" + key, false)) {
                    rm.edit().putBoolean("d_" + key, true).apply();
                    postNotif(id + 1, "Bloco hoje", rest + tail);
                }
            }
        } catch (Exception ignored) {}
    }

    @Override public int onStartCommand(Intent i, int f, int s) {
        // Every start command reschedules the revive alarm.
        scheduleRevive(); // âncora: se o SO matar o processo, o AlarmManager dispara e revive
        return START_STICKY;
    }

    // Agenda o alarme de revive (BootReceiver) para daqui a POLL_MS; setExactAndAllowWhileIdle
    // dispara mesmo em doze.
    private void scheduleRevive() {
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            if (am == null) return;
            // The fixed request code 4242 with UPDATE_CURRENT keeps a single pending revive alarm,
            // and each call replaces it.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(this, 4242,
                new android.content.Intent(this, BootReceiver.class).setAction(REVIVE_ACTION),
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // Elapsed realtime ignores wall-clock changes. On API 31+, exact alarms may need
            // permission, and a refusal is swallowed silently.
            am.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                android.os.SystemClock.elapsedRealtime() + POLL_MS, pi);
        } catch (Exception ignored) {}
    }

    // swipe do app nos recentes: reinicia já o keep-alive e reagenda o revive.
    @Override public void onTaskRemoved(Intent rootIntent) {
        try {
            android.content.Intent k = new android.content.Intent(getApplicationContext(), KeepAliveService.class);
            // The system may refuse a background foreground-service start on API 31+. The revive
            // alarm below is still scheduled either way.
            getApplicationContext().startForegroundService(k);
        } catch (Exception ignored) {}
        scheduleRevive();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        running = false;
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        // reagenda o revive para o serviço voltar depois de destruído
        scheduleRevive();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }
}
