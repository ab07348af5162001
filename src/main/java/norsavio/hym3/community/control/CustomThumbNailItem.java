/*
 * Builds a thumbnail item that layers a preview/thumbnail switcher under two optional views added
 * later, a check overlay and a size label. In the switcher, child 0 is a padded placeholder and
 * child 1 is the cropped thumbnail. CF_drawImage shows the thumbnail, while CF_showPrevView
 * recycles it and returns to the loading placeholder. Loading happens outside this class; callers
 * read CF_flagNoThumb and CF_flagShowingImage to learn the item's state. CF_setSize and
 * CF_setVisiblityChecked use fields set only by CF_addSizeView and CF_addCheckedView, so those
 * must be called first.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

/**
 * @class      CustomThumbNailItem
 * @brief      General Custom Thumbnail Item Control
 * @note       Preview / thumbnail switcher with optional checked view and size text
 */
public class CustomThumbNailItem extends FrameLayout {

  // Variable : UI Control
  private ViewSwitcher switcherView;
  private ImageView preView;
  private ImageView thumbImageView;
  private View checkedView;
  private TextView textViewSize;
  // Variable : Other Initialize
  private boolean flagIsNoThumb = false;

  // Constructor : Constuctor Method
  public CustomThumbNailItem(Context context) {
    super(context);
    setInit();
    setUIControl();
  }

  // Constructor : Constuctor Method
  public CustomThumbNailItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    setInit();
    setUIControl();
  }  // Constructor : Constuctor Method
  public CustomThumbNailItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setInit();
    setUIControl();
  }

  // Method : SetInit Method
  private void setInit() {
  }

  // Method : Set UI Control Method
  private void setUIControl() {
    FrameLayout.LayoutParams params;

    // 스위쳐
    params = new FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT
      , LayoutParams.MATCH_PARENT);
    switcherView = new ViewSwitcher(getContext());
    switcherView.setLayoutParams(params);


    // Set UI Preview ImageView 
    params = new LayoutParams(
      LayoutParams.MATCH_PARENT
      , LayoutParams.MATCH_PARENT);
    int pixelPadding = CommonFunction.CF_convertDipToPixel(getContext(), 5);

    preView = new ImageView(getContext());
    preView.setAdjustViewBounds(true);
    preView.setBackgroundColor(Color.argb(255, 238, 238, 238));
    preView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    preView.setPadding(pixelPadding
      , pixelPadding
      , pixelPadding
      , pixelPadding); 
    preView.setLayoutParams(params);
    preView.setImageResource(R.drawable.ic_gallery_loading);

    // Set UI Thumbnail ImageView  
    LayoutParams params2 = new LayoutParams(
      LayoutParams.MATCH_PARENT
      , LayoutParams.MATCH_PARENT);
    params2.gravity = Gravity.CENTER;

    thumbImageView = new ImageView(getContext());
    thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    thumbImageView.setLayoutParams(params2);


    // 등록
    switcherView.addView(preView);
    switcherView.addView(thumbImageView);
    // Added first, so the check and size views added later draw above the switcher in this
    // FrameLayout.
    addView(switcherView);
  }

  public void CF_addCheckedView(View v)
  {
    this.checkedView = v;
    addView(checkedView);
  }

  public void CF_addSizeView(TextView v)
  {
    this.textViewSize = v;
    addView(this.textViewSize);
  }

  public void CF_setSize(String size)
  {
    this.textViewSize.setText(size);
  }


  public void CF_showPrevView()
  {
    // The old bitmap is recycled and cleared first, so the hidden thumbnail view keeps no image
    // while the placeholder shows.
    CF_recycle();

    preView.setBackgroundColor(Color.argb(255, 238, 238, 238));
    preView.setVisibility(View.VISIBLE);
    preView.setImageResource(R.drawable.ic_gallery_loading);
    switcherView.setDisplayedChild(0);
  }

  public void CF_setVisiblityChecked(boolean isChecked)
  {
    if(isChecked) {
      checkedView.setVisibility(View.VISIBLE);
      // When checked, the item shows the bg_thumb_check drawable as background; when unchecked, it
      // hides the view and sets the background to transparent.
      checkedView.setBackgroundResource(R.drawable.bg_thumb_check);
    } else {
      checkedView.setVisibility(View.INVISIBLE);
      checkedView.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public void CF_setPreViewBackground(int colorResource)
  {
    preView.setBackgroundColor(colorResource);
  }

  public void CF_setPreViewImageNoThumb(int resourceId)
  {
    preView.setImageResource(resourceId);
    // The displayed child does not change here, so the icon is visible only while child 0 is
    // shown.
    flagIsNoThumb = true;
  }

  public void CF_drawImage(Bitmap bitmapThumb)
  {
    thumbImageView.setImageBitmap(bitmapThumb);
    switcherView.setDisplayedChild(1);

    flagIsNoThumb = false;
  }

  public boolean CF_flagNoThumb()
  {
    return flagIsNoThumb;
  }

  public boolean CF_flagShowingImage()
  {
    // Index 1 is thumbImageView, added second in setUIControl.
    if(switcherView.getDisplayedChild() == 1)
      return true;

    return false;
  }

  public void CF_recycle()
  {
    CommonFunction.CF_recycleBitmap(thumbImageView);
    // After CF_recycleBitmap, the view's bitmap reference is cleared so the view has no image
    // left.
    thumbImageView.setImageBitmap(null);
  }

}
