/*
 * Shows the signed-in user's chat rooms from the local SQLite store and lets the user filter them
 * by name, pin or unpin them, leave them and start new chats. For admin and doctor users it also
 * shows a notice when chat is switched off or the current time is outside the saved chat hours.
 * Every change ends in CF_reSetChatListFromSQLite, which reloads the rooms, marks rooms that still
 * have unsent messages, stores them in dataChatList and pushes them to the adapter. A search
 * rebuilds only the adapter from dataChatList, so adapter positions can differ from dataChatList
 * positions, and click handlers map back through the chat number. Handlers for incoming server
 * codes reload the list on the UI thread after the base class has handled them.
 */
package norsavio.hym3.community.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.Constants;
import norsavio.hym3.community.CustomInitialKoreanSearch;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.ChatAdapter;
import norsavio.hym3.community.data.Data_ChatList;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.dialog.CustomDialog_V;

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
 * Keeps two views of the rooms: dataChatList holds every loaded room, while the adapter holds only
 * the rows on screen, which after a search are just the matching rooms.
 */
public class Activity_ChatList extends Activity_ForChatting
        implements AdapterView.OnItemClickListener {
    /**
     * Request code for the user picker; onActivityResult acts only on results that carry this
     * code.
     */
    private final int REQUESTCODE_ACTIVITY_CHOICE_USER = 99;
    /**
     * Request code passed when opening a chat room.
     */
    private final int REQUESTCODE_ACTIVITY_CHAT_ROOM = 98;

    private ListView listView;
    private ChatAdapter adapter;
    private EditText edtSearch;

    /**
     * Full room list and the source for every lookup by chat number or member numbers; setInit
     * creates it empty before the first load fills it.
     */
    private Data_ChatList dataChatList;

    /**
     * The list is reloaded on every resume, so rooms that changed while another screen was in
     * front are shown fresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 채팅 가능 상태를 확인하고 상태에 맞는 표시 문구를 보여준다.
        CF_checkSetFlagChatOn();

        // Runs after the chat state check, so the notice and the list are both current when the
        // screen appears.
        CF_reSetChatListFromSQLite();
    }

    @Override
    public void setInit() {
        // Gives dataChatList an empty holder so that later count and lookup calls never meet a
        // null field.
        setContentView(R.layout.activity_chat_list);
        dataChatList = new Data_ChatList();
    }

    @Override
    public void setUIControl() {
        setTitleUI();
        listView = findViewById(R.id.listView);
        TextView emptyView = findViewById(R.id.textEmpty);
        // The empty view takes over whenever the adapter has no rows, for example when a search
        // matches no room.
        adapter = new ChatAdapter(this, R.layout.list_chat_room);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position is an adapter position, and the adapter never has more rows than
                // dataChatList, so this guard only filters out positions past the full list.
                if (position >= 0 && position < dataChatList.CF_getDataCount()) {
                    // These values come from the adapter because the position refers to its rows;
                    // they are final so the dismiss listener can use them later.
                    final int tmp_chatNo = adapter.CF_getChatNo(position);
                    final JSONArray tmp_memberNo = adapter.CF_getReceiverNo(position);
                    String name = adapter.CF_getName(position);

                    // A fixPosTime above 0 means the room is pinned, so the first menu item offers
                    // unpinning. Otherwise it offers pinning. The room is looked up by its number,
                    // since a search leaves the adapter's positions apart from dataChatList's.
                    final boolean tmp_flagFix = dataChatList.CF_getFixPosTime(dataChatList.CF_indexOfChatNo(tmp_chatNo)) > 0;

                    // Three parallel lists with one entry per menu item (label, text colour,
                    // background); their order matters because onDismiss maps index 0 to the pin
                    // toggle and index 1 to leaving.
                    ArrayList<String> arrItems = new ArrayList<>();
                    ArrayList<Integer> itemTextColors = new ArrayList<>();
                    ArrayList<Integer> itemBackground = new ArrayList<>();

                    if (tmp_flagFix) {
                        arrItems.add("채팅방 상단 고정 해제");
                        itemTextColors.add(Color.rgb(33, 190, 255));
                        itemBackground.add(R.drawable.list_selector);
                    } else {
                        arrItems.add("채팅방 상단 고정");
                        itemTextColors.add(Color.rgb(33, 190, 255));
                        itemBackground.add(R.drawable.list_selector);
                    }

                    // Second item, at index 1, leads to the leave confirmation.
                    arrItems.add(getResources().getString(R.string.btn_out));
                    itemTextColors.add(Color.rgb(33, 190, 255));
                    itemBackground.add(R.drawable.list_selector);

                    CustomDialog_V dialog = new CustomDialog_V(Activity_ChatList.this);
                    // The dialog is shown first and only then given its settings and items.
                    dialog.show();
                    // In this mode the back key marks the dialog canceled, so onDismiss below
                    // takes no action.
                    dialog.CF_setBackKeyMode(CustomDialog_V.BackMode.CANCELED);
                    dialog.CF_setCloseBtnTextColor(Color.rgb(33, 33, 33));
                    dialog.CF_setItem(name, arrItems, itemTextColors, itemBackground);
                    // The choice is read when the dialog closes rather than on a click: a dialog
                    // that was not canceled reports the index of the chosen item.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CustomDialog_V dlg_v = (CustomDialog_V) dialog;
                            if (!dlg_v.CF_getCanceled()) {
                                int itemIdx = dlg_v.CF_getSelectedItemIndex();

                                if (itemIdx == 0) {
                                    // Passes the opposite of the current state, so a pinned room
                                    // is unpinned and an unpinned room is pinned.
                                    changeChatRoomFixPosition(tmp_chatNo, !tmp_flagFix);
                                } else if (itemIdx == 1) {
                                    showDlgOfChatRoomOut(tmp_chatNo, tmp_memberNo);
                                }
                            }
                        }
                    });

                }
                // Returning true consumes the long press, so onItemClick does not also open the
                // room; this holds even when the guard above skipped the menu.
                return true;
            }
        });

        edtSearch = findViewById(R.id.edtSearch);
        // The search key runs the same filter that onTextChanged already runs on each edit;
        // returning true consumes only the search action.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        searchChatRoom();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                return false;
            }
        });

        // Filters on every text change, so the list follows the search box as the user types or
        // deletes.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    searchChatRoom();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The picker's answer comes back to onActivityResult under
        // REQUESTCODE_ACTIVITY_CHOICE_USER.
        ImageButton btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChoiceUserActivity();
            }
        });
    }

    private void setTitleUI() {
        TextView title = findViewById(R.id.textTitle);
        title.setText(getResources().getString(R.string.title_chat));

        ImageButton btnSettings = findViewById(R.id.btnImgRight);

        // The level is lowercased before the comparison, so "Doctor" and "ADMIN" also count.
        String level = SharedPreferencesFunc.getUserLevel(getApplicationContext()).toLowerCase(Locale.getDefault());

        if (level.equals("doctor") || level.equals("admin")) {
            btnSettings.setVisibility(View.VISIBLE);
            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettingsActivity();
                }
            });
        } else {
            btnSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only the user picker's result, and only when it is RESULT_OK with data. The five
     * extras are parallel lists, one entry per picked member. The room is found, or created
     * locally first, and then opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUESTCODE_ACTIVITY_CHOICE_USER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ArrayList<Integer> arr_no = data.getExtras().getIntegerArrayList("arr_no");
                    ArrayList<String> arr_name = data.getExtras().getStringArrayList("arr_name");
                    ArrayList<String> arr_id = data.getExtras().getStringArrayList("arr_id");
                    ArrayList<String> arr_type = data.getExtras().getStringArrayList("arr_type");
                    ArrayList<String> arr_companyNo = data.getExtras().getStringArrayList("arr_companyNo");

                    // Each list is wrapped as a JSON array, because the SQLite helper and the
                    // lookups take member data in that form.
                    JSONArray member_no = new JSONArray(arr_no);
                    JSONArray companyNos = new JSONArray(arr_companyNo);
                    JSONArray ids = new JSONArray(arr_id);
                    JSONArray types = new JSONArray(arr_type);
                    JSONArray names = new JSONArray(arr_name);

                    //이미 존재하는 채팅방인지 확인한다.
                    boolean flagAlreadyHasChatRoom = checkAlreadyHasChatRoomInSQLite(member_no);

                    // A new local room is written only when no room with these members exists; the
                    // list is then reloaded so the new row can be found below.
                    if (!flagAlreadyHasChatRoom) {
                        //선택한 회원들간에 채팅방이 없다면 새로운 채팅정보를 로컬에 만든다.
                        createNewChatRoomInSqlite(companyNos, member_no, ids, types, names);

                        //채팅방 목록을 다시 가져온다.
                        CF_reSetChatListFromSQLite();
                    }

                    try {
                        //선택한 회원 no로 채팅방을 조회한다.
                        int position = dataChatList.CF_indexOfMemberNo(member_no.toString());
                        if (position < 0) {
                            //찾지 못하면 채팅방 목록을 새로 읽어 일치한 정보의 채팅방을 조회한다.
                            CF_reSetChatListFromSQLite();
                        }

                        // Looked up again because a reload may have moved rooms to new indexes.
                        position = dataChatList.CF_indexOfMemberNo(member_no.toString());
                        startChatRoomActivity(position);

                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The notice in textOff is only for admin and doctor levels: with chat switched off it shows
     * the off label, and otherwise it is hidden and checkChatTime decides whether to show the
     * hours. For any other level it is always hidden.
     */
    public void CF_checkSetFlagChatOn() {
        String level = SharedPreferencesFunc.getUserLevel(getApplicationContext()).toLowerCase(Locale.getDefault());
        boolean flagChatOn = SharedPreferencesFunc.getFlagChatOn(getApplicationContext());

        boolean isNeedReFreshChatOnMsg = false;

        if ((level.equals("admin") || level.equals("doctor")) && !flagChatOn) {
            isNeedReFreshChatOnMsg = true;
        }

        TextView textView = findViewById(R.id.textOff);
        if (isNeedReFreshChatOnMsg) {
            textView.setText(getResources().getString(R.string.label_off_chat));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);

            if (level.equals("admin") || level.equals("doctor")) {
                try {
                    checkChatTime();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the saved chat schedule as JSON, decides whether the current device time is outside
     * it, and if so shows the schedule in textOff. A missing key keeps its default: every day on,
     * 00:00 for both times, and chat open all day. Invalid JSON throws JSONException, which the
     * caller catches.
     */
    private void checkChatTime() throws JSONException {
        String jsonStrChatTime = SharedPreferencesFunc.getJsonStrChatTime(getApplicationContext());

        JSONObject jobj = new JSONObject(jsonStrChatTime);

        boolean flagMon = true;
        boolean flagTue = true;
        boolean flagWed = true;
        boolean flagThu = true;
        boolean flagFri = true;
        boolean flagSat = true;
        boolean flagSun = true;

        if (jobj.has("mon_on")) {
            flagMon = jobj.getBoolean("mon_on");
        }

        if (jobj.has("tue_on")) {
            flagTue = jobj.getBoolean("tue_on");
        }

        if (jobj.has("wed_on")) {
            flagWed = jobj.getBoolean("wed_on");
        }

        if (jobj.has("thu_on")) {
            flagThu = jobj.getBoolean("thu_on");
        }

        if (jobj.has("fri_on")) {
            flagFri = jobj.getBoolean("fri_on");
        }

        if (jobj.has("sat_on")) {
            flagSat = jobj.getBoolean("sat_on");
        }

        if (jobj.has("sun_on")) {
            flagSun = jobj.getBoolean("sun_on");
        }

        String startTime = "00:00";
        String endTime = "00:00";
        boolean flagChat24 = true;

        if (jobj.has("start_time")) {
            startTime = jobj.getString("start_time");
        }

        if (jobj.has("end_time")) {
            endTime = jobj.getString("end_time");
        }

        if (jobj.has("flagChat24")) {
            flagChat24 = jobj.getBoolean("flagChat24");
        }

        // Current date and time from the device clock in its default time zone.
        Calendar cal = Calendar.getInstance();

        // 월요일을 0, 일요일을 6으로 맞춘다.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7, so Wednesday gives 4 - 2 = 2, and Sunday
        // gives 1 - 2 = -1, which becomes 6.
        dayOfWeek -= 2;
        if (dayOfWeek == -1) dayOfWeek = 6;

        // Day labels in the same Monday-first order as arr_flagOn, so one index serves both lists.
        ArrayList<String> arr_dayOfWeek = new ArrayList<>();
        arr_dayOfWeek.add("월");
        arr_dayOfWeek.add("화");
        arr_dayOfWeek.add("수");
        arr_dayOfWeek.add("목");
        arr_dayOfWeek.add("금");
        arr_dayOfWeek.add("토");
        arr_dayOfWeek.add("일");

        ArrayList<Boolean> arr_flagOn = new ArrayList<>();
        arr_flagOn.add(flagMon);
        arr_flagOn.add(flagTue);
        arr_flagOn.add(flagWed);
        arr_flagOn.add(flagThu);
        arr_flagOn.add(flagFri);
        arr_flagOn.add(flagSat);
        arr_flagOn.add(flagSun);

        boolean flagChatOff = false;

        // A day that is switched off is off whatever the hours are, while a day with 24-hour chat
        // is never off.
        if (arr_flagOn.get(dayOfWeek)) {
            if (!flagChat24) {
                // Parsing only "HH:mm" puts all three times on the same base date, so comparing
                // their milliseconds compares the time of day alone.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.KOREA);

                Date dt_start = null;
                Date dt_end = null;
                Date dt_now = null;

                try {
                    dt_start = sdf.parse(startTime);
                    // The current time is built without zero padding, so 9:05 becomes "9:5";
                    // parsing still reads it as 09:05.
                    dt_now = sdf.parse(cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
                    dt_end = sdf.parse(endTime);

                    long diff_start = dt_start.getTime() - dt_now.getTime();
                    long diff_end = dt_end.getTime() - dt_now.getTime();

                    // Chat is off before the start or after the end, and both ends count as open.
                    // For example, with 09:00 to 18:00, 08:59 gives diff_start > 0 and is off,
                    // 18:00 gives diff_end = 0 and is on, and 18:01 is off.
                    if (diff_start > 0) {
                        flagChatOff = true;
                    } else {
                        if (diff_end < 0) {
                            flagChatOff = true;
                        }
                    }

                } catch (ParseException e) {
                    // If a time fails to parse, flagChatOff stays false and the notice stays
                    // hidden.
                    e.printStackTrace();
                }
            }
        } else {
            flagChatOff = true;
        }

        TextView textViewOff = findViewById(R.id.textOff);
        if (flagChatOff) {
            String line = "상담시간 : ";
            // First and last enabled days; both are -1 when no day is on.
            int idx_start = arr_flagOn.indexOf(true);
            int idx_end = arr_flagOn.lastIndexOf(true);

            boolean isAllOn = true;

            // Checks for a gap between the first and last enabled day. For example, Monday to
            // Friday on gives indexes 0 to 4 with no gap, shown as a range, while Monday and
            // Wednesday on has a gap and is listed day by day.
            for (int i = idx_start; i < idx_end; i++) {
                if (!arr_flagOn.get(i)) {
                    isAllOn = false;
                    break;
                }
            }

            // With no day switched on, only the hours are shown.
            if (isAllOn && idx_start >= 0) {
                line = "상담시간 : " + arr_dayOfWeek.get(idx_start) + "~" + arr_dayOfWeek.get(idx_end) + "요일 ";
            } else if (idx_start >= 0) {
                for (int i = 0; i < arr_flagOn.size(); i++) {
                    if (arr_flagOn.get(i)) {
                        line += arr_dayOfWeek.get(i);
                        line += "/";
                    }
                }
                // Drops the trailing "/" left by the loop, so "월/수/" becomes "월/수".
                line = line.substring(0, line.length() - 1);

                line += "요일 ";
            }

            // With 24-hour chat the line ends in the all-day text; otherwise it ends in the saved
            // start and end times.
            if (flagChat24) {
                line += "24시간 가능";
            } else {
                line += startTime + " ~ " + endTime;
            }


            textViewOff.setText(line);
            textViewOff.setVisibility(View.VISIBLE);

        } else {
            textViewOff.setVisibility(View.GONE);
        }
    }


    /**
     * Asks the SQLite helper whether the current user already has a room with exactly these
     * members; the helper is created and closed for this one query.
     */
    private boolean checkAlreadyHasChatRoomInSQLite(JSONArray otherMemberNo) {
        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();

        boolean flagAlreadyHasChatRoom = customSQLiteOpenHelper.CF_CheckedChatData_useMemberNo(db,
                SharedPreferencesFunc.getUserNo(getApplicationContext()), otherMemberNo, true);
        customSQLiteOpenHelper.close();

        return flagAlreadyHasChatRoom;
    }

    /**
     * Writes a local room row with chat number -1, no last message, a count of zero and the
     * current time in milliseconds. searchChatRoom keeps only rooms numbered above 0, so this row
     * never appears in search results.
     */
    private void createNewChatRoomInSqlite(JSONArray otherCompanyNo, JSONArray otherMemberNo,
                                           JSONArray otherId, JSONArray otherMemberType, JSONArray otherMemberName) {
        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();

        int chatNo = -1;
        int myNo = SharedPreferencesFunc.getUserNo(getApplicationContext());
        String txtMsg = "";
        String lastMsgDateTime = "";
        int msgCount = 0;
        long time = Calendar.getInstance().getTimeInMillis();

        customSQLiteOpenHelper.CF_insertChatData(db, chatNo, myNo, txtMsg, lastMsgDateTime, msgCount,
                time, otherMemberNo, otherId, otherMemberType, otherMemberName, true);
        customSQLiteOpenHelper.close();
    }

    /**
     * Rebuilds the adapter rows from dataChatList, keeping rooms whose member name matches the
     * trimmed search text and whose chat number is above 0. dataChatList itself is not changed, so
     * clearing the search can restore the rows without a database read.
     */
    public void searchChatRoom() throws JSONException {
        ArrayList<String> arr_name = new ArrayList<>();
        ArrayList<String> arr_memberType = new ArrayList<>();
        ArrayList<String> arr_text = new ArrayList<>();
        ArrayList<String> arr_time = new ArrayList<>();
        ArrayList<Integer> arr_unidentifiedCount = new ArrayList<>();
        ArrayList<Integer> arr_chatNo = new ArrayList<>();
        ArrayList<JSONArray> arr_memberNo = new ArrayList<>();
        ArrayList<Boolean> arr_flagHasReSend = new ArrayList<>();
        ArrayList<Long> arr_fixPosTime = new ArrayList<>();

        // All nine lists grow in step, so entry n in each list describes the same room and becomes
        // adapter row n.
        for (int i = 0; i < dataChatList.CF_getDataCount(); i++) {
            if (CustomInitialKoreanSearch.matchString(dataChatList.CF_getMemberName(i), edtSearch.getText().toString().trim(), true)) {
                if (dataChatList.CF_getChatNo(i) > 0) {
                    arr_name.add(dataChatList.CF_getMemberName(i));
                    arr_memberType.add(dataChatList.CF_getMemberLevel(i));
                    arr_text.add(dataChatList.CF_getText(i));
                    arr_time.add(dataChatList.CF_getTime(i));
                    arr_unidentifiedCount.add(dataChatList.CF_getChatCount(i));
                    arr_chatNo.add(dataChatList.CF_getChatNo(i));
                    arr_memberNo.add(dataChatList.CF_getMemberNoJSON(i));
                    arr_flagHasReSend.add(dataChatList.CF_getFlagHasReSend(i));
                    arr_fixPosTime.add(dataChatList.CF_getFixPosTime(i));
                }
            }
        }

        adapter.CF_setData(arr_chatNo, arr_name, arr_memberType, arr_text, arr_time,
                arr_unidentifiedCount, arr_memberNo, arr_flagHasReSend, arr_fixPosTime);
    }

    /**
     * Pinning stores the current time in milliseconds and unpinning stores 0, which is why the
     * long-click menu reads any value above 0 as pinned. The list is then reloaded.
     */
    private void changeChatRoomFixPosition(int chatNo, boolean flagFix) {
        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();

        long fixPosTime = 0L;
        boolean forceCloseDB = true;

        if (flagFix) {
            fixPosTime = System.currentTimeMillis();
        }

        customSQLiteOpenHelper.CF_updateChatRoomFixPosTime(db, chatNo, fixPosTime, forceCloseDB);
        customSQLiteOpenHelper.close();

        CF_reSetChatListFromSQLite();
    }

    /**
     * Asks the user to confirm leaving the room. On confirmation, if the service is present and
     * the room has a last message number above 0, a REND message with the user number, chat number
     * and that message number is sent. The room is then removed locally and the list is reloaded.
     */
    private void showDlgOfChatRoomOut(final int chatNo, final JSONArray other_member_no) {
        CustomDialog dlg = new CustomDialog(this);
        dlg.show();
        dlg.CF_setTextContent(getResources().getString(R.string.dlg_chatroom_out));
        dlg.CF_setDoubleButtonText(getResources().getString(R.string.btn_cancel), getResources().getString(R.string.btn_out));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CustomDialog dlg = (CustomDialog) dialog;

                if (!dlg.CF_getCanceled()) {
                    CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
                    SQLiteDatabase db = customSQLiteOpenHelper.getWritableDatabase();

                    if (service != null) {
                        int msgCount_no = customSQLiteOpenHelper.CF_getLastMsgNo(db, chatNo, false);
                        if (msgCount_no > 0) {
                            JSONObject jobj = new JSONObject();

                            try {
                                jobj.put("code", "REND");
                                jobj.put("mn", SharedPreferencesFunc.getUserNo(getApplicationContext()));
                                jobj.put("cno", chatNo);
                                jobj.put("mc", msgCount_no);

                                // The JSON text is followed by the "<EOF>" marker before it is
                                // handed to the service.
                                String sendData = jobj.toString() + "<EOF>";
                                service.CF_sendMsg(sendData, 0L);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Local removal runs whether or not the REND message was sent.
                    customSQLiteOpenHelper.CF_removeChattingList(db, chatNo, other_member_no, true);
                    customSQLiteOpenHelper.close();

                    CF_reSetChatListFromSQLite();
                }
            }
        });
    }

    /**
     * Reloads every room of the current user from SQLite and adds flagHasReSend to each room
     * before display. It is called on resume, after pinning, leaving and picking users, and after
     * incoming server codes.
     */
    public void CF_reSetChatListFromSQLite() {
        CustomSQLiteOpenHelper customSQLiteOpenHelper = new CustomSQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = customSQLiteOpenHelper.getReadableDatabase();

        try {
            // 전체 데이터를 SQLite로 부터 가져온다.
            JSONArray jarr = customSQLiteOpenHelper.CF_getChatList(db,
                    SharedPreferencesFunc.getUserNo(getApplicationContext()), false);

            //각 채팅방 정보에서 재 전송이 필요한 메시지 존제를 채워넣어준다.
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);

                int chatNo = jobj.getInt("chatNo");
                // "omn" holds the other members' numbers as JSON text, which is parsed back into
                // an array for the query below.
                String otherMemberNo = jobj.getString("omn");

                // The cutoff is now - 15000, so at now = 1,000,000 ms only waiting messages from
                // before 985,000 ms count as needing a resend.
                long now_millis = System.currentTimeMillis();

                //재전송이 필요한 메시지 리스트를 가져온다. 최근 15초 이내의 메시지는 제외 시킨다.
                JSONArray jarr_reSendMsgList = customSQLiteOpenHelper.CF_getSendWaitMessageJsonForSendServer(db,
                        chatNo, now_millis - 15000L, new JSONArray(otherMemberNo), false);

                // Any waiting message older than the cutoff makes the room show as having a
                // message to resend.
                if (jarr_reSendMsgList.length() > 0) {
                    jobj.put("flagHasReSend", true);
                } else {
                    jobj.put("flagHasReSend", false);
                }

                jarr.put(i, jobj);
            }
            //재전송 관련 데이터를 채워넣은 채팅방 목록을 랜더링 한다.
            setChatListData(jarr);
        } catch (JSONException e) {
            e.printStackTrace();

            // On a JSON failure setChatListData is not reached, so the list keeps its previous
            // rows and the user sees an alert.
            CommonFunction.CF_showCustomAlertDialog(this,
                    getResources().getString(R.string.dlg_failed_load_chat_list));
        } finally {
            // The finally block closes the database on both success and failure.
            db.close();
        }
    }

    /**
     * Replaces the full list and then fills the adapter straight from it, without the search
     * filter.
     */
    private void setChatListData(JSONArray jarr) {
        try {
            dataChatList.CF_setData(jarr);

            adapter.CF_setData(dataChatList.CF_getChatNoList_2(), dataChatList.CF_getNameList_2(),
                    dataChatList.CF_getMemberTypeList_2(), dataChatList.CF_getTextList_2(),
                    dataChatList.CF_getTimeList_2(), dataChatList.CF_getUnidentifiedCountList_2(),
                    dataChatList.CF_getMemberNoList_2(), dataChatList.CF_getFlagHasReSendList_2(),
                    dataChatList.CF_getFixPosTimeList_2());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The position must be a dataChatList index, not an adapter row. CLEAR_TOP with SINGLE_TOP
     * reuses a chat room screen that is already in the back stack: the screens above it are
     * cleared and the intent is delivered to it instead of a new instance.
     */
    private void startChatRoomActivity(int position) throws JSONException {
        Intent intent = new Intent(this, Activity_ChatRoom.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.KEY_CHAT_NO, dataChatList.CF_getChatNo(position));
        intent.putExtra(Constants.KEY_RECEIVER_NO, dataChatList.CF_getMemberNo(position));
        intent.putExtra(Constants.KEY_RECEIVER_NAME, dataChatList.CF_getMemberName(position));
        intent.putExtra(Constants.KEY_RECEIVER_ID, dataChatList.CF_getMemberId(position));
        intent.putExtra("receiverLevel", dataChatList.CF_getMemberLevel(position));
        startActivityForResult(intent, REQUESTCODE_ACTIVITY_CHAT_ROOM);
    }

    private void startChoiceUserActivity() {
        Intent intent = new Intent(this, Activity_ChatUser.class);
        startActivityForResult(intent, REQUESTCODE_ACTIVITY_CHOICE_USER);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, Activity_ChatSettings.class);
        startActivity(intent);
    }

    /**
     * Maps the adapter row to its chat number and then to its index in dataChatList. For example,
     * a search that leaves one room gives position 0, even though that room may sit at index 3 in
     * the full list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int selectChatNo = adapter.CF_getChatNo(position);
        position = dataChatList.CF_indexOfChatNo(selectChatNo);

        try {
            startChatRoomActivity(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void processOfReceiveCode_RCV(JSONObject jobj, boolean fromOtherReceiver) throws JSONException {
        super.processOfReceiveCode_RCV(jobj, fromOtherReceiver);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CF_reSetChatListFromSQLite();
            }
        });
    }

    @Override
    protected void processOfReceiveCode_SND_OTH(JSONObject jobj) throws JSONException {
        super.processOfReceiveCode_SND_OTH(jobj);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CF_reSetChatListFromSQLite();
            }
        });
    }

    @Override
    protected void processOfReceiveCode_RCV_LNK(JSONObject jobj, boolean fromOtherReceiver) throws JSONException {
        super.processOfReceiveCode_RCV_LNK(jobj, fromOtherReceiver);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CF_reSetChatListFromSQLite();
            }
        });
    }

    @Override
    protected void processOfRCV_MOV(JSONObject jobj, boolean fromOtherReceiver) throws JSONException {
        super.processOfRCV_MOV(jobj, fromOtherReceiver);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CF_reSetChatListFromSQLite();
            }
        });
    }

    @Override
    protected void processOfReceiveCode_RCV_IMG(JSONObject jobj, boolean fromOtherReceiver) throws JSONException {
        super.processOfReceiveCode_RCV_IMG(jobj, fromOtherReceiver);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CF_reSetChatListFromSQLite();
            }
        });
    }

    @Override
    protected void processOfRCV_OTH_OK(JSONObject jobj) throws JSONException {
        super.processOfRCV_OTH_OK(jobj);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CF_reSetChatListFromSQLite();
            }
        });
    }
}
