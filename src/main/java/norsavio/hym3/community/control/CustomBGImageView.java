/*
 * An ImageView with no added behaviour; its single constructor takes an AttributeSet, as layout
 * inflation requires.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 채팅방 배경(이벤트) 이미지.
 */
public class CustomBGImageView extends ImageView {

  public CustomBGImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
