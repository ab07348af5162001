package norsavio.hym3.community.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.StandIn;
import norsavio.hym3.community.dialog.PermissonDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_MainTest {

    static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dlgTextContent)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the launcher with the phone permission granted and lets the intro run out. */
    static Activity_Main startLoggedOut() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.dlg_need_agree_overlay), dialogText(overlay));
        overlay.findViewById(R.id.dlgBtnRight).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        return main;
    }

    @Test
    public void permissionGuideThenRetryThenSettings() {
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_Main main = controller.get();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof PermissonDialog);
        guide.findViewById(R.id.dlgBtnRight).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Refused: back on screen, the retry dialog explains why and asks again.
        controller.pause().resume();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.dlg_p_denied), dialogText(retry));
        retry.findViewById(R.id.dlgBtnRight).performClick();
        ShadowLooper.idleMainLooper();

        // Asked once already and no rationale: the app settings dialog leads to the system settings.
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.btn_setting), ((TextView) settings.findViewById(R.id.dlgBtnRight)).getText().toString());
        settings.findViewById(R.id.dlgBtnRight).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void loginRefusesEmptyOrMalformedInput() {
        Activity_Main main = startLoggedOut();
        main.findViewById(R.id.btnLogin).performClick();
        assertEquals(string(R.string.dlg_error_id), dialogText(ShadowDialog.getLatestDialog()));

        ((EditText) main.findViewById(R.id.edtId)).setText("user01");
        ((EditText) main.findViewById(R.id.edtPw)).setText("short");
        main.findViewById(R.id.btnLogin).performClick();
        assertEquals(string(R.string.dlg_error_pw), dialogText(ShadowDialog.getLatestDialog()));

        ((EditText) main.findViewById(R.id.edtId)).setText("no spaces");
        main.findViewById(R.id.btnLogin).performClick();
        assertEquals(string(R.string.dlg_error_id), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void findIdFindPwAndJoinOpenTheirPagesInTheWebView() {
        Activity_Main main = startLoggedOut();
        int[] buttons = {R.id.btnFindId, R.id.btnFindPw, R.id.btnJoin};
        String[] pages = {"find_id.php", "find_pw.php", "join.php"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Activity_WebView.class.getName(), intent.getComponent().getClassName());
            Activity_WebView webView = Robolectric.buildActivity(Activity_WebView.class, intent).setup().get();
            String loaded = shadowOf((android.webkit.WebView) webView.findViewById(R.id.webView)).getLastLoadedUrl();
            assertTrue(loaded, loaded.endsWith("/mobile/join/" + pages[i]));
        }
    }

    @Test
    public void loginShowsTheServersRefusalThenLogsInAndOpensTheMainScreen() {
        Activity_Main main = startLoggedOut();
        ((EditText) main.findViewById(R.id.edtId)).setText("doctor01");
        ((EditText) main.findViewById(R.id.edtPw)).setText("wrong123");
        main.findViewById(R.id.btnLogin).performClick();
        StandIn.until("refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dlgTextContent) != null
                && dialogText(ShadowDialog.getLatestDialog()).equals("아이디 또는 비밀번호가 일치하지 않습니다."));

        ((EditText) main.findViewById(R.id.edtPw)).setText("pass1234");
        main.findViewById(R.id.btnLogin).performClick();
        Intent[] next = new Intent[1];
        StandIn.until("main screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Activity_Contents.class.getName(), next[0].getComponent().getClassName());
        assertEquals(1, SharedPreferencesFunc.getUserNo(main));
        assertEquals("doctor", SharedPreferencesFunc.getUserLevel(main));
        assertEquals("pass1234", SharedPreferencesFunc.getUserPw(main));
        assertTrue(SharedPreferencesFunc.getJsonStrChatTime(main).contains("flagChat24"));
    }

    @Test
    public void savedLoginLogsInByItself() {
        SharedPreferencesFunc.setLogInInfo(RuntimeEnvironment.getApplication(), 2, "[]", "patient", "patient01", "pass1234",
                "박환자", "환자박", "", "", true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        Intent[] next = new Intent[1];
        StandIn.until("main screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Activity_Contents.class.getName(), next[0].getComponent().getClassName());
        assertEquals("patient01", ((EditText) main.findViewById(R.id.edtId)).getText().toString());
    }
}
