/*
 * Shows a list of links fetched for the current member and patient and returns the chosen ones to
 * the caller, following the same request, handler and adapter flow as the app-link screen. It
 * fetches from HttpUrlList.url_list_link and keeps four parallel lists, including a sub message
 * per row. The result also carries menu names and messages joined with their sub message. Both
 * sending and pressing back return the inherited arrJsonStrForChatRoom, with RESULT_OK and
 * RESULT_CANCELED respectively. onResume uses data and adapter, so setInit and setUIControl must
 * have run before it.
 */
package norsavio.hym3.community.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.Link2Adapter;
import norsavio.hym3.community.data.Data_Link2;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Link2 extends Activity_ForChatting implements WeakReferenceHandler.ObjectHandlerMessage{
    private Link2Adapter adapter;
    private Data_Link2 data;
    private int patientNo;

    private WeakReferenceHandler handler;
    /**
     * Message codes passed to HttpConnection.getHttpData; handleMessage separates a reply (0) from
     * an error (2) by them, and other codes fall through the switch.
     */
    private final int HANDLERJOB_LIST = 0, HANDLERJOB_ERROR_LIST = 2;

    @Override
    public void handleMessage(Message msg) {
        try{
            // Closed first so it goes away on success and error alike; parse or cast failures are
            // only printed and leave the list as it was.
            dismissProgressDialog();

            switch (msg.what){
                case HANDLERJOB_LIST:
                    setResultOfList(new JSONObject((String)msg.obj));
                    break;
                case HANDLERJOB_ERROR_LIST:
                    showDlgOfHttpError((String)msg.obj,true);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty holder triggers a request, repeated on each resume while the server returns no
        // rows; otherwise an empty adapter is refilled from the held rows.
        if(data.CF_getDataCount() == 0){
            try{ requestLinkInfo(); }catch (JSONException jsonException){jsonException.printStackTrace();}
        }else {
            if(adapter.getCount() == 0){
                adapter.CF_setData(data.CF_getTypeList(),data.CF_getNameList(),data.CF_getMsgList(),data.CF_getSubMsgList());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Even with nothing chosen, arrJsonStrForChatRoom is passed back so the caller always
        // receives it.
        Intent intent = new Intent();
        intent.putExtra("arrJsonStr", arrJsonStrForChatRoom);
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    @Override
    public void setInit() {
        // Set before setUIControl's findViewById calls, which return null without a content view.
        setContentView(R.layout.activity_link_2);
        patientNo = 0;

        data = new Data_Link2();
        handler = new WeakReferenceHandler(this);

        // Runs after patientNo is reset to 0, so a patientNo extra overrides the default.
        setIntentData();
    }

    @Override
    public void setUIControl() {
        final Button btnSend = (Button)findViewById(R.id.activity_linApp_btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> arrSelectedIndex = adapter.CF_getSelectedIndexList();
                // Only a non-empty selection closes the screen; otherwise an alert is shown and
                // the user stays here.
                if(arrSelectedIndex.size() > 0){
                    selectOk(arrSelectedIndex);
                }else {
                    CommonFunction.CF_showCustomAlertDialog(Activity_Link2.this,getResources().getString(R.string.dlg_no_link));
                }
            }
        });

        adapter = new Link2Adapter(Activity_Link2.this,R.layout.list_link_2);
        TextView txtEmpty = (TextView)findViewById(R.id.activity_linkApp_empty);
        ListView listView = (ListView)findViewById(R.id.activity_linkApp_listView);
        listView.setEmptyView(txtEmpty);
        listView.setAdapter(adapter);
    }

    private void setIntentData(){
        if(getIntent() != null){
            if(getIntent().hasExtra("patientNo") == true)
                patientNo = getIntent().getExtras().getInt("patientNo");
        }
    }

    private void selectOk(ArrayList<Integer> arrIndex){
        ArrayList<String> arrType = new ArrayList<>();
        ArrayList<String> arrMsg = new ArrayList<>();
        ArrayList<String> arrName = new ArrayList<>();

        // Selected adapter positions index straight into data, relying on the adapter having been
        // filled from data's lists in the same order.
        for(int i=0; i<arrIndex.size(); i++){
            arrType.add(data.CF_getLinkType(arrIndex.get(i)));
            arrName.add(data.CF_getMenuName(arrIndex.get(i)));

            String sMsg = data.CF_getMsg(arrIndex.get(i));
            String sSubMsg = data.CF_getSubMsg(arrIndex.get(i));
            // The sub message is added in parentheses only when non-empty: msg "A" with sub "B"
            // gives "A (B)", while a null or empty sub leaves "A".
            if(TextUtils.isEmpty(sSubMsg) == false)
                sMsg += " (" + sSubMsg + ")";

            arrMsg.add(sMsg);
        }

        Intent intent = new Intent();
        intent.putExtra("arrType",arrType);
        intent.putExtra("arrMsg",arrMsg);
        intent.putExtra("arrName", arrName);
        // Sent with the selection so the caller receives it on both exit paths.
        intent.putExtra("arrJsonStr", arrJsonStrForChatRoom);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void requestLinkInfo() throws JSONException {
        showProgressDialog();

        JSONObject jsObj = new JSONObject();
        jsObj.put("memberNo",SharedPreferencesFunc.getUserNo(getApplicationContext()));
        jsObj.put("patientNo",patientNo);
        // The body is one form field, "&data=" plus the UTF-8 URL-encoded JSON; if encoding fails,
        // "&data=" alone is sent.
        StringBuffer stringBuffer = new StringBuffer();
        try {
            stringBuffer.append("&");
            stringBuffer.append("data");
            stringBuffer.append("=");
            stringBuffer.append(URLEncoder.encode(jsObj.toString(),"utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A fixed URL constant, unlike the host-plus-path form used by the app-link screen.
        String url = HttpUrlList.url_list_link;

        HttpConnection.getHttpData(url,stringBuffer, handler, HANDLERJOB_LIST,HANDLERJOB_ERROR_LIST);
    }
    private void setResultOfList(JSONObject jsObj) throws JSONException {
        // Acts only when flagOk exists. On false, errorMsg is shown only if errorMsg, errorCode
        // and errorNum are all present. On true with a data array, the holder's rows are replaced
        // and the four lists passed to the adapter.
        if(jsObj.has("flagOk")){
            boolean flag = jsObj.getBoolean("flagOk");
            if(flag == false){
                if(jsObj.has("errorMsg") && jsObj.has("errorCode") && jsObj.has("errorNum")){
                    CommonFunction.CF_showCustomAlertDialog(Activity_Link2.this,jsObj.getString("errorMsg"));
                }
            }else {
                if(jsObj.has("data")){
                    data.CF_setData(jsObj.getJSONArray("data"));

                    adapter.CF_setData(data.CF_getTypeList(),data.CF_getNameList(),data.CF_getMsgList(),data.CF_getSubMsgList());
                }
            }
        }
    }
}
