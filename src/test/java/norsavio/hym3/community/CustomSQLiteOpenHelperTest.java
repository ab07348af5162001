package norsavio.hym3.community;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norsavio.hym3.community.data.Data_Message;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomSQLiteOpenHelperTest {

    /** A room gets its number from NEW_OK: its list row and the messages still waiting to go out move to it. */
    @Test
    public void newRoomNumberMovesTheRoomAndItsPendingMessages() throws Exception {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        JSONArray omn = new JSONArray().put(2);
        // A room the server has not numbered yet is stored under chat number -1.
        helper.CF_insertChatData(db, -1, 1, "안녕하세요", "2026/12/12 am 10:00", 0, 0, omn,
                new JSONArray().put("patient01"), new JSONArray().put("patient"), new JSONArray().put("환자박"), false);
        // A waiting message for the same unnumbered room. It must move to the new number together
        // with the room.
        helper.CF_insertSendWaitMessage(db, -1, 1000L, Integer.MAX_VALUE, "{\"code\":\"NEW\"}", "{\"msg\":\"두 번째\"}", omn, false);

        helper.CF_updateChatNo(db, 45, 1, omn, false); // as Activity_ChatRoom calls it: the user's own member number

        // The list row now carries 45 instead of -1.
        assertEquals(45, helper.CF_getChatList(db, 1, false).getJSONObject(0).getInt("chatNo"));
        // Found under 45, which shows the waiting message moved with its room.
        assertEquals(1, helper.CF_getSendWaitMessageJsonForDisplay(db, 45, omn, true).length());
    }

    /** The last message number (sent with REND) and the first one shown (where earlier messages are loaded from). */
    @Test
    public void lastAndFirstMessageNumbersOfARoom() throws Exception {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (int mc = 11; mc <= 13; mc++) {
            helper.CF_insertMessageData(db, 9, 2, mc, "patient01", "patient", "메시지 " + mc, "2026/12/12 am 10:00",
                    "", "", "", 0, 0, "[]", false, false, false, 0, 0, false);
        }
        // The highest message number of room 9, 13 here, not the number of rows.
        assertEquals(13, helper.CF_getLastMsgNo(db, 9, false));

        // Rows are reversed before loading because Data_Message is fed newest first. With numbers
        // 11 to 13, the first one shown is 11.
        JSONArray rows = helper.CF_getMessageList(db, 9, 0, true), newestFirst = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) newestFirst.put(rows.get(i));
        Data_Message data = new Data_Message(1);
        data.CF_setDataFromSQLite(newestFirst);
        assertEquals(11, data.CF_getMinMsgNo());
    }
}
