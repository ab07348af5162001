package norsavio.hym3.community.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.netwrok.NetworkUtil;
import norsavio.hym3.community.service.Service_FloatingView;
import norsavio.hym3.community.service.Service_Socket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*------------------------------------------------------------------------------------------
Activity_ForChatting
뷰 기능의 구성 : 1개의 브로드캐스트 리시버 및 1개의 서비스가 사용됨
                - 서비스를 불러와 socket을 연결(onWindowFocusChanged)
                - onStop에서 브로드캐스트를 해제함
-------------------------------------------------------------------------------------------*/
public abstract class Activity_ForChatting extends Activity_Default {

    //채팅 기능 사용 여부
    protected boolean flagForChatting = true;

    //소켓 서비스와 사용될 콜백메소드
    private Service_Socket.ICallback callback = new Service_Socket.ICallback() {
        @Override
        public void onMsg(String serverAnswer) {
            // Server frames are handed to receiveOnMsg, which parses them and dispatches by code.
            receiveOnMsg(serverAnswer);
        }

        @Override
        public void onError(String errMsg, String error) {

        }
    };

    //서비스 변수 & 관련 변수
    protected Service_Socket service;
    protected ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the local binder type, so the service has to run in the same
            // process.
            service = ((Service_Socket.LocalBinder)iBinder).getService();

            //소켓 서비스를 연결해 줌
            service.CF_connectSocket();

            //콜백함수를 등록해 줌
            service.CF_registerCallBack(callback);

            // The flag is set when binding is asked for, so onStop unbinds even before this
            // connection arrives.
            flagBindService = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    protected boolean flagBindService;

    //네트워크 상태 변경을 받는 브로드 캐스트 리시버
    protected BroadcastReceiver receiver;

