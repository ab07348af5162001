package norsavio.hym3.community.activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ListView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat room screen for one receiver. It keeps data_message and adapter_message in step, index for
 * index, and applies server replies to both and to the local SQLite store. chatNo is -1 until the
 * chat has a number.
 */
public class Activity_ChatRoom extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage, MessageAdapter.OnClickImageEventListener, MessageAdapter.OnUpdateDevicePathListener, MessageAdapter.OnRequestRemoveMsgListener {
    private ListView listView;
    private MessageAdapter adapter_message;
    private Data_Message data_message;

    private String receiverId;
    private String receiverName;
    private int receiverNo;
    private int chatNo;

    /**
     * Handles the NEW_OK reply for a pending message identified by smc. The three flags decide
     * whether the chat number is stored, whether the message is marked sent or offered for
     * resending, and whether the receiver is reported as unable to chat.
     */
    private void processOfReceiveCode_NEW_OK(JSONObject json) throws JSONException {
        boolean flagOkRcv = json.getBoolean("flagOkRcv");
        boolean flagOkChat = json.getBoolean("flagOkChat");
        boolean flagOkSend = json.getBoolean("flagOkSend");
        long smc = json.getLong("smc");
        int cno = json.getInt("cno");
        int msgNo = json.getInt("mc");
        int otherMemberNo = json.getInt("omn");
        String otherMemberId = json.getString("omi");
        String otherMemberType = json.getString("omt");
        JSONArray joMemberNoArray = new JSONArray();
        joMemberNoArray.put(otherMemberNo);
        JSONArray joMemberIdArray = new JSONArray();
        joMemberIdArray.put(otherMemberId);
        JSONArray joMemberTypeArray = new JSONArray();
        joMemberTypeArray.put(otherMemberType);

        String sendWaitTextMsg = "";
        // The pending message is looked up by its send code (smc) in the list on screen first. If
        // it is not there, idx stays negative and the text comes from the stored send-wait data
        // instead.
        int idx = data_message.CF_getIndexOfSmc(smc);
        if (idx >= 0) {
            data_message.CF_updateMsgNo(idx, msgNo);
            sendWaitTextMsg = data_message.CF_getMessage(idx);
        } else {
            sendWaitTextMsg = getSendWaitTextMessage(smc);
        }
        // An empty text means no pending message matches smc, so nothing is updated. Only the
        // in/out code is still sent.
        if (!TextUtils.isEmpty(sendWaitTextMsg)) {
            // The send-wait entry is removed before saving, so the message is not listed as
            // pending again.
            deleteSendWaitTextMessageData(smc);
            if (flagOkChat) {
                // The chat number is adopted only when the reply concerns this room's member. A
                // reply for another member must not switch the open room.
                if(receiverId.equals(otherMemberId)) {
                    chatNo = cno;
                }
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                helper.CF_updateChatNo(helper.getWritableDatabase(), cno, SharedPreferencesFunc.getUserNo(getApplicationContext()), joMemberNoArray, true);
                helper.close();
                saveMessage(cno
                        , SharedPreferencesFunc.getUserNo(getApplicationContext())
                        , msgNo
                        , SharedPreferencesFunc.getUserId(getApplicationContext())
                        , SharedPreferencesFunc.getUserLevel(getApplicationContext())
                        , sendWaitTextMsg
                        , CommonFunction.CF_getCurrentDateTime()
                        , "", "", "", 0, 0, "[]", false, false, true
                        , Calendar.getInstance().getTimeInMillis()
                        , 0, true
                );
            }
            if (!flagOkRcv && receiverId.equals(otherMemberId)) {
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, receiverName + "님은 채팅이 불가능한 회원입니다.");
            }
            if (flagOkChat && flagOkRcv) {
                if (flagOkSend) {
                    adapter_message.CF_updateShowTime(idx);
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    helper.CF_updateLastChatInfo(db, cno, sendWaitTextMsg, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                    // The message is saved here only if no row with this msgNo exists yet, so this
                    // step does not add a second copy.
                    boolean hasData = helper.CF_hasMessageData(db, msgNo, true);
                    helper.close();
                    if (!hasData) {
                        saveMessage(cno
                                , SharedPreferencesFunc.getUserNo(getApplicationContext())
                                , msgNo
                                , SharedPreferencesFunc.getUserId(getApplicationContext())
                                , SharedPreferencesFunc.getUserLevel(getApplicationContext())
                                , sendWaitTextMsg
                                , CommonFunction.CF_getCurrentDateTime()
                                , "", "", "", 0, 0, "[]", false, false, true
                                , Calendar.getInstance().getTimeInMillis()
                                , 0, true
                        );
                    }
                } else {
                    if(receiverId.equals(otherMemberId)) {
                        adapter_message.CF_showReSend(idx);
                    }
                }
            } else {
                if(receiverId.equals(otherMemberId)) {
                    adapter_message.CF_showReSend(idx);
                }
            }
        }
        // This is sent on every NEW_OK reply, whether or not a pending message matched.
        sendInOutCode(true);
    }

