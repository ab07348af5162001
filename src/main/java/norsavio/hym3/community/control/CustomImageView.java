/*
 * Lets an image be pinch-zoomed between 1x and 4x and, once zoomed, dragged with one finger. On
 * the first touch it copies the displayed matrix and switches to MATRIX scale type; pinches and
 * drags then post changes onto that matrix, and applyMatrix centres or clamps the result so the
 * picture stays centred when smaller than the view and covers it otherwise. Setting a new
 * drawable, or lifting the finger at 1x, returns to FIT_CENTER.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 두 손가락으로 확대하고 한 손가락으로 옮겨 보는 사진 뷰. 확대된 동안 CF_getFlagZoom()이 true.
 */
public class CustomImageView extends ImageView {

  private static final float MAX_SCALE = 4f;

  private final Matrix matrix = new Matrix();
  private final ScaleGestureDetector scaleDetector;
  private float scale = 1f;
  private float lastX, lastY;

  public CustomImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // Clamps the running scale to 1..4 and recomputes the factor actually applied; e.g. scale
        // 3.5 with a gesture factor of 1.5 gives newScale 4 and factor 4 / 3.5 ≈ 1.14.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        applyMatrix();
        return true;
      }
    });
  }

  public boolean CF_getFlagZoom() {
    return scale > 1f;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    resetZoom();
  }

  private void resetZoom() {
    scale = 1f;
    matrix.reset();
    setScaleType(ScaleType.FIT_CENTER);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (getDrawable() == null) {
      return super.onTouchEvent(event);
    }
    // Copies the fit-centre matrix so zoom and pan start from what is on screen.
    if (getScaleType() != ScaleType.MATRIX) {
      matrix.set(getImageMatrix());
      setScaleType(ScaleType.MATRIX);
    }
    scaleDetector.onTouchEvent(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        // No pan while a pinch is running, with more than one finger down, or at 1x; lastX and
        // lastY still update so the next drag step does not jump.
        if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && CF_getFlagZoom()) {
          matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
          applyMatrix();
        }
        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_UP:
        if (!CF_getFlagZoom()) {
          resetZoom();
        }
        break;
    }
    return true;
  }

  /** Keeps the picture covering the view: no empty edge is dragged into sight. */
  private void applyMatrix() {
    RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
    matrix.mapRect(bounds);
    float dx = 0, dy = 0;
    // Smaller than the view: centre it; larger: pull back whichever edge has moved inside. E.g.
    // width 800 in a 1000 view with left 50 gives dx = 100 - 50 = 50.
    if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2 - bounds.left;
    else if (bounds.left > 0) dx = -bounds.left;
    else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
    if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2 - bounds.top;
    else if (bounds.top > 0) dy = -bounds.top;
    else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
    matrix.postTranslate(dx, dy);
    setImageMatrix(matrix);
  }
}
