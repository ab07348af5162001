/*
 * Feeds a list view from seven parallel lists (type, name, message, count text, last date, day
 * difference and selection flag), which CF_setData fills together and CF_clear empties together.
 * getView inflates a row only when no recycled view is given, keeps its child views in a
 * ViewHolder stored as the row's tag, and rebinds icon, texts, date colour and selection look on
 * every call. A tap on a row flips that row's flag and clears the first previously selected row,
 * so selection stays single. CF_getSelectedIndexList reads the flags back for the caller.
 */
package norsavio.hym3.community.adapter;

import android.content.Context;
import android.graphics.Color;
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

/**
* @Class Name : LinkappAdapter
* @desc : 연결된 앱 목록 어댑터 
*/
public class LinkappAdapter extends BaseAdapter {

	/**
	* @Method Name : LinkappAdapter
	* @desc : 생성자
	* @param context
	* @param layoutResourceId
	*/	
	public LinkappAdapter(Context context, int layoutResourceId) {
		
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		// All lists start empty, so getCount returns 0 until CF_setData is called.
		arrName =  new ArrayList<String>();
		arrMsg = new ArrayList<String>();
		arrCntStr = new ArrayList<String>();
		arrDayDiff = new ArrayList<Integer>();
		arrLastDate = new ArrayList<String>();
		arrType = new ArrayList<String>();
		arrSelected = new ArrayList<Boolean>();
	}

	@Override
	public int getCount() {
		
		// The row count follows the name list alone, so every other list must hold at least as
		// many entries or getView fails on ArrayList.get.
		return arrName.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object, and every id is 0; callers read selection through
		// CF_getSelectedIndexList instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResourceId, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.linearLayoutItem = (LinearLayout)convertView.findViewById(R.id.list_link_app_linRoot);
			viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.list_link_app_imageView);
			viewHolder.imgSelect = (ImageView) convertView.findViewById(R.id.list_link_app_imageView_Select);
			viewHolder.textName = (TextView) convertView.findViewById(R.id.list_link_app_text1);
			viewHolder.textMsg = (TextView) convertView.findViewById(R.id.list_link_app_text2);
			viewHolder.textCnt = (TextView)convertView.findViewById(R.id.list_link_app_text3);
			viewHolder.textLatestDate = (TextView)convertView.findViewById(R.id.list_link_app_text4);
			// The listener is attached once per inflated row, and rows are recycled across
			// positions, so it reads the position and selected state from the tags refreshed on
			// each bind rather than capturing them.
			viewHolder.linearLayoutItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Finds the first row that is already selected before anything changes; -1
					// means none.
					int index = -1;
					for(int q=0; q<arrSelected.size(); q++) {
						
						if(arrSelected.get(q)) {
							
							index = q;
							break;
						}
					}
					
					boolean flagSelect = false;
					final int clickIndex = (Integer)v.getTag(R.string.tag_index);
					boolean flagAlreadySelect = (Boolean)v.getTag(R.string.tag_flag_select);
					ImageView imgSelect = (ImageView) v.findViewById(R.id.list_link_app_imageView_Select);
					if(flagAlreadySelect) imgSelect.setVisibility(View.INVISIBLE);
					else imgSelect.setVisibility(View.VISIBLE);
					
