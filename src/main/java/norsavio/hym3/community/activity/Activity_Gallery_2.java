/*
 * A photo or video picker built on MediaStore. It first lists every media bucket as a folder row,
 * with an aggregated "All" row at the top, and tapping a folder switches to a grid of that
 * folder's items laid out three per list row. The user can select up to maxSelectCount items.
 * ImageAdapter holds both the grid data and the current selection, and the OK button returns the
 * selected paths and ids as JSON array strings. setInit reads the intent extras that setUIControl
 * relies on (type for the folder query, maxSelectCount for the grid adapter), so it has to run
 * first.
 */
package norsavio.hym3.community.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;
import norsavio.hym3.community.control.CustomThumbNail;
import norsavio.hym3.community.control.CustomThumbNailListItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class Activity_Gallery_2 extends Activity_ForChatting {
	private ListView listView,listViewFolder;
	private ImageAdapterFolder imageAdapterFolder;
	private ImageAdapter imageAdapter;
	private LinearLayout linearLayout_root;
	/**
	 * Stays photo unless the "type" extra says otherwise; it is read when both adapters are built,
	 * so changing it afterwards does not re-query the folder list.
	 */
	private Type type = Type.photo;
	private boolean flagShowFileSize = false;
	/**
	 * Default limit of 5 unless the "maxSelectCount" extra overrides it; the value is copied into
	 * ImageAdapter at construction, so only a value set before setUIControl takes effect.
	 */
	private int maxSelectCount = 5;
	
	public enum Type{
		photo,video
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public void onDestroy() {
		// Releases thumbnails only in the row views currently attached to each list, because
		// getChildCount covers only those; grid rows are always the CustomThumbNailListItem
		// created in ImageAdapter.getView.
		for (int i=0;i<listView.getChildCount();i++){
			((CustomThumbNailListItem)listView.getChildAt(i)).CF_recycle();
		}
		for (int i=0;i<listViewFolder.getChildCount();i++){
			// The cast depends on the list_photo_folder layout having a LinearLayout root whose
			// first child is the CustomThumbNail.
			CustomThumbNail customThumbNail = (CustomThumbNail) ((LinearLayout)listViewFolder.getChildAt(i)).getChildAt(0);
			customThumbNail.CF_recycle();
		}
		
		CommonFunction.CF_setViewClearMemory(listView);
		CommonFunction.CF_setViewClearMemory(listViewFolder);
		listView.setAdapter(null);
		listViewFolder.setAdapter(null);
		imageAdapter = null;
		imageAdapterFolder = null;
		CommonFunction.CF_setViewClearMemory(linearLayout_root);
		
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// A hidden folder list means the grid is showing, so Back returns to the folders, which
		// also drops the current selection; only from the folder list does Back cancel, still
		// passing arrJsonStrForChatRoom back unchanged.
		if (listViewFolder.getVisibility()==View.GONE){
			showFolderList();
		}else{
			Intent intent = new Intent();
			intent.putExtra("arrJsonStr",this.arrJsonStrForChatRoom);
			setResult(RESULT_CANCELED,intent);
			finish();
		}
	}
	private void setIntentData(){
		if (getIntent()!=null){
			if (getIntent().hasExtra("maxSelectCount")){
				maxSelectCount = getIntent().getExtras().getInt("maxSelectCount");
			}
			if (getIntent().hasExtra("type")){
				// Any value other than the photo name, including a misspelled one, selects video.
				if (getIntent().getExtras().getString("type").equals(Type.photo.toString())){
					type = Type.photo;
				}else{
					type = Type.video;
				}
				// The title is set here only when a type extra exists; otherwise it keeps whatever
				// the layout provides until showFolderList runs.
				setFolderStateTitle();
			}
			if (getIntent().hasExtra("flagShowFileSize")){
				flagShowFileSize = getIntent().getExtras().getBoolean("flagShowFileSize");
			}
		}
	}
	@Override
	public void setInit() {
		setContentView(R.layout.activity_gallery_2);
		setIntentData();
	}
	
	@Override
	public void setUIControl() {
		linearLayout_root = (LinearLayout)findViewById(R.id.activity_gallery_root);
		listView = (ListView)findViewById(R.id.activity_gallery_listView);
		listViewFolder = (ListView)findViewById(R.id.activity_gallery_listView_list);
		
		// The folder adapter queries MediaStore inside its constructor, so the folder rows are
		// loaded synchronously here using the type already read from the intent.
		imageAdapterFolder = new ImageAdapterFolder(this, R.layout.list_photo_folder,type);
		listViewFolder.setAdapter(imageAdapterFolder);
		
		listViewFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 yields the "All" id, which the grid queries treat as no bucket
				// filter.
				String bucketId = imageAdapterFolder.CF_getBucketId(position);
				String folderName = imageAdapterFolder.CF_getBucketName(position);
				showFolderImages(bucketId,folderName);
			}
		});
				
		// Each grid row is a third of the screen width tall, matching three thumbnails per row;
		// for example, a 1080 px wide screen gives 360 px rows.
		imageAdapter = new ImageAdapter(this,this.getResources().getDisplayMetrics().widthPixels/3,maxSelectCount);
		listView.setAdapter(imageAdapter);
		
		
		TextView textViewOk = (TextView)findViewById(R.id.activity_gallery_btnOk);
		textViewOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// With nothing selected the tap is ignored. Both extras carry JSONArray.toString()
				// output, and the path and id arrays are index-aligned because selection adds and
				// removes them in pairs.
				if(imageAdapter.CF_getSelectedCount() > 0){
					Intent intent = new Intent();
					intent.putExtra("imgPath",imageAdapter.CF_getSelectedPath().toString());
					intent.putExtra("imgThumbId",imageAdapter.CF_getSelectedThumbId().toString());
					intent.putExtra("arrJsonStr",arrJsonStrForChatRoom);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	
	private void showFolderList(){
		setFolderStateTitle();
		TextView textViewCount = (TextView)findViewById(R.id.activity_gallery_count);
		TextView textViewOk = (TextView)findViewById(R.id.activity_gallery_btnOk);
		textViewCount.setText("");
		textViewOk.setVisibility(View.GONE);
		textViewOk.setEnabled(false);
		// Clearing here is what lets showFolderImages start from empty lists, because
		// CF_setThumbInfo only appends rows.
		imageAdapter.CF_clear();
		imageAdapter.notifyDataSetChanged();
		
		listView.setVisibility(View.GONE);
		
		listViewFolder.setVisibility(View.VISIBLE);
	}
	private void setFolderStateTitle(){
		TextView textView = (TextView)findViewById(R.id.activity_gallery_title);
		if (type == Type.photo){
			textView.setText(getResources().getString(R.string.title_photo));
		}else{
			textView.setText(getResources().getString(R.string.title_video));
		}
	}
	/**
	 * Resets the counter to 0 and keeps OK disabled, which matches the selection emptied by
	 * showFolderList or by a new adapter.
	 */
	private void showFolderImages(String bucketId,String folderName){

		TextView title = (TextView)findViewById(R.id.activity_gallery_title);
		TextView textViewCount = (TextView)findViewById(R.id.activity_gallery_count);
		TextView textViewOk = (TextView)findViewById(R.id.activity_gallery_btnOk);
		
		title.setText(folderName);
		textViewCount.setText("(0/"+maxSelectCount+")");
		textViewOk.setVisibility(View.VISIBLE);
		textViewOk.setEnabled(false);
		
		listViewFolder.setVisibility(View.GONE);
		
		listView.setVisibility(View.VISIBLE);
		
		imageAdapter.CF_setThumbInfo(bucketId);
		// Scrolls back to the first row so a folder never opens at the previous folder's scroll
		// offset.
		if (imageAdapter.getCount()>0){
			listView.setSelection(0);
		}
		
	}
	private void updateSelectCount(int count){
		TextView textViewCount = (TextView)findViewById(R.id.activity_gallery_count);
		TextView textViewOk = (TextView)findViewById(R.id.activity_gallery_btnOk);
		textViewCount.setText("("+count+"/"+maxSelectCount+")");
		// Keeps OK enabled only while at least one item is selected.
		if (count == 0){
			textViewOk.setEnabled(false);
		}else{
			textViewOk.setEnabled(true);
		}
	}
	/**
	 * Stored as a row view's tag to record which row of ids the view last drew, so getView can
	 * tell a recycled view still showing the same row from one that needs a full redraw.
	 */
	class ViewTagInformation{
		JSONArray jsonArrPath;
	}
	/**
	 * Each adapter item is one list row of up to three thumbnails. Row data lives in three
	 * parallel lists of JSONArrays (ids, file paths, readable sizes) indexed by row, and the two
	 * selection lists hold ids and paths in the order they were picked, independent of rows.
	 */
	public class ImageAdapter extends BaseAdapter {
		int viewHeight =0;
		/**
		 * Shadows the Activity's field and is fixed at construction.
		 */
		int maxSelectCount = 0;
		Context context;
		ArrayList<JSONArray> arrayList_thumbId,arrayList_thumbData,arrayList_size ;
		ArrayList<Integer> arrayList_index;
		
		ArrayList<String> arrSelectThumbId,arrSelectThumbData;
		public ImageAdapter(Context context,int viewHeight,int maxSelectCount) {
			this.context = context;
			this.maxSelectCount = maxSelectCount;
			this.viewHeight = viewHeight;
			arrayList_thumbId= new ArrayList<JSONArray>();
			arrayList_index= new ArrayList<Integer>();
			arrayList_thumbData= new ArrayList<JSONArray>();
			arrayList_size= new ArrayList<JSONArray>();
			arrSelectThumbId = new ArrayList<String>();
			arrSelectThumbData = new ArrayList<String>();
		}
		public void CF_clear(){
			this.arrayList_index.clear();
			this.arrayList_thumbData.clear();
			this.arrayList_thumbId.clear();
			this.arrayList_size.clear();
			this.arrSelectThumbData.clear();
			this.arrSelectThumbId.clear();
			
		}
		/**
		 * Appends rows for the given bucket without clearing first, so callers must clear
		 * beforehand (showFolderList does) or the new folder's rows are added after the old ones.
		 */
		public void CF_setThumbInfo(String bucketId){
			if (type == Type.photo){
				setThumbInfo_Photo(this.arrayList_thumbId,this.arrayList_thumbData,this.arrayList_size,bucketId);
			}else if (type == Type.video){
				setThumbInfo_Video(this.arrayList_thumbId,this.arrayList_thumbData,this.arrayList_size,bucketId);
			}
			notifyDataSetChanged();
		}
		public int CF_getSelectedCount(){
			return this.arrSelectThumbId.size();
		}
		/**
		 * Paths come out in selection order, not grid order.
		 */
		public JSONArray CF_getSelectedPath(){
			JSONArray arr = new JSONArray();
			for (int i=0;i<this.arrSelectThumbData.size();i++){
				arr.put(this.arrSelectThumbData.get(i));
			}
			return arr;
		}
		public JSONArray CF_getSelectedThumbId(){
			JSONArray arr = new JSONArray();
			for (int i=0;i<this.arrSelectThumbId.size();i++){
				arr.put(this.arrSelectThumbId.get(i));
			}
			return arr;
		}
		@Override
		public int getCount() {
			return arrayList_thumbId.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			JSONArray jsonArr_thumbId = arrayList_thumbId.get(position);
			JSONArray jsonArr_thumbData = arrayList_thumbData.get(position);
			JSONArray jsonArr_size = arrayList_size.get(position);
			CustomThumbNailListItem customThumbNailListItem;
			if (convertView == null) {
				customThumbNailListItem = new CustomThumbNailListItem(context,flagShowFileSize);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						viewHeight);
				customThumbNailListItem.setLayoutParams(params);
				customThumbNailListItem.CE_setOnSelectChangedEventListener(new CustomThumbNailListItem.OnSelectChangedEventListener() {
					@Override
					public void onSelectChange(CustomThumbNailListItem customThumbNailListItem, int indexOfChild,String thumbId,String thumbData) {
						// Tapping a selected item deselects it. Tapping an unselected one selects
						// it only while under the limit; for example, with a limit of 5 and 5
						// selected, a sixth tap changes nothing but still refreshes the counter.
						if (arrSelectThumbId.contains(thumbId)){
							customThumbNailListItem.CF_setSelectedState(indexOfChild, false);
							arrSelectThumbId.remove(thumbId);
							arrSelectThumbData.remove(thumbData);
						}else{
							if (arrSelectThumbId.size() < maxSelectCount ){
								customThumbNailListItem.CF_setSelectedState(indexOfChild, true);
								arrSelectThumbId.add(thumbId);
								arrSelectThumbData.add(thumbData);
							}
						}
						
						updateSelectCount(arrSelectThumbId.size());
					}
				});
			}else{
				customThumbNailListItem = (CustomThumbNailListItem)convertView;
			}
			ViewTagInformation viewTagInformation = (ViewTagInformation) customThumbNailListItem.getTag();
			// A new view, or one recycled from a different row, gets a full redraw together with
			// its selection flags.
			if (viewTagInformation==null ||!viewTagInformation.jsonArrPath.equals(jsonArr_thumbId)){
				 viewTagInformation = new ViewTagInformation();
				 viewTagInformation.jsonArrPath = jsonArr_thumbId;
				 customThumbNailListItem.setTag(viewTagInformation);
				// One flag per thumbnail, in the same index order as the row's ids.
				JSONArray jsonArrSelected = new JSONArray();
				for (int i=0;i<jsonArr_thumbId.length();i++){
					try {
						if (arrSelectThumbId.contains(jsonArr_thumbId.getString(i))){
							jsonArrSelected.put(true);
						}else{
							jsonArrSelected.put(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				customThumbNailListItem.CF_drawThumb(jsonArr_thumbId,jsonArr_thumbData,jsonArrSelected,jsonArr_size);
			}else{
				if (viewTagInformation!=null){
					for (int i=0;i<jsonArr_thumbId.length();i++){
						try {							
							if (arrSelectThumbId.contains(jsonArr_thumbId.getString(i))){
								customThumbNailListItem.CF_setSelectedState(i, true);
							}else{
								customThumbNailListItem.CF_setSelectedState(i, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
			return customThumbNailListItem;
		}
	
		/**
		 * The query has no sort order and the cursor is walked from last to first, so items appear
		 * in reverse of the provider's default order.
		 */
		private void setThumbInfo_Video(ArrayList<JSONArray> arrayList_thumbId,ArrayList<JSONArray> arrayList_imagePath, ArrayList<JSONArray> arrayList_size,String bucketId){
			String[] projection = new String[] {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DISPLAY_NAME, 
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.SIZE
			};
			String selection = "";
			// "All" or an empty id means no WHERE clause, so every video on external storage is
			// listed.
			if (bucketId.equals("All") || TextUtils.isEmpty(bucketId)){
				selection = null;
			}else{
				// The bucket id is concatenated unquoted into the selection, giving "
				// bucket_id=<id>" with no selection arguments.
				selection = " "+MediaStore.Video.Media.BUCKET_ID+"="+bucketId;
			}
			Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					projection,selection,null, null);

			if (cursor != null && cursor.moveToLast()) {
				int index_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int index_displayName = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int index_path = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int index_size = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				int cnt = 0;
				// cnt counts every cursor row, including those skipped for a null display name, so
				// a skipped row still uses one of the three slots; for example, if the third row
				// has no name, the first grid row holds only two items.
				do {
					// three thumbnails per list row
					if (cnt%3==0){
						arrayList_thumbId.add(new JSONArray());
						arrayList_imagePath.add(new JSONArray());
						arrayList_size.add(new JSONArray());
					}
					
					String imageId = cursor.getString(index_id);
					String displayName = cursor.getString(index_displayName);
					String imagePath = cursor.getString(index_path);
					String size = cursor.getString(index_size);
					cnt++;
					if (displayName != null) {
						arrayList_thumbId.get(arrayList_thumbId.size()-1).put(imageId);
						arrayList_imagePath.get(arrayList_imagePath.size()-1).put(imagePath);
						try{
							// Long.parseLong throws NumberFormatException for a null or
							// non-numeric size, and in that case an empty string keeps the size
							// array aligned with the ids.
							arrayList_size.get(arrayList_size.size()-1).put(CommonFunction.CF_readableFileSize(Long.parseLong(size)));
						}catch(NumberFormatException  e){
							arrayList_size.get(arrayList_size.size()-1).put("");
						}
						
					}
				} while (cursor.moveToPrevious());
			}
			if (cursor != null) cursor.close();

		}
		private void setThumbInfo_Photo(ArrayList<JSONArray> arrayList_thumbId,ArrayList<JSONArray> arrayList_imagePath, ArrayList<JSONArray> arrayList_size,String bucketId){
			String[] projection = new String[] {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DISPLAY_NAME, 
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.SIZE
			};
			String selection = "";
			if (bucketId.equals("All") || TextUtils.isEmpty(bucketId)){
				selection = null;
			}else{
				selection = " "+MediaStore.Images.Media.BUCKET_ID+"="+bucketId;
			}
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection,selection,null, MediaStore.Images.Media.DATE_TAKEN+" ASC");

			if (cursor != null && cursor.moveToLast()) {
				int index_id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int index_displayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				int index_path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int index_size = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				int cnt = 0;
				do {
					// three thumbnails per list row
					if (cnt%3==0){
						arrayList_thumbId.add(new JSONArray());
						arrayList_imagePath.add(new JSONArray());
						arrayList_size.add(new JSONArray());
					}
					
					String imageId = cursor.getString(index_id);
					String displayName = cursor.getString(index_displayName);
					String imagePath = cursor.getString(index_path);
					String size = cursor.getString(index_size);
					cnt++;
					if (displayName != null) {
						arrayList_thumbId.get(arrayList_thumbId.size()-1).put(imageId);
						arrayList_imagePath.get(arrayList_imagePath.size()-1).put(imagePath);
						// An unparseable size falls back to 0, so photos always get a formatted
						// size string, unlike videos, which get an empty one.
						Long size_long = 0L;
						try{
							 size_long = Long.parseLong(size);
						}catch(NumberFormatException  e){
							
						}
						arrayList_size.get(arrayList_size.size()-1).put(CommonFunction.CF_readableFileSize(size_long));
					}
				} while (cursor.moveToPrevious());
			}
			if (cursor != null) cursor.close();

		}
	}
	/**
	 * Lists one row per media bucket, plus an "All" row inserted at index 0, using parallel string
	 * lists indexed by position. The data is loaded once in the constructor according to type.
	 */
	private class ImageAdapterFolder extends BaseAdapter {
		Type type = Type.photo;
		Context context;
		int layoutResourceId;
		ArrayList<String> arrayList_thumbId,arrayList_thumbData,arrayList_folderName ,arrayList_count,arrayList_bucketId;
		ArrayList<Integer> arrayList_orientation;
		public ImageAdapterFolder(Context context,int layoutResourceId,Type type) {
			this.type = type;
			this.context = context;
			this.layoutResourceId = layoutResourceId;

			arrayList_bucketId = new ArrayList<String>();
			arrayList_thumbId= new ArrayList<String>();
			arrayList_thumbData= new ArrayList<String>();
			arrayList_folderName= new ArrayList<String>();
			arrayList_count = new ArrayList<String>();
			arrayList_orientation = new ArrayList<Integer>();
			if (type == Type.photo){
				setThumbFolderInfo();
			}else if (type == Type.video){
				setThumbFolderInfo_Video();
			}
		}

		@Override
		public int getCount() {
			return arrayList_thumbId.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		class ViewHolder {
			CustomThumbNail customThumbNail;
			TextView textViewName;
			TextView textViewCount;
		}
		/**
		 * A single holder field is reassigned on every getView call; it is only valid for the view
		 * currently being bound.
		 */
		ViewHolder viewHolder;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View tempView = convertView;

			if (tempView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				tempView = inflater.inflate(layoutResourceId, parent, false);
				viewHolder = new ViewHolder();
				
				viewHolder.customThumbNail = (CustomThumbNail)tempView.findViewById(R.id.list_photo_folder_imageView);
				viewHolder.textViewName = (TextView)tempView.findViewById(R.id.list_photo_folder_textView);
				viewHolder.textViewCount = (TextView)tempView.findViewById(R.id.list_photo_count_textView);
				tempView.setTag(viewHolder);
			} else {
				viewHolder = ((ViewHolder)tempView.getTag());
			}
			
			// The thumbnail's tag records the media id it shows, so a recycled view bound to the
			// same folder skips redrawing.
			String oldTag = (String) viewHolder.customThumbNail.getTag();
			if (oldTag==null || !oldTag.equals(arrayList_thumbId.get(position))){
				viewHolder.customThumbNail.setTag(arrayList_thumbId.get(position));
				viewHolder.customThumbNail.CF_drawThumb(arrayList_thumbId.get(position),arrayList_orientation.get(position));
			}
			viewHolder.textViewName.setText(arrayList_folderName.get(position));
			viewHolder.textViewCount.setText(arrayList_count.get(position));
			return tempView;
		}

		/**
		 * Builds one entry per video bucket with its item count and the most recent DATE_TAKEN,
		 * then prepends the "All" entry.
		 */
		private void setThumbFolderInfo_Video(){
			this.arrayList_bucketId.clear();
			this.arrayList_count.clear();
			this.arrayList_folderName.clear();
			this.arrayList_thumbData.clear();
			this.arrayList_thumbId.clear();
			this.arrayList_orientation.clear();
			String[] projection = new String[] {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DISPLAY_NAME, 
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					"max("+MediaStore.Video.Media.DATE_TAKEN+") as datetaken",
					"count("+MediaStore.Video.Media._ID+") as cnt"
			};

			// The selection has unbalanced parentheses and forms valid SQL only once the provider
			// wraps it in parentheses, giving "( bucket_id is not null) GROUP BY (bucket_id)". The
			// id and path columns then come from one item of each group.
			Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					projection,
					" bucket_id is not null) GROUP BY ("+MediaStore.Video.Media.BUCKET_ID,
					null,
					" "+MediaStore.Video.Media.BUCKET_DISPLAY_NAME+" ASC");
			ArrayList<Long> dateTakenList = new ArrayList<Long>();
			// Reading from last to first reverses the ascending bucket-name order, so folders
			// appear in descending name order.
			if (cursor != null && cursor.moveToLast()) {
				int index_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int index_displayName = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				int index_path = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int index_folderName = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				int index_bucketId = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				int index_count = cursor.getColumnIndex("cnt");
				int index_date= cursor.getColumnIndex("datetaken");
				int cnt = 0;
				do {
					String imageId = cursor.getString(index_id);
					String displayName = cursor.getString(index_displayName);
					String imagePath = cursor.getString(index_path);
					int count = cursor.getInt(index_count);
					String folderName = cursor.getString(index_folderName);
					String bucketId = cursor.getString(index_bucketId);
					long date = cursor.getLong(index_date);
					if (displayName != null) {
						// cnt sums the per-bucket counts for the "All" total; for example, buckets
						// of 10 and 4 videos give 14.
						cnt+=count;
						dateTakenList.add(date);
						this.arrayList_bucketId.add(bucketId);
						this.arrayList_thumbId.add(imageId);
						this.arrayList_thumbData.add(imagePath);
						this.arrayList_folderName.add(folderName);
						this.arrayList_count.add(count+"");
						this.arrayList_orientation.add(0);
					}
				} while (cursor.moveToPrevious());
				
				// "All" entry uses the thumbnail of the most recently taken folder
				if (this.arrayList_thumbId.size()>0){
					// Uses the bucket with the latest datetaken as the thumbnail source for "All";
					// when dates tie, indexOf picks the first such bucket in list order.
					int index_addFirst = dateTakenList.indexOf(Collections.max(dateTakenList));
					this.arrayList_thumbId.add(0,this.arrayList_thumbId.get(index_addFirst));
					this.arrayList_bucketId.add(0,"All");
					this.arrayList_folderName.add(0,"전체보기");
					this.arrayList_thumbData.add(0,this.arrayList_thumbData.get(index_addFirst));
					this.arrayList_count.add(0,cnt+"");
					this.arrayList_orientation.add(0,0);
				}
			}
			if (cursor != null) cursor.close();

		}
		/**
		 * Same grouped query as the video version, but for images, and it also reads each bucket's
		 * orientation for the thumbnail.
		 */
		private void setThumbFolderInfo(){
			this.arrayList_bucketId.clear();
			this.arrayList_count.clear();
			this.arrayList_folderName.clear();
			this.arrayList_thumbData.clear();
			this.arrayList_thumbId.clear();
			this.arrayList_orientation.clear();
			String[] projection = new String[] {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DISPLAY_NAME, 
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.ORIENTATION,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					"max("+MediaStore.Images.Media.DATE_TAKEN+") as datetaken",
					"count("+MediaStore.Images.Media._ID+") as cnt"
			};

			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					projection/*Which columns to return*/,
					" bucket_id is not null) GROUP BY ("+MediaStore.Images.Media.BUCKET_ID, /*WHERE clause*/
					null,/*WHERE clause value*/
					" "+MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" ASC"/*Sort order*/);
			ArrayList<Long> dateTakenList = new ArrayList<Long>();
			if (cursor != null && cursor.moveToLast()) {
				int index_id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int index_displayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				int index_path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int index_folderName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int index_bucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int index_count = cursor.getColumnIndex("cnt");
				int index_date= cursor.getColumnIndex("datetaken");
				int index_orientation= cursor.getColumnIndex("orientation");
				int cnt = 0;
				// Declared outside the loop, so after the loop it holds the orientation of the
				// last row read, which is the first row in cursor order.
				int orientation = 0;
				do {
					String imageId = cursor.getString(index_id);
					String displayName = cursor.getString(index_displayName);
					String imagePath = cursor.getString(index_path);
					int count = cursor.getInt(index_count);
					String folderName = cursor.getString(index_folderName);
					String bucketId = cursor.getString(index_bucketId);
					Long date = cursor.getLong(index_date);
					orientation = cursor.getInt(index_orientation);
					if (displayName != null) {
						cnt+=count;
						dateTakenList.add(date);
						this.arrayList_bucketId.add(bucketId);
						this.arrayList_thumbId.add(imageId);
						this.arrayList_thumbData.add(imagePath);
						this.arrayList_folderName.add(folderName);
						this.arrayList_count.add(count+"");
						this.arrayList_orientation.add(orientation);
					}
				} while (cursor.moveToPrevious());
				
				// "All" entry uses the thumbnail of the most recently taken folder
				if (this.arrayList_thumbId.size()>0){
					int index_addFirst = dateTakenList.indexOf(Collections.max(dateTakenList));
					this.arrayList_thumbId.add(0,this.arrayList_thumbId.get(index_addFirst));
					this.arrayList_bucketId.add(0,"All");
					this.arrayList_folderName.add(0,"전체보기");
					this.arrayList_thumbData.add(0,this.arrayList_thumbData.get(index_addFirst));
					this.arrayList_count.add(0,cnt+"");
					// The "All" row takes the leftover orientation from the loop rather than the
					// orientation of the bucket at index_addFirst.
					this.arrayList_orientation.add(0,orientation);
				}
			}
			if (cursor != null) cursor.close();

		}
		/**
		 * Index 0 returns "All", which ImageAdapter's queries treat as no filter.
		 */
		public String CF_getBucketId(int position) {
			return arrayList_bucketId.get(position);
		}
		public String CF_getBucketName(int position) {
			return arrayList_folderName.get(position);
		}
	}
}
