/*
 * A loading dialog sized by its own layout, since setDialogWindow is called without resizing. Its
 * text lives in a field so CF_setText works both before onCreate and after it.
 */
package norsavio.hym3.community.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import norsavio.hym3.community.R;

/**
 * 통신 중에 띄우는 로딩 다이얼로그. 닫을 수 없고, 글은 show() 전에 정해져 onCreate에서 표시된다.
 */
public class ImageProgressDialog extends Dialog {

    private String text = "";
    private TextView textView;

    public ImageProgressDialog(Context context) {
        super(context);
        // The back key cannot close it; code must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomDialog.setDialogWindow(this, R.layout.dialog_image_progress, false);
        textView = (TextView) findViewById(R.id.dlgTextProgress);
        textView.setText(text);
    }

    public void CF_setText(String text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