    /**
     * Handles the reply for a sent link message. On success the message is saved; on failure the
     * row in the open room is offered for resending.
     */
    private void processOfReceiveCode_SND_LINK_OK(JSONObject json) throws JSONException {
        boolean flagOk = json.getBoolean("flagOk");
        String errMsg = "";
        // errMsg is optional in this reply; when absent it stays empty.
        if (json.has("errMsg")) {
            errMsg = json.getString("errMsg");
        }
        long smc = json.getLong("smc");
        int cno = json.getInt("cno");
        int msgNo = json.getInt("mc");

        String sendWaitTextMsg = "";
        int idx = data_message.CF_getIndexOfSmc(smc);
        if (idx >= 0) {
            data_message.CF_updateMsgNo(idx, msgNo);
            sendWaitTextMsg = data_message.CF_getMessage(idx);
        } else {
            sendWaitTextMsg = getSendWaitTextMessage(smc);
        }
        // The pending text of a link is a JSON string, and only its "msg" field goes to the chat
        // preview. If it cannot be parsed, the preview stays empty while the full string is still
        // saved.
        String contentText = "";
        try {
            JSONObject joWaitTextMsg = new JSONObject(sendWaitTextMsg);
            contentText = joWaitTextMsg.getString("msg");
        } catch (Exception ex) { }
        if (!TextUtils.isEmpty(sendWaitTextMsg)) {
            deleteSendWaitTextMessageData(smc);
            if (flagOk) {
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                helper.CF_updateLastChatInfo(helper.getWritableDatabase(), cno, contentText, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                // Only the open room's list is touched. Replies for other chats change storage
                // only.
                if(chatNo == cno) {
                    adapter_message.CF_updateShowTime(idx);
                }
                saveMessage(cno
                        , SharedPreferencesFunc.getUserNo(getApplicationContext())
                        , msgNo
                        , SharedPreferencesFunc.getUserId(getApplicationContext())
                        , SharedPreferencesFunc.getUserLevel(getApplicationContext())
                        , sendWaitTextMsg
                        , CommonFunction.CF_getCurrentDateTime()
                        , "", "", "", 0, 0, "[]", false, false, true
                        , Calendar.getInstance().getTimeInMillis()
                        , 0, true
                );
            } else {
                // A failed send updates the chat preview only when cno is positive; a cno of 0 or
                // less is not written.
                if(cno > 0) {
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    helper.CF_updateLastChatInfo(helper.getWritableDatabase(), cno, getResources().getString(R.string.label_no_app_user), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                }
                if(chatNo == cno) {
                    adapter_message.CF_showReSend(idx);
                }
            }
        }
    }

    /**
     * Handles a message from the other member. It stores the message, shows it if its chat is
     * open, and acknowledges it.
     */
    private void processOfReceiveCode_SND_OTH(JSONObject json) throws JSONException {
        int cno = json.getInt("cno");
        int msgNo = json.getInt("mc");
        String msg = json.getString("msg");
        long dt = json.getLong("dt");
        int otherMemberNo = json.getInt("omn");
        String otherMemberId = json.getString("omi");
        String otherMemberType = json.getString("omt");
        String otherNickName = json.getString("onn");
        JSONArray joMemberNoArray = new JSONArray();
        joMemberNoArray.put(otherMemberNo);
        JSONArray joMemberIdArray = new JSONArray();
        joMemberIdArray.put(otherMemberId);
        JSONArray joMemberTypeArray = new JSONArray();
        joMemberTypeArray.put(otherMemberType);
        JSONArray joNickNameArray = new JSONArray();
        joNickNameArray.put(otherNickName);

        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Messages are deduplicated by msgNo. If this number is already stored locally, nothing is
        // saved or shown again.
        boolean existMessage = helper.CF_hasMessageData(db, msgNo, true);
        helper.close();
        if(!existMessage) {
            // The room is open with this member but has no chat number yet (-1). The first
            // incoming message supplies it, and the local chat row is bound to it.
            if(chatNo == -1 && receiverNo == otherMemberNo) {
                chatNo = cno;
                CustomSQLiteOpenHelper helper2 = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase db2 = helper2.getWritableDatabase();
                helper2.CF_updateChatNo(db2, cno, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), joMemberNoArray, false);
                helper2.CF_updateLastChatInfo(db2, cno, msg, CommonFunction.CF_getDateTime(dt), dt, true);
                helper2.close();

                // 값 처리를 위해 구성
                JSONObject msgInfoJsonObject = new JSONObject();
                try {
                    msgInfoJsonObject.put("msg", msg);
                    msgInfoJsonObject.put("msgNo", msgNo);
                    msgInfoJsonObject.put("msgDate", CommonFunction.CF_getDateTime(dt));
                    msgInfoJsonObject.put("flag_send", true);
                    msgInfoJsonObject.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(msgInfoJsonObject);
                    adapter_message.CF_addData(msg, CommonFunction.CF_getDateTime(dt), true, false, "", "", "", 0, 0, 0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if(chatNo == cno) {
                    CustomSQLiteOpenHelper helper2 = new CustomSQLiteOpenHelper(getApplicationContext());
                    helper2.CF_updateLastChatInfo(helper2.getWritableDatabase(), cno, msg, CommonFunction.CF_getDateTime(dt), dt, true);
                    helper2.close();

                    // 값 처리를 위해 구성
                    JSONObject msgInfoJsonObject = new JSONObject();
                    try {
                        msgInfoJsonObject.put("msg", msg);
                        msgInfoJsonObject.put("msgNo", msgNo);
                        msgInfoJsonObject.put("msgDate", CommonFunction.CF_getDateTime(dt));
                        msgInfoJsonObject.put("flag_send", true);
                        msgInfoJsonObject.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        data_message.CF_addData(msgInfoJsonObject);
                        adapter_message.CF_addData(msg, CommonFunction.CF_getDateTime(dt), true, false, "", "", "", 0, 0, 0, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The message belongs to another chat. Its row is updated if it exists;
                    // otherwise cno is bound to an existing chat with this member, or a new chat
                    // row is inserted.
                    CustomSQLiteOpenHelper helper2 = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db2 = helper2.getWritableDatabase();
                    boolean isAddedChatData = helper2.CF_CheckedChatData_useChatNo(db2, cno, false);
                    if(isAddedChatData) {
                        helper2.CF_updateLastChatInfo(db2, cno, msg, CommonFunction.CF_getDateTime(dt), dt, false);
                    } else {
                        if(helper2.CF_getChatNoConditionOfMemberNo(db2, joMemberNoArray, false) == -1) {
                            helper2.CF_updateChatNo(db2, cno, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), joMemberNoArray, false);
                        } else {
                            helper2.CF_insertChatData(db2, cno, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), msg, CommonFunction.CF_getDateTime(dt), 1, dt, joMemberNoArray, joMemberIdArray, joMemberTypeArray, joNickNameArray, false);
                        }
                    }
                    helper2.CF_updateLastChatInfo(db2, cno, msg, CommonFunction.CF_getDateTime(dt), dt, true);
                    helper2.close();
                }
            }
            saveMessage(
                    cno
                    , SharedPreferencesFunc.getUserNo(getApplicationContext())
                    , msgNo
                    , SharedPreferencesFunc.getUserId(getApplicationContext())
                    , SharedPreferencesFunc.getUserLevel(getApplicationContext())
                    , msg
                    , CommonFunction.CF_getDateTime(dt)
                    , "", "", "", 0, 0, "[]", false, false, true
                    , dt
                    , 0, true
            );
        }
        // The acknowledgement is sent for every received message, including one already stored, so
        // a repeated delivery is still confirmed.
        sendOfSND_OTH_OK(msgNo);
    }

    /**
     * Handles the reply for a sent text message. It follows the same steps as the link reply, but
     * the chat preview gets the whole pending text.
     */
    private void processOfReceiveCode_SND_OK(JSONObject json) throws JSONException {
        boolean flagOk = json.getBoolean("flagOk");
        // Unlike the link reply, errMsg is required here. A reply without it throws JSONException
        // before any state changes.
        String errMsg = json.getString("errMsg");
        long smc = json.getLong("smc");
        int cno = json.getInt("cno");
        int msgNo = json.getInt("mc");

        String sendWaitTextMsg = "";
        int idx = data_message.CF_getIndexOfSmc(smc);
        if (idx >= 0) {
            data_message.CF_updateMsgNo(idx, msgNo);
            sendWaitTextMsg = data_message.CF_getMessage(idx);
        } else {
            sendWaitTextMsg = getSendWaitTextMessage(smc);
        }
        if (!TextUtils.isEmpty(sendWaitTextMsg)) {
            deleteSendWaitTextMessageData(smc);
            if (flagOk) {
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                helper.CF_updateLastChatInfo(helper.getWritableDatabase(), cno, sendWaitTextMsg, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                if(chatNo == cno) {
                    adapter_message.CF_updateShowTime(idx);
                }
                saveMessage(cno
                        , SharedPreferencesFunc.getUserNo(getApplicationContext())
                        , msgNo
                        , SharedPreferencesFunc.getUserId(getApplicationContext())
                        , SharedPreferencesFunc.getUserLevel(getApplicationContext())
                        , sendWaitTextMsg
                        , CommonFunction.CF_getCurrentDateTime()
                        , "", "", "", 0, 0, "[]", false, false, true
                        , Calendar.getInstance().getTimeInMillis()
                        , 0, true
                );
            } else {
                if(cno > 0) {
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    helper.CF_updateLastChatInfo(helper.getWritableDatabase(), cno, getResources().getString(R.string.label_no_app_user), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                }
                if(chatNo == cno) {
                    adapter_message.CF_showReSend(idx);
                }
            }
        }
    }

    private void addMessageDataFromSQLite() throws JSONException {
        // Without a chat number (-1) there is no stored history to load.
        if(chatNo > -1) {
            CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            // Only messages newer than the last msgNo in memory are fetched, so repeated calls
            // append without duplicates.
            JSONArray joMessageList = helper.CF_getReceivedNewMessageList(db, chatNo, data_message.CF_getLastMsgNo(), true);
            for (int i = 0; i < joMessageList.length(); i++) {
                JSONObject joMsg = joMessageList.getJSONObject(i);
                data_message.CF_addDataFromSQLite(joMsg);
                adapter_message.CF_addDataNotNotify(
                        joMsg.getString("text")
                        , joMsg.getString("dateText")
                        , false
                        , false
                        , joMsg.getString("filePath")
                        , joMsg.getString("devicePath")
                        , joMsg.getString("thumbPath")
                        , joMsg.getInt("imgWidth")
                        , joMsg.getInt("imgHeight")
                        , 0
                        , joMsg.getLong("fileSize")
                );
            }
            // The list is notified once after the loop instead of once per row, and not at all
            // when nothing was added.
            if (joMessageList.length() > 0) {
                adapter_message.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the list from storage, then appends pending messages and scrolls to the end.
     */
    private void setMessageDataFromSQLite() throws JSONException {
        int selectIndex = -1;
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        if(chatNo > -1) {
            data_message.CF_clearData();
            JSONArray joMessageList = helper.CF_getMessageList(db, chatNo, data_message.CF_getMinMsgNo(), false);
            data_message.CF_setDataFromSQLite(joMessageList);

            adapter_message.CF_setData(
                    data_message.CF_getMsgArray()
                    , data_message.CF_getTimeList()
                    , data_message.CF_getFlagSendarray()
                    , data_message.CF_getFilePathList()
                    , data_message.CF_getDevicePathList()
                    , data_message.CF_getThumbPathList()
                    , data_message.CF_getImgWidthList()
                    , data_message.CF_getImgHeightList()
                    , data_message.CF_getReadedCountList()
                    , data_message.CF_getFileSizeList()
            );
        }

        // Pending messages are also matched by receiver, so they appear even when chatNo is still
        // -1 and no stored history was loaded.
        JSONArray joSendWaitlist = helper.CF_getSendWaitMessageJsonForDisplay(db, chatNo, new JSONArray().put(receiverNo), true);
        for(int i = 0; i < joSendWaitlist.length(); i++) {
            // The string is parsed twice so the data list and the adapter row get separate
            // objects.
            JSONObject joSendWaitMsg = new JSONObject(joSendWaitlist.getString(i));
            data_message.CF_addData(new JSONObject(joSendWaitlist.getString(i)));
            // Pending rows show the current time rather than their original send time.
            adapter_message.CF_addDataNotNotify(
                    joSendWaitMsg.getString("msg")
                    , CommonFunction.CF_getCurrentDateTime()
                    , true
                    , true
                    , ""
                    , ""
                    , ""
                    , 0
                    , 0
                    , 0
                    , 0
            );
        }
        adapter_message.notifyDataSetChanged();
        // This scrolls to the last row. An empty list gives -1, which is clamped to 0.
        selectIndex = listView.getCount()-1;
        if(selectIndex < 0) {
            selectIndex = 0;
        }
        listView.setSelection(selectIndex);
    }

    /**
     * Shows a notification that opens Activity_Notification with the chat number, message number
     * and both nicknames.
     */
    private void showNotification(int cno, int msgNo, String otherNickName, String groupNickName, String msg, int reqCode) {
        long currentTime = System.currentTimeMillis();
        Intent intent = new Intent(getApplicationContext(), Activity_Notification.class);
        intent.setAction(Long.toString(currentTime));
        intent.putExtra("actionValue", currentTime);
        intent.putExtra("startCode", "CH");
        intent.putExtra("arg1", cno);
        intent.putExtra("arg2", msgNo);
        intent.putExtra("str1", otherNickName);
        intent.putExtra("str2", groupNickName);
        // The action is set to the current time so every notification gets its own PendingIntent.
        // With an equal intent and the same reqCode, FLAG_UPDATE_CURRENT would overwrite the
        // extras of notifications already shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O a channel id is required. It is read from the string resource whose
            // id is reqCode, so reqCode must also be a valid string resource id, or getString
            // throws.
            builder = new NotificationCompat.Builder(getApplicationContext(), getResources().getString(reqCode));
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentTitle("상담 메시지");
        builder.setTicker(otherNickName + " : " + msg);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(otherNickName + " : " + msg));
        builder.setContentIntent(pendingIntent);
        builder.setContentText(otherNickName + " : " + msg);
        // The mipmap icon is used from Lollipop on; older versions take the drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // The tag is the chat number and the id is reqCode, so a later notification for the same
        // chat and request code replaces the earlier one instead of stacking.
        notificationManager.notify(cno+"", reqCode, builder.build());
    }
}
