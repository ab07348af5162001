/*
 * Robolectric tests drive Activity_ChatRoom as a logged-in doctor. In the socket tests a
 * StandIn.Client takes the part of the other member: it reads what the room sent through text() or
 * awaitText and answers with JSON codes such as RCV_OK, SND and NEW. Each test builds the room
 * from roomIntent, waits for the socket service to connect when it needs one, acts through the
 * views, and polls with StandIn.until. Rows are read by forcing a layout of the ListView at a
 * fixed size, so row, visibility and indexOf rebuild the child views before they look at them.
 * field pulls single values out of the client's received text.
 */
package norsavio.hym3.community.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import norsavio.hym3.community.CustomSQLiteOpenHelper;

import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.StandIn;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.service.Service_Socket;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatRoomTest {

    /**
     * Stops the services the tests started through StandIn, so that each test starts without a
     * service from the test before.
     */
    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }


    /**
     * Builds the launch intent for a room. chatNo -1 is what the tests pass for a room that does
     * not exist yet, and the chat list sends the same value when it opens a new room. The other
     * values describe the member on the other side.
     */
    static Intent roomIntent(int chatNo, int receiverNo, String receiverId, String name, String level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_ChatRoom.class);
        intent.putExtra("chatNo", chatNo);
        intent.putExtra("receiverNo", receiverNo);
        intent.putExtra("receiverName", name);
        intent.putExtra("receiverId", receiverId);
        intent.putExtra("receiverLevel", level);
        return intent;
    }

    /** The messages in the room's list, without its footer. */
    static int count(ListView list) {
        // The adapter's count includes footer views, so they are subtracted. With 80 messages and
        // one footer, the adapter reports 81 and this returns 80.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Waits until the message at this position shows its time instead of the sending mark (the server's *_OK). */
    static void awaitSent(String what, ListView list, int position) {
        StandIn.until(what, () -> visibility(list, position, R.id.list_view_item_message_textView_sendTime) == View.VISIBLE
                && visibility(list, position, R.id.list_view_item_message_sendProgress) == View.INVISIBLE);
    }

    static View row(ListView list, int position) {
        // The list has no parent window in the test, so it is measured and laid out at 1080x1920
        // here to make it create its child views. Because every call lays the list out again, a
        // scroll set with setSelection takes effect on the next call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt counts from the first visible row, not from the adapter. A position that is
        // off screen therefore gives null, and the callers would then fail on findViewById.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static int visibility(ListView list, int position, int id) {
        return row(list, position).findViewById(id).getVisibility();
    }

    /** The position of the message with this text, sent or received; -1 when it is not in the list. */
    static int indexOf(ListView list, String text) {
        // count is read again on every pass because a layout can add rows, for example when
        // earlier messages load.
        for (int i = 0; i < count(list); i++) {
            View row = row(list, i);
            // A row shows its text in one of two views, depending on whether it was sent or
            // received, so both are checked.
            for (int id : new int[]{R.id.list_view_item_message_textView_sendText, R.id.list_view_item_message_textView_receiveText}) {
                if (((TextView) row.findViewById(id)).getText().toString().equals(text)) return i;
            }
        }
        return -1;
    }

    static String field(String text, String code, String key) {
        // The pattern matches the whole text and keeps only the value, quoted or not, that follows
        // the key after the last message with this code. Example: in
        // {"code":"NEW_OK","cno":12,"mi":"patient01"}, key cno gives "12" and key mi gives
        // "patient01". The `[^<]*?` stops the search from running past a '<'. When nothing
        // matches, replaceAll returns the whole text unchanged.
        return text.replaceAll("(?s).*\"code\":\"" + code + "\"[^<]*?\"" + key + "\":\"?([^,\"}]*).*", "$1");
    }

    @Test
    public void firstMessageMakesTheRoomReachesTheOtherMemberAndIsMarkedRead() throws Exception {
        // The room opens with chatNo -1, so the first message sent also has to create the room on
        // the server side.
        ScreensOpenTest.logIn("doctor", "");
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            Service_Socket socket = StandIn.socketService();
            StandIn.service(Service_ChatVideo.class);
            Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                    roomIntent(-1, 2, "patient01", "환자박", "patient")).setup().windowFocusChanged(true).get();
            StandIn.until("socket", socket::CF_isConnected);
            // After the socket connects, the test lets more time pass before typing, and only then
            // sends.
            StandIn.pass(1000);
            ((EditText) room.findViewById(R.id.activity_chatRoom_editTextReply)).setText("안녕하세요 상담 시작합니다");
            room.findViewById(R.id.activity_chatRoom_btnReply).performClick();

            patient.awaitText("안녕하세요 상담 시작합니다");
            ListView list = room.findViewById(R.id.activity_chatRoom_listView);
            int sent = indexOf(list, "안녕하세요 상담 시작합니다");
            // The progress mark goes away once the server has taken the message. The read count
            // still shows, because the patient has not confirmed reading it yet.
            StandIn.until("sent mark", () -> visibility(list, sent, R.id.list_view_item_message_sendProgress) == View.INVISIBLE);
            assertEquals(View.VISIBLE, visibility(list, sent, R.id.list_view_item_message_readCount));

            // The room number and message counter come from the RCV the patient received. The
            // patient's RCV_OK echoes them back, which makes the room hide the read count.
            String cno = field(patient.text(), "RCV", "cno"), mc = field(patient.text(), "RCV", "mc");
            patient.send("{\"code\":\"RCV_OK\",\"cno\":" + cno + ",\"mc\":" + mc + ",\"mn\":2,\"mi\":\"patient01\",\"omn\":1,\"omi\":\"doctor01\"}");
            StandIn.until("read mark", () -> visibility(list, sent, R.id.list_view_item_message_readCount) == View.GONE);

            patient.send("{\"code\":\"SND\",\"msg\":\"네 선생님\",\"smc\":5,\"cno\":" + cno + "}");
            // The reply has to land below the sent message. The room then answers the patient with
            // UPD_RCV.
            StandIn.until("reply", () -> indexOf(list, "네 선생님") > sent);
            patient.awaitText("\"code\":\"UPD_RCV\"");
        }
    }

    /** The other member opens a room with the doctor; returns its number. */
    static String roomFrom(StandIn.Client patient, String text) throws Exception {
        // The patient opens the room with member 2 as sender and member 1 (doctor01) as the other
        // member. The returned number is the cno of the last NEW_OK the client received, still as
        // text, so callers parse it.
        patient.send("{\"code\":\"NEW\",\"mn\":2,\"mi\":\"patient01\",\"omn\":1,\"omi\":\"doctor01\",\"msg\":\"" + text + "\",\"smc\":7}");
        patient.awaitText("NEW_OK");
        return field(patient.text(), "NEW_OK", "cno");
    }

    static void network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the network info on Robolectric's shadow ConnectivityManager. The same flag
        // sets both the detailed state and the state, so the network is either fully connected or
        // fully disconnected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The sticky CONNECTIVITY_ACTION broadcast tells registered receivers about the change,
        // including any registered later.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void textSentWhileOfflineGoesOutAfterTheNetworkReturns() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        // Marks the network as up before the room and the socket start, so the later switch to
        // disconnected is an actual change.
        network(ConnectivityManager.TYPE_MOBILE, true);
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            String cno = roomFrom(patient, "오프라인 확인");
            Service_Socket socket = StandIn.socketService();
            StandIn.service(Service_ChatVideo.class);
            Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                    roomIntent(Integer.parseInt(cno), 2, "patient01", "환자박", "patient")).setup().windowFocusChanged(true).get();
            StandIn.until("socket", socket::CF_isConnected);
            StandIn.pass(1000);

            network(ConnectivityManager.TYPE_WIFI, false);
            // The text is typed only once the socket has closed, so the send happens while
            // offline.
            StandIn.until("socket closed", () -> !socket.CF_isConnected());
            ((EditText) room.findViewById(R.id.activity_chatRoom_editTextReply)).setText("지하철이라 늦었습니다");
            room.findViewById(R.id.activity_chatRoom_btnReply).performClick();
            StandIn.pass(500);
            // Half a second later the patient still has not received the text, so the room held
            // the message back.
            assertFalse(patient.text().contains("지하철이라"));

            // When the network comes back, the held message must reach the patient without another
            // click.
            network(ConnectivityManager.TYPE_WIFI, true);
            patient.awaitText("지하철이라 늦었습니다");
            ListView list = room.findViewById(R.id.activity_chatRoom_listView);
            int sent = indexOf(list, "지하철이라 늦었습니다");
            StandIn.until("sent mark", () -> visibility(list, sent, R.id.list_view_item_message_sendProgress) == View.INVISIBLE);
        }
    }

    @Test
    public void longPressCopiesOrDeletesAMessage() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            String cno = roomFrom(patient, "복사할 문장입니다");
            Service_Socket socket = StandIn.socketService();
            StandIn.service(Service_ChatVideo.class);
            Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                    roomIntent(Integer.parseInt(cno), 2, "patient01", "환자박", "patient")).setup().windowFocusChanged(true).get();
            ListView list = room.findViewById(R.id.activity_chatRoom_listView);
            // The message was sent before the room opened, so it reaches the list when the room
            // loads, not as a live message.
            StandIn.until("message from INIT", () -> indexOf(list, "복사할 문장입니다") >= 0);
            int count = count(list), last = indexOf(list, "복사할 문장입니다");

            // A received message is long-pressed on its receive frame. In the options dialog, item
            // 0 is copy and item 1 leads to removal.
            row(list, last).findViewById(R.id.list_message_frameLayout_receive).performLongClick();
            Dialog options = ShadowDialog.getLatestDialog();
            ViewGroup items = options.findViewById(R.id.dlgLayoutItems);
            assertEquals(room.getString(R.string.btn_copy), ((TextView) items.getChildAt(0)).getText().toString());
            items.getChildAt(0).performClick();
            StandIn.pass(100);
            ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("복사할 문장입니다", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            row(list, last).findViewById(R.id.list_message_frameLayout_receive).performLongClick();
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlgLayoutItems)).getChildAt(1).performClick();
            StandIn.pass(100);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals(room.getString(R.string.dlg_remove_msg), Activity_MainTest.dialogText(confirm));
            confirm.findViewById(R.id.dlgBtnRight).performClick();
            StandIn.until("removed", () -> indexOf(list, "복사할 문장입니다") < 0);
            // Exactly one row goes away, and the stored messages of the room no longer contain the
            // text either.
            assertEquals(count - 1, count(list));
            CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(room);
            assertFalse(helper.CF_getMessageList(helper.getReadableDatabase(), Integer.parseInt(cno), 0, true).toString().contains("복사할"));
        }
    }

    @Test
    public void earlierMessagesLoadWhenScrolledToTheTop() {
        ScreensOpenTest.logIn("doctor", "");
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Stores 80 received messages, with counters 1 to 80, for room 9 straight into the
        // database, before any room is open.
        for (int mc = 1; mc <= 80; mc++) {
            helper.CF_insertMessageData(db, 9, 2, mc, "patient01", "patient", "메시지 " + mc, "2026/12/12 am 10:00",
                    "", "", "", 0, 0, "[]", false, false, true, 0, 0, false);
        }
        Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                roomIntent(9, 2, "patient01", "환자박", "patient")).setup().get();
        ListView list = room.findViewById(R.id.activity_chatRoom_listView);
        int shown = count(list);
        // The first load shows only part of the room. Either 35 or 70 messages are accepted.
        assertTrue(shown == 35 || shown == 70);
        // Each pass scrolls to the top and lays the list out again, which lets the room load an
        // earlier page. Three passes are enough to reach all 80 messages, even from 35.
        for (int i = 0; i < 3; i++) {
            list.setSelection(0);
            row(list, 0);
        }
        assertEquals(80, count(list));
        assertEquals(0, indexOf(list, "메시지 1"));
    }

    @Test
    public void roomSaysWhenItIsOutsideTheChatHoursOrChatIsOff() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"}, names = {"일", "월", "화", "수", "목", "금", "토"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, while days starts with Sunday at 0. Today's index
        // is therefore DAY_OF_WEEK - 1, and tomorrow's is DAY_OF_WEEK % 7. On a Saturday (7) this
        // gives 0, "sun". On a Tuesday (3) it gives 3, "wed".
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7; // Calendar: Sunday = 1
        JSONObject hours = new JSONObject().put("flagChat24", false).put("start_time", "09:00").put("end_time", "18:00");
        // Only tomorrow is switched on, so today is always outside the chat hours and the notice
        // has to show. Its day range starts and ends on tomorrow's name.
        for (int i = 0; i < 7; i++) hours.put(days[i] + "_on", i == tomorrow);
        SharedPreferencesFunc.setJsonStrChatTime(RuntimeEnvironment.getApplication(), hours.toString());
        Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class, roomIntent(9, 2, "patient01", "환자박", "patient")).setup().get();
        TextView notice = room.findViewById(R.id.textOff);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("상담시간 : " + names[tomorrow] + "~" + names[tomorrow] + "요일 09:00 ~ 18:00", notice.getText().toString());

        // With no day switched on, the notice shows only the hours, without a day range.
        for (String day : days) hours.put(day + "_on", false);
        SharedPreferencesFunc.setJsonStrChatTime(RuntimeEnvironment.getApplication(), hours.toString());
        room = Robolectric.buildActivity(Activity_ChatRoom.class, roomIntent(9, 2, "patient01", "환자박", "patient")).setup().get();
        assertEquals("상담시간 : 09:00 ~ 18:00", ((TextView) room.findViewById(R.id.textOff)).getText().toString());

        // When chat is switched off entirely, the off label replaces the hours. The reply field is
        // disabled and shows the chat-off hint.
        SharedPreferencesFunc.setFlagChatOn(RuntimeEnvironment.getApplication(), false);
        room = Robolectric.buildActivity(Activity_ChatRoom.class, roomIntent(9, 2, "patient01", "환자박", "patient")).setup().get();
        assertEquals(room.getString(R.string.label_off_chat), ((TextView) room.findViewById(R.id.textOff)).getText().toString());
        EditText input = room.findViewById(R.id.activity_chatRoom_editTextReply);
        assertFalse(input.isEnabled());
        assertEquals(room.getString(R.string.hint_chat_off), input.getHint().toString());
    }

    @Test
    public void messageToAMemberWithoutTheAppIsRefusedAndOfferedForResend() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        Service_Socket socket = StandIn.socketService();
        StandIn.service(Service_ChatVideo.class);
        Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                roomIntent(-1, 3, "patient02", "회원이", "patient")).setup().windowFocusChanged(true).get();
        StandIn.until("socket", socket::CF_isConnected);
        StandIn.pass(1000);
        ((EditText) room.findViewById(R.id.activity_chatRoom_editTextReply)).setText("앱을 설치해 주세요");
        room.findViewById(R.id.activity_chatRoom_btnReply).performClick();

        StandIn.until("refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("회원이님은 채팅이 불가능한 회원입니다.", Activity_MainTest.dialogText(ShadowDialog.getLatestDialog()));
        ListView list = room.findViewById(R.id.activity_chatRoom_listView);
        assertEquals(View.VISIBLE, visibility(list, indexOf(list, "앱을 설치해 주세요"), R.id.list_view_item_message_imageView_reSend));
    }
}
