package norsavio.hym3.community.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_Socket;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for one room (chatNo) with a single receiver (receiverNo). Every socket message is
 * JSON followed by "<EOF>" and goes through service.CF_sendMsg.
 */
public class Activity_ChatRoom extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage
        , MessageAdapter.OnClickImageEventListener, MessageAdapter.OnUpdateDevicePathListener
        , MessageAdapter.OnRequestRemoveMsgListener {
    private Service_Socket service;

    /* Components */
    private MessageAdapter adapter_message;
    private Data_Message data_message;
    private ListView listView;

    private File fileTakePicture, fileTakeVideo;
    private int chatNo, receiverNo;

    /**
     * State for one media upload. uniqueKey identifies the holder through indexOfHolder.
     */
    private class UploadMediaHolder {
        private File uploadVideoFile, uploadImageFile;
        private String uploadFilePath;
        private int uniqueKey;
        private boolean flagRequestUpload, flagIsUploading;
    }

    /**
     * Builds a name of the form yyyyMMdd_HHmmss in local time. The month is zero-based in
     * Calendar, hence +1. Names have second resolution, so two captures within one second get the
     * same name.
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

    /**
     * Only MEDIA_MOUNTED counts as writable. A read-only mount falls back to the app's own
     * directory.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * mkdir creates only the last level, so DCIM itself must already exist. The result is not
     * checked.
     */
    private void createMediaDirectory() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/HYM_media");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    /**
     * The authority getPackageName() + ".media" must match the FileProvider declared for the app,
     * and the file must lie under one of its configured paths, or getUriForFile throws
     * IllegalArgumentException.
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
     * The limit is 1024 * 1024 * 20 = 20,971,520 bytes. File.length() is 0 for a missing file, so
     * a missing file passes this check.
     */
    private boolean checkUriFileSize(String uri) {
        File file = new File(uri);
        if (file.length() > (1024 * 1024 * 20)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same 20,971,520-byte limit, applied after resolving the content Uri to a file path.
     */
    private boolean checkUriFileSize(Uri uri) {
        File file = new File(CommonFunction.CF_getPathOfUri(this, uri));
        if (file.length() > (1024 * 1024 * 20)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A chatNo of 0 or less means no room number is set, so there is no counter row to reset.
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
     * Set just before the system picker is launched.
     */
    boolean flagShowingActionPick = false;

    private void pickPhoto() {
        flagShowingActionPick = true;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("video/*, images/*");
        photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(photoPickerIntent, 0);
    }

    private void startActivityGalleryForPhoto() {
        Intent intent = new Intent(this, Activity_Gallery_2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by the system picker and both gallery launches. The photo
        // gallery allows up to 5 selections, the video gallery 1.
        intent.putExtra("maxSelectCount", 5);
        intent.putExtra("type", "photo");
        startActivityForResult(intent, 0);
    }

    private void startWebViewActivity(String url, int intMemberNo, int intReferNo, String strScaleCode) {
        Intent webIntent = new Intent(this, Activity_WebViewForChatting.class);
        webIntent.putExtra("Title", "");
        webIntent.putExtra("Url", url);
        webIntent.putExtra("Param", "memberNo=" + intMemberNo + "&referNo=" + intReferNo + "&scaleCode=" + strScaleCode);
        startActivity(webIntent);
    }

    private void startActivityGalleryForVideo() {
        Intent intent = new Intent(this, Activity_Gallery_2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("maxSelectCount", 1);
        intent.putExtra("type", "video");
        intent.putExtra("flagShowFileSize", true);
        startActivityForResult(intent, 0);
    }

    private void startAppSettingActivity() {
        Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        permissionIntent.setData(uri);
        startActivity(permissionIntent);
    }

    private void link() {
        Intent intent = new Intent(this, Activity_Link2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("patientNo", this.receiverNo);
        // Request code 3 identifies the result from the link screen.
        startActivityForResult(intent, 3);
    }

    private void saveSendWaitMessageData(long lngSendMsgCode, int intMsgCode, String strMsg, String strMsgDate) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        JSONArray receiverList = new JSONArray();
        receiverList.put(this.receiverNo);
        helper.CF_insertSendWaitMessage(db, this.chatNo, lngSendMsgCode, intMsgCode, strMsg, strMsgDate, receiverList, true);
        helper.close();
    }

    /**
     * Returns "" when the lookup throws JSONException.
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

    private void deleteSendWaitTextMessageData(long lngSendMsgCode) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        String sendServerMsg = helper.CF_getSendServerMsg(db, lngSendMsgCode, false);

        for (int i = 0; i < EnvConfig.arrNotSendChattingMsg.size(); i++) {
            // Queued socket messages are stored with the "<EOF>" terminator, so the terminator is
            // appended before comparing. Only the first match is removed.
            if (EnvConfig.arrNotSendChattingMsg.get(i).equals(sendServerMsg + "<EOF>")) {
                EnvConfig.arrNotSendChattingMsg.remove(i);
                break;
            }
        }

        // The database row is deleted after the in-memory queue entry, which is looked up through
        // that row's stored server message.
        helper.CF_deleteSendWaitMessage(db, lngSendMsgCode, true);
    }

    private JSONArray getsendWaintingMsgJsonArray(long lngSendMsgCode) {
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();

        JSONArray receiverList = new JSONArray();
        receiverList.put(this.receiverNo);
        return helper.CF_getSendWaitMessageJsonForSendServer(db, this.chatNo, lngSendMsgCode, receiverList, true);
    }

    private void updateLink(ArrayList<String> linkTypeArray, ArrayList<String> linkMsgArray, ArrayList<String> linkNameArray) {
        if (linkTypeArray.size() > 0) {
            // linkMsgArray and linkNameArray are read by the same index, so they must be at least
            // as long as linkTypeArray.
            for (int i = 0; i < linkTypeArray.size(); i++) {
                final String tmp_type = linkTypeArray.get(i);
                final String tmp_msg = linkMsgArray.get(i);
                final String tmp_name = linkNameArray.get(i);
                // new Handler() binds to the calling thread's looper, so this must run on a looper
                // thread. Posts are spaced i*150 ms apart so each link's smc, taken from
                // currentTimeMillis, differs from the others.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // smc is the client-side key of this message. It is matched against acks
                        // in updateMsgState and against the wait table.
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

                        JSONObject obj2 = new JSONObject();
                        try {
                            obj2.put("msg", linkObject.toString());
                            obj2.put("msgDate", msgDate);
                            obj2.put("flag_send", true);
                            obj2.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                            obj2.put("smc", smc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            data_message.CF_addData(obj2);
                            adapter_message.CF_addData(linkObject.toString(), msgDate, true, true, "", "", "", 0, 0, intReceiverCount, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject obj3 = new JSONObject();
                        try {
                            obj3.put("code", "SND_LNK");
                            obj3.put("msg", tmp_msg);
                            obj3.put("linkType", tmp_type);
                            obj3.put("smc", smc);
                            obj3.put("cno", chatNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(getApplicationContext());
                        SQLiteDatabase db = helper.getWritableDatabase();
                        helper.CF_updateLastChatInfo(db, chatNo, tmp_msg, CommonFunction.CF_getCurrentDateTime(), Calendar.getInstance().getTimeInMillis(), true);

                        // The wait record is stored before the message goes out, keyed by smc. The
                        // ack later finds the row by that smc.
                        saveSendWaitMessageData(smc, -1, obj3.toString(), obj2.toString());
                        service.CF_sendMsg(obj3.toString() + "<EOF>", 0);
                    }
                }, i * 150);
            }
        }
    }

    /**
     * Adds the photo to the list at once with display sizes no larger than defaultWH, then
     * prepares the upload file in the background.
     */
    private void updatePhotoView(UploadMediaHolder holder, long smc) {
        String path = holder.uploadFilePath;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int degree = CommonFunction.CF_getImageOrientation(path);

        int realWidth = options.outWidth;
        int realHeight = options.outHeight;
        int defaultWH = 1000;

        int sWidth, sHeight;

        if (realWidth > defaultWH || realHeight > defaultWH) {
            options.inJustDecodeBounds = false;
            // Only the bounds were decoded above, so realWidth and realHeight are the file's pixel
            // size, before any rotation.
            int inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(defaultWH / (double) Math.max(realWidth, realHeight) / Math.log(0.5))));
            realWidth /= inSampleSize;
            realHeight /= inSampleSize;
        } else {
            options.inJustDecodeBounds = false;
        }

        if (realWidth <= defaultWH && realHeight <= defaultWH) {
            sWidth = realWidth;
            sHeight = realHeight;
        } else {
            // The longer side is capped at defaultWH and the shorter side keeps the ratio. For
            // example, 1600x1200 gives ratio 0.625 and f 750, so the result is 1000x750.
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

        // At 90 or 270 degrees the stored w and h are swapped so they match the image as it is
        // shown, not as it is stored.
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
            adapter_message.CF_addDataNotNotify("", msgDate, true, true, path, "", "", sWidth, sHeight, intReceiverCount, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        (new CreateUploadFileTask(holder, smc)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Shows the video immediately, with a thumbnail resized to 480, then writes that thumbnail to
     * app storage so it can be uploaded alongside the video.
     */
    private void updateVideoView(UploadMediaHolder holder, long smc) {
        String path = holder.uploadFilePath;

        Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbNail = CommonFunction.CF_resizeChattingThumbNail(this, thumbNail, 480, true);
        int sWidth = thumbNail.getWidth();
        int sHeight = thumbNail.getHeight();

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
            // The name joins the current time with the holder's index so thumbnails from uploads
            // started together do not collide.
            File thumFile = new File(getFilesDir(), Calendar.getInstance().getTimeInMillis() + "_" + indexOfHolder(holder.uniqueKey) + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(thumFile);
                thumbNail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (IOException e) {
            }

            thumbNail.recycle();

            File thumbFile = thumFile;
            File videoFile = new File(path);

            // The upload is requested only when both the thumbnail and the video exist as files
            // and the thumbnail has an image extension. Otherwise nothing is sent for this
            // message.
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
     * Only IN carries the room number. OUT is sent without cno.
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
     * Returns 0 for a missing file, matching File.length().
     */
    private long getFileSize(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        } else {
            return 0L;
        }
    }

    private void updateMsgState(ArrayList<String> listMsg) throws JSONException {
        // Acks arriving before any message is loaded are dropped, because there is nothing to
        // match yet.
        if (data_message.CF_getDataCount() > 0) {
            for (int i = 0; i < listMsg.size(); i++) {
                JSONObject obj = new JSONObject(listMsg.get(i));
                updateMsgState(obj);
            }
        }
    }

    private void updateMsgState(JSONObject object) throws JSONException {
        // getString, getLong and getInt throw JSONException when code, smc, mc or cno is missing,
        // so a partial ack never reaches the update.
        String code = object.getString("code");
        long smc = object.getLong("smc");
        int mc = object.getInt("mc");
        object.getInt("cno");

        // Text and link acks are matched by smc, the client key, and then receive the server
        // message number mc.
        if (code.equals("NEW_OK") || code.equals("SND_OK") || code.equals("SND_LNK_OK")) {
            int idx = data_message.CF_getIndexOfSmc(smc);
            if (idx >= 0) {
                data_message.CF_updateMsgNo(idx, mc);
                adapter_message.CF_updateShowTime(idx);
            }
        } else if (code.equals("SND_IMG_OK") || code.equals("SND_MOV_OK")) {
            // Media acks are matched by mc instead. smc -1 means the upload was confirmed and the
            // time is shown; any other smc shows the resend control.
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

    private void processOfCode(JSONObject object, boolean flagReceive) throws JSONException {
        // Objects without "code", and codes not listed here, are ignored.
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
                boolean flagOk = object.getBoolean("flagOk");
                int mn = object.getInt("mn");
                int omn = object.getInt("omn");

                // The right button is shown only when the server agrees and the answer concerns
                // both the current user and this room's receiver. Any other answer hides it.
                if (flagOk && mn == SharedPreferencesFunc.getUserNo(getApplicationContext()) && omn == this.receiverNo) {
                    ((ImageButton) findViewById(R.id.btnImgRight)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageButton) findViewById(R.id.btnImgRight)).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Answers the server's REQ with the user number, user id and device UUID.
     */
    private void processOfReceiveCode_REQ() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "REQ_ANS");

        object.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        object.put("mi", SharedPreferencesFunc.getUserId(getApplicationContext()));
        object.put("key", CommonFunction.CF_getUUID(this));

        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    private void sendASK_INF() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "ASK_INF");
        object.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        object.put("omn", this.receiverNo);
        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

    private void sendOfSND_OTH_OK(int mc) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", "SND_OTH_OK");
        object.put("mc", mc);

        service.CF_sendMsg(object.toString() + "<EOF>", 0);
    }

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
     * Sends a read receipt for each message still pending in the local table for this room and
     * user.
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
     * RCV_OK is sent first and the row is marked afterwards, so a failure between the two leaves
     * the receipt to be sent again on the next pass.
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
     * A refusal sends an empty object and shows the server's error text. Acceptance needs no
     * action here.
     */
    private void processOfReceiveCode_REQ_OK(boolean flagOk, String errMsg) {
        if (!flagOk) {
            service.CF_sendMsg("{}", 0);
            CommonFunction.CF_showCustomAlertDialog(this, errMsg);
        }
    }

}
