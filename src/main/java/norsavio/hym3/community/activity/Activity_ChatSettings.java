/*
 * Edits the user's chat settings: whether chat is on, an all-day switch or a start/end time range,
 * the active weekdays, and (on API 23+) the draw-over-other-apps permission. On resume it asks the
 * server once for the stored settings; the reply comes back through the WeakReferenceHandler to
 * handleMessage, which fills the controls via setConfigData. The Save button validates input and
 * then takes one of three routes: send an OFF message over the bound chat service (the screen
 * closes when processOfCode sees OFF_OK), finish at once, or post the settings to the server and,
 * on success, save them locally before finishing. Picked times live as hour/minute tags on the two
 * time TextViews, and validation reads those tags rather than the text. Weekdays travel as a 7-bit
 * mask with Sunday = 1 up to Saturday = 64.
 */
package norsavio.hym3.community.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.control.CustomDaySelector;
import norsavio.hym3.community.control.CustomOnOffView_Iphone;
import norsavio.hym3.community.dialog.CustomTimePickerDialog;
import norsavio.hym3.community.event.OnChangedCheckedStateEventListener;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ChatSettings extends Activity_ForChatting implements WeakReferenceHandler.ObjectHandlerMessage {

    //region 전역변수 선언
    private final int HANDLERJOB_GET_CONFIG = 0;
    /**
     * Each request hands one success code and one error code to HttpConnection.getHttpData, and
     * handleMessage switches on the same values, so all four must stay distinct.
     */
    private final int HANDLERJOB_ERROR_GET_CONFIG = 1;
    private final int HANDLERJOB_SET_CONFIG = 2;
    private final int HANDLERJOB_ERROR_SET_CONFIG = 3;

    /**
     * onActivityResult matches this code to know the user is back from the system overlay
     * permission screen.
     */
    private final int REQUEST_ACTIVITY_SETTING_OVERLAY = 99;

    /**
     * Created in setInit and passed to both requests, so server replies reach handleMessage.
     */
    private WeakReferenceHandler handler;
    /**
     * Set to true when either request starts; onResume loads settings only while it is false, so
     * coming back from the overlay settings screen does not reload and overwrite the user's edits.
     */
    private boolean flagReqData;

    /**
     * Stays as laid out until setConfigData makes it visible after the server settings arrive.
     */
    private LinearLayout linConfig;
    private CustomOnOffView_Iphone onOffChatUse;
    /**
     * Shown while the chat toggle is on, hidden while it is off.
     */
    private LinearLayout linChatUse;
    /**
     * Holds the start/end time rows and is hidden while the all-day toggle is on, because a range
     * only matters when chat is limited.
     */
    private LinearLayout linChatTime;
    /**
     * Day mask bits: 1 Sun, 2 Mon, 4 Tue, 8 Wed, 16 Thu, 32 Fri, 64 Sat; the same layout is used
     * when sending, loading and saving locally.
     */
    private CustomDaySelector daySelector;
    private CustomOnOffView_Iphone onOffChatTime;
    /**
     * Both time TextViews carry the hour and minute as Integer tags under R.string.tag_hour and
     * R.string.tag_minute; checkUserInput and the pickers read those tags.
     */
    private TextView textStartTime;
    private TextView textEndTime;

    /**
     * Mirrors Settings.canDrawOverlays rather than the user's last tap.
     */
    private CustomOnOffView_Iphone onOffOverlay;
    private LinearLayout linOverlay;
    //endregion

    //region Init, UIControl, ProcessHandle
    @Override
    public void handleMessage(Message msg) {
        // The progress dialog is dismissed first, whatever the outcome. On success, msg.obj is the
        // reply body as a string and is parsed as JSON; on error it is the message to show.
        try {
            dismissProgressDialog();
            switch (msg.what) {


                case HANDLERJOB_GET_CONFIG: {
                    JSONObject obj = new JSONObject((String) msg.obj);
                    setResultOfRequestSettingsInfo(obj);
                    break;
                }

                case HANDLERJOB_ERROR_GET_CONFIG: {
                    String strMsg = (String) msg.obj;
                    // Load failures pass true and save failures pass false, the same split the
                    // catch below uses.
                    showDlgOfHttpError(strMsg, true);
                    break;
                }

                case HANDLERJOB_SET_CONFIG: {
                    JSONObject obj = new JSONObject((String) msg.obj);
                    setResultOfSubmitConfig(obj);
                    break;
                }

                case HANDLERJOB_ERROR_SET_CONFIG: {
                    String strMsg = (String) msg.obj;
                    showDlgOfHttpError(strMsg, false);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable reply is handled as the request's failure.
            showDlgOfHttpError("서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요..", msg.what == HANDLERJOB_GET_CONFIG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once any request has started, later resumes skip the reload.
        if (!flagReqData) {
            try {
                requestSettingsInfo();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setInit() {
        setContentView(R.layout.activity_chat_settings);

        // Reset here so the first onResume fetches the server settings.
        flagReqData = false;

        handler = new WeakReferenceHandler(this);
    }

    @Override
    public void setUIControl() {
        setTitleUI();

        linConfig = (LinearLayout) findViewById(R.id.layoutChatSetting);
        // These setup calls assign linChatUse and onOffChatUse, so they must run before the
        // preference check below uses those fields.
        setChattingOnOffUI();
        setChattingTimeUI();

        setOverlayUI();

        daySelector = (CustomDaySelector) findViewById(R.id.daySelector);

        // The chat toggle's starting state comes from the local preference, not from the server
        // reply. It is set without animation, and the section's visibility is matched to it.
        if (SharedPreferencesFunc.getFlagChatOn(getApplicationContext())) {
            linChatUse.setVisibility(View.VISIBLE);
            onOffChatUse.CF_setOnOffNoAnim(true);
        } else {
            linChatUse.setVisibility(View.GONE);
            onOffChatUse.CF_setOnOffNoAnim(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On API 23+ the toggle is set to the permission state the system now reports, whatever
        // the user chose on that screen.
        if (requestCode == REQUEST_ACTIVITY_SETTING_OVERLAY) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    onOffOverlay.CF_setOnOff(true, false);
                } else {
                    onOffOverlay.CF_setOnOff(false, false);
                }
            }
        }
    }
    //endregion

    //region setUIControl
    private void setTitleUI() {
        ((TextView) findViewById(R.id.textTitle)).setText(getResources().getString(R.string.title_chat_setting));
        // The title bar's right button is the Save action.
        Button button = (Button) findViewById(R.id.btnRight);
        button.setText(getResources().getString(R.string.btn_save));
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes after validation: chat on locally but toggle now off sends OFF and waits
                // for OFF_OK in processOfCode; chat off locally and toggle still off has nothing
                // to save and closes with RESULT_OK; every remaining case has the toggle on and
                // posts the settings to the server.
                if (checkUserInput()) {
                    if (SharedPreferencesFunc.getFlagChatOn(getApplicationContext()) && !onOffChatUse.CF_getFlagIsOn()) {
                        try {
                            offChat();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (!SharedPreferencesFunc.getFlagChatOn(getApplicationContext()) && !onOffChatUse.CF_getFlagIsOn()) {
                        setResult(RESULT_OK);
                        Activity_ChatSettings.this.finish();
                    } else {
                        try {
                            requestSubmitConfig();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void setChattingOnOffUI() {
        linChatUse = (LinearLayout) findViewById(R.id.layoutChatUse);
        onOffChatUse = (CustomOnOffView_Iphone) findViewById(R.id.onOffUseChatting);
        onOffChatUse.CE_setONChangedCheckedStateEventListener(new OnChangedCheckedStateEventListener() {
            @Override
            public void onCheck(boolean isOn) {
                // Shows the detailed settings only while chat is enabled.
                if (isOn) {
                    linChatUse.setVisibility(View.VISIBLE);
                } else {
                    linChatUse.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setChattingTimeUI() {
        linChatTime = (LinearLayout) findViewById(R.id.layoutChatTime);
        textStartTime = (TextView) findViewById(R.id.textStartTime);
        textEndTime = (TextView) findViewById(R.id.textEndTime);

        onOffChatTime = (CustomOnOffView_Iphone) findViewById(R.id.onOffUseChatting24);
        onOffChatTime.CE_setONChangedCheckedStateEventListener(new OnChangedCheckedStateEventListener() {
            @Override
            public void onCheck(boolean isOn) {
                // Inverted: all-day on hides the time range.
                if (isOn) {
                    linChatTime.setVisibility(View.GONE);
                } else {
                    linChatTime.setVisibility(View.VISIBLE);
                }
            }
        });

        RelativeLayout layoutStartTime = (RelativeLayout) findViewById(R.id.layoutStartTime);
        RelativeLayout layoutEndTime = (RelativeLayout) findViewById(R.id.layoutEndTime);

        layoutStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to 00:00 when no tag has been set yet, for example if the user taps
                // before the server times have loaded.
                int hour = 0, minute = 0;

                if (textStartTime.getTag(R.string.tag_hour) != null && textStartTime.getTag(R.string.tag_minute) != null) {
                    hour = (int) textStartTime.getTag(R.string.tag_hour);
                    minute = (int) textStartTime.getTag(R.string.tag_minute);
                }

                // Only API level 24 exactly uses the custom picker; the time is set after show().
                // Every other level uses the platform TimePickerDialog with a Holo light theme and
                // 24-hour mode (the final true).
                if (Build.VERSION.SDK_INT == 24) {
                    CustomTimePickerDialog dialog = new CustomTimePickerDialog(Activity_ChatSettings.this);
                    dialog.show();
                    dialog.CF_setTime(hour, minute);
                    dialog.CE_setOnTimeSetEventListener(new CustomTimePickerDialog.OnTimeSetEventListener() {
                        @Override
                        public void onTimeSet(int h, int m) {
                            // Zero-padded HH:mm, e.g. h=9, m=5 gives "09:05", the same shape
                            // setConfigData splits on ':'. Text and tags are updated together so
                            // that validation sees the same value the user sees.
                            String strTime = String.format("%02d", h) + ":" + String.format("%02d", m);
                            textStartTime.setText(strTime);
                            textStartTime.setTag(R.string.tag_hour, h);
                            textStartTime.setTag(R.string.tag_minute, m);
                        }
                    });
                } else {
                    TimePickerDialog dialog = new TimePickerDialog(Activity_ChatSettings.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int h, int m) {
                            String strTime = String.format("%02d", h) + ":" + String.format("%02d", m);
                            textStartTime.setText(strTime);
                            textStartTime.setTag(R.string.tag_hour, h);
                            textStartTime.setTag(R.string.tag_minute, m);
                        }
                    }, hour, minute, true);

                    // Makes the dialog window's own background transparent so only the themed
                    // dialog content is drawn.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
            }
        });

        // Same flow as the start-time row, writing to textEndTime instead.
        layoutEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0, minute = 0;

                if (textEndTime.getTag(R.string.tag_hour) != null && textEndTime.getTag(R.string.tag_minute) != null) {
                    hour = (int) textEndTime.getTag(R.string.tag_hour);
                    minute = (int) textEndTime.getTag(R.string.tag_minute);
                }

                if (Build.VERSION.SDK_INT == 24) {
                    CustomTimePickerDialog dialog = new CustomTimePickerDialog(Activity_ChatSettings.this);
                    dialog.show();
                    dialog.CF_setTime(hour, minute);
                    dialog.CE_setOnTimeSetEventListener(new CustomTimePickerDialog.OnTimeSetEventListener() {
                        @Override
                        public void onTimeSet(int h, int m) {
                            String strTime = String.format("%02d", h) + ":" + String.format("%02d", m);
                            textEndTime.setText(strTime);
                            textEndTime.setTag(R.string.tag_hour, h);
                            textEndTime.setTag(R.string.tag_minute, m);
                        }
                    });
                } else {
                    TimePickerDialog dialog = new TimePickerDialog(Activity_ChatSettings.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int h, int m) {
                            String strTime = String.format("%02d", h) + ":" + String.format("%02d", m);
                            textEndTime.setText(strTime);
                            textEndTime.setTag(R.string.tag_hour, h);
                            textEndTime.setTag(R.string.tag_minute, m);
                        }
                    }, hour, minute, true);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }
            }
        });
    }

    private void setOverlayUI() {
        linOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
        onOffOverlay = (CustomOnOffView_Iphone) findViewById(R.id.onOffOverlay);

        // Any change of the toggle opens the system permission screen; the real result is applied
        // in onActivityResult.
        onOffOverlay.CE_setONChangedCheckedStateEventListener(new OnChangedCheckedStateEventListener() {
            @Override
            public void onCheck(boolean isOn) {
                startSettingOverlayActivity();
            }
        });

        // Overlay permission is granted at runtime from API 23 (Settings.canDrawOverlays); on
        // lower levels the row is hidden.
        if (Build.VERSION.SDK_INT >= 23) {
            linOverlay.setVisibility(View.VISIBLE);

            if (Settings.canDrawOverlays(getApplicationContext())) {
                onOffOverlay.CF_setOnOffNoAnim(true, false);
            } else {
                onOffOverlay.CF_setOnOffNoAnim(false, false);
            }
        } else {
            linOverlay.setVisibility(View.GONE);
        }
    }
    //endregion

    //region 프로세싱
    //region 서버요청

    /*
    * 서버에 채팅 설정 저장을 요청한다.
    * 성공 시 setResultOfSubmitConfig으로....
    * 실패시 에러 메시지팝업
    * */
    private void requestSubmitConfig() throws JSONException {
        // Marks data as requested, which also stops later resumes from reloading settings.
        flagReqData = true;
        showProgressDialog();

        JSONObject obj = new JSONObject();
        obj.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        obj.put("flagChat24", onOffChatTime.CF_getFlagIsOn());
        obj.put("start_time", textStartTime.getText().toString());
        obj.put("end_time", textEndTime.getText().toString());
        // The mask is split into one boolean per day; e.g. mask 11 (1+2+8) sends sun_on, mon_on
        // and wed_on as true and the rest as false.
        obj.put("mon_on", (daySelector.CF_getDaySelectedBitValue() & 2) == 2);
        obj.put("tue_on", (daySelector.CF_getDaySelectedBitValue() & 4) == 4);
        obj.put("wed_on", (daySelector.CF_getDaySelectedBitValue() & 8) == 8);
        obj.put("thu_on", (daySelector.CF_getDaySelectedBitValue() & 16) == 16);
        obj.put("fri_on", (daySelector.CF_getDaySelectedBitValue() & 32) == 32);
        obj.put("sat_on", (daySelector.CF_getDaySelectedBitValue() & 64) == 64);
        obj.put("sun_on", (daySelector.CF_getDaySelectedBitValue() & 1) == 1);

        StringBuffer sb = new StringBuffer();
        try {
            // The body is "&data=" followed by the URL-encoded JSON. UTF-8 is a charset every Java
            // platform must support, so the catch is not expected to run.
            sb.append("&").append("data").append("=").append(URLEncoder.encode(obj.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The reply returns to handleMessage as HANDLERJOB_SET_CONFIG or
        // HANDLERJOB_ERROR_SET_CONFIG.
        HttpConnection.getHttpData(HttpUrlList.url_set_config, sb, handler,
                HANDLERJOB_SET_CONFIG, HANDLERJOB_ERROR_SET_CONFIG);
    }

    /*
    * 서버환경설정 요청 -  성공 시 설정값을 세팅/ 실패 시 메시지팝업
    * */
    private void requestSettingsInfo() throws JSONException {
        flagReqData = true;
        showProgressDialog();

        JSONObject obj = new JSONObject();
        // Only the member number is sent; the server answers with the stored settings under
        // "data".
        obj.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));

        StringBuffer sb = new StringBuffer();
        try {
            sb.append("&").append("data").append("=").append(URLEncoder.encode(obj.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The reply returns to handleMessage as HANDLERJOB_GET_CONFIG or
        // HANDLERJOB_ERROR_GET_CONFIG.
        HttpConnection.getHttpData(HttpUrlList.url_get_config, sb, handler,
                HANDLERJOB_GET_CONFIG, HANDLERJOB_ERROR_GET_CONFIG);
    }
    //endregion

    //region 결과 파싱 & 세팅
    /*
    * 설정 저장 요청의 결과 - 성공 시 화면을 닫아준다.
    * */
    private void setResultOfSubmitConfig(JSONObject obj) throws JSONException {
        // Expects {"flagOk": bool, "errorMsg": optional}. If flagOk is missing, nothing happens
        // and the screen stays open with the progress dialog already dismissed.
        if (obj.has("flagOk")) {
            if (!obj.getBoolean("flagOk")) {
                if (obj.has("errorMsg")) {
                    CommonFunction.CF_showCustomAlertDialog(this, obj.getString("errorMsg"));
                }
            } else {
                // The submit path is reached only with the chat toggle on, so this records that
                // chat is enabled; turning chat off goes through offChat instead.
                if (onOffChatUse.CF_getFlagIsOn()) {
                    SharedPreferencesFunc.setFlagChatOn(getApplicationContext(), true);
                }

                // The local copy is written before finish() so callers reading preferences
                // afterwards see the new times.
                saveChatTimeInfo();

                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /*
    * 서버 환경설정요청의 결과 파싱-세팅해준다.
    * */
    private void setResultOfRequestSettingsInfo(JSONObject obj) throws JSONException {
        if (obj.has("flagOk")) {
            if (!obj.getBoolean("flagOk")) {
                if (obj.has("errorMsg")) {
                    CommonFunction.CF_showCustomAlertDialog(this, obj.getString("errorMsg"));
                }
            } else {
                // Only the nested "data" object carries the settings fields.
                if (obj.has("data")) {
                    setConfigData(obj.getJSONObject("data"));
                }
            }
        }
    }

    private void setConfigData(JSONObject obj) throws JSONException {
        // getBoolean and getString throw JSONException when a key is missing; handleMessage
        // catches that and shows the connection-error dialog.
        linConfig.setVisibility(View.VISIBLE);
        if (obj.getBoolean("flagChat24")) {
            linChatTime.setVisibility(View.GONE);
            onOffChatTime.CF_setOnOffNoAnim(true);
        } else {
            linChatTime.setVisibility(View.VISIBLE);
            onOffChatTime.CF_setOnOffNoAnim(false);
        }

        String startTime = obj.getString("start_time");
        String endTime = obj.getString("end_time");

        // An empty time leaves the text and tags as they were. "07:30" sets the text plus tags 7
        // and 30. "7:30:00" splits into 3 parts, so the text shows but the tags are not set, and
        // validation then treats the time as missing unless a tag already exists.
        if (!TextUtils.isEmpty(startTime)) {
            textStartTime.setText(startTime);

            String[] arr = startTime.split(":");
            if (arr.length == 2) {
                try {
                    int hour = Integer.parseInt(arr[0]);
                    int minute = Integer.parseInt(arr[1]);

                    textStartTime.setTag(R.string.tag_hour, hour);
                    textStartTime.setTag(R.string.tag_minute, minute);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!TextUtils.isEmpty(endTime)) {
            textEndTime.setText(endTime);

            String[] arr = endTime.split(":");
            if (arr.length == 2) {
                try {
                    int hour = Integer.parseInt(arr[0]);
                    int minute = Integer.parseInt(arr[1]);

                    textEndTime.setTag(R.string.tag_hour, hour);
                    textEndTime.setTag(R.string.tag_minute, minute);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean isMon = obj.getBoolean("mon_on");
        boolean isTue = obj.getBoolean("tue_on");
        boolean isWed = obj.getBoolean("wed_on");
        boolean isThur = obj.getBoolean("thu_on");
        boolean isFri = obj.getBoolean("fri_on");
        boolean isSat = obj.getBoolean("sat_on");
        boolean isSun = obj.getBoolean("sun_on");

        // Rebuilds the mask from the booleans; e.g. only Sunday and Saturday on gives 1 + 64 = 65.
        int dayBitValue = 0;
        dayBitValue = isSun ? dayBitValue + 1 : dayBitValue;
        dayBitValue = isMon ? dayBitValue + 2 : dayBitValue;
        dayBitValue = isTue ? dayBitValue + 4 : dayBitValue;
        dayBitValue = isWed ? dayBitValue + 8 : dayBitValue;
        dayBitValue = isThur ? dayBitValue + 16 : dayBitValue;
        dayBitValue = isFri ? dayBitValue + 32 : dayBitValue;
        dayBitValue = isSat ? dayBitValue + 64 : dayBitValue;

        daySelector.CF_setDaySelected(dayBitValue);
    }
    //endregion

    //region BtnEvent

    /*
    * 채팅오프
    * */
    private void offChat() throws JSONException {
        // Sends only while the chat service is bound and non-null. The JSON is followed by the
        // "<EOF>" marker, and the screen closes when the OFF_OK reply reaches processOfCode.
        if (flagBindService && service != null) {
            JSONObject obj = new JSONObject();
            obj.put("code", "OFF");
            obj.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
            service.CF_sendMsg(obj.toString() + "<EOF>", 0L);
        }
    }

    /*
    * 오버레이설정 화면
    * */
    private void startSettingOverlayActivity() {
        // Opens the system overlay permission page for this app's package; the outcome is read in
        // onActivityResult.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_ACTIVITY_SETTING_OVERLAY);
    }
    //endregion

    //region etc
    private boolean checkInputTime(Integer h1, Integer m1, Integer h2, Integer m2) {
        // A null appears when a time was never picked or loaded, and counts as invalid.
        if (h1 == null || m1 == null || h2 == null || m2 == null) {
            return false;
        }

        // Converts to minutes since midnight: 09:30 becomes 570 and 18:00 becomes 1080, which
        // passes since 570 < 1080. Equal times fail unless both are 00:00, and overnight ranges
        // such as 22:00–02:00 (1320 vs 120) fail.
        int startTime = (h1 * 60) + m1;
        int endTime = (h2 * 60) + m2;

        if (startTime < endTime || (startTime == 0 && endTime == 0)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkUserInput() {
        // With chat off, the input is always accepted and nothing else is checked.
        if (onOffChatUse.CF_getFlagIsOn()) {                                //채팅기능이 사용일때
            if (!onOffChatTime.CF_getFlagIsOn()) {                          //사용시간이 24시간 사용이 아닐때
                boolean flagValidTime = checkInputTime((Integer) textStartTime.getTag(R.string.tag_hour),
                        (Integer) textStartTime.getTag(R.string.tag_minute),
                        (Integer) textEndTime.getTag(R.string.tag_hour),
                        (Integer) textEndTime.getTag(R.string.tag_minute));

                if (!flagValidTime) {                                       //시작시간이 종료시간보다 늦거나 시간이 없을때
                    CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_error_chatting_time));
                    return false;
                }
            } else {                                                        //24시간 사용일때
                // The day check applies only in all-day mode; in time-range mode an empty day mask
                // is accepted.
                if (daySelector.CF_getDaySelectedBitValue() == 0) {         //요일이 하나도 선택되지 않았을 때
                    CommonFunction.CF_showCustomAlertDialog(this, getResources().getString(R.string.dlg_error_no_selecte_day));
                    return false;
                }
            }
        }

        return true;
    }

    private void saveChatTimeInfo() throws JSONException {                              //시간 정보를 로컬에 저장
        JSONObject obj = new JSONObject();
        // flagChat24 is forced true when both time texts match, e.g. "00:00" to "00:00", the one
        // equal pair checkInputTime accepts; otherwise it follows the all-day toggle.
        obj.put("flagChat24", textStartTime.getText().equals(textEndTime.getText()) ? true : onOffChatTime.CF_getFlagIsOn());
        obj.put("start_time", textStartTime.getText().toString());
        obj.put("end_time", textEndTime.getText().toString());
        obj.put("mon_on", (daySelector.CF_getDaySelectedBitValue() & 2) == 2);
        obj.put("tue_on", (daySelector.CF_getDaySelectedBitValue() & 4) == 4);
        obj.put("wed_on", (daySelector.CF_getDaySelectedBitValue() & 8) == 8);
        obj.put("thu_on", (daySelector.CF_getDaySelectedBitValue() & 16) == 16);
        obj.put("fri_on", (daySelector.CF_getDaySelectedBitValue() & 32) == 32);
        obj.put("sat_on", (daySelector.CF_getDaySelectedBitValue() & 64) == 64);
        obj.put("sun_on", (daySelector.CF_getDaySelectedBitValue() & 1) == 1);

        // The whole time setup is stored as one JSON string in preferences.
        SharedPreferencesFunc.setJsonStrChatTime(getApplicationContext(), obj.toString());
    }

    /**
     * Builds the chat notification channel with the given importance. NotificationChannel exists
     * only from API 26, so any caller must check the SDK level first.
     */
    private void reCreateNotificationChattingChannel(int importance) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                getResources().getString(R.string.noti_channel_chat_id),
                getResources().getString(R.string.noti_channel_chat_name),
                importance);

        channel.setDescription(getResources().getString(R.string.noti_channel_chat_name));
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // Values alternate between off and on durations in milliseconds: wait 500, vibrate 100,
        // wait 500, vibrate 100.
        channel.setVibrationPattern(new long[]{500, 100, 500, 100});
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(channel);
    }
    //endregion

    //endregion

    //region ForChatting 오버라이딩 메소드
    @Override
    protected void processOfCode(JSONObject obj, boolean flagMyMsg) throws JSONException {
        // The parent's shared chat handling runs first, for every code.
        super.processOfCode(obj, flagMyMsg);

        if (obj.has("code")) {
            // On OFF_OK, chat is marked off locally, the receiver is unregistered, the socket is
            // closed, the service is unbound and the screen finishes with RESULT_OK.
            if (obj.getString("code").equals("OFF_OK")) {                                               //오프 성공일 때

                SharedPreferencesFunc.setFlagChatOn(getApplicationContext(), false);

                if (flagForChatting) {
                    try {
                        // unregisterReceiver throws if the receiver is not registered, so the
                        // exception is swallowed.
                        unregisterReceiver(receiver);
                    } catch (Exception e) {
                    }
                }

                if (flagForChatting) {
                    try {
                        service.CF_closeSocket();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (flagBindService) {
                        // The flag is cleared before unbinding so other code stops treating the
                        // service as bound.
                        flagBindService = false;

                        try {
                            unbindService(connection);
                        } catch (Exception e) {
                        }
                    }
                }

                setResult(RESULT_OK);
                this.finish();
            }
        }
    }
    //endregion
}
