package norsavio.hym3.community.activity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.ListView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.netwrok.NetworkUtil;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.service.Service_Socket;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat room screen. It talks to the socket service for messaging and to the video service for
 * media, queues photo and video uploads, and reconnects the socket when the network type changes.
 */
public class Activity_ChatRoom extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage, MessageAdapter.OnClickImageEventListener,
        MessageAdapter.OnUpdateDevicePathListener, MessageAdapter.OnRequestRemoveMsgListener
{
    private ListView listView;

    private boolean flagBindService;

    private Service_Socket service;

    private int chatNo;
    private String receiverId;
    private String receiverName;
    private String receiverLevel;
    private int receiverNo;
    private boolean flagChangedNetworkStateAndReSendMsg;

    private Data_Message data_message;
    private MessageAdapter adapter_message;
    private BroadcastReceiver receiver;
    private WeakReferenceHandler handler;

    private AtomicInteger uploadCount;
    private ArrayList<UploadMediaHolder> arrayListUploadMediaHoler;
    /**
     * One entry per media file queued for upload. uniqueKey comes from uploadCount, so keys within
     * this screen increase with each queued file.
     */
    private class UploadMediaHolder
    {
        private String uploadFilePath;
        private File uploadImageFile;
        private File uploadVideoFile;
        private int uniqueKey;

        private boolean flagRequestUpload;
        private boolean flagIsUploading;
    }

    private File fileTakePicture;
    private File fileTakeVideo;
    private Service_ChatVideo serviceVideo;
    protected boolean flagBindServiceVideo;

    boolean flagShowingActionPick;

    protected ServiceConnection connectionVideo;
    private ServiceConnection connection;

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
                // Clearing the flag first makes the delayed link update and the network receiver
                // stop acting on the service even if unbinding throws.
                flagBindService = false;
                {
                    // The socket callback is detached only when this stop was caused by launching
                    // a picker or the camera; onActivityResult clears that flag again.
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

        // The socket is closed only when the whole app goes to the background or the screen turns
        // off. Moving to another screen of this app keeps it open.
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

        // Request codes 1 and 2 come back from the camera, 0 from the media picker and 3 from link
        // selection.
        if (requestCode == 1 || requestCode == 2)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                File uploadingFile;
                // Request code 2 is the photo capture and 1 is the video capture. The file must
                // have been created before the camera was launched.
                if(requestCode == 2)
                {
                    uploadingFile = fileTakePicture;
                }
                else
                {
                    uploadingFile = fileTakeVideo;
                }

                // A missing or empty capture target is reported as a device that cannot upload
                // captures.
                if(uploadingFile != null && uploadingFile.exists())
                {
                    if(checkUriFileSize(uploadingFile.getAbsolutePath()))
                    {
                        UploadMediaHolder mediaHolder = new UploadMediaHolder();
                        mediaHolder.uploadFilePath = uploadingFile.getAbsolutePath();
                        // The atomic counter gives every queued file a distinct key, even across
                        // separate picker or camera results.
                        mediaHolder.uniqueKey = uploadCount.incrementAndGet();
                        mediaHolder.flagRequestUpload = false;
                        mediaHolder.flagIsUploading = false;
                        arrayListUploadMediaHoler.add(mediaHolder);

                        if (arrayListUploadMediaHoler.size() > 0)
                        {
                            ArrayList<Long> currentTimesForDistinct = new ArrayList<>();
                            boolean flagImageExist = false;

                            // Holders are never removed here, so the list grows across results.
                            // Only holders whose flagRequestUpload is still false are dispatched,
                            // which keeps any holder from being sent twice.
                            for (int j = 0; j < arrayListUploadMediaHoler.size(); j++)
                            {
                                if(!arrayListUploadMediaHoler.get(j).flagRequestUpload)
                                {
                                    // Both flags are set before the file type is known. A holder
                                    // with an unsupported type is still marked as requested and
                                    // uploading.
                                    arrayListUploadMediaHoler.get(j).flagRequestUpload = true;
                                    arrayListUploadMediaHoler.get(j).flagIsUploading = true;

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

                                        // Each read comes after a 5 ms sleep, and the loop only
                                        // ends once the time differs from the last value recorded
                                        // in this pass. Holders dispatched in one pass therefore
                                        // get strictly increasing times, for example 1000, then
                                        // 1005 or later. The list is local to the pass, so it
                                        // never compares against times from an earlier call.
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

                                            int type = CommonFunction.CF_checkFileType(arrayListUploadMediaHoler.get(j).uploadFilePath);
                                            if(type == 1)
                                            {
                                                flagImageExist = true;
                                                updatePhotoView(arrayListUploadMediaHoler.get(j), currentTime);
                                            }
                                            else if(type == 2)
                                            {
                                                updateVideoView(arrayListUploadMediaHoler.get(j), currentTime);
                                            }
                                            else
                                            {
                                                CommonFunction.CF_showCustomAlertDialog(this, "지원하지 않은 파일 형식입니다.");
                                            }
                                        }
                                    } // end of while
                                }
                            } // end of for

                            // Only image dispatches force the list to scroll and refresh here.
                            // Video dispatches do not trigger this refresh.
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
            if(requestCode == 0)
            {
                // Message state changes from the picker are applied whatever the result code, so
                // they are kept even when the pick was cancelled.
                if (data != null)
                {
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
                        // imgPath holds a JSON array of file paths. Paths whose files no longer
                        // exist are silently dropped. A parse error drops the whole selection
                        // without any alert.
                        JSONArray jsonPathArr = new JSONArray(data.getExtras().getString("imgPath"));
                        ArrayList<String> arrayPath = new ArrayList<>();
                        for(int c=0;c<jsonPathArr.length();c++)
                        {
                            File file = new File(jsonPathArr.getString(c));
                            if(file.exists())
                                arrayPath.add(jsonPathArr.getString(c));
                        }

                        for (int i = 0; i < arrayPath.size(); i++)
                        {
                            String uploadingImagePath = arrayPath.get(i);

                            // The size check is per file. An oversized file shows an alert and is
                            // skipped, while the rest of the selection is still uploaded.
                            if(checkUriFileSize(uploadingImagePath))
                            {
                                UploadMediaHolder mediaHolder = new UploadMediaHolder();
                                mediaHolder.uploadFilePath = uploadingImagePath;
                                mediaHolder.uniqueKey = uploadCount.incrementAndGet();
                                mediaHolder.flagRequestUpload = false;
                                mediaHolder.flagIsUploading = false;
                                arrayListUploadMediaHoler.add(mediaHolder);

                                if (arrayListUploadMediaHoler.size() > 0)
                                {
                                    ArrayList<Long> currentTimesForDistinct = new ArrayList<>();

                                    boolean flagImageExist = false;

                                    // Only the holder added just above is still unflagged, so each
                                    // pass normally dispatches exactly one file.
                                    for (int j = 0; j < arrayListUploadMediaHoler.size(); j++)
                                    {
                                        if(!arrayListUploadMediaHoler.get(j).flagRequestUpload)
                                        {
                                            arrayListUploadMediaHoler.get(j).flagRequestUpload = true;
                                            arrayListUploadMediaHoler.get(j).flagIsUploading = true;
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

                                                // Same rule as the capture path. Each accepted path
                                                // starts its own pass with a fresh list, so within
                                                // one pick the timestamps stay apart mainly because
                                                // of the 5 ms sleep before every read, not because
                                                // of this comparison.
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

                                                    int type = CommonFunction.CF_checkFileType(arrayListUploadMediaHoler.get(j).uploadFilePath);
                                                    if(type == 1)
                                                    {
                                                        flagImageExist = true;
                                                        updatePhotoView(arrayListUploadMediaHoler.get(j), currentTime);
                                                    }
                                                    else if(type == 2)
                                                    {
                                                        updateVideoView(arrayListUploadMediaHoler.get(j), currentTime);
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
            else if (requestCode == 3)
            {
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
                    final ArrayList<String> arrType = data.getExtras().getStringArrayList("arrType");
                    final ArrayList<String> arrMsg = data.getExtras().getStringArrayList("arrMsg");
                    final ArrayList<String> arrName = data.getExtras().getStringArrayList("arrName");

                    // The Handler is created on the main thread, so the 500 ms delayed task runs
                    // there. It runs only if the socket service is still bound by then; otherwise
                    // the selected links are dropped.
                    Handler handler = new Handler();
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

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The video service is stopped only when no download is running, so a running download
        // outlives this screen.
        if(serviceVideo != null && !serviceVideo.CF_flagIsDownLoading())
        {
            serviceVideo.stopService(getServiceIntent());
        }


    }

    @Override
    public void onBackPressed()
    {
        // The first back press only closes the add-media panel if it is open.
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
                        // Leaving is allowed only when the dialog was not cancelled. This path
                        // finishes without sending the leave code that the normal back path sends.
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
                        // The leave code is sent only while a socket service reference exists. A
                        // JSON error is logged and the screen still closes.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Both services are bound on every focus gain while chat is enabled; onStop unbinds them
        // again.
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
        // 98 opens the gallery for photos, 99 the gallery for videos, 96 the camera for a photo
        // and 97 the camera for a video. Only the first grant result is checked, and a denial does
        // nothing.
        if(requestCode == 98)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityGalleryForPhoto();

        }

        else if(requestCode == 99)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityGalleryForVideo();
        }
        else if(requestCode == 96)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takePicture();
        }

        else if(requestCode == 97)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                recordVideo();
        }
    }

    @Override
    public void setInit()
    {
        setContentView(R.layout.activity_chat_room);

        // -1 and empty strings mean the value was not passed. setIntentData overwrites them only
        // for extras that are present.
        chatNo = -1;
        receiverId = "";
        receiverName = "";
        receiverLevel = "";
        receiverNo = -1;

        flagBindService = false;
        flagBindServiceVideo = false;
        // Messages from this handler come back through the ObjectHandlerMessage callback this
        // class implements.
        handler = new WeakReferenceHandler(this);
        data_message = new Data_Message(SharedPreferencesFunc.getUserNo(getApplicationContext()));

        arrayListUploadMediaHoler = new ArrayList<>();

        setIntentData();
    }

    private void setIntentData()
    {
        if(getIntent() != null)
        {
            if(getIntent().hasExtra("chatNo"))
                chatNo = getIntent().getExtras().getInt("chatNo");

            if(getIntent().hasExtra("receiverNo"))
            {
                receiverNo = getIntent().getExtras().getInt("receiverNo");
            }

            if(getIntent().hasExtra("receiverId"))
            {
                receiverId = getIntent().getExtras().getString("receiverId");
            }

            if(getIntent().hasExtra("receiverName"))
            {
                receiverName = getIntent().getExtras().getString("receiverName");
            }

            if(getIntent().hasExtra("receiverLevel"))
            {
                receiverLevel = getIntent().getExtras().getString("receiverLevel");
            }
        }
    }

    private Intent getServiceIntent()
    {
        Intent intent = new Intent(this, Service_ChatVideo.class);
        // The same intent, with this action, is used to stop the video service in onDestroy.
        intent.setAction("norsavio.hym.community.service.chat.video");
        return intent;
    }

    private void registerNetworkReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the two actions added to the filter below are handled; any other action is
                // ignored.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ||
                        intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED"))
                {
                    int status = NetworkUtil.getConnectivityStatus(Activity_ChatRoom.this);

                    // The receiver reacts only when the connectivity type differs from the last
                    // stored one, so repeated broadcasts for the same state are ignored. The
                    // stored type is updated even when the service is not bound.
                    if (status != NetworkUtil.getLastConnectivityType())
                    {
                        NetworkUtil.setLastConnectivityType(status);
                        if (flagBindService)
                        {
                            // On disconnect the socket is closed and no reconnect is scheduled.
                            // The WiFi and mobile branches below reconnect later.
                            if(status == NetworkUtil.TYPE_NOT_CONNECTED)
                            {
                                flagChangedNetworkStateAndReSendMsg = true;
                                if(service != null)
                                {
                                    if(service.CF_isConnectinng())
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
                                flagChangedNetworkStateAndReSendMsg = true;
                                if(service != null)
                                {
                                    if(service.CF_isConnectinng())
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
                                // The onReceive callback of a receiver registered this way runs on
                                // the main thread, so this Handler posts to the main looper. The
                                // 1000 ms delay lets the closed socket settle first. The reconnect
                                // is skipped if already connected or if an attempt is in progress,
                                // so two connects never overlap.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (service != null)
                                        {
                                            if (!service.CF_isConnectinng())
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
                                flagChangedNetworkStateAndReSendMsg = true;
                                if(service != null)
                                {
                                    if(service.CF_isConnectinng())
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
                                // Same delayed reconnect as the WiFi branch. It follows the close
                                // above so the new socket is opened on the new network.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (service != null)
                                        {
                                            if (!service.CF_isConnectinng())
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
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.registerReceiver(receiver, filter);
    }

}
