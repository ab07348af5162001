/*
 * Runs the login screen: it checks the app's default permissions, fades the intro panel out, and
 * logs the member in, either automatically from stored credentials or when the login button is
 * pressed. When permissions are missing, it routes through a guide dialog, a retry dialog or a
 * settings dialog until they are granted or the activity ends. A login posts a URL-encoded JSON
 * form to the server through HttpConnection, and the reply returns through WeakReferenceHandler to
 * handleMessage and setResultOfLogin. On success, the member data is stored in preferences and the
 * contents activity starts. The shared flags gate button clicks, choose permission request codes
 * and make sure launch extras are forwarded only once.
 */
package norsavio.hym3.community.activity;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.Constants;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.Regex;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.dialog.PermissonDialog;
import norsavio.hym3.community.netwrok.HttpConnection;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives HTTP results through WeakReferenceHandler.ObjectHandlerMessage, so handleMessage is
 * where every login reply and network error arrives.
 */
public class Activity_Main extends Activity_Default implements WeakReferenceHandler.ObjectHandlerMessage {
	/**
	 * The three activity request codes must stay distinct, because onActivityResult branches on
	 * them to tell the contents, web view and overlay-settings results apart.
	 */
	private final int REQUESTCODE_ACTIVITY_WEBVIEW = 0;
	private final int REQUESTCODE_ACTIVITY_CONTENTS = 1;
	private final int REQUESTCODE_ACTIVITY_OVERLAY = 2;
	
	/**
	 * The intro delay in milliseconds: showContents is posted this long after permissions are
	 * confirmed, before its own 500 ms slide-out starts.
	 */
	private final long INTRO_ANIM_DURATION = 800;

	// JOBCODE for WeakReferenceHandler
	private final int HANDLERJOB_LOGIN = 0;
	/**
	 * These job codes are passed to HttpConnection.getHttpData and come back as msg.what in
	 * handleMessage, so they must match the case labels there.
	 */
	private final int HANDLERJOB_ERROR_LOGIN = 1;

	// 기본 퍼미션 요청 코드
	private final int REQUEST_PERMISSION_DEFAULT = 98;
	/**
	 * The AUTO code marks a request made before contents were shown; only its result triggers
	 * showContents in onRequestPermissionsResult, while the plain code's result is not acted on
	 * there.
	 */
	private final int REQUEST_PERMISSION_DEFAULT_AUTO = 99;

	private CustomDialog dlgRetryPermission;// 왜 사용자의 권한 요청을 거부한 이유에 대한 알림창. [다시 입력] [종료] 두 가지 버튼. 종료 -> 앱 종료
	private CustomDialog dlgSettingPermission; // 퍼미션이 필요한 이유에 대한 알림창. [앱 종료] [설정] 두 가지 버튼. 설정 클릭 ->퍼미션 설정창
	/**
	 * Created lazily, and set back to null on dismiss, so the next call builds a fresh dialog.
	 */
	private PermissonDialog dlgGuidePermission;

	/**
	 * Built in setInit with this activity as its target; it delivers login replies to
	 * handleMessage.
	 */
	private WeakReferenceHandler handler;

	/**
	 * Gates every button in onClickLoginLayoutListener: it is false while the intro runs or a
	 * login request is in flight, and true again after a reply, an error, a failed input check or
	 * a missing permission.
	 */
	private boolean flagUseClick;

	/**
	 * Becomes true once showContents starts; onResume then just hides the intro instead of
	 * replaying the animation, and the permission dialogs use it to choose between the two request
	 * codes.
	 */
	private boolean flagShowContents;
	/**
	 * Set when state is restored after recreation; checkAutoLogin refuses to auto-login when it is
	 * true, so a rotated or restored screen does not send a second login.
	 */
	private boolean flagOnSave;
	private boolean flagShowDlgPermission; // 기본권한 알림창을 띄운 상태냐?
	/**
	 * Ensures the overlay-permission prompt in checkAutoLogin appears at most once per activity
	 * instance.
	 */
	private boolean flagReqOverlay;

	private LinearLayout linIntro;
	private EditText edtId, edtPw;

