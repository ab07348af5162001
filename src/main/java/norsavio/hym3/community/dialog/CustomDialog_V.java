/*
 * Shows a titled list dialog with one TextView per item, rebuilt on each CF_setItem call after
 * clearing earlier items. Tapping an item stores its index and clears flagCanceled; the close
 * button and the back key in CANCELED mode leave it canceled. CF_setItem and
 * CF_setCloseBtnTextColor use views found in onCreate, so the dialog must be shown first.
 */
package norsavio.hym3.community.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

/**
 * 항목을 세로로 나열하고 아래에 닫기 버튼이 있는 선택 다이얼로그. 항목을 누르면 그 순번을 기억하고 닫힌다.
 */
public class CustomDialog_V extends Dialog {

    public enum BackMode {
        CANCELED,
        NOTUSE
    }

    private BackMode backMode = BackMode.CANCELED;
    private boolean flagCanceled = true;
    /**
     * -1 until an item is tapped; meaningful only when CF_getCanceled() is false.
     */
    private int selectedIndex = -1;

    private TextView textViewTitle;
    private LinearLayout layoutItems;
    private Button btnClose;

    public CustomDialog_V(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomDialog.setDialogWindow(this, R.layout.dialog_custom_v, true);

        textViewTitle = (TextView) findViewById(R.id.dlgTextTitle);
        layoutItems = (LinearLayout) findViewById(R.id.dlgLayoutItems);
        btnClose = (Button) findViewById(R.id.dlgBtnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close counts as cancel and leaves selectedIndex as it was.
                flagCanceled = true;
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (backMode == BackMode.CANCELED) {
            flagCanceled = true;
            dismiss();
        }
    }

    public void CF_setBackKeyMode(BackMode mode) {
        backMode = mode;
    }

    public void CF_setCloseBtnTextColor(int color) {
        btnClose.setTextColor(color);
    }

    /**
     * The three lists are read by the same index, so textColors and bgDrawableResIds need at least
     * as many entries as items; colours are colour values and backgrounds are drawable resource
     * IDs.
     */
    public void CF_setItem(String title, ArrayList<String> items, ArrayList<Integer> textColors, ArrayList<Integer> bgDrawableResIds) {
        textViewTitle.setText(title);
        layoutItems.removeAllViews();
        // 16 dp padding on every side, converted to pixels for this screen.
        int padding = CommonFunction.CF_convertDipToPixel(getContext(), 16);
        for (int i = 0; i < items.size(); i++) {
            // A final copy so each listener keeps its own position; e.g. the third item stores 2.
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(items.get(i));
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            item.setTextColor(textColors.get(i));
            item.setBackgroundResource(bgDrawableResIds.get(i));
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = index;
                    flagCanceled = false;
                    dismiss();
                }
            });
            layoutItems.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public boolean CF_getCanceled() {
        return flagCanceled;
    }

    public int CF_getSelectedItemIndex() {
        return selectedIndex;
    }
}
