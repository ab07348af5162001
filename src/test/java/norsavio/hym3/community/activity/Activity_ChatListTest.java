package norsavio.hym3.community.activity;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import norsavio.hym3.community.R;
import norsavio.hym3.community.StandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatListTest {

    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }


    static String rowText(ListView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void roomsArriveFromTheSocketAndSearchFindsThemByInitials() throws Exception {
        try (StandIn.Client admin = new StandIn.Client(4, "admin01")) {
            admin.send("{\"code\":\"NEW\",\"mn\":4,\"mi\":\"admin01\",\"omn\":1,\"omi\":\"doctor01\",\"msg\":\"회의 자료 확인 부탁드립니다\",\"smc\":1}");
            admin.awaitText("NEW_OK");
        }
        ScreensOpenTest.logIn("doctor", "");
        StandIn.socketService();
        Activity_ChatList chatList = Robolectric.buildActivity(Activity_ChatList.class).setup().windowFocusChanged(true).get();
        ListView list = chatList.findViewById(R.id.listView);
        StandIn.until("the room from INIT", () -> list.getAdapter().getCount() > 0);
        assertEquals("관리자최", rowText(list, 0, R.id.list_view_item_chat_textView_name));
        assertEquals("회의 자료 확인 부탁드립니다", rowText(list, 0, R.id.list_view_item_chat_textView_text));
        assertEquals("1", rowText(list, 0, R.id.list_view_item_chat_textView_count));

        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("ㄱㄹ");
        StandIn.until("search", () -> list.getAdapter().getCount() == 1);
        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("ㅎㅈ");
        StandIn.until("search", () -> list.getAdapter().getCount() == 0);
        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("");
        StandIn.until("all rooms", () -> list.getAdapter().getCount() == 1);

        // Long press: pin the room on top, then leave it.
        rowText(list, 0, R.id.list_view_item_chat_textView_name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems)).getChildAt(0).performClick();
        StandIn.until("pinned", () -> {
            rowText(list, 0, R.id.list_view_item_chat_textView_name);
            return list.getChildAt(0).findViewById(R.id.imgFixPos).getVisibility() == android.view.View.VISIBLE;
        });
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems)).getChildAt(1).performClick();
        StandIn.pass(100);
        assertEquals(chatList.getString(R.string.dlg_chatroom_out), Activity_MainTest.dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgBtnRight).performClick();
        StandIn.until("left", () -> list.getAdapter().getCount() == 0);
    }
}
