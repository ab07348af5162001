/*
 * Backs a chat ListView in which each message is one row whose data is spread across thirteen
 * parallel lists indexed by position. The CF_ add and remove methods change those lists together,
 * and getView reads them to bind a recycled row view. getView first picks the sent or received
 * side of the row, then a video, image or text layout from the file path's type, and loads
 * thumbnails off the main thread with InnerImageTask for local files or ImageFileCacheTask for the
 * shared file cache. Taps and long presses are mapped back to a position through view tags and
 * then passed to host-registered listeners, or they open a copy/remove dialog. Upload and download
 * progress comes from the VideoDownLoadTask_2 singleton and from values pushed in with
 * CF_addProgressValue, and it shows on the next rebind.
 */
package norsavio.hym3.community.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.Constants;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.control.CustomPhotoView;
import norsavio.hym3.community.dialog.CustomDialog;
import norsavio.hym3.community.dialog.CustomDialog_V;
import norsavio.hym3.community.dialog.CustomDialog_V.BackMode;
import norsavio.hym3.community.event.OnReqLaunchScaleEventListener;
import norsavio.hym3.community.filecache.ByteProviderUtil;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.filecache.FileEntry;
import norsavio.hym3.community.task.VideoDownLoadTask_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click and long-click listener for both photo views of every row; each handler
 * reads the row position from the tag that getView sets on that view.
 */
public class MessageAdapter extends BaseAdapter implements OnClickListener, OnLongClickListener
{
	Context context;
	int layoutResourceId;
	/**
	 * The arrayList_ fields form parallel columns of one table: index i in each list describes
	 * message i. Code that adds or removes a row must touch every list, or later lookups by
	 * position will read values from a different message.
	 */
	ArrayList<String> arrayList_text;
	ArrayList<String> arrayList_time;
	ArrayList<String> arrayList_filePath;
	ArrayList<String> arrayList_devicePath;
	ArrayList<String> arrayList_thumbPath;
	ArrayList<String> arrayList_duration;
	/**
	 * arrayList_showProgress marks a row whose send spinner is shown; arrayList_showReSend marks a
	 * row that shows the resend icon instead. CF_updateShowProgress and CF_showReSend set one and
	 * clear the other, so at most one of them is true after either call.
	 */
	ArrayList<Boolean> arrayList_showProgress;
	ArrayList<Boolean> arrayList_showReSend;
	ArrayList<Boolean> arrayList_flagSend;
	ArrayList<Integer> arrayList_imgWidth;
	ArrayList<Long> arrayList_fileSize;
	ArrayList<Integer> arrayList_imgHeight;
	/**
	 * For sent rows, a read count above zero hides the count label; otherwise getView shows the
	 * label only for the two user levels it checks.
	 */
	ArrayList<Integer> arrayList_readCount;
	/**
	 * Keyed by row position, not by path; filled by CF_addProgressValue and read back during
	 * getView, which drops an entry once it reaches 100.
	 */
	private HashMap<Integer, Integer> hashMapProgress;
	FileCache fileCache;
	
	/**
	 * Each callback is set through its CE_ setter and may stay null; every call site in this class
	 * checks for null before calling it.
	 */
	OnClickImageEventListener clickListener;
	OnRequestRemoveMsgListener requestRemoveListener;
	OnUpdateDevicePathListener devicePathListener;
	OnUpdateProgressListener updateProgressListener;
	OnDownLoadImageEventListener downLoadImageListener;
	onRequestDownLoadVideoListener downLoadVideoListener;
	OnReqLaunchScaleEventListener scaleListener;
	Handler handler;
	int handlerMsg;
	/**
	 * Points to the holder of the row bound most recently, because getView reassigns it on every
	 * call. Async tasks are given their own holder reference and do not read this field.
	 */
	ViewHolder viewHolder;

	/**
	 * Leaves every list empty, so getCount is 0 until CF_setData or one of the add methods runs.
	 */
	public MessageAdapter(Context context, int layoutResourceId, Handler handler, int handlerMsg)
	{
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.handler = handler;
		this.handlerMsg = handlerMsg;
		
		// Creates the shared image cache once per name. Later adapters reuse it.
		FileCacheFactory.CP_initialize(context);
		if (!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME))
		{
			FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
		}
		
