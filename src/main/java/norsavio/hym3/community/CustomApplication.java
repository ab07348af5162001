/*
 * Keeps a process-wide flag telling whether an activity of this app is in the foreground, and
 * creates the app's notification channels at startup. onCreate clears the flag, registers this
 * object for activity lifecycle callbacks, then builds the channels. From then on, every resume
 * sets the flag and a pause of an activity in this package clears it. CommonFunction reads the
 * flag through isActivityVisible to decide whether the app is in the background. Only the resume
 * and pause callbacks do anything; the others are empty.
 */
package norsavio.hym3.community;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * Static, so it can be read without an application instance; it stays false until the first
     * resume.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        activityVisible = false;
        // Registering here means every activity, including the first, reports its resume and pause
        // to this object.
        registerActivityLifecycleCallbacks(this);
        createNotificationChannel();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // When one activity replaces another, the old one pauses before the new one resumes. The
        // flag therefore ends true while the app stays in front, and stays false only when no
        // activity resumes afterwards.
        if(activity.getPackageName().equals(getPackageName()))
            activityVisible = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityVisible = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Channels exist only on API 26 and later, so older devices get none. Four channels are built
     * with the same light, vibration and lock-screen settings and differ only in id, name and
     * importance, which come from string resources.
     */
    private void createNotificationChannel()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chatChannel = new NotificationChannel(getResources().getString(R.string.noti_channel_chat_id),
                    getResources().getString(R.string.noti_channel_chat_name), NotificationManager.IMPORTANCE_DEFAULT);
            chatChannel.setDescription(getResources().getString(R.string.noti_channel_chat_name));
            chatChannel.enableLights(true);
            chatChannel.setLightColor(Color.BLUE);
            chatChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with off: wait
            // 500, vibrate 100, wait 500, vibrate 100.
            chatChannel.setVibrationPattern(new long[]{500, 100, 500, 100});
            // Private visibility shows the notification on a secure lock screen but hides its
            // content.
            chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(chatChannel);

            NotificationChannel chatChannel2 = new NotificationChannel(getResources().getString(R.string.noti_channel_chat_2_id),
                    getResources().getString(R.string.noti_channel_chat_2_name), Build.VERSION.SDK_INT == 25 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            chatChannel2.setDescription(getResources().getString(R.string.noti_channel_chat_2_name));
            chatChannel2.enableLights(true);
            chatChannel2.setLightColor(Color.BLUE);
            chatChannel2.enableVibration(true);
            chatChannel2.setVibrationPattern(new long[]{500, 100, 500, 100});
            chatChannel2.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(chatChannel2);

            NotificationChannel boardChannel = new NotificationChannel(getResources().getString(R.string.noti_channel_board_id),
                    getResources().getString(R.string.noti_channel_board_name), NotificationManager.IMPORTANCE_DEFAULT);
            boardChannel.setDescription(getResources().getString(R.string.noti_channel_board_name));
            boardChannel.enableLights(true);
            boardChannel.setLightColor(Color.BLUE);
            boardChannel.enableVibration(true);
            boardChannel.setVibrationPattern(new long[]{500, 100, 500, 100});
            boardChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(boardChannel);

            NotificationChannel defaultChannel = new NotificationChannel(getResources().getString(R.string.noti_channel_default_id),
                    getResources().getString(R.string.noti_channel_default_name), NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setDescription(getResources().getString(R.string.noti_channel_default_name));
            defaultChannel.enableLights(true);
            defaultChannel.setLightColor(Color.BLUE);
            defaultChannel.enableVibration(true);
            defaultChannel.setVibrationPattern(new long[]{500, 100, 500, 100});
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(defaultChannel);
        }
    }
}
