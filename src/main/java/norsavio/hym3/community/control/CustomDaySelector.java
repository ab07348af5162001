/*
 * Builds a row of seven equal-width day labels, Monday through Sunday, and keeps the chosen days
 * as one bitmask; tapping a label toggles its bit and repaints every label from the new mask.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 요일 7개를 켜고 끄는 선택 컨트롤. 월요일부터 보여 주며, 값은 일=1, 월=2, 화=4, 수=8, 목=16, 금=32, 토=64 비트의 합.
 */
public class CustomDaySelector extends LinearLayout {

  private static final String[] DAY_NAMES = {"월", "화", "수", "목", "금", "토", "일"};
  /**
   * Parallel to DAY_NAMES: Sunday's bit 1 comes last because the row starts on Monday.
   */
  private static final int[] DAY_BITS = {2, 4, 8, 16, 32, 64, 1};

  private int daySelectedBitValue = 0;

  public CustomDaySelector(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    for (int i = 0; i < DAY_NAMES.length; i++) {
      final int bit = DAY_BITS[i];
      TextView day = new TextView(context);
      day.setText(DAY_NAMES[i]);
      day.setGravity(Gravity.CENTER);
      day.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // XOR flips only this day's bit; e.g. mask 6 (Mon, Tue) tapped on Tue gives 6 ^ 4 = 2.
          CF_setDaySelected(daySelectedBitValue ^ bit);
        }
      });
      // Width 0 with weight 1 splits the row evenly among the seven labels.
      addView(day, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }
    // Paints every label in its unselected colours before any value is set.
    CF_setDaySelected(0);
  }

  public int CF_getDaySelectedBitValue() {
    return daySelectedBitValue;
  }

  public void CF_setDaySelected(int bitValue) {
    daySelectedBitValue = bitValue;
    for (int i = 0; i < DAY_BITS.length; i++) {
      boolean selected = (bitValue & DAY_BITS[i]) == DAY_BITS[i];
      TextView day = (TextView) getChildAt(i);
      day.setSelected(selected);
      day.setBackgroundColor(selected ? Color.rgb(63, 81, 181) : Color.rgb(238, 238, 238));
      day.setTextColor(selected ? Color.WHITE : Color.rgb(97, 97, 97));
    }
  }
}
