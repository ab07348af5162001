/*
 * Builds a titleless, transparent-backed dialog from dialog_custom and records how it closed in
 * flagCanceled. Content text given before show() is held in textContent and applied in onCreate;
 * text given later goes straight to the view. The button setters use views found in onCreate, so
 * they need onCreate to have run. setDialogWindow is shared with the other dialogs in this
 * package.
 */
package norsavio.hym3.community.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

/**
 * 앱 공통 알림/확인 다이얼로그. 본문과 버튼 하나 또는 두 개로 구성되며, 어느 버튼이든 누르면 닫힌다.
 * 왼쪽 버튼이나 뒤로 가기(CANCELED 모드)로 닫히면 CF_getCanceled()가 true, 오른쪽 또는 단일 버튼이면 false.
 * 호출하는 쪽은 show() 다음에 설정 함수를 부르므로, 설정은 이미 만들어진 뷰에 바로 반영한다.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    public enum BackMode {
        CANCELED,   // 뒤로 가기로 닫히며 취소로 처리
        NOTUSE      // 뒤로 가기 무시
    }

    private BackMode backMode = BackMode.CANCELED;
    /**
     * Starts true, so a dialog closed by any other means, such as the caller's dismiss(), reads as
     * canceled.
     */
    private boolean flagCanceled = true;
    private String textContent;

    private TextView textViewContent;
    private Button btnLeft;
    private Button btnRight;

    public CustomDialog(Context context) {
        this(context, null);
    }

    public CustomDialog(Context context, String content) {
        super(context);
        textContent = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before findViewById, since the views exist only after setContentView inside it.
        setDialogWindow(this, R.layout.dialog_custom, true);
        // Outside touches are ignored; only the buttons and, in CANCELED mode, back can close it.
        setCanceledOnTouchOutside(false);

        textViewContent = (TextView) findViewById(R.id.dlgTextContent);
        btnLeft = (Button) findViewById(R.id.dlgBtnLeft);
        btnRight = (Button) findViewById(R.id.dlgBtnRight);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        if (textContent != null) {
            textViewContent.setText(textContent);
        }
    }

    /**
     * 타이틀 없는 투명 배경 창에 layoutId를 띄운다. flagResize면 폭을 화면의 80%(태블릿 60%)로 맞춘다.
     */
    static void setDialogWindow(Dialog dialog, int layoutId, boolean flagResize) {
        // requestWindowFeature must come before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (flagResize) {
            int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
            // E.g. a 1080-pixel-wide phone gives 864 px; a 1600-pixel tablet gives 960 px.
            dialog.getWindow().setLayout((int) (width * (CommonFunction.CF_isTablet(dialog.getContext()) ? 0.6 : 0.8)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View view) {
        // Left means cancel; the right button, which is also the only button in single mode, means
        // confirm.
        flagCanceled = view == btnLeft;
        dismiss();
    }

    @Override
    public void onBackPressed() {
        // In NOTUSE mode back does nothing and the dialog stays open.
        if (backMode == BackMode.CANCELED) {
            flagCanceled = true;
            dismiss();
        }
    }

    public void CF_setBackKeyMode(BackMode mode) {
        backMode = mode;
    }

    public void CF_setTextContent(String content) {
        textContent = content;
        if (textViewContent != null) {
            textViewContent.setText(content);
        }
    }

    public void CF_setSingleButtonText(String text) {
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(text);
    }

    public void CF_setDoubleButtonText(String left, String right) {
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(left);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(right);
    }

    public boolean CF_getCanceled() {
        return flagCanceled;
    }
}
