/*
 * An image view that acts as an on/off toggle, showing one drawable when selected and another when
 * not. The state, the drawables and a select-only mode come from XML attributes in the attribute
 * constructor or from the CF_ setters. Each state change goes through setCheckImageDrawable, so
 * the image follows the flag. A click toggles the state and notifies the listener, except that in
 * select-only mode a click can only turn it on.
 */
package norsavio.hym3.community.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import norsavio.hym3.community.R;

public class CustomOnOffView extends AppCompatImageView implements View.OnClickListener {
    private boolean flagSelect;
    /**
     * When true, clicks only select; turning the view off is left to CF_setSelected or
     * CF_chageSelected.
     */
    private boolean flagUseSelectOnly;
    private Drawable drawable_on;
    private Drawable drawable_off;

    public interface OnSelectedChangedEventListener {
        void onSelectedChangedEvent(CustomOnOffView checkImageView);
    }

    private OnSelectedChangedEventListener onSelectedChangedEventListener;


    public CustomOnOffView(Context context) {
        super(context);
        setDefaultSettings();
    }

    public CustomOnOffView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultSettings();
        setAttribute(attrs);

        // The drawables and the initial state exist only after setAttribute has run, so the image
        // is applied last.
        setCheckImageDrawable(flagSelect);
    }


    private void setDefaultSettings() {
        flagSelect = false;
        flagUseSelectOnly = false;

        setClickable(true);

        setOnClickListener(this);
    }

    private void setAttribute(AttributeSet attrs) {
        final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomOnOffView);

        drawable_on = ta.getDrawable(R.styleable.CustomOnOffView_srcOn);

        drawable_off = ta.getDrawable(R.styleable.CustomOnOffView_srcOff);

        flagSelect = ta.getBoolean(R.styleable.CustomOnOffView_flagSelect, false);
        flagUseSelectOnly = ta.getBoolean(R.styleable.CustomOnOffView_flagUseSelectOnly, false);

        ta.recycle();
    }

    private void setCheckImageDrawable(boolean flag) {
        // If the drawable for the target state is missing, whatever image is already shown stays.
        if (flag) {
            if (drawable_on != null)
                setImageDrawable(drawable_on);
        } else {
            if (drawable_off != null)
                setImageDrawable(drawable_off);
        }
    }

    public void CF_setImageDrawable(Drawable drawable_on, Drawable drawable_off) {
        // Both drawables must be given; if either is null, the call is ignored and the old pair
        // stays.
        if (drawable_on == null || drawable_off == null)
            return;

        this.drawable_on = drawable_on;
        this.drawable_off = drawable_off;

        if (flagSelect)
            setCheckImageDrawable(true);
        else
            setCheckImageDrawable(false);
    }


    /**
     * Sets the state and the image without notifying the listener.
     */
    public void CF_setSelected(boolean flag_select) {
        this.flagSelect = flag_select;
        setCheckImageDrawable(flag_select);
    }

    public boolean CF_getSelected() {
        return this.flagSelect;
    }

    public void CF_chageSelected(boolean eventFlag) {
        if (flagSelect) {
            setCheckImageDrawable(false);
        } else {
            setCheckImageDrawable(true);
        }

        // The flag flips after the image is swapped and before the listener runs, so a listener
        // that calls CF_getSelected sees the new state.
        flagSelect = !flagSelect;

        if (eventFlag && onSelectedChangedEventListener != null)
            onSelectedChangedEventListener.onSelectedChangedEvent(this);
    }

    public void CE_setOnSelectedChangedEventListener(OnSelectedChangedEventListener eventListener) {
        this.onSelectedChangedEventListener = eventListener;
    }


    @Override
    public void onClick(View v) {
        if (flagUseSelectOnly == true) {
            if (flagSelect != true)
                CF_chageSelected(true);
        } else {
            CF_chageSelected(true);
        }
    }
}
