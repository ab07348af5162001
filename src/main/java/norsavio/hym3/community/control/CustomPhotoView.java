/*
 * Shows a chat photo thumbnail in a two-child ViewSwitcher, a grey loading placeholder and the
 * photo. A caller either hands in a ready bitmap, or gives only a path, and a background task then
 * looks in the image cache, downloads a missing image, stores its bytes in the cache and decodes
 * them. The path field is the shared state: each request overwrites it, and a finished download
 * shows its bitmap only if its own path still matches, so a reused view never shows a stale image.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.EnvConfig;
import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.R;
import norsavio.hym3.community.filecache.ByteProviderUtil;
import norsavio.hym3.community.filecache.FileCache;
import norsavio.hym3.community.filecache.FileCacheFactory;
import norsavio.hym3.community.filecache.FileEntry;

/**
 * @class      CustomPhotoView
 * @brief      채팅 사진 썸네일 컨트롤
 * @note       ViewSwitcher : 0 = 로딩 중 표시, 1 = 사진. 캐시에 없는 사진은 서버에서 받아 파일 캐시에 넣고 보여준다.
 */
public class CustomPhotoView extends FrameLayout {

  private ViewSwitcher switcherView;
  private ImageView preView;
  private ImageView photoView;
  /**
   * Path of the image currently wanted, never null. A finishing download drops its result when
   * the view has moved on to another path.
   */
  private String path = "";

  public CustomPhotoView(Context context) {
    super(context);
    setUIControl();
  }

  public CustomPhotoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUIControl();
  }

  private void setUIControl() {
    switcherView = new ViewSwitcher(getContext());
    switcherView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    preView = new ImageView(getContext());
    preView.setBackgroundColor(Color.argb(255, 238, 238, 238));
    preView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    preView.setImageResource(R.drawable.ic_gallery_loading);
    preView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER;
    photoView = new ImageView(getContext());
    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photoView.setLayoutParams(params);

    switcherView.addView(preView);
    switcherView.addView(photoView);
    addView(switcherView);
    setClickable(true);
  }

  public void CF_drawThumb(String path, Bitmap bitmap) {
    // Recording the path here also makes any download still running for an earlier path discard
    // its result.
    this.path = path;
    photoView.setImageBitmap(bitmap);
    switcherView.setDisplayedChild(1);
  }

  /**
   * No cached bitmap: fetches the image from the photo server, stores it in the file cache and shows it.
   */
  public void CF_drawThumb(String path) {
    this.path = path;
    // The placeholder stays until the download succeeds; a failed download leaves it showing.
    switcherView.setDisplayedChild(0);
    // THREAD_POOL_EXECUTOR lets several thumbnails load in parallel instead of queuing on the
    // default serial executor.
    new DownloadTask(path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public String CF_getPath() {
    return path;
  }

  public void CF_showPrevView() {
    // An empty path matches no download, so any pending result is dropped.
    path = "";
    switcherView.setDisplayedChild(0);
  }

  public void CF_setPhotoViewScaleType(ImageView.ScaleType scaleType) {
    photoView.setScaleType(scaleType);
  }

  public void CF_setPhotoViewAdjust(boolean adjust) {
    photoView.setAdjustViewBounds(adjust);
  }

  public void CF_setPreViewBackground(int color) {
    preView.setBackgroundColor(color);
  }

  public void CF_recycle() {
    CommonFunction.CF_recycleBitmap(photoView);
    photoView.setImageBitmap(null);
  }

  private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
    private final String wantedPath;

    DownloadTask(String wantedPath) {
      this.wantedPath = wantedPath;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
      // CP_initialize sets the base directory only once, so repeat calls change nothing; the image
      // cache is created on first use.
      FileCacheFactory.CP_initialize(getContext());
      if (!FileCacheFactory.CP_getInstance().CP_getFlaghasCacheName(EnvConfig.IMAGE_CACHE_NAME))
        FileCacheFactory.CP_getInstance().CP_create(EnvConfig.IMAGE_CACHE_NAME, EnvConfig.IMAGE_CACHE_MAX_SIZE_KB);
      FileCache fileCache = FileCacheFactory.CP_getInstance().CP_get(EnvConfig.IMAGE_CACHE_NAME);
      String key = CommonFunction.CF_getFileCacheName(wantedPath);
      try {
        FileEntry entry = fileCache.CP_get(key);
        if (entry == null) {
          // Paths starting with http are used as they are; anything else is taken as relative to
          // HttpUrlList.HOSTNAME_PHOTO.
          String url = wantedPath.startsWith("http") ? wantedPath : HttpUrlList.HOSTNAME_PHOTO + wantedPath;
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(15000);
          // Any non-200 response gives null, so the placeholder stays.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
          }
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          InputStream input = connection.getInputStream();
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
          }
          input.close();
          connection.disconnect();
          // The whole body is buffered in memory, written to the cache and read back, so the
          // bitmap is always decoded from the cached file.
          fileCache.CP_put(key, ByteProviderUtil.CP_create(new ByteArrayInputStream(bytes.toByteArray())));
          entry = fileCache.CP_get(key);
        }
        InputStream stream = entry.CP_getInputStream();
        // decodeStream returns null for data it cannot decode, which onPostExecute treats like a
        // failure.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
        return bitmap;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // Runs on the UI thread; drops the bitmap when this view now wants another path.
      if (bitmap != null && wantedPath.equals(path)) {
        photoView.setImageBitmap(bitmap);
        switcherView.setDisplayedChild(1);
      }
    }
  }
}
