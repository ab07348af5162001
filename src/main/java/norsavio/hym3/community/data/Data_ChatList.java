/*
 * Holds a list of chat rooms as ten parallel lists, where index i in every list describes the same
 * row. CF_setData or CF_addData fill the lists from JSON objects. Per-index getters and whole-list
 * getters read them back. The member number, id, name and member type values are stored as raw
 * strings, and several getters parse them as JSON arrays on each call, usually keeping element 0.
 * The methods ending in _2 return only the rows that pass one shared filter. Parcel writing and
 * reading use one fixed list order, so instances can be passed between Android components.
 */
package norsavio.hym3.community.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data_ChatList implements Parcelable {
    public static final Creator<Data_ChatList> CREATOR = new Creator<Data_ChatList>()
    {
        public Data_ChatList createFromParcel(Parcel in) {
            return new Data_ChatList(in);
        }

        public Data_ChatList[] newArray(int size) {
            return new Data_ChatList[size];
        }
    };
    /**
     * Each CF_addData(JSONObject) call appends one value to each of these ten lists, and
     * CF_clearData empties all of them, so they keep the same length and are addressed by a shared
     * row index.
     */
    ArrayList<Integer> arrayList_chatNo;
    ArrayList<String> arrayList_memberNo;
    ArrayList<String> arrayList_id;
    ArrayList<String> arrayList_name;
    ArrayList<String> arrayList_text;
    ArrayList<String> arrayList_time;
    ArrayList<String> arrayList_memberType;
    ArrayList<Integer> arrayList_unidentifiedCount;
    ArrayList<Boolean> arrayList_flagHasResend;
    ArrayList<Long> arrayList_fixPosTime;
    public Data_ChatList()
    {
        super();
        setInit();
    }

    /**
     * setInit must run before readFromParcel, because readList and readStringList fill lists that
     * already exist and do not create them.
     */
    public Data_ChatList(Parcel in) {
        super();
        setInit();
        readFromParcel(in);
    }

    private void setInit()
    {
        arrayList_chatNo = new ArrayList<Integer>();
        arrayList_memberNo = new ArrayList<String>();
        arrayList_id = new ArrayList<String>();
        arrayList_name = new ArrayList<String>();
        arrayList_text = new ArrayList<String>();
        arrayList_time = new ArrayList<String>();
        arrayList_memberType = new ArrayList<String>();
        arrayList_unidentifiedCount = new ArrayList<Integer>();
        arrayList_flagHasResend = new ArrayList<Boolean>();
        arrayList_fixPosTime = new ArrayList<Long>();
    }

    /**
     * Empties all ten lists together so they stay index-aligned; the lists are cleared, not
     * replaced, so list references handed out earlier see the change.
     */
    public void CF_clearData()
    {
        arrayList_chatNo.clear();
        arrayList_memberNo.clear();
        arrayList_id.clear();
        arrayList_name.clear();
        arrayList_text.clear();
        arrayList_time.clear();
        arrayList_memberType.clear();
        arrayList_unidentifiedCount.clear();
        arrayList_flagHasResend.clear();
        arrayList_fixPosTime.clear();
    }

    /**
     * Replaces the contents with the rows in the array. If an element throws partway through, the
     * rows added before it stay in the lists.
     */
    public void CF_setData(JSONArray array) throws JSONException {
        CF_clearData();
        CF_addData(array);
    }

    /**
     * Appends one row. Every key read with getInt, getString, getBoolean or getLong must be
     * present, or a JSONException is thrown after some lists have already grown.
     */
    public void CF_addData(JSONObject objParse) throws JSONException
    {
        arrayList_chatNo.add(objParse.getInt("chatNo"));
        // Kept as raw text; CF_getMemberNo and CF_getMemberNoJSON later parse it as a JSON array.
        arrayList_memberNo.add(objParse.getString("omn"));
        arrayList_id.add(objParse.getString("omi"));
        String memberType;
        // "omt" may hold JSON array text or a plain string. For array text, only the first element
        // is stored. If the text does not parse as an array, the catch stores the whole string.
        // For example, ["A","B"] stores A, and A stores A.
        try {
            JSONArray members = new JSONArray(objParse.getString("omt"));
            memberType = members.getString(0);
            arrayList_memberType.add(memberType);
        }catch (JSONException e){
            memberType= objParse.getString("omt");
            arrayList_memberType.add(memberType);
        }

        arrayList_name.add(objParse.getString("onn"));
        arrayList_text.add(objParse.getString("text"));
        arrayList_time.add(objParse.getString("lastMsgDateTime"));
        arrayList_unidentifiedCount.add(objParse.getInt("unidentifiedCount"));

        arrayList_flagHasResend.add(objParse.getBoolean("flagHasReSend"));
        arrayList_fixPosTime.add(objParse.getLong("fixPosTime"));
    }

    /**
     * Adds rows in array order; every element must be a JSONObject, or getJSONObject throws.
     */
    public void CF_addData(JSONArray array) throws JSONException
    {
        JSONObject item = null;

        for(int i=0; i<array.length(); ++i)
        {
            item = array.getJSONObject(i);
            CF_addData(item);
        }
    }

    /**
     * Uses the chatNo list as the row count, since all ten lists have the same length.
     */
    public int CF_getDataCount()
    {
        return arrayList_chatNo.size();
    }

    /**
     * The int is boxed, so indexOf compares by equals. It returns the first matching row, or -1 if
     * none matches.
     */
    public int CF_indexOfChatNo(int chatNo)
    {
        return arrayList_chatNo.indexOf(chatNo);
    }
    /**
     * Matches the stored raw JSON text exactly, so the argument must be written the same way as
     * the server value, for example [12,34].
     */
    public int CF_indexOfMemberNo(String memberNo)
    {
        return arrayList_memberNo.indexOf(memberNo);
    }

    public int CF_getChatNo(int index)
    {
        return arrayList_chatNo.get(index);
    }

    public boolean CF_getFlagHasReSend(int index){
        return  arrayList_flagHasResend.get(index);
    }

    public long CF_getFixPosTime(int index){
        return  arrayList_fixPosTime.get(index);
    }

    /**
     * Parses the stored text as a JSON array and returns its first element as an int; stored text
     * [12,34] gives 12. It throws if the text is not an array, is empty or its first element is
     * not numeric.
     */
    public int CF_getMemberNo(int index) throws JSONException {
        JSONArray members = new JSONArray(arrayList_memberNo.get(index));
        return  members.getInt(0);
    }
    public JSONArray CF_getMemberNoJSON(int index) throws JSONException {
        return  new JSONArray(arrayList_memberNo.get(index));
    }
    /**
     * Returns only the first name from the stored JSON array text; CF_getNameList joins all of
     * them instead.
     */
    public String CF_getMemberName(int index) throws JSONException {
        JSONArray names = new JSONArray(arrayList_name.get(index));
        return names.getString(0);
    }
    /**
     * Uses the same array-or-plain-string fallback as CF_addData. Since CF_addData has already
     * reduced arrays to their first element, the catch branch usually supplies the result.
     */
    public String CF_getMemberLevel(int index) throws JSONException {
        String memLevel;
        try {
            JSONArray memberTypes = new JSONArray(arrayList_memberType.get(index));
            memLevel = memberTypes.getString(0);
        }catch (JSONException e){
            memLevel = arrayList_memberType.get(index);
        }
        return memLevel;
    }
    public String CF_getText(int index){
        return arrayList_text.get(index);
    }
    public String CF_getTime(int index) {
        return arrayList_time.get(index);
    }
    public int CF_getChatCount(int index) {
        return arrayList_unidentifiedCount.get(index);
    }
    public String CF_getMemberId(int index) throws JSONException {
        JSONArray ids = new JSONArray(arrayList_id.get(index));
        return  ids.getString(0);
    }
    /**
     * Builds one display string per row by joining every name in that row's JSON array with
     * commas; ["A","B"] becomes A,B. An empty array gives an empty string, and any row whose name
     * is not array text throws.
     */
    public ArrayList<String> CF_getNameList() throws JSONException {
        ArrayList<String> returnArr = new ArrayList<String>();
        for(int i=0;i<arrayList_name.size();++i) {
            JSONArray names = new JSONArray(arrayList_name.get(i));
            ArrayList<String> arr = new ArrayList<String>();
            for(int j=0;j<names.length();++j){
                arr.add(names.getString(j));
            }
            returnArr.add(TextUtils.join(",", arr));
        }
        return returnArr;
    }
    public ArrayList<String> CF_getNameList_2() throws JSONException {
        ArrayList<String> returnArr = new ArrayList<String>();
        for(int i=0;i<arrayList_name.size();++i) {

            // Keeps a row when chatNo is positive or its text is non-empty; TextUtils.isEmpty
            // treats null and length 0 alike. A row with chatNo 0 and text "" is dropped. Every _2
            // method uses this same test, so their results stay index-aligned with each other.
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))) {
                JSONArray names = new JSONArray(arrayList_name.get(i));
                ArrayList<String> arr = new ArrayList<String>();
                for(int j=0;j<names.length();++j){
                    arr.add(names.getString(j));
                }
                returnArr.add(TextUtils.join(",", arr));
            }
        }
        return returnArr;
    }
    /**
     * Returns the internal list itself, so changes made by the caller change this object's data.
     */
    public ArrayList<String> CF_getTextList()
    {
        return  arrayList_text;
    }
    public ArrayList<String> CF_getTextList_2(){
        ArrayList<String> returnArr = new ArrayList<String>();
        for(int i=0;i<arrayList_text.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))){
                returnArr.add(arrayList_text.get(i));
            }
        }
        return returnArr;
    }
    public ArrayList<String> CF_getMemberTypeList_2(){
        ArrayList<String> returnArr = new ArrayList<String>();
        for(int i=0;i<arrayList_text.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))){
                returnArr.add(arrayList_memberType.get(i));
            }
        }
        return returnArr;
    }
    public ArrayList<Integer> CF_getChatNoList()
    {
        return  arrayList_chatNo;
    }
    public ArrayList<Integer> CF_getChatNoList_2(){
        ArrayList<Integer> returnArr = new ArrayList<Integer>();
        for(int i=0;i<arrayList_chatNo.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))){
                returnArr.add(arrayList_chatNo.get(i));
            }
        }
        return returnArr;
    }
    public ArrayList<String> CF_getTimeList(){
        return arrayList_time;
    }
    public ArrayList<String> CF_getTimeList_2(){
        ArrayList<String> returnArr = new ArrayList<String>();
        for(int i=0;i<arrayList_time.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))) {
                returnArr.add(arrayList_time.get(i));
            }
        }
        return returnArr;
    }
    public ArrayList<Integer> CF_getUnidentifiedCountList()
    {
        return  arrayList_unidentifiedCount;
    }

    public ArrayList<Boolean> CF_getFlagHasReSendList_2(){
        ArrayList<Boolean> returnArr = new ArrayList<Boolean>();
        for(int i=0;i<arrayList_flagHasResend.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))) {
                returnArr.add(arrayList_flagHasResend.get(i));
            }
        }
        return returnArr;
    }

    public ArrayList<Long> CF_getFixPosTimeList_2(){
        ArrayList<Long> returnArr = new ArrayList<Long>();
        for(int i=0;i<arrayList_fixPosTime.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))) {
                returnArr.add(arrayList_fixPosTime.get(i));
            }
        }
        return returnArr;
    }

    public ArrayList<Integer> CF_getUnidentifiedCountList_2(){
        ArrayList<Integer> returnArr = new ArrayList<Integer>();
        for(int i=0;i<arrayList_unidentifiedCount.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))) {
                returnArr.add(arrayList_unidentifiedCount.get(i));
            }
        }
        return returnArr;
    }

    /**
     * The loop bound uses the unidentifiedCount list, which has the same length as the other
     * lists. Each kept row's member-number text is parsed into a new JSONArray.
     */
    public ArrayList<JSONArray> CF_getMemberNoList_2() throws JSONException {
        ArrayList<JSONArray> returnArr = new ArrayList<JSONArray>();
        for(int i=0;i<arrayList_unidentifiedCount.size();++i) {
            if (0 < arrayList_chatNo.get(i) || !TextUtils.isEmpty(arrayList_text.get(i))) {
                JSONArray memberNos = new JSONArray(arrayList_memberNo.get(i));
                returnArr.add(memberNos);
            }
        }
        return returnArr;
    }


    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must exactly match the read order in readFromParcel, or values land in the
     * wrong lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(arrayList_chatNo);
        dest.writeStringList(arrayList_memberNo);
        dest.writeStringList(arrayList_id);
        dest.writeStringList(arrayList_name);
        dest.writeStringList(arrayList_text);
        dest.writeStringList(arrayList_time);
        dest.writeStringList(arrayList_memberType);
        dest.writeList(arrayList_unidentifiedCount);
        dest.writeList(arrayList_flagHasResend);
        dest.writeList(arrayList_fixPosTime);
    }

    /**
     * Appends into the current lists. Calling it on an instance that already holds rows adds to
     * those rows instead of replacing them. The class loaders let readList rebuild the boxed
     * Integer, Boolean and Long values.
     */
    public void readFromParcel(Parcel in)
    {
        in.readList(arrayList_chatNo, Integer.class.getClassLoader());
        in.readStringList(arrayList_memberNo);
        in.readStringList(arrayList_id);
        in.readStringList(arrayList_name);
        in.readStringList(arrayList_text);
        in.readStringList(arrayList_time);
        in.readStringList(arrayList_memberType);
        in.readList(arrayList_unidentifiedCount, Integer.class.getClassLoader());
        in.readList(arrayList_flagHasResend,Boolean.class.getClassLoader());
        in.readList(arrayList_fixPosTime,Long.class.getClassLoader());
    }
}
