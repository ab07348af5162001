package norsavio.hym3.community.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.dialog.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_WebViewForChatting extends Activity_ForChatting {

    public static final String KEY_TITLE = "Title";

    public static final String KEY_URL = "Url";

    public static final String KEY_PARAM = "Param";

    private static final int REQUESTCODE_INPUT_FILE_REQUEST = 99;

    private ValueCallback<Uri> mUploadMsgCallback;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPath;

    private BroadcastReceiver receiverMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setInit();
        setIntentData();
        setUIControl();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if ( SharedPreferencesFunc.getflagServiceChatting( this.getApplicationContext() ) ) {
            registerChatRCVReceiver();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (receiverMsg != null ) {
            try {
                this.unregisterReceiver(receiverMsg);
            }catch(Exception e) { }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (SharedPreferencesFunc.getKillAppInfo(this)){
            finish();
            return;
        }else{
            reSetUnidentifiedCount();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode != REQUESTCODE_INPUT_FILE_REQUEST || resultCode != RESULT_OK) {
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (mUploadMsgCallback != null) mUploadMsgCallback.onReceiveValue(null);
            mFilePathCallback = null;
            mUploadMsgCallback = null;
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri[] results = new Uri[]{getResultUri(intent)};
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            if (mUploadMsgCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri result = getResultUri(intent);
            mUploadMsgCallback.onReceiveValue(result);
            mUploadMsgCallback = null;
        }
    }

    private Uri getResultUri(Intent intent) {
        Uri result = null;
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            // 사진을 촬영한 경우, 선택한 이미지가 없으므로 이미지 캡쳐 경로를 사용합니다.
            if (mCameraPath != null) {
                result = Uri.parse(mCameraPath);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 이미지를 선택한 경우, 선택한 이미지의 URI를 가져옵니다.
                result = Uri.parse(intent.getDataString());
            }else{
                String filePath = CommonFunction.CF_getPathOfUri( this.getApplicationContext(), intent.getData() );
                // 이미지를 선택한 경우, 선택한 이미지의 URI를 가져옵니다.
                result = Uri.parse("file:" + filePath);
            }
        }

        return result;
    }

    private void setIntentData() {
        if(this.getIntent() == null) return;

        if(this.getIntent().hasExtra(KEY_TITLE)){
            String strTitle = this.getIntent().getExtras().getString( KEY_TITLE );
            setTitleUI( strTitle );
        }
        if(this.getIntent().hasExtra( KEY_URL )){
            WebView view = (WebView) findViewById( R.id.webView );
            view.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    //최신 스러운 다이얼로그를 나타내도록 커스터마이징
                    CustomDialog dialog = new CustomDialog( Activity_WebViewForChatting.this );
                    dialog.show();
                    dialog.CF_setBackKeyMode( CustomDialog.BackMode.NOTUSE );
                    dialog.CF_setTextContent( message );
                    dialog.CF_setSingleButtonText( getResources().getString( R.string.btn_ok ) );
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            result.confirm();
                        }
                    });

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    //최신 스러운 다이얼로그를 나타내도록 커스터마이징
                    CustomDialog dialog = new CustomDialog( Activity_WebViewForChatting.this );
                    dialog.show();
                    dialog.CF_setBackKeyMode( CustomDialog.BackMode.NOTUSE );
                    dialog.CF_setTextContent( message );
                    dialog.CF_setDoubleButtonText(getResources().getString( R.string.btn_cancel ),
                                                  getResources().getString( R.string.btn_ok ));


                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CustomDialog customDialog = (CustomDialog) dialog;
                            if ( customDialog.CF_getCanceled() == false ) {
                                result.confirm();
                            }else{
                                result.cancel();
                            }
                        }
                    });

                    return true;
                }

                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams) {
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;

                    imageChooser();

                    return true;
                }

                @Override
                public boolean onCreateWindow(
                        WebView view, boolean isDialog,
                        boolean isUserGesture, Message resultMsg) {
                    WebSettings settings = view.getSettings();
                    settings.setDomStorageEnabled(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setAllowFileAccess(true);
                    settings.setAllowContentAccess(true);
                    view.setWebChromeClient(this);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    transport.setWebView(view);
                    resultMsg.sendToTarget();

                    return false;
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    mUploadMsgCallback = uploadMsg;

                    Intent i = new Intent( "android.intent.action.GET_CONTENT" );
                    i.addCategory( "android.intent.category.OPENABLE" );
                    i.setType( "image/*" );

                    startActivityForResult( i, REQUESTCODE_INPUT_FILE_REQUEST );
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser( uploadMsg, acceptType, "" );
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mUploadMsgCallback = uploadMsg;

                    imageChooser();
                }

                private void imageChooser() {
                    Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", mCameraPath);
                        } catch (IOException ex) {
                            // Without a file to take the picture into, the camera is not offered.
                            takePictureIntent = null;
                            mCameraPath = null;
                        }

                        if (photoFile != null) {
                            mCameraPath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( photoFile ) );
                        }
                    } else {
                        takePictureIntent = null;
                    }

                    Intent contentSelectionIntent = new Intent( Intent.ACTION_GET_CONTENT );
                    contentSelectionIntent.addCategory( Intent.CATEGORY_OPENABLE );
                    contentSelectionIntent.setType( "image/*" );

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    startActivityForResult( chooserIntent, REQUESTCODE_INPUT_FILE_REQUEST );
                }

                private File createImageFile() throws IOException {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";
                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File imageFile = File.createTempFile(
                            imageFileName,  /* prefix */
                            ".jpg",         /* suffix */
                            storageDir      /* directory */
                    );
                    return imageFile;
                }
            });
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String path = request.getUrl().toString();
                    if(path.startsWith( HttpUrlList.url_web_close )) {
                        setResult(RESULT_OK, getCookieIntent() );

                        finish();
                    }else if(path.startsWith( HttpUrlList.url_web_link )){
                        String[] array = path.split( "hym://showURL\\?url=" );
                        if(array.length == 2){
                            startWebBrowser( array[1] );
                        }
                    }

                    return  true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(url.startsWith( HttpUrlList.url_web_close )) {
                        setResult(RESULT_OK, getCookieIntent() );

                        finish();
                    }else if(url.startsWith( HttpUrlList.url_web_link )){
                        String[] array = url.split( "hym://showURL\\?url=" );
                        if(array.length == 2){
                            startWebBrowser( array[1] );
                        }
                    }

                    return  true;
                }
            });
            view.getSettings().setDomStorageEnabled(true);
            view.getSettings().setJavaScriptEnabled(true);
            String param = "";
            if(this.getIntent().hasExtra(KEY_PARAM)){
                if(TextUtils.isEmpty( this.getIntent().getExtras().getString( KEY_PARAM ) ) == false) {
                    param = this.getIntent().getExtras().getString( KEY_PARAM );
                    byte[] postData = param.getBytes();
                    view.postUrl(this.getIntent().getExtras().getString( KEY_URL ), postData );
                }else{
                    view.loadUrl(this.getIntent().getExtras().getString( KEY_URL ));
                }
            }else{
                view.loadUrl(this.getIntent().getExtras().getString( KEY_URL ));
            }
        }
    }

    @Override
    public void setInit() {
        setContentView( R.layout.activity_webview_for_chatting );
    }

    @Override
    public void setUIControl() { }

    private void setTitleUI( String strTitle ){
        if(TextUtils.isEmpty( strTitle )) {
            RelativeLayout layoutTitle2 = (RelativeLayout) findViewById(R.id.layoutTitle_2);
            layoutTitle2.setVisibility(View.VISIBLE);

            ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }else{
            RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.layoutTitle);
            TextView textTitle = (TextView) layoutTitle.findViewById( R.id.textTitle );
            if(strTitle.equals("GONE")){
                layoutTitle.setVisibility(View.GONE);
                textTitle.setText("");
            }else{
                layoutTitle.setVisibility(View.VISIBLE);
                textTitle.setText( strTitle );
            }
        }

        if ( SharedPreferencesFunc.getflagServiceChatting( this.getApplicationContext() ) ) {
            final ImageButton btnChat = (ImageButton)findViewById(R.id.btnChat);
            btnChat.setVisibility(View.VISIBLE);
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChatListActivity();
                }
            });
        }
    }

    private Intent getCookieIntent() {
        Intent intent = new Intent();

        String domain = HttpUrlList.HOSTNAME;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(domain);
        cookie = TextUtils.isEmpty( cookie )? "": cookie;
        intent.putExtra( "cookie", cookie );

        return intent;
    }

    private void clearCookies() {
        if(Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this.getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private JSONObject convertParamToJson(String param) throws JSONException {
        String strConvert = param.replaceAll("=", "\":\"");
        strConvert = strConvert.replaceAll("&", "\",\"");
        strConvert = "{\"" + strConvert + "\"}";

        JSONObject obj = new JSONObject( strConvert );

        return obj;
    }

    /*
    chatting service related functions
     */
    private void registerChatRCVReceiver() {
        receiverMsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(EnvConfig.action_rcv_receive)) {
                    reSetUnidentifiedCount();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(EnvConfig.action_rcv_receive);
        registerReceiver(receiverMsg, filter);
    }

    private void reSetUnidentifiedCount(){
        if ( SharedPreferencesFunc.getflagServiceChatting( this.getApplicationContext() ) ) {
            CustomSQLiteOpenHelper chatSQLHelper = new CustomSQLiteOpenHelper(this.getApplicationContext());
            SQLiteDatabase db = chatSQLHelper.getReadableDatabase();
            int unidentifiedCount = chatSQLHelper.CF_getAllUnidentifiedCount(db, true);
            chatSQLHelper.close();

            final TextView textChatCnt = (TextView) findViewById(R.id.textChatCnt);
            if( SharedPreferencesFunc.getFlagChatOn( this.getApplicationContext() ) ){
                textChatCnt.setBackgroundResource( R.drawable.border_number );

                if (unidentifiedCount > 0) {
                    if(unidentifiedCount > 99) unidentifiedCount = 99;

                    textChatCnt.setVisibility(View.VISIBLE);
                    textChatCnt.setText(unidentifiedCount + "");
                }else{
                    textChatCnt.setVisibility(View.GONE);
                }
            }else{
                textChatCnt.setBackgroundResource( R.drawable.border_number_2 );

                textChatCnt.setText("OFF");
                textChatCnt.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startChatListActivity(){
        Intent chatListActivity = new Intent( this, Activity_ChatList.class );
        chatListActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity( chatListActivity );
    }

    private void startWebBrowser( String strURL ){
        String preHTTP = "";
        if( strURL.length()>=8 ){
            preHTTP = strURL.substring( 0, 8 ).toLowerCase();
        }else{
            preHTTP = "";
        }

        if( preHTTP.startsWith( "http://" ) == false &&
            preHTTP.startsWith( "https://" ) == false ){
            strURL = "http://" + strURL;
        }

        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData( Uri.parse( strURL ) );
        startActivity( intent );
    }
}
