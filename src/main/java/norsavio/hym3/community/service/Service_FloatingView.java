/*
 * Briefly shows a floating message view above other apps, optionally with a vibration, and puts
 * the service in the foreground with a notification. Each start command updates the view's text,
 * attaches the view only when it is not already attached, and posts a delayed check. The check
 * removes the view and stops the service only if no newer start command arrived within the display
 * time. flagShowing is shared by the start command, the delayed check and onDestroy to decide
 * whether removeView is needed.
 */
package norsavio.hym3.community.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.view.FloatingView;

public class Service_FloatingView extends Service {
    private FloatingView floatingView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;

    /**
     * True only after addView succeeded and until the view is removed.
     */
    private boolean flagShowing = false;

    private long lastSetTimeMilli; // 마지막 보여준 시간
    private final long showTimeMilli = 2500; // 보여줄 시간(밀리초)

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Service 객체 생성(생성, 소멸 각 1회)
    @Override
    public void onCreate() {
        super.onCreate();
        flagShowing = false;
        lastSetTimeMilli = 0;
        floatingView = new FloatingView(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Refreshed on every start, so a new message extends the display: starts at 0 and 1000 ms
        // post checks at 2500 and 3500; the first sees 1000 + 2500 > 2500 and does nothing, and
        // the second removes the view.
        lastSetTimeMilli = System.currentTimeMillis();

        // Check intent
        String name = "", text = "";
        // Defaults used when the intent or an extra is missing: empty texts, vibration on, not a
        // teacher.
        boolean flagVibration = true, flagIsTeacher = false;
        if(null != intent) {
            name = (intent.hasExtra("name")) ? intent.getExtras().getString("name") : "";
            text = (intent.hasExtra("text")) ? intent.getExtras().getString("text") : "";
            flagVibration = (intent.hasExtra("vibration")) ? intent.getExtras().getBoolean("vibration") : true;
            flagIsTeacher = (intent.hasExtra("flagTeacher")) ? intent.getExtras().getBoolean("flagTeacher") : false;
        }
        // Runs even when the view is already attached, so a newer message replaces the visible
        // text.
        floatingView.CF_setText(name, text, flagIsTeacher);

        // view show - if not showing it's showing
        if(!this.flagShowing) {
            int layoutParamsType = 0;
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app windows above other apps;
            // older versions use TYPE_TOAST.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26, Android 8.(Oreo)
                layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParamsType = WindowManager.LayoutParams.TYPE_TOAST;
            }

            if (layoutParamsType > 0) {
                // Not focusable and not touchable, so input passes through to whatever lies
                // beneath the overlay.
                mParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutParamsType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

                mParams.windowAnimations = android.R.style.Animation_Toast;
                mParams.gravity = Gravity.TOP;
                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                try {
                    mWindowManager.addView(floatingView, mParams); // 화면에 floatingView를 추가
                    this.flagShowing = true;
                }catch(WindowManager.BadTokenException e){
                    this.flagShowing = false;
                }

                // Runs even if addView failed, but only when the view was not already showing, so
                // repeated messages during one display do not vibrate again.
                if(flagVibration) { // 진동
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(300L); // 진동 시간 ms
                }
            }
        }

        // 일정 시간이 지나면 화면에서 안보이게 한다.
        Handler mHandler = new Handler();
        // The handler is bound to the thread that runs onStartCommand, so the check runs there
        // too, as do the other flagShowing accesses.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // removeView is reached only while the flag is set; the service stops either
                    // way, also when the view could not be added. Other failures are caught and
                    // logged.
                    if (lastSetTimeMilli + showTimeMilli <= System.currentTimeMillis()) {
                        if (flagShowing) {
                            mWindowManager.removeView(floatingView);
                        }
                        stopSelf();
                        flagShowing = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, showTimeMilli);

        // Show Notification
        this.showNotification("상담 메시지","화면 위 그리기", R.string.noti_channel_chat_id);

        // START_NOT_STICKY lets the system drop the service after a kill without recreating it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the view if the service is destroyed before the delayed check ran.
        try {
            if (flagShowing) {
                mWindowManager.removeView(floatingView);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private int getFloatingViewWidth() {
        int result = (int)(getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.8); // * 0.8
        if(CommonFunction.CF_isTablet(getApplicationContext()) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = (int) (getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.6); // * 0.6
        }
        return result;
    }

    // Notification -----------------------------------------------------------------------------------------------------
    private void showNotification(String title, String text, int notiId) {
        // From API 26 a channel id is required; notiId is the channel string's resource id, reused
        // here as the notification id for startForeground.
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26, Android 8.(Oreo)
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), getResources().getString(R.string.noti_channel_chat_id));
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        mBuilder.setWhen(System.currentTimeMillis());
        // Pattern alternates off and on: wait 500 ms, vibrate 100 ms, wait 500 ms, vibrate 100 ms.
        mBuilder.setVibrate(new long[]{500, 100, 500, 100});
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setTicker(getResources().getString(R.string.app_name));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        mBuilder.setContentText(text);
        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        // Foreground Service start
        startForeground(notiId, mBuilder.build());
    }
}
