package norsavio.hym3.community.activity;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EmojiFilter;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.control.CustomPhotoView;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.dialog.CustomDialog_V;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat room screen showing the message list, the off-hours notice and the reply bar with media
 * attachment and permission flows. It also receives handler messages and adapter callbacks for
 * image clicks, device path updates and removal requests.
 */
public class Activity_ChatRoom extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage, MessageAdapter.OnClickImageEventListener, MessageAdapter.OnUpdateDevicePathListener, MessageAdapter.OnRequestRemoveMsgListener {

    private int chatNo;
    private Data_Message data_message;
    private MessageAdapter adapter_message;
    boolean flagHasMoreView;
    private EditText editText;
    private ListView listView;
    private ImageButton btnMoveBottom;
    private RelativeLayout layoutLastMsg;
    private TextView textLastMsg;
    View.OnClickListener onClickListener_media;
    View.OnClickListener onClickListener_send;

    /**
     * Reads the stored chat schedule and shows the off-hours notice when the current weekday or
     * time falls outside it; otherwise hides it.
     */
    private void checkChatTime() throws JSONException{
        // Missing keys fall back to defaults: every day enabled, 00:00 to 00:00, and
        // round-the-clock mode. A string that is not valid JSON throws out of this method before
        // any view is touched.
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

        // With flagChat24 true only the weekday decides, and the start and end times are ignored.
        boolean flagChat24 = true;
        if(jsonObject.has("flagChat24")) {
            flagChat24 = jsonObject.getBoolean("flagChat24");
        }

        // Monday = 0 ... Sunday = 6
        Calendar nowCal = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Monday as 2, so subtracting 2 maps Monday to 0 and
        // Saturday to 5. Sunday comes out as -1 and is moved to 6 below. Tuesday (3) gives 1.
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
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.KOREA);

