/*
 * Shows a TimePicker in 24-hour mode inside the shared dialog window; the left button closes
 * without reporting, and the right button passes the picker's hour and minute to the listener, if
 * one is set, then closes.
 */
package norsavio.hym3.community.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import norsavio.hym3.community.R;

/**
 * 24시간 스피너 시간 선택 다이얼로그. [확인]을 누르면 고른 시간을 알린다.
 */
public class CustomTimePickerDialog extends Dialog {

    public interface OnTimeSetEventListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    private TimePicker timePicker;
    private OnTimeSetEventListener listener;

    public CustomTimePickerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomDialog.setDialogWindow(this, R.layout.dialog_time_picker, true);

        timePicker = (TimePicker) findViewById(R.id.dlgTimePicker);
        // In 24-hour mode hours run 0 to 23.
        timePicker.setIs24HourView(true);

        findViewById(R.id.dlgBtnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.dlgBtnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // getHour and getMinute exist only from API 23, as do setHour and setMinute
                    // below.
                    listener.onTimeSet(timePicker.getHour(), timePicker.getMinute());
                }
                dismiss();
            }
        });
    }

    /**
     * Uses the picker found in onCreate, so it must be called after show().
     */
    public void CF_setTime(int hour, int minute) {
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
    }

    public void CE_setOnTimeSetEventListener(OnTimeSetEventListener listener) {
        this.listener = listener;
    }
}
