package norsavio.hym3.community.dialog;

import android.content.Context;
import android.os.Bundle;

import norsavio.hym3.community.R;

/**
 * 첫 권한 요청 전에 앱이 쓰는 권한을 안내하는 창. 닫히면 호출하는 쪽이 기본 권한을 요청한다.
 */
public class PermissonDialog extends CustomDialog {

    public PermissonDialog(Context context) {
        super(context, context.getResources().getString(R.string.dlg_permission_guide));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, which is where the buttons are found.
        CF_setSingleButtonText(getContext().getResources().getString(R.string.btn_ok));
    }
}
