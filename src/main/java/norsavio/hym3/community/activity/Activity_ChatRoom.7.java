package norsavio.hym3.community.activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen that handles incoming socket codes. Each receive handler drops message numbers
 * already stored, saves the message, then either adds it to the open room's list or updates
 * another room's chat-list summary and notifies.
 */
public class Activity_ChatRoom extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage, MessageAdapter.OnClickImageEventListener, MessageAdapter.OnUpdateDevicePathListener, MessageAdapter.OnRequestRemoveMsgListener {
    // Data Adapter
    private MessageAdapter adapter_message;
    /**
     * Holds -1 until the room's chat number is known. The first message from receiverNo in that
     * state sets it.
     */
    private int chatNo;
    // Data Model
    private Data_Message data_message;
    /**
     * While set, messages for the open room also raise a notification, as if they were for another
     * room.
     */
    private boolean flagShowPhotoPager;
    private String receiverName;
    private int receiverNo;
    private TextView textLastMsg;
    // Bottom Moving Value
    boolean flagLastItemVisible;

    /**
     * Handles an incoming link message. Every key is read before any write, so a missing key
     * throws JSONException out of the method before anything is stored. The body and "linkType"
     * are packed into one JSON object, and its string form is what gets saved.
     */
    private void processOfReceiveCode_RCV_LINK(JSONObject content, boolean invalidate) throws JSONException {
        int chatNo_from = content.getInt("cno");
        int msgNo_from = content.getInt("mc");
        int memberNo_from = content.getInt("omn");
        String msg_from = content.getString("msg");
        String type_from = content.getString("linkType");
        String id_from = content.getString("omi");
        String type_member_from = content.getString("omt");
        String nick_from = content.getString("onn");
        long dateTime_from = content.getLong("dt");
        JSONArray newMemberNo = new JSONArray();
        newMemberNo.put(memberNo_from);
        JSONArray newMemberId = new JSONArray();
        newMemberId.put(id_from);
        JSONArray newMemberType = new JSONArray();
        newMemberType.put(type_member_from);
        JSONArray newMemberNick = new JSONArray();
        newMemberNick.put(nick_from);
        JSONObject messageJson = new JSONObject();
        messageJson.put("msg", msg_from);
        messageJson.put("type", type_from);
        CustomSQLiteOpenHelper csHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase sqliteDatabase = csHelper.getWritableDatabase();

        // A message whose "mc" is already stored is dropped entirely: no second save, no list
        // entry and no second RCV_OK. A redelivered packet therefore changes nothing.
        boolean F_hasMC = csHelper.CF_hasMessageData(sqliteDatabase, msgNo_from, true);
        csHelper.close();
        if (!F_hasMC) {
            // The message is saved before deciding which room it belongs to, so it is stored even
            // when it is for another room. The empty strings and zeros sit where the image handler
            // passes path, thumbnail, w, h and fileSize.
            saveMessage(chatNo_from, memberNo_from, msgNo_from, id_from, type_member_from, messageJson.toString(), CommonFunction.CF_getDateTime(dateTime_from), "" + "", "" + "", "" + "", 0, 0, "[]", false, false, false, dateTime_from, 0, true);
            boolean check = false;
            // A room opened without a chat number holds -1. The first message from the expected
            // receiver adopts that message's chat number. Example: with chatNo -1 and receiverNo
            // 7, a message from member 7 in chat 42 makes chatNo 42 for the rest of this screen.
            if (chatNo == -1 && receiverNo == memberNo_from) {
                // chatNo must be set before sendOfRCV_OK below, because the acknowledgement sends
                // the field, not chatNo_from.
                chatNo = chatNo_from;
                // Update Chat Info
                String dateTime_Current = CommonFunction.CF_getDateTime(dateTime_from);
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                customSQLiteOpenHelper.CF_updateChatNo(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), newMemberNo, false);
                customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, msg_from, dateTime_Current, dateTime_from, true);
                customSQLiteOpenHelper.close();
                // Add Data
                JSONObject messageObject = new JSONObject();
                try {
                    messageObject.put("msg", messageJson.toString());
                    messageObject.put("msgNo", msgNo_from);
                    messageObject.put("msgDate", dateTime_Current);
                    messageObject.put("flag_send", false); // Save Receiver Message
                    messageObject.put("memberNo", memberNo_from);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(messageObject);
                    adapter_message.CF_addData(messageJson.toString(), dateTime_Current, false, false, "", "", "", 0, 0, 0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
            }
            // 새로운 채팅방
            else if (chatNo != chatNo_from) {
                // The message is for a room other than the open one. Only the stored chat list is
                // touched, and check is set so a notification is raised below.
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                // 기존 채팅DB에 chatNo가 있는 경우
                if (customSQLiteOpenHelper.CF_CheckedChatData_useChatNo(sqLiteDatabase, chatNo_from, false)) {
                    // Update Chat Info
                    customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, msg_from, CommonFunction.CF_getDateTime(dateTime_from), dateTime_from, false);
                    // The unread count grows here and in the last branch. The middle branch
                    // creates the chat row instead, passing 1.
                    customSQLiteOpenHelper.CF_addUnidentifiedCount(sqLiteDatabase, chatNo_from, false);
                }
                // -- 기존 채팅DB에 MemberNo가 있는 경우
                else if (customSQLiteOpenHelper.CF_getChatNoConditionOfMemberNo(sqLiteDatabase, newMemberNo, false) != -1) {
                    // New RecordCount, add UnidentifiedCount
                    customSQLiteOpenHelper.CF_insertChatData(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), msg_from, CommonFunction.CF_getDateTime(dateTime_from), 1, dateTime_from, newMemberNo, newMemberId, newMemberType, newMemberNick, false);
                }
                // 둘다 없는 경우
                else {
                    // Update ChatNo
                    customSQLiteOpenHelper.CF_updateChatNo(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), newMemberNo, false);
                    customSQLiteOpenHelper.CF_addUnidentifiedCount(sqLiteDatabase, chatNo_from, false);
                }
                sqLiteDatabase.close();
                customSQLiteOpenHelper.close();
                check = true;
            }
            // 기존 채팅방
            else {
                // Add Data
                String dateTime_Current = CommonFunction.CF_getDateTime(dateTime_from);
                JSONObject messageObject = new JSONObject();
                try {
                    messageObject.put("msg", messageJson);
                    messageObject.put("msgNo", msgNo_from);
                    messageObject.put("msgDate", dateTime_Current);
                    messageObject.put("flag_send", false); // Save Receiver Message
                    messageObject.put("memberNo", memberNo_from);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(messageObject);
                    adapter_message.CF_addData(messageJson.toString(), dateTime_Current, false, false, "", "", "", 0, 0, 0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Update Chatting information
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, msg_from, dateTime_Current, dateTime_from, true);
                customSQLiteOpenHelper.close();
                // When the list is not scrolled to the last item, the new message is previewed in
                // the banner, since the user may not see it in the list.
                if (!flagLastItemVisible) {
                    showLastMsgUI(150);
                    // The banner is labelled with receiverName, not with the sender's nickname
                    // from the packet.
                    textLastMsg.setText(receiverName + " : " + messageJson);
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
                check = false;
            }
            // A notification goes out for messages of other rooms, or for the open room while
            // flagShowPhotoPager is set. In either case, invalidate set to true suppresses it.
            // Example: with room 42 open, a message for chat 9 notifies; one for chat 42 does not
            // unless the photo pager is showing.
            if (check || flagShowPhotoPager) {
                if (!invalidate) {
                    int channelNumber = 0;
                    // Settings.canDrawOverlays exists only from API 23. Below that, overlay
                    // permission comes with the install, so the floating view is always allowed
                    // there. Without the permission, only the notification is shown, on the other
                    // channel.
                    if ((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || (Build.VERSION.SDK_INT < 23)) {
                        channelNumber = R.string.noti_channel_chat_2_id;
                        boolean flag = false;
                        // The floating view gets flag true only for senders of type "admin" or
                        // "doctor".
                        if (type_member_from.equals("admin") || type_member_from.equals("doctor")) {
                            flag = true;
                        }
                        showFloatingView(nick_from, msg_from, flag);
                    } else {
                        channelNumber = R.string.noti_channel_chat_id;
                    }
                    showNotification(chatNo_from, memberNo_from, nick_from, id_from, msg_from, channelNumber);
                }
            }
        }
    }

    /**
     * Handles an incoming text message with the same flow as the link handler. Here "onn" is
     * optional and defaults to an empty nickname, so a missing nickname does not abort the
     * message.
     */
    private void processOfReceiveCode_RCV(JSONObject content, boolean invalidate) throws JSONException {
        int chatNo_from = content.getInt("cno");
        int msgNo_from = content.getInt("mc");
        int memberNo_from = content.getInt("omn");
        String msg_from = content.getString("msg");
        String id_from = content.getString("omi");
        String type_member_from = content.getString("omt");
        String nick_from = "";
        if (content.has("onn")) {
            nick_from = content.getString("onn");
        }
        long dateTime_from = content.getLong("dt");
        boolean offCheck = false;
        if (content.has("off")) {
            offCheck = true;
        }
        JSONArray newMemberNo = new JSONArray();
        newMemberNo.put(memberNo_from);
        JSONArray newMemberId = new JSONArray();
        newMemberId.put(id_from);
        JSONArray newMemberType = new JSONArray();
        newMemberType.put(type_member_from);
        JSONArray newMemberNick = new JSONArray();
        newMemberNick.put(nick_from);
        CustomSQLiteOpenHelper csHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase sqliteDatabase = csHelper.getWritableDatabase();

        // Same duplicate guard as for links: a known "mc" ends the method with no side effects.
        boolean F_hasMC = csHelper.CF_hasMessageData(sqliteDatabase, msgNo_from, true);
        csHelper.close();
        if (!F_hasMC) {
            // The plain text body is stored as is, unlike the link handler, which stores a JSON
            // string.
            saveMessage(chatNo_from, memberNo_from, msgNo_from, id_from, type_member_from, msg_from, CommonFunction.CF_getDateTime(dateTime_from), "" + "", "" + "", "" + "", 0, 0, "[]", false, false, false, dateTime_from, 0, true);
            boolean check = false;
            // New Chatting !!
            if (chatNo == -1 && receiverNo == memberNo_from) {
                // Set before the acknowledgement below, which sends this field.
                chatNo = chatNo_from;
                // Update Chat Info
                String dateTime_Current = CommonFunction.CF_getDateTime(dateTime_from);
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                customSQLiteOpenHelper.CF_updateChatNo(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), newMemberNo, false);
                customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, msg_from, dateTime_Current, dateTime_from, true);
                customSQLiteOpenHelper.close();
                // Add Data
                JSONObject messageObject = new JSONObject();
                try {
                    messageObject.put("msg", msg_from);
                    messageObject.put("msgNo", msgNo_from);
                    messageObject.put("msgDate", dateTime_Current);
                    messageObject.put("flag_send", false); // Save Receiver Message
                    messageObject.put("memberNo", memberNo_from);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(messageObject);
                    adapter_message.CF_addData(msg_from, dateTime_Current, false, false, "", "", "", 0, 0, 0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
            }
            // 새로운 채팅방
            else if (chatNo != chatNo_from) {
                // The message is for another room. The stored chat list is updated, and check
                // raises the notification.
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                // 기존 채팅DB에 chatNo가 있는 경우
                if (customSQLiteOpenHelper.CF_CheckedChatData_useChatNo(sqLiteDatabase, chatNo_from, false)) {
                    // Update Chat Info
                    customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, msg_from, CommonFunction.CF_getDateTime(dateTime_from), dateTime_from, false);
                    customSQLiteOpenHelper.CF_addUnidentifiedCount(sqLiteDatabase, chatNo_from, false);

                }
                // -- 기존 채팅DB에 MemberNo가 있는 경우
                else if (customSQLiteOpenHelper.CF_getChatNoConditionOfMemberNo(sqLiteDatabase, newMemberNo, false) != -1) {
                    // New RecordCount, add UnidentifiedCount
                    customSQLiteOpenHelper.CF_insertChatData(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), msg_from, CommonFunction.CF_getDateTime(dateTime_from), 1, dateTime_from, newMemberNo, newMemberId, newMemberType, newMemberNick, false);
                }
                // 둘다 없는 경우
                else {
                    // Update ChatNo
                    customSQLiteOpenHelper.CF_updateChatNo(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), newMemberNo, false);
                    customSQLiteOpenHelper.CF_addUnidentifiedCount(sqLiteDatabase, chatNo_from, false);
                }
                sqLiteDatabase.close();
                customSQLiteOpenHelper.close();
                check = true;
            }
            // 기존 채팅방
            else {
                // Add Data
                String dateTime_Current = CommonFunction.CF_getDateTime(dateTime_from);
                JSONObject messageObject = new JSONObject();
                try {
                    messageObject.put("msg", msg_from);
                    messageObject.put("msgNo", msgNo_from);
                    messageObject.put("msgDate", dateTime_Current);
                    messageObject.put("flag_send", false); // Save Receiver Message
                    messageObject.put("memberNo", memberNo_from);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(messageObject);
                    adapter_message.CF_addData(msg_from, dateTime_Current, false, false, "", "", "", 0, 0, 0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Update Chatting information
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, msg_from, dateTime_Current, dateTime_from, true);
                customSQLiteOpenHelper.close();
                // The banner preview is shown only when the last item is out of view.
                if (!flagLastItemVisible) {
                    showLastMsgUI(150);
                    textLastMsg.setText(receiverName + " : " + msg_from);
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
                check = false;
            }
            // The same notification rule applies as for links: other rooms, or the open room under
            // the photo pager, and never when invalidate is true.
            if (check || flagShowPhotoPager) {
                if (!invalidate) {
                    int channelNumber = 0;
                    if ((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || (Build.VERSION.SDK_INT < 23)) {
                        channelNumber = R.string.noti_channel_chat_2_id;
                        boolean flag = false;
                        if (type_member_from.equals("admin") || type_member_from.equals("doctor")) {
                            flag = true;
                        }
                        showFloatingView(nick_from, msg_from, flag);
                    } else {
                        channelNumber = R.string.noti_channel_chat_id;
                    }
                    showNotification(chatNo_from, memberNo_from, nick_from, id_from, msg_from, channelNumber);
                }
            }
        }
    }

    // ReceiveCode = SND_IMG_OK
    private void processOfSND_IMG_OK(JSONObject content) throws JSONException {
        // Result for an image this device sent, looked up by its message number "mc". On success,
        // the message's send time is shown. On failure, a resend control appears only if the
        // message's room is open, and the stored copy is deleted either way.
        int chatNo_from = content.getInt("cno");
        int messageCount_from = content.getInt("mc");
        if (content.getBoolean("flagOk")) {
            int changeIndex = data_message.CF_getIndexOfMc(messageCount_from);
            // Time Of Message Show
            adapter_message.CF_updateShowTime(changeIndex);
        } else {
            // The index is looked up even when another room is open, but it is used only when
            // chatNo matches.
            int changeIndex = data_message.CF_getIndexOfMc(messageCount_from);
            if (chatNo == chatNo_from) {
                adapter_message.CF_showReSend(changeIndex);
            }
            // delete Message
            CustomSQLiteOpenHelper csHelper = new CustomSQLiteOpenHelper(getApplicationContext());
            // Deleted regardless of which room is open, so a failed image leaves no stored row.
            // The movie handler keeps its row on failure.
            csHelper.CF_deleteMessage(csHelper.getWritableDatabase(), messageCount_from, true);
        }
    }

    // ReceiveCode = RCV_IMG
    private void processOfRCV_IMG(JSONObject content, boolean invalidate) throws JSONException {
        // Handles an incoming image. The chat summary, banner and notification all use the fixed
        // text "[사진]" in place of a body. Path, thumbnail, fileSize, w and h travel with the list
        // entry. "onn" is required here, unlike in the text handler.
        int chatNo_from = content.getInt("cno");
        int msgNo_from = content.getInt("mc");
        int memberNo_from = content.getInt("omn");
        int w = content.getInt("w");
        int h = content.getInt("h");
        long dateTime_from = content.getLong("dt");
        String path_from = content.getString("path");
        String id_from = content.getString("omi");
        String type_member_from = content.getString("omt");
        String name_from = content.getString("onn");
        String thumbnail = content.getString("thumb");
        long fileSize = content.getLong("fileSize");
        boolean offCheck = false;
        if (content.has("off")) {
            offCheck = true;
        }
        JSONArray newMemberNo = new JSONArray();
        newMemberNo.put(memberNo_from);
        JSONArray newMemberId = new JSONArray();
        newMemberId.put(id_from);
        JSONArray newMemberType = new JSONArray();
        newMemberType.put(type_member_from);
        JSONArray newMemberNick = new JSONArray();
        newMemberNick.put(name_from);
        CustomSQLiteOpenHelper csHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase sqliteDatabase = csHelper.getWritableDatabase();

        // The same duplicate guard applies: a stored "mc" ends the method without saving, listing
        // or acknowledging.
        boolean F_hasMC = csHelper.CF_hasMessageData(sqliteDatabase, msgNo_from, true);
        csHelper.close();
        if (!F_hasMC) {
            // Saved with the image fields filled and the boolean after them set to true, where
            // text and link saves pass false.
            saveMessage(chatNo_from, memberNo_from, msgNo_from, id_from, type_member_from, "[사진]", CommonFunction.CF_getDateTime(dateTime_from), path_from, "" + "", thumbnail, w, h, "[]", false, true, false, dateTime_from, fileSize, true);
            boolean check = false;
            // New Chatting !!
            if (chatNo == -1 && receiverNo == memberNo_from) {
                // Adopted before the acknowledgement, exactly as in the text handlers.
                chatNo = chatNo_from;
                // Update Chat Info
                String dateTime_Current = CommonFunction.CF_getDateTime(dateTime_from);
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                customSQLiteOpenHelper.CF_updateChatNo(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), newMemberNo, false);
                customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, "[사진]", dateTime_Current, dateTime_from, true);
                customSQLiteOpenHelper.close();
                // Add Data
                JSONObject messageObject = new JSONObject();
                try {
                    messageObject.put("msgNo", msgNo_from);
                    messageObject.put("msg", "");
                    messageObject.put("msgDate", dateTime_Current);
                    messageObject.put("flag_send", false);
                    messageObject.put("memberNo", memberNo_from);
                    messageObject.put("path", path_from);
                    messageObject.put("thumb", thumbnail);
                    messageObject.put("fileSize", fileSize);
                    messageObject.put("w", w);
                    messageObject.put("h", h);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(messageObject);
                    adapter_message.CF_addData("[사진]", dateTime_Current, false, false, path_from, "", thumbnail, w, h, 0, fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
            }
            // 기존 채팅방
            else if (chatNo == chatNo_from) {
                // Add Data
                String dateTime_Current = CommonFunction.CF_getDateTime(dateTime_from);
                // The list entry carries an empty "msg". The adapter gets "[사진]" plus the path,
                // thumbnail, w, h and fileSize.
                JSONObject messageObject = new JSONObject();
                try {
                    messageObject.put("msgNo", msgNo_from);
                    messageObject.put("msg", "");
                    messageObject.put("msgDate", dateTime_Current);
                    messageObject.put("flag_send", false);
                    messageObject.put("memberNo", memberNo_from);
                    messageObject.put("path", path_from);
                    messageObject.put("thumb", thumbnail);
                    messageObject.put("fileSize", fileSize);
                    messageObject.put("w", w);
                    messageObject.put("h", h);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(messageObject);
                    adapter_message.CF_addData("[사진]", dateTime_Current, false, false, path_from, "", thumbnail, w, h, 0, fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Update Chatting information
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, "[사진]", dateTime_Current, dateTime_from, true);
                customSQLiteOpenHelper.close();
                if (!flagLastItemVisible) {
                    showLastMsgUI(150);
                    textLastMsg.setText(receiverName + " : [사진]");
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
            } else {
                // Update Chatting information
                // 기존 채팅DB에 chatNo가 있는 경우
                CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                // Unlike the text handlers, the open room is tested before this branch, but the
                // outcome is the same. This branch handles only rooms that are neither the open
                // room nor a fresh room adopting its number.
                SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
                if (customSQLiteOpenHelper.CF_CheckedChatData_useChatNo(sqLiteDatabase, chatNo_from, false)) {
                    // Update Chat Info
                    customSQLiteOpenHelper.CF_updateLastChatInfo(sqLiteDatabase, chatNo_from, "[사진]", CommonFunction.CF_getDateTime(dateTime_from), dateTime_from, false);
                    customSQLiteOpenHelper.CF_addUnidentifiedCount(sqLiteDatabase, chatNo_from, true);
                }
                // -- 기존 채팅DB에 MemberNo가 있는 경우
                else if (customSQLiteOpenHelper.CF_getChatNoConditionOfMemberNo(sqLiteDatabase, newMemberNo, false) != -1) {
                    // New RecordCount, add UnidentifiedCount
                    customSQLiteOpenHelper.CF_insertChatData(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), "[사진]", CommonFunction.CF_getDateTime(dateTime_from), 1, dateTime_from, newMemberNo, newMemberId, newMemberType, newMemberNick, false);
                }
                // 둘다 없는 경우
                else {
                    // Update ChatNo
                    customSQLiteOpenHelper.CF_updateChatNo(sqLiteDatabase, chatNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), newMemberNo, false);
                    customSQLiteOpenHelper.CF_addUnidentifiedCount(sqLiteDatabase, chatNo_from, true);
                }
                sqLiteDatabase.close();
                customSQLiteOpenHelper.close();
                check = true;
            }
            // The notification rule is the same as for text, but the floating view and
            // notification show "[사진]" instead of a body.
            if (check || flagShowPhotoPager) {
                if (!invalidate) {
                    int channelNumber = 0;
                    if ((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || (Build.VERSION.SDK_INT < 23)) {
                        channelNumber = R.string.noti_channel_chat_2_id;
                        showFloatingView(name_from, "[사진]", type_member_from.equals("admin") || type_member_from.equals("doctor") ? true : false);
                    } else {
                        channelNumber = R.string.noti_channel_chat_id;
                    }
                    showNotification(chatNo_from, memberNo_from, name_from, id_from, "[사진]", channelNumber);
                }
            }
        }
    }

    // ReceiveCode = SND_MOV_OK
    private void processOfSND_MOV_OK(JSONObject content) throws JSONException {
        // Same handling as the image result, except that a failed movie stays in the store and
        // only the resend control is offered.
        int chatNo_from = content.getInt("cno");
        int messageCount_from = content.getInt("mc");
        if (content.getBoolean("flagOk")) {
            int changeIndex = data_message.CF_getIndexOfMc(messageCount_from);
            // Time Of Message Show
            adapter_message.CF_updateShowTime(changeIndex);
        } else {
            int changeIndex = data_message.CF_getIndexOfMc(messageCount_from);
            if (chatNo == chatNo_from) {
                adapter_message.CF_showReSend(changeIndex);
            }
        }
    }

    // ReceiveCode = RCV_OTH_OK
    protected void processOfRCV_OTH_OK(JSONObject content) throws JSONException {
        // Resets the unread count of chat chatNo_from to zero, whether or not that room is the
        // open one.
        int chatNo_from = content.getInt("cno");
        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
        customSQLiteOpenHelper.CF_setUnidentifiedCountZero(sqLiteDatabase, chatNo_from, true);
        customSQLiteOpenHelper.close();
    }

}
