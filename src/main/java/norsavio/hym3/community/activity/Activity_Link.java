/*
 * Shows a list of link items fetched from the server for the current member and patient, and
 * returns the items the user ticks to the calling screen. onCreate builds the data holder and
 * handler, reads the patientNo extra and wires up the list and send button. onResume then either
 * requests the list or refills the adapter from rows already held. The server reply comes back
 * through handleMessage, which parses the JSON into the holder and pushes its parallel lists into
 * the adapter. Selected adapter positions are looked up directly in the holder, so both must keep
 * the same row order.
 */
package norsavio.hym3.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.LinkappAdapter;
import norsavio.hym3.community.data.Data_LinkApp;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Link extends Activity_ForChatting implements WeakReferenceHandler.ObjectHandlerMessage{
    private LinkappAdapter adapter;
    private Data_LinkApp data;
    private int patientNo;

    private WeakReferenceHandler handler;
    /**
     * Message codes handed to HttpConnection.getHttpData; handleMessage tells a reply (0) from an
     * error (2) by them, and any other code is ignored by the switch.
     */
    private final int HANDLERJOB_LIST = 0, HANDLERJOB_ERROR_LIST = 2;
    /**
     * Appended to HttpUrlList.HOSTNAME in requestLinkAppInfo to build the request URL.
     */
    private String subUrl_list = "/chatting/list_myAppLinkForMember.php";

    @Override
    public void handleMessage(Message msg) {
        try{
            // Dismissed before the switch so the dialog closes on both success and error; any
            // exception, such as unparseable JSON, is only printed, leaving the list unchanged.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_link_app);

        // Order matters: setInit creates data and handler, setIntentData replaces the default
        // patientNo, and setUIControl creates the adapter; onResume then relies on data and
        // adapter being non-null.
        setInit();
        setIntentData();
        setUIControl();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no rows held, a request is sent; if the server returns zero rows, every later
        // resume requests again. With rows held but an empty adapter, the adapter is refilled from
        // the holder without network.
        if(data.CF_getDataCount() == 0){
            try{ requestLinkAppInfo(); }catch (JSONException jsonException){jsonException.printStackTrace();}
        }else {
            if(adapter.getCount() == 0){
                adapter.CF_setData(data.CF_getTypeList(),data.CF_getNameList(),data.CF_getMsgList(), data.CF_getCntStrList(),
                        data.CF_getLatestDateList(),data.CF_getDayDiffList());
            }
        }
    }

    @Override
    public void setInit() {
        // Stays 0 when the intent has no patientNo extra, and 0 is then sent as is in the request.
        patientNo = 0;

        data = new Data_LinkApp();

        handler = new WeakReferenceHandler(this);
    }

    private void setIntentData(){
        if(getIntent() != null){
            if(getIntent().hasExtra("patientNo") == true)
                patientNo = getIntent().getExtras().getInt("patientNo");
        }
    }

    @Override
    public void setUIControl() {
        final Button btnSend = (Button)findViewById(R.id.activity_linApp_btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions are used as indexes into data in selectOk, which holds because the
                // adapter is filled from data's lists in the same order.
                ArrayList<Integer> arrSelectedIndex = adapter.CF_getSelectedIndexList();
                if(arrSelectedIndex.size() > 0){
                    selectOk(arrSelectedIndex);
                }else {
                    // An empty selection only shows an alert; the screen stays open.
                    CommonFunction.CF_showCustomAlertDialog(Activity_Link.this,getResources().getString(R.string.dlg_no_link));
                }
            }
        });

        adapter = new LinkappAdapter(Activity_Link.this,R.layout.list_link_app);
        TextView txtEmpty = (TextView)findViewById(R.id.activity_linkApp_empty);
        ListView listView = (ListView)findViewById(R.id.activity_linkApp_listView);
        listView.setEmptyView(txtEmpty);
        listView.setAdapter(adapter);
    }

    private void selectOk(ArrayList<Integer> arrIndex){
        ArrayList<String> arrType = new ArrayList<>();
        ArrayList<String> arrMsg = new ArrayList<>();

        // Builds lists in selection order, e.g. indexes [2, 0] give arrType [type of row 2, type
        // of row 0], with arrMsg matching entry for entry.
        for(int i=0; i<arrIndex.size(); i++){
            arrType.add(data.CF_getLinkType(arrIndex.get(i)));
            arrMsg.add(data.CF_getMsg(arrIndex.get(i)));
        }

        Intent intent = new Intent();
        intent.putExtra("arrType",arrType);
        intent.putExtra("arrMsg",arrMsg);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void requestLinkAppInfo() throws JSONException {
        showProgressDialog();

        String url = HttpUrlList.HOSTNAME + subUrl_list;
        JSONObject jsObj = new JSONObject();
        jsObj.put("memberNo",SharedPreferencesFunc.getUserNo(getApplicationContext()));
        jsObj.put("patientNo",patientNo);
        // The body is a single form field, "&data=" followed by the UTF-8 URL-encoded JSON; if
        // encoding fails, only "&data=" is sent.
        StringBuffer stringBuffer = new StringBuffer();
        try {
            stringBuffer.append("&");
            stringBuffer.append("data");
            stringBuffer.append("=");
            stringBuffer.append(URLEncoder.encode(jsObj.toString(),"utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Asynchronous; the reply or error reaches handleMessage under HANDLERJOB_LIST or
        // HANDLERJOB_ERROR_LIST.
        HttpConnection.getHttpData(url,stringBuffer, handler, HANDLERJOB_LIST,HANDLERJOB_ERROR_LIST);
    }
    private void setResultOfList(JSONObject jsObj) throws JSONException {
        // A reply without flagOk is ignored. With flagOk false, errorMsg is shown only when
        // errorMsg, errorCode and errorNum are all present. With true and a data array, the
        // holder's rows are replaced and the six lists pushed to the adapter; without data nothing
        // changes.
        if(jsObj.has("flagOk")){
            boolean flag = jsObj.getBoolean("flagOk");
            if(flag == false){
                if(jsObj.has("errorMsg") && jsObj.has("errorCode") && jsObj.has("errorNum")){
                    CommonFunction.CF_showCustomAlertDialog(Activity_Link.this,jsObj.getString("errorMsg"));
                }
            }else {
                if(jsObj.has("data")){
                    data.CF_setData(jsObj.getJSONArray("data"));

                    adapter.CF_setData(data.CF_getTypeList(),data.CF_getNameList(),data.CF_getMsgList(),
                            data.CF_getCntStrList(),data.CF_getLatestDateList(),data.CF_getDayDiffList());
                }
            }
        }
    }
}