	// intent data.
	private String startCode = "";
	/**
	 * Launch extras are copied here by setIntentData and forwarded to the contents activity; the
	 * defaults (empty strings, zeros) apply when an extra is absent.
	 */
	private int arg1 = 0;
	private int arg2 = 0;
	private int arg3 = 0;
	private String str1 = "";
	private String str2 = "";

	/**
	 * Saved and restored with instance state, so launch extras reach the contents activity only on
	 * the first successful login, not on later logins after logout.
	 */
	private boolean flagIntentDataUse = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FCM is initialised first so that a push token may already be available when getFCMId
		// builds the login payload.
		initFCM();
		// Reads the launch intent's optional extras once; startContentsActivity forwards them only
		// when startCode is non-empty.
		setIntentData();
		SharedPreferencesFunc.setKillAppInfo(getApplicationContext(), false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relies on setUIControl having already bound linIntro, edtId and edtPw, since every
		// branch below dereferences them.
		if (checkDefaultPermissions()) {
			if (!flagShowContents) {
				// After permissions are granted, the intro is shown for INTRO_ANIM_DURATION ms and
				// then slides out; showContents then leads to checkAutoLogin.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showContents();
					}
				}, INTRO_ANIM_DURATION);

			} else {
				linIntro.setVisibility(View.GONE);
				flagUseClick = true;
			}
			// Prefills the fields from stored credentials only when both are empty, so text the
			// user typed or restored state is not overwritten.
			if (edtId.getText().length() == 0 && edtPw.getText().length() == 0) {
				edtId.setText(SharedPreferencesFunc.getUserId(getApplicationContext()));
				edtPw.setText(SharedPreferencesFunc.getUserPw(getApplicationContext()));
			}
		} else {
			// On the first missing-permission resume, the guide dialog is shown; on later resumes,
			// the retry dialog is shown instead, unless the settings dialog is already up, so the
			// two are never stacked.
			if (!flagShowDlgPermission) {
				showDlgGuidePermission();
			} else {
				if (dlgSettingPermission == null || !dlgSettingPermission.isShowing()) {
					showDlgRetryPermission();
				}
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the contents activity returns with the logout extra, the fields are cleared; any
		// other non-OK result closes this screen as well.
		if (requestCode == REQUESTCODE_ACTIVITY_CONTENTS) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra(Constants.KEY_INTENT_LOGOUT)) {
						edtId.setText("");
						edtPw.setText("");
					}
				}
			} else {
				SharedPreferencesFunc.setKillAppInfo(Activity_Main.this, false);
				finish();
			}
		} else if (requestCode == REQUESTCODE_ACTIVITY_WEBVIEW) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra(Constants.KEY_INTENT_ID)) {
						edtId.setText(data.getExtras().getString(Constants.KEY_INTENT_ID));
					}
					if (data.hasExtra(Constants.KEY_INTENT_PW)) {
						edtPw.setText(data.getExtras().getString(Constants.KEY_INTENT_PW));
					}
				}
			}
		}
		else if(requestCode == REQUESTCODE_ACTIVITY_OVERLAY){
			// The overlay permission exists only from Android M, so on older versions the result
			// is ignored.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				boolean flagCanUse = Settings.canDrawOverlays(getApplicationContext());
				CommonFunction.CF_showCustomAlertDialog(
						Activity_Main.this,
						flagCanUse? "'다른 앱 위에 그리기' 권한 접근을 허용하셨습니다. 접근 거부는 채팅 설정에서 하실 수 있습니다." : "'다른 앱 위에 그리기' 권한 접근을 거부하셨습니다. 접근 허용은 채팅 설정에서 하실 수 있습니다."
				);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save textview
		outState.putString("id", edtId.getText().toString());
		outState.putString("pw", edtPw.getText().toString());

		outState.putBoolean("flagShowContents", flagShowContents);
		outState.putBoolean("flagIntentDataUse", flagIntentDataUse);
		outState.putBoolean("flagShowDlgPermission", flagShowDlgPermission);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Marking the restore here stops checkAutoLogin from logging in again after recreation,
		// even when credentials are stored.
		flagOnSave = true;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("id")) {
				edtId.setText(savedInstanceState.getString("id"));
			}
			if (savedInstanceState.containsKey("pw")) {
				edtPw.setText(savedInstanceState.getString("pw"));
			}
			if (savedInstanceState.containsKey("flagShowContents")) {
				flagShowContents = savedInstanceState.getBoolean("flagShowContents");
			}
			if (savedInstanceState.containsKey("flagIntentDataUse")) {
				flagIntentDataUse = savedInstanceState.getBoolean("flagIntentDataUse");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 자동 요청(REQUEST_PERMISSION_DEFAULT_AUTO)에서 권한이 허용되면 컨텐츠를 보여준다.
		if (requestCode == REQUEST_PERMISSION_DEFAULT_AUTO) {
			// The grant is accepted only when the result array has one entry per configured
			// permission and its first entry is granted; a cancelled request returns an empty
			// array and is ignored here.
			if (grantResults.length == EnvConfig.defaultPermissions.length) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (!flagShowContents) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								showContents();
							}
						}, INTRO_ANIM_DURATION);

					} else {
						linIntro.setVisibility(View.GONE);
						flagUseClick = true;
					}
				}
			}
		}
	}

	/**
	 * Any exception from Firebase is swallowed so startup continues; the token call only starts
	 * token retrieval early.
	 */
	private void initFCM() {
		try {
			FirebaseApp.initializeApp(this);
			FirebaseInstanceId.getInstance().getToken();
		} catch (Exception e) {

		}
	}

	/**
	 * A token that is not yet available becomes an empty string, so the "mobilePushId" field is
	 * always a string.
	 */
	private String getFCMId() {
		String fcm_id = FirebaseInstanceId.getInstance().getToken();
		if (fcm_id == null) {
			fcm_id = "";
		}
		return fcm_id;
	}

	@Override
	public void setInit() {
		setContentView(R.layout.activity_main);
		flagShowContents = false;
		flagUseClick = false;
		flagOnSave = false;
		flagShowDlgPermission = false;
		flagReqOverlay = false;

		handler = new WeakReferenceHandler(this);
	}

	@Override
	public void setUIControl() {
		linIntro = (LinearLayout) findViewById(R.id.layoutIntro);
		edtId = (EditText) findViewById(R.id.edtId);
		edtPw = (EditText) findViewById(R.id.edtPw);

		// All four buttons share one listener, which dispatches on the view ID and ignores clicks
		// while flagUseClick is false.
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		Button btnFindId = (Button) findViewById(R.id.btnFindId);
		Button btnFindPw = (Button) findViewById(R.id.btnFindPw);
		Button btnJoin = (Button) findViewById(R.id.btnJoin);

		btnLogin.setOnClickListener(onClickLoginLayoutListener);
		btnFindId.setOnClickListener(onClickLoginLayoutListener);
		btnFindPw.setOnClickListener(onClickLoginLayoutListener);
		btnJoin.setOnClickListener(onClickLoginLayoutListener);

		TextView txtVersion = (TextView) findViewById(R.id.textVersion);

		// A missing package info only leaves the version label unset; the screen still works.
		try {
			txtVersion.setText("Ver " + CommonFunction.CF_getAppVersionName(getApplicationContext()));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void setIntentData() {
		if (getIntent() != null) {
			if (getIntent().hasExtra("startCode")) {
				startCode = getIntent().getExtras().getString("startCode");
			}
			if (getIntent().hasExtra("arg1")) {
				arg1 = getIntent().getExtras().getInt("arg1");
			}
			if (getIntent().hasExtra("arg2")) {
				arg2 = getIntent().getExtras().getInt("arg2");
			}
			if (getIntent().hasExtra("arg3")) {
				arg3 = getIntent().getExtras().getInt("arg3");
			}
			if (getIntent().hasExtra("str1")) {
				str1 = getIntent().getExtras().getString("str1");
			}
			if (getIntent().hasExtra("str2")) {
				str2 = getIntent().getExtras().getString("str2");
			}
		}
	}

	/**
	 * Returns false at the first permission not granted; for example, with three permissions where
	 * the second is denied, it returns at i = 1 without checking the third.
	 */
	private boolean checkDefaultPermissions() {
		boolean flagPermissionsOK = false;
		for (int i = 0; i < EnvConfig.defaultPermissions.length; i++) {
			// 하나라도 허용되어 있지 않으면 false 리턴
			if (!CommonFunction.CF_checkPermission(getApplicationContext(), EnvConfig.defaultPermissions[i])) {
				return flagPermissionsOK;
			}
		}
		flagPermissionsOK = true;
		return flagPermissionsOK;
	}

	/**
	 * True if any configured permission wants a rationale; one such permission is enough to break
	 * out of the loop.
	 */
	private boolean checkDefaultPermissionRational() {
		boolean retVal = false;
		// 퍼미션 재요청이 필요하냐??
		// 해당 퍼미션의 요청 알림창을 띄운 경우가 없거나 '다시 묻지 않음' 체크 시 false 리턴
		// 해당 퍼미션의 요청 알림창을 띄운 경우가 있고 '다시 묻지 않음' 체크하지 않은 경우 true 리턴
		for (int i = 0; i < EnvConfig.defaultPermissions.length; i++) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, EnvConfig.defaultPermissions[i])) {
				retVal = true;
				break;
			}
		}
		return retVal;

	}
	
	// 권한 안내 알림창 생성. 닫히면 기본 권한 요청.
	private void showDlgGuidePermission() {
		if (dlgGuidePermission == null) {
			dlgGuidePermission = new PermissonDialog(Activity_Main.this);
		}
		if (!dlgGuidePermission.isShowing()) {
			// The flag is set before showing, so a resume while the guide is up leads to the retry
			// dialog rather than a second guide.
			flagShowDlgPermission = true;
			dlgGuidePermission.show();
			dlgGuidePermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

					// The request code depends on whether contents were already shown, so only a
					// pre-contents grant triggers showContents.
					if (flagShowContents) {
						requestDefaultPermissions(REQUEST_PERMISSION_DEFAULT);
					} else {
						requestDefaultPermissions(REQUEST_PERMISSION_DEFAULT_AUTO);
					}
					dlgGuidePermission = null;
				}
			});
		}
	}
	
	// 퍼미션이 필요한 이유에 대한 알림창. [다시입력]과 [종료]
	private void showDlgRetryPermission() {
		if (dlgRetryPermission == null) {
			dlgRetryPermission = new CustomDialog(Activity_Main.this);
		}
		if (!dlgRetryPermission.isShowing()) {
			dlgRetryPermission.show();
			dlgRetryPermission.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
			dlgRetryPermission.CF_setTextContent(getResources().getString(R.string.dlg_p_denied));
			dlgRetryPermission.CF_setDoubleButtonText(
					getResources().getString(R.string.btn_finish),
					getResources().getString(R.string.btn_retry));
			dlgRetryPermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Not canceled means the retry button was chosen, and the permissions are
					// requested again; the canceled path ends the activity.
					if (!((CustomDialog)dialog).CF_getCanceled()) {
						if (flagShowContents) {
							requestDefaultPermissions(REQUEST_PERMISSION_DEFAULT);
						} else {
							requestDefaultPermissions(REQUEST_PERMISSION_DEFAULT_AUTO);
						}
					} else {
						finish();
					}
					dlgRetryPermission = null;
				}
			});
		}
	}
	
	/**
	 * Slides the intro panel left by its own width (for example, width 1080 moves x to -1080)
	 * while fading alpha to 0.3 over 500 ms; checkAutoLogin runs only when the animation ends.
	 */
	private void showContents() {
		flagShowContents = true;

		linIntro.animate().setDuration(500);
		linIntro.animate().alpha(0.3f);
		linIntro.animate().x(-linIntro.getWidth()).y(0);
		linIntro.animate().setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Exceptions from auto-login are caught so a failure inside the animation callback
				// does not propagate out of it.
				try {
					checkAutoLogin();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	private void checkAutoLogin(){
		// 자동로그인 확인.
		if (!TextUtils.isEmpty(SharedPreferencesFunc.getUserId(getApplicationContext())) && !TextUtils.isEmpty(SharedPreferencesFunc.getUserPw(getApplicationContext())) && !flagOnSave) {
			edtId.setText(SharedPreferencesFunc.getUserId(getApplicationContext()));
			edtPw.setText(SharedPreferencesFunc.getUserPw(getApplicationContext()));
			try {
				// Clicks are disabled before the request; requestLogin re-enables them itself if
				// input or permissions fail, and the reply path re-enables them otherwise.
				flagUseClick = false;
				requestLogin();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			flagUseClick = true;
			// 마쉬멜로우 이전 버전에서는 다른 앱 위에 그리기 권한을 얻을 수 없다.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(!flagReqOverlay && !Settings.canDrawOverlays(this)) {
					flagReqOverlay = true;
					CustomDialog dialog = new CustomDialog(Activity_Main.this);
					dialog.show();
					dialog.CF_setBackKeyMode(CustomDialog.BackMode.NOTUSE);
					dialog.CF_setTextContent(getResources().getString(R.string.dlg_need_agree_overlay));
					dialog.CF_setSingleButtonText(getResources().getString(R.string.btn_ok));
					// Dismissing with the single OK button opens the overlay settings, and its
					// result comes back under REQUESTCODE_ACTIVITY_OVERLAY.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							startSettingOverlayActivity();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Checks the ID first and then the password against the Regex patterns; only the first failing
	 * field's error is shown.
	 */
	private boolean checkUserInput() {
		boolean result = false;
		if (!Regex.CF_MacherId(edtId.getText().toString())) {
			CommonFunction.CF_showCustomAlertDialog(
					Activity_Main.this,
					getResources().getString(R.string.dlg_error_id));
		} else if (!Regex.CF_MacherPw(edtPw.getText().toString())) {
			CommonFunction.CF_showCustomAlertDialog(
					Activity_Main.this,
					getResources().getString(R.string.dlg_error_pw));
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * 기본 권한 요청. 이미 요청한 적이 있고 재요청이 불가하면 설정 이동 알림창을 띄운다.
	 * @param requestCode
	 */
	private void requestDefaultPermissions(int requestCode) {
		// A rationale means the user denied before without choosing "don't ask again", so the
		// system dialog can still be shown.
		if (checkDefaultPermissionRational()) {
			ActivityCompat.requestPermissions(this, EnvConfig.defaultPermissions, requestCode);
		} else {
			// With no rationale, the stored flag tells a first-ever request, which is recorded and
			// then sent, apart from a permanent denial, which leads to the app settings dialog.
			if (SharedPreferencesFunc.getReqPermissionDefault(getApplicationContext())) {
				if (dlgSettingPermission == null) {
					dlgSettingPermission = new CustomDialog(Activity_Main.this);
				}
				if (!dlgSettingPermission.isShowing()) {
					dlgSettingPermission.show();
					dlgSettingPermission.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
					dlgSettingPermission.CF_setTextContent(
							getResources().getString(R.string.dlg_p_denied) + "\n" +
									getResources().getString(R.string.dlg_p_denied_setting));
					dlgSettingPermission.CF_setDoubleButtonText(
							getResources().getString(R.string.btn_finish),
							getResources().getString(R.string.btn_setting));
					dlgSettingPermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!((CustomDialog)dialog).CF_getCanceled()) {
								startAppSettingActivity();
								// Clearing the flag means that, on return from settings, a
								// still-missing permission shows the guide dialog again rather
								// than the retry dialog.
								flagShowDlgPermission = false;
							} else {
								finish();
							}
							dlgSettingPermission = null;
						}
					});
				}
			} else {
				SharedPreferencesFunc.setReqPermissionDefault(getApplicationContext(), true);
				ActivityCompat.requestPermissions(this, EnvConfig.defaultPermissions, requestCode);
			}
		}
	}
	
	// 오버레이 권한 설정창으로 이동
	private void startSettingOverlayActivity(){
		Intent permissionIntent;
		// Targets this package, so the settings screen opens straight to this app's overlay
		// switch.
		permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
		startActivityForResult(permissionIntent, REQUESTCODE_ACTIVITY_OVERLAY);
	}

	// 시스템 앱 권한 화면으로 이동.
	private void startAppSettingActivity(){
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}
	
	private void startContentsActivity() {
		Intent iContents = new Intent(Activity_Main.this, Activity_Contents.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing contents activity above this one instead of
		// stacking a new copy.
		iContents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		iContents.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// For example, a launch with startCode set forwards the extras on the first login; after
		// that, flagIntentDataUse blocks them.
		if (!TextUtils.isEmpty(startCode) && !flagIntentDataUse) {
			iContents.putExtra("startCode", startCode);
			iContents.putExtra("arg1", arg1);
			iContents.putExtra("arg2", arg2);
			iContents.putExtra("arg3", arg3);
			iContents.putExtra("str1", str1);
			iContents.putExtra("str2", str2);
			flagIntentDataUse = true;
		}
		startActivityForResult(iContents, REQUESTCODE_ACTIVITY_CONTENTS);
	}

	private void startActivityWebView(String title, String url, String param) {
		Intent iWebView = new Intent(Activity_Main.this, Activity_WebView.class);
		// The extra keys come from Activity_WebViewForChatting's constants, even though
		// Activity_WebView is the class started.
		iWebView.putExtra(Activity_WebViewForChatting.KEY_TITLE, title);
		iWebView.putExtra(Activity_WebViewForChatting.KEY_URL, url);
		iWebView.putExtra(Activity_WebViewForChatting.KEY_PARAM, param);
		startActivityForResult(iWebView, REQUESTCODE_ACTIVITY_WEBVIEW);
	}

	private View.OnClickListener onClickLoginLayoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (flagUseClick) {
				if (v.getId() == R.id.btnLogin) {
					try {
						requestLogin();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (v.getId() == R.id.btnFindId) {
					// The find-ID, find-password and join buttons open their page with the title
					// "GONE" and no parameters; results come back through
					// REQUESTCODE_ACTIVITY_WEBVIEW.
					String findIdUrl = HttpUrlList.url_web_findId;
					String findParam = "";
					startActivityWebView("GONE", findIdUrl, findParam);
				} else if (v.getId() == R.id.btnFindPw) {
					String findPwUrl = HttpUrlList.url_web_findPw;
					String findParam = "";
					startActivityWebView("GONE", findPwUrl, findParam);
				} else if (v.getId() == R.id.btnJoin) {
					String signUpUrl = HttpUrlList.url_web_join;
					String signUpParam = "";
					startActivityWebView("GONE", signUpUrl, signUpParam);
				}
			}
		}
	};

	private void requestLogin() throws PackageManager.NameNotFoundException, JSONException {
		if (checkDefaultPermissions()) {
			if (checkUserInput()) {
				try {
					// There may be no focused view, so the NullPointerException from
					// getCurrentFocus() is caught and the keyboard is left as it is.
					CommonFunction.CF_closeVirtualKeyboard(
							Activity_Main.this,
							getWindow().getCurrentFocus().getWindowToken());
				} catch (NullPointerException e) {

				}
				// The progress dialog stays up until setResultOfLogin or showDlgOfHttpError runs.
				showProgressDialog();

				JSONObject data = new JSONObject();
				data.put("memberId", edtId.getText().toString());
				data.put("pw", edtPw.getText().toString());
				data.put("mobileType", "android");
				data.put("uniqueAppId", CommonFunction.CF_getUUID(this));
				data.put("mobilePushId", getFCMId());
				data.put("appVersion", CommonFunction.CF_getAppVersionName(this));
				data.put("model", CommonFunction.CF_getDeviceModel());
				data.put("os", Build.VERSION.RELEASE);

				StringBuffer postData = new StringBuffer();

				try {
					// The body is one form field, "&data=" followed by the encoded JSON; for
					// example, '{"memberId":"a"}' becomes "%7B%22memberId%22%3A%22a%22%7D".
					postData.append("&");
					postData.append("data");
					postData.append("=");
					postData.append(URLEncoder.encode(data.toString(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Runs asynchronously; the reply arrives in handleMessage with HANDLERJOB_LOGIN or
				// HANDLERJOB_ERROR_LOGIN.
				HttpConnection.getHttpData(HttpUrlList.url_login,
						postData, handler, HANDLERJOB_LOGIN, HANDLERJOB_ERROR_LOGIN);
			} else {
				flagUseClick = true;
			}
		} else {
			// Without permissions, the permission request is made instead of a login, and clicks
			// are re-enabled.
			requestDefaultPermissions(REQUEST_PERMISSION_DEFAULT);
			flagUseClick = true;
		}
	}

	/**
	 * Re-enables clicks and dismisses the progress dialog before parsing, so an early return never
	 * leaves the screen blocked.
	 */
	private void setResultOfLogin(JSONObject jData) throws JSONException {
		flagUseClick = true;
		dismissProgressDialog();
		// A reply without "flagOk" is dropped silently.
		if (!jData.has("flagOk"))
			return;
		boolean flagOk = jData.getBoolean("flagOk");
		if (!flagOk) {
			if (jData.has("errorMsg"))
				CommonFunction.CF_showCustomAlertDialog(Activity_Main.this, jData.getString("errorMsg"));
			return;
		} else {
			if (jData.has("data")) {
				JSONObject jMemberData = jData.getJSONObject("data");

				// Each getX here throws JSONException if its key is missing, and handleMessage's
				// catch then shows the connection error dialog.
				int memberNo = jMemberData.getInt("memberNo");
				String memberLevel = jMemberData.getString("memberLevel");
				String name = jMemberData.getString("name");
				String nickName = jMemberData.getString("nickName");
				boolean flagAuth = jMemberData.getBoolean("flagAuth");
				boolean flagOutByAdmin = jMemberData.getBoolean("flagOutByAdmin");
				String logoBgPath = jMemberData.getString("logoBGPath");
				String eventBgPath = jMemberData.getString("eventBGPath");
				boolean flagUseChat = jMemberData.getBoolean("flagUseChat");
				boolean flagChatOn = jMemberData.getBoolean("flagChatOn");
				JSONArray arrCompany = jMemberData.getJSONArray("company");

				if (flagOutByAdmin) {
					CommonFunction.CF_showCustomAlertDialog(
							Activity_Main.this,
							getResources().getString(R.string.dlg_flagOutByAdamin));
				} else {
					if (!flagAuth) {
						// The level is compared case-insensitively, so "Doctor" also matches and
						// gets a plain notice with the app name prefixed.
						if (memberLevel.toLowerCase(Locale.getDefault()).equals("doctor")) {
							String msg = getResources().getString(R.string.app_name) + "는 " + getResources().getString(R.string.dlg_flagAuth);
							CommonFunction.CF_showCustomAlertDialog(
									Activity_Main.this,
									msg);
						} else {
							CustomDialog dialog = new CustomDialog(Activity_Main.this);
							dialog.show();
							dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
							dialog.CF_setTextContent(getResources().getString(R.string.dlg_flagAuth));
							dialog.CF_setDoubleButtonText(
									getResources().getString(R.string.btn_ok),
									getResources().getString(R.string.btn_request_certification));
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// Not canceled means the certification button was pressed; the
									// trimmed member ID is passed to the auth page as a query
									// parameter.
									if (!((CustomDialog)dialog).CF_getCanceled()) {
										String authUrl = HttpUrlList.url_web_auth;

										String authParam = "memberId=" + edtId.getText().toString().trim();
										startActivityWebView("GONE", authUrl, authParam);
									}
								}
							});
						}
					} else {
						// Credentials are stored trimmed only after an authorised login; these
						// stored values are what checkAutoLogin and onResume read back.
						SharedPreferencesFunc.setLogInInfo(
								Activity_Main.this,
								memberNo, arrCompany.toString(),
								memberLevel,
								edtId.getText().toString().trim(),
								edtPw.getText().toString().trim(),
								name, nickName, logoBgPath, eventBgPath, flagAuth, flagChatOn);
						// Chat timing settings are optional in the reply and are stored as raw
						// JSON text only when present.
						if(jData.has("config_chat")){
							JSONObject config_chat = jData.getJSONObject("config_chat");
							SharedPreferencesFunc.setJsonStrChatTime(getApplicationContext(), config_chat.toString());
						}
						SharedPreferencesFunc.setFlagServiceChatting(Activity_Main.this, flagUseChat);
						startContentsActivity();
					}
				}
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case HANDLERJOB_LOGIN: {
					// msg.obj is expected to be the reply body as a String.
					setResultOfLogin(new JSONObject((String) msg.obj));
				}
				break;
				case HANDLERJOB_ERROR_LOGIN: {
					showDlgOfHttpError((String) msg.obj, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A reply that can't be read is a failed login: the wait ends and the buttons work again.
			showDlgOfHttpError("서버 연결에 실패 하였습니다.\r\n관리자에게 문의 하세요..", false);
		}
	}

	@Override
	protected void showDlgOfHttpError(String errorMessage, boolean flagFinish) {
		// Clicks are re-enabled before the base dialog is shown, so an HTTP error never leaves the
		// buttons locked.
		flagUseClick = true;
		super.showDlgOfHttpError(errorMessage, flagFinish);
	}

}
