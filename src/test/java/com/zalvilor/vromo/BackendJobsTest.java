package com.zalvilor.vromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** Jobs 2 to 4: the poll cycle against the backend stand-in (hawk.backend points at 127.0.0.1:18089). */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * Gives each test a fresh data file, removed when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences store = app.getSharedPreferences("hawk_store", Context.MODE_PRIVATE);
    private File data;
    private BackendStub backend;

    /**
     * The file holds "{}" before the stub starts, so a request that comes early still parses.
     */
    @Before public void startBackend() throws Exception {
        data = tmp.newFile("backend.json");
        serve("{}");
        backend = new BackendStub(18089, data);
    }

    /**
     * Runs after failures too, freeing port 18089 for the next test's stub.
     */
    @After public void stopBackend() { backend.stop(); }

    /**
     * The stub rereads the file on each request, so a new serve takes effect on the next poll with
     * no restart.
     */
    private void serve(String json) throws Exception { Files.write(data.toPath(), json.getBytes("UTF-8")); }

    /** Active notifications as id → "title: text"; clears them for the next step. */
    private Map<Integer, String> posted() {
        // TreeMap keeps ids in ascending order, so the map's toString is stable for the
        // exact-string check in the events test.
        Map<Integer, String> m = new TreeMap<>();
        for (StatusBarNotification sb : nm.getActiveNotifications()) {
            Notification n = sb.getNotification();
            m.put(sb.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        nm.cancelAll();
        return m;
    }

    /**
     * Runs a no-argument private step on the test thread, so its notifications and preference
     * writes are done when call returns; exceptions inside come wrapped in
     * InvocationTargetException.
     */
    private static void call(KeepAliveService s, String step) throws Exception {
        Method m = KeepAliveService.class.getDeclaredMethod(step);
        m.setAccessible(true);
        m.invoke(s);
    }

    /**
     * Event ids map to notification ids: 7 gives 30007, and 20008 gives 30008 too, so the id is
     * not simply 30000 plus the event id. The wait ends as soon as 30008 appears or after 20 s.
     */
    @Test public void firstCycleShowsAnnouncementAndAcceptedBlocks() throws Exception {
        serve("{\"announce\": {\"hawkbots\": {\"id\": 5, \"title\": \"Novidade\", \"text\": \"Versão 2\"}},"
                + " \"events\": {\"session-0001\": [{\"id\": 7, \"type\": \"acc\", \"value\": 42, \"rest\": \"Loja A\"},"
                + " {\"id\": 20008, \"type\": \"acc\", \"value\": 30, \"rest\": \"Loja B\"}]}}");
        // The session must be stored before create, since the cycle reads it when it polls events.
        store.edit().putString("hawk_session", "session-0001").commit();
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create();
        for (long end = System.currentTimeMillis() + 20000; shadowOf(nm).getNotification(30008) == null
                && System.currentTimeMillis() < end; ) Thread.sleep(200); // first cycle after 8 s
        Notification ann = shadowOf(nm).getNotification(7777);
        assertEquals(MainActivity.class.getName(),
                shadowOf(ann.contentIntent).getSavedIntent().getComponent().getClassName());
        Map<Integer, String> m = posted();
        c.destroy();
        assertEquals("Novidade: Versão 2", m.get(7777));
        assertEquals("Bloco aceito: Loja A · $42", m.get(30007));
        assertEquals("Bloco aceito: Loja B · $30", m.get(30008));
    }

    /**
     * Same id twice posts once; a new id posts again; id 0 or no id posts nothing.
     */
    @Test public void announcementShowsOncePerId() throws Exception {
        // get() without create() skips onCreate, so no background cycle races with the reflective
        // calls.
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class).get();
        serve("{\"announce\": {\"hawkbots\": {\"id\": 5, \"title\": \"A\", \"text\": \"a\"}}}");
        call(s, "pollAnnounce");
        assertEquals("A: a", posted().get(7777));
        call(s, "pollAnnounce");
        assertEquals(0, posted().size());
        serve("{\"announce\": {\"hawkbots\": {\"id\": 6, \"title\": \"B\", \"text\": \"b\"}}}");
        call(s, "pollAnnounce");
        assertEquals("B: b", posted().get(7777));
        for (String a : new String[]{"{\"id\": 0, \"title\": \"C\"}", "{\"title\": \"D\"}"}) {
            serve("{\"announce\": {\"hawkbots\": " + a + "}}");
            call(s, "pollAnnounce");
            assertEquals(0, posted().size());
        }
    }

    /**
     * The cursor botev_id is the highest event id seen, including types not shown.
     */
    @Test public void eventsMoveTheCursorAndOnlyAccIsShown() throws Exception {
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class).get();
        SharedPreferences rem = app.getSharedPreferences("hawk_rem", Context.MODE_PRIVATE);
        String events = "{\"id\": 1, \"type\": \"acc\", \"value\": 42.0, \"rest\": \"A\"},"
                + " {\"id\": 2, \"type\": \"acc\", \"value\": 42.5, \"rest\": \"B\"},"
                + " {\"id\": 3, \"type\": \"acc\", \"value\": 0, \"rest\": \"C\"}, {\"id\": 4, \"type\": \"seen\"}";
        serve("{\"events\": {\"short77\": [" + events + "], \"session-0001\": [" + events + "]}}");
        store.edit().putString("hawk_session", "short77").commit();
        // Even though the stub holds events for short77, this session gives no notification and no
        // cursor move.
        call(s, "checkBotEvents");
        assertEquals(0, posted().size());
        assertEquals(0, rem.getLong("botev_id", 0));

        store.edit().putString("hawk_session", "session-0001").commit();
        call(s, "checkBotEvents");
        Map<Integer, String> m = posted();
        assertEquals(3, m.size());
        assertEquals("Bloco aceito: A · $42", m.get(30001));
        // A whole value prints without decimals ($42), a fractional one keeps them ($42.5), and a
        // zero or missing value drops the "· $" part.
        assertEquals("Bloco aceito: B · $42.5", m.get(30002));
        assertEquals("Bloco aceito: C", m.get(30003));
        assertEquals(4, rem.getLong("botev_id", 0));

        // With the cursor at 4 only the new event 5 comes back, so earlier events are not posted
        // again.
        serve("{\"events\": {\"session-0001\": [" + events + ", {\"id\": 5, \"type\": \"acc\", \"rest\": \"E\"}]}}");
        call(s, "checkBotEvents");
        assertEquals("{30005=Bloco aceito: E}", posted().toString());
        assertEquals(5, rem.getLong("botev_id", 0));

        // A session the stub does not know gets a 401; nothing is posted and the cursor stays at
        // 5.
        store.edit().putString("hawk_session", "session-9999").commit();
        call(s, "checkBotEvents");
        assertEquals(0, posted().size());
        assertEquals(5, rem.getLong("botev_id", 0));
    }

    /**
     * Of five orders only o1 (1 h ahead, pickup notice) and o2 (6 h ahead, day notice) post: o3 is
     * past, o4 is not agenda and the last has no id. The second call posts nothing, so each
     * reminder fires once per order.
     */
    @Test public void agendaRemindersFireOncePerOrder() throws Exception {
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class).get();
        long now = System.currentTimeMillis(), h = 3600000;
        store.edit().putString("hawk_orders", "["
                + "{\"id\": \"o1\", \"kind\": \"agenda\", \"ts\": " + (now + h) + ", \"rest\": \"R1\"},"
                + "{\"id\": \"o2\", \"kind\": \"agenda\", \"ts\": " + (now + 6 * h) + ", \"rest\": \"R2\"},"
                + "{\"id\": \"o3\", \"kind\": \"agenda\", \"ts\": " + (now - h) + ", \"rest\": \"R3\"},"
                + "{\"id\": \"o4\", \"kind\": \"gig\", \"ts\": " + (now + h) + ", \"rest\": \"R4\"},"
                + "{\"kind\": \"agenda\", \"ts\": " + (now + h) + ", \"rest\": \"R5\"}]").commit();
        call(s, "checkReminders");
        Map<Integer, String> m = posted();
        assertEquals(2, m.size());
        // floorMod keeps the id non-negative for negative hash codes; doubling plus 0 or 1 gives
        // each order separate ids for its pickup and day reminders, between 100000 and 179999.
        assertEquals("Pickup em ~2h: R1", m.get(100000 + 2 * Math.floorMod("o1".hashCode(), 40000)));
        assertEquals("Bloco hoje: R2", m.get(100001 + 2 * Math.floorMod("o2".hashCode(), 40000)));
        call(s, "checkReminders");
        assertEquals(0, posted().size());
    }
}
