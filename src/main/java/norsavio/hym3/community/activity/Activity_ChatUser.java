/*
 * Lets the user pick one chat partner from a grouped, expandable list of members fetched from the
 * server, and returns that choice to the calling activity. onResume requests the list when no team
 * names are held. The reply comes back through handleMessage, is parsed into arrTeamNames and
 * arrDataUsers by setData, and is split into per-team column lists for the adapter. Ticking a
 * member in the adapter calls back onMemberSelectChange, which adds or removes a chip view in
 * layoutChoice. Those chips and their view tags are the selection state that the done button
 * reads, while both data lists are saved and restored across recreation so the request is not
 * repeated.
 */
package norsavio.hym3.community.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.ChatUserAdapter;
import norsavio.hym3.community.data.Data_ChatUser;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <PRE>
 * 1. ClassName  : Activity_ChatUser
 * 2. FileName  : Activity_ChatUser.java
 * 3. Package  : norsavio.hym3.community.activity
 * 4. Comment  : 채팅할 상담사 또는 동일 기관 사용자를 선택하는 액티비티
 * </PRE>
 */

public class Activity_ChatUser extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage
        , ChatUserAdapter.OnSelectChangedEventListener {

    /**
     * These two codes are passed to HttpConnection.getHttpData for success and failure, and
     * handleMessage switches on the same values, so the pair must stay in step.
     */
    private final int HANDLERJOB_LIST = 0;            // 사용자리스트 가져오기
    private final int HANDLERJOB_ERROR_LIST = 1;      // 에러

    /**
     * Holds one chip view per chosen member; its child count is the selection count, and each chip
     * carries the member's number, name, id and level as view tags.
     */
    private LinearLayout layoutChoice;                // 선택한 사용자 ui 추가

    private ArrayList<String> arrTeamNames;            // 팀 이름 리스트
    /**
     * Index i holds the members of team arrTeamNames.get(i); the adapter's groupPosition indexes
     * straight into this list.
     */
    private ArrayList<Data_ChatUser> arrDataUsers;    // 사용자 데이터 arraylist

    private ExpandableListView listView;            // 사용자 리스트
    private ChatUserAdapter adapter;                // 리스트 어답터

    private WeakReferenceHandler handler;            // handler

    @Override
    public void handleMessage(Message msg) {
        try {
            dismissProgressDialog();
            switch (msg.what) {
                case HANDLERJOB_LIST:
                    setResultOfUserList(new JSONObject((String) msg.obj));
                    break;
                case HANDLERJOB_ERROR_LIST:
                    showDlgOfHttpError((String) msg.obj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupSelectChange(boolean isSelected, int groupPosition) {

    }

    @Override
    public void onMemberSelectChange(boolean isSelected, int groupPosition, int childPosition) {
        // Only a one-to-one chat can be started, so a member whose app flag is true is added only
        // while layoutChoice is empty. Members with a false app flag are refused with an alert.
        if (isSelected) {
            // 채팅 불가능인 사용자의 경우에는 추가 불가능하게 함.
            if (arrDataUsers.get(groupPosition).CF_getFlagApp(childPosition)) {
                // A non-empty chip row means someone is already chosen. For example, with member 7
                // chosen, ticking member 9 leaves the single chip for 7, shows the alert and
                // unticks row 9 in the adapter, then redraws the list.
                if (layoutChoice.getChildCount() == 0) {
                    addUser(groupPosition, childPosition);
                    adapter.CF_setChoiced(arrDataUsers.get(groupPosition).CF_getNo(childPosition), true);
                } else {
                    CommonFunction.CF_showCustomAlertDialog(Activity_ChatUser.this, "현재 1:1 채팅만 지원하며 그룹채팅은 추후 지원 예정입니다.");
                    adapter.CF_setChoiced(groupPosition, childPosition, false);
                    adapter.notifyDataSetChanged();
                }
            } else {
                CommonFunction.CF_showCustomAlertDialog(Activity_ChatUser.this, "대화가 불가능한 회원입니다.");
            }
        } else {
            // Unticking removes the matching chip and clears the adapter's mark keyed by that
            // member number.
            deleteUser(groupPosition, childPosition);
            adapter.CF_setChoiced(arrDataUsers.get(groupPosition).CF_getNo(childPosition), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate already runs setInit and setUIControl. Running them again here after
        // setContentView means the lists, handler and adapter in use are the ones made by these
        // calls.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user);

        setInit();
        setIntentData();
        setUIControl();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty team list means nothing has been loaded or restored yet, so only then is the
        // server asked. onRestoreInstanceState runs before this and fills the list after
        // recreation. This check still runs even if the base onResume has called finish.
        if (arrTeamNames.size() == 0) {
            try {
                requestUserList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Data_ChatUser has to be Parcelable for this to store the member list. The chips in
        // layoutChoice are not written here.
        super.onSaveInstanceState(outState);

        outState.putStringArrayList("teamName", arrTeamNames);
        outState.putParcelableArrayList("data_user", arrDataUsers);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each key is read only if present, so a missing key keeps the empty list made in setInit.
        if (savedInstanceState.containsKey("teamName")) {
            arrTeamNames = savedInstanceState.getStringArrayList("teamName");
        }

        if (savedInstanceState.containsKey("data_user")) {
            arrDataUsers = savedInstanceState.getParcelableArrayList("data_user");
        }
        // onResume asks for nothing once the lists are back, so the new adapter gets them here.
        adapter.CF_setData(arrTeamNames, getUserNoList(), getUserLevelList(), getUserNameList(),
                getUserFlagChoiceList(), getUserFlagAppList(), getUserFlagMngList(), getUserNickNameList());
    }

    @Override
    public void setInit() {
        setContentView(R.layout.activity_chat_user);

        // The lists start empty rather than null, so onResume's size check and the column getters
        // work before any reply. The handler is given this activity, whose handleMessage receives
        // the HTTP reply codes.
        arrTeamNames = new ArrayList<>();
        arrDataUsers = new ArrayList<>();

        handler = new WeakReferenceHandler(this);
    }

    @Override
    public void setUIControl() {

        // 타이틀바 설정
        setTitleUI();
        // These lookups must follow setContentView. The adapter gets the group and child row
        // layouts and reports ticks back here through the select-change listener.
        layoutChoice = (LinearLayout) findViewById(R.id.activity_choiceUser_linearLayoutChoice);
        listView = (ExpandableListView) findViewById(R.id.activity_choice_user_listView);
        adapter = new ChatUserAdapter(this, R.layout.list_choice_user_group, R.layout.list_choice_user_child);
        adapter.CE_setOnSelectChangedEventListener(this);
        listView.setAdapter(adapter);
    }

    private void setIntentData() {

    }

    // 타이틀바 구성
    private void setTitleUI() {

        // 타이틀 텍스트를 설정함.
        TextView textViewTitle = (TextView) findViewById(R.id.textTitle);
        textViewTitle.setText(getResources().getString(R.string.title_chat_user));

        // 우측 상단 버튼을 설정함. (완료 버튼)
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip tags are read in layout order, so index i of every returned list
                // describes the same member; with the one allowed chip, each list holds one entry.
                // An empty row shows an alert instead of returning.
                if (layoutChoice.getChildCount() > 0) {
                    ArrayList<Integer> arrNo = new ArrayList<>();
                    ArrayList<String> arrName = new ArrayList<>();
                    ArrayList<String> arrId = new ArrayList<>();
                    ArrayList<Integer> arrCompanyNo = new ArrayList<>();
                    ArrayList<String> arrType = new ArrayList<>();

                    for (int i = 0; i < layoutChoice.getChildCount(); i++) {
                        arrNo.add((Integer) layoutChoice.getChildAt(i).getTag(R.string.tag_member_no));
                        arrName.add((String) layoutChoice.getChildAt(i).getTag(R.string.tag_name));
                        arrId.add((String) layoutChoice.getChildAt(i).getTag(R.string.tag_member_id));
                        arrCompanyNo.add((Integer) layoutChoice.getChildAt(i).getTag(R.string.tag_company_no));
                        arrType.add((String) layoutChoice.getChildAt(i).getTag(R.string.tag_member_level));
                    }

                    Intent intent = new Intent();
                    intent.putExtra("arr_no", arrNo);
                    intent.putExtra("arr_name", arrName);
                    intent.putExtra("arr_id", arrId);
                    intent.putExtra("arr_companyNo", arrCompanyNo);
                    intent.putExtra("arr_type", arrType);

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    CommonFunction.CF_showCustomAlertDialog(Activity_ChatUser.this, getResources().getString(R.string.dlg_choice_chat_user));
                }
            }
        });
    }

    private void setData(JSONObject data) throws JSONException {
        // Both lists are cleared before filling, so a reply replaces the data rather than
        // appending to it.
        arrTeamNames.clear();
        arrDataUsers.clear();

        JSONArray jsonArrayTeam = data.getJSONArray("group");
        // 'group' is an array of team-name strings, and 'member' is an array whose i-th element is
        // itself an array that Data_ChatUser parses for team i. A missing key or wrong type throws
        // after the clear, leaving the lists empty or partly filled.
        JSONArray jsonArrayUser = data.getJSONArray("member");

        // 팀 이름
        for (int i = 0; i < jsonArrayTeam.length(); i++) {
            arrTeamNames.add(jsonArrayTeam.getString(i));
        }

        // 사용자 데이터
        for (int i = 0; i < jsonArrayUser.length(); i++) {
            Data_ChatUser data_Receiver = new Data_ChatUser();
            data_Receiver.CF_setData(jsonArrayUser.getJSONArray(i));
            arrDataUsers.add(data_Receiver);
        }
    }

    /**
     * Each of these getters turns the per-team Data_ChatUser objects into one outer list with an
     * entry per team, which is the column-wise form CF_setData takes. For example, three teams
     * give an outer list of size three for every column.
     */
    private ArrayList<ArrayList<Integer>> getUserNoList() {
        ArrayList<ArrayList<Integer>> arr_no = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_no.add(arrDataUsers.get(i).CF_getNoList());
        }
        return arr_no;
    }

    private ArrayList<ArrayList<String>> getUserNameList() {
        ArrayList<ArrayList<String>> arr_name = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_name.add(arrDataUsers.get(i).CF_getNameList());
        }
        return arr_name;
    }

    private ArrayList<ArrayList<String>> getUserNickNameList() {
        ArrayList<ArrayList<String>> arr_nickname = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_nickname.add(arrDataUsers.get(i).CF_getNickNameList());
        }
        return arr_nickname;
    }

    private ArrayList<ArrayList<String>> getUserLevelList() {
        ArrayList<ArrayList<String>> arr_level = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_level.add(arrDataUsers.get(i).CF_getLevelList());
        }
        return arr_level;
    }

    private ArrayList<ArrayList<Boolean>> getUserFlagChoiceList() {
        ArrayList<ArrayList<Boolean>> arr_flag_choice = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_flag_choice.add(arrDataUsers.get(i).CF_getFlagChoiceList());
        }
        return arr_flag_choice;
    }

    private ArrayList<ArrayList<Boolean>> getUserFlagAppList() {
        ArrayList<ArrayList<Boolean>> arr_flag_app = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_flag_app.add(arrDataUsers.get(i).CF_getFlagAppList());
        }
        return arr_flag_app;
    }

    private ArrayList<ArrayList<Boolean>> getUserFlagMngList() {
        ArrayList<ArrayList<Boolean>> arr_flag_mng = new ArrayList<>();
        for (int i = 0; i < arrDataUsers.size(); i++) {
            arr_flag_mng.add(arrDataUsers.get(i).CF_getFlagMngList());
        }
        return arr_flag_mng;
    }

    // 중복되는 사용자가 있는지 검사
    private boolean checkRegisteredReceiver(int userNo) {
        // This is a linear scan of the chips comparing their member-number tags, stopping at the
        // first match; an empty row gives false.
        boolean isRegistered = false;

        for (int i = 0; i < layoutChoice.getChildCount(); i++) {
            if (userNo == (int) layoutChoice.getChildAt(i).getTag(R.string.tag_member_no)) {
                isRegistered = true;
                break;
            }
        }

        return isRegistered;
    }

    // 선택한 사용자 추가
    private void addUser(int groupPosition, int childPosition) {
        int userNo = arrDataUsers.get(groupPosition).CF_getNo(childPosition);
        String userType = arrDataUsers.get(groupPosition).CF_getLevel(childPosition);
        // The chip shows the nickname, which is also stored under the name tag and so comes back
        // as arr_name.
        String userName = arrDataUsers.get(groupPosition).CF_getNickName(childPosition);
        String userId = arrDataUsers.get(groupPosition).CF_getId(childPosition);

        // A member already in the row is not added again, so repeated ticks still give one chip.
        if (!checkRegisteredReceiver(userNo)) {
            LinearLayout layoutReceiver = createReceiverUI(userNo, userType, userName, userId);
            layoutChoice.addView(layoutReceiver);
        }
    }

    // 선택한 사용자 제거
    private void deleteUser(int groupPosition, int childPosition) {
        int userNo = arrDataUsers.get(groupPosition).CF_getNo(childPosition);

        // Only the first chip with that number is removed; if none matches, nothing changes.
        for (int i = 0; i < layoutChoice.getChildCount(); i++) {
            if ((int) layoutChoice.getChildAt(i).getTag(R.string.tag_member_no) == userNo) {
                layoutChoice.removeViewAt(i);
                break;
            }
        }
    }

    // 선택한 사용자 ui 생성
    private LinearLayout createReceiverUI(int userNo, String userType, String userName, String userId) {
        // root layout
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonFunction.CF_convertDipToPixel(getApplicationContext(), 45), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each chip is 45dp wide with 3dp side margins and 10dp top and bottom margins, converted
        // to pixels for the current screen.
        layoutParams.setMargins(CommonFunction.CF_convertDipToPixel(getApplicationContext(), 3), CommonFunction.CF_convertDipToPixel(getApplicationContext(), 10), CommonFunction.CF_convertDipToPixel(getApplicationContext(), 3), CommonFunction.CF_convertDipToPixel(getApplicationContext(), 10));

        LinearLayout layoutReceiver = new LinearLayout(this);
        layoutReceiver.setLayoutParams(layoutParams);
        layoutReceiver.setOrientation(LinearLayout.VERTICAL);
        // These tags are the only record of which member a chip stands for.
        // checkRegisteredReceiver, deleteUser and the done button read them back, so tag_member_no
        // must stay an Integer for their int casts.
        layoutReceiver.setTag(R.string.tag_member_no, userNo);
        layoutReceiver.setTag(R.string.tag_name, userName);
        layoutReceiver.setTag(R.string.tag_member_id, userId);
        layoutReceiver.setTag(R.string.tag_member_level, userType);
        // Tapping a chip is a second way to unselect: it clears the adapter mark by member number
        // and removes itself from the row.
        layoutReceiver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.CF_setChoiced((int) v.getTag(R.string.tag_member_no), false);
                layoutChoice.removeView(v);
            }
        });

        // icon
        LinearLayout.LayoutParams layoutParamsIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsIcon.gravity = Gravity.CENTER_HORIZONTAL;

        ImageView icLevel = new ImageView(this);
        icLevel.setLayoutParams(layoutParamsIcon);
        icLevel.setAdjustViewBounds(true);
        icLevel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Only the exact level string "doctor" gets the doctor icon; every other level, including
        // an empty one, gets the patient icon.
        if (userType.equals("doctor")) {
            icLevel.setImageResource(R.drawable.ic_receiver_doctor);
        } else {
            icLevel.setImageResource(R.drawable.ic_receiver_patient);
        }

        // 이름
        LinearLayout.LayoutParams layoutParamsTxt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtName = new TextView(this);
        txtName.setLayoutParams(layoutParamsTxt);
        // The name is drawn at 12dp in grey, centred, on one line, and cut with an ellipsis to fit
        // the 45dp chip.
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txtName.setTextColor(Color.rgb(99, 99, 99));
        txtName.setGravity(Gravity.CENTER_HORIZONTAL);
        txtName.setPadding(0, CommonFunction.CF_convertDipToPixel(getApplicationContext(), 2), 0, 0);
        txtName.setEllipsize(TextUtils.TruncateAt.END);
        txtName.setSingleLine(true);
        txtName.setText(userName);

        layoutReceiver.addView(icLevel);
        layoutReceiver.addView(txtName);

        return layoutReceiver;
    }

    // 사용자 리스트 가져오기
    private void requestUserList() throws JSONException {

        // This dialog is closed in handleMessage when either reply arrives.
        showProgressDialog();

        JSONObject jsonData = new JSONObject();
        // The request body is a JSON object with this user's stored number and id, URL-encoded as
        // the single field data, so a brace becomes %7B in "&data=%7B...".
        jsonData.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
        jsonData.put("memberId", SharedPreferencesFunc.getUserId(getApplicationContext()));

        StringBuffer sbParams = new StringBuffer();
        try {
            sbParams.append("&").append("data").append("=").append(URLEncoder.encode(jsonData.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // handleMessage expects the reply under one of the two codes passed here as msg.what, with
        // the text in msg.obj.
        HttpConnection.getHttpData(HttpUrlList.url_chatUser, sbParams, handler, HANDLERJOB_LIST, HANDLERJOB_ERROR_LIST);
    }

    // 사용자 리스트 갱신
    private void setResultOfUserList(JSONObject result) throws JSONException {
        // Only flagOk true with a data object refreshes the list. A missing flagOk, or true with
        // no data, does nothing more, and false shows errorMsg only when the reply has one.
        if (result.has("flagOk")) {
            if (result.getBoolean("flagOk")) {
                if (result.has("data")) {
                    setData(result.getJSONObject("data"));

                    adapter.CF_setData(arrTeamNames, getUserNoList(), getUserLevelList(), getUserNameList(),
                            getUserFlagChoiceList(), getUserFlagAppList(), getUserFlagMngList(), getUserNickNameList());
                }
            } else {
                if (result.has("errorMsg")) {
                    String errorMsg = result.getString("errorMsg");
                    showDlgOfHttpError(errorMsg);
                }
            }
        }
    }

    // 오류 발생 다이얼로그
    private void showDlgOfHttpError(String errorMsg) {
        // This one-argument form, separate from the two-argument one in Activity_Default, always
        // closes the activity once the dialog is dismissed. Its back-key mode is set after show,
        // on the dialog already on screen.
        CustomDialog dialog = new CustomDialog(this);
        dialog.show();
        dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
        dialog.CF_setTextContent(errorMsg);
        dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