					v.setTag(R.string.tag_flag_select, !flagAlreadySelect);
					arrSelected.set(clickIndex, !flagAlreadySelect);
					// Example: row 2 selected, tap row 5 gives row 5 true and row 2 false; tap row
					// 2 again gives index 2 and clickIndex 2, so both writes leave it false and
					// nothing stays selected.
					if(index >= 0) arrSelected.set(index, flagSelect);
					notifyDataSetChanged();				
				}
			});
			convertView.setTag(viewHolder);
		} else viewHolder = (ViewHolder)convertView.getTag();
		
		// Tags are rewritten on every bind because a recycled view may now show a different
		// position.
		viewHolder.linearLayoutItem.setTag(R.string.tag_index, position);
		viewHolder.linearLayoutItem.setTag(R.string.tag_flag_select, arrSelected.get(position));
	
		// getLinkAppImage ignores the type and returns the launcher icon for every row.
		int resId = getLinkAppImage(arrType.get(position));
		viewHolder.imgIcon.setImageResource(resId);
		viewHolder.textName.setText(arrName.get(position));		
		viewHolder.textMsg.setText(arrMsg.get(position));
		viewHolder.textCnt.setText(arrCntStr.get(position));
		viewHolder.textLatestDate.setText(arrLastDate.get(position));
		
		// Dates more than 30 days old are drawn light red; for example 31 days turns red, while 30
		// stays grey.
		if(arrDayDiff.get(position) > 30) viewHolder.textLatestDate.setTextColor(Color.rgb(255, 186, 186)); 
		else viewHolder.textLatestDate.setTextColor(Color.rgb(99, 99, 99));
		
		if(arrSelected.get(position)) {
			
			viewHolder.imgSelect.setVisibility(View.VISIBLE);
			viewHolder.linearLayoutItem.setBackgroundResource(R.drawable.list_pressed_drawable);
			// Padding of 10 dip per side is set after the background in both branches, because
			// setting a background can replace the view's padding with the drawable's own.
			viewHolder.linearLayoutItem.setPadding(CommonFunction.CF_convertDipToPixel(context, 10), 
					CommonFunction.CF_convertDipToPixel(context, 10), 
					CommonFunction.CF_convertDipToPixel(context, 10), 
					CommonFunction.CF_convertDipToPixel(context, 10));
		} else {
			
			viewHolder.imgSelect.setVisibility(View.INVISIBLE);	
			viewHolder.linearLayoutItem.setBackgroundResource(R.drawable.list_selector);
			viewHolder.linearLayoutItem.setPadding(CommonFunction.CF_convertDipToPixel(context, 10), 
					CommonFunction.CF_convertDipToPixel(context, 10), 
					CommonFunction.CF_convertDipToPixel(context, 10), 
					CommonFunction.CF_convertDipToPixel(context, 10));
		}

		// When enabled, only rows bound at a higher position than the previous bind slide up from
		// 500 px below at 80% scale to full size over 300 ms, so scrolling back up does not
		// animate.
		if(flagAnim && mLastPosition < position) {

			convertView.setTranslationY (500);
			convertView.setScaleX (0.8f);
			convertView.setScaleY (0.8f);

			convertView.animate().
			setInterpolator(new DecelerateInterpolator(1.f)).
			translationY(0).
			scaleX(1.0f).
			scaleY(1.0f).
			setDuration(300).
			setListener(null);
		}
		mLastPosition = position;	
		
		return convertView;
	}
	
	private int getLinkAppImage(String type) {
		
		return R.drawable.ic_launcher;
	}

	/**
	* @Method Name : CF_clear
	* @Description : 목록 데이터를 지운다.
	* @return : void
	*/	
	public void CF_clear() {
				
		// Nothing is notified here; CF_setData notifies after refilling.
		arrCntStr.clear();
		arrDayDiff.clear();
		arrLastDate.clear();
		arrType.clear();
		arrMsg.clear();
		arrName.clear();
		arrSelected.clear();
	}
	
	/**
	* @Method Name : CF_getSelectedIndexList
	* @Description : 선택된 목록의 인덱스 
	* @return : ArrayList(Integer)
	*/	
	public ArrayList<Integer> CF_getSelectedIndexList() {

		// Indexes come out in ascending order, and the list is empty when nothing is selected.
		ArrayList<Integer> arr = new ArrayList<Integer>(); 
		
		for(int q=0; q<arrSelected.size(); q++) {
			
			boolean flag = arrSelected.get(q);
			if(flag) arr.add(q);
		}

		return arr;
	}
	

	/**
	* @Method Name : CF_setData
	* @Description : 목록 데이터 설정
	* @param Type : 타입
	* @param Name : 채널 이름
	* @param Msg : 정보 메세지
	* @param CntStr : 새글, 새댓글 정보 메세지 문자열 
	* @param LastDate : 최근 업데이트 날짜(경과 후) 
	* @param DayDiff : 최근 업데이트 후 경과된 날짜 일수 
	* @return : void
	*/
	public void CF_setData(ArrayList<String> Type, ArrayList<String> Name, ArrayList<String> Msg, ArrayList<String> CntStr,
						   ArrayList<String> LastDate, ArrayList<Integer> DayDiff) {
	
		CF_clear();
		
		// Elements are copied into the adapter's own lists, so later changes to the caller's lists
		// do not alter the rows.
		arrType.addAll(Type);
		arrName.addAll(Name);
		arrMsg.addAll(Msg);
		arrCntStr.addAll(CntStr);
		arrLastDate.addAll(LastDate);
		arrDayDiff.addAll(DayDiff);
		// One false flag per name, so every row starts unselected after new data.
		for(int q=0; q<arrName.size(); q++) arrSelected.add(false);
		
		notifyDataSetChanged();
	}
	
	class ViewHolder {
		
		LinearLayout linearLayoutItem;
		ImageView imgIcon;
		ImageView imgSelect;
		TextView textName;
		TextView textMsg;
		TextView textCnt;
		TextView textLatestDate;
	}
	
	Context context;
	private int layoutResourceId;
	/**
	 * Holds only the holder of the most recently bound row; getView overwrites it on each call.
	 */
	private ViewHolder viewHolder;
	private ArrayList<String> arrType;
	private ArrayList<String> arrName;
	private ArrayList<String> arrMsg;
	private ArrayList<String> arrCntStr;
	private ArrayList<Integer> arrDayDiff;
	private ArrayList<String> arrLastDate;
	private ArrayList<Boolean> arrSelected;
	private boolean flagAnim = false;
	private int mLastPosition = 0;
}
