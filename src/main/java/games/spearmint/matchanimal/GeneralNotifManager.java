/*
 * Schedules a one-shot local notification with AlarmManager and, when the alarm fires, posts it
 * from this receiver using a title, text and type read from shared preferences. scheduleNotif and
 * cancelNotif build the same broadcast PendingIntent, with request code 1 and the same explicit
 * intent, so a cancel matches the pending alarm and a new schedule replaces the earlier one. The
 * preference values must be written before the alarm fires. On API 26+ createNotifChannel must run
 * before a notification is posted, because the builder targets that channel.
 */
package games.spearmint.matchanimal;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

public class GeneralNotifManager extends BroadcastReceiver {

    public static void createNotifChannel(Context context) {
        // Channels only exist on Android 8.0+ (API 26), so guard before building one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        CharSequence name = "General notifications";
        String description = "General notifications";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(Constants.NOTIF_CHANNEL_GENERAL, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.MAGENTA);
        channel.enableVibration(true);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // getSystemService can return null here, so the channel is registered only when a manager
        // is available.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void cancelNotif(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 and an intent equal to the one in scheduleNotif make this PendingIntent
        // match the scheduled alarm, so cancel removes it.
        PendingIntent notificationIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, GeneralNotifManager.class), PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(notificationIntent);
    }

    public static void scheduleNotif(Context context, int delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent notificationIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, GeneralNotifManager.class), PendingIntent.FLAG_IMMUTABLE);
        // delay is in seconds, and 1000L makes the product a long so large delays don't overflow
        // int. For example, a delay of 3600 fires 3,600,000 ms after now. ELAPSED_REALTIME does
        // not wake the device, so the alarm is delivered once it is awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay * 1000L, notificationIntent);
    }

    /**
     * A type of 1 picks the level-up large icon and any other value picks the fortune-wheel icon.
     * Every notification uses id 1, so a new one replaces the one still shown.
     */
    private static void createNotif(Context context, int type, String text, String title) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.NOTIF_CHANNEL_GENERAL);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setAutoCancel(true);
        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        mBuilder.setSmallIcon(R.drawable.ic_stat);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                type == 1 ? R.drawable.notification_icon_level_up : R.drawable.notification_icon_fortune_wheel));
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Tapping the notification opens PlatformActivity.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, PlatformActivity.class), PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the same preferences file that PlatformActivity opens. If nothing was stored,
        // the title and text are empty and the type defaults to 1.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String title = preferences.getString("push_title", "");
        String text = preferences.getString("push_txt", "");
        int type = preferences.getInt("push_type", 1);
        createNotif(context, type, text, title);
    }
}
