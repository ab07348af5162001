package norsavio.hym3.community.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.adapter.MessageAdapter;
import norsavio.hym3.community.control.CustomBGImageView;
import norsavio.hym3.community.control.CustomBGLogoImageView;
import norsavio.hym3.community.data.Data_Message;
import norsavio.hym3.community.event.OnReqLaunchScaleEventListener;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileEntry;
import norsavio.hym3.community.netwrok.WeakReferenceHandler;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.task.VideoDownLoadTask_2;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import org.json.JSONException;

public class Activity_ChatRoom extends Activity_Default
		implements WeakReferenceHandler.ObjectHandlerMessage,
		MessageAdapter.OnClickImageEventListener, MessageAdapter.OnUpdateDevicePathListener,
		MessageAdapter.OnRequestRemoveMsgListener
{

	boolean flagLockMessageListView;
	private RelativeLayout 	layoutLastMsg;
	private ImageButton 	btnMoveBottom;
	private TextView 		textLastMsg;
	private EditText editText;
	private ListView listView;	
	private Data_Message data_message;
	private MessageAdapter adapter_message;
	private FileCache fileCache;
	
	private Service_ChatVideo serviceVideo; 
	
	private int chatNo;
	private int receiverNo;
	private String receiverName;
	private String receiverLevel;
	private TextView textOffState;
	
	private WeakReferenceHandler handler;
	
	boolean flagLastItemVisible;
	
	boolean flagHasMoreView;
	
	@Override
	public void setUIControl() {
		((TextView)(findViewById(R.id.textTitle))).setText(receiverName);
		ImageButton btnTest = (ImageButton)findViewById(R.id.btnImgRight);
		btnTest.setImageResource(R.drawable.ic_link);
		btnTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// chatNo becomes positive only after the first text message, so linking is refused
				// until then.
				if(chatNo > 0) {
					link();
				}
				else {
					CommonFunction.CF_showCustomAlertDialog(Activity_ChatRoom.this, "먼저 텍스트 메시지를 보내신 후에 사용하실 수 있습니다.");
				}
			}
		});
		
		textOffState = (TextView)findViewById(R.id.textOff);
		
		setBottomUI();

		listView = (ListView) findViewById(R.id.activity_chatRoom_listView);
		adapter_message = new MessageAdapter(this, R.layout.list_message, handler, 0);
		adapter_message.CE_setOnClickImageEventListener( this );
		adapter_message.CE_setOnOnUpdateDevicePathListener( this );
		adapter_message.CE_setOnRequestRemoveMsgListener( this );
		adapter_message.CE_setOnReqLaunchScaleEventListener(new OnReqLaunchScaleEventListener() {
			@Override
			public void onReqScale(int index, String line) {
				// Only messages with a non-negative number open the page. Scale pages pass the
				// user's own number, and result pages pass receiverNo.
				if(data_message.CF_getMsgNo(index) >= 0) {
					startWebViewActivity("http://app.example/mobile/menu_chat/scale.php", 
							SharedPreferencesFunc.getUserNo(getApplicationContext()), 
							data_message.CF_getMsgNo(index), line);
				}
			}

			@Override
			public void onReqResult(int index, String line) {
				if(data_message.CF_getMsgNo(index) >= 0) {
					startWebViewActivity("http://app.example/mobile/menu_chat/result.php", 
							receiverNo, data_message.CF_getMsgNo(index), line);
				}
			}
		});
		adapter_message.CE_setOnRequestDownLoadVideoListener(
			new MessageAdapter.onRequestDownLoadVideoListener()
			{
				@Override
				public void onRequestDown(File destination, int index, String url, boolean autoPlay)
				{
					if(CommonFunction.CF_checkPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						VideoDownLoadTask_2 task = VideoDownLoadTask_2.getInstance();
						// A tap on a video that is already downloading does nothing.
						if(!task.CF_flagIsDownLoading(data_message.CF_getFilePath( index )))
						{
							// Requires more than 1024*1024*21 = 22,020,096 bytes (21 MiB) of free
							// external memory before starting a download.
							if(CommonFunction.getExternalMemorySize() > 1024*1024*21) {
								// At most 3 videos download at once. Further requests get a toast
								// and are dropped, not queued.
								if(task.CF_getDownLoadingCount() < 3) {
									serviceVideo.CF_downLoad(destination, url, true, autoPlay);	
								}
								else {
									Toast.makeText(Activity_ChatRoom.this, "다운중인 동영상이 많습니다.", Toast.LENGTH_SHORT).show();
								}
							}
							else {
								Toast.makeText(Activity_ChatRoom.this, "저장공간이 충분하지 않습니다.", Toast.LENGTH_SHORT).show();
							}
						}
					}
					else {
						// Without the permission, nothing is downloaded. The user has to tap the
						// video again after granting it.
						requestWRITE_EXTERNAL_STORAGE_Permission();
					}
				}
			}
		);
		
		adapter_message.CE_setOnDownLoadImageEventListener(
			new MessageAdapter.OnDownLoadImageEventListener()
			{
				@Override
				public void onComplete( boolean flagThumb, Bitmap bm, String filePath )
				{
					
					int index = adapter_message.CF_getIndexOfFilePath( filePath ); 
					if( index < 0 )
					{
						// Falls back to the thumbnail path when the finished file is not a
						// full-size image of any message.
						index = adapter_message.CF_getIndexOfThumbPath( filePath );
					}
					
					ListView listView = Activity_ChatRoom.this.listView;
					int firstVisibleIndex = listView.getFirstVisiblePosition();
					int lastVisibleIndex = listView.getLastVisiblePosition();
					
					// Only rows on screen are updated directly. Rows off screen get the new state
					// when the adapter rebuilds them. An index of -1 (path not found) always fails
					// this test.
					if( (index >= firstVisibleIndex)&&(index <= lastVisibleIndex) )
					{
						// Child views exist only for rows on screen, and child 0 is the first
						// visible position. For example, if the first visible position is 12 and
						// the row is at index 15, the row is child 3.
						View row = listView.getChildAt( index - firstVisibleIndex );
						updateMessageImage( bm, filePath, index, flagThumb, row );
					}	
				}
				
			}
		);
			
		adapter_message.CE_setOnUpdateProgressListener(
			new MessageAdapter.OnUpdateProgressListener()
			{
				@Override
				public void onUpdateProgress( String filePath, int per, boolean flagIndeterminate )
				{
					int index = adapter_message.CF_getIndexOfFilePath( filePath );
					
					ListView listView = Activity_ChatRoom.this.listView;
					int firstVisibleIndex = listView.getFirstVisiblePosition();
					int lastVisibleIndex = listView.getLastVisiblePosition();
					
					if( (index >= firstVisibleIndex)&&(index <= lastVisibleIndex) )
					{
						View row = listView.getChildAt( index - firstVisibleIndex );
						updateRow( per, flagIndeterminate, row );
					}
				}
			}
		);
        // The footer is added before setAdapter, because older Android versions reject
        // addFooterView after an adapter is set.
        addFooterView();
		listView.setAdapter(adapter_message);
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideAddMediaUIIfVisible();	
				}
				
				// Returning false lets the list still scroll and handle clicks after the media
				// panel is closed.
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState )
			{			
			}
			
			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{
				// Load older messages once the top of the list is reached
				if(	flagHasMoreView == true && firstVisibleItem == 0 && !flagLockMessageListView && data_message.CF_getDataCount() > 30)
				{
					
					// onScroll fires repeatedly while the top stays visible. The lock keeps
					// addPreviousData from being entered again while it runs, and it is released
					// right after.
					flagLockMessageListView = true;
					try
					{
						addPreviousData();
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					flagLockMessageListView = false;
					
				}
					
				
				// totalItemCount includes the 3dp footer, so this is true only when the footer,
				// the true bottom, is on screen.
				if(firstVisibleItem + visibleItemCount == totalItemCount)
				{
					
					flagLastItemVisible = true;
					// At the bottom, new messages keep the list pinned to the end. Once scrolled
					// up, transcript mode is off so reading older messages is not interrupted.
					listView.setTranscriptMode( ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL );
					
					hideLastMsgUI( 150 );
					
					textLastMsg.setText( "" );
				}
				else
				{
					flagLastItemVisible = false;
					listView.setTranscriptMode( ListView.TRANSCRIPT_MODE_DISABLED );
					
					// The jump-to-bottom button appears only when at least two rows, one of which
					// may be the footer, lie below the visible range.
					if( (firstVisibleItem + visibleItemCount) < (totalItemCount - 1) )
					{
						// The button stays hidden while the last-message preview is showing.
						if( layoutLastMsg.getVisibility() == View.GONE ){
							btnMoveBottom.setVisibility( View.VISIBLE );
						}
					}
				}
				
			}
			
		});
		
		setBackgroundImage();
		
		// For a patient receiver with service chatting off, the input bar is hidden entirely.
		if( (!SharedPreferencesFunc.getflagServiceChatting(getApplicationContext())) && receiverLevel.equals("patient") ) {
			((LinearLayout)findViewById(R.id.activity_chatRoom_linInput)).setVisibility(View.GONE);
		}
	}
	
	private void setBackgroundImage() {
		Bitmap bitmapBack = null;
		if(!TextUtils.isEmpty(SharedPreferencesFunc.getEventPath(this))) {
			// The cache key is built from the host plus the stored path, so it must match the key
			// used when the image was saved.
			String cacheName = CommonFunction.CF_getFileCacheName("http://app.example" + SharedPreferencesFunc.getEventPath(this));
			FileEntry entry =  fileCache.CP_get(cacheName);
			if(entry != null) {
				try {
					bitmapBack = BitmapFactory.decodeStream( entry.CP_getInputStream() );
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// On a cache miss or decode failure, no background image or colour is set here.
			if(bitmapBack != null) {
				((CustomBGImageView)findViewById(R.id.activity_chatRoom_ImageView_Background)).setImageBitmap(bitmapBack);
			}
		}
		else {
			((CustomBGImageView)findViewById(R.id.activity_chatRoom_ImageView_Background)).setBackgroundColor(Color.rgb(233, 244, 249));
		}
		
		if(!TextUtils.isEmpty(SharedPreferencesFunc.getLogoPath(this))) {
			Bitmap bitmapLogo = null;
			String cacheName = CommonFunction.CF_getFileCacheName("http://app.example" + SharedPreferencesFunc.getLogoPath(this));
			FileEntry entry =  fileCache.CP_get(cacheName);
			if(entry != null) {
				
				try {
					bitmapLogo = BitmapFactory.decodeStream( entry.CP_getInputStream() );
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			if(bitmapLogo != null) {
				((CustomBGLogoImageView)findViewById(R.id.activity_chatRoom_ImageView_logo)).setImageBitmap(bitmapLogo);	
			}
			
		}
		
		
	}
	
	private void addFooterView() {
		View view = new View(this); 
		// The footer is a transparent strip 3dp tall (colour 0) that keeps the last message off
		// the bottom edge.
		AbsListView.LayoutParams params = new ListView.LayoutParams( ListView.LayoutParams.MATCH_PARENT, 
												  CommonFunction.CF_convertDipToPixel(this, 3) );
        view.setLayoutParams( params );
        view.setBackgroundColor(0);
        
        
        listView.addFooterView(view);

	}
	
	/**
	 * True only for a doctor or admin chatting with a patient while service chatting is on. The
	 * comparison ignores case, using the default locale.
	 */
	private boolean checkLinkBtnShowHide() {
		String strType = SharedPreferencesFunc.getUserLevel(getApplicationContext()).toLowerCase(Locale.getDefault());
		return (strType.equals("doctor") || 
				strType.equals("admin")) &&
			   receiverLevel.toLowerCase(Locale.getDefault()).equals("patient") &&
			   SharedPreferencesFunc.getflagServiceChatting(getApplicationContext());
	}
	
	private boolean hideAddMediaUIIfVisible() {
		boolean flagVisible = false;
		// The tag must already hold a Boolean. A null tag throws when it is unboxed.
		if((boolean)findViewById(R.id.activity_chatRoom_addMedia).getTag()) {
			flagVisible = true;
			changeAddMediaUIState();	
		}
		return flagVisible;
	}
	
	private void changeAddMediaUIState() {
		if(!(boolean)findViewById(R.id.activity_chatRoom_addMedia).getTag()) showAddPhotoVideoUI(300);
		else hideAddPhotoVideoUI(300);
	}
	

	private void hideLastMsgUI( long duration )
	{
		btnMoveBottom.setVisibility( View.GONE );
		
		// Scales down to 0 and only then sets GONE. showLastMsgUI sets VISIBLE at the start, so
		// the preview grows back from 0.
		ObjectAnimator scaleX = ObjectAnimator.ofFloat( layoutLastMsg, "scaleX", 0.0f );
		ObjectAnimator scaleY = ObjectAnimator.ofFloat( layoutLastMsg, "scaleY", 0.0f );
		
		scaleX.setDuration( duration );
		scaleY.setDuration( duration );
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether( scaleX, scaleY );
		set.addListener( new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationStart( Animator animation )
			{
			}
			
			@Override
			public void onAnimationRepeat( Animator animation )
			{
			}
			
			@Override
			public void onAnimationEnd( Animator animation )
			{
				layoutLastMsg.setVisibility( View.GONE );
			}
			
			@Override
			public void onAnimationCancel( Animator animation )
			{
			}
		} );
		set.start();
	}
	
	private void showLastMsgUI( long duration )
	{
		btnMoveBottom.setVisibility( View.GONE );
		
		ObjectAnimator scaleX = ObjectAnimator.ofFloat( layoutLastMsg, "scaleX", 1.0f );
		ObjectAnimator scaleY = ObjectAnimator.ofFloat( layoutLastMsg, "scaleY", 1.0f );
		scaleX.setDuration( duration );
		scaleY.setDuration( duration );
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether( scaleX, scaleY );
		set.addListener( new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationStart( Animator animation )
			{
				layoutLastMsg.setVisibility( View.VISIBLE );
			}
			
			@Override
			public void onAnimationRepeat( Animator animation )
			{
			}
			
			@Override
			public void onAnimationEnd( Animator animation )
			{
			}
			
			@Override
			public void onAnimationCancel( Animator animation )
			{
			}
		} );
		set.start();
	}
	
	private void hideAddPhotoVideoUI(long l) {
		ImageButton addMedia = (ImageButton)findViewById(R.id.activity_chatRoom_addMedia);
		LinearLayout addLayout = (LinearLayout)findViewById(R.id.activity_chatRoom_lienarLayout_addPhotoVideo);
		ImageButton gallery = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addGallery);
		ImageButton video = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addVideo);
		ImageButton camera = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addCamera);
		
		ObjectAnimator next1 = ObjectAnimator.ofFloat(addMedia, "rotation", (float)0);
		// A zero duration closes the panel instantly. Any other value uses a fixed 300 ms for the
		// button rotation.
		next1.setDuration(l != 0 ? 300 : 0);
		ObjectAnimator next2 = ObjectAnimator.ofFloat(addLayout, "translationX", -CommonFunction.CF_convertDipToPixel(this, 220));
		next2.setDuration(l);
		
		ObjectAnimator next3 = ObjectAnimator.ofFloat(gallery, "rotation", (float)0);
		next3.setDuration(l * 60 / 100 );
		ObjectAnimator next4 = ObjectAnimator.ofFloat(video, "rotation", (float)0);
		next4.setDuration(l);
		ObjectAnimator next5 = ObjectAnimator.ofFloat(camera, "rotation", (float)0);
		next5.setDuration(l);
		ObjectAnimator next6 = ObjectAnimator.ofFloat(video, "translationX", -video.getWidth());
		// With l = 300, the video button waits 60 ms and then slides for 240 ms, so it finishes
		// together with the rest.
		next6.setDuration(l - l * 20 / 100);
		next6.setStartDelay(l * 20 / 100);
		ObjectAnimator next7 = ObjectAnimator.ofFloat(camera, "translationX", -camera.getWidth());
		next7.setDuration(l);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(next1, next2, next3, next4, next5, next6, next7);
		set.start();
		
		// The open/closed tag flips as soon as the animation starts, not when it ends, so a quick
		// second tap reverses the state.
		addMedia.setTag(false);
	}
	
	private void showAddPhotoVideoUI(long l) {
		ImageButton addMedia = (ImageButton)findViewById(R.id.activity_chatRoom_addMedia);
		LinearLayout addLayout = (LinearLayout)findViewById(R.id.activity_chatRoom_lienarLayout_addPhotoVideo);
		ImageButton gallery = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addGallery);
		ImageButton video = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addVideo);
		ImageButton camera = (ImageButton)findViewById(R.id.activity_chatRoom_btn_addCamera);

		ObjectAnimator next1 = ObjectAnimator.ofFloat(addMedia, "rotation", (float)45);
		next1.setDuration(300);
		ObjectAnimator next2 = ObjectAnimator.ofFloat(addLayout, "translationX", (float)0);
		next2.setDuration(l);

		ObjectAnimator next3 = ObjectAnimator.ofFloat(gallery, "rotation", (float)360);
		next3.setDuration(l * 60 / 100);
		ObjectAnimator next4 = ObjectAnimator.ofFloat(video, "rotation", (float)360);
		next4.setDuration(l * 80 / 100);
		ObjectAnimator next5 = ObjectAnimator.ofFloat(camera, "rotation", (float)360);
		// With l = 300, the camera spins for 360 ms, the longest piece, while its slide runs from
		// 60 ms to 360 ms.
		next5.setDuration(l  + (l * 20 / 100));
		ObjectAnimator next6 = ObjectAnimator.ofFloat(video, "translationX", (float)0);
		next6.setDuration(l * 80 / 100);
		ObjectAnimator next7 = ObjectAnimator.ofFloat(camera, "translationX", (float)0);
		next7.setDuration(l);
		next7.setStartDelay(l * 20 / 100);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(next1, next2, next3, next4, next5, next6, next7);
		set.start();
		addMedia.setTag(true);
	}
	
	private void setChatOffModeUI() {
		editText.setHint(getResources().getString(R.string.hint_chat_off));
		editText.setEnabled(false);
		textOffState.setText(getResources().getString(R.string.label_off_chat));
		textOffState.setVisibility(View.VISIBLE);
		
		ImageButton btnTest = (ImageButton)findViewById(R.id.btnImgRight);
		ImageButton addMedia = (ImageButton)findViewById(R.id.activity_chatRoom_addMedia);
		btnTest.setEnabled(false);
		addMedia.setEnabled(false);
	}
}
