/*
 * Turns incoming Firebase data messages into notifications, a wake screen or floating chat view,
 * or a forced logout. onMessageReceived acts only when the app's notifications are enabled and the
 * payload's member number matches the stored user number. It then dispatches on the "type" code:
 * CH goes to processOfCH, EX to processOfEX, and any other code becomes a notification whose title
 * comes from getNotificationTitle. processOfCH records a new chat room in the local SQLite chat
 * database before showing the message. processOfEX wipes chat data and the stored login when the
 * payload names this user and this device; parse failures anywhere are caught at the top and only
 * printed.
 */
package norsavio.hym3.community.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.activity.Activity_Notification;
import norsavio.hym3.community.activity.Activity_WakeScreen;
import norsavio.hym3.community.activity.CustomNotifyDialogActivity;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.service.Service_FloatingView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Type codes compared against the payload's "type" value; CH and EX are dispatched to their
     * own handlers, and all others only pick a notification title and channel.
     */
    private final String code_noteThink = "NT";
    private final String code_noticeGroup = "NG";
    private final String code_feedBack = "FB";
    private final String code_chatting = "CH";
    private final String code_logOut = "EX";
    private final String code_scaleUser = "US";
    private final String code_thinkPang = "TP";
    private final String code_noteLife = "NL";
    private final String code_noteSymptom = "NS";
    private final String code_groupScale = "GS";
    private final String code_community = "CM";
    private final String code_poll = "PB";
    private final String code_norsavioAlarm = "ZZ";
    private final String code_mind = "HT";
    private final String code_think = "TN";
    private final String code_thinkFeed = "TFB";
    private final String code_thinkReply = "TNR";
    private final String code_thinkEnd = "TNE";
    private final String code_noticeGroupReply = "NGR";
    private final String code_communityReply = "CMR";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            /*해당 앱의 알림 허용을 사용자가 거부하였으면, 알림메시지를 생성하지 않는다.
            일반 알림 및 플로팅 뷰에도 해당되었으므로, 이 앱의 FCM을 사용하는 모든 기능이 메시지를 세팅하지 않는다.*/
            if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                // Every value in the payload is a string, so numbers are parsed here and a
                // non-numeric value throws into the outer catch.
                Map<String, String> data = message.getData();

                // A payload without "type" keeps the empty string and takes the generic
                // notification path with the default title.
                String type = "";
                Integer memberNo = 0;

                if (data.containsKey("type")) {
                    type = data.get("type");
                }

                // "memberNo" wins over the short key "mn"; a payload with neither is treated as
                // member 0.
                if (data.containsKey("memberNo")) {
                    memberNo = Integer.parseInt(data.get("memberNo"));
                } else if (data.containsKey("mn")) {
                    memberNo = Integer.parseInt(data.get("mn"));
                }

                //자신에게 온 메시지인지 체크한다.
                if (memberNo == SharedPreferencesFunc.getUserNo(getApplicationContext())) {
                    //상담요청(CH)메시지는 사용자가 관리자, 선생님일때만 받아야한다.
                    if (type.equals(code_chatting)) {
                        // With the chat service flag on, every CH message is processed; otherwise
                        // both this user's level and the sender's "omt" must be admin or doctor.
                        if (SharedPreferencesFunc.getflagServiceChatting(getApplicationContext())) {
                            processOfCH(data);
                        } else {
                            if ((SharedPreferencesFunc.getUserLevel(getApplicationContext()).equals("admin")
                                    || SharedPreferencesFunc.getUserLevel(getApplicationContext()).equals("doctor"))) {
                                boolean flagTeacher = false;
                                // A CH payload without "omt" throws here when the chat service
                                // flag is off, and the catch drops the message.
                                String omt = data.get("omt");
                                if (omt.equals("admin") || omt.equals("doctor")) {
                                    flagTeacher = true;
                                }

                                if (flagTeacher) {
                                    processOfCH(data);
                                }
                            }
                        }
                    } else if (type.equals(code_logOut)) {
                        processOfEX(data);
                    } else {
                        // key1 and key2 are required for the generic path: a missing or
                        // non-numeric value throws and no notification is shown.
                        String msg = data.get("msg");
                        Integer key1 = Integer.parseInt(data.get("key1"));
                        Integer key2 = Integer.parseInt(data.get("key2"));
                        // pushNo is optional and stays 0 when absent.
                        Integer pushNo = 0;

                        if (data.containsKey("pushNo")) {
                            pushNo = Integer.parseInt(data.get("pushNo"));
                        }

                        // channelId holds a string resource id; showNotification also uses it as
                        // the notification id and the PendingIntent request code.
                        int channelId = R.string.noti_channel_default_id;
                        //게시판과관련된 메시지는 게시판 노티피케이션채널을 사용한다.
                        if(type.equals(code_noticeGroup) || type.equals(code_noticeGroupReply) || type.equals(code_community) || type.equals(code_communityReply)){
                            channelId = R.string.noti_channel_board_id;
                        }

                        // The timestamp action makes each intent distinct for PendingIntent
                        // matching, which compares the action but not the extras, so an older
                        // notification's intent is not overwritten.
                        long actionValue = System.currentTimeMillis();
                        Intent intent = new Intent(getApplicationContext(), Activity_Notification.class);
                        intent.setAction(Long.toString(actionValue));
                        intent.putExtra("actionValue", actionValue);
                        intent.putExtra("startCode", type);
                        intent.putExtra("arg1", key1);
                        intent.putExtra("arg2", key2);
                        intent.putExtra("arg3", pushNo);
                        // str1 and str2 carry nickname and id only for CH; here they are blank so
                        // Activity_Notification always receives the same extra set.
                        intent.putExtra("str1", "");
                        intent.putExtra("str2", "");
                        showNotification(getNotificationTitle(type), msg, intent, channelId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including NumberFormatException from parsing, is only printed and the
            // message is lost.
            e.printStackTrace();
        }
    }

    /*강제로 로그아웃 하게되는 경우*/
    private void processOfEX(Map<String, String> payload) {
        // Missing keys stay empty strings and are compared as such below.
        String memberId = "";
        String uniqueAppId = "";

        if (payload.containsKey("memberId")) {
            memberId = payload.get("memberId");
        }

        if (payload.containsKey("uniqueAppId")) {
            uniqueAppId = payload.get("uniqueAppId");
        }

        // Both the stored user id and this device's UUID must match, so a logout sent for another
        // device of the same account is ignored here.
        if (checkMemberId(memberId) && checkUniqueAppId(uniqueAppId)) {
            // Chat data is deleted before the login is reset.
            deleteChatting();

            SharedPreferencesFunc.setKillAppInfo(getApplicationContext(), true);

            // Resets the stored login to user number 0 with empty strings, not authorised and chat on.
            SharedPreferencesFunc.setLogInInfo(getApplicationContext(), 0, "", "", "", "", "", "", "", "", false, true);
            // The dialog is launched right away, not attached to a notification.
            showAppKillPendingIntent("다른 단말기에서 로그인 하였습니다.");
        }

        // Runs whether or not the ids matched, so any EX message for this member clears the app's
        // notifications.
        NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notiManager.cancelAll();
    }

    /*상담요청메시지*/
    private void processOfCH(Map<String, String> data) {
        // cno, mc, omn and dt must be numeric; a missing or bad value throws before anything is
        // stored or shown.
        int chatNo = Integer.parseInt(data.get("cno"));
        Integer.parseInt(data.get("mc"));
        String message = data.get("msg");
        int otherMemberNo = Integer.parseInt(data.get("omn"));
        String otherMemberId = data.get("omi");
        String otherMemberType = data.get("omt");
        String otherNickName = data.get("onn");
        long dateTime = Long.parseLong(data.get("dt"));
        // Boolean.parseBoolean yields false for a missing "flagShort", so no ellipsis is added.
        boolean flagShort = Boolean.parseBoolean(data.get("flagShort"));

        boolean flagTeacher = otherMemberType.equals("admin") || otherMemberType.equals("doctor");

        // The helper takes JSON arrays of members, so the single sender is wrapped in one-element
        // arrays.
        JSONArray jaOtherMemberNos = new JSONArray();
        jaOtherMemberNos.put(otherMemberNo);

        JSONArray jaOtherMemberIds = new JSONArray();
        jaOtherMemberIds.put(otherMemberId);

        JSONArray jaOtherMemberTypes = new JSONArray();
        jaOtherMemberTypes.put(otherMemberType);

        JSONArray jaOtherNickNames = new JSONArray();
        jaOtherNickNames.put(otherNickName);

        //상담요청 db에 insert
        CustomSQLiteOpenHelper openHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase dbChatInfo = openHelper.getWritableDatabase();

        // A room is considered only when this chatNo is not already stored.
        if (!openHelper.CF_CheckedChatData_useChatNo(dbChatInfo, chatNo, false)) {
            // The result is 0 when there is no room with this member and -1 for the room made on
            // this device that still waits for its number (left to the chat socket to renumber);
            // in every other case a room is added under the incoming chatNo.
            int existChatNo = openHelper.CF_getChatNoConditionOfMemberNo(dbChatInfo, jaOtherMemberNos, false);

            if (existChatNo != -1) {
                openHelper.CF_insertChatData(dbChatInfo
                        , chatNo
                        , SharedPreferencesFunc.getUserNo(FcmListenerService.this)
                        , message
                        , CommonFunction.CF_getDateTime(dateTime)
                        , 1
                        , dateTime
                        , jaOtherMemberNos
                        , jaOtherMemberIds
                        , jaOtherMemberTypes
                        , jaOtherNickNames
                        , false);
            }
        }
        // The database is closed before any UI work so the handle is not held while activities
        // start.
        dbChatInfo.close();

        //화면 표시용 메시지(알림에는 원문을 사용한다)
        String displayMessage = message;
        if (flagShort) {
            displayMessage += "...";
        }

        boolean isScreenOn = CommonFunction.CF_isScreenOn(getApplicationContext());
        boolean isRootActivity = CommonFunction.isRootActivity(getApplicationContext(), Activity_WakeScreen.class.getName());
        // Screen off, or Activity_WakeScreen at the root of the task, shows the wake screen;
        // otherwise a floating view is used.
        if (!isScreenOn || isRootActivity) {
            Intent intent = new Intent(getApplicationContext(), Activity_WakeScreen.class);
            // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP
            // delivers to an existing top instance instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("msg", displayMessage);
            intent.putExtra("flagTeacher", flagTeacher);
            intent.putExtra("arg1", chatNo);
            intent.putExtra("arg2", otherMemberNo);
            intent.putExtra("str1", otherNickName);
            intent.putExtra("str2", otherMemberId);
            startActivity(intent);
        } else {
            // From Android M the overlay permission is checked and the floating view is skipped
            // without it; older versions need no runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    showFloatingView(otherNickName, displayMessage, flagTeacher);
                }
            } else {
                showFloatingView(otherNickName, displayMessage, flagTeacher);
            }
        }

        // The notification is always posted, in addition to the wake screen or floating view.
        long actionValue = System.currentTimeMillis();
        Intent intent = new Intent(getApplicationContext(), Activity_Notification.class);
        intent.setAction(Long.toString(actionValue));
        intent.putExtra("actionValue", actionValue);
        intent.putExtra("startCode", "CH");
        intent.putExtra("arg1", chatNo);
        intent.putExtra("arg2", otherMemberNo);
        intent.putExtra("str1", otherNickName);
        intent.putExtra("str2", otherMemberId);
        // Tagging with chatNo gives each room its own notification, and a later message for the
        // same room replaces the earlier one.
        showNotification("상담 메시지", otherNickName + " : " + message, intent, R.string.noti_channel_chat_id, chatNo + "");
        // The same room tag is then cancelled under the second chat channel id.
        CommonFunction.CF_cancelNotification(getApplicationContext(), chatNo + "" , R.string.noti_channel_chat_2_id);
    }

    /**
     * Compares the base activity of the single task returned by getRunningTasks(1) with this
     * class's name.
     */
    private boolean isRootActivity() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

        for (int i = 0; i < runningTaskInfo.size(); i++) {
            ComponentName cn = runningTaskInfo.get(i).baseActivity;

            if (cn.getClassName().equals(getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts without a tag; combined with the channel-based id, a later untagged notification on
     * the same channel replaces the earlier one.
     */
    private void showNotification(String title, String message, Intent intent, int channelId) {
        showNotification(title, message, intent, channelId, "");
    }

    private void showNotification(String title, String message, Intent intent, int channelId, String tag) {
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent; callers'
        // timestamp actions keep matches from occurring across messages.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), channelId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notiBuilder;

        //SDK 26이후부터는 알림채널 ID를 지정해야한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a builder needs the channel id string, read here from the resource
            // id.
            notiBuilder = new NotificationCompat.Builder(getApplicationContext(), getResources().getString(channelId));
        } else {
            notiBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        notiBuilder.setWhen(System.currentTimeMillis());
        // Durations in milliseconds, alternating off and on from the start: wait 500, vibrate 100,
        // wait 500, vibrate 100.
        long[] vibratePattern = new long[4];
        vibratePattern[0] = 500;
        vibratePattern[1] = 100;
        vibratePattern[2] = 500;
        vibratePattern[3] = 100;
        notiBuilder.setVibrate(vibratePattern);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentTitle(title);
        notiBuilder.setTicker(message);
        notiBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notiBuilder.setContentIntent(pendingIntent);
        notiBuilder.setContentText(message);
        notiBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        // Lollipop and later use the mipmap launcher icon; older versions use the drawable one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notiBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            notiBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The (tag, id) pair identifies the notification, so equal pairs replace each other.
        notificationManager.notify(tag, channelId, notiBuilder.build());
    }

    //플로팅뷰를 보여준다.
    private void showFloatingView(String name, String message, boolean flagTeacher) {
        Intent intentService = new Intent(FcmListenerService.this, Service_FloatingView.class);
        intentService.putExtra("name", name);
        intentService.putExtra("text", message);
        // The floating view is told not to vibrate, since the notification posted afterwards
        // vibrates.
        intentService.putExtra("vibration", false);
        intentService.putExtra("flagTeacher", flagTeacher);

        // From Android O a background start must go through startForegroundService, and the
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getApplicationContext(), intentService);
        } else {
            startService(intentService);
        }
    }

    /*채팅 데이터와 이미지 캐시를 삭제한다.*/
    private void deleteChatting() {
        CustomSQLiteOpenHelper openHelper = new CustomSQLiteOpenHelper(FcmListenerService.this);
        SQLiteDatabase dbChatInfo = openHelper.getWritableDatabase();
        // Both chat tables are cleared on one writable handle.
        openHelper.CF_deleteChatInfoTable(dbChatInfo, false);
        openHelper.CF_deleteMessageTable(dbChatInfo, true);

        try {
            // Cache errors are only printed, so the chat tables stay deleted even if clearing the
            // image cache fails.
            FileCacheFactory.CP_initialize(FcmListenerService.this);

            // A cache is created only when none of that name exists, so CP_get below can find one
            // to clear.
            if (!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME)) {
                // Created only when no cache of that name exists, so it can then be cleared.
                FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
            }

            FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME).CP_clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The helper is closed after the cache work, whichever way it ended.
        openHelper.close();
    }

    /*유효한 memberId인지 체크한다.*/
    private boolean checkMemberId(String memberId) {
        // Exact, case-sensitive comparison with the stored user id.
        if (SharedPreferencesFunc.getUserId(getApplicationContext()).equals(memberId)) {
            return true;
        } else {
            return false;
        }
    }

    /*유효한 uniqueAppId인지 체크한다.*/
    private boolean checkUniqueAppId(String uniqueAppId) {
        // Compares the payload's id with this device's UUID from CommonFunction.
        if (uniqueAppId.equals(CommonFunction.CF_getUUID(getApplicationContext()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the notify dialog immediately by sending the pending intent instead of attaching it to
     * a notification.
     */
    private void showAppKillPendingIntent(String message) {
        Intent intent = new Intent(getApplicationContext(), CustomNotifyDialogActivity.class);
        intent.putExtra("notiMessage", message);
        intent.putExtra("flagMove", false);
        intent.putExtra("flagKill", true);

        // Request code 1 with FLAG_UPDATE_CURRENT means repeated calls reuse one pending intent
        // and replace its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // send() starts the activity now; a cancelled pending intent is only printed.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    //타입코드에 따라서 알림타이틀을 반환한다.
    private String getNotificationTitle(String typeCode) {
        if (typeCode.equals(code_noteThink) || typeCode.equals(code_noteLife)) {
            return "생각기록";
        } else if (typeCode.equals(code_noticeGroup)) {
            return "단체공지";
        } else if (typeCode.equals(code_feedBack)) {
            return "생각기록 피드백";
        } else if (typeCode.equals(code_scaleUser)) {
            return "스케일 완료";
        } else if (typeCode.equals(code_thinkPang)) {
            return "씽크팡";
        } else if (typeCode.equals(code_noteSymptom)) {
            return "증상기록";
        } else if (typeCode.equals(code_groupScale)) {
            return "그룹스케일";
        } else if (typeCode.equals(code_community)) {
            return "커뮤니티";
        } else if (typeCode.equals(code_poll)) {
            return "설문조사";
        } else if (typeCode.equals(code_norsavioAlarm)) {
            return "(주)Norsavio 알림";
        } else if (typeCode.equals(code_mind)) {
            return "마음톡톡";
        } else if(typeCode.equals(code_think)){
            return "생각기록";
        }else if(typeCode.equals(code_thinkFeed)){
            return "생각기록 피드백";
        }else if(typeCode.equals(code_thinkReply)){
            return "생각기록 댓글";
        }else if(typeCode.equals(code_thinkEnd)){
            return "스티커 획득";
        }else if(typeCode.equals(code_noticeGroupReply)){
            return "공지사항 댓글";
        } else if(typeCode.equals(code_communityReply)){
            return "커뮤니티 댓글";
        } else {
            return "힘";
        }
    }
}
