/*
 * Wraps a ViewPager so that paging can be switched off with a flag, and reports a tap when the
 * pointer goes down and up at almost the same spot. The flag gates both intercepting and handling
 * touches. dispatchTouchEvent runs its tap check on every event before passing it on, so taps are
 * reported whether or not paging is on.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomImageViewPager extends ViewPager {
    public CustomImageViewPager(Context context) {
        super(context);
    }

    public CustomImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    boolean flag_enabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (flag_enabled) {
            // When paging is on, any exception the base class throws while deciding to intercept
            // is swallowed, and the method falls through to return false, which leaves the touch
            // with the child.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception ex) {

            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (flag_enabled)
            return super.onTouchEvent(ev);

        return false;
    }

    PointF pointF_downGesture = new PointF();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The down point is kept between calls so that the matching up event can measure how far
        // the pointer moved.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            pointF_downGesture.set(ev.getX(), ev.getY());
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float ox = pointF_downGesture.x;
            float oy = pointF_downGesture.y;
            // For example, down at (10, 10) and up at (11, 11.5) gives 1 and 1.5, which counts as
            // a tap; up at (10, 12) gives a vertical 2, which fails the strict check.
            float sx = Math.abs(ox - ev.getX());
            float sy = Math.abs(oy - ev.getY());

            // treat as a click only when the pointer barely moved on both axes
            if (sx < 2 && sy < 2) {
                if(onClickedEventListener != null)
                    onClickedEventListener.onClickedEventListener();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean isEnabled() {
        // Returns only the paging flag that CF_setEnabled sets.
        return flag_enabled;
    }

    public void CF_setEnabled(boolean flag) {
        this.flag_enabled = flag;
    }

    //CJ_Event
    public interface OnClickedEventListener {
        void onClickedEventListener();
    }

    private OnClickedEventListener onClickedEventListener;
    public void CE_setOnClickedListener(OnClickedEventListener eventListener) {
        this.onClickedEventListener = eventListener;
    }
}
