/*
 * Drives the chat list end to end against the socket server. Two members open rooms with the
 * doctor through raw socket clients, then the doctor logs in. The list, filled from the server's
 * INIT answer, is then checked for names, last messages and counts, for search by initial
 * consonants, for pinning through the long-press menu and for leaving a room. Rows arrive
 * asynchronously from the socket service, so every check waits through StandIn.until.
 */
package norsavio.hym3.community.activity;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.StandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatListTest {

    /**
     * Runs after each test, so the services a test bound are destroyed and their sockets closed
     * before the next test starts.
     */
    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }


    /**
     * A ListView creates row views only during layout. Measuring and laying it out at 1080 by 1920
     * first makes getChildAt(row) return the row's current view. Callers also use it just before a
     * long press, so that getChildAt(0) exists and shows the latest adapter data.
     */
    static String rowText(ListView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void roomsArriveFromTheSocketAndSearchFindsThemByInitials() throws Exception {
        // Each client disconnects once its NEW_OK arrives, leaving its room on the server for the
        // doctor's INIT.
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            patient.send("{\"code\":\"NEW\",\"mn\":2,\"mi\":\"patient01\",\"omn\":1,\"omi\":\"doctor01\",\"msg\":\"예약 변경 문의드립니다\",\"smc\":2}");
            patient.awaitText("NEW_OK");
        }
        try (StandIn.Client admin = new StandIn.Client(4, "admin01")) {
            admin.send("{\"code\":\"NEW\",\"mn\":4,\"mi\":\"admin01\",\"omn\":1,\"omi\":\"doctor01\",\"msg\":\"회의 자료 확인 부탁드립니다\",\"smc\":1}");
            admin.awaitText("NEW_OK");
        }
        ScreensOpenTest.logIn("doctor", "");
        // Chat hours with every day switched off.
        SharedPreferencesFunc.setJsonStrChatTime(RuntimeEnvironment.getApplication(), "{\"flagChat24\":false,\"start_time\":\"09:00\",\"end_time\":\"18:00\","
                + "\"mon_on\":false,\"tue_on\":false,\"wed_on\":false,\"thu_on\":false,\"fri_on\":false,\"sat_on\":false,\"sun_on\":false}");
        // Registered before the activity is built, so the list's bindService reaches a live socket
        // service.
        StandIn.socketService();
        Activity_ChatList chatList = Robolectric.buildActivity(Activity_ChatList.class).setup().windowFocusChanged(true).get();
        // With every day switched off, the bar shows the configured hours, 09:00 to 18:00.
        assertEquals("상담시간 : 09:00 ~ 18:00", ((TextView) chatList.findViewById(R.id.textOff)).getText().toString());
        ListView list = chatList.findViewById(R.id.listView);
        // Two rooms, one from each client.
        StandIn.until("the rooms from INIT", () -> list.getAdapter().getCount() == 2);
        // Row 0 is the admin's room, opened second. Its count, 1, equals the smc the admin sent.
        assertEquals("관리자최", rowText(list, 0, R.id.list_view_item_chat_textView_name));
        assertEquals("회의 자료 확인 부탁드립니다", rowText(list, 0, R.id.list_view_item_chat_textView_text));
        assertEquals("1", rowText(list, 0, R.id.list_view_item_chat_textView_count));

        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("ㄱㄹ");
        // ㄱㄹ are the first two initials of 관리자최, so only that room remains. ㅈㄱ then matches
        // neither room, and an empty query brings both back.
        StandIn.until("search", () -> list.getAdapter().getCount() == 1);
        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("ㅈㄱ");
        StandIn.until("search", () -> list.getAdapter().getCount() == 0);
        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("");
        StandIn.until("all rooms", () -> list.getAdapter().getCount() == 2);

        // Long press: pin the room on top.
        rowText(list, 0, R.id.list_view_item_chat_textView_name);
        // The first menu item on a long press pins the room; the wait below ends once the pin icon
        // is visible on the top row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems)).getChildAt(0).performClick();
        // rowText is called on each poll, so the row view checked is rebuilt from the current
        // adapter data.
        StandIn.until("pinned", () -> {
            rowText(list, 0, R.id.list_view_item_chat_textView_name);
            return list.getChildAt(0).findViewById(R.id.imgFixPos).getVisibility() == android.view.View.VISIBLE;
        });
        // The other room, found by search, is offered to be pinned, not unpinned.
        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("ㅎㅈ");
        StandIn.until("search", () -> list.getAdapter().getCount() == 1);
        rowText(list, 0, R.id.list_view_item_chat_textView_name);
        // With search narrowed to the other room, its menu's first item must read "채팅방 상단 고정", the
        // pin action, since that room is not pinned yet.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        android.view.ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems);
        assertEquals("채팅방 상단 고정", ((TextView) items.getChildAt(0)).getText().toString());
        items.getChildAt(0).performClick();
        ((TextView) chatList.findViewById(R.id.edtSearch)).setText("");
        // After the search is cleared, row 1 must also show the pin icon, meaning both rooms are
        // pinned.
        StandIn.until("both pinned", () -> {
            rowText(list, 1, R.id.list_view_item_chat_textView_name);
            return list.getChildAt(1).findViewById(R.id.imgFixPos).getVisibility() == android.view.View.VISIBLE;
        });

        // Leave a room.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems)).getChildAt(1).performClick();
        // 100 ms of looper time lets the confirmation dialog appear after the second menu item,
        // the leave action, is tapped.
        StandIn.pass(100);
        // The dialog's text must be the dlg_chatroom_out string, and its right button confirms.
        assertEquals(chatList.getString(R.string.dlg_chatroom_out), Activity_MainTest.dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgBtnRight).performClick();
        // Leaving drops the list from two rooms to one.
        StandIn.until("left", () -> list.getAdapter().getCount() == 1);
    }
}
