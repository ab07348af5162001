/*
 * Pages through media items given by parallel thumbnail-path and file-path lists, inflating one
 * page view per position. Each page first draws its thumbnail from a shared file cache on a
 * background task. For non-video files a second task looks up the full image in the same cache,
 * and on a miss a download task fetches it from the photo host, shows it and writes it back to the
 * cache as JPEG. Video pages show only the thumbnail with a play overlay. setPrimaryItem remembers
 * the current page's image view so CF_getCurrentImageView can return it.
 */
package norsavio.hym3.community.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.Constants;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.R;
import norsavio.hym3.community.control.CustomImageView;
import norsavio.hym3.community.control.CustomPhotoView;
import norsavio.hym3.community.filecache.ByteProviderUtil;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.filecache.FileEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MediaPagerAdapter extends PagerAdapter {

	/**
	* @Method Name : MediaPagerAdapter
	* @Description : 생성자 
	* @param context
	* @param arrayList_thumbPath
	* @param arrayList_filePath
	*/	
	public MediaPagerAdapter(Context context, ArrayList<String> arrayList_thumbPath, ArrayList<String> arrayList_filePath) {

		// The lists are kept by reference, not copied; the page count follows the file-path list,
		// so the thumbnail list needs at least as many entries.
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.arrayList_thumbPath = arrayList_thumbPath;
		this.arrayList_filePath = arrayList_filePath;
		
        // Cache 초기화
        FileCacheFactory.CP_initialize(context);		
        // The named cache is created only if it does not exist yet.
        if(!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME)) {
        	
        	// The cache name and its size limit in KB come from EnvConfig; an existing cache of
        	// that name is reused as is.
        	FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
        }
        fileCache = FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME);		
	}
	
	/**
	* @Method Name : getCount
	* @Description : 해당 뷰의 전체 개수를 반환
	* @return : int
	*/	
	@Override
	public int getCount() {

		return arrayList_filePath.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		// Each page object is the inflated view itself, as returned by instantiateItem.
		return view == object;
	}	
	
	/**
	* @Method Name : destroyItem
	* @Description : ViewPager 의 객체 삭제 콜백으로서, 한 화면에 보이지 않는 객체는 이 콜백을 통해 삭제해줌.
	* @param container
	* @param position
	* @param object
	*/	
	@Override
	public void destroyItem(View container, int position, Object object) {
		
	    ((ViewPager)container).removeView((View)object);
	}
	
	@Override
	public void finishUpdate(View container) {
		
	}	
	
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {                    
    }
	
	@Override
    public Parcelable saveState() {
        return null;
	}	
	
	@Override
    public void startUpdate(View arg0) {
    }
	
	@Override
	public int getItemPosition(Object object) {
		
		// POSITION_NONE makes the ViewPager destroy and recreate every page after
		// notifyDataSetChanged, so no page survives a data change.
		return POSITION_NONE;
	}	
	
	/**
	* @Method Name : instantiateItem
	* @Description : 도입(?) 인스턴스를 생성하는 곳으로 여기서 화면에 표시할 객체가 생성되어야 함.
	* @param container
	* @param position
	* @return Object : 생성된 객체 
	*/	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		View convertView = null;
	
		// Out-of-range positions return null and add nothing to the container.
		if(position < arrayList_filePath.size()) {
			
			convertView = mInflater.inflate(R.layout.pager_media, null); 
			CustomPhotoView thumbView = (CustomPhotoView)convertView.findViewById(R.id.activity_download_photo_view_thumb);
			ImageView imgPlay = (ImageView) convertView.findViewById(R.id.activity_download_photo_imageView_play);
			CustomImageView imgView = (CustomImageView)convertView.findViewById(R.id.activity_download_photo_view_imageView);
			ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.activity_download_photo_view_progress);

			thumbView.CF_setPhotoViewScaleType(ImageView.ScaleType.FIT_XY);
			thumbView.CF_setPhotoViewAdjust(true);
			thumbView.CF_setPreViewBackground(Color.rgb(0, 0, 0));
			
			thumbView.setTag(position);
			imgPlay.setTag(position);
			imgView.setTag(position);
			
			Holder holder = new Holder();
			holder.filePath = arrayList_filePath.get(position);
			holder.thumbPath = arrayList_thumbPath.get(position);
			holder.photoView = imgView;
			holder.playView = imgPlay;
			holder.progressBar = progressBar;
			holder.thumbView = thumbView;
			
			// The thumbnail task runs on the thread pool, so thumbnails of several pages load in
			// parallel, while PhotoTask uses execute and so queues on AsyncTask's default serial
			// executor.
			new ThumbTask(position, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			// For a video, only the thumbnail and the play overlay are shown. No full image is
			// loaded.
			if(CommonFunction.CF_checkFileType(arrayList_filePath.get(position)) == Constants.FILE_TYPE_VIDEO) {
				
				imgPlay.setVisibility(View.VISIBLE);
			} else {
				
				imgPlay.setVisibility(View.GONE ); 
				new PhotoTask(holder).execute("");				
			}
			
			container.addView(convertView, 0);
		}
		
		return convertView;
	}		
	
    /**
     * Thumb View 비트맵 드로잉 쓰레드
     */
    private class ThumbTask extends AsyncTask<String, Integer, Bitmap> {

    	public ThumbTask(int position, Holder holder) {
    		
            super();
    		mPosition = position;
    		this.holder = holder;
    	}
    	
    	@Override
    	protected void onPreExecute() {

    		super.onPreExecute();
    		holder.thumbView.setVisibility(View.VISIBLE);
    	}

		@Override
    	protected void onPostExecute(Bitmap bitmap) {

			// On a cache hit the decoded bitmap is drawn; on a miss CF_drawThumb gets only the
			// path, and the progress bar is shown.
			if(bitmap != null) holder.thumbView.CF_drawThumb(holder.thumbPath, bitmap);
			else {
				
				holder.thumbView.CF_drawThumb(holder.thumbPath);
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(String... param) {
			
			Bitmap bitmap = null;
			// The cache key is derived from the thumbnail path; the result stays null on a cache
			// miss, a read error or data that BitmapFactory cannot decode.
			String cacheName = CommonFunction.CF_getFileCacheName(holder.thumbPath);
			FileEntry fe = fileCache.CP_get(cacheName);
			if(fe != null) {

				try {
					
					// try-with-resources closes the cache stream even if decoding throws.
					try (InputStream stream = fe.CP_getInputStream()) {
						bitmap = BitmapFactory.decodeStream(stream);
					}
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
			
			return bitmap;
		}    	
		
		private Holder holder;
		private int mPosition;
    }
    
    private class PhotoTask extends AsyncTask<String, Integer, Bitmap> {

    	Holder holder;
    	
		public PhotoTask(Holder holder) {

			super();
			this.holder = holder;
		}

    	@Override
    	protected void onPreExecute() {

    		super.onPreExecute();
    	}

		@Override
    	protected void onPostExecute(Bitmap bitmap) {

			// A cached full image replaces the thumbnail, which is hidden and released; on a miss
			// the download task starts from the main thread.
			if(bitmap != null) {

				holder.photoView.setVisibility(View.VISIBLE);
				holder.photoView.setImageBitmap(bitmap);
				holder.thumbView.setVisibility(View.GONE);
				holder.thumbView.CF_recycle();				
			} else {
				
				new ImageDownLoadTask(holder).execute("");
			}
		}

		@Override
		protected Bitmap doInBackground(String... param) {
			
			Bitmap bitmap = null;
			String cacheName = CommonFunction.CF_getFileCacheName(holder.filePath);
			FileEntry fe = fileCache.CP_get(cacheName);
			if(fe != null) {

				try {
					
					try (InputStream stream = fe.CP_getInputStream()) {
						bitmap = BitmapFactory.decodeStream(stream);
					}
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}			
			
			return bitmap;
		}    	
    }
	
	/**
	 * 
	 * 이미지를 다운로드 해오는 쓰레드 
	 * 다운로드 후 자동으로 파일 캐시 쓰레드를 실행시켜서 파일 캐시를 만들어 줌.
	 *
	 */
	private class ImageDownLoadTask extends AsyncTask<String, Void, Bitmap> {

		public ImageDownLoadTask(Holder holder) {

			super();
			this.holder = holder;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			holder.progressBar.setVisibility(View.VISIBLE);			
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// The URL is the photo host prefix joined to the file path; getImageBitmapFromURL
			// returns null on any failure.
			return getImageBitmapFromURL(HttpUrlList.HOSTNAME_PHOTO + holder.filePath);
		}

		@Override
		protected void onCancelled(Bitmap result) {

			super.onCancelled(result);
			// A bitmap fetched before cancellation is still cached, and because it is never
			// displayed it is recycled after the write (flagRecycle true).
			if(result != null) new WriteFileCache(CommonFunction.CF_getFileCacheName(holder.filePath), result, true).
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			holder.progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// The progress bar is hidden either way; if the download failed, the thumbnail simply
			// stays visible.
			holder.progressBar.setVisibility(View.GONE);
			if(bitmap != null) {

				// flagRecycle is false here because the same bitmap is set on the photo view just
				// below.
				new WriteFileCache(CommonFunction.CF_getFileCacheName(holder.filePath), bitmap, false).
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				holder.photoView.setVisibility(View.VISIBLE);
				holder.photoView.setImageBitmap(bitmap);
				holder.thumbView.setVisibility(View.GONE);
				holder.thumbView.CF_recycle();
			}
		}
				
		private Holder holder;
	}

	private class WriteFileCache extends AsyncTask<String, Integer, Void> {

		public WriteFileCache(String cacheFilePath, Bitmap bitmap, boolean flagRecycle) {

			super();
			this.cacheFilePath = cacheFilePath;
			this.bitmap = bitmap;
			this.flagRecycle = flagRecycle;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			
			// The bitmap is re-encoded to JPEG at quality 100 in memory, and those bytes are
			// stored under the given cache key.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();
			ByteArrayInputStream stream = new ByteArrayInputStream(bitmapdata);
			
			try {
				
				fileCache.CP_put(cacheFilePath, ByteProviderUtil.CP_create(stream));
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
			// Recycling happens even when the cache write failed, but only for bitmaps not on
			// screen.
			if(flagRecycle) bitmap.recycle();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

		private String cacheFilePath;
		private Bitmap bitmap;
		private boolean flagRecycle;
	}   
	
	/**
	* @Method Name : getImageBitmapFromURL
	* @Description : URL 주소로부터 이미지 비트맵을 구한다
	* @param imgUrl
	* @return Bitmap : 
	*/	
	private Bitmap getImageBitmapFromURL(String imgUrl) {
		
		Bitmap bitmap = null;
		try {
			
	        // The connection waits at most 10 s to connect and 30 s for reads; every exception is
	        // swallowed, so callers see only a null result.
	        URLConnection conn = new URL(imgUrl).openConnection();
	        
	        conn.setConnectTimeout(10000); // 10초 
	        conn.setReadTimeout(30000); // 30초 
	        
	        conn.connect();
	        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
	        bitmap = BitmapFactory.decodeStream(bis, null, null);
	        bis.close();
		} catch (Exception e) {

		}
		
		return bitmap;
	}	
	
	/**
	* @Method Name : CF_getCurrentImageView
	* @Description : 현재 페이지의 이미지 뷰를 얻는다
	* @return CustomImageView : 커스텀 이미지 뷰 
	*/	
	public CustomImageView CF_getCurrentImageView() {
		 
		return currentPhotoView;
	}	
	
	/**
	* @Method Name : setPrimaryItem
	* @Description :	ViewPager 의 현재 아이템이 변경될때 호출되는 콜백
	* @param container
	* @param position
	* @param object
	*/	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

        // The object is the page view returned by instantiateItem; its image view becomes the
        // current one.
        if (arrayList_filePath.size() > 0) {

        	currentPhotoView = (CustomImageView) ((View) object).findViewById(R.id.activity_download_photo_view_imageView);
        }
        
        super.setPrimaryItem(container, position, object);
	}
	
	/**
	* @Method Name : CF_getFilePath
	* @Description : 위치로부터 파일 경로를 얻는 함수
	* @param position : 파일 위치 
	* @return String : 파일 경로 
	*/	
	public String CF_getFilePath(int position) {
		
		// Throws IndexOutOfBoundsException for a position outside the file-path list.
		return arrayList_filePath.get(position);
	}	
	
	private class Holder {
		
		CustomImageView photoView;
		ImageView playView;
		ProgressBar progressBar;
		CustomPhotoView thumbView;
		String thumbPath;
		String filePath;
	}

	Context context;
	private LayoutInflater mInflater;
	ArrayList<String> arrayList_thumbPath;
	ArrayList<String> arrayList_filePath;
	/**
	 * Stays null until the ViewPager first calls setPrimaryItem.
	 */
	private CustomImageView currentPhotoView;
    private FileCache fileCache; 
}
