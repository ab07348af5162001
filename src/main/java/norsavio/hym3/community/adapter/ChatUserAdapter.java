/*
 * Shows members grouped by team in an expandable list and tracks which members are chosen.
 * CF_setData loads teams plus nested per-team lists indexed by group and child. getChildView picks
 * each row's icon and the way its name is shown from the member's level and the viewer's stored
 * level. A tap on a child row flips that member's choice and reports it through
 * OnSelectChangedEventListener. The CF_setChoiced overloads set choices from outside, either by
 * member number across all teams or by group and child position.
 */
package norsavio.hym3.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.control.CustomOnOffView;

import java.util.ArrayList;

public class ChatUserAdapter extends BaseExpandableListAdapter {
    private Context context;
    private int layoutGroupId;
    private int layoutChildId;

    private ViewHolder viewHolder;

    /**
     * One entry per group. The nested lists below are indexed [group][child] and must match
     * arrTeams in length and each other within a group, because the child count comes from arrName
     * alone.
     */
    private ArrayList<String> arrTeams;
    private ArrayList<ArrayList<String>> arrName;
    private ArrayList<ArrayList<String>> arrNickName;
    private ArrayList<ArrayList<String>> arrLevel;
    private ArrayList<ArrayList<Integer>> arrNo;
    private ArrayList<ArrayList<Boolean>> arrChoice;
    /**
     * One flag per team. CF_setData resets each one to false, and only the group toggle's listener
     * changes it.
     */
    private ArrayList<Boolean> arrChoiceGroup;
    private ArrayList<ArrayList<Boolean>> arrFlagApp;
    private ArrayList<ArrayList<Boolean>> arrFlagMng;

    /**
     * May be null; both places that fire it check for null first.
     */
    private ChatUserAdapter.OnSelectChangedEventListener listenerSelect;

    public ChatUserAdapter(Context context, int layoutGroupId, int layoutChildId) {
        super();
        this.context = context;
        this.layoutGroupId = layoutGroupId;
        this.layoutChildId = layoutChildId;

        this.arrTeams = new ArrayList<>();
        this.arrNo = new ArrayList<>();
        this.arrLevel = new ArrayList<>();
        this.arrName = new ArrayList<>();
        this.arrNickName = new ArrayList<>();
        this.arrChoice = new ArrayList<>();
        this.arrChoiceGroup = new ArrayList<>();
        this.arrFlagApp = new ArrayList<>();
        this.arrFlagMng = new ArrayList<>();
    }

    @Override
    public int getGroupCount() {
        return arrTeams.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return arrName.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutGroupId, parent, false);

