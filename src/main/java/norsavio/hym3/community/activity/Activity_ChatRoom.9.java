package norsavio.hym3.community.activity;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.filecache.ByteProviderUtil;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_Socket;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat room screen. In the image upload chain, CreateUploadFileTask writes a resized and rotated
 * JPEG and UploadImageTask posts it and reports through the handler. setResultOfUploadImage then
 * passes a successful server reply to the socket, the database and the file cache.
 */
public class Activity_ChatRoom extends Activity_Default
        implements WeakReferenceHandler.ObjectHandlerMessage,
        MessageAdapter.OnClickImageEventListener,
        MessageAdapter.OnUpdateDevicePathListener,
        MessageAdapter.OnRequestRemoveMsgListener
{
    /////////////////////////////////////////////////////////////////////////////////////////////
    private Service_Socket service;
    private ServiceConnection connection;

    private FileCache fileCache;        // 이미지 메시지 전용 파일캐시
    private Data_Message data_message;
    private MessageAdapter adapter_message;

    private ArrayList<UploadMediaHolder> arrayListUploadMediaHoler; // 미디어 첨부시 파일생성 및 업로드에 사용되는 객체

    private WeakReferenceHandler handler;

    private int chatNo;

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 이미지나 동영상을 첨부할 때 생성되는 클래스
    private class UploadMediaHolder {
        private boolean flagRequestUpload; // 서버에 보낼 요청이 생성됨
        private int uniqueKey;             // 보내고 받을 Unique Key
        private File uploadImageFile;      // 업로드할 이미지 파일
        private File uploadVideoFile;      // 업로드할 동영상 파일
        private boolean flagIsUploading;   // true: 전송중
        private String uploadFilePath;     // 기기에 첨부된 파일 경로
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 서버에 사진 업로드 결과가 리턴되면
    private void setResultOfUploadImage(int uniqueKey, JSONObject jsonReceived) throws JSONException
    {
        boolean flagUpdateSuccess = false;

        // 업로드 결과 리턴된 데이터 파싱
        //------------------------------------------------------------------------------------------
        int holderIndex  = indexOfHolder(uniqueKey);
        // The reply must have flagOk true and a data object. Any other reply, including flagOk
        // false, takes the failure path below.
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
                // The socket text ends with the <EOF> marker; keep it when changing the fields.
                service.CF_sendMsg(jsonSend.toString() + "<EOF>", 0L);
            }
            //--------------------------------------------------------------------------------------

            // 채팅방 목록에 저장할 마지막 대화내용 업데이트
            //--------------------------------------------------------------------------------------
            {
                // The chat list entry is updated before the message row is inserted, each through
                // its own helper and writable database.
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
            // The holder is not cleared on this path. WriteFileCache still reads uploadImageFile
            // and uploadFilePath in the background, and its onPostExecute deletes the temp file
            // and resets the holder once the cache is written.
            WriteFileCache initThread = new WriteFileCache(smcIndex, holderIndex, sFilePath, sThumbPath, false);
            initThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        // On the failure path the converted JPEG is deleted and flagIsUploading is cleared. If a
        // getter above throws JSONException for a missing or mistyped field, the method exits
        // before this point and the holder is left as it was.
        if (!flagUpdateSuccess) {
            arrayListUploadMediaHoler.get(holderIndex).uploadFilePath = null;
            arrayListUploadMediaHoler.get(holderIndex).uploadVideoFile = null;
            arrayListUploadMediaHoler.get(holderIndex).uploadImageFile.delete();
            arrayListUploadMediaHoler.get(holderIndex).uploadImageFile = null;
            arrayListUploadMediaHoler.get(holderIndex).flagIsUploading = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 미디어 첨부요청을 했을 때 생성한 데이터가 이미 존재여부 확인
    private int indexOfMediaHolderUniqueKey(int uniqueKey)
    {
        // This returns -1 when no holder has the key, so callers must check before indexing the
        // list.
        int index = -1;
        for (int i = 0; i < arrayListUploadMediaHoler.size(); i++) {
            if (arrayListUploadMediaHoler.get(i).uniqueKey == uniqueKey) {
                index = i;
                break;
            }
        }
        return index;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // DB에 업데이트
    private void saveMessage(int nChatNo, int nSenderNo, int nMsgNo, String sSenderId,
                             String sSenderLevel, String sMsg, String sSendTime, String sImagePath,
                             String sVideoPath, String sThumbPath, int imgWidth, int imgHeight,
                             String sReaderNo, boolean flagTalkMsg, boolean flagSendMsg,
                             boolean flagSendOk, long sendMsgCode, long fileSize, boolean flagRead)
    {
        CustomSQLiteOpenHelper SQLiteHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase database = SQLiteHelper.getWritableDatabase();
        SQLiteHelper.CF_insertMessageData(database, nChatNo, nSenderNo, nMsgNo, sSenderId,
                sSenderLevel, sMsg, sSendTime, sImagePath, sVideoPath, sThumbPath,
                imgWidth, imgHeight, sReaderNo, flagTalkMsg, flagSendMsg, flagSendOk,
                sendMsgCode, fileSize, flagRead);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 파일캐시 생성 AsyncTask
    private class WriteFileCache extends AsyncTask<String, Integer, Void>
    {
        /**
         * Both positions are captured when the task is created and used again in onPostExecute.
         * Neither the adapter list nor the holder list may be reordered or shortened while a task
         * is running.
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
            if (!flagIsVideo) {
                Bitmap original = savePhotoFileCache();
                if (original != null) {
                    Bitmap thumb = saveThumbCache(original);
                    thumb.recycle();
                }
            }
            else {
                // Videos have no converted temp file, so the thumbnail comes from the device path.
                // This must happen before onPostExecute clears uploadFilePath.
                Bitmap ifile = ThumbnailUtils.createVideoThumbnail(arrayListUploadMediaHoler.get(holderIndex).uploadFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (ifile != null) {
                    Bitmap thumb = CommonFunction.CF_resizeChattingThumbNail(Activity_ChatRoom.this, ifile, CommonFunction.CF_getChattingThumbNailSize(Activity_ChatRoom.this), true);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bitmapdata = stream.toByteArray();
                    InputStream inputStream = new ByteArrayInputStream(bitmapdata);
                    try {
                        String fileName = CommonFunction.CF_getFileCacheName(thumbPath);
                        // The entry is keyed by the server thumbnail path, the same value passed
                        // to CF_updateThumbPath when the task finishes.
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
            int sourceWidth = saveBitmap.getWidth();
            int sourceHeight = saveBitmap.getHeight();
            int maxSize = CommonFunction.CF_getChattingThumbNailSize(Activity_ChatRoom.this);

            // This only downscales; a bitmap within maxSize on both sides is cached as is.
            if (sourceWidth > maxSize || sourceHeight > maxSize) {
                // 긴축의 길이를 기준으로 비율을 얻고 짧은축 길이에 비율을 곱한다.
                double ratio = (double)maxSize / (double)Math.max(sourceWidth, sourceHeight);
                double mcm = (double)Math.min(sourceWidth, sourceHeight);
                int minorSize = (int)(mcm * ratio);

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
            String sPath = arrayListUploadMediaHoler.get(holderIndex).uploadImageFile.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(sPath, options);

            CommonFunction.CF_getImageOrientation(sPath);

            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;

            // The temp file written by CreateUploadFileTask is already rotated and at most 1000 px
            // on its longer side. For that file, the sampling and scaling below leave the size
            // unchanged, so the cached copy matches what was uploaded.
            int maxSize = 1000; // 서로간에 수신 되야 하는 썸네일 이미지의 크기조건
            if (photoWidth > maxSize || photoHeight > maxSize) {
                options.inJustDecodeBounds = false;
                // BitmapFactory honours only powers of two for inSampleSize, so the exponent is
                // log base 1/2 of maxSize over the longer side, rounded. A 4000 px side gives
                // 0.25, exponent 2 and scale 4, so it decodes at 1000. A 2500 px side gives 0.4,
                // exponent 1.32 rounded to 1 and scale 2, so it decodes at 1250 and the resize
                // step below trims it to 1000. Rounding can also land under the cap: 3000 px gives
                // scale 4 and 750 px.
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
                double mcm = (double)Math.min(bitmapWidth, bitmapHeight);
                // For a 2000 x 1500 bitmap with maxSize 1000, the ratio is 0.5 and the shorter
                // side becomes 750, giving 1000 x 750. The cast truncates, so 3000 x 1000 gives
                // 1000 x 333.
                double ratio = (double)maxSize / (double)Math.max(bitmapWidth, bitmapHeight);
                int minorSize = (int)(mcm * ratio);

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
                    // The entry is keyed by the server file path, the same value passed to
                    // CF_setImgPath when the task finishes.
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
            // Video messages keep their image path; only the thumbnail path is updated.
            if (!flagIsVideo) adapter_message.CF_setImgPath(index, filePath);
            adapter_message.CF_updateThumbPath(index, thumbPath);
            adapter_message.notifyDataSetChanged();

            // 파일캐시 생성이 끝났으므로 임시파일을 삭제
            arrayListUploadMediaHoler.get(holderIndex).uploadFilePath = null;
            arrayListUploadMediaHoler.get(holderIndex).uploadVideoFile = null;
            arrayListUploadMediaHoler.get(holderIndex).uploadImageFile.delete();
            arrayListUploadMediaHoler.get(holderIndex).uploadImageFile = null;
            arrayListUploadMediaHoler.get(holderIndex).flagIsUploading = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 첨부파일을 Http 전송용 파일로 전환
    // 전환이 끝나면 파일업로드 쓰레드 실행
    private class CreateUploadFileTask extends AsyncTask<String, String, File>
    {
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
            // A null result means decoding or writing failed. In that case no upload is started
            // and no handler message is sent for this holder.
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
            // Orientation is read from the original file and applied only after sampling and
            // scaling, so the rotation works on the smaller bitmap.
            int orientation = CommonFunction.CF_getImageOrientation(holder.uploadFilePath);

            int photoWidth = option.outWidth;
            int photoHeight = option.outHeight;
            int maxSize = 1000; // 서로간에 수신 되야 하는 썸네일 이미지의 크기조건
            if (photoWidth > maxSize || photoHeight > maxSize) {
                option.inJustDecodeBounds = false;
                // This is the same power-of-two sampling as in savePhotoFileCache, so both produce
                // the same dimensions for the same source.
                int scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(photoWidth, photoHeight)) / Math.log(0.5)));
                option.inSampleSize = scale;
            } else {
                option.inSampleSize = 1;
                option.inJustDecodeBounds = false;
            }

            // 읽은 이미지를 배치 비트맵으로 변환된 원본 이미지의 크기 얻음
            //------------------------------------------------------------------------------------------
            Bitmap originImage = BitmapFactory.decodeFile(holder.uploadFilePath, option);
            int bitmapWidth = originImage.getWidth();
            int bitmapHeight = originImage.getHeight();
            //------------------------------------------------------------------------------------------

            // 이미지 리사이징
            //------------------------------------------------------------------------------------------
            if (bitmapWidth > maxSize || bitmapHeight > maxSize) {
                // 긴축의 길이를 기준으로 비율을 얻고 짧은축 길이에 비율을 곱한다.
                double mcm    = (double)Math.min(bitmapWidth, bitmapHeight);
                double ratio  = (double)maxSize / (double)Math.max(bitmapWidth, bitmapHeight);
                int minorSize = (int)(mcm * ratio);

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
            //------------------------------------------------------------------------------------------
            if (originImage == null) originImage = BitmapFactory.decodeFile(holder.uploadFilePath, option);
            if (originImage != null) {
                // 이미지 회전
                originImage = CommonFunction.CF_rotateBitmap(originImage, orientation);

                // Http 전송용 임시 파일을 생성
                Calendar mCal2 = Calendar.getInstance();
                // The name is the current millis plus the holder's position, in the app's private
                // files directory. The .jpg suffix matters because the extension check below must
                // accept the file before it is handed to the holder.
                File file = new File(Activity_ChatRoom.this.getFilesDir(), mCal2.getTimeInMillis() + "_" + indexOfHolder(holder.uniqueKey) + ".jpg");
                try {
                    OutputStream out = new FileOutputStream(file);
                    originImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {

                }
                // The pixels are not needed once written; only the file is returned.
                originImage.recycle();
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
            try {
                JSONObject json = new JSONObject();
                json.put("memberNo", SharedPreferencesFunc.getUserNo(Activity_ChatRoom.this));
                json.put("memberId", SharedPreferencesFunc.getUserId(Activity_ChatRoom.this));
                json.put("chatNo", chatNo);
                json.put("sendMsgCode", smc);

                StringBuffer postData = new StringBuffer();
                postData.append("&").append("data").append("=").append(URLEncoder.encode(json.toString(), "utf-8"));

                String upLoadServerUri = "https://hym3.example/z_app/chatting/upload_img.php";

                // The JSON goes into the data part as raw text, not URL-encoded.
                httpUpload(upLoadServerUri, "imgfile", json.toString(), holder.uploadImageFile, holder.uniqueKey);

            } catch (Exception e) {

            }
            // The return value is always false and onPostExecute is empty. The outcome reaches the
            // activity only through handler messages 5 (server reply) and 6 (error text), each
            // carrying uniqueKey in both arg1 and arg2.
            return false;
        }

        private void httpUpload(String server, String field_post, String data, File upFile, int uniqueKey)
        {
            String message = "";
            URL url = null;
            // This value must match the boundary in the Content-Type header. Every part starts
            // with two dashes, this value and CRLF.
            final String TEST_BOUNDARY = "*****";
            int response = -1;
            boolean flagOk = false;
            try {
                url = new URL(server);
                // There are up to three attempts, with connect timeouts of 5, 7 and 10 seconds and
                // a 15 second read timeout each.
                for (int i=0; i<3; i++) {
                    // 1. URL connection와 설정 및 boundary 설정
                    //----------------------------------------------------------------------------------
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
                        // Chunked streaming sends the body as it is written, so no Content-Length
                        // has to be computed for the file.
                        conn.setChunkedStreamingMode(1024);
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + TEST_BOUNDARY);

                        // 2. 파일 전송을 위한 스트림 생성
                        //----------------------------------------------------------------------------------
                        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                        outputStream.writeBytes("--" + TEST_BOUNDARY + "\r\n");
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"data\"" + "\r\n");
                        outputStream.writeBytes("\r\n");
                        outputStream.write(data.getBytes());
                        outputStream.writeBytes("\r\n");
                        if (upFile.exists()) {
                            FileInputStream fileInputStream = new FileInputStream(upFile.getPath());

                            // 3. post 파라미터 구성후 전송
                            //----------------------------------------------------------------------------------
                            outputStream.writeBytes("--" + TEST_BOUNDARY + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + field_post + "\";filename="
                                    + "\"" + upFile.getName() +"\"\r\n");
                            outputStream.writeBytes("\r\n");

                            // create a buffer of maximum size
                            int chunkSize = Math.min(fileInputStream.available(), 1024 * 1024);
                            byte[] buffer = new byte[chunkSize];

                            // read file and write it into form...
                            int bytesRead = fileInputStream.read(buffer, 0, chunkSize);

                            // Reading with a length of zero returns 0, so the loop ends once
                            // available() reports nothing left. The buffer keeps its first size,
                            // and later chunks never exceed it because available() shrinks as the
                            // file is read. A 2.5 MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB.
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
                        outputStream.writeBytes("--" + TEST_BOUNDARY + "\r\n");
                        outputStream.flush();
                        outputStream.close();

                        try {
                            response = conn.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                InputStream in = conn.getInputStream();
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
                                if (handler != null)
                                    handler.sendMessage(handler.obtainMessage(5, uniqueKey, uniqueKey, message));
                            }
                            else {
                                // A non-200 status also counts as done. The loop retries only when
                                // an IOException is swallowed while reading the response, never
                                // when the server answered with an error code.
                                flagOk = true;
                                if (handler != null) handler.sendMessage(handler.obtainMessage(6, uniqueKey, uniqueKey, "서버에 연결할 수 없습니다.( code: "+ conn.getResponseCode() +")"));
                            }
                        } catch (IOException ioex) {
                        } finally {
                            conn.disconnect();
                        }
                        if (flagOk) break;
                    }
                }
                // This is reached when all three attempts failed before any status code arrived,
                // and throwing here leads to the network-failure message. An IOException from
                // openConnection or getOutputStream skips the remaining attempts and goes straight
                // to that message as well.
                if (!flagOk && response == -1 ) throw new IOException();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(6, uniqueKey, uniqueKey, "서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요.."));
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(6, uniqueKey, uniqueKey, "통신 상태가 좋지 않습니다.\r\n확인 후 다시 시도해주세요."));
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    /* 어뎁터에서 전달된 위치 및 상호작용 이벤트 처리 */
    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUpdate(String filePath, String thumbPath) {
        // This passes the device paths reported by the adapter on to data_message.
        data_message.CF_updateDevicePath(filePath, thumbPath);
    }

}
