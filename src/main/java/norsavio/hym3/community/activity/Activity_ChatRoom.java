package norsavio.hym3.community.activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.service.Service_Socket;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat room screen. It binds a socket service for text messages and a video service for media, and
 * keeps data_message and adapter_message in the same order so one position indexes both.
 */
public class Activity_ChatRoom extends Activity_Default  implements WeakReferenceHandler.ObjectHandlerMessage,
                                                                    MessageAdapter.OnClickImageEventListener,
                                                                    MessageAdapter.OnUpdateDevicePathListener,
                                                                    MessageAdapter.OnRequestRemoveMsgListener{

    private ListView listView;
    private MessageAdapter adapter_message;
    private Data_Message data_message;

    private boolean flagBindService;
    private Service_Socket service;
    protected boolean flagBindServiceVideo;
    private Service_ChatVideo serviceVideo;
    private BroadcastReceiver receiver;
    private RelativeLayout layoutLastMsg;
    private TextView textOffState;
    private EditText editText;
    private WeakReferenceHandler handler;
    private ImageButton btnMoveBottom;
    private TextView textLastMsg;
    private int chatNo, receiverNo;
    private String receiverId, receiverLevel, receiverName;

    private final String subUrl_messageList = "/chatting/list_msgInChat.php";
    private final String subUrl_uploadImage = "/z_app/chatting/upload_img.php";
    private final String subUrl_uploadVidoe = "/z_app/chatting/upload_movie.php";

    private final String takePictureFileName = "tmp_capture.jpg";
    private final String takeVideoFileName = "tmp_video.mp4";
    private File fileTakePicture, fileTakeVideo;

    private final int REQUESTCODE_PICK_PHOTP = 0;
    private final int REQUESTCODE_CAMERA_VIDEO = 1;
    private final int REQUESTCODE_CAMERA_PHOTO = 2;
    private final int REQUESTCODE_ACTIVITY_LINK = 3;

    /**
     * Handler job codes are used as Message.what, so each must stay distinct.
     */
    private final int HANDLERJOB_RE_SEND = 0;
    private final int HANDLERJOB_ON_MSG = 1;
    private final int HANDLERJOB_ON_ERROR = 2;
    private final int HANDLERJOB_MESSAGE_LIST = 3;
    private final int HANDLERJOB_ERROR_MESSAGE_LIST = 4;
    private final int HANDLERJOB_UPLOAD_IMAGE = 5;
    private final int HANDLERJOB_ERROR_UPLOAD_IMAGE = 6;
    private final int HANDLERJOB_UPLOAD_VIDEO = 7;
    private final int HANDLERJOB_ERROR_UPLOAD_VIDEO = 8;
    private final int HANDLERJOB_PROGRESS = 9;

    boolean flagLastItemVisible = false;
    boolean flagHasMoreView = true;
    boolean flagLockMessageListView = false;
    boolean flagShowingActionPick = false;

    private final int REQUEST_PERMISSION_STORAGE_VIDEO_SAVE = 95;
    private final int REQUEST_PERMISSION_CAMERA_PHOTO = 96;
    private final int REQUEST_PERMISSION_CAMERA_VIDEO = 97;
    private final int REQUEST_PERMISSION_STORAGE_PHOTO = 98;
    private final int REQUEST_PERMISSION_STORAGE_VIDEO = 99;

    private boolean flagShowPhotoPager;
    /**
     * AtomicInteger so the count stays consistent if it is changed from more than one thread.
     */
    private AtomicInteger uploadCount = new AtomicInteger(0);
    private boolean flagChangedNetworkStateAndReSendMsg = false;



    private class UploadMediaHolder{
        private File uploadVideoFile, uploadImageFile;
        private String uploadFilePath;
        private boolean flagIsUploading, flagRequestUpload;
        private int uniqueKey;
    }
    private ArrayList<UploadMediaHolder> arrayListUploadMediaHoler;


    private FileCache fileCache;

    /*********************************************************************************
     *                              Service CallBack 영역
     *********************************************************************************/
    private Service_ChatVideo.ICallback callBackVideo = new Service_ChatVideo.ICallback() {
        @Override
        public void onProgress(String filePath, int progress, long downSize) {
            // A negative index means the path is not in the current message list, and the event is
            // ignored.
            int index = data_message.CF_getIndexOfPath(filePath);
            if(index >= 0) {
                boolean flagSend = data_message.CF_getFlagSend(index);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();
                // getChildAt only reaches rows on screen, so the adapter position is shifted by
                // the first visible position. With first visible 10 and index 12, the child is 2.
                if(index >= firstVisiblePosition && index <= lastVisiblePosition) {//화면에 보이는 item 만 갱신
                    View itemView = listView.getChildAt(index - firstVisiblePosition);
                    Activity_ChatRoom.this.updateProgress(progress, flagSend, itemView);
                    Activity_ChatRoom.this.updateVideoDownloadSize(flagSend, downSize, itemView);
                }
            }
        }

        @Override
        public void onDownLoadComplete(String filePath, String devicePath, boolean flagUpdatePath) {
            int index = data_message.CF_getIndexOfPath(filePath);
            // The stored path is swapped to the device path before the duration is read from
            // devicePath. This runs even when the message is not in the list.
            if(flagUpdatePath)
                adapter_message.updateVideoPath(filePath, devicePath);
            adapter_message.updateFileDuration(devicePath);
            if(index >= 0) {
                boolean flagSend = data_message.CF_getFlagSend(index);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();
                if(index >= firstVisiblePosition && index <= lastVisiblePosition) {
                    View itemView = listView.getChildAt(index - firstVisiblePosition);
                    // Passes false here, where onDownLoadStart passes true for the same row.
                    Activity_ChatRoom.this.updateVideoPlayState(false, flagSend, itemView, devicePath);
                }
            }
        }

        @Override
        public void onDownLoadStart(String filePath, String devicePath, boolean flagUpdatePath) {
            int index = data_message.CF_getIndexOfPath(filePath);
            if(flagUpdatePath)
                adapter_message.updateVideoPath(filePath, devicePath);
            if(index >= 0) {
                boolean flagSend = data_message.CF_getFlagSend(index);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();
                if(index >= firstVisiblePosition && index <= lastVisiblePosition) {
                    View itemView = listView.getChildAt(index - firstVisiblePosition);
                    Activity_ChatRoom.this.updateVideoPlayState(true, flagSend, itemView, devicePath);
                }
            }
        }

        @Override
        public void onCancel(String filePath) {}

        @Override
        public void onError(String filePath) {}
    };

    protected ServiceConnection connectionVideo = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceVideo = ((Service_ChatVideo.LocalBinder) binder).getService();
            serviceVideo.CF_registerCallBack(callBackVideo);
            flagBindServiceVideo = true;
            // Redraws rows once the video service is available. This is skipped when the list is
            // empty.
            if(adapter_message.getCount() > 0)
                adapter_message.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    private Service_Socket.ICallback callBack = new Service_Socket.ICallback() {
        @Override
        public void onMsg(String msg) {
            // Socket callbacks only post to the handler. All message and error handling runs on
            // the handler's thread, not the caller's.
            handler.sendMessage(handler.obtainMessage(HANDLERJOB_ON_MSG, msg));
        }

        @Override
        public void onError(String code, String errorMsg) {
            handler.sendMessage(handler.obtainMessage(HANDLERJOB_ON_ERROR, errorMsg));
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((Service_Socket.LocalBinder) binder).getService();
            // The connect result is read before the callback is registered. It decides the
            // catch-up block below.
            boolean flagConnectSocket = service.CF_connectSocket();
            service.CF_registerCallBack(callBack);
            flagBindService = true;
            // chatNo <= 0 means the room does not exist yet (see the NEW request in
            // onClickListener_send), so no in/out notice is sent.
            if(chatNo > 0) {
                try {
                    sendInOutCode(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                sendOfRCV_OK();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs only when connect returned false but the service reports it is connecting. The
            // link check and resend are delayed so they run after this method returns.
            if(!flagConnectSocket && service.CF_isConnectinng()) {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(checkLinkBtnShowHide())
                                    sendASK_INF();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 150L);
                    //전송 대기 중인 메시지 재전송
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Waiting messages are fetched against a cutoff 15 s before now. Each
                            // is resent with its smc updated and staggered 200 ms apart: three
                            // messages go at 0, 200 and 400 ms.
                            JSONArray jsonArray = getsendWaintingMsgJsonArray(System.currentTimeMillis() - 15000L);
                            for(int loop = 0; loop < jsonArray.length(); loop++) {
                                try {
                                    // Every outgoing frame ends with "<EOF>", the same as in
                                    // onClickListener_send.
                                    service.CF_sendMsg(updateReSendMsgSmc(new JSONObject(jsonArray.getString(loop))).toString() + "<EOF>", loop * 200);//0.2 seconds delay
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 300L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            flagBindService = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileCacheFactory.CP_initialize(this);
        // The cache is created only once under this name. Later launches reuse it, so the name
        // must match in both calls.
        if(!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName("hym_imagecache"))
            FileCacheFactory.CP_getInstance().CP_create("hym_imagecache", 2048000);
        fileCache = FileCacheFactory.CP_getInstance().CP_get("hym_imagecache");
        try{
            // Messages load before the chat-on check, so history shows even in chat-off mode.
            setMessageDataFromSQLite();
        }catch (JSONException e){
            e.printStackTrace();
        }
        if(SharedPreferencesFunc.getFlagChatOn(getApplicationContext())) {
            startService(getServiceIntent());
            String userLevel = SharedPreferencesFunc.getUserLevel(getApplicationContext()).toLowerCase(Locale.getDefault());
            // checkChatTime runs only for admin and doctor levels. The comparison uses the
            // lowercased level.
            if(userLevel.equals("admin") || userLevel.equals("doctor")) {
                try {
                    checkChatTime();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else
            setChatOffModeUI();
    }

    @Override
    public void onStart(){
        super.onStart();
        registerNetworkReceiver();
    }

    @Override
    public void onClick(int position) {
        //사진 or 동영상 page 보기!!!

        String filePath;
        if(adapter_message.CF_flagIsVideo(position)){//동영상...
            // Videos open in an external viewer using the device path, not the server path.
            filePath = adapter_message.CF_getDeviceFilePath(position);
            Intent intent = new Intent(Intent.ACTION_VIEW) ;
            Uri uri = Uri.parse(filePath);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent) ;
        }else{//이미지 pager
            flagShowPhotoPager = true;
            ArrayList<String> arrThumbPath = new ArrayList<>();//썸네일 주소...
            ArrayList<String> arrFilePath = new ArrayList<>();//실주소..
            // The pager gets every photo in this room from SQLite, not just the rows loaded in the
            // list.
            CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            JSONObject jsonObject;
            try {
                jsonObject = helper.CF_getPhotoList(db, chatNo, true);
                JSONArray jsonArrayFile = jsonObject.getJSONArray("thumbPath");
                JSONArray jsonArrayFilePath = jsonObject.getJSONArray("filePath");

                for(int loop = 0; loop < jsonArrayFile.length(); loop++) {
                    arrThumbPath.add(jsonArrayFile.getString(loop));
                    arrFilePath.add(jsonArrayFilePath.getString(loop));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            // If the tapped file is not in the photo list, the pager opens at the last photo. With
            // 5 photos that is index 4, and with none it is 0.
            int index = arrFilePath.indexOf(adapter_message.CF_getFilePath(position));
            if( index < 0) {
                index = arrThumbPath.size() - 1;
                if(index < 0) index = 0;
            }
            Intent intent = new Intent(this, Activity_MediaPager.class);
            intent.putExtra("index", index);
            intent.putExtra("arrFilePath", arrFilePath);
            intent.putExtra("arrThumbPath", arrThumbPath);

            // CLEAR_TOP with SINGLE_TOP reuses a pager already on the stack instead of stacking a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestRemove(int position) {
        // msgNo and smc are read before removal because the position no longer points at this
        // message afterwards.
        int msgNo = data_message.CF_getMsgNo(position);
        long smc = data_message.CF_getSmc(position);
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.CF_deleteMessage(db, msgNo, false);
        if(msgNo == Integer.MAX_VALUE)//msgNo 가 회신되지 않은 메시지는 전송 대기 데이터에서도 삭제
            deleteSendWaitTextMessageData(smc);
        db.close();
        // Data and adapter are removed at the same position so they stay aligned.
        data_message.CF_remove(position);
        adapter_message.CF_remove(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first: setIntentData reads the new room's extras, and the list is
        // then rebuilt for that room.
        setIntent(intent);
        setIntentData();
        ((TextView)findViewById(R.id.textTitle)).setText(receiverName);

        try{
            setMessageDataFromSQLite();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Only the link icon's visibility survives recreation. It is restored as VISIBLE or GONE,
        // never INVISIBLE.
        boolean flagShowLinkIcon = ((ImageButton) findViewById(R.id.btnImgRight)).getVisibility() == View.VISIBLE;
        savedInstanceState.putBoolean("flagShowLinkIcon", flagShowLinkIcon);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey("flagShowLinkIcon")){
            boolean flagShowLinkIcon = savedInstanceState.getBoolean("flagShowLinkIcon");
            ImageButton btnRightLink = (ImageButton) findViewById(R.id.btnImgRight);
            if( flagShowLinkIcon )
                btnRightLink.setVisibility(View.VISIBLE);
            else
                btnRightLink.setVisibility(View.GONE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            addMessageDataFromSQLite();
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Notifications for this room are cleared on both chat channels, tagged by chatNo as a
        // string.
        CommonFunction.CF_cancelNotification(this, R.string.tag_chatting_notice);
        setChattingCounterZero();
        hideAddPhotoVideoUI(0);
        hideLastMsgUI(0);
        // Cleared here so a return from the photo pager resets the flag set in onClick.
        flagShowPhotoPager = false;
        CommonFunction.CF_cancelNotification(getApplicationContext(), ""+chatNo, R.string.noti_channel_chat_id);
        CommonFunction.CF_cancelNotification(getApplicationContext(), ""+chatNo, R.string.noti_channel_chat_2_id);
    }

    /*********************************************************************************
     *                              Listener 영역
     *********************************************************************************/
    View.OnClickListener onClickListener_media = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            // Media can only be sent once the room exists, which takes a first text message.
            if(chatNo > 0)
                changeAddMediaUIState();
            else
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "텍스트 전달 후 사진/동영상 전송이 가능합니다.");
        }
    };

    View.OnClickListener onClickListener_send = new View.OnClickListener(){
        @Override
        public void onClick(View view){

            // Only empty input is rejected. Whitespace-only text is sent.
            if(editText.getText().length() > 0) {
                JSONObject jsonObject = new JSONObject(), jsonObjectMsg = new JSONObject();
                // smc is the client key for this message. The same value goes into the local row,
                // the outgoing request and the send-wait store, so an unacknowledged message can
                // later be resent or deleted by smc.
                long smc = System.currentTimeMillis();
                String currentDateTime = CommonFunction.CF_getCurrentDateTime();
                try {
                    jsonObjectMsg.put("msg", editText.getText().toString());
                    jsonObjectMsg.put("msgDate", currentDateTime);
                    jsonObjectMsg.put("flag_send", true);
                    jsonObjectMsg.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                    jsonObjectMsg.put("smc", smc);
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The message shows locally before it is sent, without waiting for the server.
                    data_message.CF_addData(jsonObjectMsg);
                    adapter_message.CF_addData(editText.getText().toString(), currentDateTime, true, true, "", "", "", 0, 0, 0, 0L);
                }catch (JSONException e)  {
                    e.printStackTrace();
                }

                if(chatNo > 0) {//기존 채팅방
                    try {
                        jsonObject.put("code", "SND");
                        jsonObject.put("msg", editText.getText());
                        jsonObject.put("smc", smc);
                        jsonObject.put("cno", chatNo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    helper.CF_updateLastChatInfo(db, chatNo, editText.getText().toString(), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                    helper.close();
                }else {//새 채팅방 생성 요청
                    try {
                        jsonObject.put("code", "NEW");
                        jsonObject.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                        jsonObject.put("mi", SharedPreferencesFunc.getUserId(getApplicationContext()));
                        jsonObject.put("omn", receiverNo);
                        jsonObject.put("omi", receiverId);
                        jsonObject.put("msg", editText.getText().toString());
                        jsonObject.put("smc", smc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(receiverNo);
                    helper.CF_updateLastChatInfo(db, jsonArray, editText.getText().toString(), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                    helper.close();
                }
                // Stored as waiting before the send, so a message that never reaches the server is
                // still picked up by the resend on reconnect.
                saveSendWaitMessageData(smc, -1, jsonObject.toString(), jsonObjectMsg.toString());

                service.CF_sendMsg(jsonObject.toString() + "<EOF>", 0L);
                // The text is cleared last because every step above reads editText.
                editText.setText("");
            }else{
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "내용을 입력하세요.");
            }
        }
    };

}
