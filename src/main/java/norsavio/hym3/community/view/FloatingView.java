/*
 * Builds, in code, a floating message banner: a transparent full-width frame that holds one
 * horizontal bar with an icon on the left and, beside it, a bold name above a one-line message cut
 * at the end. Both constructors run setInit and then setUIControl, which creates the three child
 * views and keeps them in fields. CF_setText then fills those fields, so it works only on a
 * constructed instance. The bar's top margin depends on the screen orientation at construction
 * time.
 */
package norsavio.hym3.community.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

public class FloatingView extends FrameLayout {

    /**
     * Icon that CF_setText switches between the doctor and patient drawables.
     */
    private ImageView imgLevel;
    private TextView textViewName;
    private TextView textViewText;

    public FloatingView(Context context) {
        super(context);
        setInit();
        setUIControl();
    }

    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInit();
        setUIControl();
    }

    private void setUIControl() {
        // Keeps the screen on while this view is shown, and the fully transparent background lets
        // content behind the frame show outside the bar.
        setKeepScreenOn(true);
        setBackgroundColor(0x00000000);

        FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Orientation is read only once, when the view is built, so the margin is 100dp in
        // portrait and 40dp in any other orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            baseParams.topMargin = CommonFunction.CF_convertDipToPixel(getContext(), 100);
        else
            baseParams.topMargin = CommonFunction.CF_convertDipToPixel(getContext(), 40);
        // The 55dp side margins plus the 300dp minimum width below make the bar ask for at least
        // 410dp across.
        baseParams.leftMargin = CommonFunction.CF_convertDipToPixel(getContext(), 55);
        baseParams.rightMargin = CommonFunction.CF_convertDipToPixel(getContext(), 55);

        LinearLayout baseLayout = new LinearLayout(getContext());
        baseLayout.setLayoutParams(baseParams);
        baseLayout.setMinimumWidth(CommonFunction.CF_convertDipToPixel(getContext(), 300));
        baseLayout.setOrientation(LinearLayout.HORIZONTAL);
        baseLayout.setBackgroundResource(R.drawable.border_float_message);
        baseLayout.setPadding(
                CommonFunction.CF_convertDipToPixel(getContext(), 15),
                CommonFunction.CF_convertDipToPixel(getContext(), 11),
                CommonFunction.CF_convertDipToPixel(getContext(), 15),
                CommonFunction.CF_convertDipToPixel(getContext(), 11));

        addView(baseLayout);

        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(CommonFunction.CF_convertDipToPixel(getContext(), 35), CommonFunction.CF_convertDipToPixel(getContext(), 35));
        levelParams.rightMargin = CommonFunction.CF_convertDipToPixel(getContext(), 10);

        imgLevel = new ImageView(getContext());
        imgLevel.setLayoutParams(levelParams);
        imgLevel.setAdjustViewBounds(true);
        imgLevel.setScaleType(ImageView.ScaleType.FIT_XY);

        // Zero width with weight 1 gives the text column whatever width is left after the 35dp
        // icon and its 10dp right margin.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1;
        textParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setLayoutParams(textParams);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        textViewName = new TextView(getContext());
        textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textViewName.setTextColor(Color.WHITE);
        // Passing the current typeface keeps its family and only adds bold.
        textViewName.setTypeface(textViewName.getTypeface(), Typeface.BOLD);

        textViewText = new TextView(getContext());
        textViewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textViewText.setTextColor(Color.WHITE);
        // A long message stays on one line and shows its start followed by an ellipsis.
        textViewText.setSingleLine();
        textViewText.setEllipsize(TextUtils.TruncateAt.END);

        textLayout.addView(textViewName);
        textLayout.addView(textViewText);

        // The icon is added first, so it sits left of the text in this horizontal layout.
        baseLayout.addView(imgLevel);
        baseLayout.addView(textLayout);
    }

    /**
     * Shows the name and message as given, and picks the icon from the flag: true shows
     * ic_doctor_120, false shows ic_patient_120.
     */
    public void CF_setText(String textName, String text, boolean isDoctor) {
        textViewName.setText(textName);
        textViewText.setText(text);
        if (isDoctor)
            imgLevel.setImageResource(R.drawable.ic_doctor_120);
        else
            imgLevel.setImageResource(R.drawable.ic_patient_120);
    }

    /**
     * Runs before setUIControl in both constructors, so none of the child views exist yet when it
     * runs.
     */
    private void setInit() {

    }
}