		// Fetched only after the check above, so the named cache exists by the time this lookup
		// runs.
		fileCache = FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME);
		hashMapProgress = new HashMap<Integer, Integer>();
		arrayList_flagSend = new ArrayList<Boolean>();
		arrayList_text = new ArrayList<String>();
		arrayList_time = new ArrayList<String>();
		arrayList_duration = new ArrayList<String>();
		arrayList_filePath = new ArrayList<String>();
		arrayList_devicePath = new ArrayList<String>();
		arrayList_thumbPath = new ArrayList<String>();
		arrayList_showProgress = new ArrayList<Boolean>();
		arrayList_showReSend = new ArrayList<Boolean>();
		arrayList_imgWidth = new ArrayList<Integer>();
		arrayList_imgHeight = new ArrayList<Integer>();
		arrayList_readCount = new ArrayList<Integer>();
		arrayList_fileSize = new ArrayList<Long>();
	}

	/**
	 * The text list alone sets the row count, so every other list must be at least this long or
	 * getView will throw for the last rows.
	 */
	@Override
	public int getCount()
	{
		return arrayList_text.size();
	}

	/**
	 * Rows are read by index through the CF_ getters; no item object or stable id is exposed to
	 * the ListView.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Binds one row in fixed stages: obtain or create the holder, refresh position tags, show the
	 * date header if needed, fill the sent or received side, and finally apply the resend/progress
	 * overlay, which can override time and read-count visibility set earlier.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
				
		// Layout inflation and listener wiring happen only when the ListView supplies no recycled
		// view. The listeners read the position from tags at click time, so a recycled view still
		// reports the row it currently shows.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResourceId, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.linearLayoutDate = (LinearLayout) view.findViewById(R.id.list_item_message_linearLayout_date);
			viewHolder.linearLayoutSendTextLink = (LinearLayout) view.findViewById(R.id.list_view_item_message_linearLayout_text);
			viewHolder.linearLayoutReceiveTextLink = (LinearLayout) view.findViewById(R.id.list_view_item_message_receiveText);
			viewHolder.linearLayoutReceiveLinkType = (LinearLayout) view.findViewById(R.id.layoutLinkTypeReceive);
			viewHolder.linearLayoutSendLinkType = (LinearLayout) view.findViewById(R.id.layoutLinkTypeSend);
			viewHolder.frameLayoutSend = (FrameLayout) view.findViewById(R.id.list_message_frameLayout_send);
			viewHolder.frameLayoutReceive = (FrameLayout) view.findViewById(R.id.list_message_frameLayout_receive);
			viewHolder.frameLayoutSendVideoBg = (RelativeLayout) view.findViewById(R.id.list_view_item_message_fraSNDBG);
			viewHolder.frameLayoutReceiveVideoBg = (RelativeLayout) view.findViewById(R.id.list_view_item_message_fraRCVBG);
			viewHolder.linearLayout_receive = (LinearLayout) view.findViewById(R.id.list_view_item_message_linearLayout_receive);
			viewHolder.textViewDate = (TextView) view.findViewById(R.id.list_item_message_textView_date);
			viewHolder.textView_receiveMsg = (TextView) view.findViewById(R.id.list_view_item_message_textView_receiveText);
			viewHolder.textView_receiveLink = (TextView) view.findViewById(R.id.list_view_item_mesage_textView_receive_link);
			viewHolder.textView_receiveLinkName = (TextView) view.findViewById(R.id.textLinkTypeReceive);
			viewHolder.textView_receiveExpand = (TextView) view.findViewById(R.id.textExpandSpace);
			viewHolder.textView_receiveTime = (TextView) view.findViewById(R.id.list_view_item_message_textView_receiveTime);
			viewHolder.relativeLayout_send = (RelativeLayout) view.findViewById(R.id.list_view_item_message_relativeLayout_send);
			viewHolder.textView_sendMsg = (TextView) view.findViewById(R.id.list_view_item_message_textView_sendText);
			viewHolder.textView_sendLink = (TextView) view.findViewById(R.id.list_view_item_message_textView_link);
			viewHolder.textView_sendLinkName = (TextView) view.findViewById(R.id.textLinkTypeSend);
			viewHolder.textView_sendTime = (TextView) view.findViewById(R.id.list_view_item_message_textView_sendTime);
			viewHolder.imageViewSendProgress = (ImageView) view.findViewById(R.id.list_view_item_message_sendProgress);
			viewHolder.imageViewResend = (ImageView) view.findViewById(R.id.list_view_item_message_imageView_reSend);
			viewHolder.textView_readCount = (TextView) view.findViewById(R.id.list_view_item_message_readCount);
			viewHolder.textView_receiveDownSize = (TextView) view.findViewById(R.id.list_view_item_message_downSize);
			viewHolder.textView_sendUploadSize = (TextView) view.findViewById(R.id.list_view_item_message_uploadSize);
			viewHolder.progressBarSend = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_send);
			viewHolder.progressBarReceive = (ProgressBar) view.findViewById(R.id.list_view_item_message_progress_receive);
			viewHolder.imageViewPlaySend = (ImageView) view.findViewById(R.id.list_view_item_message_imageViewPlay_send);
			viewHolder.imageViewPlayReceive = (ImageView) view.findViewById(R.id.list_view_item_message_imageViewPlay_receive);
			viewHolder.photoViewReceive = (CustomPhotoView) view.findViewById(R.id.list_view_item_message_imageView_receive);
			viewHolder.photoViewReceive.setOnClickListener(this);
			viewHolder.photoViewReceive.setOnLongClickListener(this);
			viewHolder.photoViewSend = (CustomPhotoView) view.findViewById(R.id.list_view_item_message_imageView_send);
			viewHolder.photoViewSend.setOnClickListener(this);
			viewHolder.photoViewSend.setOnLongClickListener(this);
			
			// Tapping the link on a received message sends its index and link type, both read from
			// tags set during bind, to onReqScale. Any exception, such as unboxing an index tag
			// that was never set, is swallowed and the tap does nothing.
			viewHolder.textView_receiveLink.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						String linkType = (String) view.getTag(R.string.tag_link_type);
						int index = (int) view.getTag(R.string.tag_index);
						
						if (scaleListener != null)
						{
							scaleListener.onReqScale(index, linkType);
						}
					}
					catch (Exception ex){}
				}
			});
			
			// Same as the received link, but the sent-side link calls onReqResult instead of
			// onReqScale.
			viewHolder.textView_sendLink.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					try
					{
						String linkType = (String) view.getTag(R.string.tag_link_type);
						int index = (int) view.getTag(R.string.tag_index);
						
						if (scaleListener != null)
						{
							scaleListener.onReqResult(index, linkType);
						}
					}
					catch (Exception ex){}
				}
			});
			
			// A long press on either bubble frame opens the copy/remove dialog for the position
			// stored in that frame's tag.
			viewHolder.frameLayoutSend.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					final int index = (int) v.getTag();
					showMsgOptionDialog(index);
					return true;
				}
			});
			
			viewHolder.frameLayoutReceive.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					final int index = (int) v.getTag();
					showMsgOptionDialog(index);
					return true;
				}
			});
						
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Tags must be rewritten on every bind because a recycled view still carries its previous
		// row's position. InnerImageTask compares holder.position with its own position to decide
		// whether its bitmap still belongs to this view.
		viewHolder.position = position;
		viewHolder.frameLayoutSend.setTag(position);
		viewHolder.frameLayoutReceive.setTag(position);
		viewHolder.photoViewSend.setTag(position);
		viewHolder.photoViewReceive.setTag(position);
		viewHolder.imageViewResend.setTag(position);
		
		String thumbPath = arrayList_thumbPath.get(position);
		String imgPath = arrayList_filePath.get(position);
		String devicePath = arrayList_devicePath.get(position);
		String duration = arrayList_duration.get(position);
		long fileSize = arrayList_fileSize.get(position);
		boolean flagSend = arrayList_flagSend.get(position);
		String time = arrayList_time.get(position);		
		// convertDateTime splits the stored time into a date header (element 0) and a time-of-day
		// label (element 1).
		String dateStr[] = convertDateTime(time);
		
		// The date header appears on the first row and on any row whose date text differs from the
		// previous row's. For example, two messages on the same day followed by one on the next
		// day show headers on rows 0 and 2 only.
		if (position == 0)
		{
			viewHolder.linearLayoutDate.setVisibility(View.VISIBLE);
			viewHolder.textViewDate.setText(dateStr[0]);	
		}
		else
		{
			String dateStr2[] = convertDateTime(arrayList_time.get(position-1));
			if (dateStr[0].equals(dateStr2[0]))
			{
				viewHolder.linearLayoutDate.setVisibility(View.GONE);
				viewHolder.textViewDate.setText(dateStr[0]);	
			}
			else
			{
				viewHolder.linearLayoutDate.setVisibility(View.VISIBLE);
				viewHolder.textViewDate.setText(dateStr[0]);	
			}
		}
		
		// Clears size labels and progress bars left over from the row this view showed before,
		// since only some branches below set them again.
		viewHolder.textView_sendUploadSize.setText("");
		viewHolder.textView_receiveDownSize.setText("");
		viewHolder.progressBarReceive.setProgress(0);
		viewHolder.progressBarSend.setProgress(0);
		
		// Sent-message side; the receive branch below mirrors it with receive-side views.
		if (flagSend)
		{
			// Messages with the same time string and same direction are grouped. Every row except
			// the last in a group hides its time (INVISIBLE keeps the space) and gets no bottom
			// padding. The last row shows the time and 10dp of padding unless it is the final row
			// of the list. Example: three sent rows all at one minute hide the time on the first
			// two and show it on the third.
			if (position < getCount()-1 && arrayList_time.get(position+1).equals(time))
			{
				if (arrayList_flagSend.get(position+1) == arrayList_flagSend.get(position))
				{
					viewHolder.textView_sendTime.setText(dateStr[1]);
					viewHolder.textView_sendTime.setVisibility(View.INVISIBLE);
					view.setPadding(0, 0, 0, 0);
				}
				else
				{
					viewHolder.textView_sendTime.setText(dateStr[1]);
					viewHolder.textView_sendTime.setVisibility(View.VISIBLE);
					
					if (position < getCount()-1)
					{
						view.setPadding(0, 0, 0, CommonFunction.CF_convertDipToPixel(context, 10));
					}
					else
					{
						view.setPadding(0, 0, 0, 0);
					}
				}
			}
			else
			{
				viewHolder.textView_sendTime.setText(dateStr[1]);
				viewHolder.textView_sendTime.setVisibility(View.VISIBLE);
				
				if (position < getCount()-1)
				{
					view.setPadding(0, 0, 0, CommonFunction.CF_convertDipToPixel(context, 10));
				}
				else
				{
					view.setPadding(0, 0, 0, 0);
				}
			}
			
			// The bubble background depends on the previous row: the same time and direction
			// selects the continuation drawable, otherwise the group-start drawable. Link messages
			// use their own pair of drawables.
			if (position > 0 && arrayList_time.get(position-1).equals(time))
			{
				if (arrayList_flagSend.get(position-1) == arrayList_flagSend.get(position))
				{
					if (isLinkType(arrayList_text.get(position)))
					{
						viewHolder.linearLayoutSendTextLink.setBackgroundResource(R.drawable.bg_message_snd_m_w);	
					}
					else
					{
						viewHolder.linearLayoutSendTextLink.setBackgroundResource(R.drawable.bg_message_snd_m);
					}
				}
				else
				{
					if (isLinkType(arrayList_text.get(position)))
					{
						viewHolder.linearLayoutSendTextLink.setBackgroundResource(R.drawable.bg_message_snd_w);	
					}
					else
					{
						viewHolder.linearLayoutSendTextLink.setBackgroundResource(R.drawable.bg_message_snd);	
					}
				}
			}
			else
			{
				if (isLinkType(arrayList_text.get(position)))
				{
					viewHolder.linearLayoutSendTextLink.setBackgroundResource(R.drawable.bg_message_snd_w);	
				}
				else
				{
					viewHolder.linearLayoutSendTextLink.setBackgroundResource(R.drawable.bg_message_snd);
				}
			}
			
			// Only the active side gets real dimensions; the opposite side's photo view and video
			// background are set to 0x0 so they take no space.
			FrameLayout.LayoutParams params2 = getImageViewParam(arrayList_imgWidth.get(position), arrayList_imgHeight.get(position));		
			viewHolder.photoViewSend.setLayoutParams(params2);
			
			FrameLayout.LayoutParams params3 = getImageViewParam(0, 0);		
			viewHolder.photoViewReceive.setLayoutParams(params3);
			
			viewHolder.frameLayoutSendVideoBg.setLayoutParams(getImageViewParam(arrayList_imgWidth.get(position), arrayList_imgHeight.get(position)));
			viewHolder.frameLayoutReceiveVideoBg.setLayoutParams(getImageViewParam(0, 0));
			
			// The received container is made INVISIBLE and its texts cleared, so content from a
			// recycled received row cannot show under a sent one.
			viewHolder.linearLayout_receive.setVisibility(View.INVISIBLE);
			viewHolder.relativeLayout_send.setVisibility(View.VISIBLE);
			// Resets the message width to WRAP_CONTENT on every sent bind, undoing the fixed 220dp
			// width that the link branch may have set on this recycled view.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);		
			viewHolder.textView_sendMsg.setLayoutParams(params);
			viewHolder.textView_receiveMsg.setText("");
			viewHolder.textView_receiveLink.setText("");
			viewHolder.textView_receiveTime.setText("");
			viewHolder.linearLayoutReceiveTextLink.setVisibility(View.GONE);
			viewHolder.textView_receiveMsg.setVisibility(View.GONE);
			viewHolder.textView_receiveLink.setVisibility(View.GONE);
			viewHolder.textView_receiveExpand.setVisibility(View.GONE);
			viewHolder.linearLayoutReceiveLinkType.setVisibility(View.GONE);
			viewHolder.textView_receiveTime.setVisibility(View.GONE);
			viewHolder.imageViewPlayReceive.setVisibility(View.GONE);
			
			if (arrayList_readCount.get(position) > 0)
			{
				viewHolder.textView_readCount.setVisibility(View.GONE);
			}
			else
			{
				String level = SharedPreferencesFunc.getUserLevel(context.getApplicationContext());
				
				// The level string is lowercased with the default locale before it is compared
				// with the two fixed level names.
				if (level.toLowerCase(Locale.getDefault()).equals("admin") || level.toLowerCase(Locale.getDefault()).equals("doctor"))
				{
					viewHolder.textView_readCount.setVisibility(View.VISIBLE);
				}
			}
			
			// Sent video: show the thumbnail and video background, hide the text bubble, then pick
			// the overlay from the current download or upload state.
			if (CommonFunction.CF_checkFileType(imgPath) == Constants.FILE_TYPE_VIDEO)
			{
				viewHolder.frameLayoutSend.setBackgroundColor(Color.TRANSPARENT);
				viewHolder.photoViewSend.setVisibility(View.VISIBLE);
				viewHolder.frameLayoutSendVideoBg.setVisibility(View.VISIBLE);
				viewHolder.linearLayoutSendTextLink.setVisibility(View.INVISIBLE);
				viewHolder.textView_sendMsg.setText("");
				viewHolder.textView_sendLink.setText("");
				viewHolder.linearLayoutSendLinkType.setVisibility(View.GONE);
				
				// A thumbnail is requested only when the photo view is not already showing this
				// path, so rebinding the same row does not start another load.
				if (viewHolder.photoViewSend.CF_getPath().equals(thumbPath) == false)
				{
					viewHolder.photoViewSend.CF_showPrevView();
					
					// Paths containing "/data_chat/" are read from the shared file cache, and the
					// bitmap goes to downLoadImageListener rather than straight into this view. A
					// path already listed in EnvConfig.arrayListDownLoadString has a task in
					// flight, so no second task is started. Other paths are decoded from local
					// storage straight into this holder.
					if (thumbPath.contains("/data_chat/"))
					{
						if (EnvConfig.arrayListDownLoadString.contains(thumbPath) == false)
						{
							new ImageFileCacheTask(thumbPath, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
					else
					{
						new InnerImageTask(position, thumbPath, viewHolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}

				// The overlay is chosen in priority order: an active VideoDownLoadTask_2 download
				// for this path, then a pushed progress value for this position, then the static
				// play or download icon.
				VideoDownLoadTask_2 task = VideoDownLoadTask_2.getInstance();
				
				if (task.CF_flagIsDownLoading(imgPath))
				{
					viewHolder.progressBarSend.setVisibility(View.VISIBLE);
					viewHolder.imageViewPlaySend.setVisibility(View.GONE);
					viewHolder.progressBarSend.setProgress(task.CF_getDownLoadPercent(imgPath));
					viewHolder.textView_sendUploadSize.setText(CommonFunction.CF_readableFileSize(task.CF_getDownLoadSize(imgPath)));
				}
				else
				{
					if (hashMapProgress.containsKey(position))
					{
						int progress = hashMapProgress.get(position);
						viewHolder.progressBarSend.setVisibility(View.VISIBLE);
						viewHolder.imageViewPlaySend.setVisibility(View.GONE);
						viewHolder.progressBarSend.setProgress(progress);
						viewHolder.textView_sendUploadSize.setText(progress + "%");
						
						// Removing the entry once it reaches 100 means the row shows "100%" for a
						// single bind and then falls back to the static icon on the next one.
						if (progress >= 100)
						{
							hashMapProgress.remove(position);
						}
					}
					else
					{
						viewHolder.progressBarSend.setVisibility(View.GONE);
						
						// The play icon is shown only when the row is not flagged as sending; the
						// spinner overlay at the end of getView handles the sending state.
						if (arrayList_showProgress.get(position) == false)
						{
							viewHolder.imageViewPlaySend.setVisibility(View.VISIBLE);
						}
						
						// With a known size, a sent video whose local file exists shows the play
						// icon and its duration; otherwise it shows the download icon and the
						// readable remote size. With size 0 no label is shown and only the icon
						// reflects whether the file exists.
						if (fileSize > 0)
						{
							if (checkFileExist(devicePath))
							{
								viewHolder.imageViewPlaySend.setImageResource(R.drawable.ic_play_circle);
								viewHolder.textView_sendUploadSize.setText(duration);
							}
							else
							{
								viewHolder.imageViewPlaySend.setImageResource(R.drawable.ic_download);
								viewHolder.textView_sendUploadSize.setText(CommonFunction.CF_readableFileSize(fileSize) + "");
							}
						}
						else
						{
							viewHolder.textView_sendUploadSize.setText("");
							
							if (checkFileExist(devicePath))
							{
								viewHolder.imageViewPlaySend.setImageResource(R.drawable.ic_play_circle);
							}
							else
							{
								viewHolder.imageViewPlaySend.setImageResource(R.drawable.ic_download);
							}
						}
					}
				}
			}
			else if (CommonFunction.CF_checkFileType(imgPath) == Constants.FILE_TYPE_IMAGE)
			{
				viewHolder.frameLayoutSend.setBackgroundColor(Color.TRANSPARENT);
				viewHolder.photoViewSend.setVisibility(View.VISIBLE);
				viewHolder.frameLayoutSendVideoBg.setVisibility(View.GONE);
				
				viewHolder.imageViewPlaySend.setVisibility(View.GONE);
				viewHolder.progressBarSend.setVisibility(View.GONE);
				viewHolder.linearLayoutSendTextLink.setVisibility(View.INVISIBLE);
				viewHolder.textView_sendMsg.setText("");
				viewHolder.textView_sendLink.setText("");
				viewHolder.linearLayoutSendLinkType.setVisibility(View.GONE);
				
				// When a row has no separate thumbnail, the full image path is used as the
				// thumbnail source.
				if (TextUtils.isEmpty(thumbPath))
				{
					thumbPath = imgPath;
				}
				
				if (viewHolder.photoViewSend.CF_getPath().equals(thumbPath) == false)
				{
					viewHolder.photoViewSend.CF_showPrevView();
					
					if (thumbPath.contains("/data_chat/"))
					{
						if (EnvConfig.arrayListDownLoadString.contains(thumbPath) == false)
						{
							new ImageFileCacheTask(thumbPath, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					}
					else
					{
						new InnerImageTask(position, thumbPath, viewHolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			}
			else
			{
				viewHolder.linearLayoutSendTextLink.setVisibility(View.VISIBLE);
				String str = arrayList_text.get(position);
				String linkType = "";
				String linkName = "";
				
				try
				{
					JSONObject jObj = new JSONObject(str);
					linkType = jObj.getString("type");
					str = jObj.getString("msg");
					
					if (jObj.has("name"))
					{
						linkName = jObj.getString("name");
					}
				}
				catch (Exception e){}
				
				viewHolder.textView_sendMsg.setText(str);
				
				// With a link type, the fixed button label is shown and the button is tagged with
				// the type and position for its click handler. The message is pinned to a 220dp
				// width, left aligned.
				if (TextUtils.isEmpty(linkType) == false)
				{
					viewHolder.textView_sendLink.setText("결과보기");
					viewHolder.textView_sendLink.setVisibility(View.VISIBLE);
					viewHolder.textView_sendLink.setTag(R.string.tag_link_type, linkType);
					viewHolder.textView_sendLink.setTag(R.string.tag_index, position);
					viewHolder.linearLayoutSendLinkType.setVisibility(View.VISIBLE);
					viewHolder.textView_sendLinkName.setText(linkName);
					
					LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(CommonFunction.CF_convertDipToPixel(context, 220), LayoutParams.WRAP_CONTENT);
					viewHolder.textView_sendMsg.setLayoutParams(params4);
					viewHolder.textView_sendMsg.setGravity(Gravity.LEFT);
				}
				else
				{
					viewHolder.textView_sendLink.setText("");
					viewHolder.textView_sendLink.setVisibility(View.GONE);
					viewHolder.linearLayoutSendLinkType.setVisibility(View.GONE);
					viewHolder.textView_sendLinkName.setText("");
				}
				
				// The photo view is made INVISIBLE rather than GONE on text rows; its 0x0-free
				// params still hold the size set above, and CF_showPrevView is called so the view
				// is reset before it is reused.
				viewHolder.photoViewSend.CF_showPrevView();
				viewHolder.photoViewSend.setVisibility(View.INVISIBLE);
				viewHolder.frameLayoutSendVideoBg.setVisibility(View.GONE);
				viewHolder.textView_sendMsg.setVisibility(View.VISIBLE);
				viewHolder.imageViewPlaySend.setVisibility(View.GONE);	
				viewHolder.progressBarSend.setVisibility(View.GONE);		
			}
		}
		else
		{
			if (position < getCount()-1 && arrayList_time.get(position+1).equals(time))
			{
				if (arrayList_flagSend.get(position+1) == arrayList_flagSend.get(position))
				{
					viewHolder.textView_receiveTime.setText(dateStr[1]);
					viewHolder.textView_receiveTime.setVisibility(View.INVISIBLE);
					view.setPadding(0, 0, 0, 0);
				}
				else
				{
					viewHolder.textView_receiveTime.setText(dateStr[1]);
					viewHolder.textView_receiveTime.setVisibility(View.VISIBLE);
					
					if (position < getCount()-1)
					{
						view.setPadding(0, 0, 0, CommonFunction.CF_convertDipToPixel(context, 10));
					}
					else
					{
						view.setPadding(0, 0, 0, 0);
					}
				}
			}
			else
			{
				viewHolder.textView_receiveTime.setText(dateStr[1]);
				viewHolder.textView_receiveTime.setVisibility(View.VISIBLE);
				
				if (position < getCount()-1)
				{
					view.setPadding(0, 0, 0, CommonFunction.CF_convertDipToPixel(context, 10));
				}
				else
				{
					view.setPadding(0, 0, 0, 0);
				}
			}
			
			if (position > 0 && arrayList_time.get(position-1).equals(time))
			{
				if (arrayList_flagSend.get(position-1) == arrayList_flagSend.get(position))
				{
					viewHolder.linearLayoutReceiveTextLink.setBackgroundResource(R.drawable.bg_message_rec_m);
				}
				else
				{	
					viewHolder.linearLayoutReceiveTextLink.setBackgroundResource(R.drawable.bg_message_rec);
				}
			}
			else
			{
				viewHolder.linearLayoutReceiveTextLink.setBackgroundResource(R.drawable.bg_message_rec);
			}
			
			// Mirror of the sent branch: the sent views collapse to 0x0 and the received views
			// take the stored image size.
			FrameLayout.LayoutParams params2 = getImageViewParam(0, 0);		
			viewHolder.photoViewSend.setLayoutParams(params2);
			FrameLayout.LayoutParams params3 = getImageViewParam(arrayList_imgWidth.get(position), arrayList_imgHeight.get(position));		
			viewHolder.photoViewReceive.setLayoutParams(params3);
			
			viewHolder.frameLayoutSendVideoBg.setLayoutParams(getImageViewParam(0, 0));
			viewHolder.frameLayoutReceiveVideoBg.setLayoutParams(getImageViewParam(arrayList_imgWidth.get(position), arrayList_imgHeight.get(position)));
			
			viewHolder.relativeLayout_send.setVisibility(View.INVISIBLE);
			viewHolder.linearLayout_receive.setVisibility(View.VISIBLE);		
			viewHolder.textView_sendMsg.setText("");
			viewHolder.textView_sendLink.setText("");
			viewHolder.textView_sendTime.setText("");
			viewHolder.linearLayoutSendTextLink.setVisibility(View.GONE);
			viewHolder.textView_sendMsg.setVisibility(View.GONE);
			viewHolder.textView_sendLink.setVisibility(View.GONE);
			viewHolder.textView_sendTime.setVisibility(View.GONE);
			viewHolder.imageViewPlaySend.setVisibility(View.GONE);
			viewHolder.textView_readCount.setVisibility(View.GONE);
			
			if (CommonFunction.CF_checkFileType(imgPath) == Constants.FILE_TYPE_VIDEO)
			{				
				viewHolder.frameLayoutReceive.setBackgroundColor(Color.TRANSPARENT);
				viewHolder.frameLayoutReceiveVideoBg.setVisibility(View.VISIBLE);
				viewHolder.photoViewReceive.setVisibility(View.VISIBLE);
				viewHolder.linearLayoutReceiveTextLink.setVisibility(View.INVISIBLE);			
				viewHolder.textView_receiveMsg.setText("");
				viewHolder.textView_receiveLink.setText("");
				viewHolder.textView_receiveExpand.setVisibility(View.GONE);
				viewHolder.linearLayoutReceiveLinkType.setVisibility(View.GONE);
				
				// Unlike the sent side, received thumbnails are never decoded locally; every load
				// goes through the shared cache unless one is already in flight for this path.
				if (viewHolder.photoViewReceive.CF_getPath().equals(thumbPath) == false)
				{
					viewHolder.photoViewReceive.CF_showPrevView();
					
					if (EnvConfig.arrayListDownLoadString.contains(thumbPath) == false)
					{
						new ImageFileCacheTask(thumbPath, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
				
				VideoDownLoadTask_2 task = VideoDownLoadTask_2.getInstance();
				
				if (task.CF_flagIsDownLoading(imgPath))
				{
					viewHolder.progressBarReceive.setVisibility(View.VISIBLE);
					viewHolder.imageViewPlayReceive.setVisibility(View.GONE);
					viewHolder.progressBarReceive.setProgress(task.CF_getDownLoadPercent(imgPath));
					viewHolder.textView_receiveDownSize.setText(CommonFunction.CF_readableFileSize(task.CF_getDownLoadSize(imgPath)));
				}
				else
				{
					viewHolder.progressBarReceive.setVisibility(View.GONE);
					viewHolder.imageViewPlayReceive.setVisibility(View.VISIBLE);
					
					if (fileSize > 0)
					{
						// A received video is playable only if the local file exists and its
						// length equals the stored size. For a 5,000,000-byte video with only
						// 3,000,000 bytes on disk, the row shows the download icon and the
						// readable size.
						if (checkFileExist(devicePath) && checkFileSize(devicePath, fileSize))
						{
							viewHolder.imageViewPlayReceive.setImageResource(R.drawable.ic_play_circle);
							viewHolder.textView_receiveDownSize.setText(duration);
						}
						else
						{
							viewHolder.imageViewPlayReceive.setImageResource(R.drawable.ic_download);
							viewHolder.textView_receiveDownSize.setText(CommonFunction.CF_readableFileSize(fileSize) + "");
						}
					}
					else
					{
						viewHolder.textView_receiveDownSize.setText("");
						
						if (checkFileExist(devicePath))
						{
							viewHolder.imageViewPlayReceive.setImageResource(R.drawable.ic_play_circle);
						}
						else
						{
							viewHolder.imageViewPlayReceive.setImageResource(R.drawable.ic_download);
						}
					}	
				}
			}
			else if (CommonFunction.CF_checkFileType(imgPath) == Constants.FILE_TYPE_IMAGE)
			{			
				viewHolder.frameLayoutReceive.setBackgroundColor(Color.TRANSPARENT);	
				viewHolder.photoViewReceive.setVisibility(View.VISIBLE);
				viewHolder.frameLayoutReceiveVideoBg.setVisibility(View.GONE);
				
				viewHolder.imageViewPlayReceive.setVisibility(View.GONE);
				viewHolder.progressBarReceive.setVisibility(View.GONE);
				viewHolder.linearLayoutReceiveTextLink.setVisibility(View.INVISIBLE);			
				viewHolder.textView_receiveMsg.setText("");
				viewHolder.textView_receiveLink.setText("");
				viewHolder.textView_receiveExpand.setVisibility(View.GONE);
				viewHolder.linearLayoutReceiveLinkType.setVisibility(View.GONE);
				
				if (TextUtils.isEmpty(thumbPath))
				{
					thumbPath = imgPath;
				}
				
				if (viewHolder.photoViewReceive.CF_getPath().equals(thumbPath) == false)
				{
					viewHolder.photoViewReceive.CF_showPrevView();
					
					if (EnvConfig.arrayListDownLoadString.contains(thumbPath) == false)
					{
						new ImageFileCacheTask(thumbPath, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			}
			else
			{
				viewHolder.linearLayoutReceiveTextLink.setVisibility(View.VISIBLE);
				String str = arrayList_text.get(position);
				String linkType = "";
				String linkName = "";
				
				// Same JSON parsing as the sent side, except that a link with no "name" gets a
				// fixed default label.
				try
				{
					JSONObject jObj = new JSONObject(str);
					linkType = jObj.getString("type");
					str = jObj.getString("msg");
					
					if (jObj.has("name"))
					{
						linkName = jObj.getString("name");	
					}
					else
					{
						linkName = "측정도구";	
					}	
				}
				catch (Exception e){}
				
				viewHolder.textView_receiveMsg.setText(str);
				
				if (TextUtils.isEmpty(linkType) == false)
				{
					viewHolder.textView_receiveLink.setText("진행하기");
					viewHolder.textView_receiveLink.setVisibility(View.VISIBLE);
					viewHolder.textView_receiveLink.setTag(R.string.tag_link_type, linkType);
					viewHolder.textView_receiveLink.setTag(R.string.tag_index, position);
					viewHolder.linearLayoutReceiveLinkType.setVisibility(View.VISIBLE);
					viewHolder.textView_receiveLinkName.setText(linkName);	
					// The spacer is INVISIBLE only when a link is shown, so it takes space beside
					// the link row; plain text collapses it to GONE.
					viewHolder.textView_receiveExpand.setVisibility(View.INVISIBLE);
				}
				else
				{
					viewHolder.textView_receiveLink.setText("");
					viewHolder.textView_receiveLink.setVisibility(View.GONE);
					// The link type tag is cleared so the recycled view no longer carries the
					// previous row's type; the index tag keeps its old value but is only read
					// together with the type.
					viewHolder.textView_receiveLink.setTag(R.string.tag_link_type, "");
					viewHolder.linearLayoutReceiveLinkType.setVisibility(View.GONE);
					viewHolder.textView_receiveLinkName.setText("");	
					viewHolder.textView_receiveExpand.setVisibility(View.GONE);
				}
				
				viewHolder.photoViewReceive.CF_showPrevView();
				viewHolder.photoViewReceive.setVisibility(View.INVISIBLE);
				viewHolder.frameLayoutReceiveVideoBg.setVisibility(View.GONE);
				viewHolder.textView_receiveMsg.setVisibility(View.VISIBLE);
				viewHolder.imageViewPlayReceive.setVisibility(View.GONE);	
				viewHolder.progressBarReceive.setVisibility(View.GONE);	
			}
		}
		
		// The overlay applies to both sides and runs last, so it overrides visibilities set above.
		// A resend row hides the read count, send time and spinner; a sending row shows the
		// spinner, hides the read count and makes the send time INVISIBLE.
		if (arrayList_showReSend.get(position) == false)
		{
			viewHolder.imageViewResend.setVisibility(View.INVISIBLE);
			
			if (arrayList_showProgress.get(position))
			{
				viewHolder.imageViewSendProgress.setVisibility(View.VISIBLE);
				viewHolder.textView_readCount.setVisibility(View.GONE);
				viewHolder.textView_sendTime.setVisibility(View.INVISIBLE);
			}
			else
			{
				viewHolder.imageViewSendProgress.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			viewHolder.imageViewResend.setVisibility(View.VISIBLE);
			viewHolder.textView_readCount.setVisibility(View.GONE);
			viewHolder.textView_sendTime.setVisibility(View.GONE);
			viewHolder.imageViewSendProgress.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * Returns true only when str parses as a JSON object with a non-empty string "type". Plain
	 * text such as "hello" fails to parse and returns false, and so does JSON without "type".
	 */
	private boolean isLinkType(String str)
	{
		String linkType = "";
		
		try
		{
			JSONObject jObj = new JSONObject(str);
			linkType = jObj.getString("type");
		}
		catch (Exception e)
		{}
		
		if (TextUtils.isEmpty(linkType))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Maps an app code to a fixed request label. The three codes NS, NL and NT share one label,
	 * and any unlisted code gets the default.
	 */
	private String getLinkAppStr(String appCode)
	{
		if (appCode.equals("NS") || appCode.equals("NL") || appCode.equals("NT"))
		{
			return "HYM 노트 요청";
		}
		else if (appCode.equals("TP"))
		{
			return "HYM 씽크팩 요청";
		}
		else if (appCode.equals("SL"))
		{
			return "HYM 수면 요청";
		}
		else if (appCode.equals("CP"))
		{
			return "HYM 강박 요청";
		}
		else if (appCode.equals("TN"))
		{
			return "HYM 생각기록 요청";
		}
		else
		{
			return "HYM 측정도구 요청";
		}
	}
	
	/**
	 * Returns the same drawable for every code; appCode is not read.
	 */
	private int getLinkAppImage(String appCode)
	{
		return R.drawable.ic_launcher;
	}
	
	/**
	 * Shows a confirm dialog. When it closes without being canceled, onRequestRemove(index) is
	 * called. The adapter's lists are not changed here; CF_remove does that.
	 */
	private void showRemoveDialog(final int index)
	{
		CustomDialog dialog = new CustomDialog(context);
		dialog.show();
		dialog.CF_setTextContent(context.getResources().getString(R.string.dlg_remove_msg));
		dialog.CF_setDoubleButtonText(context.getResources().getString(R.string.btn_cancel), context.getResources().getString(R.string.btn_remove));
		
		dialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				if (((CustomDialog) dialogInterface).CF_getCanceled() == false)
				{
					if (requestRemoveListener != null)
					{
						requestRemoveListener.onRequestRemove(index);
					}
				}
			}
		});
	}
	
	/**
	 * Builds the long-press menu for one row. The dialog title is the message text, or for link
	 * JSON its "msg" value. Copy is offered only when that text is non-empty and the row has no
	 * file path, and remove is always added last, so the menu has one or two options.
	 */
	private void showMsgOptionDialog(final int index)
	{
		String str_msg = arrayList_text.get(index);
		
		if (isLinkType(str_msg))
		{
			try
			{
				JSONObject jObj = new JSONObject(str_msg);
				if(jObj.has("msg"))
				{
					str_msg = jObj.getString("msg");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		final int optionCount;
		ArrayList<String> arrList_item = new ArrayList<String>();
		ArrayList<Integer> arrList_color = new ArrayList<Integer>();
		ArrayList<Integer> arrList_image = new ArrayList<Integer>();
		
		if ((!TextUtils.isEmpty(str_msg)) && TextUtils.isEmpty(arrayList_filePath.get(index)))
		{
			arrList_item.add(context.getResources().getString(R.string.btn_copy));
			arrList_color.add(Color.rgb(33, 190, 255));
			arrList_image.add(R.drawable.list_selector);	
		}
		else
		{
			// Media rows and empty messages get a fixed title and no copy option, so remove
			// becomes item 0.
			str_msg = "미디어";
		}
		
		arrList_item.add(context.getResources().getString(R.string.btn_remove));
		arrList_color.add(Color.rgb(244, 67, 54));
		arrList_image.add(R.drawable.list_selector);
		optionCount = arrList_item.size();
		
		CustomDialog_V dialog = new CustomDialog_V(context);
		dialog.show();
		dialog.CF_setBackKeyMode(BackMode.CANCELED);
		dialog.CF_setCloseBtnTextColor(Color.rgb(33, 33, 33));
		dialog.CF_setItem(str_msg, arrList_item, arrList_color, arrList_image);
				
		// A final copy of the title is needed for the dismiss listener, since str_msg is
		// reassigned above.
		final String copyMsg = str_msg;
		dialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				CustomDialog_V dialog = (CustomDialog_V) dialogInterface;
				
				// With BackMode.CANCELED, closing by the back key counts as canceled and does
				// nothing.
				if (dialog.CF_getCanceled() == false)
				{	
					int selectedIndex = dialog.CF_getSelectedItemIndex();
										
					// With only the remove option present, index 0 means remove
					if (selectedIndex == 0)
					{
						if (optionCount == 2)
						{
							copyMessage(copyMsg);
						}
						else
						{
							showRemoveDialog(index);
						}
					}
					else if (selectedIndex == 1)
					{
						showRemoveDialog(index);
					}
				}
			}
		});
	}
	
	/**
	 * Puts the text on the system clipboard as a plain-text clip, replacing the current primary
	 * clip.
	 */
	private void copyMessage(String str)
	{
		ClipboardManager cpMng = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cpData = ClipData.newPlainText("hym msg", str);
		cpMng.setPrimaryClip(cpData);
	}
	
	/**
	 * Expects "year/month/day" followed by "am" or "pm" and then the time. The date header keeps
	 * the original tokens, including their spaces, plus a weekday from CF_getDayOfWeek; spaces are
	 * removed only before parsing. The time label is a fixed prefix plus the text after the
	 * marker, so "... pm 3:05" gives the prefix plus " 3:05". If the string has neither marker,
	 * both elements stay null.
	 */
	private String[] convertDateTime(String oriStr)
	{
		String str[] = new String[2];
		
		if (oriStr.toLowerCase(Locale.getDefault()).contains("am"))
		{
			String arrStr[] = oriStr.split("am");
			String dateStr[] = arrStr[0].split("/");
			String yearStr = dateStr[0].replace(" ", "");
			String monStr = dateStr[1].replace(" ", "");
			String dayStr = dateStr[2].replace(" ", "");
			
			str[0] = dateStr[0] + "년 "+ dateStr[1] + "월 " + dateStr[2] + "일 " + CommonFunction.CF_getDayOfWeek(Integer.parseInt(yearStr), Integer.parseInt(monStr), Integer.parseInt(dayStr)) + "요일";
			str[1] = "오전" + arrStr[1];
		}
		else if (oriStr.toLowerCase(Locale.getDefault()).contains("pm"))
		{
			String arrStr[] = oriStr.split("pm");
			String dateStr[] = arrStr[0].split("/");
			String yearStr = dateStr[0].replace(" ", "");
			String monStr = dateStr[1].replace(" ", "");
			String dayStr = dateStr[2].replace(" ", "");
			
			str[0] = dateStr[0] + "년 "+ dateStr[1] + "월 " + dateStr[2] + "일 " + CommonFunction.CF_getDayOfWeek(Integer.parseInt(yearStr), Integer.parseInt(monStr), Integer.parseInt(dayStr)) + "요일";
			str[1] = "오후" + arrStr[1];
		}
		
		return str;
	}
	
	/**
	 * Simply whether anything exists at the path; the size is not checked here, see checkFileSize.
	 */
	private boolean checkFileExist(String filePath)
	{
		File chkFile = new File(filePath);
		
		if (chkFile.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * True only for a positive expected size that equals the file's length exactly, so a partly
	 * written file fails.
	 */
	private boolean checkFileSize(String filePath, long fileSize)
	{
		File chkFile = new File(filePath);
		
		if (chkFile.exists() && fileSize > 0 && chkFile.length() == fileSize)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Recomputes the duration of the first row with this device path; unknown paths and probe
	 * errors leave the list unchanged. The list is not refreshed here.
	 */
	public void updateFileDuration(String devicePath)
	{
		int index = arrayList_devicePath.indexOf(devicePath);
		
		if (index >= 0)
		{
			try
			{
				arrayList_duration.set(index, CommonFunction.CF_getMediaDuration(devicePath));
			}
			catch (Exception ex){}
		}
	}
	
	/**
	 * Writes the new device path to the database first, then updates the first row with this
	 * remote path and tells devicePathListener. The listener is called only when such a row
	 * exists. notifyDataSetChanged is not called.
	 */
	public void updateVideoPath(String filePath, String devicePath)
	{
		CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(context.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.CF_updateDeviceFilePath(db, filePath, devicePath, true);
		helper.close();
		
		int index = arrayList_filePath.indexOf(filePath);
		
		if (index >= 0)
		{
			arrayList_devicePath.set(index, devicePath);
			
			if (devicePathListener != null)
			{
				devicePathListener.onUpdate(filePath, devicePath);
			}
		}
	}
	
	// Fits the image into a share of the screen width; portrait images get a narrower share
	private FrameLayout.LayoutParams getImageViewParam(int imgWidth, int imgHeight)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int maximumWidth = (metrics.widthPixels - CommonFunction.CF_convertDipToPixel(context, 100)) * 4 / 6;
		
		if (imgWidth > 0 && imgHeight > 0)
		{
			if (imgWidth > imgHeight)
			{
				imgHeight = imgHeight * maximumWidth / imgWidth;
				imgWidth = maximumWidth;
			}
			else
			{
				maximumWidth = maximumWidth * 4 / 6;
				imgHeight = imgHeight * maximumWidth / imgWidth;
				imgWidth = maximumWidth;
			}
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgWidth, imgHeight);
		return params;
	}
	
	/**
	 * Replaces every row. Values are copied into this adapter's own lists, so the caller's lists
	 * can change later without affecting it. Progress and resend flags start false, durations are
	 * probed synchronously on the calling thread for each existing device file, and the list is
	 * refreshed once at the end.
	 */
	public void CF_setData(ArrayList<String> arrList_text, ArrayList<String> arrList_time, ArrayList<Boolean> arrList_flagSend, 
			ArrayList<String> arrList_filePath, ArrayList<String> arrList_devicePath, ArrayList<String> arrList_thumbPath,
			ArrayList<Integer> arrList_imgWidth, ArrayList<Integer> arrList_imgHeight, ArrayList<Integer> arrList_readCount, 
			ArrayList<Long> arrList_fileSize)
	{
		arrayList_flagSend.clear();
		this.arrayList_text.clear();
		this.arrayList_time.clear();
		this.arrayList_duration.clear();
		this.arrayList_filePath.clear();
		this.arrayList_devicePath.clear();
		this.arrayList_thumbPath.clear();
		this.arrayList_showProgress.clear();
		this.arrayList_showReSend.clear();
		this.arrayList_imgWidth.clear();
		this.arrayList_imgHeight.clear();
		this.arrayList_readCount.clear();
		this.arrayList_fileSize.clear();
		
		arrayList_flagSend.addAll(arrList_flagSend);
		this.arrayList_text.addAll(arrList_text);
		this.arrayList_time.addAll(arrList_time);
		this.arrayList_filePath.addAll(arrList_filePath);
		this.arrayList_devicePath.addAll(arrList_devicePath);
		this.arrayList_thumbPath.addAll(arrList_thumbPath);
		this.arrayList_imgWidth.addAll(arrList_imgWidth);
		this.arrayList_imgHeight.addAll(arrList_imgHeight);
		this.arrayList_readCount.addAll(arrList_readCount);
		
		// The number of flag entries follows arrList_flagSend, so all input lists must have the
		// same length as it.
		for(int i = 0; i < this.arrayList_flagSend.size(); i++)
		{
			this.arrayList_showProgress.add(false);
			this.arrayList_showReSend.add(false);
		}
		
		for(int i = 0; i < this.arrayList_devicePath.size(); i++)
		{
			String devicePath = this.arrayList_devicePath.get(i);
			String duration = "";
			
			if (checkFileExist(devicePath))
			{
				try
				{
					duration = CommonFunction.CF_getMediaDuration(devicePath);
				}
				catch (Exception ex){}
			}
			
			this.arrayList_duration.add(duration);
		}
		
		this.arrayList_fileSize.addAll(arrList_fileSize);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends one row at the end and refreshes; the duration is read from the local file when it
	 * exists, otherwise it is empty.
	 */
	public void CF_addData(String str_text, String time, Boolean flagSend, boolean showProgress, String imgPath, String devicePath, String thumbPath, int width, int height, int readCount, long fileSize)
	{
		arrayList_flagSend.add(flagSend);
		arrayList_text.add(str_text);
		arrayList_time.add(time);
		arrayList_filePath.add(imgPath);
		arrayList_devicePath.add(devicePath);
		arrayList_thumbPath.add(thumbPath);
		arrayList_showProgress.add(showProgress);
		arrayList_showReSend.add(false);
		arrayList_imgWidth.add(width);
		arrayList_imgHeight.add(height);
		arrayList_readCount.add(readCount);
		arrayList_fileSize.add(fileSize);
		
		String duration = "";
		
		if (checkFileExist(devicePath))
		{
			try
			{
				duration = CommonFunction.CF_getMediaDuration(devicePath);
			}
			catch (Exception ex){}
		}
		
		arrayList_duration.add(duration);
		notifyDataSetChanged();
	}
	
	/**
	 * Same append as CF_addData, but it does not refresh, so several rows can be added before a
	 * single notifyDataSetChanged.
	 */
	public void CF_addDataNotNotify(String str_text, String time, Boolean flagSend, boolean showProgress, String imgPath, String devicePath, String thumbPath, int width, int height, int readCount, long fileSize)
	{
		arrayList_flagSend.add(flagSend);
		arrayList_text.add(str_text);
		arrayList_time.add(time);
		arrayList_filePath.add(imgPath);
		arrayList_devicePath.add(devicePath);
		arrayList_thumbPath.add(thumbPath);
		arrayList_showProgress.add(showProgress);
		arrayList_showReSend.add(false);
		arrayList_imgWidth.add(width);
		arrayList_imgHeight.add(height);
		arrayList_readCount.add(readCount);
		arrayList_fileSize.add(fileSize);
		
		String duration = "";
		
		if (checkFileExist(devicePath))
		{
			try
			{
				duration = CommonFunction.CF_getMediaDuration(devicePath);
			}
			catch (Exception ex){}
		}
		
		arrayList_duration.add(duration);
	}
	
	/**
	 * Inserts at index 0 without refreshing, which shifts every existing row index up by one. Keys
	 * in hashMapProgress are positions and are not moved here.
	 */
	public void CF_addFirstData(String str_text, String time, Boolean flagSend, String imgPath, String devicePath, String thumbPath, int width, int height, int readCount, long fileSize)
	{
		arrayList_flagSend.add(0, flagSend);
		arrayList_text.add(0, str_text);
		arrayList_time.add(0, time);
		arrayList_filePath.add(0, imgPath);
		arrayList_devicePath.add(0, devicePath);
		arrayList_thumbPath.add(0, thumbPath);
		arrayList_showProgress.add(0, false);
		arrayList_showReSend.add(0, false);
		arrayList_imgWidth.add(0, width);
		arrayList_imgHeight.add(0, height);
		arrayList_readCount.add(0, readCount);
		arrayList_fileSize.add(0, fileSize);
		
		String duration = "";
		
		if (checkFileExist(devicePath))
		{
			try
			{
				duration = CommonFunction.CF_getMediaDuration(devicePath);
			}
			catch (Exception ex){}
		}
		
		arrayList_duration.add(0, duration);
	}
	
	/**
	 * Clears the sending flag so the overlay no longer hides the send time; an out-of-range index
	 * is ignored.
	 */
	public void CF_updateShowTime(int index)
	{
		if (index >= 0 && index < arrayList_showProgress.size())
		{
			arrayList_showProgress.set(index, false);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Overwrites read counts by position for the first arrList.size() rows. A list longer than the
	 * row count throws, and the display updates only on the next refresh.
	 */
	public void CF_updateReadedCount(ArrayList<Integer> arrList)
	{
		for(int i = 0; i < arrList.size(); i++)
		{
			arrayList_readCount.set(i, arrList.get(i));
		}
	}
	
	/**
	 * Switches the row to the sending state, clearing any resend state; an out-of-range index is
	 * ignored.
	 */
	public void CF_updateShowProgress(int index)
	{
		if (index >= 0 && index < arrayList_showReSend.size())
		{
			arrayList_showReSend.set(index, false);
			arrayList_showProgress.set(index, true);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Switches the row to the resend state, clearing the sending spinner; an out-of-range index is
	 * ignored.
	 */
	public void CF_showReSend(int index)
	{
		if (index >= 0 && index < arrayList_showProgress.size())
		{
			arrayList_showProgress.set(index, false);
			arrayList_showReSend.set(index, true);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes the row from every list. An out-of-range index throws on the first removal, before
	 * any list changes. The int argument selects removal by index even on the Integer lists.
	 */
	public void CF_remove(int index)
	{
		arrayList_flagSend.remove(index);
		arrayList_showProgress.remove(index);
		arrayList_showReSend.remove(index);
		arrayList_text.remove(index);
		arrayList_time.remove(index);
		arrayList_duration.remove(index);
		arrayList_filePath.remove(index);
		arrayList_devicePath.remove(index);
		arrayList_thumbPath.remove(index);
		arrayList_imgHeight.remove(index);
		arrayList_readCount.remove(index);
		arrayList_imgWidth.remove(index);
		arrayList_fileSize.remove(index);
		notifyDataSetChanged();
	}
	
	/**
	 * Only rows whose path is an image are included, in row order, so positions in the result do
	 * not match adapter positions.
	 */
	public ArrayList<String> CF_getImgPathList()
	{
		ArrayList<String> arrList = new ArrayList<String>();
		
		for(int i = 0; i < arrayList_filePath.size(); i++)
		{
			if ((!TextUtils.isEmpty(arrayList_filePath.get(i))) && CommonFunction.CF_checkFileType(arrayList_filePath.get(i)) == Constants.FILE_TYPE_IMAGE)
			{
				arrList.add(arrayList_filePath.get(i));
			}
		}
		
		return arrList;
	}
	
	/**
	 * Includes the thumbnail of every row that has a file path, image or video, so its entries
	 * line up one to one with CF_getFilePathList.
	 */
	public ArrayList<String> CF_getThumbPathList()
	{
		ArrayList<String> arrList = new ArrayList<String>();
		
		for(int i = 0; i < arrayList_filePath.size(); i++)
		{
			if (!TextUtils.isEmpty(arrayList_filePath.get(i)))
			{
				arrList.add(arrayList_thumbPath.get(i));
			}
		}
		
		return  arrList;
	}
	
	public ArrayList<String> CF_getFilePathList()
	{
		ArrayList<String> arrList = new ArrayList<String>();
		
		for(int i = 0; i < arrayList_filePath.size(); i++)
		{
			if (!TextUtils.isEmpty(arrayList_filePath.get(i)))
			{
				arrList.add(arrayList_filePath.get(i));
			}
		}
		
		return  arrList;
	}
	
	/**
	 * First matching row, or -1 when no row has this path.
	 */
	public int CF_getIndexOfFilePath(String filePath)
	{
		return arrayList_filePath.indexOf(filePath);
	}
	
	public int CF_getIndexOfThumbPath(String thumbPath)
	{
		return arrayList_thumbPath.indexOf(thumbPath);
	}
	
	/**
	 * An out-of-range index returns an empty string instead of throwing.
	 */
	public String CF_getFilePath(int index)
	{
		if (index >= 0 && index < arrayList_filePath.size())
		{
			return arrayList_filePath.get(index);
		}
		else
		{
			return "";
		}
	}
	
	public String CF_getThumbPath(int index)
	{
		if (index >= 0 && index < arrayList_thumbPath.size())
		{
			return arrayList_thumbPath.get(index);
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * No bounds check: an out-of-range index throws, unlike CF_getFilePath.
	 */
	public String CF_getMessage(int index)
	{
		return arrayList_text.get(index);
	}
	
	public String CF_getDeviceFilePath(int index)
	{
		return arrayList_devicePath.get(index);
	}
	
	public String CF_getDuration(int index)
	{
		return arrayList_duration.get(index);
	}
	
	/**
	 * Classifies the row's remote path through CF_checkFileType; any other type, including text
	 * rows, returns false.
	 */
	public boolean CF_flagIsVideo(int index)
	{
		if (CommonFunction.CF_checkFileType(arrayList_filePath.get(index)) == Constants.FILE_TYPE_VIDEO)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Changes only the stored path; the row redraws on the next refresh.
	 */
	public void CF_updateThumbPath(int index, String thumbPath)
	{
		arrayList_thumbPath.set(index, thumbPath);
	}
	
	public void CF_setImgPath(int index, String imgPath)
	{
		arrayList_filePath.set(index, imgPath);
	}
	
	public void CF_setThumbPath(int index, String thumbPath)
	{
		arrayList_thumbPath.set(index, thumbPath);
	}
	
	/**
	 * Each setter replaces the single registered listener; passing null turns that callback off.
	 */
	public void CE_setOnClickImageEventListener(OnClickImageEventListener listener)
	{
		clickListener = listener;
	}
	
	public void CE_setOnRequestRemoveMsgListener(OnRequestRemoveMsgListener listener)
	{
		requestRemoveListener = listener;
	}
	
	public void CE_setOnUpdateDevicePathListener(OnUpdateDevicePathListener listener)
	{
		devicePathListener = listener;
	}
	
	public void CE_setOnUpdateProgressListener(OnUpdateProgressListener listener)
	{
		updateProgressListener = listener;
	}
	
	public void CE_setOnDownLoadImageEventListener(OnDownLoadImageEventListener listener)
	{
		downLoadImageListener = listener;
	}
	
	public void CE_setOnRequestDownLoadVideoListener(onRequestDownLoadVideoListener listener)
	{
		downLoadVideoListener = listener;
	}
	
	public void CE_setOnReqLaunchScaleEventListener(OnReqLaunchScaleEventListener listener)
	{
		scaleListener = listener;
	}
	
	/**
	 * Caches one row's child views so findViewById runs only when a row view is inflated.
	 */
	class ViewHolder
	{
		LinearLayout linearLayoutDate;
		LinearLayout linearLayoutSendTextLink;
		LinearLayout linearLayoutReceiveTextLink;
		LinearLayout linearLayoutSendLinkType;
		LinearLayout linearLayoutReceiveLinkType;
		FrameLayout frameLayoutSend;
		FrameLayout frameLayoutReceive;
		RelativeLayout frameLayoutSendVideoBg;
		RelativeLayout frameLayoutReceiveVideoBg;
		LinearLayout linearLayout_receive;
		TextView textViewDate;
		TextView textView_receiveMsg;
		TextView textView_receiveLink;
		TextView textView_receiveLinkName;
		TextView textView_receiveExpand;
		TextView textView_receiveTime;
		RelativeLayout relativeLayout_send;
		TextView textView_sendMsg;
		TextView textView_sendLink;
		TextView textView_sendLinkName;
		TextView textView_sendTime;
		TextView textView_sendUploadSize;
		TextView textView_receiveDownSize;
		TextView textView_readCount;
		ImageView imageViewSendProgress;
		ImageView imageViewResend;
		ProgressBar progressBarSend;
		ProgressBar progressBarReceive;
		ImageView imageViewPlaySend;
		ImageView imageViewPlayReceive;
		CustomPhotoView photoViewSend;
		CustomPhotoView photoViewReceive;
		/**
		 * Position of the row last bound to this holder; async tasks compare it with their own
		 * position to drop stale results.
		 */
		int position;
	}
	
	
	
	/**
	 * Builds a thumbnail for a sent row from a local file off the main thread, then draws it into
	 * the send photo view only if the holder still shows the same row.
	 */
	private class InnerImageTask extends AsyncTask<String, Integer, Bitmap>
	{
		private int mPosition;
		private String mImgPath;
		private ViewHolder mHolder;
		
		public InnerImageTask(int position, String imgPath, ViewHolder holder)
		{
			mPosition = position;
			mImgPath = imgPath;
			mHolder = holder;
		}
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap bitmap = null;
			
			// Files with an image extension are decoded as images; everything else is treated as a
			// video and a frame is taken from it.
			if (checkExtention())
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the dimensions, without allocating pixels, so the
				// sample size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mImgPath, options);
				int orientation = CommonFunction.CF_getImageOrientation(mImgPath);
				int width = options.outWidth;
				int height = options.outHeight;
	
				if (width > EnvConfig.max_thumb_width || height > EnvConfig.max_thumb_width)
				{
					options.inJustDecodeBounds = false;
					
					double src_width = Math.max(width, height);
					double new_width = EnvConfig.max_thumb_width;
		
					// Power-of-two sample size that brings the longer side close to the thumbnail width
					int scale = (int) Math.pow(2.0, (int) Math.round(Math.log(new_width / src_width) / Math.log(0.5)));
					// For example, if max_thumb_width were 500, a 3000px long side gives a ratio
					// of 6, log2 of about 2.58 rounds to 3, and the sample size is 8.
					options.inSampleSize = scale;
				}
				else
				{
					options.inJustDecodeBounds = false;
				}
				
				bitmap = BitmapFactory.decodeFile(mImgPath, options);
				
				if (bitmap != null)
				{
					// The bitmap is resized to the chat thumbnail size first and then rotated by
					// the orientation read before decoding.
					bitmap = CommonFunction.CF_resizeChattingThumbNail(context, bitmap, CommonFunction.CF_getChattingThumbNailSize(context), true);
					bitmap = CommonFunction.CF_rotateBitmap(bitmap, orientation);
				}
			}
			else
			{
				// MINI_KIND asks the platform for a small frame; the result is null if no frame
				// can be read, and then nothing is drawn.
				bitmap = ThumbnailUtils.createVideoThumbnail(mImgPath, Thumbnails.MINI_KIND);
				
				if (bitmap != null)
				{
					bitmap = CommonFunction.CF_resizeChattingThumbNail(context, bitmap, CommonFunction.CF_getChattingThumbNailSize(context), true);
				}
			}
							
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A recycled holder that now shows another row ignores this bitmap, so a slow load
			// cannot overwrite a newer thumbnail.
			if (mHolder.position == mPosition)
			{
				if (bitmap != null)
				{
					mHolder.photoViewSend.CF_drawThumb(mImgPath, bitmap);
				}
			}
		}
		
		/**
		 * Uses the text after the last dot, lowercased; a path with no dot is compared as a whole
		 * and so counts as video.
		 */
		private boolean checkExtention()
		{
			String strArr[] = mImgPath.split("\\.");
			String extent = strArr[strArr.length-1];
			extent = extent.toLowerCase(Locale.getDefault());
			
			if (extent.equals("jpg") || extent.equals("jpeg") || extent.equals("png") || extent.equals("bmp"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Downloads a remote file with POST from HOSTNAME_PHOTO plus the path into an app folder on
	 * external storage, reporting percent progress to updateProgressListener. The path is kept in
	 * the shared in-flight list while the task runs. When the returned path is non-empty, it goes
	 * to updateVideoPath.
	 */
	private class VideoDownLoadTask extends AsyncTask<String, Integer, String>
	{
		private String mFilePath;
		private String mFileName;
		private boolean flagSend;
		
		public VideoDownLoadTask(String filePath, String fileName, boolean flagSend)
		{
			mFilePath = filePath;
			mFileName = fileName;
			this.flagSend = flagSend;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Registering the path before the background work starts lets getView's contains check
			// see the task immediately.
			EnvConfig.arrayListDownLoadString.add(mFilePath);
		}
		
		@Override
		protected void onPostExecute(String path)
		{
			EnvConfig.arrayListDownLoadString.remove(mFilePath);
			
			if (!TextUtils.isEmpty(path))
			{
				updateVideoPath(mFilePath, path);
			}
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			int count = 0;
			int length = 0;
			int total = 0;
			String filePath = "";
			File excafile = new File(Environment.getExternalStorageDirectory(), "HYM_Community");
			File file = new File(excafile, mFileName);
						
			try
			{
				if (excafile.exists() == false)
				{
					excafile.mkdir();
				}
				
				URL url = new URL(HttpUrlList.HOSTNAME_PHOTO + mFilePath);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.connect();
				
				length = connection.getContentLength();	
				filePath = file.getAbsolutePath();
				FileOutputStream filetoSD = new FileOutputStream(file);
				InputStream is = connection.getInputStream();
				byte[] buffer = new byte[1024];
								
				while((count = is.read(buffer)) > 0)
				{		
					total += count;
					filetoSD.write(buffer, 0, count);
					// Progress is cumulative bytes over Content-Length, for example 524,288 of
					// 2,097,152 bytes gives 25.
					publishProgress((int) (total * 100 / length));
				}
				
				filetoSD.close();
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
				
				// A partly written file is deleted when any step throws.
				if (file.exists())
				{
					file.delete();
				}
			}
			
			return filePath;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			if (updateProgressListener != null)
			{
				updateProgressListener.onUpdateProgress(mFilePath, progress[0], flagSend);
			}
		}
	}
	
	/**
	 * Reads a bitmap from the shared file cache under a key derived from the path. The result is
	 * null when the entry is absent or cannot be decoded, and it always goes to
	 * downLoadImageListener, null included, with the row direction.
	 */
	private class ImageFileCacheTask extends AsyncTask<String, Integer, Bitmap>
	{
		private String mImgPath;
		private boolean flagSend;
		
		public ImageFileCacheTask(String imgPath, boolean flagSend)
		{
			mImgPath = imgPath;
			this.flagSend = flagSend;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			EnvConfig.arrayListDownLoadString.add(mImgPath);
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// Removing the path here, on the main thread, lets the next getView for this row start
			// another load if needed.
			EnvConfig.arrayListDownLoadString.remove(mImgPath);
			
			if (downLoadImageListener != null)
			{
				downLoadImageListener.onComplete(flagSend, bitmap, mImgPath);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap resultBitmap = null;
			String key = CommonFunction.CF_getFileCacheName(mImgPath);
			final FileEntry entry = fileCache.CP_get(key);
								
			if (entry != null)
			{
				try
				{
					// try-with-resources closes the cache entry's stream even when decoding
					// throws.
					try (InputStream stream = entry.CP_getInputStream())
					{
						resultBitmap = BitmapFactory.decodeStream(stream);
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}			
			}
			
			return resultBitmap;
		}
	}
	
	/**
	 * Compresses a bitmap to JPEG at quality 100 in memory and stores the bytes in the shared file
	 * cache under the given key; storage errors are only printed.
	 */
	private class WriteFileCache extends AsyncTask<String, Integer, Void>
	{
		private String cacheFilePath;
		private Bitmap bitmap;
		
		public WriteFileCache(String cacheFilePath, Bitmap bitmap)
		{
			this.cacheFilePath = cacheFilePath;
			this.bitmap = bitmap;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result)
		{}

		@Override
		protected Void doInBackground(String... params)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteArray);
			
			try
			{
				fileCache.CP_put(cacheFilePath, ByteProviderUtil.CP_create(byteInputStream));
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
	}
	
	public interface OnClickImageEventListener
	{
		void onClick(int index);
	}
	
	public interface OnRequestRemoveMsgListener
	{
		void onRequestRemove(int index);
	}
	
	public interface OnUpdateDevicePathListener
	{
		void onUpdate(String filePath, String devicePath);
	}
	
	public interface OnUpdateProgressListener
	{
		void onUpdateProgress(String imgPath, int progress, boolean flagSend);
	}
	
	public interface OnDownLoadImageEventListener
	{
		void onComplete(boolean flagSend, Bitmap bitmap, String imgPath);
	}
	
	/**
	 * The first argument is the destination file, the third the remote path, and the flag is true
	 * when onClick knew the file size and false otherwise, not the message direction.
	 */
	public interface onRequestDownLoadVideoListener
	{
		void onRequestDown(File file, int index, String copyStr, boolean flagSend);
	}
	
	/**
	 * Handles taps on either photo view. A file that is ready, or any non-video, opens through
	 * clickListener, unless a download for its path is running. A video that is not ready asks
	 * downLoadVideoListener to fetch it to a chosen file.
	 */
	@Override
	public void onClick(View view)
	{
		int index = (int) view.getTag();
		
		String imgPath = arrayList_filePath.get(index);	
		String devicePath = arrayList_devicePath.get(index);
		Long fileSize = arrayList_fileSize.get(index);
		boolean flagSend = arrayList_flagSend.get(index);
		VideoDownLoadTask_2 task = VideoDownLoadTask_2.getInstance();
			
		if (fileSize > 0)
		{
			// With a known size, the local copy must exist with exactly that length; non-video
			// rows always count as ready.
			if ((TextUtils.isEmpty(devicePath) == false && checkFileExist(devicePath) && checkFileSize(devicePath, fileSize)) || CommonFunction.CF_checkFileType(arrayList_filePath.get(index)) != Constants.FILE_TYPE_VIDEO)
			{
				if (clickListener != null)
				{
					if(task.CF_flagIsDownLoading(imgPath) == false)
					{
						clickListener.onClick(index);
					}
				}
			}
			else
			{
				// The download request is made only if no download for this path is running and
				// the row has a remote path.
				if(task.CF_flagIsDownLoading(imgPath) == false && TextUtils.isEmpty(imgPath) == false)
				{
					String strArr[] = imgPath.split("\\.");
					
					if (strArr.length > 0)
					{
						File excafile = new File(Environment.getExternalStorageDirectory(), "HYM_Community");
						
						if (excafile.exists() == false)
						{
							excafile.mkdir();
						}
						
						File file = null;
						
						// A received row with a known device path reuses it as the destination.
						// Sent rows and rows without a device path get a new name from the current
						// time in milliseconds plus the remote extension; for example "a/clip.mp4"
						// gives "<millis>.mp4".
						if(TextUtils.isEmpty(devicePath) == false && flagSend == false)
						{
							file = new File(devicePath);
						}
						else
						{
							String fileName = Calendar.getInstance().getTimeInMillis() + "." + strArr[strArr.length-1];
							file = new File(excafile, fileName);
						}
						
						if (downLoadVideoListener != null)
						{
							downLoadVideoListener.onRequestDown(file, index, imgPath, true);
						}
					}
				}
			}
		}
		else
		{
			// Without a known size, the file counts as ready as soon as it exists at the device
			// path.
			if ((TextUtils.isEmpty(devicePath) == false && checkFileExist(devicePath)) || CommonFunction.CF_checkFileType(arrayList_filePath.get(index)) != Constants.FILE_TYPE_VIDEO)
			{
				if (clickListener != null)
				{
					if(task.CF_flagIsDownLoading(imgPath) == false)
					{
						clickListener.onClick(index);
					}
				}
			}
			else
			{
				if(task.CF_flagIsDownLoading(arrayList_filePath.get(index)) == false && TextUtils.isEmpty(arrayList_filePath.get(index)) == false)
				{
					String strArr[] = imgPath.split("\\.");
					
					if (strArr.length > 0)
					{						
						// A known devicePath is a full path, as in the branch above; without one, a
						// new name is made in the HYM_Community folder.
						boolean flagNewName = TextUtils.isEmpty(devicePath);
						if(flagNewName)
						{
							devicePath = Calendar.getInstance().getTimeInMillis() + "." + strArr[strArr.length-1];
						}
						
						if (downLoadVideoListener != null)
						{
							File excafile = new File(Environment.getExternalStorageDirectory(), "HYM_Community");
							File file = flagNewName ? new File(excafile, devicePath) : new File(devicePath);
							downLoadVideoListener.onRequestDown(file, index, imgPath, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Opens the same option dialog as a long press on the bubble frame, for the position in the
	 * photo view's tag.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		int index = (int) view.getTag();
		
		showMsgOptionDialog(index);
		return true;
	}
	
	/**
	 * Stores the value without refreshing, keyed by row position; it shows on the next getView for
	 * that row, and it replaces any earlier value for that position.
	 */
	public void CF_addProgressValue(int index, int progress)
	{
		hashMapProgress.put(index, progress);
	}
}
