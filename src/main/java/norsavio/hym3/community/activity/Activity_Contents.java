/*
 * Hosts the main content WebView and routes the custom links it raises. setUIControl wires the
 * WebView and POSTs the stored member id to the login page. shouldOverrideUrlLoading turns logout,
 * external-link, alarm, video and new-password URLs into native actions, and JavaScript alerts and
 * confirms become CustomDialogs. Page file inputs open a camera-or-gallery chooser whose result
 * returns through onActivityResult to the pending ValueCallback. Logout is an HTTP request whose
 * reply comes back through the WeakReferenceHandler to handleMessage. The chat badge is refreshed
 * on resume and on chat broadcasts, and launch extras open a chat room or push page at most once
 * per instance.
 */
package norsavio.hym3.community.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.BackDoubleClickCloseHandler;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.Constants;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Contents extends Activity_ForChatting implements WeakReferenceHandler.ObjectHandlerMessage {

	/**
	 * Passed to HttpConnection.getHttpData as the success and error message codes for the logout
	 * request; handleMessage switches on them.
	 */
	private final int HANDLERJOB_LOGOUT = 0;
	private final int HANDLERJOB_ERROR_LOGOUT = 1;
	/**
	 * Created in setInit; gets the logout HTTP results back as Messages whose obj is a String.
	 */
	private WeakReferenceHandler handler;
	private BackDoubleClickCloseHandler backHandler;
	private WebView webView;
	private BroadcastReceiver receiver;
	/**
	 * Read from launch extras; in onResume "CH" opens the chat room, and any other non-empty code
	 * opens the push web view with arg1..arg3.
	 */
	private String startCode = "";
	/**
	 * For "CH" arg1 and arg2 become the chat and receiver numbers (str1, str2 the receiver name
	 * and id); otherwise they are key1, key2 and pushNo.
	 */
	private int arg1 = 0;
	private int arg2 = 0;
	private int arg3 = 0;
	private String str1 = "";
	private String str2 = "";
	/**
	 * Set once the launch extras have been acted on, and saved in the instance state, so a
	 * recreated activity does not open the same chat room or push page again.
	 */
	private boolean flagUseIntentData = false;
	private static final int REQUESTCODE_INPUT_FILE_REQUEST = 99;
	private static final int REQUEST_PERMISSION_STORAGE = 98;
	/**
	 * Each callback is cleared after it gets a value, so the WebView is never answered twice for
	 * one chooser request.
	 */
	private ValueCallback<Uri> mUploadMsgCallback;
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * A "file:" URI string for the camera target, set in imageChooser and read by getResultUri
	 * when the chooser returns no data.
	 */
	private String mCameraPath;
	

	@Override
	public void handleMessage(Message msg) {
		try {
			// The progress dialog from requestLogout is dismissed first for both success and error
			// replies; a JSON parse failure in the success branch is swallowed.
			dismissProgressDialog();
			
			switch (msg.what) {
			case HANDLERJOB_LOGOUT:
				setResultOfLogout(new JSONObject((String)msg.obj));
				break;
			case HANDLERJOB_ERROR_LOGOUT:
				showDlgOfHttpError((String)msg.obj, false);
				break;
			}
		} catch(Exception e) {
			
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only stores the extras; they are acted on later in onResume.
		setIntentData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made and registered on each start while the chat service flag is on;
		// onStop unregisters it.
		if(SharedPreferencesFunc.getflagServiceChatting(getApplicationContext()))
			registerChatRCVReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!isFinishing()) {
			// Example: extras startCode "CH", arg1 5 open the chat room for chat 5 on the first
			// resume, and flagUseIntentData stops it on later resumes.
			if(!TextUtils.isEmpty(startCode) && !flagUseIntentData) {
				flagUseIntentData = true;
				if(startCode.equals("CH"))
					startChatRoomActivity();
				else 
					startWebViewActivity(startCode, arg1, arg2, arg3);
			}
			reSetUnidentifiedCount();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public void onBackPressed() {
		// On the contents host, or before any URL is loaded, back goes to the double-press close
		// handler; on any other page it steps back in WebView history.
		if(webView!=null && (webView.getUrl() == null || webView.getUrl().contains(HttpUrlList.HOSTNAME_CONTENTS)))
			backHandler.CF_onBackPressed();
		else
			webView.goBack();
	}


	@Override
	public void setInit() {
		setContentView(R.layout.activity_contents);
		handler = new WeakReferenceHandler(this);
		backHandler = new BackDoubleClickCloseHandler(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("flagUseIntentData", flagUseIntentData);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState.containsKey("flagUseIntentData"))
			flagUseIntentData = savedInstanceState.getBoolean("flagUseIntentData");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only an OK result for the chooser request code delivers a URI. The callback used depends
		// on the API level: the Uri[] one on Lollipop and later, the single Uri one before. The
		// array always has one element, which may be null if getResultUri finds nothing.
		if(requestCode == REQUESTCODE_INPUT_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
				
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
				if(mFilePathCallback == null)
					return;
				
				Uri[] results = new Uri[] {getResultUri(intent)};
				
				mFilePathCallback.onReceiveValue(results);
				mFilePathCallback = null;
				
			} else {
				if(mUploadMsgCallback == null)
					return;
				
				Uri result = getResultUri(intent);
				
				mUploadMsgCallback.onReceiveValue(result);
				mUploadMsgCallback = null;
			}
			
		} else {
			// Any other result answers pending callbacks with null; the WebView needs an answer
			// before the page can open another chooser.
			if(mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
			if(mUploadMsgCallback != null) mUploadMsgCallback.onReceiveValue(null);
			mFilePathCallback = null;
			mUploadMsgCallback = null;
		}
	}

	

	/**
	 * Each field keeps its default unless the matching extra is present.
	 */
	private void setIntentData() {
		if(getIntent() != null) {
			if(getIntent().hasExtra("startCode"))
				startCode = getIntent().getExtras().getString("startCode");
			if(getIntent().hasExtra("arg1"))
				arg1 = getIntent().getExtras().getInt("arg1");
			if(getIntent().hasExtra("arg2"))
				arg2 = getIntent().getExtras().getInt("arg2");
			if(getIntent().hasExtra("arg3"))
				arg3 = getIntent().getExtras().getInt("arg3");
			if(getIntent().hasExtra("str1"))
				str1 = getIntent().getExtras().getString("str1");
			if(getIntent().hasExtra("str2"))
				str2 = getIntent().getExtras().getString("str2");
		}
	}

	@Override
	public void setUIControl() {
		
		// The chat button exists in the layout but is shown and wired only while the chat service
		// flag is on.
		if(SharedPreferencesFunc.getflagServiceChatting(getApplicationContext())) {
			ImageButton btnChatting = (ImageButton)findViewById(R.id.btnChat);
			btnChatting.setVisibility(View.VISIBLE);
			btnChatting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startChatListActivity();
				}
			});
		}
		
		
		webView = (WebView)findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				
				ProgressBar progressbar = (ProgressBar)findViewById(R.id.progressBar);
				progressbar.setProgress(newProgress);
				// The bar stays visible while loading below 100 percent; onPageFinished also hides
				// it.
				if(newProgress < 100)
					progressbar.setVisibility(View.VISIBLE);
				else
					progressbar.setVisibility(View.GONE);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
				// Returning true makes the page wait until result.confirm() runs on dismiss; the
				// back key is disabled, so the dialog closes only through its button.
				CustomDialog dialog = new CustomDialog(Activity_Contents.this);
				dialog.show();
				dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
				dialog.CF_setTextContent(message);
				dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						result.confirm();
					}
				});
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
				CustomDialog dialog = new CustomDialog(Activity_Contents.this);
				dialog.show();
				dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
				dialog.CF_setTextContent(message);
				dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_cancel), getResources().getString(R.string.btn_ok));
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// CF_getCanceled tells the cancel button from OK, and the page's confirm()
						// returns false or true to match.
						if(!((CustomDialog)dialog).CF_getCanceled()) 
							result.confirm();
						else 
							result.cancel();
					}
				});
				return true;
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// The popup is given the same WebView through the transport, so target windows
				// load in this view with JavaScript, DOM storage and file access enabled.
				WebSettings settings = view.getSettings();
				settings.setDomStorageEnabled(true);
				settings.setJavaScriptEnabled(true);
				settings.setAllowFileAccess(true);
				settings.setAllowContentAccess(true);
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(view);
				resultMsg.sendToTarget();
				return false;
			}
			
			// Older file-chooser hooks with no @Override: the one-argument form opens the gallery
			// only, and the others go through imageChooser with the camera offered.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMsgCallback = uploadMsg;
				Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("image/*");

        startActivityForResult(getContentIntent, REQUESTCODE_INPUT_FILE_REQUEST);
      }
	
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg,acceptType,"");
			}
	
      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMsgCallback = uploadMsg;
				imageChooser();
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Needs both the storage-write and camera permissions. Without them it starts the
				// permission request and returns false, so the WebView gets no file this time and
				// the user must tap the input again.
				if(CommonFunction.CF_checkPermission(getApplicationContext(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
							&& CommonFunction.CF_checkPermission(getApplicationContext(),android.Manifest.permission.CAMERA)) {
					
					// A chooser still pending is answered with null before its callback is
					// replaced.
					if(mFilePathCallback != null) {
						mFilePathCallback.onReceiveValue(null);
					}
					mFilePathCallback = filePathCallback;

					imageChooser();
					
					return true;
				}
				else {
					requestWRITE_EXTERNAL_STORAGE_Permission();
				}
				return false;
			}
			
			@SuppressWarnings({ "unused", "deprecation" })
			private void imageChooser() {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera is offered only when some app can handle the capture intent.
				if(takePictureIntent.resolveActivity(getPackageManager()) != null) {
					File photoFile = null;
					try {
						photoFile = createImageFile();
						takePictureIntent.putExtra("PhotoPath",mCameraPath);
					} catch (IOException e) {
						e.printStackTrace();
						// Without a file to take the picture into, the camera is not offered.
						takePictureIntent = null;
						mCameraPath = null;
					}
					if(photoFile != null) {
						// mCameraPath and EXTRA_OUTPUT point at the same file, so getResultUri can
						// find the photo when the camera returns no data.
						mCameraPath = "file:" + photoFile.getAbsolutePath();
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					}
				} else {
					takePictureIntent = null;
				}
				
				Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
				getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
				getContentIntent.setType("image/*");
				
				Intent[] intentArray;
				// The gallery intent is the main chooser target, and the camera, when present, is
				// added as an extra initial choice.
				if(takePictureIntent != null) {
					intentArray = new Intent[]{takePictureIntent};
				} else {
					intentArray = new Intent[0];
				}
				
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "사진 추가");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
				
				startActivityForResult(chooserIntent,REQUESTCODE_INPUT_FILE_REQUEST);
			}
			
			private File createImageFile() throws IOException {
				// Only a path is built, named from a timestamp to the second inside the public
				// Pictures directory; the camera app writes the file.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String imageFileName = "JPEG_" + timeStamp + "_";
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File imageFile = new File(storageDir,imageFileName + ".jpg");
				return imageFile;
			}
			
		});
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				ProgressBar progressbar = (ProgressBar)findViewById(R.id.progressBar);
				progressbar.setVisibility(View.GONE);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// This overload is used on API 24 and later, and the String overload below on
				// older versions; both hold the same routing, so a change must go into both.
				String url = request.getUrl().toString();
				
				// Each matched custom URL returns true so the WebView does not try to load it; any
				// other URL returns false and loads normally.
				if(url.startsWith(HttpUrlList.url_web_logOut)) {
					showDlgOfLogOut();
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_link)) {
					String[] arrURL = url.split("hym://showURL\\?url=");
					if(arrURL.length == 2)
						startWebBrowser(arrURL[1]);
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_alarm)) {
					// Needs exactly one "?". The query needs code, key1 and key2, and pushNo
					// defaults to 0. getInt also accepts numeric strings, which is what
					// convertParamToJson produces.
					String[] arrURL = url.split("\\?");
					if(arrURL.length == 2) {
						try {
							JSONObject jsonLink = convertParamToJson(arrURL[1]);
						
							if(jsonLink.has("code") && jsonLink.has("key1") && jsonLink.has("key2")) {
							
								String code = jsonLink.getString("code");
								int arg1 = jsonLink.getInt("key1");
								int arg2 = jsonLink.getInt("key2");
								int arg3 = 0;
								if(jsonLink.has("pushNo"))
									arg3 = jsonLink.getInt("pushNo");
								startWebViewActivity(code, arg1, arg2, arg3);
							}
						
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_youtube)) {
					// Everything after "id=" is taken as the video id and opened in an outside
					// viewer.
					String[] arrURL = url.split("id=");
					if(arrURL.length == 2) {
						String youtubeId = arrURL[1];
				
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://www.youtube.com/watch?v="+youtubeId));
						startActivity(intent);
					}
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_newPw)) {
					// The text after "v=" is stored as the new password exactly as it appears in
					// the URL, without URL-decoding.
					String[] arrURL = url.split("v=");
					if(arrURL.length == 2) {
						String value = arrURL[1];
						SharedPreferencesFunc.setNewPassword(getApplicationContext(), value);
					}
					return true;
				}
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith(HttpUrlList.url_web_logOut)) {
					showDlgOfLogOut();
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_link)) {
					String[] arrURL = url.split("hym://showURL\\?url=");
					if(arrURL.length == 2)
						startWebBrowser(arrURL[1]);
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_alarm)) {
					String[] arrURL = url.split("\\?");
					if(arrURL.length == 2) {
						try {
							JSONObject jsonLink = convertParamToJson(arrURL[1]);
						
							if(jsonLink.has("code") && jsonLink.has("key1") && jsonLink.has("key2")) {
							
								String code = jsonLink.getString("code");
								int arg1 = jsonLink.getInt("key1");
								int arg2 = jsonLink.getInt("key2");
								int arg3 = 0;
								if(jsonLink.has("pushNo"))
									arg3 = jsonLink.getInt("pushNo");
								startWebViewActivity(code, arg1, arg2, arg3);
							}
						
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_youtube)) {
					String[] arrURL = url.split("id=");
					if(arrURL.length == 2) {
						String youtubeId = arrURL[1];
				
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://www.youtube.com/watch?v="+youtubeId));
						startActivity(intent);
					}
					return true;
				} 
				else if(url.startsWith(HttpUrlList.url_web_newPw)) {
					String[] arrURL = url.split("v=");
					if(arrURL.length == 2) {
						String value = arrURL[1];
						SharedPreferencesFunc.setNewPassword(getApplicationContext(), value);
					}
					return true;
				}
				return false;
			}
		});
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// The first page is a form POST carrying the stored member id; getBytes uses the platform
		// default charset.
		String postData = "memberId="+SharedPreferencesFunc.getUserId(getApplicationContext());
		webView.postUrl(HttpUrlList.url_web_login, postData.getBytes());
		
	}

	
	// turns a "k1=v1&k2=v2" query string into a flat JSON object of strings
	private JSONObject convertParamToJson(String message)throws JSONException {
		// Example: "code=A&key1=3" becomes "code":"A","key1":"3" inside braces, so every value is
		// a JSON string and nothing is URL-decoded.
		String value = message;
		value = value.replaceAll("=","\":\"");
		value = value.replaceAll("&","\",\"");
		JSONObject json = new JSONObject("{\""+value+"\"}");
		return json;
	}
	
	private void reSetUnidentifiedCount() {
		if(SharedPreferencesFunc.getflagServiceChatting(getApplicationContext())) {
			// The count is read, and the helper closed, before any view is touched.
			CustomSQLiteOpenHelper dbhelper = new CustomSQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			
			int countAll = dbhelper.CF_getAllUnidentifiedCount(db, true);
			
			dbhelper.close();
			
			TextView textUnidentifiedCnt = (TextView)findViewById(R.id.textChatCnt);
			
			// With chat on, the count is capped at two digits, so 150 shows "99" and 0 hides the
			// badge; with chat off the badge always shows "OFF" in the second style.
			if(SharedPreferencesFunc.getFlagChatOn(getApplicationContext())) {
				textUnidentifiedCnt.setBackgroundResource(R.drawable.border_number);
				
				if(countAll > 0) {
					int displayCount = Math.min(99, countAll);
					textUnidentifiedCnt.setVisibility(View.VISIBLE);
					textUnidentifiedCnt.setText(displayCount+"");
				} else {
					textUnidentifiedCnt.setVisibility(View.GONE);
				}
			} else {
				textUnidentifiedCnt.setBackgroundResource(R.drawable.border_number_2);
				textUnidentifiedCnt.setText("OFF");
				textUnidentifiedCnt.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	private void registerChatRCVReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter registers only this action, and the check keeps the handler limited
				// to it.
				if(intent.getAction().equals(EnvConfig.action_rcv_receive)) {
					reSetUnidentifiedCount();
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(EnvConfig.action_rcv_receive);
		registerReceiver(receiver,filter);
	}
	
	
	private void requestWRITE_EXTERNAL_STORAGE_Permission() {
		// If the system offers a rationale for any of the three permissions, they are requested
		// again at once.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
			
			ActivityCompat.requestPermissions(Activity_Contents.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE);
			
		} else {
			// Both flags record an earlier request. When one was made and no rationale is offered
			// now, the system prompt is not shown again, so a dialog offers this app's settings
			// page instead.
			if(SharedPreferencesFunc.getReqPermissionStorage(Activity_Contents.this) && SharedPreferencesFunc.getReqPermissionCamera(Activity_Contents.this)){
				CustomDialog dialogStorage = new CustomDialog(Activity_Contents.this);
				dialogStorage.show();
				dialogStorage.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
				dialogStorage.CF_setTextContent(getResources().getString(R.string.dlg_p_r_storage_camera_denied));
				dialogStorage.CF_setDoubleButtonText(getResources().getString(R.string.btn_close), getResources().getString(R.string.btn_setting));
				dialogStorage.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(!((CustomDialog)dialog).CF_getCanceled())
							startAppSettingActivity();
					}
				});
			} else {
				// First time: the flags are recorded before the system prompt is requested.
				SharedPreferencesFunc.setReqPermissionStorage(getApplicationContext(), true);
				SharedPreferencesFunc.setReqPermissionCamera(getApplicationContext(), true);
				ActivityCompat.requestPermissions(Activity_Contents.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE);
			}
		}
	}
	
	
	/**
	 * Clears the chat info and message tables, then the image cache. The cache is created first
	 * when missing, so CP_get has something to clear, and cache errors are only printed.
	 */
	private void deleteChatting() {
		CustomSQLiteOpenHelper dbHelper = new CustomSQLiteOpenHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		dbHelper.CF_deleteChatInfoTable(db, false);
		dbHelper.CF_deleteMessageTable(db, true);

		try {
			FileCacheFactory.CP_initialize(this);
			if(!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME))
				FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
			
			FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME).CP_clear();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	private void showDlgOfLogOut() {
		CustomDialog dialog = new CustomDialog(this);
		dialog.show();
		// The dialog text depends on whether the chat service flag is on; only the yes button,
		// which is not a cancel, sends the logout request.
		if(SharedPreferencesFunc.getflagServiceChatting(getApplicationContext()))
			dialog.CF_setTextContent(getResources().getString(R.string.dlg_logout_2));
		else
			dialog.CF_setTextContent(getResources().getString(R.string.dlg_logout));
		dialog.CF_setDoubleButtonText(getResources().getString(R.string.btn_no), getResources().getString(R.string.btn_yes));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!((CustomDialog)dialog).CF_getCanceled()) {
					try {
						requestLogout();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	

	/**
	 * Runs only after the server confirms logout: it clears local chat data, resets the stored
	 * login fields, returns RESULT_OK with the logout flag to the caller and finishes.
	 */
	private void logOut() {
		deleteChatting();
		SharedPreferencesFunc.setLogInInfo(getApplicationContext(), 0, "", "", "", "", "", "", "", "", false, true);
		Intent intent = new Intent();
		intent.putExtra(Constants.KEY_INTENT_LOGOUT, true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	

	private void requestLogout() throws JSONException {
		showProgressDialog();
		
		JSONObject json = new JSONObject();
		json.put("memberId", SharedPreferencesFunc.getUserId(getApplicationContext()));
		json.put("memberNo", SharedPreferencesFunc.getUserNo(getApplicationContext()));
		
		// The body is "&data=" plus the URL-encoded JSON of memberId and memberNo; the reply
		// arrives in handleMessage through handler.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("&");
			sb.append("data");
			sb.append("=");
			sb.append(URLEncoder.encode(json.toString(),"utf-8"));
			
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpConnection.getHttpData(HttpUrlList.url_logout, sb, handler, HANDLERJOB_LOGOUT, HANDLERJOB_ERROR_LOGOUT);
	}
	
	
	private void setResultOfLogout(JSONObject json) throws JSONException {
		// Logs out only on flagOk true; false shows errorMsg if present, and a reply without
		// flagOk does nothing.
		if(json.has("flagOk")) {
			if(!json.getBoolean("flagOk")) {
				if(json.has("errorMsg"))
					showDlgOfHttpError(json.getString("errorMsg"),false);
			}
			else 
				logOut();
		}
	}
	
	
	private Uri getResultUri(Intent data) {
		Uri resultUri = null;
		
		// A picked item supplies data: its data string is used from Lollipop on, and before that a
		// "file:" path resolved from the content URI.
		if((data != null) && !TextUtils.isEmpty(data.getDataString())) {
			
			String url = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
										? data.getDataString()
										: "file:" + CommonFunction.CF_getPathOfUri(getApplicationContext(), data.getData());
			resultUri = Uri.parse(url);
			
		} else {
			// With no data the camera file is assumed; it is shrunk, rotated and rewritten in
			// place before its URI is returned.
			if(mCameraPath != null) {
				resultUri = Uri.parse(mCameraPath);
				
				try {
					String path = resultUri.getPath();
					
					if(path == null) {
						return resultUri;
					}
					
					// image size
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					
					// image orientation
					int orientation = CommonFunction.CF_getImageOrientation(path);
					
					// width, height
					int actualWidth = options.outWidth;
					int actualHeight = options.outHeight;
					
					options.inJustDecodeBounds = false;
					
					// width, height check
					if(actualWidth > EnvConfig.max_photo_width || actualHeight > EnvConfig.max_photo_width) {
						// sampleSize is the power of two nearest the needed shrink: with max M and
						// longest side 4M, ratio 0.25 gives log2 2 and sample 4; 3M gives 1.58,
						// rounded to 2, sample 4; 1.4M gives 0.49, rounded to 0, sample 1.
						double scaleRatio = (double)EnvConfig.max_photo_width / Math.max(actualWidth, actualHeight);
						int sampleSize = (int)Math.pow(2.0, (int)Math.round(Math.log(scaleRatio) / Math.log(0.5)));
						options.inSampleSize = sampleSize;
						
						// Divides like the decoder, so the second check sees the decoded size.
						actualWidth /= sampleSize;
						actualHeight /= sampleSize;
					}
					
					// scaled image
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					
					// width, height check
					if(actualWidth > EnvConfig.max_photo_width || actualHeight > EnvConfig.max_photo_width) {
						// The shorter side is scaled by the same ratio as the longer: width 1.5M
						// and height M give a result of M by about 0.67M.
						int kernel = (int)(Math.min(actualWidth, actualHeight) * ((double)EnvConfig.max_photo_width / Math.max(actualWidth, actualHeight)));
						
						if(actualWidth > actualHeight)
							bitmap = Bitmap.createScaledBitmap(bitmap, EnvConfig.max_photo_width, kernel, true);
						else
							bitmap = Bitmap.createScaledBitmap(bitmap, kernel, EnvConfig.max_photo_width, true);
					}
					
					if(bitmap == null)
						bitmap = BitmapFactory.decodeFile(path, options);
					
					// The rotated bitmap overwrites the camera file as a quality-100 JPEG, and a
					// media scan is requested; any failure is ignored and the URI is still
					// returned.
					if(bitmap != null) {
						// rotated bitmap
						bitmap = CommonFunction.CF_rotateBitmap(bitmap, orientation);
						// file to new scaled, rotated image
						File file = new File(path);
						// stream
						OutputStream os = new FileOutputStream(file);
						// write image
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						// flush & close stream
						os.flush();
						os.close();
						// bitmap recycle
						bitmap.recycle();
						// notify image scanning
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
					}
					
				} catch(Exception e) {
					
				}
			}
		}
		return resultUri; 
	}
	
	
	private void startWebBrowser(String value) {
		String httpStr = "";
		if(value.length() >= 8)
			httpStr = value.substring(0,8).toLowerCase();
		String url = value;
		if(!httpStr.startsWith("http://") && !httpStr.startsWith("https://"))
			url = "http://" + url;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	

	private void startWebViewActivity(String code, int arg1, int arg2, int arg3) {
		Intent intent = new Intent(this,Activity_WebViewForChatting.class);
		intent.putExtra(Activity_WebViewForChatting.KEY_TITLE, "");
		intent.putExtra(Activity_WebViewForChatting.KEY_URL, HttpUrlList.url_web_pushPrev);
		// Example: code "X", 3, 4, 0 give "code=X&key1=3&key2=4&pushNo=0", the push page's
		// parameter string.
		intent.putExtra(Activity_WebViewForChatting.KEY_PARAM, "code="+code+"&key1="+arg1+"&key2="+arg2+"&pushNo="+arg3);
		startActivity(intent);
	}
	

	private void startChatListActivity() {
		Intent intent = new Intent(this,Activity_ChatList.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing chat list already in the task instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	

	private void startChatRoomActivity() {
		Intent intent = new Intent(this,Activity_ChatRoom.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Values come from the launch extras read in setIntentData.
		intent.putExtra(Constants.KEY_CHAT_NO, arg1);
		intent.putExtra(Constants.KEY_RECEIVER_NO, arg2);
		intent.putExtra(Constants.KEY_RECEIVER_NAME, str1);
		intent.putExtra(Constants.KEY_RECEIVER_ID, str2);
		startActivity(intent);
	}
	

	private void startAppSettingActivity() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" URI with this app's package name opens this app's system details page,
		// where the permissions can be changed.
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}
}
