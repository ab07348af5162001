package norsavio.hym3.community.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 채팅방 메시지 목록 뒤에 흐리게 깔리는 기관 로고.
 */
public class CustomBGLogoImageView extends ImageView {

  /**
   * Only the layout-inflation constructor is declared.
   */
  public CustomBGLogoImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
