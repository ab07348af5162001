/*
 * Shows a media-store thumbnail in a two-child switcher. Child 0 is a padded placeholder icon on a
 * gray background, and child 1 is the cropped thumbnail. A caller either passes a ready bitmap,
 * which is shown at once, or passes an id and an orientation. The id and orientation start a
 * background task that loads the image or video mini thumbnail, rotates it and shows it on the UI
 * thread. The field thumbId holds the latest request, and each task compares its own id against it
 * so that a late result for another id is dropped.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

/**
 * @class      CustomThumbNail
 * @brief      General Custom Thumbnail Image Control
 * @note       ViewSwither 확장 : 썸네일 객체 및 배경 객체 Swiching 방식
 */
public class CustomThumbNail extends ViewSwitcher {
  // Variable : UI Control   
  private ImageView preView;
  /**
   * This is displayed child 1; child 0 is preView, following the order of the addView calls in
   * setUIControl.
   */
  private ImageView thumbImageView;
  // Variable : Other Initialize
  private ThumbTask thumbTask;
  /**
   * Latest requested id, compared in onPostExecute against the id each task was started with.
   */
  private String thumbId;

  // Constructor : Constuctor Method
  public CustomThumbNail(Context context) {
    super(context);
    setInit();
    setUIControl();
  }

  // Constructor : Constuctor Method
  public CustomThumbNail(Context context, AttributeSet attrs) {
    super(context, attrs);
    setInit();
    setUIControl();
  }

  // Method : SetInit Method
  private void setInit() {
    this.thumbId = "";
  }

  // Method : Set UI Control Method
  private void setUIControl() {
    LayoutParams params;
    int pixelPadding = CommonFunction.CF_convertDipToPixel(getContext(), 5);

    // Set BackGround ( Loading, No Thumb)
    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 

    preView = new ImageView(getContext());
    preView.setAdjustViewBounds(true);
    preView.setBackgroundColor(Color.argb(255, 238, 238, 238));
    preView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    preView.setPadding(
      pixelPadding
      , pixelPadding
      , pixelPadding
      , pixelPadding); 
    preView.setLayoutParams(params);
    preView.setImageResource(R.drawable.ic_gallery_loading);

    // Set UI Thumbnail ImageView
    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER;

    thumbImageView = new ImageView(getContext());
    thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    thumbImageView.setLayoutParams(params);

    // Add View
    addView(preView);
    // Added second, so it becomes displayed child 1; every setDisplayedChild(1) in this class
    // relies on this order.
    addView(thumbImageView);
  } 

  // Method : set preview background / image
  private void setPreViewBackground(int colorResource) {
    preView.setBackgroundColor(colorResource);
  }
  private void setPreViewImage(int resourceId) {
    preView.setImageResource(resourceId);
  }

  // Method : CF_drawThumb
  public void CF_drawThumb(String thumbId, Bitmap bitmapThumb) {

    this.thumbId = thumbId;
    thumbImageView.setImageBitmap(bitmapThumb);
    // No running task is cancelled here, but because thumbId was just replaced, a pending task for
    // a different id is ignored when it finishes.
    setDisplayedChild(1);
  }

  // Method : CF_drawThumb
  public void CF_drawThumb(String thumbId, int orientation) {

    this.thumbId = thumbId;

    // The bitmap currently held by the thumbnail view is handed to CF_recycleBitmap before a new
    // load replaces it.
    CommonFunction.CF_recycleBitmap(thumbImageView);
    // Check Task
    if(this.thumbTask != null) {
      // With AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so the earlier
      // task's bitmap is never drawn.
      this.thumbTask.cancel(true);  
      this.thumbTask = null;
    }
    // AsyncTask
    this.thumbTask = new ThumbTask(getContext(), this.thumbId, orientation);
    // The thread pool lets several thumbnails load in parallel instead of queueing on the default
    // serial executor; doInBackground ignores the empty string argument.
    this.thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

  }

  public void CF_recycle()
  {
    CommonFunction.CF_recycleBitmap(thumbImageView);
  }


  // Class : Thumbnail Load Bitmap Process
  private class ThumbTask extends AsyncTask<String, Integer, Bitmap>
  {
    // Variable      
    private Context context; 
    /**
     * Id this task was started for, kept apart from the outer thumbId, which later calls may
     * change.
     */
    private String cthumbId;
    private int orientation;

    // Constructor   
    public ThumbTask(Context context, String cthumbId, int orientation) {
      this.context = context;
      this.cthumbId = cthumbId;
      this.orientation = orientation;
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      setPreViewBackground(Color.argb(255, 238, 238, 238));
      setPreViewImage(R.drawable.ic_gallery_loading);
      // Runs on the UI thread before loading starts: it resets the placeholder to the gray loading
      // icon and shows child 0.
      setDisplayedChild(0);
    }

    @Override
    protected void onPostExecute(Bitmap bitmapThumb) {

      // Ignore results of a thumbnail that is no longer the current one
      if(thumbId.equals(cthumbId)) {

        if(bitmapThumb != null) {
          thumbImageView.setImageBitmap(bitmapThumb);
          setDisplayedChild(1);
        }
        else {
          // No bitmap was produced, so the placeholder switches to a black background with the
          // no-thumbnail icon.
          setPreViewBackground(Color.argb(255, 0, 0, 0));
          setPreViewImage(R.drawable.ic_gallery_no_thumb);
          setDisplayedChild(0);
        }
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected Bitmap doInBackground(String... params) {

      Bitmap bitmap = null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPurgeable = true;
      options.inDensity = getContext().getResources().getDisplayMetrics().densityDpi;
      options.inDither= false;

      int mxSize = 512;
      // The sample size depends on screen width, with mxSize 512. Below 512 pixels the image
      // decodes at 1/4 scale, below 2048 at 1/2, and otherwise at full size; for example, a
      // 1080-pixel-wide screen gives inSampleSize 2.
      if (getResources().getDisplayMetrics().widthPixels < mxSize) {
        options.inSampleSize = 4;
      } else if (getResources().getDisplayMetrics().widthPixels < mxSize * 4 ) {
        options.inSampleSize = 2;
      }

      // cthumbId must parse as a decimal integer, or parseInt throws NumberFormatException on the
      // background thread. The id is tried first as an image and then, if that yields null, as a
      // video.
      bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
        Integer.parseInt(cthumbId),
        MediaStore.Images.Thumbnails.MINI_KIND,
        options);

      if(bitmap == null)
        bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
          Integer.parseInt(cthumbId),
          MediaStore.Video.Thumbnails.MINI_KIND,
          options);

      // Orientation 0 means no rotation; any other value is passed to CF_rotateBitmap.
      if(orientation != 0) 
        bitmap = CommonFunction.CF_rotateBitmap(bitmap, orientation);

      return bitmap;
    }

  } // End of task
} // End of Class
