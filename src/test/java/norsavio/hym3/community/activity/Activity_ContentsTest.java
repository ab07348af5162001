package norsavio.hym3.community.activity;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_ContentsTest {

    @Test
    public void logoutLinkAsksThenLogsOutAndWipesTheChats() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.CF_insertChatData(db, 3, 1, "안녕하세요", "2026/12/12 am 10:00", 1, 0, new JSONArray().put(2),
                new JSONArray().put("patient01"), new JSONArray().put("patient"), new JSONArray().put("환자박"), false);

        Activity_Contents contents = Robolectric.buildActivity(Activity_Contents.class).setup().get();
        contents.onBackPressed(); // before the first page has loaded
        WebView webView = contents.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "hym://newPw?v=pass5678"));
        assertEquals("pass5678", SharedPreferencesFunc.getUserPw(contents));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "hym://logout");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(contents.getString(R.string.dlg_logout_2), Activity_MainTest.dialogText(confirm));
        confirm.findViewById(R.id.dlgBtnRight).performClick();

        StandIn.until("logout", contents::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(contents).getResultCode());
        assertTrue(shadowOf(contents).getResultIntent().getBooleanExtra("logOut", false));
        assertEquals("", SharedPreferencesFunc.getUserId(contents));
        db = helper.getReadableDatabase();
        assertEquals(0, helper.CF_getChatList(db, 1, true).length());
    }
}
