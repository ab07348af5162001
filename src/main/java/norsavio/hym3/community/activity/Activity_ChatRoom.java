/*
 * Runs one conversation screen that is driven from three directions: activity lifecycle callbacks,
 * socket-service callbacks passed through the handler, and background AsyncTasks for media.
 * onCreate prepares the image cache and fills the list from SQLite. When chat is switched on, both
 * services are bound each time the window gains focus and unbound in onStop, which also closes the
 * socket if the app has gone to the background or the screen is off. Incoming JSON is routed by
 * its code field in processOfCode. Outgoing text and links are first written to a send-wait table
 * keyed by smc, so they can be re-sent after a reconnect. Attachments go from onActivityResult
 * into UploadMediaHolder entries, appear in the list at once, and give up their temporary files
 * once the server reply and the cache write are done.
 */
package norsavio.hym3.community.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.Constants;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EmojiFilter;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.control.CustomBGImageView;
import norsavio.hym3.community.control.CustomBGLogoImageView;
import norsavio.hym3.community.control.CustomPhotoView;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.dialog.CustomDialog_V;
import norsavio.hym3.community.event.OnReqLaunchScaleEventListener;
import norsavio.hym3.community.filecache.ByteProviderUtil;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.filecache.FileEntry;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.NetworkUtil;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.service.Service_FloatingView;
import norsavio.hym3.community.service.Service_Socket;
import norsavio.hym3.community.task.VideoDownLoadTask_2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat room screen for one room (chatNo) with a single receiver (receiverNo). chatNo is -1 until the
 * chat has a number. It binds the socket service for messages and the video service for media
 * downloads, and reconnects the socket when the network type changes. data_message and
 * adapter_message are kept in the same order, so one position indexes both.
 * <p>
 * Every socket message is JSON followed by "<EOF>" and goes through service.CF_sendMsg. Server
 * replies are applied to the list and to the local SQLite store; each receive handler drops message
 * numbers already stored, saves the message, then either adds it to the open room's list or
 * updates another room's chat-list summary and notifies.
 * <p>
 * The screen shows the message list, the off-hours notice and the reply bar with the media
 * attachment and permission flows. Photo and video uploads are queued: CreateUploadFileTask writes
 * a resized and rotated JPEG, UploadImageTask posts it and reports through the handler, and
 * setResultOfUploadImage passes a successful server reply to the socket, the database and the
 * file cache.
 */