            // Group row holder. The on/off toggle is hidden, but its listener still stores the
            // group flag and reports it to listenerSelect when the toggle changes.
            viewHolder = new ViewHolder();
            viewHolder.textViewTeam = (TextView)convertView.findViewById(R.id.list_choice_user_group_textView);
            viewHolder.imageViewDir = (ImageView)convertView.findViewById(R.id.list_choice_user_group_imageView);
            viewHolder.onOffViewGroup = (CustomOnOffView)convertView.findViewById(R.id.list_choice_user_group_onOff);
            viewHolder.onOffViewGroup.setVisibility(View.GONE);    // 그룹 선택 사용 안함.
            viewHolder.onOffViewGroup.CE_setOnSelectedChangedEventListener(new CustomOnOffView.OnSelectedChangedEventListener() {
                @Override
                public void onSelectedChangedEvent(CustomOnOffView view) {
                    arrChoiceGroup.set(groupPosition, view.CF_getSelected());
                    if(listenerSelect != null)
                        listenerSelect.onGroupSelectChange(view.CF_getSelected(), groupPosition);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textViewTeam.setText(arrTeams.get(groupPosition));
        if (isExpanded)
            viewHolder.imageViewDir.setImageResource(R.drawable.ic_arrow_up);
        else
            viewHolder.imageViewDir.setImageResource(R.drawable.ic_arrow_down);

        // Re-syncs the toggle with the stored flag, so a recycled group view shows its current
        // group's state.
        viewHolder.onOffViewGroup.CF_setSelected(arrChoiceGroup.get(groupPosition));
        return convertView;}

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutChildId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textViewName = (TextView) convertView.findViewById(R.id.list_choice_user_child_textView);
            viewHolder.textViewNickName = (TextView) convertView.findViewById(R.id.list_choice_user_child_textView_2);
            viewHolder.imageViewUser = (ImageView) convertView.findViewById(R.id.list_choice_user_child_imageView);
            viewHolder.imageViewMy = (ImageView) convertView.findViewById(R.id.list_choice_user_my_imageView);
            viewHolder.imageViewMemberOnOff = (ImageView) convertView.findViewById(R.id.list_choice_user_child_onOff);

            // Built once per inflated child row, but it reads the group and child positions from
            // tags refreshed on every bind, so it acts on the member the row currently shows. The
            // current choice is read from the check icon's tag.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tagGroupPosition = (int)view.getTag(R.string.tag_group_position);
                    int tagChildPosition = (int)view.getTag(R.string.tag_child_position);
                    ImageView imgFlag = (ImageView) view.findViewById(R.id.list_choice_user_child_onOff);
                    boolean tagFlagChoice = (boolean)imgFlag.getTag();
                    if(tagFlagChoice){
                        imgFlag.setImageResource(R.drawable.ic_check_none_120);
                    }else{
                        imgFlag.setImageResource(R.drawable.ic_check_120);
                    }
                    // The new value goes into arrChoice. Its inner lists are the caller's own
                    // objects, so the caller's choice list changes too. No notifyDataSetChanged is
                    // needed, because the icon was already swapped in place.
                    arrChoice.get(tagGroupPosition).set(tagChildPosition, !tagFlagChoice);
                    if(listenerSelect != null){
                        listenerSelect.onMemberSelectChange(!tagFlagChoice,tagGroupPosition,tagChildPosition);
                    }
                }
            });

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // These tags must be written on every bind, recycled rows included; otherwise a tap would
        // act on the position the view was first created for.
        convertView.setTag(R.string.tag_group_position,groupPosition);
        convertView.setTag(R.string.tag_child_position,childPosition);
        // The row's own level picks its icon: "doctor" or "admin" gets the doctor icon and hides
        // the secondary line, and any other level gets the patient icon with the secondary line
        // shown.
        if(arrLevel.get(groupPosition).get(childPosition).equals("doctor") || arrLevel.get(groupPosition).get(childPosition).equals("admin")) {
            viewHolder.imageViewUser.setImageResource(R.drawable.ic_doctor_120);
            viewHolder.textViewNickName.setVisibility(View.GONE);
        }else {
            viewHolder.imageViewUser.setImageResource(R.drawable.ic_patient_120);
            viewHolder.textViewNickName.setVisibility(View.VISIBLE);
        }
        // The viewer's level, read from shared preferences on each bind, decides which name list
        // is shown. A doctor or admin viewer sees arrName as the main text and arrNickName in
        // parentheses, for example "A" and "(B)". Other viewers see only arrNickName, with the
        // second line empty.
        String userLevel = SharedPreferencesFunc.getUserLevel(context);
        if(userLevel.equals("doctor") || userLevel.equals("admin")){
            viewHolder.textViewName.setText(arrName.get(groupPosition).get(childPosition));
            viewHolder.textViewNickName.setText("("+arrNickName.get(groupPosition).get(childPosition)+ ")");
        }else{
            viewHolder.textViewName.setText(arrNickName.get(groupPosition).get(childPosition));
            viewHolder.textViewNickName.setText("");
        }
        // Stores the choice on the icon for the click handler to read.
        viewHolder.imageViewMemberOnOff.setTag(arrChoice.get(groupPosition).get(childPosition));
        if(arrChoice.get(groupPosition).get(childPosition)){
            viewHolder.imageViewMemberOnOff.setImageResource(R.drawable.ic_check_120);
        }else{
            viewHolder.imageViewMemberOnOff.setImageResource(R.drawable.ic_check_none_120);
        }
        // The check icon is shown only for members whose arrFlagApp entry is true; INVISIBLE keeps
        // its space in the row.
        if(arrFlagApp.get(groupPosition).get(childPosition)){
            viewHolder.imageViewMemberOnOff.setVisibility(View.VISIBLE);
        }else {
            viewHolder.imageViewMemberOnOff.setVisibility(View.INVISIBLE);
        }
        if(arrFlagMng.get(groupPosition).get(childPosition)){
            viewHolder.imageViewMy.setVisibility(View.VISIBLE);
        }else{
            viewHolder.imageViewMy.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Children report not selectable; taps are handled by each row's own click listener set in
     * getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Clears and reloads every list. The outer lists are copied, but each inner list is the
     * caller's object, so edits from either side, including row taps, are shared. The name list
     * feeds arrName and realname feeds arrNickName.
     */
    public void CF_setData(ArrayList<String> teams, ArrayList<ArrayList<Integer>> nos, ArrayList<ArrayList<String>> levels, ArrayList<ArrayList<String>> name,
                           ArrayList<ArrayList<Boolean>> choice, ArrayList<ArrayList<Boolean>> flagApp, ArrayList<ArrayList<Boolean>> flagMng, ArrayList<ArrayList<String>> realname) {
        arrNo.clear();
        arrTeams.clear();
        arrLevel.clear();
        arrName.clear();
        arrNickName.clear();
        arrChoice.clear();
        arrChoiceGroup.clear();
        arrFlagApp.clear();
        arrFlagMng.clear();

        arrTeams.addAll(teams);
        arrNo.addAll(nos);
        arrLevel.addAll(levels);

        arrName.addAll(name);
        arrNickName.addAll(realname);
        arrChoice.addAll(choice);
        arrFlagApp.addAll(flagApp);
        arrFlagMng.addAll(flagMng);
        for (int i = 0; i < arrTeams.size(); i++) { // 그룹은 처음에는 모두 false
            arrChoiceGroup.add(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by member number, not position, across every group, so a member listed in several
     * teams is updated in each. For example, with arrNo [[3,7],[7]] and index 7, arrChoice[0][1]
     * and arrChoice[1][0] both get the value.
     */
    public void CF_setChoiced(int index, boolean value){
        for(int i = 0; i < arrNo.size(); i++){
            for(int j = 0; j < arrNo.get(i).size(); j++){
                if(index == arrNo.get(i).get(j)) {
                    arrChoice.get(i).set(j, value);
                }
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Sets one choice by position and does not notify, so the screen only updates on the next
     * bind. An out-of-range position throws.
     */
    public void CF_setChoiced(int groupPos, int memberPos, boolean value){
        arrChoice.get(groupPos).set(memberPos, value);
    }
    /**
     * The same as the single-number overload, but for a list of member numbers; indexOf compares
     * with equals, so boxed Integers match by value, and duplicates in indexs change nothing
     * extra.
     */
    public void CF_setChoiced(ArrayList<Integer> indexs, boolean value){
        for(int i = 0; i < arrNo.size(); i++){
            for(int j = 0; j < arrNo.get(i).size(); j++){
                if(indexs.indexOf(arrNo.get(i).get(j)) >= 0) {
                    arrChoice.get(i).set(j, value);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Group changes come from the hidden group toggle; member changes come from child row taps and
     * carry the new choice.
     */
    public interface OnSelectChangedEventListener {
        void onGroupSelectChange(boolean flag, int groupPosition);
        void onMemberSelectChange(boolean flag,int groupPosition, int itemPosition);
    }

    public void CE_setOnSelectChangedEventListener(ChatUserAdapter.OnSelectChangedEventListener event){
        listenerSelect = event;
    }

    class ViewHolder {
        TextView textViewTeam;
        ImageView imageViewDir;
        CustomOnOffView onOffViewGroup;

        TextView textViewName;
        TextView textViewNickName;
        ImageView imageViewUser;
        ImageView imageViewMemberOnOff;
        ImageView imageViewMy;
    }
}
