/*
 * Keeps one birthday (epoch millis and a name) in the private "birthday" preferences. It also
 * keeps a one-shot wake-up alarm set for 09:00 on that month and day, this year or the next. When
 * the alarm broadcast arrives, or catchUp is called, it posts the greeting if today is the day and
 * the greeting has not yet been shown this year. It then arms the alarm again. save and catchUp
 * both end in arm, so the alarm always follows the stored data, and the stored "shown" year keeps
 * the greeting to once a year.
 */
package ir.caltaro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Map;

/** Keeps the birthday, arms its yearly reminder and receives it, and posts the greeting. */
public class Birthday extends BroadcastReceiver {

    /**
     * The alarm's broadcast takes the same path as catchUp: greet if due, then arm next year's
     * alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        catchUp(context);
    }

    static void save(Context context, long millis, String name) {
        // clear also drops "shown", so saving again lets the greeting appear again this year. A
        // millis of 0 leaves nothing stored, so arm cancels the alarm.
        SharedPreferences.Editor edit = prefs(context).edit().clear();
        if (millis != 0) {
            edit.putLong("time", millis).putString("name", name);
        }
        edit.commit();
        arm(context);
    }

    static String info(Context context) {
        SharedPreferences prefs = prefs(context);
        // Returns "{}" when no birthday is stored, otherwise an object with the "time" and "name"
        // keys.
        return prefs.contains("time") ? new JSONObject(Map.of("time", prefs.getLong("time", 0),
                "name", prefs.getString("name", ""))).toString() : "{}";
    }

    static boolean allowed(Context context) {
        // Below API 33 no runtime permission exists for notifications. Both paths also need
        // notifications to be enabled for the app.
        return (Build.VERSION.SDK_INT < 33 || granted(context))
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void askPermission(Activity activity) {
        // If the permission is already granted, or not needed, only the system settings screen can
        // turn notifications back on.
        if (Build.VERSION.SDK_INT >= 33 && !granted(activity)) {
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
    }

    static void notify(Context context, boolean real) {
        String app = context.getString(R.string.app_name);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel must exist before posting on these APIs. Creating it again with the same id
        // makes no duplicate.
        manager.createNotificationChannel(new NotificationChannel("birthday", app, NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 1 means a new greeting replaces any earlier one. Tapping it opens
        // MainActivity.
        manager.notify(1, new Notification.Builder(context, "birthday").setSmallIcon(R.drawable.ic_notif_cake)
                .setContentTitle(app).setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setContentText("\u062a\u0648\u0644\u062f\u062a \u0645\u0628\u0627\u0631\u06a9 " + prefs(context).getString("name", ""))
                .build());
        // A test notification (real false) leaves "shown" untouched, so it never suppresses the
        // real greeting.
        if (real) {
            prefs(context).edit().putInt("shown", Calendar.getInstance().get(Calendar.YEAR)).commit();
        }
    }

    /** Shows a missed greeting of today and arms the reminder again. */
    static void catchUp(Context context) {
        Calendar now = Calendar.getInstance();
        Calendar day = day(context, now);
        // day is placed in the current year, so equal DAY_OF_YEAR means the same month and day, at
        // any hour. Because Calendar is lenient, a Feb 29 birthday falls on Mar 1 in other years.
        if (day != null && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                && prefs(context).getInt("shown", 0) != now.get(Calendar.YEAR)) {
            notify(context, true);
        }
        arm(context);
    }

    private static void arm(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The same request code and Intent give an equal PendingIntent, so each set replaces the
        // previous alarm and cancel reaches it.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 0, new Intent(context, Birthday.class),
                PendingIntent.FLAG_IMMUTABLE);
        Calendar now = Calendar.getInstance();
        Calendar next = day(context, now);
        if (next == null) {
            alarms.cancel(reminder);
            return;
        }
        // Example: a birthday today, checked at 10:00, moves to next year at 09:00. The same check
        // at 08:00 keeps today at 09:00.
        if (!next.after(now)) {
            next.add(Calendar.YEAR, 1);
        }
        // set is one-shot and may be delivered inexactly on API 19 and later, so the next alarm
        // comes only from the re-arming in catchUp.
        alarms.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), reminder);
    }

    private static Calendar day(Context context, Calendar now) {
        if (!prefs(context).contains("time")) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(prefs(context).getLong("time", 0));
        // Only the stored month and day survive, read in the device time zone. MILLISECOND is not
        // reset by this set, so it keeps the stored value.
        day.set(now.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
        return day;
    }

    private static boolean granted(Context context) {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("birthday", Context.MODE_PRIVATE);
    }
}
