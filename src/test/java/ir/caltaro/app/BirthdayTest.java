/*
 * Checks, through the bridge and Robolectric's shadow managers, that saving a birthday stores it
 * and arms the alarm. It also covers asking for the notification permission and the greeting
 * posted on resume and by the alarm.
 */
package ir.caltaro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.shadows.*;

public class BirthdayTest extends AppTest {
    ShadowNotificationManager notes;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        start(null);
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void savesBirthdayAndArmsReminder() throws Exception {
        // The name has two leading spaces and 40 letters, yet 30 letters come back. The test thus
        // expects the bridge to trim the name and cut it to 30 characters.
        bridge.scheduleBday("946684800000", "  " + "n".repeat(40));
        JSONObject info = new JSONObject(bridge.bdayInfo());
        assertEquals(946684800000L, info.getLong("time"));
        assertEquals("n".repeat(30), info.getString("name"));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void unreadableTimeSavesNothing() {
        // A non-numeric time must store nothing and set no alarm.
        bridge.scheduleBday("soon", "Sara");
        assertEquals("{}", bridge.bdayInfo());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void testNotificationNeedsPermission() {
        // The first call, without permission, should only request POST_NOTIFICATIONS. After the
        // grant, the next call posts with the cake icon.
        bridge.testBday();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.testBday();
        assertEquals(R.drawable.ic_notif_cake, notes.getAllNotifications().get(0).getSmallIcon().getResId());
    }

    @Test
    public void resumeOnBirthdayGreetsOnce() {
        // Saving the current time makes today the birthday. The first resume greets. After
        // cancelAll, a second resume posts nothing, because the shown year is already recorded.
        bridge.scheduleBday(String.valueOf(System.currentTimeMillis()), "Sara");
        run.pause().resume();
        assertEquals(1, notes.size());
        app.getSystemService(NotificationManager.class).cancelAll();
        run.pause().resume();
        assertEquals(0, notes.size());
    }

    @Test
    public void reminderGreets() {
        bridge.scheduleBday(String.valueOf(System.currentTimeMillis()), "Sara");
        // Firing the alarm queues the broadcast, and idling the main looper delivers it to
        // Birthday.onReceive before the text is checked.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notes.getAllNotifications().get(0).extras.getString("android.text").endsWith("Sara"));
    }
}
