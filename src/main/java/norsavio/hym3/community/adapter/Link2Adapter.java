/*
 * Lists link entries as a single-choice list. CF_setData loads parallel lists of type, name,
 * message and code, and starts every row unselected. getView shows each message with its code in
 * parentheses and marks the selected row with a check icon and a pressed background. A tap selects
 * the row and clears any earlier selection, or clears the row if it was already selected.
 * CF_getSelectedIndexList reports the chosen position.
 */
package norsavio.hym3.community.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

import java.util.ArrayList;

public class Link2Adapter extends BaseAdapter {
    Context context;
    private int layoutResourceId;

    private boolean flagAnim = false;
    private int mLastPosition = 0;

    private ViewHolder viewHolder;

    /**
     * Parallel lists indexed by row position; arrName sets the row count, and arrSelected holds
     * one flag per row.
     */
    private ArrayList<String> arrType;
    private ArrayList<String> arrMsg;
    private ArrayList<String> arrSubMsg;
    private ArrayList<String> arrName;
    private ArrayList<Boolean> arrSelected;

    public Link2Adapter(Context context, int layoutResourceId) {
        super();
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        arrName = new ArrayList<>();
        arrMsg = new ArrayList<>();
        arrSubMsg = new ArrayList<>();
        arrType = new ArrayList<>();
        arrSelected = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return arrName.size();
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
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.linearLayoutItem = (LinearLayout) convertView.findViewById(R.id.list_link_app_linRoot);
            viewHolder.imgSelect = (ImageView) convertView.findViewById(R.id.imgCheck);
            viewHolder.textName = (TextView) convertView.findViewById(R.id.textLink);
            viewHolder.textCode = (TextView) convertView.findViewById(R.id.textCode);
            // Created once per inflated row, but it reads the position and selection state from
            // tags refreshed on every bind, so it acts on the row currently shown.
            viewHolder.linearLayoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // only one item stays selected: remember the previous one to clear it
                    int flagIndex = -1;
                    for(int i = 0; i < arrSelected.size() ;i++){
                        if(arrSelected.get(i)){
                            flagIndex = i;
                            break;
                        }
                    }
                    // Worked example: row 2 is selected and row 5 is tapped, so arrSelected[5]
                    // becomes true and arrSelected[2] false. Tapping row 5 again finds flagIndex
                    // 5, sets it to false, and the second clear repeats that, leaving nothing
                    // selected. This keeps at most one selected row.
                    int index = (int) view.getTag(R.string.tag_index);
                    boolean tagFlagSelect = (boolean) view.getTag(R.string.tag_flag_select);
                    ImageView imgView = (ImageView) view.findViewById(R.id.imgCheck);
                    if (tagFlagSelect) {
                        imgView.setImageResource(R.drawable.oval_check_none);
                    } else {
                        imgView.setImageResource(R.drawable.ic_check_120);
                    }
                    view.setTag(R.string.tag_flag_select, !tagFlagSelect);
                    arrSelected.set(index, !tagFlagSelect);
                    if(flagIndex >= 0){
                        arrSelected.set(flagIndex,false);
                    }
                    // Rebinding is what removes the check from the previously selected row; the
                    // icon swap above only updates the tapped row.
                    notifyDataSetChanged();
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Re-tagged on each bind so a recycled row's click handler uses this row's position and
        // state.
        viewHolder.linearLayoutItem.setTag(R.string.tag_index, position);
        viewHolder.linearLayoutItem.setTag(R.string.tag_flag_select, arrSelected.get(position));
        viewHolder.textName.setText(arrMsg.get(position));
        // TextUtils.isEmpty treats null and "" alike, so a missing code shows nothing instead of
        // "()".
        viewHolder.textCode.setText(TextUtils.isEmpty(arrSubMsg.get(position))?"":"("+arrSubMsg.get(position) + ")");
        if (arrSelected.get(position)) {
            viewHolder.imgSelect.setImageResource(R.drawable.ic_check_120);
            // Padding is set again after each background change, because setting a background can
            // replace the view's padding with the drawable's own padding.
            viewHolder.linearLayoutItem.setBackgroundResource(R.drawable.list_pressed_drawable);
            viewHolder.linearLayoutItem.setPadding(CommonFunction.CF_convertDipToPixel(context, 10), CommonFunction.CF_convertDipToPixel(context, 10),CommonFunction.CF_convertDipToPixel(context, 10), CommonFunction.CF_convertDipToPixel(context, 10));
        } else {
            viewHolder.imgSelect.setImageResource(R.drawable.oval_check_none);
            viewHolder.linearLayoutItem.setBackgroundResource(R.drawable.list_selector);
            viewHolder.linearLayoutItem.setPadding(CommonFunction.CF_convertDipToPixel(context, 10), CommonFunction.CF_convertDipToPixel(context, 10),CommonFunction.CF_convertDipToPixel(context, 10), CommonFunction.CF_convertDipToPixel(context, 10));
        }
        if (flagAnim && (mLastPosition < position)) {
            convertView.setTranslationY(500);
            convertView.setScaleX(0.8f);
            convertView.setScaleY(0.8f);
            convertView.animate().setInterpolator(new DecelerateInterpolator(1.0f)).translationY(0).scaleX(1.0f).scaleY(1.0f).setDuration(300).setListener(null);
        }
        mLastPosition = position;

        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged, so the list keeps drawing old rows until a notify such
     * as the one in CF_setData.
     */
    public void CF_clear(){
        arrType.clear();
        arrMsg.clear();
        arrSubMsg.clear();
        arrName.clear();
        arrSelected.clear();
    }
    /**
     * Returns the selected positions in ascending order. Under the tap rule this holds at most one
     * entry, and it is empty when nothing is selected.
     */
    public ArrayList<Integer> CF_getSelectedIndexList(){
        ArrayList<Integer> selectedList = new ArrayList<>();
        for(int i = 0; i < arrSelected.size(); i++){
            if(arrSelected.get(i)){
                selectedList.add(i);
            }
        }
        return selectedList;
    }
    /**
     * Copies the given lists and resets every row to unselected, so a reload drops the previous
     * choice.
     */
    public void CF_setData(ArrayList<String> type, ArrayList<String> names, ArrayList<String> msgs, ArrayList<String> codes) {
        CF_clear();
        arrType.addAll(type);
        arrName.addAll(names);
        arrMsg.addAll(msgs);
        arrSubMsg.addAll(codes);
        for (int i = 0; i < arrName.size(); i++) {
            arrSelected.add(false);
        }
        notifyDataSetChanged();
    }

    private int getLinkAppImage(String codeName) {
        return R.drawable.ic_launcher;
    }

    class ViewHolder {
        LinearLayout linearLayoutItem;
        ImageView imgSelect;
        TextView textName;
        TextView textCode;
    }
}
