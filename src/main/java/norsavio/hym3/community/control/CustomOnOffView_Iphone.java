/*
 * Draws a rounded track with a white knob and toggles on tap. The on/off state changes at once,
 * and with fireEvent set the listener is told before any animation; only the knob position, 0 to
 * 1, animates over 200 ms, while the track colour follows the new state immediately.
 */
package norsavio.hym3.community.control;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import norsavio.hym3.community.event.OnChangedCheckedStateEventListener;

/**
 * 켜짐/꺼짐 스위치. 누르면 상태가 바뀌고 리스너에 알린다. 켜지면 초록 바탕에 손잡이가 오른쪽, 꺼지면 회색 바탕에 왼쪽.
 */
public class CustomOnOffView_Iphone extends View implements View.OnClickListener {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean flagIsOn = false;
  /** 0 = 손잡이 왼쪽(꺼짐), 1 = 오른쪽(켜짐) */
  private float position = 0;
  private OnChangedCheckedStateEventListener listener;

  public CustomOnOffView_Iphone(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(true);
    setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Taps always notify the listener.
    CF_setOnOff(!flagIsOn, true);
  }

  public void CE_setONChangedCheckedStateEventListener(OnChangedCheckedStateEventListener listener) {
    this.listener = listener;
  }

  public void CF_setOnOff(boolean on, boolean fireEvent) {
    setState(on, fireEvent);
    // Starts from the knob's current position, so reversing mid-slide continues from where it is.
    ValueAnimator animator = ValueAnimator.ofFloat(position, on ? 1 : 0);
    animator.setDuration(200);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        position = (float) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.start();
  }

  public void CF_setOnOffNoAnim(boolean on, boolean fireEvent) {
    setState(on, fireEvent);
    position = on ? 1 : 0;
    invalidate();
  }

  /**
   * Overload that never fires the listener.
   */
  public void CF_setOnOffNoAnim(boolean on) {
    CF_setOnOffNoAnim(on, false);
  }

  public boolean CF_getFlagIsOn() {
    return flagIsOn;
  }

  private void setState(boolean on, boolean fireEvent) {
    flagIsOn = on;
    if (fireEvent && listener != null) {
      listener.onCheck(on);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float height = getHeight();
    float radius = height / 2;
    paint.setColor(flagIsOn ? Color.rgb(76, 217, 100) : Color.rgb(204, 204, 204));
    canvas.drawRoundRect(0, 0, getWidth(), height, radius, radius, paint);
    paint.setColor(Color.WHITE);
    // The knob centre runs from radius to width minus radius; e.g. width 100, height 40: x = 20 +
    // position × 60, so 20 when off and 80 when on, drawn 3 px smaller than the track's
    // half-height.
    canvas.drawCircle(radius + position * (getWidth() - height), radius, radius - 3, paint);
  }
}