@SuppressWarnings("unchecked")
public class Activity_ChatRoom extends Activity_Default  implements WeakReferenceHandler.ObjectHandlerMessage,
                                                                    MessageAdapter.OnClickImageEventListener,
                                                                    MessageAdapter.OnUpdateDevicePathListener,
                                                                    MessageAdapter.OnRequestRemoveMsgListener{

    /**
     * The ListView also holds the 3dp footer that addFooterView adds, so listView.getCount() is
     * one more than the number of messages. The scroll-to-bottom handlers rely on this and select
     * the footer row as "last".
     */
    private ListView listView;
    /**
     * Display-side copy of every message. Each add, prepend or remove on data_message has to be
     * made here at the same position too. Otherwise an index found through data_message (by smc,
     * mc or path) would update the wrong row.
     */
    private MessageAdapter adapter_message;
    /**
     * Model side of the list. It is built with the user's member number in setInit and is the part
     * searched by smc, message number (mc) or file path to find the row index that adapter calls
     * then use.
     */
    private Data_Message data_message;

    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected. The link sender
     * and the network receiver check it before they act on service.
     */
    private boolean flagBindService;
    /**
     * Assigned in onServiceConnected and not cleared on unbind. onStop and onBackPressed still use
     * the last reference to close the socket or send OUT after the binding flag has dropped.
     */
    private Service_Socket service;
    /**
     * Set when Service_ChatVideo connects and cleared in onStop before
     * unbindService(connectionVideo).
     */
    protected boolean flagBindServiceVideo;
    /**
     * Used by the adapter's download listener to start downloads, and by onDestroy, which stops
     * the video service only when CF_flagIsDownLoading reports nothing running.
     */
    private Service_ChatVideo serviceVideo;
    /**
     * A new receiver is created on each onStart and unregistered and nulled in onStop. The null
     * check there keeps a second onStop from unregistering twice.
     */
    private BroadcastReceiver receiver;
    /**
     * Banner with the newest incoming message, shown by the receive handlers while the user is
     * scrolled away from the bottom. Tapping it selects the footer row, which brings the newest
     * message into view.
     */
    private RelativeLayout layoutLastMsg;
    private TextView textOffState;
    /**
     * Reply box. setBottomUI caps it at 1000 characters and applies EmojiFilter. setChatOffModeUI
     * disables it and replaces the hint when chat is off.
     */
    private EditText editText;
    /**
     * Carries socket callbacks, HTTP upload results and upload progress back to handleMessage. The
     * upload helpers receive it together with the what codes to use.
     */
    private WeakReferenceHandler handler;
    /**
     * Jump-to-bottom button. onScroll shows it only while the user is at least two rows above the
     * end and the banner is hidden. hideLastMsgUI and showLastMsgUI both hide it.
     */
    private ImageButton btnMoveBottom;
    private TextView textLastMsg;
    /**
     * chatNo is filled from the intent or adopted from the first NEW_OK, RCV, RCV_LNK, RCV_IMG,
     * RCV_MOV or SND_OTH for this receiver. receiverNo is the other member's number and is
     * compared with omn in those replies.
     */
    private int chatNo, receiverNo;
    /**
     * receiverId decides in NEW_OK whether a reply belongs to this screen. receiverLevel controls
     * the link button and whether a patient conversation hides the input bar. receiverName is the
     * title and the banner prefix.
     */
    private String receiverId, receiverLevel, receiverName;

    private final String subUrl_messageList = "/chatting/list_msgInChat.php";
    /**
     * Appended to HttpUrlList.HOSTNAME both by requestUploadImage and by UploadImageTask, which
     * builds its own multipart request to the same path.
     */
    private final String subUrl_uploadImage = "/z_app/chatting/upload_img.php";
    /**
     * Used by requestUploadVideo, which sends the thumbnail and the video together in one
     * multipart request.
     */
    private final String subUrl_uploadVideo = "/z_app/chatting/upload_movie.php";

    private final String takePictureFileName = "tmp_capture.jpg";
    private final String takeVideoFileName = "tmp_video.mp4";
    /**
     * Set by createCaptureFile and createTakeVideoFile just before the camera intent starts, and
     * read back in onActivityResult. They are not saved in the instance state, so only the same
     * activity instance finds them filled.
     */
    private File fileTakePicture, fileTakeVideo;

    /**
     * Shared by pickPhoto and both gallery launches. onActivityResult does not tell them apart by
     * request code, only by the extras that come back.
     */
    private final int REQUESTCODE_PICK_PHOTO = 0;
    private final int REQUESTCODE_CAMERA_VIDEO = 1;
    private final int REQUESTCODE_CAMERA_PHOTO = 2;
    private final int REQUESTCODE_ACTIVITY_LINK = 3;

    private final int HANDLERJOB_RE_SEND = 0;
    /**
     * What codes for handleMessage. ON_MSG and ON_ERROR come from the socket callback with a
     * String in obj. The upload codes come from the HTTP helpers with the holder's uniqueKey in
     * arg1.
     */
    private final int HANDLERJOB_ON_MSG = 1;
    private final int HANDLERJOB_ON_ERROR = 2;
    private final int HANDLERJOB_MESSAGE_LIST = 3;
    private final int HANDLERJOB_ERROR_MESSAGE_LIST = 4;
    private final int HANDLERJOB_UPLOAD_IMAGE = 5;
    private final int HANDLERJOB_ERROR_UPLOAD_IMAGE = 6;
    private final int HANDLERJOB_UPLOAD_VIDEO = 7;
    private final int HANDLERJOB_ERROR_UPLOAD_VIDEO = 8;
    /**
     * Progress message for video uploads: obj is the boxed smc (Long) of the row, arg2 the percent
     * from 0 to 100.
     */
    private final int HANDLERJOB_PROGRESS = 9;

    /**
     * Kept up to date by onScroll. While it is false, receive handlers show the banner instead of
     * relying on auto-scroll.
     */
    boolean flagLastItemVisible = false;
    /**
     * Cleared by addPreviousData when SQLite returns no older rows. After that, reaching the top
     * no longer triggers a load for the life of this screen.
     */
    boolean flagHasMoreView = true;
    /**
     * Raised around addPreviousData so that a scroll event fired while older rows are inserted
     * does not start a second load of the same page.
     */
    boolean flagLockMessageListView = false;
    /**
     * Set by pickPhoto and reset at the start of onActivityResult. While it is true, onStop
     * removes the socket callback before unbinding.
     */
    boolean flagShowingActionPick = false;

    /**
     * Request codes for onRequestPermissionsResult. STORAGE_VIDEO_SAVE, used by the download flow,
     * has no branch there, so a grant for it starts nothing by itself.
     */
    private final int REQUEST_PERMISSION_STORAGE_VIDEO_SAVE = 95;
    private final int REQUEST_PERMISSION_CAMERA_PHOTO = 96;
    private final int REQUEST_PERMISSION_CAMERA_VIDEO = 97;
    private final int REQUEST_PERMISSION_STORAGE_PHOTO = 98;
    private final int REQUEST_PERMISSION_STORAGE_VIDEO = 99;

    /**
     * Set when the photo pager is opened from this room and cleared in onResume. While it is true,
     * the receive handlers show notifications even for messages of the open room.
     */
    private boolean flagShowPhotoPager;
    /**
     * Source of UploadMediaHolder.uniqueKey. incrementAndGet hands out 1, 2, 3 and so on for the
     * life of this activity instance.
     */
    private AtomicInteger uploadCount = new AtomicInteger(0);
    /**
     * Raised by the network receiver whenever the connection type changes while bound. reSendMsg
     * reads it once, widens its cutoff and clears it.
     */
    private boolean flagChangedNetworkStateAndReSendMsg = false;



    /**
     * State for one media file queued for upload. uniqueKey comes from uploadCount, so keys within
     * this screen increase with each queued file, and identifies the holder through indexOfHolder.
     */
    // 이미지나 동영상을 첨부할 때 생성되는 클래스
    private class UploadMediaHolder {
        /**
         * Set to true the first time the queue loop in onActivityResult handles the holder, so
         * holders from earlier picks are not shown or uploaded again on later passes.
         */
        private boolean flagRequestUpload; // 서버에 보낼 요청이 생성됨
        private int uniqueKey;             // 보내고 받을 Unique Key
        private File uploadImageFile;      // 업로드할 이미지 파일
        private File uploadVideoFile;      // 업로드할 동영상 파일
        /**
         * Checked by checkCurrentUploading to warn on back press. Cleared by
         * WriteFileCache.onPostExecute after success, or by the failure paths in handleMessage and
         * the setResultOfUpload methods.
         */
        private boolean flagIsUploading;   // true: 전송중
        private String uploadFilePath;     // 기기에 첨부된 파일 경로
    }
    /**
     * Holders are appended and never removed in this code, so a position returned by indexOfHolder
     * stays valid for later lookups, such as WriteFileCache's holderIndex.
     */
    private ArrayList<UploadMediaHolder> arrayListUploadMediaHolder;


    /**
     * Named image cache, fetched in onCreate. The background and logo are read from it, and
     * WriteFileCache writes uploaded photos and thumbnails into it under names made by
     * CF_getFileCacheName.
     */
    private FileCache fileCache;

    /*********************************************************************************
     *                              Service CallBack 영역
     *********************************************************************************/
    private Service_ChatVideo.ICallback callBackVideo = new Service_ChatVideo.ICallback() {
        // Download progress from the video service, keyed by server file path. The row is only
        // redrawn when on screen, because getChildAt takes an offset from the first visible
        // position rather than an adapter index. Example: index 12 with first visible position 10
        // updates child 2.
        @Override
        public void onProgress(String filePath, int progress, long downSize) {
            int index = data_message.CF_getIndexOfPath(filePath);
            if(index >= 0) {
                boolean flagSend = data_message.CF_getFlagSend(index);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();
                if(index >= firstVisiblePosition && index <= lastVisiblePosition) {//화면에 보이는 item 만 갱신
                    View itemView = listView.getChildAt(index - firstVisiblePosition);
                    Activity_ChatRoom.this.updateProgress(progress, flagSend, itemView);
                    Activity_ChatRoom.this.updateVideoDownloadSize(flagSend, downSize, itemView);
                }
            }
        }

        // Download finished. When flagUpdatePath is set, the adapter first maps the server path to
        // the saved device path, so the play state and duration below refer to the local file.
        @Override
        public void onDownLoadComplete(String filePath, String devicePath, boolean flagUpdatePath) {
            int index = data_message.CF_getIndexOfPath(filePath);
            if(flagUpdatePath)
                adapter_message.updateVideoPath(filePath, devicePath);
            // Runs before the index check, so the adapter is told about the file's duration even
            // when the path is no longer in data_message.
            adapter_message.updateFileDuration(devicePath);
            if(index >= 0) {
                boolean flagSend = data_message.CF_getFlagSend(index);
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = listView.getLastVisiblePosition();
                if(index >= firstVisiblePosition && index <= lastVisiblePosition) {
                    View itemView = listView.getChildAt(index - firstVisiblePosition);
                    Activity_ChatRoom.this.updateVideoPlayState(false, flagSend, itemView, devicePath);
                }
            }
        }

        // Download started. Same lookup as onProgress. Passing true to updateVideoPlayState swaps
        // the play icon for the progress bar and, on received rows, resets the size label to 0KB.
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

        // Cancellation and errors from the video service leave the row as it was drawn.
        @Override
        public void onCancel(String filePath) {}

        @Override
        public void onError(String filePath) {}
    };

    /**
     * Binding registers callBackVideo, so download events start reaching this screen. Rows already
     * drawn are redrawn once the service is available; an empty list skips the refresh.
     */
    protected ServiceConnection connectionVideo = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceVideo = ((Service_ChatVideo.LocalBinder) binder).getService();
            serviceVideo.CF_registerCallBack(callBackVideo);
            flagBindServiceVideo = true;
            if(adapter_message.getCount() > 0)
                adapter_message.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    /**
     * Both socket callbacks are turned into handler messages, so processOfCode and the error
     * dialog run on the handler's looper rather than on the calling thread.
     */
    private Service_Socket.ICallback callBack = new Service_Socket.ICallback() {
        @Override
        public void onMsg(String msg) {
            handler.sendMessage(handler.obtainMessage(HANDLERJOB_ON_MSG, msg));
        }

        @Override
        public void onError(String code, String errorMsg) {
            handler.sendMessage(handler.obtainMessage(HANDLERJOB_ON_ERROR, errorMsg));
        }
    };

    /**
     * On connect: open the socket, take the callback, announce entry to the room, replay pending
     * RCV_OK acknowledgements, and, when the socket was already connected, check the link button
     * and re-send waiting messages.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((Service_Socket.LocalBinder) binder).getService();
            // The return value is kept. The branch below runs only when CF_connectSocket returns
            // false while CF_isConnected reports a live socket.
            boolean flagConnectSocket = service.CF_connectSocket();
            service.CF_registerCallBack(callBack);
            flagBindService = true;
            // IN needs a room number. A conversation that has none yet sends IN later, at the end
            // of processOfReceiveCode_NEW_OK.
            if(chatNo > 0) {
                try {
                    sendInOutCode(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sends RCV_OK for every row CF_getSendRcvOkList returns for this room and user, and
            // marks each row in SQLite as it goes.
            try {
                sendOfRCV_OK();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!flagConnectSocket && service.CF_isConnected()) {
                try {
                    // After 150 ms, ASK_INF is sent only when checkLinkBtnShowHide allows it. The
                    // ASK_INF_OK reply in processOfCode then shows or hides the link button.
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
                            // The cutoff is now minus 15000 ms. Each waiting message gets a fresh
                            // smc from updateReSendMsgSmc and is queued 200 ms after the previous
                            // one: the first at 0 ms, the third at 400 ms.
                            JSONArray jsonArray = getSendWaitingMsgJsonArray(System.currentTimeMillis() - 15000L);
                            for(int loop = 0; loop < jsonArray.length(); loop++) {
                                try {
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
            // Only the flag drops. service keeps its last reference, which later code uses without
            // checking the flag.
            flagBindService = false;
        }
    };

    /**
     * Startup order: cache, base-class setup, messages from SQLite, then either the video service
     * plus the off-hours check, or the chat-off UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cache is set up before super.onCreate, whose setUIControl draws the background and
        // logo from it.
        FileCacheFactory.CP_initialize(this);
        if(!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME))
            FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
        fileCache = FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME);
        super.onCreate(savedInstanceState);
        try{
            // Reads chatNo and fills both lists. It follows super.onCreate, which the comment
            // above says builds the UI, because it calls listView.setSelection.
            setMessageDataFromSQLite();
        }catch (JSONException e){
            e.printStackTrace();
        }
        // With chat switched off, nothing is started and setChatOffModeUI disables the input, the
        // link button and the attach button. onWindowFocusChanged then never binds either.
        if(SharedPreferencesFunc.getFlagChatOn(getApplicationContext())) {
            // getServiceIntent names Service_ChatVideo, so this starts the video service. Starting
            // it, rather than only binding, lets it outlive the binding for downloads. The socket
            // service is only bound.
            startService(getServiceIntent());
            String userLevel = SharedPreferencesFunc.getUserLevel(getApplicationContext()).toLowerCase(Locale.getDefault());
            // Only admin and doctor users get the off-hours notice. The level is lower-cased with
            // the default locale before the comparison.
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

    /**
     * The receiver is registered on every start and removed in onStop, so network changes are only
     * handled while the screen is visible.
     */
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
            filePath = adapter_message.CF_getDeviceFilePath(position);
            Intent intent = new Intent(Intent.ACTION_VIEW) ;
            Uri uri = Uri.parse(filePath);
            intent.setDataAndType(uri, "video/*");
            startActivity(intent) ;
        }else{//이미지 pager
            // Marks that the pager is over this room. The receive handlers then still notify for
            // this room's messages until onResume clears the flag.
            flagShowPhotoPager = true;
            ArrayList<String> arrThumbPath = new ArrayList<>();//썸네일 주소...
            ArrayList<String> arrFilePath = new ArrayList<>();//실주소..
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
            helper.close();
            // The pager starts at the tapped photo's server path. If it is not in the list, it
            // starts at the last photo, or at 0 for an empty list. Example: 4 photos and no match
            // start at index 3.
            int index = arrFilePath.indexOf(adapter_message.CF_getFilePath(position));
            if( index < 0) {
                index = arrThumbPath.size() - 1;
                if(index < 0) index = 0;
            }
            Intent intent = new Intent(this, Activity_MediaPager.class);
            intent.putExtra("index", index);
            intent.putExtra("arrFilePath", arrFilePath);
            intent.putExtra("arrThumbPath", arrThumbPath);

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Deletes in this order: SQLite row, pending-send row if unconfirmed, model, adapter. msgNo
     * and smc are read first because the model entry is gone afterwards.
     */
    @Override
    public void onRequestRemove(int position) {
        int msgNo = data_message.CF_getMsgNo(position);
        long smc = data_message.CF_getSmc(position);
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.CF_deleteMessage(db, msgNo, false);
        if(msgNo == Integer.MAX_VALUE)//msgNo 가 회신되지 않은 메시지는 전송 대기 데이터에서도 삭제
            deleteSendWaitTextMessageData(smc);
        db.close();
        data_message.CF_remove(position);
        adapter_message.CF_remove(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reuses this instance for another conversation. setIntentData only overwrites fields whose
     * extras are present, so a missing extra keeps the previous room's value before the list is
     * rebuilt.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setIntentData();
        ((TextView)findViewById(R.id.textTitle)).setText(receiverName);

        try{
            setMessageDataFromSQLite();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only the link button's visibility is saved. Otherwise it is decided by ASK_INF_OK, which is
     * not sent again until the socket service reconnects.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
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

    /**
     * On each return: append messages stored after the last loaded msgNo, clear the general chat
     * notice and this room's unread counter, and snap the attach panel and banner shut.
     */
    @Override
    public void onResume() {
        super.onResume();
        try{
            addMessageDataFromSQLite();
        }catch (JSONException e){
            e.printStackTrace();
        }
        CommonFunction.CF_cancelNotification(this, R.string.tag_chatting_notice);
        setChattingCounterZero();
        // Duration 0 closes both panels with no visible animation.
        hideAddPhotoVideoUI(0);
        hideLastMsgUI(0);
        flagShowPhotoPager = false;
        // showNotification tags notifications with the room number as a string, so these two calls
        // remove only this room's notifications, on both channels it may have used.
        CommonFunction.CF_cancelNotification(getApplicationContext(), ""+chatNo, R.string.noti_channel_chat_id);
        CommonFunction.CF_cancelNotification(getApplicationContext(), ""+chatNo, R.string.noti_channel_chat_2_id);
    }

    /*********************************************************************************
     *                              Listener 영역
     *********************************************************************************/
    View.OnClickListener onClickListener_media = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            if(chatNo > 0)
                changeAddMediaUIState();
            else
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "텍스트 전달 후 사진/동영상 전송이 가능합니다.");
        }
    };

    /**
     * Sends one text message. The row is added to both lists at once with the current time as smc,
     * the chat-list summary is written, the pending copy is stored, and then the socket sends it.
     * NEW_OK or SND_OK later finds the row again by that smc.
     */
    View.OnClickListener onClickListener_send = new View.OnClickListener(){
        @Override
        public void onClick(View view){

            if(editText.getText().length() > 0) {
                JSONObject jsonObject = new JSONObject(), jsonObjectMsg = new JSONObject();
                // The smc is the send time in milliseconds. Two sends in the same millisecond
                // would share it, and both the reply handlers and updateReSendMsgSmc look up the
                // first row with a given smc.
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
                    data_message.CF_addData(jsonObjectMsg);
                    adapter_message.CF_addData(editText.getText().toString(), currentDateTime, true, true, "", "", "", 0, 0, 0, 0L);
                }catch (JSONException e)  {
                    e.printStackTrace();
                }

                // With a room number, SND carries only the text, smc and cno. The summary row is
                // keyed by chatNo.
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
                // Stored before sending, with intMsgCode -1. Both the wire JSON and the display
                // JSON are kept, so reSendMsg can send it again and setMessageDataFromSQLite can
                // redraw it.
                saveSendWaitMessageData(smc, -1, jsonObject.toString(), jsonObjectMsg.toString());

                // Delay 0: handed to the socket service at once.
                service.CF_sendMsg(jsonObject.toString() + "<EOF>", 0L);
                // Clearing the box also disables the send button through the afterTextChanged
                // watcher.
                editText.setText("");
            }else{
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "내용을 입력하세요.");
            }
        }
    };


    /**
     * Tear-down order: network receiver, socket binding, video binding, and the socket itself when
     * the app has been sent to the background or the screen is off. Exceptions from unregistering
     * or unbinding are caught so the later steps still run.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            if(receiver != null)
            {
                unregisterReceiver(receiver);
                receiver = null;
            }
        }
        catch(Exception e)
        {

        }

        try
        {
            if (flagBindService)
            {
                flagBindService = false;
                {
                    // The callback is removed only while a picker started by pickPhoto is in
                    // front. Otherwise the service keeps delivering to this activity's callback
                    // after unbinding.
                    if (flagShowingActionPick)
                        service.CF_registerCallBack(null);
                }
                try
                {
                    unbindService(connection);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if(flagBindServiceVideo)
            {
                flagBindServiceVideo = false;
                try
                {
                    unbindService(connectionVideo);
                }
                catch(Exception e)
                {

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Closing the socket is skipped when only another screen of the app has come to the front.
        // In that case the socket stays open for the rest of the app.
        if(CommonFunction.CF_isApplicationSentToBackground(Activity_ChatRoom.this) ||
                !CommonFunction.CF_isScreenOn(Activity_ChatRoom.this))
        {
            if(service != null)
            {
                try
                {
                    service.CF_closeSocket();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        flagShowingActionPick = false;

        // The camera, the media picker and the link selection each come back with their own
        // request code.
        if (requestCode == REQUESTCODE_CAMERA_VIDEO || requestCode == REQUESTCODE_CAMERA_PHOTO)
        {
            // A cancelled camera result does nothing. The file created in advance is left where it
            // is.
            if (resultCode == Activity.RESULT_OK)
            {
                File uploadingFile;
                // The file must have been created before the camera was launched.
                if(requestCode == REQUESTCODE_CAMERA_PHOTO)
                {
                    uploadingFile = fileTakePicture;
                }
                else
                {
                    uploadingFile = fileTakeVideo;
                }

                // A null file means the camera was not started from this instance. A missing file
                // means the camera wrote nothing. Both lead to the cannot-capture alert.
                if(uploadingFile != null && uploadingFile.exists())
                {
                    // A file over EnvConfig.MAX_UPLOAD_FILE_SIZE_B is refused before any holder is
                    // made, so it never appears in the list.
                    if(checkUriFileSize(uploadingFile.getAbsolutePath()))
                    {
                        UploadMediaHolder mediaHolder = new UploadMediaHolder();
                        mediaHolder.uploadFilePath = uploadingFile.getAbsolutePath();
                        // Holder keys start at 1 and grow by one per queued file, across both the
                        // camera and the picker branches.
                        mediaHolder.uniqueKey = uploadCount.incrementAndGet();
                        mediaHolder.flagRequestUpload = false;
                        mediaHolder.flagIsUploading = false;
                        arrayListUploadMediaHolder.add(mediaHolder);

                        if (arrayListUploadMediaHolder.size() > 0)
                        {
                            ArrayList<Long> currentTimesForDistinct = new ArrayList<>();
                            boolean flagImageExist = false;

                            // Walks every holder but handles only those not yet requested. A
                            // holder from an earlier result was marked on its own pass and is
                            // skipped.
                            for (int j = 0; j < arrayListUploadMediaHolder.size(); j++)
                            {
                                if(!arrayListUploadMediaHolder.get(j).flagRequestUpload)
                                {
                                    arrayListUploadMediaHolder.get(j).flagRequestUpload = true;
                                    arrayListUploadMediaHolder.get(j).flagIsUploading = true;

                                    boolean flagHandleThis = true;
                                    while (flagHandleThis)
                                    {
                                        try
                                        {
                                            // Each pass sleeps 5 ms before reading the clock, so
                                            // holders handled in one batch normally get smc values
                                            // at least 5 ms apart. The check below loops again
                                            // only if the millisecond has not moved.
                                            Thread.sleep(5);
                                        } catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // This time becomes the holder's smc. It orders the rows
                                        // and later matches the server's sendMsgCode back to the
                                        // row.
                                        long currentTime = System.currentTimeMillis();
                                        // 모두 distinct 되도록 설계됨
                                        // 여기서 시간이 중복되지 않도록
                                        // 즉, 서버에 전송된 순서와 해당 디바이스에 저장된 순서를 동일하게 하기 위함.
                                        if (currentTimesForDistinct.size() != 0 &&
                                                currentTimesForDistinct.get(currentTimesForDistinct.size() - 1) == currentTime)
                                        {

                                        } else
                                        {
                                            // 중복되지 않으므로 while문 해지
                                            flagHandleThis = false;
                                            currentTimesForDistinct.add(currentTime);

                                            // The type comes from the file path. Images go to
                                            // updatePhotoView (resize, rotate, upload), videos to
                                            // updateVideoView (thumbnail plus upload). Anything
                                            // else only shows an alert.
                                            int type = CommonFunction.CF_checkFileType(arrayListUploadMediaHolder.get(j).uploadFilePath);
                                            if(type == Constants.FILE_TYPE_IMAGE)
                                            {
                                                flagImageExist = true;
                                                updatePhotoView(arrayListUploadMediaHolder.get(j), currentTime);
                                            }
                                            else if(type == Constants.FILE_TYPE_VIDEO)
                                            {
                                                updateVideoView(arrayListUploadMediaHolder.get(j), currentTime);
                                            }
                                            else
                                            {
                                                CommonFunction.CF_showCustomAlertDialog(this, "지원하지 않은 파일 형식입니다.");
                                            }
                                        }
                                    } // end of while
                                }
                            } // end of for

                            // Photo rows are added with CF_addDataNotNotify, so one refresh with
                            // forced scroll to the bottom is done here. Video rows refresh on
                            // their own add.
                            if (flagImageExist)
                            {
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                adapter_message.notifyDataSetChanged();
                            }
                        }
                    }
                    else
                    {
                        CommonFunction.CF_showCustomAlertDialog(this, "사진 용량초과로 업로드 할 수 없습니다.");
                    }
                }
                else
                {
                    CommonFunction.CF_showCustomAlertDialog(this, "해당 단말기는 촬영 업로드를 할 수 없습니다.");
                }

            }
        }

        else
        {
            if(requestCode == REQUESTCODE_PICK_PHOTO)
            {
                if (data != null)
                {
                    // JSON replies that come back in arrJsonStr are applied to rows by smc or mc
                    // before the selection itself is handled. updateMsgState skips them when the
                    // list is empty.
                    if(data.hasExtra("arrJsonStr"))
                    {
                        try
                        {
                            updateMsgState(data.getExtras().getStringArrayList("arrJsonStr"));
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        // imgPath is a JSON array of file paths. Paths that no longer exist are
                        // dropped before the size check, so a stale selection is skipped silently.
                        JSONArray jsonPathArr = new JSONArray(data.getExtras().getString("imgPath"));
                        ArrayList<String> arrayPath = new ArrayList<>();
                        for(int c=0;c<jsonPathArr.length();c++)
                        {
                            File file = new File(jsonPathArr.getString(c));
                            if(file.exists())
                                arrayPath.add(jsonPathArr.getString(c));
                        }

                        // Each selected path runs the same queue-and-show loop as the camera
                        // branch. Since earlier holders are already marked, each pass usually
                        // handles only the holder just added.
                        for (int i = 0; i < arrayPath.size(); i++)
                        {
                            String uploadingImagePath = arrayPath.get(i);

                            if(checkUriFileSize(uploadingImagePath))
                            {
                                UploadMediaHolder mediaHolder = new UploadMediaHolder();
                                mediaHolder.uploadFilePath = uploadingImagePath;
                                mediaHolder.uniqueKey = uploadCount.incrementAndGet();
                                mediaHolder.flagRequestUpload = false;
                                mediaHolder.flagIsUploading = false;
                                arrayListUploadMediaHolder.add(mediaHolder);

                                if (arrayListUploadMediaHolder.size() > 0)
                                {
                                    ArrayList<Long> currentTimesForDistinct = new ArrayList<>();

                                    boolean flagImageExist = false;

                                    for (int j = 0; j < arrayListUploadMediaHolder.size(); j++)
                                    {
                                        if(!arrayListUploadMediaHolder.get(j).flagRequestUpload)
                                        {
                                            arrayListUploadMediaHolder.get(j).flagRequestUpload = true;
                                            arrayListUploadMediaHolder.get(j).flagIsUploading = true;
                                            boolean flagHandleThis = true;
                                            while (flagHandleThis)
                                            {
                                                try
                                                {
                                                    Thread.sleep(5);
                                                } catch (InterruptedException e)
                                                {
                                                    e.printStackTrace();
                                                }

                                                long currentTime = System.currentTimeMillis();
                                                // 모두 distinct 되도록 설계됨
                                                // 여기서 시간이 중복되지 않도록
                                                // 즉, 서버에 전송된 순서와 해당 디바이스에 저장된 순서를 동일하게 하기 위함.
                                                if (currentTimesForDistinct.size() != 0 &&
                                                        currentTimesForDistinct.get(currentTimesForDistinct.size() - 1) == currentTime)
                                                {

                                                } else
                                                {
                                                    // 중복되지 않으므로 while문 해지
                                                    flagHandleThis = false;
                                                    currentTimesForDistinct.add(currentTime);

                                                    int type = CommonFunction.CF_checkFileType(arrayListUploadMediaHolder.get(j).uploadFilePath);
                                                    if(type == Constants.FILE_TYPE_IMAGE)
                                                    {
                                                        flagImageExist = true;
                                                        updatePhotoView(arrayListUploadMediaHolder.get(j), currentTime);
                                                    }
                                                    else if(type == Constants.FILE_TYPE_VIDEO)
                                                    {
                                                        updateVideoView(arrayListUploadMediaHolder.get(j), currentTime);
                                                    }
                                                    else
                                                    {
                                                        CommonFunction.CF_showCustomAlertDialog(this, "지원하지 않은 파일 형식입니다.");
                                                    }
                                                }
                                            } // end of while
                                        }
                                    } // end of for

                                    if (flagImageExist)
                                    {
                                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                        adapter_message.notifyDataSetChanged();
                                    }
                                }
                            }
                            else
                            {
                                CommonFunction.CF_showCustomAlertDialog(this, "파일 사이즈가 너무 커서 전송할 수 없습니다.(최대 20MB)");
                            }
                        }
                    }
                    catch (JSONException e)
                    {

                    }
                }
            }
            else if (requestCode == REQUESTCODE_ACTIVITY_LINK)
            {
                // Same reply replay as in the picker branch, for replies returned by
                // Activity_Link2.
                if(data.hasExtra("arrJsonStr"))
                {
                    try
                    {
                        updateMsgState(data.getExtras().getStringArrayList("arrJsonStr"));
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(resultCode == Activity.RESULT_OK)
                {
                    // The three lists are parallel: position i in each describes one link, and
                    // updateLink reads them together.
                    final ArrayList<String> arrType = data.getExtras().getStringArrayList("arrType");
                    final ArrayList<String> arrMsg = data.getExtras().getStringArrayList("arrMsg");
                    final ArrayList<String> arrName = data.getExtras().getStringArrayList("arrName");

                    Handler handler = new Handler();
                    // The send waits 500 ms and then happens only while the socket service is
                    // bound. If it is not bound by then, the selected links are dropped.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (flagBindService)
                                updateLink(arrType, arrMsg, arrName);
                        }
                    }, 500);
                }
            }
        }

    }

    /**
     * The video service is stopped only when CF_flagIsDownLoading is false, so a running download
     * continues after the screen is gone.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(serviceVideo != null && !serviceVideo.CF_flagIsDownLoading())
        {
            serviceVideo.stopService(getServiceIntent());
        }


    }

    /**
     * The back key first closes an open attach panel. Otherwise, while any holder is uploading, a
     * dialog asks first, and leaving through it finishes without sending OUT. With no upload
     * running, OUT is sent and the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if(!hideAddMediaUIIfVisible())
        {
            if(checkCurrentUploading())
            {
                CustomDialog dialog = new CustomDialog(Activity_ChatRoom.this);
                dialog.show();
                dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                dialog.CF_setTextContent("사진 또는 동영상 파일 전송중입니다. 파일 전송중에 상담방에서 나가실 경우 파일전송이 실패할 수 있습니다.");

                dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_cancel), getResources().getString(R.string.btn_out));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if(!((CustomDialog)dialog).CF_getCanceled())
                        {
                            Activity_ChatRoom.this.finish();
                        }
                    }
                });
            }
            else
            {
                try
                {
                    if(service != null)
                    {
                        sendInOutCode(false);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * bindService is called on every focus gain, such as after a dialog closes. BIND_AUTO_CREATE
     * creates the services when they are not running.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            if(SharedPreferencesFunc.getFlagChatOn(getApplicationContext()))
            {
                bindService(
                        new Intent(this, Service_Socket.class),
                        connection, Context.BIND_AUTO_CREATE);
                bindService(
                        new Intent(this, Service_ChatVideo.class),
                        connectionVideo, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code leads to the gallery or the camera it was asked for. Only the first
        // grant result is checked, and a denial does nothing.
        if(requestCode == REQUEST_PERMISSION_STORAGE_PHOTO)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityGalleryForPhoto();

        }

        else if(requestCode == REQUEST_PERMISSION_STORAGE_VIDEO)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityGalleryForVideo();
        }
        else if(requestCode == REQUEST_PERMISSION_CAMERA_PHOTO)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takePicture();
        }

        else if(requestCode == REQUEST_PERMISSION_CAMERA_VIDEO)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                recordVideo();
        }
    }

    /**
     * Starts with no room (-1), no receiver and empty strings, then lets setIntentData fill what
     * the intent carries. Also creates the handler, the model and the holder list that later steps
     * use.
     */
    @Override
    public void setInit()
    {
        setContentView(R.layout.activity_chat_room);

        chatNo = -1;
        receiverId = "";
        receiverName = "";
        receiverLevel = "";
        receiverNo = -1;

        flagBindService = false;
        flagBindServiceVideo = false;
        handler = new WeakReferenceHandler(this);
        data_message = new Data_Message(SharedPreferencesFunc.getUserNo(getApplicationContext()));

        arrayListUploadMediaHolder = new ArrayList<>();

        setIntentData();
    }

    /**
     * Each field changes only when its extra is present. A chat number from the intent replaces
     * the -1 default, which decides whether SQLite history is loaded and whether IN is sent on
     * connect.
     */
    private void setIntentData()
    {
        if(getIntent() != null)
        {
            if(getIntent().hasExtra(Constants.KEY_CHAT_NO))
                chatNo = getIntent().getExtras().getInt(Constants.KEY_CHAT_NO);

            if(getIntent().hasExtra(Constants.KEY_RECEIVER_NO))
            {
                receiverNo = getIntent().getExtras().getInt(Constants.KEY_RECEIVER_NO);
            }

            if(getIntent().hasExtra(Constants.KEY_RECEIVER_ID))
            {
                receiverId = getIntent().getExtras().getString(Constants.KEY_RECEIVER_ID);
            }

            if(getIntent().hasExtra(Constants.KEY_RECEIVER_NAME))
            {
                receiverName = getIntent().getExtras().getString(Constants.KEY_RECEIVER_NAME);
            }

            if(getIntent().hasExtra("receiverLevel"))
            {
                receiverLevel = getIntent().getExtras().getString("receiverLevel");
            }
        }
    }

    /**
     * The same intent, with the same action string, starts the video service in onCreate and stops
     * it in onDestroy.
     */
    private Intent getServiceIntent()
    {
        Intent intent = new Intent(this, Service_ChatVideo.class);
        intent.setAction("norsavio.hym.community.service.chat.video");
        return intent;
    }

    /**
     * Acts only when the type reported by NetworkUtil differs from the last stored type, so
     * repeated broadcasts for the same network are ignored. It also does nothing while the socket
     * service is not bound.
     */
    private void registerNetworkReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                        intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                {
                    int status = NetworkUtil.getConnectivityStatus(Activity_ChatRoom.this);

                    if (status != NetworkUtil.getLastConnectivityType())
                    {
                        NetworkUtil.setLastConnectivityType(status);
                        if (flagBindService)
                        {
                            // When the network is lost, the socket is closed and the flag is set,
                            // so the next reSendMsg uses the wider cutoff. No reconnect is
                            // scheduled for this case.
                            if(status == NetworkUtil.TYPE_NOT_CONNECTED)
                            {
                                flagChangedNetworkStateAndReSendMsg = true;
                                if(service != null)
                                {
                                    if(service.CF_isConnected())
                                    {
                                        try
                                        {
                                            service.CF_closeSocket();
                                        } catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                            else if(status == NetworkUtil.TYPE_WIFI)
                            {
                                // On Wi-Fi the old socket is closed, and after 1 s a new one is
                                // opened unless it is already connected or the service is in the
                                // middle of connecting.
                                flagChangedNetworkStateAndReSendMsg = true;
                                if(service != null)
                                {
                                    if(service.CF_isConnected())
                                    {
                                        try
                                        {
                                            service.CF_closeSocket();
                                        } catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (service != null)
                                        {
                                            if (!service.CF_isConnected())
                                            {
                                                if (!service.CF_getFlagIsTryConnect())
                                                {
                                                    service.CF_connectSocket();
                                                }
                                            }
                                        }
                                    }
                                }, 1000);
                            }
                            else if(status == NetworkUtil.TYPE_MOBILE)
                            {
                                // On mobile data the same close, wait 1 s and reconnect sequence
                                // runs as for Wi-Fi.
                                flagChangedNetworkStateAndReSendMsg = true;
                                if(service != null)
                                {
                                    if(service.CF_isConnected())
                                    {
                                        try
                                        {
                                            service.CF_closeSocket();
                                        } catch (IOException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (service != null)
                                        {
                                            if (!service.CF_isConnected())
                                            {
                                                if (!service.CF_getFlagIsTryConnect())
                                                {
                                                    service.CF_connectSocket();
                                                }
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
        // Connectivity changes and Wi-Fi state changes both reach the same receiver. The type
        // comparison above stops double handling when both fire for one change.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.registerReceiver(receiver, filter);
    }


	/**
	 * Builds the screen: title, link button, reply bar, list with the adapter and its listeners,
	 * scroll behaviour and background. It reads receiverName and receiverLevel, so the intent data
	 * has to be set by then.
	 */
	@Override
	public void setUIControl() {
		((TextView) findViewById(R.id.textTitle)).setText(receiverName);
		ImageButton btnLink = (ImageButton)findViewById(R.id.btnImgRight);
		btnLink.setImageResource(R.drawable.ic_link);
		btnLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Links are only offered once the room has a number, which happens after the first
				// text message.
				if(chatNo > 0) {
					link();
				}
				else {
					CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "먼저 텍스트 메시지를 보내신 후에 사용하실 수 있습니다.");
				}
			}
		});
		
		textOffState = (TextView)findViewById(R.id.textOff);
		
		setBottomUI();

		listView = (ListView) findViewById(R.id.activity_chatRoom_listView);
		adapter_message = new MessageAdapter(this, R.layout.list_message, handler, 0);
		adapter_message.CE_setOnClickImageEventListener( this );
		adapter_message.CE_setOnUpdateDevicePathListener( this );
		adapter_message.CE_setOnRequestRemoveMsgListener( this );
		adapter_message.CE_setOnReqLaunchScaleEventListener(new OnReqLaunchScaleEventListener() {
			@Override
			public void onReqScale(int index, String line) {
				// The scale page gets the user's own member number and the row's message number.
				// onReqResult below passes the receiver's member number instead.
				if(data_message.CF_getMsgNo(index) >= 0) {
					startWebViewActivity(HttpUrlList.url_web_chat_scale, 
							SharedPreferencesFunc.getUserNo(getApplicationContext()), 
							data_message.CF_getMsgNo(index), line);
				}
			}

			@Override
			public void onReqResult(int index, String line) {
				if(data_message.CF_getMsgNo(index) >= 0) {
					startWebViewActivity(HttpUrlList.url_web_chat_result, 
							receiverNo, data_message.CF_getMsgNo(index), line);
				}
			}
		});
		adapter_message.CE_setOnRequestDownLoadVideoListener(
			new MessageAdapter.onRequestDownLoadVideoListener()
			{
				@Override
				public void onRequestDown(File destination, int index, String url, boolean autoPlay)
				{
					// A download needs write permission, more than 1024*1024*21 = 22,020,096 free
					// bytes, this file not already downloading and fewer than 3 downloads running.
					// A file already downloading is ignored without a message; the other failures
					// show a toast or ask for permission.
					if(CommonFunction.CF_checkPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						VideoDownLoadTask_2 task = VideoDownLoadTask_2.getInstance();
						if(!task.CF_flagIsDownLoading(data_message.CF_getFilePath( index )))
						{
							if(CommonFunction.getExternalMemorySize() > 1024*1024*21) {
								if(task.CF_getDownLoadingCount() < 3) {
									serviceVideo.CF_downLoad(destination, url, true, autoPlay);	
								}
								else {
									Toast.makeText(Activity_ChatRoom.this, "다운중인 동영상이 많습니다.", Toast.LENGTH_SHORT).show();
								}
							}
							else {
								Toast.makeText(Activity_ChatRoom.this, "저장공간이 충분하지 않습니다.", Toast.LENGTH_SHORT).show();
							}
						}
					}
					else {
						requestWRITE_EXTERNAL_STORAGE_Permission();
					}
				}
			}
		);
		
		adapter_message.CE_setOnDownLoadImageEventListener(
			new MessageAdapter.OnDownLoadImageEventListener()
			{
				@Override
				public void onComplete( boolean flagThumb, Bitmap bm, String filePath )
				{
					
					// The finished path may be a full image or a thumbnail, so the thumbnail
					// lookup is tried when the file path lookup gives -1.
					int index = adapter_message.CF_getIndexOfFilePath( filePath ); 
					if( index < 0 )
					{
						index = adapter_message.CF_getIndexOfThumbPath( filePath );
					}
					
					ListView listView = Activity_ChatRoom.this.listView;
					int firstVisibleIndex = listView.getFirstVisiblePosition();
					int lastVisibleIndex = listView.getLastVisiblePosition();
					
					if( (index >= firstVisibleIndex)&&(index <= lastVisibleIndex) )
					{
						// The child index is the adapter index minus the first visible position.
						// Rows off screen are left for the adapter to draw later.
						View row = listView.getChildAt( index - firstVisibleIndex );
						updateMessageImage( bm, filePath, index, flagThumb, row );
					}	
				}
				
			}
		);
			
		adapter_message.CE_setOnUpdateProgressListener(
			new MessageAdapter.OnUpdateProgressListener()
			{
				@Override
				public void onUpdateProgress( String filePath, int per, boolean flagIndeterminate )
				{
					// Only the visible row is changed. updateRow treats 100 as complete and
					// switches the bar back to the play icon.
					int index = adapter_message.CF_getIndexOfFilePath( filePath );
					
					ListView listView = Activity_ChatRoom.this.listView;
					int firstVisibleIndex = listView.getFirstVisiblePosition();
					int lastVisibleIndex = listView.getLastVisiblePosition();
					
					if( (index >= firstVisibleIndex)&&(index <= lastVisibleIndex) )
					{
						View row = listView.getChildAt( index - firstVisibleIndex );
						updateRow( per, flagIndeterminate, row );
					}
				}
			}
		);
        // Added before setAdapter, since older ListView versions only accept footers added before
        // the adapter is set.
        addFooterView();
		listView.setAdapter(adapter_message);
		// A tap on the list closes the attach panel. Returning false leaves scrolling and item
		// clicks to the list.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideAddMediaUIIfVisible();	
				}
				
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState )
			{			
			}
			
			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{
				// Load older messages once the top of the list is reached
				if(	flagHasMoreView == true && firstVisibleItem == 0 && !flagLockMessageListView && data_message.CF_getDataCount() > 30)
				{
					
					// Older rows load only when the first row is visible, more pages may exist,
					// and more than 30 messages are in memory. A short conversation never pages.
					flagLockMessageListView = true;
					try
					{
						addPreviousData();
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					flagLockMessageListView = false;
					
				}
					
				
				// With the last row (the footer) on screen, new rows auto-scroll and the banner
				// closes. Otherwise transcript mode is off, so an incoming row does not pull the
				// user away from older messages.
				if(firstVisibleItem + visibleItemCount == totalItemCount)
				{
					
					flagLastItemVisible = true;
					listView.setTranscriptMode( ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL );
					
					hideLastMsgUI( 150 );
					
					textLastMsg.setText( "" );
				}
				else
				{
					flagLastItemVisible = false;
					listView.setTranscriptMode( ListView.TRANSCRIPT_MODE_DISABLED );
					
					// The jump button appears only when at least two rows are below the screen and
					// the banner is not showing. Example: 50 rows, first 40 and 8 visible gives 48
					// < 49, so it shows.
					if( (firstVisibleItem + visibleItemCount) < (totalItemCount - 1) )
					{
						if( layoutLastMsg.getVisibility() == View.GONE ){
							btnMoveBottom.setVisibility( View.VISIBLE );
						}
					}
				}
				
			}
			
		});
		
		setBackgroundImage();
		
		// A patient conversation hides the input bar when chat service is off. Here receiverLevel
		// is compared as given, while checkLinkBtnShowHide lower-cases it first.
		if( (!SharedPreferencesFunc.getflagServiceChatting(getApplicationContext())) && receiverLevel.equals("patient") ) {
			((LinearLayout)findViewById(R.id.activity_chatRoom_linInput)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Draws the event background and the logo from the file cache. Cache names come from HOSTNAME
	 * plus each stored path. With no event path a fixed light colour is used; a cache miss leaves
	 * that view unchanged.
	 */
	private void setBackgroundImage() {
		Bitmap bitmapBack = null;
		if(!TextUtils.isEmpty(SharedPreferencesFunc.getEventPath(this))) {
			String cacheName = CommonFunction.CF_getFileCacheName(HttpUrlList.HOSTNAME + SharedPreferencesFunc.getEventPath(this));
			FileEntry entry =  fileCache.CP_get(cacheName);
			if(entry != null) {
				try {
					try (InputStream stream = entry.CP_getInputStream()) {
						bitmapBack = BitmapFactory.decodeStream( stream );
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bitmapBack != null) {
				((CustomBGImageView)findViewById(R.id.activity_chatRoom_ImageView_Background)).setImageBitmap(bitmapBack);
			}
		}
		else {
			((CustomBGImageView)findViewById(R.id.activity_chatRoom_ImageView_Background)).setBackgroundColor(Color.rgb(233, 244, 249));
		}
		
		if(!TextUtils.isEmpty(SharedPreferencesFunc.getLogoPath(this))) {
			Bitmap bitmapLogo = null;
			String cacheName = CommonFunction.CF_getFileCacheName(HttpUrlList.HOSTNAME + SharedPreferencesFunc.getLogoPath(this));
			FileEntry entry =  fileCache.CP_get(cacheName);
			if(entry != null) {
				
				try {
					try (InputStream stream = entry.CP_getInputStream()) {
						bitmapLogo = BitmapFactory.decodeStream( stream );
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			if(bitmapLogo != null) {
				((CustomBGLogoImageView)findViewById(R.id.activity_chatRoom_ImageView_logo)).setImageBitmap(bitmapLogo);	
			}
			
		}
		
		
	}
	
	/**
	 * Transparent 3dp spacer under the last message. It is what "select the last position" lands
	 * on when jumping to the bottom.
	 */
	private void addFooterView() {
		View view = new View(this); 
		AbsListView.LayoutParams params = new ListView.LayoutParams( ListView.LayoutParams.MATCH_PARENT, 
												  CommonFunction.CF_convertDipToPixel(this, 3) );
        view.setLayoutParams( params );
        view.setBackgroundColor(0);
        
        
        listView.addFooterView(view);

	}
	
	/**
	 * All three conditions must hold: the user is a doctor or admin, the receiver is a patient,
	 * and the chat service flag is on. Levels are lower-cased before the comparison.
	 */
	private boolean checkLinkBtnShowHide() {
		String strType = SharedPreferencesFunc.getUserLevel(getApplicationContext()).toLowerCase(Locale.getDefault());
		return (strType.equals("doctor") || 
				strType.equals("admin")) &&
			   receiverLevel.toLowerCase(Locale.getDefault()).equals("patient") &&
			   SharedPreferencesFunc.getflagServiceChatting(getApplicationContext());
	}
	
	/**
	 * Returns whether the panel was open, so onBackPressed can spend the key on closing it. The
	 * open state is the Boolean tag on the add button.
	 */
	private boolean hideAddMediaUIIfVisible() {
		boolean flagVisible = false;
		// Relies on setBottomUI having stored a Boolean tag on the add button first. Casting a
		// null tag to boolean would throw.
		if((boolean)findViewById(R.id.activity_chatRoom_addMedia).getTag()) {
			flagVisible = true;
			changeAddMediaUIState();	
		}
		return flagVisible;
	}
	
	private void changeAddMediaUIState() {
		if(!(boolean)findViewById(R.id.activity_chatRoom_addMedia).getTag()) showAddPhotoVideoUI(300);
		else hideAddPhotoVideoUI(300);
	}
	

	/**
	 * Scales the banner to zero and sets GONE only in onAnimationEnd, so it keeps its place while
	 * shrinking. With duration 0 it is hidden at the next frame.
	 */
	private void hideLastMsgUI( long duration )
	{
		btnMoveBottom.setVisibility( View.GONE );
		
		ObjectAnimator scaleX = ObjectAnimator.ofFloat( layoutLastMsg, "scaleX", 0.0f );
		ObjectAnimator scaleY = ObjectAnimator.ofFloat( layoutLastMsg, "scaleY", 0.0f );
		
		scaleX.setDuration( duration );
		scaleY.setDuration( duration );
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether( scaleX, scaleY );
		set.addListener( new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationStart( Animator animation )
			{
			}
			
			@Override
			public void onAnimationRepeat( Animator animation )
			{
			}
			
			@Override
			public void onAnimationEnd( Animator animation )
			{
				layoutLastMsg.setVisibility( View.GONE );
			}
			
			@Override
			public void onAnimationCancel( Animator animation )
			{
			}
		} );
		set.start();
	}
	
	/**
	 * VISIBLE is set in onAnimationStart, because a GONE view would not show its scale-up. The
	 * jump button is hidden here so only one of the two shows.
	 */
	private void showLastMsgUI( long duration )
	{
		btnMoveBottom.setVisibility( View.GONE );
		
		ObjectAnimator scaleX = ObjectAnimator.ofFloat( layoutLastMsg, "scaleX", 1.0f );
		ObjectAnimator scaleY = ObjectAnimator.ofFloat( layoutLastMsg, "scaleY", 1.0f );
		scaleX.setDuration( duration );
		scaleY.setDuration( duration );
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether( scaleX, scaleY );
		set.addListener( new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationStart( Animator animation )
			{
				layoutLastMsg.setVisibility( View.VISIBLE );
			}
			
			@Override
			public void onAnimationRepeat( Animator animation )
			{
			}
			
			@Override
			public void onAnimationEnd( Animator animation )
			{
			}
			
			@Override
			public void onAnimationCancel( Animator animation )
			{
			}
		} );
		set.start();
	}
	
	/**
	 * Slides the panel 220dp to the left and turns the buttons back to 0°. The tag reads closed at
	 * once, before the animation ends, so a quick second tap opens it again.
	 */
	private void hideAddPhotoVideoUI(long duration) {
		ImageButton addMedia = (ImageButton)findViewById(R.id.activity_chatRoom_addMedia);
		LinearLayout addLayout = (LinearLayout)findViewById(R.id.activity_chatRoom_lienarLayout_addPhotoVideo);
		ImageButton gallery = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addGallery);
		ImageButton video = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addVideo);
		ImageButton camera = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addCamera);
		
		ObjectAnimator rotateAddMedia = ObjectAnimator.ofFloat(addMedia, "rotation", 0f);
		// Any non-zero duration turns the add button back over a fixed 300 ms. Zero snaps it.
		rotateAddMedia.setDuration(duration != 0 ? 300 : 0);
		ObjectAnimator slideAddLayout = ObjectAnimator.ofFloat(addLayout, "translationX", -CommonFunction.CF_convertDipToPixel(this, 220));
		slideAddLayout.setDuration(duration);
		
		ObjectAnimator rotateGallery = ObjectAnimator.ofFloat(gallery, "rotation", 0f);
		// Gallery spins back in 60% of the time: 180 ms when duration is 300.
		rotateGallery.setDuration(duration * 60 / 100 );
		ObjectAnimator rotateVideo = ObjectAnimator.ofFloat(video, "rotation", 0f);
		rotateVideo.setDuration(duration);
		ObjectAnimator rotateCamera = ObjectAnimator.ofFloat(camera, "rotation", 0f);
		rotateCamera.setDuration(duration);
		ObjectAnimator slideVideo = ObjectAnimator.ofFloat(video, "translationX", -video.getWidth());
		// With duration = 300, the video button waits 60 ms and then slides for 240 ms, so it
		// finishes together with the rest.
		slideVideo.setDuration(duration - duration * 20 / 100);
		slideVideo.setStartDelay(duration * 20 / 100);
		ObjectAnimator slideCamera = ObjectAnimator.ofFloat(camera, "translationX", -camera.getWidth());
		slideCamera.setDuration(duration);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(rotateAddMedia, slideAddLayout, rotateGallery, rotateVideo, rotateCamera, slideVideo, slideCamera);
		set.start();
		
		addMedia.setTag(false);
	}
	
	/**
	 * Reverses hideAddPhotoVideoUI: the panel returns to translationX 0, the add button turns to
	 * 45° and the three buttons spin a full turn on staggered timings, so they arrive one after
	 * another.
	 */
	private void showAddPhotoVideoUI(long duration) {
		ImageButton addMedia = (ImageButton)findViewById(R.id.activity_chatRoom_addMedia);
		LinearLayout addLayout = (LinearLayout)findViewById(R.id.activity_chatRoom_lienarLayout_addPhotoVideo);
		ImageButton gallery = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addGallery);
		ImageButton video = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addVideo);
		ImageButton camera = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addCamera);

		ObjectAnimator rotateAddMedia = ObjectAnimator.ofFloat(addMedia, "rotation", 45f);
		rotateAddMedia.setDuration(300);
		ObjectAnimator slideAddLayout = ObjectAnimator.ofFloat(addLayout, "translationX", 0f);
		slideAddLayout.setDuration(duration);

		ObjectAnimator rotateGallery = ObjectAnimator.ofFloat(gallery, "rotation", 360f);
		// At 300: gallery 180 ms, video rotation and slide 240 ms, camera slide 300 ms after a 60
		// ms delay.
		rotateGallery.setDuration(duration * 60 / 100);
		ObjectAnimator rotateVideo = ObjectAnimator.ofFloat(video, "rotation", 360f);
		rotateVideo.setDuration(duration * 80 / 100);
		ObjectAnimator rotateCamera = ObjectAnimator.ofFloat(camera, "rotation", 360f);
		// With duration = 300, the camera spins for 360 ms, the longest piece, while its slide runs
		// from 60 ms to 360 ms.
		rotateCamera.setDuration(duration  + (duration * 20 / 100));
		ObjectAnimator slideVideo = ObjectAnimator.ofFloat(video, "translationX", 0f);
		slideVideo.setDuration(duration * 80 / 100);
		ObjectAnimator slideCamera = ObjectAnimator.ofFloat(camera, "translationX", 0f);
		slideCamera.setDuration(duration);
		slideCamera.setStartDelay(duration * 20 / 100);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(rotateAddMedia, slideAddLayout, rotateGallery, rotateVideo, rotateCamera, slideVideo, slideCamera);
		set.start();
		addMedia.setTag(true);
	}
	
	/**
	 * Disables the reply box, link and attach buttons and shows the chat-off label. The send
	 * button stays off because the box cannot receive text.
	 */
	private void setChatOffModeUI() {
		editText.setHint(getResources().getString(R.string.hint_chat_off));
		editText.setEnabled(false);
		textOffState.setText(getResources().getString(R.string.label_off_chat));
		textOffState.setVisibility(View.VISIBLE);
		
		ImageButton btnLink = (ImageButton)findViewById(R.id.btnImgRight);
		ImageButton addMedia = (ImageButton)findViewById(R.id.activity_chatRoom_addMedia);
		btnLink.setEnabled(false);
		addMedia.setEnabled(false);
	}

    /**
     * Decides from the stored schedule JSON whether now is outside consulting hours and, if so,
     * shows the schedule in textOff. Missing keys mean every day on, 00:00 to 00:00, and 24-hour
     * chat.
     */
    private void checkChatTime() throws JSONException{
        String str = SharedPreferencesFunc.getJsonStrChatTime(getApplicationContext());
        JSONObject jsonObject = new JSONObject(str);

        boolean mon = true, tue = true, wed = true, thu = true, fri = true, sat = true, sun = true;

        if(jsonObject.has("mon_on")) {
            mon = jsonObject.getBoolean("mon_on");
        }
        if(jsonObject.has("tue_on")) {
            tue = jsonObject.getBoolean("tue_on");
        }
        if(jsonObject.has("wed_on")) {
            wed = jsonObject.getBoolean("wed_on");
        }
        if(jsonObject.has("thu_on")) {
            thu = jsonObject.getBoolean("thu_on");
        }
        if(jsonObject.has("fri_on")) {
            fri = jsonObject.getBoolean("fri_on");
        }
        if(jsonObject.has("sat_on")) {
            sat = jsonObject.getBoolean("sat_on");
        }
        if(jsonObject.has("sun_on")) {
            sun = jsonObject.getBoolean("sun_on");
        }

        String startTime = "00:00";
        String endTime = "00:00";
        if(jsonObject.has("start_time")) {
            startTime = jsonObject.getString("start_time");
        }
        if(jsonObject.has("end_time")) {
            endTime = jsonObject.getString("end_time");
        }

        boolean flagChat24 = true;
        if(jsonObject.has("flagChat24")) {
            flagChat24 = jsonObject.getBoolean("flagChat24");
        }

        // Monday = 0 ... Sunday = 6
        Calendar nowCal = Calendar.getInstance();
        // Calendar.SUNDAY is 1, so 1 - 2 = -1 is moved to 6; MONDAY (2) becomes 0.
        int nowDayofWeek = nowCal.get(Calendar.DAY_OF_WEEK) - 2;
        if(nowDayofWeek == -1) {
            nowDayofWeek = 6;
        }

        ArrayList<String> arrayListWeek =  new ArrayList<>();
        arrayListWeek.add("월");
        arrayListWeek.add("화");
        arrayListWeek.add("수");
        arrayListWeek.add("목");
        arrayListWeek.add("금");
        arrayListWeek.add("토");
        arrayListWeek.add("일");

        ArrayList<Boolean> arrayList =  new ArrayList<>();
        arrayList.add(mon);
        arrayList.add(tue);
        arrayList.add(wed);
        arrayList.add(thu);
        arrayList.add(fri);
        arrayList.add(sat);
        arrayList.add(sun);

        boolean flagOff = false;

        if(arrayList.get(nowDayofWeek)) {
            if(!flagChat24) {
                // The three times are parsed by the same formatter onto the same base day, so only
                // hours and minutes count. Example: start 09:00, end 18:00, now 08:30 gives
                // compareStart > 0, so the notice shows. At 18:00 exactly compareEnd is 0 and chat
                // counts as open.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.KOREA);

                try {
                    Date toStartTime = formatter.parse(startTime);
                    // The current time is built without zero padding, such as 8:5. The HH:mm parse
                    // still reads that as 08:05.
                    Date toNow = formatter.parse(nowCal.get(Calendar.HOUR_OF_DAY) + ":" + nowCal.get(Calendar.MINUTE));
                    Date toEndTime = formatter.parse(endTime);

                    long compareStart = toStartTime.getTime() - toNow.getTime();
                    long compareEnd =  toEndTime.getTime() - toNow.getTime();

                    if(compareStart > 0) {
                        flagOff = true;
                    } else if(compareEnd < 0) {
                        flagOff = true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            flagOff = true;
        }

        TextView textView = (TextView) findViewById(R.id.textOff);

        if(flagOff) {
            String str_result = "상담시간 : ";

            // First and last enabled days. The loop below checks that every day between them is
            // on.
            int startIndex = arrayList.indexOf(true);
            int endIndex = arrayList.lastIndexOf(true);

            // true when the enabled days form one continuous range
            boolean flagContinuous = true;
            // Example: Mon–Fri on gives 0 and 4 with no gap, so the label becomes 월~금요일. With Mon,
            // Wed and Fri on, the gap at 1 switches to the list form.
            for(int i = startIndex; i < endIndex; i++) {
                if(!arrayList.get(i)) {
                    flagContinuous = false;
                    break;
                }
            }

            // With no day switched on, only the hours are shown.
            if(flagContinuous && startIndex >= 0) {
                // A continuous range prints as first~last. With a single day on, both ends are the
                // same day.
                str_result += arrayListWeek.get(startIndex) + "~" + arrayListWeek.get(endIndex) + "요일 ";
            } else if(startIndex >= 0) {
                for(int i = 0; i < arrayList.size(); i++) {
                    if(arrayList.get(i)) {
                        str_result += arrayListWeek.get(i);
                        str_result += "/";
                    }
                }

                // Removes the trailing slash: with Mon, Wed and Fri on, "월/수/금/" becomes "월/수/금",
                // followed by 요일.
                str_result = str_result.substring(0, str_result.length() - 1);
                str_result += "요일 ";
            }

            if(!flagChat24) {
                str_result += startTime + " ~ " + endTime;
            } else {
                str_result += "24시간 가능";
            }

            textView.setText(str_result);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches rows older than the smallest msgNo in memory and prepends them from the array's last
     * element to its first, so array element 0 ends up at position 0. Example: 20 rows fetched
     * means setSelection(21).
     */
    private void addPreviousData() throws JSONException {
        CustomSQLiteOpenHelper openHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        JSONArray jsonArray = openHelper.CF_getMessageList(db, chatNo, data_message.CF_getMinMsgNo(), true);
        openHelper.close();
        if(jsonArray.length() > 0) {
            for(int i = jsonArray.length() - 1; i >= 0; i--) {
                data_message.CF_addFirstDataFromSQLite(jsonArray.getJSONObject(i));
                adapter_message.CF_addFirstData(data_message.CF_getMessage(0), data_message.CF_getTime(0), data_message.CF_getFlagSend(0), data_message.CF_getFilePath(0), data_message.CF_getDevicePath(0), data_message.CF_getThumbPath(0), data_message.CF_getImgWidth(0),
                        data_message.CF_getImgHeight(0), data_message.CF_getReadedCount(0), data_message.CF_getFileSize(0));
            }

            adapter_message.notifyDataSetChanged();
            listView.setSelection(jsonArray.length() + 1);
        } else {
            // An empty page means nothing older is stored, so flagHasMoreView stops further loads
            // from onScroll.
            flagHasMoreView = false;
        }
    }

    /**
     * flagSend chooses the sent or the received image view. A loaded bitmap is drawn and its path
     * leaves EnvConfig.arrayListDownLoadString; with null, the view draws from the path alone.
     */
    private void updateMessageImage(Bitmap bitmap, String filePath, int position, boolean flagSend, View view) {
        CustomPhotoView photoView;
        if(flagSend) {
            photoView = (CustomPhotoView) view.findViewById(R.id.list_view_item_message_imageView_send);
        } else {
            photoView = (CustomPhotoView) view.findViewById(R.id.list_view_item_message_imageView_receive);
        }
        photoView.setVisibility(View.VISIBLE);
        if(bitmap != null) {
            EnvConfig.arrayListDownLoadString.remove(filePath);
            photoView.CF_drawThumb(filePath, bitmap);
        } else {
            photoView.CF_drawThumb(filePath);
        }
    }

    /**
     * flagSend picks between the sent and the received progress bar in the row layout.
     */
    private void updateProgress(int progress, boolean flagSend, View view) {
        ProgressBar progressBar;
        if(flagSend) {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_send);
        } else {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_receive);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Sent rows show the size in the upload-size field, received rows in the download-size field.
     * CF_readableFileSize formats the byte count.
     */
    private void updateVideoDownloadSize(boolean flagSend, long size, View view) {
        TextView textSize;
        if(flagSend) {
            textSize = (TextView) view.findViewById(R.id.list_view_item_message_uploadSize);
        } else {
            textSize = (TextView) view.findViewById(R.id.list_view_item_message_downSize);
        }
        textSize.setText(CommonFunction.CF_readableFileSize(size));
    }

    /**
     * While loading, the bar shows and received rows restart their size label at 0KB. When done,
     * the play icon returns and the label shows the file's duration; if reading the duration
     * throws, the label keeps its old text.
     */
    private void updateVideoPlayState(boolean flagLoading, boolean flagSend, View view, String filePath) {
        ProgressBar progressBar;
        ImageView imagePlay;
        TextView textSize;
        if(flagSend) {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_send);
            imagePlay = (ImageView) view.findViewById(R.id.list_view_item_message_imageViewPlay_send);
            textSize = (TextView) view.findViewById(R.id.list_view_item_message_uploadSize);
        } else {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_receive);
            imagePlay = (ImageView) view.findViewById(R.id.list_view_item_message_imageViewPlay_receive);
            textSize = (TextView) view.findViewById(R.id.list_view_item_message_downSize);
            if(flagLoading) {
                textSize.setText("0KB");
            }
        }

        if(flagLoading) {
            progressBar.setVisibility(View.VISIBLE);
            imagePlay.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            imagePlay.setVisibility(View.VISIBLE);
            imagePlay.setImageResource(R.drawable.ic_play_circle);
            if(!TextUtils.isEmpty(filePath)) {
                try {
                    textSize.setText(CommonFunction.CF_getMediaDuration(filePath));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 100 counts as done: the bar hides and the play icon shows. Example: 99 keeps the bar
     * visible.
     */
    private void updateRow(int progress, boolean flagSend, View view) {
        ProgressBar progressBar;
        ImageView imagePlay;
        if(flagSend) {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_send);
            imagePlay = (ImageView) view.findViewById(R.id.list_view_item_message_imageViewPlay_send);
        } else {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_receive);
            imagePlay = (ImageView) view.findViewById(R.id.list_view_item_message_imageViewPlay_receive);
        }

        progressBar.setProgress(progress);
        if(progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            imagePlay.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            imagePlay.setVisibility(View.VISIBLE);
            imagePlay.setImageResource(R.drawable.ic_play_circle);
        }
    }

    /**
     * Sets the add button's tag to false, the state that every later show or hide check reads, and
     * wires the reply bar, attach buttons, banner and jump button.
     */
    private void setBottomUI() {
        ImageButton addMedia = (ImageButton) findViewById(R.id.activity_chatRoom_addMedia);
        addMedia.setTag(false);
        addMedia.setOnClickListener(onClickListener_media);

        editText = (EditText) findViewById(R.id.activity_chatRoom_editTextReply);
        // The length cap comes first in the array, then EmojiFilter. The cap matches no other
        // limit in this screen.
        InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(1000), new EmojiFilter() };
        editText.setFilters(filters);

        Button btnSend = (Button) findViewById(R.id.activity_chatRoom_btnReply);
        btnSend.setOnClickListener(onClickListener_send);

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //edittext touched
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is enabled only while the box has text. onClickListener_send
                // still checks the length, since it reads the box again.
                Button btn = (Button) findViewById(R.id.activity_chatRoom_btnReply);
                if(editable.length() > 0) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }
        });

        ImageButton addGallery = (ImageButton) findViewById(R.id.activity_chatRoom_btn_addGallery);
        ImageButton addVideo = (ImageButton) findViewById(R.id.activity_chatRoom_btn_addVideo);
        ImageButton addCamera = (ImageButton) findViewById(R.id.activity_chatRoom_btn_addCamera);

        addGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With read permission the gallery opens at once. Otherwise the permission flow
                // runs, and onRequestPermissionsResult opens the gallery only if the first result
                // is a grant.
                if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivityGalleryForPhoto();
                } else {
                    // Request codes are distinct per action so their results can be told apart.
                    requestREAD_EXTERNAL_STORAGE_Permission(getResources().getString(R.string.dlg_p_r_storage_denied), REQUEST_PERMISSION_STORAGE_PHOTO);
                }
            }
        });

        addVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivityGalleryForVideo();
                } else {
                    requestREAD_EXTERNAL_STORAGE_Permission(getResources().getString(R.string.dlg_p_r_storage_denied_2), REQUEST_PERMISSION_STORAGE_VIDEO);
                }
            }
        });

        addCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraApp();
            }
        });

        layoutLastMsg = (RelativeLayout) findViewById(R.id.layoutLastMsg);
        layoutLastMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCount includes the footer, so pos is the footer row. Selecting it brings the
                // last message fully into view, and 0 is used when the list is empty.
                int pos = listView.getCount() - 1;
                if(pos < 0) {
                    pos = 0;
                }
                listView.setSelection(pos);
            }
        });

        textLastMsg = (TextView) findViewById(R.id.textLast);

        btnMoveBottom = (ImageButton) findViewById(R.id.btnBottom);
        btnMoveBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = listView.getCount() - 1;
                if(pos < 0) {
                    pos = 0;
                }
                listView.setSelection(pos);
            }
        });
    }

    /**
     * Three paths. If Android says a rationale should be shown, it asks again directly. If the app
     * asked before (stored flag), a dialog leads to the app settings instead. On the first ask,
     * the flag is stored and read and write are requested together.
     */
    private void requestREAD_EXTERNAL_STORAGE_Permission(String strMsg, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Activity_ChatRoom.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else {
            if(SharedPreferencesFunc.getReqPermissionStorage(Activity_ChatRoom.this)) {
                final CustomDialog customDialog = new CustomDialog(Activity_ChatRoom.this);
                customDialog.show();
                customDialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                customDialog.CF_setTextContent(strMsg);
                customDialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_close), getResources().getString(R.string.btn_setting));
                customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!((CustomDialog) dialogInterface).CF_getCanceled()) {
                            try {
                                // getCurrentFocus can be null when no view has focus. The
                                // exception is ignored so the settings screen still opens.
                                CommonFunction.CF_closeVirtualKeyboard(Activity_ChatRoom.this, Activity_ChatRoom.this.getWindow().getCurrentFocus().getApplicationWindowToken());
                            } catch (Exception e) {
                            }
                            startAppSettingActivity();
                        }
                    }
                });
            } else {
                SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);
                ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Same three paths as the read request, always with REQUEST_PERMISSION_STORAGE_VIDEO_SAVE. It
     * shares the stored flag used by the read request.
     */
    private void requestWRITE_EXTERNAL_STORAGE_Permission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Activity_ChatRoom.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE_VIDEO_SAVE);
        } else {
            if(SharedPreferencesFunc.getReqPermissionStorage(Activity_ChatRoom.this)) {
                final CustomDialog customDialog = new CustomDialog(Activity_ChatRoom.this);
                customDialog.show();
                customDialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                customDialog.CF_setTextContent(getResources().getString(R.string.dlg_p_w_storage_denied_2));
                customDialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_close), getResources().getString(R.string.btn_setting));
                customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!((CustomDialog) dialogInterface).CF_getCanceled()) {
                            startAppSettingActivity();
                        }
                    }
                });
            } else {
                SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);
                ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE_VIDEO_SAVE);
            }
        }
    }

    /**
     * Same pattern for the camera. The first request asks for storage and camera together, since
     * the capture output goes to a file.
     */
    private void requestCamera_Permission(String strMsg, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Activity_ChatRoom.this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.CAMERA}, requestCode);
        } else {
            if(SharedPreferencesFunc.getReqPermissionCamera(Activity_ChatRoom.this)) {
                final CustomDialog customDialog = new CustomDialog(Activity_ChatRoom.this);
                customDialog.show();
                customDialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                customDialog.CF_setTextContent(strMsg);
                customDialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_close), getResources().getString(R.string.btn_setting));
                customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!((CustomDialog) dialogInterface).CF_getCanceled()) {
                            try {
                                CommonFunction.CF_closeVirtualKeyboard(Activity_ChatRoom.this, Activity_ChatRoom.this.getWindow().getCurrentFocus().getApplicationWindowToken());
                            } catch (Exception e) {
                            }
                            startAppSettingActivity();
                        }
                    }
                });
            } else {
                SharedPreferencesFunc.setReqPermissionCamera(getApplicationContext(), true);
                ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
            }
        }
    }

    /**
     * Closes the attach panel and offers a choice between photo (0) and video (1). Each choice
     * checks camera permission and otherwise requests it with its own code, so the grant resumes
     * the right capture.
     */
    private void showCameraApp() {
        changeAddMediaUIState();
        ArrayList<String> arrayList = new ArrayList<>();
        ArrayList<Integer> arrayListTextColor = new ArrayList<>();
        ArrayList<Integer> arrayListBackground = new ArrayList<>();

        arrayList.add("사진");
        arrayListTextColor.add(Color.rgb(33, 190, 255));
        arrayListBackground.add(R.drawable.list_selector);

        arrayList.add("동영상");
        arrayListTextColor.add(Color.rgb(33, 190, 255));
        arrayListBackground.add(R.drawable.list_selector);

        final CustomDialog_V customDialog_v = new CustomDialog_V(Activity_ChatRoom.this);
        customDialog_v.show();
        customDialog_v.CF_setBackKeyMode(CustomDialog_V.BackMode.CANCELED);
        customDialog_v.CF_setCloseBtnTextColor(Color.rgb(33, 33, 33));
        customDialog_v.CF_setItem("촬영", arrayList, arrayListTextColor, arrayListBackground);
        customDialog_v.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CustomDialog_V customDialog_v1 = (CustomDialog_V) dialogInterface;
                if (!customDialog_v1.CF_getCanceled()) {
                    int nSelectedIndex = customDialog_v1.CF_getSelectedItemIndex();
                    if (nSelectedIndex == 0) {
                        if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
                            takePicture();
                        } else {
                            requestCamera_Permission(getResources().getString(R.string.dlg_p_camera_denied), REQUEST_PERMISSION_CAMERA_PHOTO);
                        }
                    } else if (nSelectedIndex == 1) {
                        if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
                            recordVideo();
                        } else {
                            requestCamera_Permission(getResources().getString(R.string.dlg_p_camera_denied_2), REQUEST_PERMISSION_CAMERA_VIDEO);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs only if some app handles video capture. The output file and content Uri are made first,
     * and that app gets read and write grants. EXTRA_SIZE_LIMIT passes the same byte limit that
     * onActivityResult checks later.
     */
    private void recordVideo() {
        Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideo.resolveActivity(getPackageManager()) != null) {
            final Uri outputFileUri = createTakeVideoFile();
            grantUriPermission(takeVideo.resolveActivity(getPackageManager()).getPackageName(), outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takeVideo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takeVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takeVideo.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            takeVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, EnvConfig.MAX_UPLOAD_FILE_SIZE_B);
            startActivityForResult(takeVideo, REQUESTCODE_CAMERA_VIDEO);
        }
    }

    /**
     * Same as recordVideo for a still photo. The result arrives with REQUESTCODE_CAMERA_PHOTO and
     * is read back from fileTakePicture.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            final Uri outputFileUri = createCaptureFile();
            grantUriPermission(takePictureIntent.resolveActivity(getPackageManager()).getPackageName(), outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, EnvConfig.MAX_UPLOAD_FILE_SIZE_B);
            startActivityForResult(takePictureIntent, REQUESTCODE_CAMERA_PHOTO);
        }

    }



    /**
     * Builds a name of four year digits, two month digits and two day digits, an underscore, then
     * two digits each for hour, minute and second. Month is +1 because Calendar months start at 0.
     */
    private String createSavedFileName() {
        Calendar now = Calendar.getInstance();
        String ret = "" + now.get(Calendar.YEAR);

        ret += String.format("%02d", now.get(Calendar.MONTH) + 1);
        ret += String.format("%02d", now.get(Calendar.DAY_OF_MONTH));

        ret += "_";

        ret += String.format("%02d", now.get(Calendar.HOUR_OF_DAY));
        ret += String.format("%02d", now.get(Calendar.MINUTE));
        ret += String.format("%02d", now.get(Calendar.SECOND));

        return ret;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the HYM_media folder under the public DCIM directory when it does not exist yet.
     */
    private void createMediaDirectory() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/HYM_media");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    /**
     * Uses DCIM/HYM_media when external storage is mounted, else the app's external pictures
     * folder. The Uri comes from the FileProvider whose authority is the package name plus
     * ".media".
     */
    private Uri createCaptureFile() {
        if (isExternalStorageWritable()) {
            createMediaDirectory();
            this.fileTakePicture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "HYM_media", createSavedFileName() + ".jpg");
        } else {
            this.fileTakePicture = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), createSavedFileName() + ".jpg");
        }
        return FileProvider.getUriForFile(this, getPackageName() + ".media", this.fileTakePicture);
    }

    /**
     * Video version of createCaptureFile, with .mp4 and the app's movies folder as the fallback.
     */
    private Uri createTakeVideoFile() {
        if (isExternalStorageWritable()) {
            createMediaDirectory();
            this.fileTakeVideo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "HYM_media", createSavedFileName() + ".mp4");
        } else {
            this.fileTakeVideo = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), createSavedFileName() + ".mp4");
        }

        return FileProvider.getUriForFile(this, getPackageName() + ".media", this.fileTakeVideo);
    }

    /**
     * The limit is EnvConfig.MAX_UPLOAD_FILE_SIZE_B. File.length() is 0 for a missing file, so a
     * missing file passes this check.
     */
    private boolean checkUriFileSize(String uri) {
        File file = new File(uri);
        if (file.length() > EnvConfig.MAX_UPLOAD_FILE_SIZE_B) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same limit, applied after resolving the content Uri to a file path.
     */
    private boolean checkUriFileSize(Uri uri) {
        File file = new File(CommonFunction.CF_getPathOfUri(this, uri));
        if (file.length() > EnvConfig.MAX_UPLOAD_FILE_SIZE_B) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rooms without a number have no counter row, so nothing is reset for them.
     */
    private void setChattingCounterZero() {
        if (this.chatNo > 0) {
            CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.CF_setUnidentifiedCountZero(db, this.chatNo, true);
            helper.close();
        }
    }


    /**
     * Starts the system picker for images and videos. flagShowingActionPick makes onStop remove
     * the socket callback while the picker is in front; onActivityResult resets it.
     */
    private void pickPhoto() {
        flagShowingActionPick = true;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("*/*");
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(photoPickerIntent, REQUESTCODE_PICK_PHOTO);
    }

    private void startActivityGalleryForPhoto() {
        Intent intent = new Intent(this, Activity_Gallery_2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is shared by the system picker and both gallery launches. The photo
        // gallery allows up to 5 selections, the video gallery 1.
        intent.putExtra("maxSelectCount", 5);
        intent.putExtra("type", "photo");
        startActivityForResult(intent, REQUESTCODE_PICK_PHOTO);
    }

    /**
     * Parameters are joined into one query string. Example: member 5, message 120 and scale code A
     * give memberNo=5&referNo=120&scaleCode=A.
     */
    private void startWebViewActivity(String url, int intMemberNo, int intReferNo, String strScaleCode) {
        Intent webIntent = new Intent(this, Activity_WebViewForChatting.class);
        webIntent.putExtra(Activity_WebViewForChatting.KEY_TITLE, "");
        webIntent.putExtra(Activity_WebViewForChatting.KEY_URL, url);
        webIntent.putExtra(Activity_WebViewForChatting.KEY_PARAM, "memberNo=" + intMemberNo + "&referNo=" + intReferNo + "&scaleCode=" + strScaleCode);
        startActivity(webIntent);
    }

    /**
     * Same result path as the photo gallery, limited to one video, with file sizes shown in the
     * gallery.
     */
    private void startActivityGalleryForVideo() {
        Intent intent = new Intent(this, Activity_Gallery_2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("maxSelectCount", 1);
        intent.putExtra("type", "video");
        intent.putExtra("flagShowFileSize", true);
        startActivityForResult(intent, REQUESTCODE_PICK_PHOTO);
    }

    /**
     * Opens this app's system settings page, where denied permissions can be turned on.
     */
    private void startAppSettingActivity() {
        Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        permissionIntent.setData(uri);
        startActivity(permissionIntent);
    }

    /**
     * Lets a doctor or admin pick links for this patient. The result returns as parallel type,
     * message and name lists, and possibly socket replies in arrJsonStr.
     */
    private void link() {
        Intent intent = new Intent(this, Activity_Link2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("patientNo", this.receiverNo);
        startActivityForResult(intent, REQUESTCODE_ACTIVITY_LINK);
    }

    /**
     * One pending row for this room and the single receiver, keyed by lngSendMsgCode (the smc).
     * The reply handlers delete it by the same code.
     */
    private void saveSendWaitMessageData(long lngSendMsgCode, int intMsgCode, String strMsg, String strMsgDate) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        JSONArray receiverList = new JSONArray();
        receiverList.put(this.receiverNo);
        helper.CF_insertSendWaitMessage(db, this.chatNo, lngSendMsgCode, intMsgCode, strMsg, strMsgDate, receiverList, true);
        helper.close();
    }

    /**
     * Returns an empty string when the lookup throws. The reply handlers treat an empty text as a
     * reply with nothing to confirm.
     */
    private String getSendWaitTextMessage(long lngSendMsgCode) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        String strMsg = "";

        try {
            strMsg = helper.CF_getMsgFromSendWaitMessage(db, lngSendMsgCode, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return strMsg;
    }

    /**
     * Besides the table row, removes the first entry in EnvConfig.arrNotSendChattingMsg that
     * equals the stored server JSON plus <EOF>, so that list no longer holds the confirmed
     * message.
     */
    private void deleteSendWaitTextMessageData(long lngSendMsgCode) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        String sendServerMsg = helper.CF_getSendServerMsg(db, lngSendMsgCode, false);

        for (int i = 0; i < EnvConfig.arrNotSendChattingMsg.size(); i++) {
            if (EnvConfig.arrNotSendChattingMsg.get(i).equals(sendServerMsg + "<EOF>")) {
                EnvConfig.arrNotSendChattingMsg.remove(i);
                break;
            }
        }

        helper.CF_deleteSendWaitMessage(db, lngSendMsgCode, true);
    }

    /**
     * Pending rows for this room and receiver, selected by the helper with lngSendMsgCode as the
     * cutoff, in the form sent to the server.
     */
    private JSONArray getSendWaitingMsgJsonArray(long lngSendMsgCode) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        JSONArray receiverList = new JSONArray();
        receiverList.put(this.receiverNo);
        return helper.CF_getSendWaitMessageJsonForSendServer(db, this.chatNo, lngSendMsgCode, receiverList, true);
    }

    /**
     * Each link is sent 150 ms after the previous one (0, 150, 300 ms and so on), so each gets its
     * own smc from currentTimeMillis. The row shows JSON with msg, type and name, while SND_LNK
     * carries msg and linkType.
     */
    private void updateLink(ArrayList<String> linkTypeArray, ArrayList<String> linkMsgArray, ArrayList<String> linkNameArray) {
        if (linkTypeArray.size() > 0) {
            for (int i = 0; i < linkTypeArray.size(); i++) {
                final String tmp_type = linkTypeArray.get(i);
                final String tmp_msg = linkMsgArray.get(i);
                final String tmp_name = linkNameArray.get(i);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long smc = System.currentTimeMillis();

                        String msgDate = CommonFunction.CF_getCurrentDateTime();

                        int intReceiverCount = 0;

                        JSONObject linkObject = new JSONObject();
                        try {
                            linkObject.put("msg", tmp_msg);
                            linkObject.put("type", tmp_type);
                            linkObject.put("name", tmp_name);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject jsonObjectMsg = new JSONObject();
                        try {
                            jsonObjectMsg.put("msg", linkObject.toString());
                            jsonObjectMsg.put("msgDate", msgDate);
                            jsonObjectMsg.put("flag_send", true);
                            jsonObjectMsg.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                            jsonObjectMsg.put("smc", smc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            data_message.CF_addData(jsonObjectMsg);
                            adapter_message.CF_addData(linkObject.toString(), msgDate, true, true, "", "", "", 0, 0, intReceiverCount, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", "SND_LNK");
                            jsonObject.put("msg", tmp_msg);
                            jsonObject.put("linkType", tmp_type);
                            jsonObject.put("smc", smc);
                            jsonObject.put("cno", chatNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                        SQLiteDatabase db = helper.getWritableDatabase();
                        // The chat-list summary gets the raw link message, not the JSON shown in
                        // the row.
                        helper.CF_updateLastChatInfo(db, chatNo, tmp_msg, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);

                        saveSendWaitMessageData(smc, -1, jsonObject.toString(), jsonObjectMsg.toString());
                        service.CF_sendMsg(jsonObject.toString() + "<EOF>", 0);
                    }
                }, i * 150);
            }
        }
    }

    /**
     * Adds the photo row at once, with the display size the upload copy will have, then starts
     * CreateUploadFileTask to write that copy and upload it.
     */
    private void updatePhotoView(UploadMediaHolder holder, long smc) {
        String path = holder.uploadFilePath;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int degree = CommonFunction.CF_getImageOrientation(path);

        int realWidth = options.outWidth;
        int realHeight = options.outHeight;
        int defaultWH = EnvConfig.max_photo_width;

        int sWidth, sHeight;

        if (realWidth > defaultWH || realHeight > defaultWH) {
            options.inJustDecodeBounds = false;
            int inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(defaultWH / (double) Math.max(realWidth, realHeight) / Math.log(0.5))));
            realWidth /= inSampleSize;
            realHeight /= inSampleSize;
        } else {
            options.inJustDecodeBounds = false;
        }

        // If the size is still over EnvConfig.max_photo_width, the longer side is set to the limit
        // and the shorter side scaled by the same ratio. Example: a 4000x3000 photo becomes the
        // limit wide and three quarters of it high.
        if (realWidth <= defaultWH && realHeight <= defaultWH) {
            sWidth = realWidth;
            sHeight = realHeight;
        } else {
            double ratio = defaultWH / (double) Math.max(realWidth, realHeight);
            int f = (int) (Math.min(realWidth, realHeight) * ratio);
            if (realWidth > realHeight) {
                sHeight = f;
                sWidth = defaultWH;
            } else {
                sWidth = f;
                sHeight = defaultWH;
            }
        }

        // Orientation 90 or 270 means the pixels are stored sideways. The swapped size matches the
        // rotated copy that CreateUploadFileTask uploads.
        if (degree == 90 || degree == 270) {
            int temp = sWidth;
            sWidth = sHeight;
            sHeight = temp;
        }

        String msgDate = CommonFunction.CF_getCurrentDateTime();

        int intReceiverCount = 0;

        JSONObject obj = new JSONObject();
        try {
            obj.put("msg", "");
            obj.put("msgDate", msgDate);
            obj.put("flag_send", true);
            obj.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
            obj.put("smc", smc);
            obj.put("path", path);
            obj.put("w", sWidth);
            obj.put("h", sHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data_message.CF_addData(obj);
            // Not notified here: the caller in onActivityResult refreshes once after all photos of
            // the batch are added.
            adapter_message.CF_addDataNotNotify("", msgDate, true, true, path, "", "", sWidth, sHeight, intReceiverCount, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        (new CreateUploadFileTask(holder, smc)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Shows the video immediately, with a thumbnail resized to the thumbnail width, then writes
     * that thumbnail to app storage so it can be uploaded alongside the video.
     */
    private void updateVideoView(UploadMediaHolder holder, long smc) {
        String path = holder.uploadFilePath;

        // MINI_KIND asks for a small frame. It can be null for a file the platform cannot read,
        // which the null checks below handle.
        Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbNail = CommonFunction.CF_resizeChattingThumbNail(this, thumbNail, EnvConfig.max_thumb_width, true);
        // Without a thumbnail the video is shown with no size and not uploaded (see below).
        int sWidth = thumbNail != null ? thumbNail.getWidth() : 0;
        int sHeight = thumbNail != null ? thumbNail.getHeight() : 0;

        String msgDate = CommonFunction.CF_getCurrentDateTime();

        int intReceiverCount = 0;

        JSONObject obj = new JSONObject();
        try {
            obj.put("msg", "");
            obj.put("msgDate", msgDate);
            obj.put("flag_send", true);
            obj.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
            obj.put("smc", smc);
            obj.put("path", path);
            obj.put("devicePath", path);
            obj.put("fileSize", getFileSize(path));
            obj.put("thumb", path);
            obj.put("w", sWidth);
            obj.put("h", sHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            data_message.CF_addData(obj);
            adapter_message.CF_addData("", msgDate, true, true, path, path, path, sWidth, sHeight, intReceiverCount, getFileSize(path));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (thumbNail != null) {
            // Written in private app storage under the current millis plus the holder's position,
            // the same naming scheme as the photo upload copy.
            File thumbFile = new File(getFilesDir(), Calendar.getInstance().getTimeInMillis() + "_" + indexOfHolder(holder.uniqueKey) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                thumbNail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (IOException e) {
                // A thumbnail that was not written whole is not uploaded.
                thumbFile.delete();
            }

            thumbNail.recycle();

            File videoFile = new File(path);

            // The upload starts only when both files exist and the thumbnail passes the image
            // extension check. requestUploadVideo then sends both together.
            if (thumbFile.exists() && thumbFile.isFile() &&
                    CommonFunction.CF_checkImageFileExtention(thumbFile) &&
                    videoFile.exists() && videoFile.isFile()) {

                holder.uploadImageFile = thumbFile;
                holder.uploadVideoFile = videoFile;
                try {
                    requestUploadVideo(holder, smc, sWidth, sHeight);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * IN names the room being entered. OUT carries only the code and is sent when leaving by the
     * back key.
     */
    private void sendInOutCode(boolean flagIn) throws JSONException {
        JSONObject object = new JSONObject();
        if (flagIn) {
            object.put("code", "IN");
            object.put("cno", this.chatNo);
        } else {
            object.put("code", "OUT");
        }

        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    /**
     * 0 for a missing file, so a row can still be built for a path that has gone away.
     */
    private long getFileSize(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        } else {
            return 0L;
        }
    }

    /**
     * The whole list is skipped when no messages are loaded. One reply missing a field throws out
     * of the loop, and the remaining replies are not applied.
     */
    private void updateMsgState(ArrayList<String> listMsg) throws JSONException {
        if (data_message.CF_getDataCount() > 0) {
            for (int i = 0; i < listMsg.size(); i++) {
                JSONObject obj = new JSONObject(listMsg.get(i));
                updateMsgState(obj);
            }
        }
    }

    /**
     * Text and link confirmations find the row by smc and store the server's mc. Media
     * confirmations find it by mc and show the time when smc is -1, otherwise the re-send button.
     */
    private void updateMsgState(JSONObject object) throws JSONException {
        String code = object.getString("code");
        long smc = object.getLong("smc");
        int mc = object.getInt("mc");
        // cno is read but not used. A reply without it makes getInt throw, which ends the list at
        // the caller.
        object.getInt("cno");

        if (code.equals("NEW_OK") || code.equals("SND_OK") || code.equals("SND_LNK_OK")) {
            int idx = data_message.CF_getIndexOfSmc(smc);
            if (idx >= 0) {
                data_message.CF_updateMsgNo(idx, mc);
                adapter_message.CF_updateShowTime(idx);
            }
        } else if (code.equals("SND_IMG_OK") || code.equals("SND_MOV_OK")) {
            int idx = data_message.CF_getIndexOfMc(mc);
            if (idx >= 0) {
                if (smc == -1) {
                    adapter_message.CF_updateShowTime(idx);
                } else {
                    adapter_message.CF_showReSend(idx);
                }
            }
        }
    }

    /**
     * flagReceive is true only for entries replayed by processOfINIT, and the receive handlers
     * then skip notifications. Objects without a code, and codes not listed here, are ignored.
     */
    private void processOfCode(JSONObject object, boolean flagReceive) throws JSONException {
        if (object.has("code")) {
            String code = object.getString("code");

            if (code.equals("REQ")) {
                processOfReceiveCode_REQ();
            } else if (code.equals("REQ_OK")) {
                processOfReceiveCode_REQ_OK(object.getBoolean("flagOk"), object.getString("errMsg"));
            } else if (code.equals("NEW_OK")) {
                processOfReceiveCode_NEW_OK(object);
            } else if (code.equals("SND_OK")) {
                processOfReceiveCode_SND_OK(object);
            } else if (code.equals("SND_LNK_OK")) {
                processOfReceiveCode_SND_LINK_OK(object);
            } else if (code.equals("SND_OTH")) {
                processOfReceiveCode_SND_OTH(object);
            } else if (code.equals("RCV")) {
                processOfReceiveCode_RCV(object, flagReceive);
            } else if (code.equals("RCV_LNK")) {
                processOfReceiveCode_RCV_LINK(object, flagReceive);
            } else if (code.equals("SND_IMG_OK")) {
                processOfSND_IMG_OK(object);
            } else if (code.equals("RCV_IMG")) {
                processOfRCV_IMG(object, flagReceive);
            } else if (code.equals("SND_MOV_OK")) {
                processOfSND_MOV_OK(object);
            } else if (code.equals("RCV_MOV")) {
                processOfRCV_MOV(object, flagReceive);
            } else if (code.equals("RCV_OTH_OK")) {
                processOfRCV_OTH_OK(object);
            } else if (code.equals("UPD_RCV")) {
                processOfUPD_RCV(object);
            } else if (code.equals("INIT")) {
                processOfINIT(object);
            } else if (code.equals("ASK_INF_OK")) {
                // The link button shows only when the server approves and both member numbers
                // match this user and this receiver. A reply for another pair hides it.
                boolean flagOk = object.getBoolean("flagOk");
                int mn = object.getInt("mn");
                int omn = object.getInt("omn");

                if (flagOk && mn == SharedPreferencesFunc.getUserNo(getApplicationContext()) && omn == this.receiverNo) {
                    ((ImageButton) findViewById(R.id.btnImgRight)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageButton) findViewById(R.id.btnImgRight)).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Answers the server's REQ with the user's number and id and the device UUID.
     */
    private void processOfReceiveCode_REQ() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "REQ_ANS");

        object.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        object.put("mi", SharedPreferencesFunc.getUserId(getApplicationContext()));
        object.put("key", CommonFunction.CF_getUUID(this));

        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    /**
     * Asks whether links are allowed between this user and the receiver. The answer comes back as
     * ASK_INF_OK.
     */
    private void sendASK_INF() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "ASK_INF");
        object.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        object.put("omn", this.receiverNo);
        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    /**
     * Acknowledges an SND_OTH by its message number, whether or not it was already stored.
     */
    private void sendOfSND_OTH_OK(int mc) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "SND_OTH_OK");
        object.put("mc", mc);

        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    /**
     * Reports the code and the full JSON of the last INIT entry that was handled.
     */
    private void sendOfINIT_OK(String lastCode, String lastJson) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "INIT_OK");

        object.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        object.put("mi", SharedPreferencesFunc.getUserId(getApplicationContext()));
        object.put("last_code", lastCode);
        object.put("last_json", lastJson);

        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    /**
     * Replays RCV_OK for each row that CF_getSendRcvOkList returns for this room and user, with
     * this user as mn and the row's other member as omn.
     */
    private void sendOfRCV_OK() throws JSONException {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        JSONArray rcvList = helper.CF_getSendRcvOkList(db, this.chatNo, SharedPreferencesFunc.getUserNo(this), true);
        for (int i = 0; i < rcvList.length(); i++) {
            JSONObject object = rcvList.getJSONObject(i);
            int mc = object.getInt("mc");
            int omn = object.getInt("omn");
            String omi = object.getString("omi");
            sendOfRCV_OK(this.chatNo, mc, SharedPreferencesFunc.getUserNo(this), omn, SharedPreferencesFunc.getUserId(this), omi);
        }
    }

    /**
     * Sends RCV_OK and then marks the row in SQLite through CF_updateSendRcvOk. The replay after
     * reconnecting reads from that table.
     */
    private void sendOfRCV_OK(int cno, int mc, int mn, int omn, String mi, String omi) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "RCV_OK");
        object.put("cno", cno);
        object.put("mc", mc);
        object.put("mn", mn);
        object.put("mi", mi);
        object.put("omn", omn);
        object.put("omi", omi);

        service.CF_sendMsg(object.toString() + "<EOF>", 0);

        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.CF_updateSendRcvOk(db, cno, mc, true);
    }

    /**
     * On refusal an empty JSON object is sent without the <EOF> suffix, and the server's error
     * text is shown.
     */
    private void processOfReceiveCode_REQ_OK(boolean flagOk, String errMsg) {
        if (!flagOk) {
            service.CF_sendMsg("{}", 0);
            CommonFunction.CF_showCustomAlertDialog(this, errMsg);
        }
    }



    /**
     * Reply to NEW. The row is found by smc; if it is not loaded, the text comes from the
     * send-wait table. With no text, the reply has already been handled and only IN is sent.
     * Otherwise the pending row goes, and if the server made the chat, the room number is stored
     * and the message saved.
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
        int idx = data_message.CF_getIndexOfSmc(smc);
        if (idx >= 0) {
            data_message.CF_updateMsgNo(idx, msgNo);
            sendWaitTextMsg = data_message.CF_getMessage(idx);
        } else {
            sendWaitTextMsg = getSendWaitTextMessage(smc);
        }
        if (!TextUtils.isEmpty(sendWaitTextMsg)) {
            deleteSendWaitTextMessageData(smc);
            if (flagOkChat) {
                // The room number is adopted only when the reply is about this screen's receiver,
                // since other conversations' replies can arrive here too.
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
            // flagOkRcv false means the receiver cannot chat. The alert is shown only for this
            // screen's receiver.
            if (!flagOkRcv && receiverId.equals(otherMemberId)) {
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, receiverName + "님은 채팅이 불가능한 회원입니다.");
            }
            // A fully accepted send shows its time and updates the summary. The second save runs
            // only when CF_hasMessageData finds no row for msgNo.
            if (flagOkChat && flagOkRcv) {
                if (flagOkSend) {
                    adapter_message.CF_updateShowTime(idx);
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    helper.CF_updateLastChatInfo(db, cno, sendWaitTextMsg, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), false);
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
        // Sent for every NEW_OK. When this screen adopted cno above, IN now carries the new room
        // number.
        sendInOutCode(true);
    }

    /**
     * Same flow as SND_OK, but the stored message is link JSON. contentText takes its msg field
     * for the summary and stays empty when the text is not JSON.
     */
    private void processOfReceiveCode_SND_LINK_OK(JSONObject json) throws JSONException {
        boolean flagOk = json.getBoolean("flagOk");
        String errMsg = "";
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
                helper.close();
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
                // On failure, a numbered room's summary is replaced by the not-an-app-user label,
                // and the row gets a re-send button only if it belongs to the open room.
                if(cno > 0) {
                    CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                    helper.CF_updateLastChatInfo(helper.getWritableDatabase(), cno, getResources().getString(R.string.label_no_app_user), CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);
                    helper.close();
                }
                if(chatNo == cno) {
                    adapter_message.CF_showReSend(idx);
                }
            }
        }
    }

    /**
     * Applies a message that the server reports as sent by this same user (flag_send true, own
     * member number). It is stored once by mc, shown only if it belongs here, and always
     * acknowledged.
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
        boolean existMessage = helper.CF_hasMessageData(db, msgNo, true);
        helper.close();
        if(!existMessage) {
            // A room without a number adopts cno when the message was sent to this receiver, and
            // the chat row in SQLite gets that number.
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
                // For the open room the row is added and the summary updated. Since flagSend is
                // true, no banner or RCV_OK is involved.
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
                    CustomSQLiteOpenHelper helper2 = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db2 = helper2.getWritableDatabase();
                    boolean isAddedChatData = helper2.CF_CheckedChatData_useChatNo(db2, cno, false);
                    if(isAddedChatData) {
                        helper2.CF_updateLastChatInfo(db2, cno, msg, CommonFunction.CF_getDateTime(dt), dt, false);
                    } else {
                        // When CF_getChatNoConditionOfMemberNo returns -1, the room number is
                        // written with CF_updateChatNo. Any other value inserts a new chat row
                        // with an unread count of 1.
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
        // Sent even for an mc that was already stored, so a repeated SND_OTH is still
        // acknowledged.
        sendOfSND_OTH_OK(msgNo);
    }

    /**
     * Reply to SND. The row is found by smc, or the text comes from the send-wait table. An empty
     * text means the reply was already handled and nothing happens.
     */
    private void processOfReceiveCode_SND_OK(JSONObject json) throws JSONException {
        boolean flagOk = json.getBoolean("flagOk");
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

    /**
     * Appends rows newer than the last msgNo in memory as received rows (flagSend false), with one
     * refresh at the end. Rooms without a number (chatNo -1) are skipped.
     */
    private void addMessageDataFromSQLite() throws JSONException {
        if(chatNo > -1) {
            CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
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
            if (joMessageList.length() > 0) {
                adapter_message.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds both lists from scratch. A numbered room first gets its stored messages. Then this
     * receiver's pending sends are added as sent rows stamped with the current time, even for
     * chatNo -1, so an unanswered NEW shows again. Finally it selects the footer.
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
                    , data_message.CF_getFlagSendArray()
                    , data_message.CF_getFilePathList()
                    , data_message.CF_getDevicePathList()
                    , data_message.CF_getThumbPathList()
                    , data_message.CF_getImgWidthList()
                    , data_message.CF_getImgHeightList()
                    , data_message.CF_getReadedCountList()
                    , data_message.CF_getFileSizeList()
            );
        }

        JSONArray joSendWaitlist = helper.CF_getSendWaitMessageJsonForDisplay(db, chatNo, new JSONArray().put(receiverNo), true);
        for(int i = 0; i < joSendWaitlist.length(); i++) {
            JSONObject joSendWaitMsg = new JSONObject(joSendWaitlist.getString(i));
            data_message.CF_addData(new JSONObject(joSendWaitlist.getString(i)));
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
        selectIndex = listView.getCount()-1;
        if(selectIndex < 0) {
            selectIndex = 0;
        }
        listView.setSelection(selectIndex);
    }

    /**
     * Shows a notification that opens Activity_Notification with the chat number and the other
     * member's number, nickname and id.
     */
    private void showNotification(int cno, int memberNo, String otherNickName, String memberId, String msg, int reqCode) {
        long currentTime = System.currentTimeMillis();
        Intent intent = new Intent(getApplicationContext(), Activity_Notification.class);
        // A unique action per call keeps each PendingIntent distinct. Intents that differ only in
        // extras would match, and FLAG_UPDATE_CURRENT would overwrite the older one's extras.
        intent.setAction(Long.toString(currentTime));
        intent.putExtra("actionValue", currentTime);
        intent.putExtra("startCode", "CH");
        intent.putExtra("arg1", cno);
        intent.putExtra("arg2", memberNo);
        intent.putExtra("str1", otherNickName);
        intent.putExtra("str2", memberId);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O on, the channel id is the string resource named by reqCode. The same
            // reqCode is the PendingIntent request code and the notification id.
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
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // Tag cno plus id reqCode: a newer message in the same room replaces the earlier
        // notification on that channel. onResume cancels by the same pair.
        notificationManager.notify(cno+"", reqCode, builder.build());
    }


    /**
     * Link version of processOfReceiveCode_RCV. The saved text is a JSON of msg and type, so the
     * row can show a link, while the summary and banner use the plain msg.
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

        boolean flagHasMc = csHelper.CF_hasMessageData(sqliteDatabase, msgNo_from, true);
        csHelper.close();
        if (!flagHasMc) {
            saveMessage(chatNo_from, memberNo_from, msgNo_from, id_from, type_member_from, messageJson.toString(), CommonFunction.CF_getDateTime(dateTime_from), "", "", "", 0, 0, "[]", false, false, false, dateTime_from, 0, true);
            boolean flagNotify = false;
            // A room without a number adopts chatNo_from when the sender is this receiver. It is
            // then handled as the open room, including the RCV_OK.
            if (chatNo == -1 && receiverNo == memberNo_from) {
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
                flagNotify = true;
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
                // While scrolled up, the banner shows the receiver's name and the plain link
                // message.
                if (!flagLastItemVisible) {
                    showLastMsgUI(150);
                    textLastMsg.setText(receiverName + " : " + msg_from);
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
                flagNotify = false;
            }
            if (flagNotify || flagShowPhotoPager) {
                if (!invalidate) {
                    int channelNumber = 0;
                    // With overlay permission, or below API 23 where none is needed, a floating
                    // view is started too and the second channel is used. Otherwise only the first
                    // channel's notification is shown.
                    if ((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || (Build.VERSION.SDK_INT < 23)) {
                        channelNumber = R.string.noti_channel_chat_2_id;
                        boolean flagTeacher = false;
                        // The floating view gets flagTeacher true only for senders of type "admin"
                        // or "doctor".
                        if (type_member_from.equals("admin") || type_member_from.equals("doctor")) {
                            flagTeacher = true;
                        }
                        showFloatingView(nick_from, msg_from, flagTeacher);
                    } else {
                        channelNumber = R.string.noti_channel_chat_id;
                    }
                    showNotification(chatNo_from, memberNo_from, nick_from, id_from, msg_from, channelNumber);
                }
            }
        }
    }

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

        boolean flagHasMc = csHelper.CF_hasMessageData(sqliteDatabase, msgNo_from, true);
        csHelper.close();
        // A message number that is already stored is dropped completely: no list change, no
        // notification and no RCV_OK.
        if (!flagHasMc) {
            saveMessage(chatNo_from, memberNo_from, msgNo_from, id_from, type_member_from, msg_from, CommonFunction.CF_getDateTime(dateTime_from), "", "", "", 0, 0, "[]", false, false, false, dateTime_from, 0, true);
            boolean flagNotify = false;
            // New Chatting !!
            if (chatNo == -1 && receiverNo == memberNo_from) {
                // The first message from this receiver gives the new conversation its number.
                // Later sends then use SND with this cno instead of NEW.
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
                // For a different room, only SQLite changes: summary and unread count, or a new
                // chat row. No RCV_OK is sent from here for that room.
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
                flagNotify = true;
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
                if (!flagLastItemVisible) {
                    showLastMsgUI(150);
                    textLastMsg.setText(receiverName + " : " + msg_from);
                }
                // Send RCV_OK
                sendOfRCV_OK(chatNo, msgNo_from, SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this), memberNo_from, SharedPreferencesFunc.getUserId(Activity_ChatRoom.this), id_from);
                flagNotify = false;
            }
            // flagShowPhotoPager lets a message for the open room notify while the pager covers
            // it. invalidate (true during INIT replay) suppresses every notification.
            if (flagNotify || flagShowPhotoPager) {
                if (!invalidate) {
                    int channelNumber = 0;
                    if ((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || (Build.VERSION.SDK_INT < 23)) {
                        channelNumber = R.string.noti_channel_chat_2_id;
                        boolean flagTeacher = false;
                        if (type_member_from.equals("admin") || type_member_from.equals("doctor")) {
                            flagTeacher = true;
                        }
                        showFloatingView(nick_from, msg_from, flagTeacher);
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
            // delete Message
            CustomSQLiteOpenHelper csHelper = new CustomSQLiteOpenHelper(getApplicationContext());
            csHelper.CF_deleteMessage(csHelper.getWritableDatabase(), messageCount_from, true);
        }
    }

    // ReceiveCode = RCV_IMG
    private void processOfRCV_IMG(JSONObject content, boolean invalidate) throws JSONException {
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

        boolean flagHasMc = csHelper.CF_hasMessageData(sqliteDatabase, msgNo_from, true);
        csHelper.close();
        if (!flagHasMc) {
            saveMessage(chatNo_from, memberNo_from, msgNo_from, id_from, type_member_from, "[사진]", CommonFunction.CF_getDateTime(dateTime_from), path_from, "", thumbnail, w, h, "[]", false, true, false, dateTime_from, fileSize, true);
            boolean flagNotify = false;
            // New Chatting !!
            if (chatNo == -1 && receiverNo == memberNo_from) {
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
                flagNotify = true;
            }
            if (flagNotify || flagShowPhotoPager) {
                if (!invalidate) {
                    int channelNumber = 0;
                    if ((Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(getApplicationContext())) || (Build.VERSION.SDK_INT < 23)) {
                        channelNumber = R.string.noti_channel_chat_2_id;
                        // The floating view gets flagTeacher true only for senders of type admin
                        // or doctor.
                        showFloatingView(name_from, "[사진]", type_member_from.equals("admin") || type_member_from.equals("doctor"));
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
        int chatNo_from = content.getInt("cno");
        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase sqLiteDatabase = customSQLiteOpenHelper.getWritableDatabase();
        customSQLiteOpenHelper.CF_setUnidentifiedCountZero(sqLiteDatabase, chatNo_from, true);
        customSQLiteOpenHelper.close();
    }



	/**
	 * Video version of the receive flow. flagIsInitData plays the part of invalidate, and
	 * flag_notShowNoti is the inverse of the other handlers' flagNotify. The saved text is the
	 * escaped label string used for video rows.
	 */
	private void processOfRCV_MOV(JSONObject jsonObject, boolean flagIsInitData) throws JSONException {
		int cno = jsonObject.getInt("cno");
		int mc = jsonObject.getInt("mc");
		int omn = jsonObject.getInt("omn");
		int w = jsonObject.getInt("w");
		int h = jsonObject.getInt("h");
		long dt = jsonObject.getLong("dt");
        long fileSize = jsonObject.getLong("fileSize");

		String path = jsonObject.getString("path");
		String thumb = jsonObject.getString("thumb");
		String omi = jsonObject.getString("omi");
		String omt = jsonObject.getString("omt");
		String onn = jsonObject.getString("onn");

		JSONArray arr_cmn = new JSONArray();
		arr_cmn.put(omn);
		JSONArray arr_cmi = new JSONArray();
		arr_cmi.put(omi);
		JSONArray arr_cmt = new JSONArray();
		arr_cmt.put(omt);
		JSONArray arr_cmnn = new JSONArray();
		arr_cmnn.put(onn);

        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();
        boolean flagHasMsgOnDB = customSQLiteOpenHelper.CF_hasMessageData(db, mc, true);
        customSQLiteOpenHelper.close();

		if (!flagHasMsgOnDB) {
			saveMessage(cno, omn, mc, omi, omt, "[\ub3d9\uc601\uc0c1]", CommonFunction.CF_getDateTime(dt), path,  "", thumb, w, h, "[]", false, true, false, dt, fileSize, true);

			boolean flag_notShowNoti = true;
			if (chatNo == -1 && receiverNo == omn) {
				chatNo = cno;
				String str_date = CommonFunction.CF_getDateTime(dt);

				customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
				db = customSQLiteOpenHelper.getWritableDatabase();
				customSQLiteOpenHelper.CF_updateChatNo(db, chatNo, SharedPreferencesFunc.getUserNo(this), arr_cmn, false);
				customSQLiteOpenHelper.CF_updateLastChatInfo(db, chatNo, "[\ub3d9\uc601\uc0c1]", str_date, dt, true);
				customSQLiteOpenHelper.close();

                JSONObject jsonSend = new JSONObject();
                try {
                    jsonSend.put("msgNo", mc);
                    jsonSend.put("msg", "");
                    jsonSend.put("msgDate", str_date);
                    jsonSend.put("flag_send", false);
                    jsonSend.put("memberNo", omn);
                    jsonSend.put("path", path);
                    jsonSend.put("thumb", thumb);
                    jsonSend.put("w", w);
                    jsonSend.put("h", h);
                    jsonSend.put("fileSize", fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(jsonSend);
                    adapter_message.CF_addData("[\ub3d9\uc601\uc0c1]", str_date, false, false, path, "", thumb, w, h, 0, fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

				sendOfRCV_OK(chatNo, mc, SharedPreferencesFunc.getUserNo(this), omn, SharedPreferencesFunc.getUserId(this), omi);
			} else if (chatNo != cno) {
				customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
				db = customSQLiteOpenHelper.getWritableDatabase();
				if (customSQLiteOpenHelper.CF_CheckedChatData_useChatNo(db, cno, false)) {
					customSQLiteOpenHelper.CF_updateLastChatInfo(
							db,
							cno,
							"[\ub3d9\uc601\uc0c1]",
							CommonFunction.CF_getDateTime(dt),
							dt,
							false
					);
					customSQLiteOpenHelper.CF_addUnidentifiedCount(db, cno, false);
				} else {
					int checkedChatNo = customSQLiteOpenHelper.CF_getChatNoConditionOfMemberNo(db, arr_cmn, false);
					if (checkedChatNo == -1) {
						customSQLiteOpenHelper.CF_updateChatNo(db, cno, SharedPreferencesFunc.getUserNo(this), arr_cmn, false);
						customSQLiteOpenHelper.CF_addUnidentifiedCount(db, cno, false);
					} else {
						customSQLiteOpenHelper.CF_insertChatData(
								db,
								cno,
								SharedPreferencesFunc.getUserNo(this),
								"[\ub3d9\uc601\uc0c1]",
								CommonFunction.CF_getDateTime(dt),
								1,
								dt,
								arr_cmn,
								arr_cmi,
								arr_cmt,
								arr_cmnn,
								false
						);
					}
				}
				db.close();
				customSQLiteOpenHelper.close();

				flag_notShowNoti = false;
			} else {
				String str_date = CommonFunction.CF_getDateTime(dt);

                JSONObject jsonSend = new JSONObject();
                try {
                    jsonSend.put("msgNo", mc);
                    jsonSend.put("msg", "");
                    jsonSend.put("msgDate", str_date);
                    jsonSend.put("flag_send", false);
                    jsonSend.put("memberNo", omn);
                    jsonSend.put("path", path);
                    jsonSend.put("thumb", thumb);
                    jsonSend.put("w", w);
                    jsonSend.put("h", h );
                    jsonSend.put("fileSize", fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data_message.CF_addData(jsonSend);
                    adapter_message.CF_addData("[\ub3d9\uc601\uc0c1]", str_date, false, false, path, "", thumb, w, h, 0, fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

				customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
				db = customSQLiteOpenHelper.getWritableDatabase();
				customSQLiteOpenHelper.CF_updateLastChatInfo(db, cno, "[\ub3d9\uc601\uc0c1]", str_date, dt, true);
				customSQLiteOpenHelper.close();

				if (!flagLastItemVisible) {
					showLastMsgUI(150);
					textLastMsg.setText(receiverName + " : [\ub3d9\uc601\uc0c1]");
				}

				sendOfRCV_OK(chatNo, mc, SharedPreferencesFunc.getUserNo(this), omn, SharedPreferencesFunc.getUserId(this), omi);
			}

			// Notifies for another room's video, or for this room while the pager is open, unless
			// the call is part of an INIT replay.
			if ((!flag_notShowNoti || flagShowPhotoPager) && !flagIsInitData) {
			    int typeNo = R.string.noti_channel_chat_id;
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getApplicationContext())) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					showFloatingView(onn, "[\ub3d9\uc601\uc0c1]", (omt.equals("admin") || omt.equals("doctor")));
					typeNo = R.string.noti_channel_chat_2_id;
				}
				showNotification(cno, omn, onn, omi, "[\ub3d9\uc601\uc0c1]", typeNo);
			}
		}
	}

	private void processOfUPD_RCV(JSONObject jsonObject) throws JSONException {
		int cno = jsonObject.getInt("cno");
		int mc = jsonObject.getInt("mc");
		int omn = jsonObject.getInt("omn");
		// omi is read but not used. A reply without it throws before anything is updated.
		jsonObject.getString("omi");

		CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(this);
		SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();

		customSQLiteOpenHelper.CF_updateMessageReadedMemberNo(db, cno, mc, omn, true);
		customSQLiteOpenHelper.close();

		if (cno == chatNo) {
			int index = data_message.CF_getIndexOfMc(mc);
			// Marks omn as a reader from the row of mc backwards until CF_addReadedMemberNo
			// returns false. Example: true for rows 10, 9 and 8 and false for 7 changes rows 8 to
			// 10. The whole count list is then pushed to the adapter.
			while (index >= 0 && data_message.CF_addReadedMemberNo(index, omn)) {
				index--;
			}
			adapter_message.CF_updateReadedCount(data_message.CF_getReadedCountList());
			adapter_message.notifyDataSetChanged();
		}
	}

	/**
	 * Replays every entry in arr through processOfCode with notifications off, reports the last
	 * entry with INIT_OK, and then re-sends pending messages even when arr is empty.
	 */
	private void processOfINIT(JSONObject jsonObjectData) throws JSONException {
		JSONArray jsonArray = jsonObjectData.getJSONArray("arr");

		String tempCode = "";
		String tempStringData = "";
		for (int index = 0; index < jsonArray.length(); index++) {
			JSONObject tempJson = jsonArray.getJSONObject(index);
			processOfCode(tempJson, true);

			if (index == (jsonArray.length() - 1)) {
				if (tempJson.has("code")) {
					tempCode = tempJson.getString("code");
				}
				tempStringData = tempJson.toString();
			}
		}

		if (jsonArray.length() > 0) {
			sendOfINIT_OK(tempCode, tempStringData);
		}

		reSendMsg();
	}

	private void reSendMsg() {
		// The service re-sends its own unsent list first. This room's send-wait rows follow below.
		service.CF_reSendNotSended();

		// The cutoff handed to getSendWaitingMsgJsonArray is normally now minus 15000 ms. After a
		// network state change it is now plus 15000 ms, and the flag is cleared so that happens
		// once. Example: at 100000 ms the cutoff is 85000, or 115000 after a network change.
		long smcTime = System.currentTimeMillis() - 15000;
		if (flagChangedNetworkStateAndReSendMsg) {
			smcTime = System.currentTimeMillis() + 15000;
			flagChangedNetworkStateAndReSendMsg = false;
		}

		JSONArray jsonArray = getSendWaitingMsgJsonArray(smcTime);

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = updateReSendMsgSmc(new JSONObject(jsonArray.getString(i)));
				service.CF_sendMsg(jsonObject.toString() + "<EOF>", (200 * i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives a pending message a fresh smc so the reply to the re-send still finds its row: the
	 * model and the send-wait row move from the old code to the new one. If the row is not in
	 * memory, the copy keeps its old smc and the table is untouched.
	 */
	private JSONObject updateReSendMsgSmc(JSONObject jsonObject) throws JSONException {
		long smc = jsonObject.getLong("smc");
		long smcNew = System.currentTimeMillis();

		JSONObject resultSendData = new JSONObject(jsonObject.toString());
		int index = data_message.CF_getIndexOfSmc(smc);
		if (index >= 0) {
			data_message.CF_updateSmc(index, smcNew);

			CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();
			JSONObject rowJson = customSQLiteOpenHelper.CF_getSendWaitMessageJsonForDisplay(db, smc, false);
			rowJson.put("smc", smcNew);
			resultSendData.put("smc", smcNew);
			customSQLiteOpenHelper.CF_updateSendWaitmessage(db, resultSendData.toString(), rowJson.toString(), smc, smcNew, true);
			customSQLiteOpenHelper.close();
		}

		return resultSendData;
	}

	/**
	 * Starts Service_FloatingView with the sender's name, the text and the teacher flag. Vibration
	 * is always off here.
	 */
	private void showFloatingView(String onn, String msg, boolean flagTeacher) {
		Intent intent = new Intent(
				Activity_ChatRoom.this,
				Service_FloatingView.class
		);
		intent.putExtra("name", onn);
		intent.putExtra("text", msg);
		intent.putExtra("vibration", false); // 진동여부
		intent.putExtra("flagTeacher", flagTeacher);
		startService(intent);
	}

	/**
	 * True while any holder is marked uploading. onBackPressed uses it to warn before leaving.
	 */
	private boolean checkCurrentUploading() {
		boolean result = false;
		for (int i = arrayListUploadMediaHolder.size()-1; i >= 0; i--) {
			if (arrayListUploadMediaHolder.get(i).flagIsUploading) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Linear scan that keeps the last match. Keys from uploadCount are unique, so at most one
	 * matches; -1 means no holder has that key.
	 */
	private int indexOfHolder(int uniqueKey) {
		int result = -1;

		for (int i = 0; i < arrayListUploadMediaHolder.size(); i++) {
			if (arrayListUploadMediaHolder.get(i).uniqueKey == uniqueKey) {
				result = i;
			}
		}

		return result;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any exception is printed and dropped, so one bad message cannot stop the handler. This
		// includes a reply that is not JSON or a result for a holder that is not found.
		try {
			// For uploads, arg1 carries the holder's uniqueKey. These what codes match those
			// handed to the upload helpers.
			switch (msg.what) {
				case HANDLERJOB_ON_MSG: // socket message
					JSONObject jsonObject = new JSONObject((String)msg.obj);
					processOfCode(jsonObject, false);
					break;
				case HANDLERJOB_ON_ERROR: // error message
					CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "error : " + (String)msg.obj);
					break;
				case HANDLERJOB_ERROR_MESSAGE_LIST: // http error
					showDlgOfHttpError((String)msg.obj, false);
					break;
				case HANDLERJOB_ERROR_UPLOAD_IMAGE: // image upload failed
					// A failed photo upload only clears flagIsUploading. The row stays in the list
					// as it was drawn.
					if (indexOfHolder(msg.arg1) >= 0) {
						arrayListUploadMediaHolder.get(indexOfHolder(msg.arg1)).flagIsUploading = false;
					}
					break;
				case HANDLERJOB_UPLOAD_IMAGE: // image upload result
					setResultOfUploadImage(msg.arg1, new JSONObject((String)msg.obj));
					break;
                case HANDLERJOB_ERROR_UPLOAD_VIDEO: // video upload failed
                    if (indexOfHolder(msg.arg1) >= 0) {
                        arrayListUploadMediaHolder.get(indexOfHolder(msg.arg1)).flagIsUploading = false;
                    }
                    break;
                case HANDLERJOB_UPLOAD_VIDEO: // video upload result
                    setResultOfUploadVideo(msg.arg1, new JSONObject((String)msg.obj));
                    break;
                case HANDLERJOB_PROGRESS: { // video upload progress
                    // obj is the boxed smc as a Long. A message without it would fail the cast and
                    // be dropped by the catch.
                    long smcCode = (long) msg.obj;
					int progress = msg.arg2;

                    int index = data_message.CF_getIndexOfSmc(smcCode);
                    if (index >= 0) {
                        ListView listView = this.listView;
                        int indexFirst = listView.getFirstVisiblePosition();
                        int indexEnd = listView.getLastVisiblePosition();

                        if (index >= indexFirst && index <= indexEnd) {
                            int indexView = index - indexFirst;
                            View view = listView.getChildAt(indexView);

                            ProgressBar progressBar = view.findViewById(R.id.list_view_item_message_progress_send);
                            ImageView imageViewPlay = view.findViewById(R.id.list_view_item_message_imageViewPlay_send);
                            TextView textViewUploadSize = view.findViewById(R.id.list_view_item_message_uploadSize);

                            progressBar.setProgress(progress);
                            // The percent is stored in the adapter as well as drawn on the visible
                            // row.
                            adapter_message.CF_addProgressValue(index, progress);

                            // Below 100 the label shows the percent, such as 42%. At 100 the bar
                            // hides and the label switches to the video's duration.
                            if (progress < 100) {
                                progressBar.setVisibility(View.VISIBLE);
                                imageViewPlay.setVisibility(View.GONE);
                                textViewUploadSize.setText(progress + "%");
                            } else {
                                progressBar.setVisibility(View.GONE);
                                imageViewPlay.setVisibility(View.VISIBLE);
                                imageViewPlay.setImageResource(R.drawable.ic_play_circle);
                                textViewUploadSize.setText(adapter_message.CF_getDuration(index));
                            }
                        }
                    }

                    break;
                }
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * The request JSON carries member, room and smc. setResultOfUploadImage later reads
	 * sendMsgCode from the reply to find the row. The uniqueKey goes with the request so the
	 * result can be matched to its holder.
	 */
	private void requestUploadImage(UploadMediaHolder uploadMediaHolder, long sendMsgCode, File file) throws JSONException {
        String url = HttpUrlList.HOSTNAME + subUrl_uploadImage;
        JSONObject jsonReqSend = new JSONObject();
        jsonReqSend.put("memberNo", SharedPreferencesFunc.getUserNo(this));
        jsonReqSend.put("memberId", SharedPreferencesFunc.getUserId(this));
        jsonReqSend.put("chatNo", chatNo);
        jsonReqSend.put("sendMsgCode", sendMsgCode);

        StringBuffer strBuf = new StringBuffer();
        try {
            strBuf.append("&").append("data").append("=").append(URLEncoder.encode(jsonReqSend.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The uniqueKey returns in arg1 so the result can be matched to its holder.
        HttpConnection.uploadFileToServer(
                url,
                "imgfile",
                jsonReqSend.toString(),
                file,
                handler,
                HANDLERJOB_UPLOAD_IMAGE,
                HANDLERJOB_ERROR_UPLOAD_IMAGE,
                uploadMediaHolder.uniqueKey
        );
	}

	/**
	 * Sends the thumbnail as imgfile and the video as moviefile in one request, with the
	 * thumbnail's width and height as the display size.
	 */
	private void requestUploadVideo(UploadMediaHolder uploadMediaHolder, long sendMsgCode, int width, int height) throws JSONException {
        String url = HttpUrlList.HOSTNAME + subUrl_uploadVideo;
		JSONObject jsonReqSend = new JSONObject();
        jsonReqSend.put("memberNo", SharedPreferencesFunc.getUserNo(this));
        jsonReqSend.put("memberId", SharedPreferencesFunc.getUserId(this));
        jsonReqSend.put("chatNo", chatNo);
        jsonReqSend.put("sendMsgCode", sendMsgCode);
        jsonReqSend.put("mobileType", "android");
		jsonReqSend.put("imgWidth", width);
		jsonReqSend.put("imgHeight", height);

		StringBuffer strBuf = new StringBuffer();
		try {
			strBuf.append("&").append("data").append("=").append(URLEncoder.encode(jsonReqSend.toString(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        // The two lists are parallel: field i names file i.
        ArrayList<String> arrayFileFields = new ArrayList<>();
        arrayFileFields.add("imgfile");
        arrayFileFields.add("moviefile");
        ArrayList<File> arrayFiles = new ArrayList<>();
        arrayFiles.add(uploadMediaHolder.uploadImageFile);
        arrayFiles.add(uploadMediaHolder.uploadVideoFile);

        // sendMsgCode is passed so progress messages can find their row by smc.
        HttpConnection.uploadImageVideoToServer(
				url,
                arrayFileFields,
				jsonReqSend.toString(),
                arrayFiles,
				handler,
				HANDLERJOB_UPLOAD_VIDEO,
				HANDLERJOB_ERROR_UPLOAD_VIDEO,
                HANDLERJOB_PROGRESS,
				uploadMediaHolder.uniqueKey,
				sendMsgCode
		);
	}

	/**
	 * Returns the Constants.FILE_TYPE_ of the stored path's extension, FILE_TYPE_NONE also for a
	 * null uri. The extension is the text after the last dot and is case-sensitive. Example:
	 * "a.b.mp4" gives "mp4" and so a video, while "A.JPG" gives FILE_TYPE_NONE.
	 */
	private int checkUriType(Uri uri) {
		int resultFlag = Constants.FILE_TYPE_NONE;

		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

			String fileExt = "";

			// Only the first cursor row is read. With no row the extension stays empty and the
			// result is FILE_TYPE_NONE.
			if(cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(projection[0]);
				String imagePath = cursor.getString(columnIndex);
				String[] arrTemp = imagePath.split("\\.");
				fileExt = arrTemp[arrTemp.length-1]; // 확장자
			}
			cursor.close();

			if (fileExt.equals("jpeg")
					|| fileExt.equals("png")
					|| fileExt.equals("bmp")
					|| fileExt.equals("jpg")
					|| fileExt.equals("gif")
					) {
				resultFlag	= Constants.FILE_TYPE_IMAGE;
			}

			if (fileExt.equals("mp4")
					|| fileExt.equals("avi")
					|| fileExt.equals("mov")
					|| fileExt.equals("wmv")
					|| fileExt.equals("3gp")
					|| fileExt.equals("webm")
					|| fileExt.equals("mpeg")
					|| fileExt.equals("x-mpeg")
					) {
				resultFlag	= Constants.FILE_TYPE_VIDEO;
			}
		}

		return resultFlag;
	}

    /**
     * Looks up the row by smc and redraws it as a sent row. Off-screen rows are left as they are.
     */
    private void updateProgress(long sendMsgCode, int progress) {
        int index = data_message.CF_getIndexOfSmc(sendMsgCode);
        ListView listView = this.listView;
        int indexFirst = listView.getFirstVisiblePosition();
        int indexEnd = listView.getLastVisiblePosition();

        if (index >= indexFirst && index <= indexEnd) {
            int indexView = index - indexFirst;

            View view = listView.getChildAt(indexView);
            updateRow(progress, true, view);
        }
    }

	/**
	 * On success: store mc on the row found by smc, show its time, announce the video with
	 * SND_MOV, update the summary, save the message with the local video path as device path, and
	 * cache the thumbnail. When flagOk is false or data is missing, the holder's files are
	 * released.
	 */
	private void setResultOfUploadVideo(int uniqueKey, JSONObject jsonObjectResult) throws JSONException {
		int index = indexOfHolder(uniqueKey);
		boolean flagOk = false;

		if (jsonObjectResult.has("flagOk")) {
			if (jsonObjectResult.getBoolean("flagOk")) {
				if (jsonObjectResult.has("data")) {
					JSONObject jsonObjectData = jsonObjectResult.getJSONObject("data");

					int cnoV = jsonObjectData.getInt("chatNo");
					long smc = jsonObjectData.getLong("sendMsgCode");
					int msgNo = jsonObjectData.getInt("msgNo");
					jsonObjectData.getInt("flagFile");
					String path = jsonObjectData.getString("filePath");
					String thumb = jsonObjectData.getString("thumbPath");
					int imgWidth = jsonObjectData.getInt("imgWidth");
					int imgHeight = jsonObjectData.getInt("imgHeight");
                    long fileSize = jsonObjectData.getLong("fileSize");

                    // The row is found by the sendMsgCode echoed in the reply, which was the smc
                    // given when the row was added.
                    int indexSmc = data_message.CF_getIndexOfSmc(smc);
                    data_message.CF_updateMsgNo(indexSmc, msgNo);

                    adapter_message.CF_updateShowTime(indexSmc);

                    JSONObject jsonSend = new JSONObject();
                    jsonSend.put("code", "SND_MOV");
                    jsonSend.put("cno", cnoV);
                    jsonSend.put("mc", msgNo);
                    jsonSend.put("path", path);
                    jsonSend.put("thumb", thumb);
                    jsonSend.put("fileSize", fileSize);
                    jsonSend.put("w", imgWidth);
                    jsonSend.put("h", imgHeight);
                    service.CF_sendMsg(jsonSend.toString() + "<EOF>", 0);

                    CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();
                    customSQLiteOpenHelper.CF_updateLastChatInfo(db, cnoV, "[\ub3d9\uc601\uc0c1]", CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);

                    saveMessage(
                            cnoV,
                            SharedPreferencesFunc.getUserNo(getApplicationContext()),
                            msgNo,
                            SharedPreferencesFunc.getUserId(getApplicationContext()),
                            SharedPreferencesFunc.getUserLevel(getApplicationContext()),
                            "[\ub3d9\uc601\uc0c1]",
                            CommonFunction.CF_getCurrentDateTime(),
                            path,
                            arrayListUploadMediaHolder.get(index).uploadVideoFile.getAbsolutePath(),
                            thumb,
                            imgWidth,
                            imgHeight,
                            "[]",
                            false,
                            true,
                            true,
                            Calendar.getInstance().getTimeInMillis(),
                            fileSize,
                            true
                    );

                    // WriteFileCache's video branch reads the holder's uploadFilePath, so it has
                    // to run before the holder is cleared, which its onPostExecute does.
                    new WriteFileCache(indexSmc, index, path, thumb, true).execute();

					flagOk = true;
				}
			}
		}

		if (!flagOk) {
			// The thumbnail temp file is deleted. The video is the user's own file and is only
			// unreferenced.
			arrayListUploadMediaHolder.get(index).uploadFilePath = null;
			arrayListUploadMediaHolder.get(index).uploadVideoFile = null;
			arrayListUploadMediaHolder.get(index).uploadImageFile.delete();
			arrayListUploadMediaHolder.get(index).uploadImageFile = null;

			arrayListUploadMediaHolder.get(index).flagIsUploading = false;
		}
	}


    /////////////////////////////////////////////////////////////////////////////////////////////
    // 서버에 사진 업로드 결과가 리턴되면
    private void setResultOfUploadImage(int uniqueKey, JSONObject jsonReceived) throws JSONException
    {
        boolean flagUpdateSuccess = false;

        // 업로드 결과 리턴된 데이터 파싱
        //------------------------------------------------------------------------------------------
        int holderIndex  = indexOfHolder(uniqueKey);
        // Only a reply with flagOk true and a data object counts as success. Any other reply falls
        // through to the cleanup below.
        if (jsonReceived.has("flagOk") && jsonReceived.getBoolean("flagOk") == true &&
            jsonReceived.has("data")) {
            JSONObject data = jsonReceived.getJSONObject("data");
            int nChatNo        = data.getInt("chatNo");
            long sendMsgCode   = data.getLong("sendMsgCode");
            int nMsgNo         = data.getInt("msgNo");
            data.getInt("flagFile");
            String sFilePath   = data.getString("filePath");
            String sThumbPath  = data.getString("thumbPath");
            int nWidth         = data.getInt("imgWidth");
            int nHeight        = data.getInt("imgHeight");
            long fileSize      = data.getLong("fileSize");
            //--------------------------------------------------------------------------------------
            int smcIndex = data_message.CF_getIndexOfSmc(sendMsgCode);
            // The model row gets the server's message number. Later mc-based lookups, such as
            // SND_IMG_OK or UPD_RCV, depend on it.
            data_message.CF_updateMsgNo(smcIndex, nMsgNo);

            // 상대방들에게 전송
            //--------------------------------------------------------------------------------------
            {
                JSONObject jsonSend = new JSONObject();
                jsonSend.put("code", "SND_IMG");
                jsonSend.put("cno", nChatNo);
                jsonSend.put("mc", nMsgNo);
                jsonSend.put("path", sFilePath);
                jsonSend.put("fileSize", fileSize);
                jsonSend.put("thumb", sThumbPath);
                jsonSend.put("w", nWidth);
                jsonSend.put("h", nHeight);
                service.CF_sendMsg(jsonSend.toString() + "<EOF>", 0L);
            }
            //--------------------------------------------------------------------------------------

            // 채팅방 목록에 저장할 마지막 대화내용 업데이트
            //--------------------------------------------------------------------------------------
            {
                CustomSQLiteOpenHelper SQLiteHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase database = SQLiteHelper.getWritableDatabase();
                SQLiteHelper.CF_updateLastChatInfo(database, nChatNo,
                        "[사진]", CommonFunction.CF_getCurrentDateTime(),
                        Calendar.getInstance().getTimeInMillis(), true);
            }
            //--------------------------------------------------------------------------------------

            // DB에 추가
            //--------------------------------------------------------------------------------------
            saveMessage(nChatNo, SharedPreferencesFunc.getUserNo(getApplicationContext()), nMsgNo,
                    SharedPreferencesFunc.getUserId(getApplicationContext()),
                    SharedPreferencesFunc.getUserLevel(getApplicationContext()),
                    "[사진]", CommonFunction.CF_getCurrentDateTime(), sFilePath, "", sThumbPath,
                    nWidth, nHeight,"[]", false, true, true,
                    Calendar.getInstance().getTimeInMillis(), fileSize, true);
            //--------------------------------------------------------------------------------------

            // 디바이스 파일 캐시 생성
            //--------------------------------------------------------------------------------------
            flagUpdateSuccess = true;
            // The cache write reads the holder's temp JPEG, so the cleanup for a success is left
            // to WriteFileCache.onPostExecute.
            WriteFileCache initThread = new WriteFileCache(smcIndex, holderIndex, sFilePath, sThumbPath, false);
            initThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        // On failure the temp upload copy is deleted and the holder is marked idle. The row stays
        // in the list.
        if (!flagUpdateSuccess) {
            arrayListUploadMediaHolder.get(holderIndex).uploadFilePath = null;
            arrayListUploadMediaHolder.get(holderIndex).uploadVideoFile = null;
            arrayListUploadMediaHolder.get(holderIndex).uploadImageFile.delete();
            arrayListUploadMediaHolder.get(holderIndex).uploadImageFile = null;
            arrayListUploadMediaHolder.get(holderIndex).flagIsUploading = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 미디어 첨부요청을 했을 때 생성한 데이터가 이미 존재여부 확인
    private int indexOfMediaHolderUniqueKey(int uniqueKey)
    {
        int index = -1;
        for (int i = 0; i < arrayListUploadMediaHolder.size(); i++) {
            if (arrayListUploadMediaHolder.get(i).uniqueKey == uniqueKey) {
                index = i;
                break;
            }
        }
        return index;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // DB에 업데이트
    private void saveMessage(int nChatNo, int nSenderNo, int nMsgNo, String sSenderId,
                             String sSenderLevel, String sMsg, String sSendTime, String sFilePath,
                             String sDevicePath, String sThumbPath, int imgWidth, int imgHeight,
                             String sReaderNo, boolean flagSendRcv, boolean flagIsFile,
                             boolean flagSendMsg, long msgTimeMillis, long fileSize, boolean forceCloseDB)
    {
        // Every message this screen stores goes through this method. forceCloseDB is passed to
        // CF_insertMessageData unchanged.
        CustomSQLiteOpenHelper SQLiteHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = SQLiteHelper.getWritableDatabase();
        SQLiteHelper.CF_insertMessageData(database, nChatNo, nSenderNo, nMsgNo, sSenderId,
                sSenderLevel, sMsg, sSendTime, sFilePath, sDevicePath, sThumbPath,
                imgWidth, imgHeight, sReaderNo, flagSendRcv, flagIsFile, flagSendMsg,
                msgTimeMillis, fileSize, forceCloseDB);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 파일캐시 생성 AsyncTask
    private class WriteFileCache extends AsyncTask<String, Integer, Void>
    {
        /**
         * index is the row in the model and adapter, holderIndex the holder's place in
         * arrayListUploadMediaHolder. Both are fixed when the task is built.
         */
        private int index, holderIndex;
        private String filePath, thumbPath;
        private boolean flagIsVideo;

        public WriteFileCache(int index, int holderIndex, String imgPath, String thumbPath,boolean flagIsVideo) {
            this.index = index;         // 어뎁터 아이템에서 현제 아이템의 위치
            this.holderIndex = holderIndex;     // 업로드 홀더 목록에서의 위치
            this.filePath = imgPath;
            this.thumbPath = thumbPath;
            this.flagIsVideo = flagIsVideo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            // Photos cache the full copy under the server file path and a thumbnail under the
            // thumb path. Videos cache only a thumbnail, made from the local file, under the thumb
            // path.
            if (!flagIsVideo) {
                Bitmap original = savePhotoFileCache();
                if (original != null) {
                    Bitmap thumb = saveThumbCache(original);
                    thumb.recycle();
                }
            }
            else {
                // Built from the holder's local video. The holder must still have uploadFilePath
                // at this point.
                Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(arrayListUploadMediaHolder.get(holderIndex).uploadFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (videoThumb != null) {
                    Bitmap thumb = CommonFunction.CF_resizeChattingThumbNail(Activity_ChatRoom.this, videoThumb, CommonFunction.CF_getChattingThumbNailSize(Activity_ChatRoom.this), true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bitmapdata = stream.toByteArray();
                    InputStream inputStream = new ByteArrayInputStream(bitmapdata);
                    try {
                        String fileName = CommonFunction.CF_getFileCacheName(thumbPath);
                        fileCache.CP_put(fileName, ByteProviderUtil.CP_create(inputStream));

                        stream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        // 비트맵을 썸네일로 만들고 파일캐시 생성
        private Bitmap saveThumbCache(Bitmap saveBitmap)
        {
            // If either side is over CF_getChattingThumbNailSize, the longer side becomes that
            // size and the shorter scales with it. Example: with a 200 px limit, 800x600 gives
            // ratio 0.25 and 200x150.
            int sourceWidth = saveBitmap.getWidth();
            int sourceHeight = saveBitmap.getHeight();
            int maxSize = CommonFunction.CF_getChattingThumbNailSize(Activity_ChatRoom.this);

            if (sourceWidth > maxSize || sourceHeight > maxSize) {
                // 긴축의 길이를 기준으로 비율을 얻고 짧은축 길이에 비율을 곱한다.
                double ratio = (double)maxSize / (double)Math.max(sourceWidth, sourceHeight);
                double shorterSide = (double)Math.min(sourceWidth, sourceHeight);
                int minorSize = (int)(shorterSide * ratio);

                // 긴측 길이를 기준으로 축소할 사이즈를 설정
                if (sourceWidth > sourceHeight) {
                    sourceWidth = maxSize;
                    sourceHeight = minorSize;
                } else {
                    sourceHeight = maxSize;
                    sourceWidth = minorSize;
                }
                saveBitmap = Bitmap.createScaledBitmap(saveBitmap, sourceWidth, sourceHeight, true);
            }

            // 비트맵이 유효하면 Holder 앞에 파일캐시로 한다.
            if (saveBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] bitmapdata = stream.toByteArray();
                InputStream inputStream = new ByteArrayInputStream(bitmapdata);
                try {
                    String fileName = CommonFunction.CF_getFileCacheName(thumbPath);
                    fileCache.CP_put(fileName, ByteProviderUtil.CP_create(inputStream));

                    stream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return saveBitmap;
        }

        // 이미지 비트맵을 생성하고 파일캐시 생성
        private Bitmap savePhotoFileCache()
        {
            // 생성되는 이미지 크기 및 회전 값 얻음
            //------------------------------------------------------------------------------------------
            String sPath = arrayListUploadMediaHolder.get(holderIndex).uploadImageFile.getPath();
            // Reads the temp upload copy, not the original, so the cached image matches the
            // uploaded bytes in size and rotation.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(sPath, options);

            CommonFunction.CF_getImageOrientation(sPath);

            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;

            // The temp file written by CreateUploadFileTask is already rotated and at most
            // EnvConfig.max_photo_width px on its longer side. For that file, the sampling and scaling below leave the size
            // unchanged, so the cached copy matches what was uploaded.
            int maxSize = EnvConfig.max_photo_width; // 서로간에 수신 되야 하는 썸네일 이미지의 크기조건
            if (photoWidth > maxSize || photoHeight > maxSize) {
                options.inJustDecodeBounds = false;
                // Same sampling formula as in CreateUploadFileTask.doInBackground.
                int scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(photoWidth, photoHeight)) / Math.log(0.5)));
                options.inSampleSize = scale;
            } else {
                options.inJustDecodeBounds = false;
            }

            // 읽은 이미지를 비트맵으로 변환된 원본 이미지의 크기 얻음
            //------------------------------------------------------------------------------------------
            Bitmap originImage = BitmapFactory.decodeFile(sPath, options);
            int bitmapWidth = originImage.getWidth();
            int bitmapHeight = originImage.getHeight();
            //------------------------------------------------------------------------------------------

            // 이미지 리사이징
            //------------------------------------------------------------------------------------------
            if (bitmapWidth > maxSize || bitmapHeight > maxSize) {
                // 긴축의 길이를 기준으로 비율을 얻고 짧은축 길이에 비율을 곱한다.
                double shorterSide = (double)Math.min(bitmapWidth, bitmapHeight);
                double ratio = (double)maxSize / (double)Math.max(bitmapWidth, bitmapHeight);
                int minorSize = (int)(shorterSide * ratio);

                // 긴측 길이를 기준으로 축소할 사이즈를 설정
                if (bitmapWidth > bitmapHeight) {
                    bitmapWidth = maxSize;
                    bitmapHeight = minorSize;
                } else {
                    bitmapHeight = maxSize;
                    bitmapWidth = minorSize;
                }
                originImage = Bitmap.createScaledBitmap(originImage, bitmapWidth, bitmapHeight, true);
            }

            // 비트맵을 JPEG로 변환후 파일캐시 생성
            if (originImage != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                originImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteImage = stream.toByteArray();
                InputStream inputStream = new ByteArrayInputStream(byteImage);
                try {
                    String fileName = CommonFunction.CF_getFileCacheName(filePath);
                    fileCache.CP_put(fileName, ByteProviderUtil.CP_create(inputStream));

                    stream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return originImage;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Photos switch the row from the local path to the server path. Both kinds get the
            // server thumbnail path, and the refresh then draws from the cache.
            if (!flagIsVideo) adapter_message.CF_setImgPath(index, filePath);
            adapter_message.CF_updateThumbPath(index, thumbPath);
            adapter_message.notifyDataSetChanged();

            // 파일캐시 생성이 끝났으므로 임시파일을 삭제
            arrayListUploadMediaHolder.get(holderIndex).uploadFilePath = null;
            // The holder keeps only its key and flags. A later result for the same key would find
            // no files.
            arrayListUploadMediaHolder.get(holderIndex).uploadVideoFile = null;
            arrayListUploadMediaHolder.get(holderIndex).uploadImageFile.delete();
            arrayListUploadMediaHolder.get(holderIndex).uploadImageFile = null;
            arrayListUploadMediaHolder.get(holderIndex).flagIsUploading = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 첨부파일을 Http 전송용 파일로 전환
    // 전환이 끝나면 파일업로드 쓰레드 실행
    private class CreateUploadFileTask extends AsyncTask<String, String, File>
    {
        /**
         * The holder gets its temp file here, and the smc is passed on to UploadImageTask.
         */
        private UploadMediaHolder holder;
        private long smc;

        public CreateUploadFileTask(UploadMediaHolder holder, long smc) {
            this.holder = holder;
            this.smc = smc;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(File file) {
            // A null file means the decode or the write failed. No upload starts and the holder
            // stays marked as uploading.
            if (file != null) {
                new UploadImageTask(holder, smc).execute("");
            }
        }

        @Override
        protected File doInBackground(String... strings)
        {
            // 생성되는 이미지 크기 및 회전 값 얻음
            //------------------------------------------------------------------------------------------
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(holder.uploadFilePath, option);
            int orientation = CommonFunction.CF_getImageOrientation(holder.uploadFilePath);

            int photoWidth = option.outWidth;
            int photoHeight = option.outHeight;
            int maxSize = EnvConfig.max_photo_width; // 서로간에 수신 되야 하는 썸네일 이미지의 크기조건
            if (photoWidth > maxSize || photoHeight > maxSize) {
                option.inJustDecodeBounds = false;
                // The sample size is 2 raised to the rounded log2 of longer side over limit.
                // Example: a longer side 4 times the limit gives log2 = 2, so every 4th pixel is
                // decoded.
                int scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(photoWidth, photoHeight)) / Math.log(0.5)));
                option.inSampleSize = scale;
            } else {
                // Sample 1 decodes at full size.
                option.inSampleSize = 1;
                option.inJustDecodeBounds = false;
            }

            // 읽은 이미지를 배치 비트맵으로 변환된 원본 이미지의 크기 얻음
            //------------------------------------------------------------------------------------------
            Bitmap originImage = BitmapFactory.decodeFile(holder.uploadFilePath, option);
            // A file that is no image decodes to null and is tried once more below.
            int bitmapWidth = originImage != null ? originImage.getWidth() : 0;
            int bitmapHeight = originImage != null ? originImage.getHeight() : 0;
            //------------------------------------------------------------------------------------------

            // 이미지 리사이징
            //------------------------------------------------------------------------------------------
            if (bitmapWidth > maxSize || bitmapHeight > maxSize) {
                // 긴축의 길이를 기준으로 비율을 얻고 짧은축 길이에 비율을 곱한다.
                double shorterSide    = (double)Math.min(bitmapWidth, bitmapHeight);
                double ratio  = (double)maxSize / (double)Math.max(bitmapWidth, bitmapHeight);
                int minorSize = (int)(shorterSide * ratio);

                // 긴측 길이를 기준으로 축소할 사이즈를 설정
                if (bitmapWidth > bitmapHeight) {
                    bitmapWidth = maxSize;
                    bitmapHeight = minorSize;
                } else {
                    bitmapHeight = maxSize;
                    bitmapWidth = minorSize;
                }
                // Scales to the exact limit after the power-of-two sampling, which can leave the
                // image larger than the limit.
                originImage = Bitmap.createScaledBitmap(originImage, bitmapWidth, bitmapHeight, true);
            }
            //------------------------------------------------------------------------------------------
            if (originImage == null) originImage = BitmapFactory.decodeFile(holder.uploadFilePath, option);
            // Rotation runs after scaling. For 90 or 270 it also swaps width and height, which
            // gives the size updatePhotoView showed.
            if (originImage != null) {
                // 이미지 회전
                originImage = CommonFunction.CF_rotateBitmap(originImage, orientation);

                // Http 전송용 임시 파일을 생성
                // The name is the current millis plus the holder's position, in the app's private
                // files directory. The .jpg suffix matters because the extension check below must
                // accept the file before it is handed to the holder.
                File file = new File(Activity_ChatRoom.this.getFilesDir(), Calendar.getInstance().getTimeInMillis() + "_" + indexOfHolder(holder.uniqueKey) + ".jpg");
                // The JPEG is written at quality 100. A write failure is ignored here and caught
                // by the file checks below.
                try {
                    OutputStream out = new FileOutputStream(file);
                    originImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {

                }
                // The bitmap is freed once written. Only the file is kept, through the holder.
                originImage.recycle();
                // The extension check uses the .jpg name given above. Only a file that passes is
                // attached to the holder and returned.
                if (file.exists() && file.isFile() && CommonFunction.CF_checkImageFileExtention(file)) {
                    holder.uploadImageFile = file;
                    return file;
                }
            }
            return null;
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Http로 이미지 전송
    private class UploadImageTask extends AsyncTask<String, String, Boolean>
    {
        // URL 연결은 실패하면 3번까지 시도한다.
        private UploadMediaHolder holder;
        private long smc;

        public UploadImageTask(UploadMediaHolder holder, long smc) {
            this.holder = holder;
            this.smc = smc;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }

        @Override
        protected Boolean doInBackground(String... strings)
        {
            // Builds the request JSON and hands everything to httpUpload. Any exception here is
            // swallowed, and the outcome is reported only through the handler.
            try {
                JSONObject json = new JSONObject();
                json.put("memberNo", SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this));
                json.put("memberId", SharedPreferencesFunc.getUserId(Activity_ChatRoom.this));
                json.put("chatNo", chatNo);
                json.put("sendMsgCode", smc);

                StringBuffer postData = new StringBuffer();
                postData.append("&").append("data").append("=").append(URLEncoder.encode(json.toString(), "utf-8"));

                String upLoadServerUri = HttpUrlList.HOSTNAME + subUrl_uploadImage;

                // The JSON goes as the data part and the temp JPEG as imgfile. uniqueKey travels
                // with every handler message.
                httpUpload(upLoadServerUri, "imgfile", json.toString(), holder.uploadImageFile, holder.uniqueKey);

            } catch (Exception e) {

            }
            // The return value is always false and onPostExecute is empty. The outcome reaches the
            // activity only through the handler's HANDLERJOB_UPLOAD_IMAGE (server reply) and
            // HANDLERJOB_ERROR_UPLOAD_IMAGE (error text), each carrying uniqueKey in arg1 and arg2.
            return false;
        }

        /**
         * Up to three tries, with connect timeouts of 5, 7 and 10 s and a 15 s read timeout. Any
         * HTTP response ends the loop. An IOException while reading the response moves to the next
         * try; one while writing the body leaves the loop for the outer catch.
         */
        private void httpUpload(String server, String field_post, String data, File upFile, int uniqueKey)
        {
            String message = "";
            URL url = null;
            final String BOUNDARY = "*****";
            int response = -1;
            boolean flagOk = false;
            try {
                url = new URL(server);
                for (int i=0; i<3; i++) {
                    // 1. URL connection와 설정 및 boundary 설정
                    //----------------------------------------------------------------------------------
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Later tries allow a longer time to connect.
                    if (conn != null) {
                        if (i==0) conn.setConnectTimeout(5000);
                        else if (i==1) conn.setConnectTimeout(7000);
                        else conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);
                        conn.setUseCaches(false);
                        conn.setDefaultUseCaches(false);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setChunkedStreamingMode(1024);
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                        // Multipart body: a data part with the JSON, then the file part named by
                        // field_post, then the closing boundary. Each part header ends with a
                        // blank line, as multipart requires.
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                        // 2. 파일 전송을 위한 스트림 생성
                        //----------------------------------------------------------------------------------
                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        // Every part starts with two dashes plus the boundary and ends with CRLF.
                        outputStream.writeBytes("--" + BOUNDARY + "\r\n");
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n");
                        outputStream.writeBytes("\r\n");
                        outputStream.write(data.getBytes());
                        outputStream.writeBytes("\r\n");
                        if (upFile.exists()) {
                            FileInputStream fileInputStream = new FileInputStream(upFile.getPath());

                            // 3. post 파라미터 구성후 전송
                            //----------------------------------------------------------------------------------
                            outputStream.writeBytes("--" + BOUNDARY + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + field_post + "\";filename="
                                    + "\"" + upFile.getName() +"\"\r\n");
                            outputStream.writeBytes("\r\n");

                            // create a buffer of maximum size
                            int chunkSize = Math.min(fileInputStream.available(), 1024 * 1024);
                            // Chunks are at most 1 MiB, sized by available(). The file is copied
                            // until a read returns nothing more.
                            byte[] buffer = new byte[chunkSize];

                            // read file and write it into form...
                            int bytesRead = fileInputStream.read(buffer, 0, chunkSize);

                            while (bytesRead > 0) {
                                outputStream.write(buffer, 0, chunkSize);
                                chunkSize = Math.min(fileInputStream.available(), 1024 * 1024);
                                bytesRead = fileInputStream.read(buffer, 0, chunkSize);
                            }
                            outputStream.writeBytes("\r\n");

                            // close streams
                            fileInputStream.close();
                        }

                        // 4. 파일전송 후 마지막 boundary 전송
                        //----------------------------------------------------------------------------------
                        outputStream.writeBytes("--" + BOUNDARY + "--\r\n");
                        outputStream.flush();
                        outputStream.close();

                        try {
                            response = conn.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                InputStream in = conn.getInputStream();
                                // CF_removeBOM strips a byte order mark from the body before
                                // setResultOfUploadImage parses it as JSON.
                                InputStreamReader tmp = new InputStreamReader(in, "utf-8");
                                BufferedReader reader = new BufferedReader(tmp);
                                StringBuilder builder = new StringBuilder();
                                String str;
                                while ((str = reader.readLine()) != null) {
                                    builder.append(str);
                                }
                                message = CommonFunction.CF_removeBOM(builder.toString());

                                reader.close();
                                tmp.close();
                                in.close();
                                flagOk = true;
                                // uniqueKey goes in both arg1 and arg2. handleMessage uses arg1 to
                                // find the holder.
                                if (handler != null)
                                    handler.sendMessage(handler.obtainMessage(HANDLERJOB_UPLOAD_IMAGE, uniqueKey, uniqueKey, message));
                            }
                            else {
                                flagOk = true;
                                if (handler != null) handler.sendMessage(handler.obtainMessage(HANDLERJOB_ERROR_UPLOAD_IMAGE, uniqueKey, uniqueKey, "서버에 연결할 수 없습니다.( code: "+ conn.getResponseCode() +")"));
                            }
                        } catch (IOException ioex) {
                        } finally {
                            conn.disconnect();
                        }
                        if (flagOk) break;
                    }
                }
                // Reached when all tries failed before any response code. The thrown IOException
                // posts the poor-connection message.
                if (!flagOk && response == -1 ) throw new IOException();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(HANDLERJOB_ERROR_UPLOAD_IMAGE, uniqueKey, uniqueKey, "서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요.."));
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(HANDLERJOB_ERROR_UPLOAD_IMAGE, uniqueKey, uniqueKey, "통신 상태가 좋지 않습니다.\r\n확인 후 다시 시도해주세요."));
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    /* 어뎁터에서 전달된 위치 및 상호작용 이벤트 처리 */
    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUpdate(String filePath, String devicePath) {
        // Keeps the model's device path in step after the adapter maps a server file path to a
        // local copy, so data_message lookups by path find the same row.
        data_message.CF_updateDevicePath(filePath, devicePath);
    }

}
