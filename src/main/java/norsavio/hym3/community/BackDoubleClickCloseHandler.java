/*
 * Closes the given activity when back is pressed twice within two seconds; any other press only
 * records its time and shows a short toast.
 */
package norsavio.hym3.community;

import android.app.Activity;
import android.widget.Toast;

/**
 * 뒤로 가기를 2초 안에 두 번 누르면 화면을 닫는다. 첫 번째는 안내만 띄운다.
 */
public class BackDoubleClickCloseHandler {
    private static final long INTERVAL_MS = 2000;

    private final Activity activity;
    private long lastPressedTime = 0;

    public BackDoubleClickCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void CF_onBackPressed() {
        long now = System.currentTimeMillis();
        // lastPressedTime starts at zero, so the very first press never closes.
        if (now - lastPressedTime <= INTERVAL_MS) {
            activity.finish();
            return;
        }
        lastPressedTime = now;
        Toast.makeText(activity, activity.getResources().getString(R.string.toast_back_finish), Toast.LENGTH_SHORT).show();
    }
}