    //채팅방에 백그라운드로 콜한 채팅 내용을 전달하기 위한 배열
    protected ArrayList<String> arrJsonStrForChatRoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInitOrigin();
    }

    /*--------------------------------------------------------------------------------------
    onStart를 수정하여 브로드 캐스트를 추가
    onWindowFocusChanged를 수정해서 서비스를 연결함
    --------------------------------------------------------------------------------------*/
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Binding runs on every focus gain while chat is enabled and turned on in preferences, not
        // once per lifecycle.
        if(hasFocus && flagForChatting) {
            if(SharedPreferencesFunc.getFlagChatOn(getApplicationContext())) {

                //소켓 연결 다시 시작
                Intent intent = new Intent(Activity_ForChatting.this, Service_Socket.class);
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
                flagBindService = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered in onStart and removed in onStop, keeping the two steps
        // paired.
        if(flagForChatting) {
            if(SharedPreferencesFunc.getFlagChatOn(getApplicationContext())) {
                //네트워크 상태 변경에 관한 브로드 캐스트 리시버를 정의해 줌
                registerNetworkReceiver();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //브로드 캐스트 리시버를 제거
        if(receiver != null) {
            try {
                // The reference is cleared only when unregistering succeeds; on an exception it
                // stays set, and the next onStop tries again.
                unregisterReceiver(receiver);
                receiver = null;
            }catch(Exception e) { }
        }

        if(flagForChatting) {
            //소켓 서비스와의 연결을 중지함
            if(flagBindService) {

                // The flag is cleared before unbinding, so a failed unbind is not retried.
                flagBindService = false;

                try {
                    unbindService(connection);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // The socket is closed only when the app goes to the background or the screen is off,
            // so moving between activities in the foreground keeps it open.
            if(CommonFunction.CF_isApplicationSentToBackground((Activity_ForChatting.this)) || !CommonFunction.CF_isScreenOn(Activity_ForChatting.this)) {
                // The service reference outlives the unbind, so it can still be used here after
                // unbindService.
                if(service != null) {
                    try {
                        service.CF_closeSocket();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*--------------------------------------------------------------------------------------
    void receiveOnMsg(String result)
    콜백 메소드에서 수신된 메시지를 가지고 JSONObject객체를 생성해 주고 , processOfCode 메소드를 부름
    --------------------------------------------------------------------------------------*/
    private void receiveOnMsg(String result) {
        try {
            // Any parse or handler failure is caught and printed here, so a bad frame does not
            // stop the callback thread.
            JSONObject jsonResult = new JSONObject(result);
            processOfCode(jsonResult, false);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /*--------------------------------------------------------------------------------------
    void setInitOrigin()
    초기 변수를 세팅하는 메소드
    --------------------------------------------------------------------------------------*/
    private void setInitOrigin() {
        //서비스 관련 변수
        flagBindService = false;

        // The list is created once in onCreate and grows as send and receive results arrive;
        // nothing in this class removes entries from it.
        arrJsonStrForChatRoom = new ArrayList<>();
    }

    /*--------------------------------------------------------------------------------------
    void registerNetworkReceiver()
    네트워크 변경에 관한 메소드를 정의해 줌
    --------------------------------------------------------------------------------------*/
    private void registerNetworkReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both connectivity and Wi-Fi state broadcasts lead to the same check, which
                // compares the current type with the last one stored.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int networkType = NetworkUtil.getConnectivityStatus(Activity_ForChatting.this);
                    // Only a real change of network type acts; repeated broadcasts for the same
                    // type are ignored because the type was already stored.
                    if(networkType != NetworkUtil.getLastConnectivityType()) {
                        NetworkUtil.setLastConnectivityType(networkType);

                        // Network changes are ignored until binding the service has been asked
                        // for; the service itself is used only once connected.
                        if(flagBindService) {
                            // When the connection drops, an open socket is closed and no reconnect
                            // is scheduled.
                            if(networkType == NetworkUtil.TYPE_NOT_CONNECTED) { //인터넷 연결이 끊어진 경우
                                if(service != null) {
                                    if(service.CF_isConnected()) {
                                        try {
                                            service.CF_closeSocket();

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }else if(networkType == NetworkUtil.TYPE_WIFI) { //와이파이 연결이 된 경우
                                if(service != null) {
                                    if(service.CF_isConnected()) {
                                        try {
                                            service.CF_closeSocket();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                //시간을 두고 재연결
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(service != null) {
                                            if(!service.CF_isConnected() && !service.CF_getFlagIsTryConnect()) {
                                                service.CF_connectSocket();
                                            }
                                        }
                                    }
                                }, 1000);

                            }else if(networkType == NetworkUtil.TYPE_MOBILE) { //모바일 연결이 된 경우
                                if(service != null) {
                                    if(service.CF_isConnected()) {
                                        try {
                                            service.CF_closeSocket();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                //시간을 두고 재연결
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(service != null) {
                                            if(!service.CF_isConnected() && !service.CF_getFlagIsTryConnect()) {
                                                service.CF_connectSocket();
                                            }
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                }
            }
        };
        // The filter must list the same two actions that onReceive checks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    //send 메소드 -------------------------------------------------------------------
    /*--------------------------------------------------------------------------------------
    void deleteSendWaitTextMessageData(long sendMessageCode)
      - sendMessageCode 를 넘겨 받아 해당하는 임시 메시지를 삭제함
     --------------------------------------------------------------------------------------*/
    private void deleteSendWaitTextMessageData(long sendMessageCode) {
        //DB 객체 생성
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        // The queued text is read before the row is deleted below, because after deletion there is
        // nothing left to match against the in-memory queue.
        String sendWaitMessage = helper.CF_getSendServerMsg(database, sendMessageCode, false);

        //삭제할 Wait 메시지를 배열 목록에서 검색하고 삭제함
        for(int i=0; i < EnvConfig.arrNotSendChattingMsg.size(); i++) {
            // Queued entries are stored with the "<EOF>" terminator appended, so the stored text
            // has to be matched with the same suffix. Only the first equal entry is removed.
            if(EnvConfig.arrNotSendChattingMsg.get(i).equals(sendWaitMessage+"<EOF>")) {
                EnvConfig.arrNotSendChattingMsg.remove(i);
                break;
            }
        }

        //데이터를 삭제
        helper.CF_deleteSendWaitMessage(database, sendMessageCode, true);
    }

    /*--------------------------------------------------------------------------------------
        String getSendWaitTextMessage(long sendMessageCode)
          - sendMessageCode 를 넘겨 받아 해당하는 임시 메시지 정보를 반환함
    --------------------------------------------------------------------------------------*/
    private String getSendWaitTextMessage(long sendMessageCode) {
        //DB 객체 생성
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getReadableDatabase();

        try {
            return helper.CF_getMsgFromSendWaitMessage(database, sendMessageCode,true);
        }catch(JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /*--------------------------------------------------------------------------------------
    String getSendWaitMessage(long sendMessageCode)
      - sendMessageCode 를 넘겨 받아 해당하는 임시 메시지 정보를 반환함
    --------------------------------------------------------------------------------------*/
    private String getSendWaitMessage(long sendMessageCode) throws JSONException {
        //DB 객체 생성
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getReadableDatabase();

        return helper.CF_getMsgFromSendWaitMessageJsonForDisplay(database, sendMessageCode,true);
    }

    /*--------------------------------------------------------------------------------------
    void saveMessage
        -파라메터 정보를 조합해 local DB에 메시지를 저장
     --------------------------------------------------------------------------------------*/
    private void saveMessage(int chatNumber, int memberNo, int messageCode, String memberId, String memberLevel, String message,
                             String messageTime, String filePath, String devicePath, String thumbPath, int imgWidth, int imgHeight,
                             String readedMemberNo, boolean flagSendRcv, boolean flagIsFile, boolean flagSendMsg, long msgTimeMillis, long fileSize, boolean forceCloseDB) {
        //DB 객체 생성
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        helper.CF_insertMessageData(database, chatNumber, memberNo, messageCode, memberId, memberLevel,
                message, messageTime, filePath, devicePath, thumbPath, imgWidth, imgHeight, readedMemberNo,
                flagSendRcv, flagIsFile, flagSendMsg, msgTimeMillis, fileSize, forceCloseDB);
    }

    //서버와의 통신을 위한 로컬 메소드(send메소드 및 processOfCode 메소드 사용)--------------------------------------------------------------------------------------
    /*--------------------------------------------------------------------------------------
    void sendOfSND_OTH_OK(int otherMsgCode)
      - 다른 사용자로부터 수신된 내용을 서버에게 알려주는 메소드
     --------------------------------------------------------------------------------------*/
    private void sendOfSND_OTH_OK(int otherMsgCode) throws JSONException {
        //전달할 메시지 포멧 생성
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", "SND_OTH_OK");
        jsonObject.put("mc", otherMsgCode);

        // The acknowledgement carries only the code and the message code "mc".
        service.CF_sendMsg(jsonObject.toString()+"<EOF>", 0);
    }

    /*--------------------------------------------------------------------------------------
    void sendOfINIT_OK
       - 서버측에 INIT_OK 메시지를 전달해 줌 - 서버에서 INIT 정보를 받았음을 알려줌
     --------------------------------------------------------------------------------------*/
    private void sendOfINIT_OK(String lastCode, String lastJson) throws JSONException {
        //전달할 메시지 포멧 생성
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", "INIT_OK");
        jsonObject.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        jsonObject.put("mi", SharedPreferencesFunc.getUserId(getApplicationContext()));
        // last_code and last_json echo the final INIT entry; both are empty strings when that
        // entry had no "code".
        jsonObject.put("last_code", lastCode);
        jsonObject.put("last_json", lastJson);

        service.CF_sendMsg(jsonObject.toString()+"<EOF>", 0);
    }

    //서버와의 통신을 위한 로컬 메소드(processOfCode 메소드 호출의 중심이되는 메소드) - 모든 코드의 시작점 ----------------------------------------
    /*--------------------------------------------------------------------------------------
    void processOfCode(JSONObject jsonCode, boolean flagInit)
      - 소켓 서버와 데이터의 교환에서 서버에서 요청된 내용에 대한 코드를 판단해서 처리해 주는 메소드 - 클라이언트의 요청이 아니라 서버의 요청을 응답하는 메소드이다.
      - 콜백 메소드(receiveOnMsg) 또는 processOfINIT 메소드에서 호출됨
      - flagInit : INIT 상태에서 호출된 경우엔 알림을 보내지 않음
     --------------------------------------------------------------------------------------*/
    protected void processOfCode(JSONObject jsonCode, boolean flagInit) throws JSONException {
        // A message without "code" is ignored, and unknown codes fall through with no action.
        if(jsonCode.has("code")) {
            String code = jsonCode.getString("code");

            if(code.equals("REQ")) {
                processOfReceiveCode_REQ();
            }else if(code.equals("REQ_OK")) {
                // REQ_OK must contain both flagOk and errMsg; getBoolean and getString throw if
                // either is missing, and the exception propagates to the caller.
                boolean flagOk = jsonCode.getBoolean("flagOk");
                String errMsg = jsonCode.getString("errMsg");
                processOfReceiveCode_REQ_OK(flagOk, errMsg);
            }else if(code.equals("NEW_OK")) {
                processOfReceiveCode_NEW_OK(jsonCode);
            }else if(code.equals("SND_OK")) {
                processOfReceiveCode_SND_OK(jsonCode);
            }else if(code.equals("SND_IMG_OK")) {
                processOfReceiveCode_SND_IMG_OK(jsonCode);
            }else if(code.equals("SND_MOV_OK")) {
                processOfReceiveCode_SND_MOV_OK(jsonCode);
            }else if(code.equals("SND_OTH")) {
                processOfReceiveCode_SND_OTH(jsonCode);
                // The broadcast is sent after the handler returns normally; if the handler throws,
                // nothing is broadcast.
                sendBroadcastSND_OTH();
            }else if(code.equals("SND_LNK_OK")) {
                processOfReceiveCode_SND_LINK_OK(jsonCode);
            }else if(code.equals("RCV")) {
                processOfReceiveCode_RCV(jsonCode,flagInit);
            }else if(code.equals("RCV_LNK"))  {
                processOfReceiveCode_RCV_LNK(jsonCode,flagInit);
            }else if(code.equals("RCV_IMG")) {
                processOfReceiveCode_RCV_IMG(jsonCode,flagInit);
            }else if(code.equals("RCV_MOV")) {
                processOfRCV_MOV(jsonCode, flagInit);
            }else if(code.equals("RCV_OTH_OK")) {
                processOfRCV_OTH_OK(jsonCode);
                // Listeners are notified only after the unread count has been reset in the
                // database.
                sendBroadcastRCV();
            }else if(code.equals("UPD_RCV")) {
                processOfUPD_RCV(jsonCode);
            }else if(code.equals("INIT")) {
                processOfINIT(jsonCode);
            }
        }
    }

    private void sendBroadcastRCV() {
        Intent intent = new Intent(EnvConfig.action_rcv_receive);
        sendBroadcast(intent);
    }

    private void sendBroadcastSND_OTH() {
        Intent intent = new Intent(EnvConfig.action_snd_oth_receive);
        sendBroadcast(intent);
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_REQ()
      - 연결 요청에 대한 응답임 - 서버에 자신의 아이디를 보내줌과 함께 요청 코드를 보냄
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_REQ() throws JSONException {
        //전달할 메시지 포멧 생성
        JSONObject jsonObject = new JSONObject();
        //서버에서 사용하는 REQ 코드 전달
        jsonObject.put("code", "REQ_ANS");
        //사용자 번호
        jsonObject.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        //사용자 아이디
        jsonObject.put("mi", SharedPreferencesFunc.getUserId(getApplicationContext()));
        //고유 키
        jsonObject.put("key", CommonFunction.CF_getUUID(getApplicationContext()));


        // Every frame sent to the server ends in "<EOF>", which separates messages on the socket.
        service.CF_sendMsg(jsonObject.toString()+"<EOF>", 0);
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_REQ_OK(boolean flagOk, String errMsg)
      - 연결 요청에 대한 응답에서 성공 여부에 대한 결과 코드임 flagOk와 errMsg를 받아 실패시 대화상자를 노출해 줌
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_REQ_OK(boolean flagOk, String errMsg) {
        // On failure, an empty JSON object is sent without the "<EOF>" terminator before the error
        // dialog is shown.
        if(!flagOk) { //요청이 실패된 경우 오류 메시지를 알려줌
            service.CF_sendMsg("{}", 0);

            CommonFunction.CF_showCustomAlertDialog(Activity_ForChatting.this, errMsg);
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_NEW_OK(JSONObject jsonObject)
        - NEW 요청에 대한 응답임
        - 응답 성공 여부 / 전달받은 임시번호 / 새로운 채팅 번호 / 메시지 코드 / 상대방 정보를 받아 해당 대화방을 만듬 ->
          - 해당 대화방의 내용은 전부 로컬 DB에 저장된다.
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_NEW_OK(JSONObject jsonObject) throws JSONException {
        boolean flagOkRcv = jsonObject.getBoolean("flagOkRcv");
        boolean flagOkChat = jsonObject.getBoolean("flagOkChat");
        boolean flagOkSend = jsonObject.getBoolean("flagOkSend");
        long sendMessageCode = jsonObject.getLong("smc");
        int chattingNumber = jsonObject.getInt("cno");
        int messageCode = jsonObject.getInt("mc");
        int memberNo = jsonObject.getInt("omn");
        String memberId =jsonObject.getString("omi");
        String memberType = jsonObject.getString("omt");

        //채팅방에 DB 내용을 갱신하라고 알려줄 jsonObject 생성
        arrJsonStrForChatRoom.add(createJsonForChatRoom("NEW_OK", sendMessageCode, messageCode, chattingNumber).toString());

        //상대방의 정보 구하기
        JSONArray memberNos = new JSONArray();
        JSONArray memberIds = new JSONArray();
        JSONArray memberTypes = new JSONArray();
        memberNos.put(memberNo);
        memberIds.put(memberId);
        memberTypes.put(memberType);

        // The pending text is loaded by the send code that the server echoes back as "smc".
        String sendMessage = getSendWaitTextMessage(sendMessageCode);

        //임시저장 메시지 데이터가 삭제되지 않은 경우에만 처리해 줌 - 예외 발생 처리
        if(!TextUtils.isEmpty(sendMessage)) {
            //임시 저장 메시지 데이터 삭제
            deleteSendWaitTextMessageData(sendMessageCode);

            if(flagOkChat) {
                //해당 채팅 정보를 저장함
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase database = helper.getWritableDatabase();

                //데이터베이스에 chatNo를 부여하고 chatList를 생성해 줌
                helper.CF_updateChatNo(database, chattingNumber, SharedPreferencesFunc.getUserNo(getApplicationContext()), memberNos, true);
                helper.close();

                //위에서 사용된 데이터를 이용해 메시지 데이터를 추가
                saveMessage(chattingNumber, SharedPreferencesFunc.getUserNo(getApplicationContext()), messageCode, SharedPreferencesFunc.getUserId(getApplicationContext()),
                        SharedPreferencesFunc.getUserLevel(getApplicationContext()), sendMessage, CommonFunction.CF_getCurrentDateTime(), "", "", "",
                        0, 0, "[]", false, false, true, Calendar.getInstance().getTimeInMillis(), 0, true);
            }

            // Both branches can run for one reply. When all three flags are true, the message may
            // already have been inserted by the flagOkChat block above, so CF_hasMessageData is
            // checked before saving again.
            if(flagOkChat && flagOkRcv && flagOkSend) { //채팅, RCV, 보낸메시지 업데이트가 모두 성공된 경우에만 마지막 최근 마지막 메시지 데이터를 업데이트 해 줌
                //해당 채팅 정보를 저장함
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase database = helper.getWritableDatabase();

                //마지막 메시지 송신 정보를 수정함
                helper.CF_updateLastChatInfo(database, chattingNumber, sendMessage, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), false);

                //이미 추가된 메시지가 있는지 확인
                boolean isExistSendedmessage = helper.CF_hasMessageData(database, messageCode, true);

                helper.close();

                //메시지가 아직 없으면 위에서 사용된 데이터를 이용해 메시지 데이터를 추가
                if(isExistSendedmessage == false)
                    saveMessage(chattingNumber, SharedPreferencesFunc.getUserNo(getApplicationContext()), messageCode, SharedPreferencesFunc.getUserId(getApplicationContext()),
                            SharedPreferencesFunc.getUserLevel(getApplicationContext()), sendMessage, CommonFunction.CF_getCurrentDateTime(), "", "", "",
                            0, 0, "[]", false, false, true, Calendar.getInstance().getTimeInMillis(), 0, true);
            }
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_SND_OK(JSONObject jsonObject)
      - 전송처리에 대한 성공여부를 받음 - 채팅 텍스트 메시지에 대한 응답(사진, 동영상, 링크에 대한 응답 메시지는 따로임)
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_SND_OK(JSONObject jsonObject) throws JSONException {
        boolean flagOk = jsonObject.getBoolean("flagOk");
        String errMsg = jsonObject.getString("errMsg");
        long sendMessageCode = jsonObject.getLong("smc");
        int chattingNumber = jsonObject.getInt("cno");
        int messageCode = jsonObject.getInt("mc");

        //채팅방에 DB 내용을 갱신하라고 알려줄 jsonObject 생성
        arrJsonStrForChatRoom.add(createJsonForChatRoom("SND_OK", sendMessageCode, messageCode, chattingNumber).toString());

        //채팅텍스트 메시지 template으로 받을 변수
        String sendMessage = getSendWaitTextMessage(sendMessageCode);


        //임시저장 메시지 데이터가 삭제되지 않은 경우에만 처리해 줌 - 예외 발생 처리
        if(!TextUtils.isEmpty(sendMessage)) {
            //임시 저장 메시지 데이터 삭제
            deleteSendWaitTextMessageData(sendMessageCode);

            // A successful send updates the summary and saves the message; a failed send stores a
            // "no app user" label as the summary instead.
            if(flagOk == true) { //채팅 수신처리가 성공한 경우 처리
                //해당 채팅 정보를 저장함
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase database = helper.getWritableDatabase();

                //마지막 메시지 요약정보 수정함
                helper.CF_updateLastChatInfo(database, chattingNumber, sendMessage, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);

                //메시지 데이터 추가
                //위에서 사용된 데이터를 이용해 메시지 데이터를 추가
                saveMessage(chattingNumber, SharedPreferencesFunc.getUserNo(getApplicationContext()), messageCode, SharedPreferencesFunc.getUserId(getApplicationContext()),
                        SharedPreferencesFunc.getUserLevel(getApplicationContext()), sendMessage, CommonFunction.CF_getCurrentDateTime(), "", "", "",
                        0, 0, "[]", false, false, true, Calendar.getInstance().getTimeInMillis(), 0, true);
            }else { //채팅 수신처리가 실패한 경우 처리 (수신자가 앱을 사용하지 않는 경우)
                // A failed send only updates the chat summary when the chat number is positive;
                // with zero or a negative number, nothing but the pending-row deletion happens.
                if(chattingNumber > 0) { //정상적으로 생성된 채팅이면
                    //해당 채팅 정보를 저장함
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase database = helper.getWritableDatabase();

                    //마지막 메시지 요약정보 수정함
                    helper.CF_updateLastChatInfo(database, chattingNumber, getResources().getString(R.string.label_no_app_user), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_SND_OTH(JSONObject jsonObject)
      - 사용자가 보낸 내용을 서버로부터 에코받음
      - local DB에 메시지를 저장하고 서버에 확인메시지(SND_OTH_OK)를 보냄
	  - processOfCode에서 호출됨
     --------------------------------------------------------------------------------------*/
    protected void processOfReceiveCode_SND_OTH(JSONObject jsonObject) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int otherMsgCode = jsonObject.getInt("mc");
        String sendMessage = jsonObject.getString("msg");
        // "dt" is the send time in milliseconds; it is used both for the displayed date and as the
        // sort key.
        long mySubmitTime = jsonObject.getLong("dt");
        int otherMemberNo = jsonObject.getInt("omn");
        String otherMemberId = jsonObject.getString("omi");
        String otherMemberType = jsonObject.getString("omt");
        String otherMemberName = jsonObject.getString("onn");

        //상대방의 정보를 실제 정보로 만들어 줌
        JSONArray memberNos = new JSONArray();
        memberNos.put(otherMemberNo);
        JSONArray memberIds = new JSONArray();
        memberIds.put(otherMemberId);
        JSONArray memberTypes = new JSONArray();
        memberTypes.put(otherMemberType);
        JSONArray memberNames = new JSONArray();
        memberNames.put(otherMemberName);

        //받은 메시지들을 처리함
        //chatList 정보 및 message 저장
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        //전달받은 chatNo의 번호가 이미 DB에 있는지 비교함
        boolean isExistDatabaseOfChatNo = helper.CF_CheckedChatData_useChatNo(database, chattingNumber, false);
        //이미 추가된 메시지인지를 판단함
        boolean isExistReceivedMessage = helper.CF_hasMessageData(database, otherMsgCode, false);

        // Every branch of this block checks for duplicates through CF_hasMessageData with
        // otherMsgCode, so a re-delivered echo does not move the summary or insert a second
        // message row.
        if(isExistDatabaseOfChatNo) { //이미 chatNo 정보가 있다면 List 정보 추가는 하지 않고 update만 해줌
            if(isExistReceivedMessage == false) {
                helper.CF_updateLastChatInfo(database, chattingNumber, sendMessage, CommonFunction.CF_getDateTime(mySubmitTime), mySubmitTime, false);
            }
        }else { //chatNo 정보가 없다면 이미 DB에 같은 멤버의 정보가 있는지 확인해서 처리해줌
            //멤버들에 해당하는 chatNo가 있는지 확인함
            int existChatNo = helper.CF_getChatNoConditionOfMemberNo(database, memberNos, false);

            // A result of -1 means no chat exists for this member, so the chat number is assigned
            // to it. Any other result leads to inserting a new chat row under the server's number.
            if(existChatNo == -1) {
                if(isExistReceivedMessage == false) {
                    helper.CF_updateChatNo(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), memberNos, false);
                }
            }else {
                helper.CF_insertChatData(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), sendMessage, CommonFunction.CF_getDateTime(mySubmitTime),
                        1, mySubmitTime, memberNos, memberIds, memberTypes, memberNames, false);
            }
        }

        //마지막 메시지 송신 정보를 수정함
        if(isExistReceivedMessage == false) {
            helper.CF_updateLastChatInfo(database, chattingNumber, sendMessage, CommonFunction.CF_getDateTime(mySubmitTime), mySubmitTime, true);

            //LocalDB에 저장함
            saveMessage(chattingNumber, SharedPreferencesFunc.getUserNo(getApplicationContext()), otherMsgCode, SharedPreferencesFunc.getUserId(getApplicationContext()),SharedPreferencesFunc.getUserLevel(getApplicationContext()),
                    sendMessage, CommonFunction.CF_getDateTime(mySubmitTime), "", "", "", 0, 0, "[]", false, false,
                    true, mySubmitTime, 0, true);
        }

        //서버에 알려주는 메시지 전달
        sendOfSND_OTH_OK(otherMsgCode);
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_SND_LINK_OK(JSONObject jsonObject)
      - 링크 전송 처리에 대한 성공 유무에 대한 코드를 받음
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_SND_LINK_OK(JSONObject jsonObject) throws JSONException {
        boolean flagOk = jsonObject.getBoolean("flagOk");
        long sendMessageCode = jsonObject.getLong("smc");
        int chattingNumber = jsonObject.getInt("cno");
        int messageCode = jsonObject.getInt("mc");

        //채팅방에 DB 내용을 갱신하라고 알려줄 jsonObject 생성
        arrJsonStrForChatRoom.add(createJsonForChatRoom("SND_LNK_OK", sendMessageCode, messageCode, chattingNumber).toString());

        // The pending link entry is a JSON string. Only its "msg" field is used for the summary,
        // while the full string is what gets saved as the message body.
        String sendMessageStr = getSendWaitMessage(sendMessageCode);
        String sendMessage = "";
        // If the stored text does not parse or has no "msg" field, the summary text stays empty.
        // The emptiness check below still uses the raw string.
        try {
            JSONObject jsonMessage = new JSONObject(sendMessageStr);
            sendMessage = jsonMessage.getString("msg");
        }catch (Exception e) {

        }

        //임시저장 메시지 데이터가 삭제되지 않은 경우에만 처리해 줌 - 예외 발생 처리
        if(!TextUtils.isEmpty(sendMessageStr)) {
            //임시 저장 메시지 데이터 삭제
            deleteSendWaitTextMessageData(sendMessageCode);

            if(flagOk == true) { //채팅 수신처리가 성공한 경우 처리
                //해당 채팅 정보를 저장함
                CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase database = helper.getWritableDatabase();

                //마지막 메시지 요약정보 수정함
                helper.CF_updateLastChatInfo(database, chattingNumber, sendMessage, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);

                //메시지 데이터 추가
                //위에서 사용된 데이터를 이용해 메시지 데이터를 추가
                saveMessage(chattingNumber, SharedPreferencesFunc.getUserNo(getApplicationContext()), messageCode, SharedPreferencesFunc.getUserId(getApplicationContext()),
                        SharedPreferencesFunc.getUserLevel(getApplicationContext()), sendMessageStr, CommonFunction.CF_getCurrentDateTime(), "", "", "",
                        0, 0, "[]", false, false, true, Calendar.getInstance().getTimeInMillis(), 0, true);
            }else { //채팅 수신처리가 실패한 경우 처리 (수신자가 앱을 사용하지 않는 경우)
                if(chattingNumber > 0) { //정상적으로 생성된 채팅이면
                    //해당 채팅 정보를 저장함
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase database = helper.getWritableDatabase();

                    //마지막 메시지 요약정보 수정함
                    helper.CF_updateLastChatInfo(database, chattingNumber, getResources().getString(R.string.label_no_app_user), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                }
            }
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_RCV
      - 수신된 메시지에 대한 정보를 서버로부터 받아 local DB에 저장함
      - processOfCode에서 호출됨
      - flagByInit : INIT 재처리 중인 경우 알림을 보내지 않음
     --------------------------------------------------------------------------------------*/
    protected void processOfReceiveCode_RCV(JSONObject jsonObject, boolean flagByInit) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int otherMessageCode = jsonObject.getInt("mc");
        int otherMemberNo = jsonObject.getInt("omn");
        long mySubmitTime = jsonObject.getLong("dt");

        String myMessage = jsonObject.getString("msg");
        String otherMemberId = jsonObject.getString("omi");
        String memberType = jsonObject.getString("omt");
        String otherMemberName = jsonObject.getString("onn");

        // Notifications default to on; a payload carrying "alert": false suppresses both the
        // floating view and the notification for this message.
        boolean flagAlert = true;
        if(jsonObject.has("alert")) {
            flagAlert = jsonObject.getBoolean("alert");
        }

        //상대방의 정보를 실제 정보로 만들어 줌
        JSONArray memberNos = new JSONArray();
        memberNos.put(otherMemberNo);
        JSONArray memberIds = new JSONArray();
        memberIds.put(otherMemberId);
        JSONArray memberTypes = new JSONArray();
        memberTypes.put(memberType);
        JSONArray memberNames = new JSONArray();
        memberNames.put(otherMemberName);

        //받은 메시지들을 처리함
        //chatList 정보 및 message 저장
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        boolean isExistDatabaseOfChatNo = helper.CF_CheckedChatData_useChatNo(database, chattingNumber, false);
        //이미 추가된 RCV인지를 판단함
        boolean isExistReceivedMessage = helper.CF_hasMessageData(database, otherMessageCode, false);

        // Unread counts rise only for messages not seen before, so duplicates do not inflate the
        // badge.
        if(isExistDatabaseOfChatNo) { //이미 chatNo 정보가 있다면 List 정보 추가는 하지 않고 update만 해줌
            if(isExistReceivedMessage == false) {
                helper.CF_updateLastChatInfo(database, chattingNumber, myMessage, CommonFunction.CF_getDateTime(mySubmitTime), mySubmitTime, false);

                //확인되지 않은 메시지 개수를 추가해 줌
                helper.CF_addUnidentifiedCount(database, chattingNumber, true);
            }
        }else { //chatNo 정보가 없다면 이미 DB에 같은 멤버의 정보가 있는지 확인해서 처리해줌
            //멤버들에 해당하는 chatNo가 있는지 확인함
            int existChatNo = helper.CF_getChatNoConditionOfMemberNo(database, memberNos, false);

            if(existChatNo == -1) {
                if(isExistReceivedMessage == false) {
                    helper.CF_updateChatNo(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), memberNos, false);

                    //확인되지 않은 메시지 개수를 추가해 줌
                    helper.CF_addUnidentifiedCount(database, chattingNumber, true);
                }
            } else {
                // In this branch no unread count is added and the message-existence check is not
                // applied to the chat insert.
                helper.CF_insertChatData(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), myMessage, CommonFunction.CF_getDateTime(mySubmitTime),
                        1, mySubmitTime, memberNos, memberIds, memberTypes, memberNames, false);
            }
        }

        //INIT 재처리가 아닌 경우에만 알림을 보냄
        if (!flagByInit) {
            if(flagAlert) {
                //채팅 알람을 보내줌
                int channelCode;
                // Overlay permission exists only from API 23; below that, the floating view is
                // always attempted. Each path picks a different notification channel, and that
                // same id also serves as the PendingIntent request code and the notification id.
                if((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < 23) { //알람창 구현이 가능하면 플로팅 뷰를 띄워 줌
                    // Members typed "admin" or "doctor" get the floating view with the flag set to
                    // true.
                    if(memberType.equals("admin") || memberType.equals("doctor")) {
                        showFloatingView(otherMemberName, myMessage, true);
                    }else {
                        showFloatingView(otherMemberName, myMessage, false);
                    }
                    channelCode = R.string.noti_channel_chat_2_id;
                }else { //알람창 구현이 불가능하면 일반 푸시만 보내줌
                    channelCode = R.string.noti_channel_chat_id;
                }
                showNotification(chattingNumber, otherMemberNo, otherMemberName, otherMemberId, myMessage, channelCode);
            }
        }

        // The database is closed before saveMessage, which opens its own helper.
        database.close();

        //메시지를 아직 추가하지 않은 경우
        if(isExistReceivedMessage == false) {
            //메시지 데이터를 추가해 줌
            saveMessage(chattingNumber, otherMemberNo, otherMessageCode, otherMemberId, memberType, myMessage, CommonFunction.CF_getDateTime(mySubmitTime), "", "", "",
                    0, 0, "[]", false, false, mySubmitTime, 0, true);
            //인터페이스 화면에 업데이트 해주라고 알려줌
            sendBroadcastRCV();
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_SND_IMG_OK(JSONObject jsonObject)
      - 이미지 전송처리에 대한 성공 유무에 대한 코드를 받음
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_SND_IMG_OK(JSONObject jsonObject) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int messageCode = jsonObject.getInt("mc");
        boolean flagOk = jsonObject.getBoolean("flagOk");

        //인터페이스에 알리기 위해 처리정보를 넣어줌
        if(flagOk == false) {
            // A failed image send passes 0 as the send code and deletes the message row; success
            // passes -1. The chat room tells the outcomes apart by these values.
            arrJsonStrForChatRoom.add(createJsonForChatRoom("SND_IMG_OK", 0, messageCode, chattingNumber).toString());

            //전송실패된 데이터는 DB에서 삭제해 줌
            CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase database = helper.getWritableDatabase();
            helper.CF_deleteMessage(database, messageCode, true);
        }else {
            arrJsonStrForChatRoom.add(createJsonForChatRoom("SND_IMG_OK", -1, messageCode, chattingNumber).toString());
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_SND_MOV_OK(JSONObject jsonObject)
      - 동영상 전송처리에 대한 성공 유무에 대한 코드를 받음
     --------------------------------------------------------------------------------------*/
    private void processOfReceiveCode_SND_MOV_OK(JSONObject jsonObject) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int messageCode = jsonObject.getInt("mc");
        boolean flagOk = jsonObject.getBoolean("flagOk");

        //인터페이스에 알리기 위해 처리정보를 넣어줌
        if(flagOk == false) {
            // Video results follow the image convention, 0 for failure and -1 for success, but no
            // row is deleted here.
            arrJsonStrForChatRoom.add(createJsonForChatRoom("SND_MOV_OK", 0, messageCode, chattingNumber).toString());
        }else {
            arrJsonStrForChatRoom.add(createJsonForChatRoom("SND_MOV_OK", -1, messageCode, chattingNumber).toString());
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_RCV_LNK
      - 수신된 링크 메시지에 대한 정보를 서버로부터 받아 local DB에 저장함
      - processOfCode에서 호출됨
      - flagByInit : INIT 재처리 중인 경우 알림을 보내지 않음
     --------------------------------------------------------------------------------------*/
    protected void processOfReceiveCode_RCV_LNK(JSONObject jsonObject, boolean flagByInit) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int otherMessageCode = jsonObject.getInt("mc");
        int otherMemberNo = jsonObject.getInt("omn");
        String myLinkMessage = jsonObject.getString("msg");
        String myLinkType = jsonObject.getString("linkType");
        String otherMemberId = jsonObject.getString("omi");
        String otherMemberType = jsonObject.getString("omt");
        String otherMemberName = jsonObject.getString("onn");
        long mySubmitTime = jsonObject.getLong("dt");

        //상대방의 정보를 실제 정보로 만들어 줌
        JSONArray memberNos = new JSONArray();
        memberNos.put(otherMemberNo);
        JSONArray memberIds = new JSONArray();
        memberIds.put(otherMemberId);
        JSONArray memberTypes = new JSONArray();
        memberTypes.put(otherMemberType);
        JSONArray memberNames = new JSONArray();
        memberNames.put(otherMemberName);

        //myLink를 JSONObject 만들어서 데이터통합 처리함 - 나중에 다시 해석해서 처리
        JSONObject myLinkData = new JSONObject();
        myLinkData.put("msg", myLinkMessage);
        myLinkData.put("type", myLinkType);

        //받은 메시지들을 처리함
        //chatList 정보 및 message 저장
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        boolean isExistDatabaseOfChatNo = helper.CF_CheckedChatData_useChatNo(database, chattingNumber, false);
        //이미 추가된 RCV인지를 판단함
        boolean isExistReceivedMessage = helper.CF_hasMessageData(database, otherMessageCode, false);

        if(isExistDatabaseOfChatNo) { //이미 chatNo 정보가 있다면 List 정보 추가는 하지 않고 update만 해줌
            if(isExistReceivedMessage == false) {
                helper.CF_updateLastChatInfo(database, chattingNumber, myLinkMessage, CommonFunction.CF_getDateTime(mySubmitTime), mySubmitTime, false);

                //확인되지 않은 메시지 개수를 추가해 줌
                helper.CF_addUnidentifiedCount(database, chattingNumber, false);
            }
        }else { //chatNo 정보가 없다면 이미 DB에 같은 멤버의 정보가 있는지 확인해서 처리해줌
            //멤버들에 해당하는 chatNo가 있는지 확인함
            int existChatNo = helper.CF_getChatNoConditionOfMemberNo(database, memberNos, false);

            if(existChatNo == -1) {
                if(isExistReceivedMessage == false) {
                    helper.CF_updateChatNo(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), memberNos, false);

                    //확인되지 않은 메시지 개수를 추가해 줌
                    helper.CF_addUnidentifiedCount(database, chattingNumber, false);
                }
            }else {
                helper.CF_insertChatData(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), myLinkMessage, CommonFunction.CF_getDateTime(mySubmitTime),
                        1, mySubmitTime, memberNos, memberIds, memberTypes, memberNames, false);
            }
        }

        //INIT 재처리가 아닌 경우에만 알림을 보냄
        if (!flagByInit) {
            //채팅 알람을 보내줌
            int channelCode;
            if((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < 23) { //알람창 구현이 가능하면 플로팅 뷰를 띄워 줌
                if(otherMemberType.equals("admin") || otherMemberType.equals("doctor")) {
                    showFloatingView(otherMemberName, myLinkMessage, true);
                }else {
                    showFloatingView(otherMemberName, myLinkMessage, false);
                }
                channelCode = R.string.noti_channel_chat_2_id;
            }else { //알람창 구현이 불가능하면 일반 푸시만 보내줌
                channelCode = R.string.noti_channel_chat_id;
            }
            showNotification(chattingNumber, otherMemberNo, otherMemberName, otherMemberId, myLinkMessage, channelCode);
        }

        database.close();

        //메시지를 아직 추가하지 않은 경우
        if(isExistReceivedMessage == false) {
            //메시지 데이터를 추가해 줌
            saveMessage(chattingNumber, otherMemberNo, otherMessageCode, otherMemberId, otherMemberType, myLinkData.toString(), CommonFunction.CF_getDateTime(mySubmitTime), "", "", "",
                    0, 0, "[]", false, false, false, mySubmitTime, 0, true);
            //인터페이스 화면에 업데이트 해주라고 알려줌
            sendBroadcastRCV();
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfReceiveCode_RCV_IMG
      - 수신된 이미지 메시지에 대한 정보를 서버로부터 받아 local DB에 저장함
      - processOfCode에서 호출됨
      - flagByInit : INIT 재처리 중인 경우 알림을 보내지 않음
     --------------------------------------------------------------------------------------*/
    protected void processOfReceiveCode_RCV_IMG(JSONObject jsonObject, boolean flagByInit) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int otherMessageCode = jsonObject.getInt("mc");
        int otherMemberNo = jsonObject.getInt("omn");
        int messageWidth = jsonObject.getInt("w");
        int messageHeight = jsonObject.getInt("h");
        long mySubmitTime = jsonObject.getLong("dt");

        String filePath = jsonObject.getString("path");
        String otherMemberId = jsonObject.getString("omi");
        String memberType = jsonObject.getString("omt");
        String otherMemberName = jsonObject.getString("onn");
        String newPath = jsonObject.getString("thumb");
        long fileSize = jsonObject.getLong("fileSize");

        boolean flagAlert = true;
        if(jsonObject.has("alert")) {
            flagAlert = jsonObject.getBoolean("alert");
        }


        //상대방의 정보를 실제 정보로 만들어 줌
        JSONArray memberNos = new JSONArray();
        memberNos.put(otherMemberNo);
        JSONArray memberIds = new JSONArray();
        memberIds.put(otherMemberId);
        JSONArray memberTypes = new JSONArray();
        memberTypes.put(memberType);
        JSONArray memberNames = new JSONArray();
        memberNames.put(otherMemberName);

        //받은 메시지들을 처리함
        //chatList 정보 및 message 저장
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        boolean isExistDatabaseOfChatNo = helper.CF_CheckedChatData_useChatNo(database, chattingNumber, false);
        //이미 추가된 RCV인지를 판단함
        boolean isExistReceivedMessage = helper.CF_hasMessageData(database, otherMessageCode, false);

        if(isExistDatabaseOfChatNo) { //이미 chatNo 정보가 있다면 List 정보 추가는 하지 않고 update만 해줌
            if(isExistReceivedMessage == false) {
                // The summary, floating view and notification use the "[사진]" label rather than a
                // file path.
                helper.CF_updateLastChatInfo(database, chattingNumber, "[사진]", CommonFunction.CF_getDateTime(mySubmitTime), mySubmitTime, false);

                //확인되지 않은 메시지 개수를 추가해 줌
                helper.CF_addUnidentifiedCount(database, chattingNumber, true);
            }
        }else { //chatNo 정보가 없다면 이미 DB에 같은 멤버의 정보가 있는지 확인해서 처리해줌
            //멤버들에 해당하는 chatNo가 있는지 확인함
            int existChatNo = helper.CF_getChatNoConditionOfMemberNo(database, memberNos, false);

            if(existChatNo == -1) {
                if(isExistReceivedMessage == false) {
                    helper.CF_updateChatNo(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), memberNos, false);

                    //확인되지 않은 메시지 개수를 추가해 줌
                    helper.CF_addUnidentifiedCount(database, chattingNumber, true);
                }
            }else {
                helper.CF_insertChatData(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), "[사진]", CommonFunction.CF_getDateTime(mySubmitTime),
                        1, mySubmitTime, memberNos, memberIds, memberTypes, memberNames, false);
            }
        }


        //INIT 재처리가 아닌 경우에만 알림을 보냄
        if (!flagByInit) {
            if(flagAlert) {
                //채팅 알람을 보내줌
                int channelCode;
                if((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < 23) { //알람창 구현이 가능하면 플로팅 뷰를 띄워 줌
                    if(memberType.equals("admin") || memberType.equals("doctor")) {
                        showFloatingView(otherMemberName, "[사진]", true);
                    }else {
                        showFloatingView(otherMemberName, "[사진]", false);
                    }
                    channelCode = R.string.noti_channel_chat_2_id;
                }else { //알람창 구현이 불가능하면 일반 푸시만 보내줌
                    channelCode = R.string.noti_channel_chat_id;
                }
                showNotification(chattingNumber, otherMemberNo, otherMemberName, otherMemberId, "[사진]", channelCode);
            }
        }

        database.close();

        //메시지를 아직 추가하지 않은 경우
        if(isExistReceivedMessage == false) {
            //메시지 데이터를 추가해 줌
            saveMessage(chattingNumber, otherMemberNo, otherMessageCode, otherMemberId, memberType, "[사진]", CommonFunction.CF_getDateTime(mySubmitTime), filePath, "", newPath,
                    messageWidth, messageHeight, "[]", false, true, mySubmitTime, fileSize, true);
            //인터페이스 화면에 업데이트 해주라고 알려줌
            sendBroadcastRCV();
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfRCV_OTH_OK(JSONObject jsonObject)
      - 해당 채팅의 확인되지 않은 메시지 개수를 초기화 함
      - processOfCode에서 호출됨
     --------------------------------------------------------------------------------------*/
    protected void processOfRCV_OTH_OK(JSONObject jsonObject) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");

        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        //확인되지 않은 메시지 갯수를 초기화 함
        helper.CF_setUnidentifiedCountZero(database, chattingNumber, true);

        // The helper is closed after the unread count has been reset.
        helper.close();
    }

    /*--------------------------------------------------------------------------------------
    void processOfRCV_MOV(JSONObject jsonObject, boolean flagByInit)
      - 전송된 영상 메시지에 대한 정보를 서버로부터 받음
      - processOfCode에서 호출됨
      - flagByInit : INIT 재처리 중인 경우 알림을 보내지 않음
     --------------------------------------------------------------------------------------*/
    protected void processOfRCV_MOV(JSONObject jsonObject, boolean flagByInit) throws JSONException {
        int chattingNumber = jsonObject.getInt("cno");
        int otherMessageCode = jsonObject.getInt("mc");
        int otherMemberNo = jsonObject.getInt("omn");
        int videoImgWidth = jsonObject.getInt("w");
        int videoImgHeight = jsonObject.getInt("h");
        long mySubmitTime = jsonObject.getLong("dt");
        long fileSize = jsonObject.getLong("fileSize");

        String videoPath = jsonObject.getString("path");
        String videoThumbPath = jsonObject.getString("thumb");
        String otherMemberId = jsonObject.getString("omi");
        String memberType = jsonObject.getString("omt");
        String otherMemberName = jsonObject.getString("onn");

        boolean flagAlert = true;
        if(jsonObject.has("alert")) {
            flagAlert = jsonObject.getBoolean("alert");
        }

        //상대방의 정보를 실제 정보로 만들어 줌
        JSONArray memberNos = new JSONArray();
        memberNos.put(otherMemberNo);
        JSONArray memberIds = new JSONArray();
        memberIds.put(otherMemberId);
        JSONArray memberTypes = new JSONArray();
        memberTypes.put(memberType);
        JSONArray memberNames = new JSONArray();
        memberNames.put(otherMemberName);

        //받은 메시지들을 처리함
        //chatList 정보 및 message 저장
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        boolean isExistDatabaseOfChatNo = helper.CF_CheckedChatData_useChatNo(database, chattingNumber, false);
        //이미 추가된 RCV인지를 판단함
        boolean isExistReceivedMessage = helper.CF_hasMessageData(database, otherMessageCode, false);

        if(isExistDatabaseOfChatNo) { //이미 chatNo 정보가 있다면 List 정보 추가는 하지 않고 update만 해줌
            if(isExistReceivedMessage == false) {
                // Video messages are summarized as "[동영상]", and the path and thumbnail are kept
                // only in the message row.
                helper.CF_updateLastChatInfo(database, chattingNumber, "[동영상]", CommonFunction.CF_getDateTime(mySubmitTime), mySubmitTime, false);

                //확인되지 않은 메시지 개수를 추가해 줌
                helper.CF_addUnidentifiedCount(database, chattingNumber, true);
            }
        }else { //chatNo 정보가 없다면 이미 DB에 같은 멤버의 정보가 있는지 확인해서 처리해줌
            //멤버들에 해당하는 chatNo가 있는지 확인함
            int existChatNo = helper.CF_getChatNoConditionOfMemberNo(database, memberNos, false);

            if(existChatNo == -1) {
                if(isExistReceivedMessage == false) {
                    helper.CF_updateChatNo(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), memberNos, false);

                    //확인되지 않은 메시지 개수를 추가해 줌
                    helper.CF_addUnidentifiedCount(database, chattingNumber, true);
                }
            }else {
                helper.CF_insertChatData(database, chattingNumber, SharedPreferencesFunc.getUserNo(this), "[동영상]", CommonFunction.CF_getDateTime(mySubmitTime),
                        1, mySubmitTime, memberNos, memberIds, memberTypes, memberNames, false);
            }
        }

        //INIT 재처리가 아닌 경우에만 알림을 보냄
        if (!flagByInit) {
            if(flagAlert) {
                //채팅 알람을 보내줌
                int channelCode;
                if((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < 23) { //알람창 구현이 가능하면 플로팅 뷰를 띄워 줌
                    if(memberType.equals("admin") || memberType.equals("doctor")) {
                        showFloatingView(otherMemberName, "[동영상]", true);
                    }else {
                        showFloatingView(otherMemberName, "[동영상]", false);
                    }
                    channelCode = R.string.noti_channel_chat_2_id;
                }else { //알림창 구현이 불가능한 경우 일반 푸시를 보내줌
                    channelCode = R.string.noti_channel_chat_id;
                }
                showNotification(chattingNumber, otherMemberNo, otherMemberName, otherMemberId, "[동영상]", channelCode);
            }
        }

        database.close();

        //메시지를 아직 추가하지 않은 경우
        if(isExistReceivedMessage == false) {
            //메시지 데이터를 추가해 줌
            saveMessage(chattingNumber, otherMemberNo, otherMessageCode, otherMemberId, memberType, "[동영상]", CommonFunction.CF_getDateTime(mySubmitTime), videoPath, "", videoThumbPath,
                    videoImgWidth, videoImgHeight, "[]", false, true, mySubmitTime, fileSize, true);
            //인터페이스 화면에 업데이트 해주라고 알려줌
            sendBroadcastRCV();
        }
    }

    /*--------------------------------------------------------------------------------------
    void processOfUPD_RCV(JSONObject jsonObject)
      - 내가 보낸 메시지를 다른 사용자가 읽었다는 정보를 받아 local DB에 갱신함
      - processOfCode에서 호출됨
     --------------------------------------------------------------------------------------*/
    private void processOfUPD_RCV(JSONObject jsonObject) throws JSONException {
        int chatNo = jsonObject.getInt("cno");
        int msgCode = jsonObject.getInt("mc");
        int otherMemberNo = jsonObject.getInt("omn");
        String otherMemberId = jsonObject.getString("omi");

        //해당 메시지를 읽은 멤버 번호를 갱신함
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(this);
        SQLiteDatabase database = helper.getWritableDatabase();
        // The read marker is recorded against this chat, this message and this member.
        helper.CF_updateMessageReadedMemberNo(database, chatNo, msgCode, otherMemberNo, true);
    }

    /*--------------------------------------------------------------------------------------
    void processOfINIT(JSONObject jsonObjectArray)
      - 소켓 서버로 부터 새로 받은 메시지들을 차례대로 processOfCode 해줌
      - processOfCode에서 호출됨
     --------------------------------------------------------------------------------------*/
    private void processOfINIT(JSONObject jsonObjectArray) throws JSONException {
        // The payload must hold an "arr" array; if it is missing, getJSONArray throws and neither
        // INIT_OK nor the resend is reached.
        JSONArray jsonArr = jsonObjectArray.getJSONArray("arr");

        //echo를 위한 변수들
        String echoCode = "";
        String echoJSON = "";

        for(int i=0; i<jsonArr.length(); i++) {
            JSONObject jsonResult = jsonArr.getJSONObject(i);
            // Each entry is dispatched with flagInit true, so RCV, RCV_LNK, RCV_IMG and RCV_MOV
            // store their data without showing a floating view or notification for messages
            // replayed during INIT.
            processOfCode(jsonResult, true);

            // Only the last entry of the batch is recorded for the echo, so INIT_OK carries the
            // code and full JSON of the final item; for a three-item array, i == 2 captures the
            // third entry.
            if(i == (jsonArr.length() - 1)) {
                //echo를 위한 변수들
                if(jsonResult.has("code")) {
                    echoCode = jsonResult.getString("code");
                }
                echoJSON = jsonResult.toString();
            }
        }

        //데이터가 하나라도 있는 경우에만 INIT 해제 요청 데이터를 보냄
        if(jsonArr.length() > 0) {
            //INIT 동기화 해제를 위한 메시지 전달
            sendOfINIT_OK(echoCode, echoJSON);
        }

        //보내지 못한 채팅 다시 보내기
        service.CF_reSendNotSended();
    }

    //기타 메소드----------------------------------------------------------------------------------
    private void showFloatingView(String title, String content, boolean flagAdmin) {
        Intent intent = new Intent(Activity_ForChatting.this, Service_FloatingView.class);
        intent.putExtra("name", title);
        intent.putExtra("text", content);
        // The floating view is always started with vibration off.
        intent.putExtra("vibration", false);
        intent.putExtra("flagTeacher", flagAdmin);
        startService(intent);
    }

    /**
     * This overload, for messages from another member, leaves out flagSendMsg: its call to
     * CF_insertMessageData always passes false there.
     */
    private void saveMessage(int chatNo, int otherMemberNo, int otherMessageCode, String otherMemberId, String otherMemberType,
                             String message, String messageTime, String filePath, String devicePath, String thumbPath, int imgWidth, int imgHeight,
                             String readedMemberNo, boolean flagSendRcv, boolean flagIsFile, long msgTimeMillis, long fileSize, boolean forceCloseDB) {

        //DB 객체 생성
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = helper.getWritableDatabase();

        helper.CF_insertMessageData(database, chatNo, otherMemberNo, otherMessageCode, otherMemberId, otherMemberType,
                message, messageTime, filePath, devicePath, thumbPath, imgWidth, imgHeight, readedMemberNo,
                flagSendRcv, flagIsFile, false, msgTimeMillis, fileSize, forceCloseDB);
    }

    private void showNotification(int chatNo, int memberNo, String name, String memberId, String message, int channelCode) {
        // The same timestamp serves as the action string and as the "actionValue" extra.
        long actionValue = System.currentTimeMillis();

        Intent intent = new Intent(getApplicationContext(), Activity_Notification.class);
        // Each notification gets a unique action built from the current time, so separate
        // PendingIntents are not merged by intent equality when FLAG_UPDATE_CURRENT applies.
        intent.setAction(Long.toString(actionValue));
        intent.putExtra("actionValue", actionValue);

        intent.putExtra("startCode", "CH");
        intent.putExtra("arg1", chatNo);
        intent.putExtra("arg2", memberNo);
        intent.putExtra("str1", name);
        intent.putExtra("str2", memberId);

        // The channel resource id doubles as the request code, so PendingIntents on the same
        // channel share a slot apart from their distinct actions.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), channelCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            //오레오 채널 파라미터
            String CHANNEL_ID = getResources().getString(channelCode);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        }else{
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        notificationBuilder.setWhen(System.currentTimeMillis());    //알림 시각
        notificationBuilder.setAutoCancel(true);    //자동삭제
        //푸쉬알림 타이틀
        notificationBuilder.setContentTitle("상담 메시지");

        //notification 내용
        notificationBuilder.setTicker(name + " : " + message);

        //요약정보를 넣어줌 - expend 형태로 바꾸기 위해
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(name + " : " + message);
        notificationBuilder.setStyle(style);

        notificationBuilder.setContentIntent(pendingIntent);
        // The small icon comes from mipmap on Lollipop and later and from drawable on earlier
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }
        //푸쉬알림 내용
        notificationBuilder.setContentText(name + " : " + message);

        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the chat number and the id is the channel resource, so a new message in the
        // same chat replaces the previous notification there.
        notificationManager.notify("" + chatNo, channelCode, notificationBuilder.build());
    }

    private JSONObject createJsonForChatRoom(String code, long sendMessageCode, int messageCode, int chattingNumber) {
        JSONObject jsonData = new JSONObject();
        try {
            // JSONException can only come from these puts; if one is thrown, a partly filled
            // object is returned rather than null.
            jsonData.put("code", code);
            jsonData.put("smc", sendMessageCode);
            jsonData.put("mc", messageCode);
            jsonData.put("cno", chattingNumber);
        }catch(JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    //Abstract ----------------------------------------------------------------------------
    //onCreate에서 setContentView 이외의 초기화 부분을 처리하기 위한 메소드
    @Override
    public abstract void setInit();
    //액티비티의 UIControl을 셋팅해 주기 위한 메소드
    @Override
    public abstract void setUIControl();
}
