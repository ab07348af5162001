/*
 * Backs a chat-room list view with one row per room, built from parallel per-position lists that
 * CF_setData replaces as a whole before it triggers a redraw. getView binds a row's name, last
 * text, time and unread count from those lists, and sets its badges: a warning icon for rooms
 * flagged for resend, a pin for rooms with a positive fix date, and a patient or doctor icon from
 * the member type. Callers read a tapped row's room number, receiver array and name back by
 * position through the CF_get accessors. Rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package norsavio.hym3.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class ChatAdapter extends BaseAdapter {
    Context context;
    int layoutResourceId;
    /**
     * Parallel lists indexed by row position. getCount uses arrayList_name, so every other list
     * must hold at least as many entries, or getView and the accessors throw
     * IndexOutOfBoundsException.
     */
    ArrayList<Integer> arrayList_chatNo;
    ArrayList<String> arrayList_name;
    ArrayList<String> arrayList_text;
    ArrayList<Integer> arrayList_unidentifiedCount;
    ArrayList<JSONArray> arrayList_receiver;
    ArrayList<Boolean> arrayList_flagFix;
    ArrayList<Boolean> arrayList_flagHasReSend;
    ArrayList<String> arrayList_memberType;
    ArrayList<String> arrayList_time;
    /**
     * Shared field that each getView call points at the holder of the row being bound; it carries
     * no state from one call to the next.
     */
    ViewHolder viewHolder;

    public ChatAdapter(Context context, int layoutResourceId) {
        super();
        this.context = context;
        this.layoutResourceId = layoutResourceId;

        this.arrayList_chatNo = new ArrayList<>();
        this.arrayList_name = new ArrayList<>();
        this.arrayList_text = new ArrayList<>();
        this.arrayList_receiver = new ArrayList<>();
        this.arrayList_time = new ArrayList<>();
        this.arrayList_memberType = new ArrayList<>();
        this.arrayList_unidentifiedCount = new ArrayList<>();
        this.arrayList_flagFix = new ArrayList<>();
        this.arrayList_flagHasReSend = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return arrayList_name.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and looks up its child views once; a recycled row gets
        // them back from its tag instead.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView_name = (TextView) convertView.findViewById(R.id.list_view_item_chat_textView_name);
            viewHolder.textView_unidentifiedCount = (TextView) convertView.findViewById(R.id.list_view_item_chat_textView_count);
            viewHolder.textView_text = (TextView) convertView.findViewById(R.id.list_view_item_chat_textView_text);
            viewHolder.textView_time = (TextView) convertView.findViewById(R.id.list_view_item_chat_textView_time);
            viewHolder.imgFixPin = (ImageView)convertView.findViewById(R.id.imgFixPos);
            viewHolder.imgReceiverType = (ImageView)convertView.findViewById(R.id.imgMemberLevel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView_name.setText(arrayList_name.get(position));
        viewHolder.textView_text.setText(arrayList_text.get(position));
        viewHolder.textView_time.setText(arrayList_time.get(position));
        viewHolder.textView_unidentifiedCount.setText(String.valueOf(arrayList_unidentifiedCount.get(position)));
        // The warning icon is cleared in the other branch as well, so a recycled row does not keep
        // the icon from its previous room.
        if(arrayList_flagHasReSend.get(position)){
            viewHolder.textView_name.setCompoundDrawablePadding(CommonFunction.CF_convertDipToPixel(context,5));
            viewHolder.textView_name.setCompoundDrawablesWithIntrinsicBounds(null,null,context.getResources().getDrawable(R.drawable.ic_red_exclarmation),null);
        }else{
            viewHolder.textView_name.setCompoundDrawablePadding(CommonFunction.CF_convertDipToPixel(context,5));
            viewHolder.textView_name.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        }
        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift; a
        // count of zero or below hides it.
        if (arrayList_unidentifiedCount.get(position) > 0) {
            viewHolder.textView_unidentifiedCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textView_unidentifiedCount.setVisibility(View.INVISIBLE);
        }
        if (arrayList_flagFix.get(position)) {
            viewHolder.imgFixPin.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgFixPin.setVisibility(View.INVISIBLE);
        }
        // Lowercasing with Locale.ROOT lets "Patient" or "PATIENT" match whatever the device
        // locale is. Any other value, including an empty string, gets the doctor icon, and a null
        // entry throws NullPointerException.
        if(arrayList_memberType.get(position).toLowerCase(Locale.ROOT).equals("patient")){
            viewHolder.imgReceiverType.setImageResource(R.drawable.ic_patient_120);
        }else{
            viewHolder.imgReceiverType.setImageResource(R.drawable.ic_doctor_120);
        }

        return convertView;
    }

    class ViewHolder {
        TextView textView_name;
        TextView textView_text;
        TextView textView_time;
        TextView textView_unidentifiedCount;
        ImageView imgFixPin;
        ImageView imgReceiverType;
    }

    /**
     * Replaces every row. Elements are copied into the adapter's own lists, so later changes to
     * the caller's lists only show after another call. The memberType parameter shadows the field,
     * so the copy below reads from the parameter.
     */
    public void CF_setData(ArrayList<Integer> arrayList_chatNo_, ArrayList<String> arrayList_name_, ArrayList<String> arrayList_memberType,
                           ArrayList<String> arrayList_text_, ArrayList<String> arrayList_chatTimeFormat, ArrayList<Integer> arrayList_unidentifiedCount_
                            ,ArrayList<JSONArray> arrayList_receiver_,ArrayList<Boolean> arrayList_flagHasReSend_,ArrayList<Long> arrayList_fixDate) {
        this.arrayList_chatNo.clear();
        this.arrayList_name.clear();
        this.arrayList_text.clear();
        this.arrayList_receiver.clear();
        this.arrayList_time.clear();
        this.arrayList_unidentifiedCount.clear();
        this.arrayList_flagHasReSend.clear();
        this.arrayList_flagFix.clear();
        this.arrayList_memberType.clear();
        this.arrayList_chatNo.addAll(arrayList_chatNo_);
        this.arrayList_name.addAll(arrayList_name_);
        this.arrayList_text.addAll(arrayList_text_);
        this.arrayList_receiver.addAll(arrayList_receiver_);
        this.arrayList_time.addAll(arrayList_chatTimeFormat);
        this.arrayList_memberType.addAll(arrayList_memberType);
        this.arrayList_unidentifiedCount.addAll(arrayList_unidentifiedCount_);
        this.arrayList_flagHasReSend.addAll(arrayList_flagHasReSend_);
        // The pin flag comes from the fix date: a value above zero means pinned. For example, fix
        // dates [0, 5] give flags [false, true]. A null entry throws on unboxing.
        for(int i = 0; i< arrayList_fixDate.size();i++) {
            if(arrayList_fixDate.get(i) > 0){
                this.arrayList_flagFix.add(true);
            }else{
                this.arrayList_flagFix.add(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Position accessors for the row a caller acted on; an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public int CF_getChatNo(int position) {
        return arrayList_chatNo.get(position);
    }
    public JSONArray CF_getReceiverNo(int position) {
        return arrayList_receiver.get(position);
    }
    public String CF_getName(int position) {
        return arrayList_name.get(position);
    }

}