                try {
                    Date toStartTime = formatter.parse(startTime);
                    // Hour and minute are not zero-padded, so 9:05 becomes "9:5".
                    // SimpleDateFormat's default lenient parsing still reads that as 09:05. All
                    // three values parse onto the same epoch day, so only the time of day is
                    // compared.
                    Date toNow = formatter.parse(nowCal.get(Calendar.HOUR_OF_DAY) + ":" + nowCal.get(Calendar.MINUTE));
                    Date toEndTime = formatter.parse(endTime);

                    long compareStart = toStartTime.getTime() - toNow.getTime();
                    long compareEnd =  toEndTime.getTime() - toNow.getTime();

                    // The chat counts as open when start <= now <= end at minute precision, so
                    // both ends are inclusive. The window is read within a single day, and a start
                    // later than the end leaves no open minute.
                    if(compareStart > 0) {
                        flagOff = true;
                    } else if(compareEnd < 0) {
                        flagOff = true;
                    }
                } catch (ParseException e) {
                    // A malformed time string is only logged. flagOff stays false, so the chat is
                    // treated as open.
                    e.printStackTrace();
                }
            }
        } else {
            flagOff = true;
        }

        TextView textView = (TextView) findViewById(R.id.textOff);

        if(flagOff) {
            String str_result = "상담시간 : ";

            // Gives the first and last enabled days, counted Monday-first.
            int startIndex = arrayList.indexOf(true);
            int endIndex = arrayList.lastIndexOf(true);

            // true when the enabled days form one continuous range
            boolean flagLi = true;
            // Only days strictly between the two ends need checking, since both ends are true by
            // construction. With Mon, Tue and Wed enabled this yields "월~수요일 "; with Mon and Wed
            // it yields "월/수요일 ".
            for(int i = startIndex; i < endIndex; i++) {
                if(!arrayList.get(i)) {
                    flagLi = false;
                    break;
                }
            }

            if(flagLi) {
                str_result += arrayListWeek.get(startIndex) + "~" + arrayListWeek.get(endIndex) + "요일 ";
            } else {
                for(int i = 0; i < arrayList.size(); i++) {
                    if(arrayList.get(i)) {
                        str_result += arrayListWeek.get(i);
                        str_result += "/";
                    }
                }

                // Drops the trailing "/" left by the loop above.
                str_result = str_result.substring(0, str_result.length() - 1);
                str_result += "요일 ";
            }

            // The notice is shown only while the chat is closed. In round-the-clock mode it still
            // lists the enabled days before the all-day text.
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
     * Loads the next batch of older messages from the local database, starting below the smallest
     * message number already held, and prepends them to the list.
     */
    private void addPreviousData() throws JSONException {
        CustomSQLiteOpenHelper openHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = openHelper.getReadableDatabase();
        JSONArray jsonArray = openHelper.CF_getMessageList(db, chatNo, data_message.CF_getMinMsgNo(), true);
        // The helper is closed right after the query. The rows are already held in jsonArray, so
        // the loop below does not touch the database.
        openHelper.close();
        if(jsonArray.length() > 0) {
            // Walks the batch from its last element to its first and inserts each at the front.
            // The batch ends up above the existing rows in its original order. Each step reads
            // index 0 because that is where the row just added sits.
            for(int i = jsonArray.length() - 1; i >= 0; i--) {
                data_message.CF_addFirstDataFromSQLite(jsonArray.getJSONObject(i));
                // data_message and adapter_message must stay in step: every row added to one is
                // added to the other at the same position.
                adapter_message.CF_addFirstData(data_message.CF_getMessage(0), data_message.CF_getTime(0), data_message.CF_getFlagSend(0), data_message.CF_getFilePath(0), data_message.CF_getDevicePath(0), data_message.CF_getThumbPath(0), data_message.CF_getImgWidth(0),
                        data_message.CF_getImgHeight(0), data_message.CF_getReadedCount(0), data_message.CF_getFileSize(0));
            }

            adapter_message.notifyDataSetChanged();
            // Positions count from the new top. With 20 older rows inserted, the list jumps to
            // position 21, just past the inserted block, instead of resetting to the top.
            listView.setSelection(jsonArray.length() + 1);
        } else {
            // An empty batch means nothing older is stored, and clearing the flag marks that there
            // is nothing more to load.
            flagHasMoreView = false;
        }
    }

    private void updateMessageImage(Bitmap bitmap, String filePath, int position, boolean flagSend, View view) {
        CustomPhotoView photoView;
        if(flagSend) {
            photoView = (CustomPhotoView) view.findViewById(R.id.list_view_item_message_imageView_send);
        } else {
            photoView = (CustomPhotoView) view.findViewById(R.id.list_view_item_message_imageView_receive);
        }
        photoView.setVisibility(View.VISIBLE);
        if(bitmap != null) {
            // Only a delivered bitmap removes the path from the shared download list. Without one,
            // the view draws from the path alone and the entry stays.
            EnvConfig.arrayListDownLoadString.remove(filePath);
            photoView.CF_drawThumb(filePath, bitmap);
        } else {
            photoView.CF_drawThumb(filePath);
        }
    }

    private void updateProgress(int progress, boolean flagSend, View view) {
        ProgressBar progressBar;
        if(flagSend) {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_send);
        } else {
            progressBar = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_receive);
        }
        progressBar.setProgress(progress);
    }

    private void updateVideoDownloadSize(boolean flagSend, long size, View view) {
        TextView textSize;
        if(flagSend) {
            textSize = (TextView) view.findViewById(R.id.list_view_item_message_uploadSize);
        } else {
            textSize = (TextView) view.findViewById(R.id.list_view_item_message_downSize);
        }
        textSize.setText(CommonFunction.CF_readableFileSize(size));
    }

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
            // Only the receive side resets its size label when loading starts; the send side keeps
            // showing the upload size.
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
                    // When loading ends, the size label is replaced with the media duration. If
                    // reading it fails, the previous text stays.
                    textSize.setText(CommonFunction.CF_getMediaDuration(filePath));
                } catch (Exception e) {
                }
            }
        }
    }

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
        // Any value below 100 counts as in progress. At 100 or above, the bar is hidden and the
        // play icon is shown.
        if(progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            imagePlay.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            imagePlay.setVisibility(View.VISIBLE);
            imagePlay.setImageResource(R.drawable.ic_play_circle);
        }
    }

    private void setBottomUI() {
        ImageButton addMedia = (ImageButton) findViewById(R.id.activity_chatRoom_addMedia);
        addMedia.setTag(false);
        addMedia.setOnClickListener(onClickListener_media);

        editText = (EditText) findViewById(R.id.activity_chatRoom_editTextReply);
        // Input is capped at 1000 characters, and EmojiFilter also runs on every edit.
        InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(1000), new EmojiFilter() };
        editText.setFilters(filters);

        Button btnSend = (Button) findViewById(R.id.activity_chatRoom_btnReply);
        btnSend.setOnClickListener(onClickListener_send);

        // Returning false leaves the touch to the EditText's own handling, so focus and cursor
        // placement still work.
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
                Button btn = (Button) findViewById(R.id.activity_chatRoom_btnReply);
                // Any character, whitespace included, enables sending, and clearing the field
                // disables it again.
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
                if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivityGalleryForPhoto();
                } else {
                    // Request codes are distinct per action so their results can be told apart: 98
                    // gallery photo, 99 gallery video, 96 camera photo, 97 camera video, 95 write
                    // storage.
                    requestREAD_EXTERNAL_STORAGE_Permission(getResources().getString(R.string.dlg_p_r_storage_denied), 98);
                }
            }
        });

        addVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivityGalleryForVideo();
                } else {
                    requestREAD_EXTERNAL_STORAGE_Permission(getResources().getString(R.string.dlg_p_r_storage_denied_2), 99);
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
                // getCount() is 0 on an empty list, and clamping keeps the selection at 0 instead
                // of -1.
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

    private void requestREAD_EXTERNAL_STORAGE_Permission(String strMsg, int requestCode) {
        // There are three paths. If the platform asks for a rationale, the user declined earlier
        // and is asked again directly. Otherwise, if the stored flag records an earlier request,
        // the system dialog would not appear, so a custom dialog points to app settings. Otherwise
        // this is the first request: the flag is set and the system dialog is shown.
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
                        // A canceled dismissal, including Back, does nothing; any other dismissal
                        // opens app settings.
                        if (!((CustomDialog) dialogInterface).CF_getCanceled()) {
                            try {
                                // getCurrentFocus() returns null when nothing has focus. The catch
                                // keeps that from blocking the move to settings.
                                CommonFunction.CF_closeVirtualKeyboard(Activity_ChatRoom.this, Activity_ChatRoom.this.getWindow().getCurrentFocus().getApplicationWindowToken());
                            } catch (Exception e) {
                            }
                            startAppSettingActivity();
                        }
                    }
                });
            } else {
                SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);
                // The first request asks for read and write storage together; later retries ask
                // only for read.
                ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    private void requestWRITE_EXTERNAL_STORAGE_Permission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Activity_ChatRoom.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 95);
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
                ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 95);
            }
        }
    }

    private void requestCamera_Permission(String strMsg, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Activity_ChatRoom.this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.CAMERA}, requestCode);
        } else {
            // Camera requests keep their own stored flag, separate from the storage one.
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
                // The first camera request also asks for both storage permissions in the same
                // system dialog.
                ActivityCompat.requestPermissions(Activity_ChatRoom.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
            }
        }
    }

    private void showCameraApp() {
        changeAddMediaUIState();
        ArrayList<String> arrayList = new ArrayList<>();
        ArrayList<Integer> arrayListTextColor = new ArrayList<>();
        ArrayList<Integer> arrayListBackground = new ArrayList<>();

        // The three lists are parallel: index 0 is photo and index 1 is video in all of them. The
        // selected index checked below relies on that order.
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
                            requestCamera_Permission(getResources().getString(R.string.dlg_p_camera_denied), 96);
                        }
                    } else if (nSelectedIndex == 1) {
                        if(CommonFunction.CF_checkPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
                            recordVideo();
                        } else {
                            requestCamera_Permission(getResources().getString(R.string.dlg_p_camera_denied_2), 97);
                        }
                    }
                }
            }
        });
    }

    private void recordVideo() {
        Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // When no app handles the intent, nothing happens and no feedback is given.
        if (takeVideo.resolveActivity(getPackageManager()) != null) {
            final Uri outputFileUri = createTakeVideoFile();
            // The capture app writes to a URI supplied by this app, so read and write access is
            // granted explicitly to the resolved package as well as through the intent flags.
            grantUriPermission(takeVideo.resolveActivity(getPackageManager()).getPackageName(), outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takeVideo.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takeVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takeVideo.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // 20971520 bytes is 20 × 1024 × 1024, a 20 MiB cap.
            takeVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20971520L);
            // Request code 1 marks a recorded video and 2 a taken picture.
            startActivityForResult(takeVideo, 1);
        }
    }

    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            final Uri outputFileUri = createCaptureFile();
            grantUriPermission(takePictureIntent.resolveActivity(getPackageManager()).getPackageName(), outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20971520L);
            startActivityForResult(takePictureIntent, 2);
        }

    }

}
