/*
 * Base for the community activities. onCreate calls setInit and then setUIControl, and onResume
 * finishes the activity when the stored kill-app flag is set. It also holds one loading dialog and
 * an error-dialog helper for subclasses.
 */
package norsavio.hym3.community.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.dialog.ImageProgressDialog;

/**
 * <PRE>
 * 1. ClassName  : Activity_Default
 * 2. FileName  : Activity_Default.java
 * 3. Package  : norsavio.hym3.community.activity
 * 4. Comment  : 커뮤니티의 각 액티비티에 들어가는 기본 구성(로딩다이얼로그 설정)이 모두 포함
 * </PRE>
 */

public abstract class Activity_Default extends AppCompatActivity {

    private ImageProgressDialog progressDialog;     // 로딩다이얼로그

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses get setInit before setUIControl, both after super.onCreate and before any
        // subclass code that follows its own super call.
        setInit();
        setUIControl();
    }

    // 어플종료조건 체크
    @Override
    protected void onResume() {
        super.onResume();

        // finish is only requested here; subclass onResume code after super.onResume still runs.
        if (SharedPreferencesFunc.getKillAppInfo(this)) {
            finish();
        }
    }

    public abstract void setInit();
    public abstract void setUIControl();

    /* ----- 로딩다이얼로그 설정 함수 ----- */
    protected void showProgressDialog() {
        showProgressDialog(getResources().getString(R.string.dlg_wait));
    }

    protected void showProgressDialog(String title) {
        // The dialog is created on first show and reused until dismissed, after which it is set to
        // null and the next show builds a new one.
        if (progressDialog == null) {
            progressDialog = new ImageProgressDialog(this);
        }

        progressDialog.CF_setText(title);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Dismissal only happens while the dialog is showing; a dialog that was created but is not
        // on screen is kept for the next show.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 오류 발생 다이얼로그 설정(오류메시지 전달, 닫으면 종료되는 커스텀 다이얼로그 또는 커스텀 알림 다이얼로그 설정)
    protected void showDlgOfHttpError(String errorMsg, boolean toastType) {

        dismissProgressDialog();

        // true gives a dialog that closes the activity when dismissed; false gives an alert and
        // the activity stays open.
        if (toastType) {

            CustomDialog dialog = new CustomDialog(this);
            dialog.show();
            dialog.CF_setTextContent(errorMsg);
            dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            CommonFunction.CF_showCustomAlertDialog(this, errorMsg);
        }
    }
}
