/*
 * Keeps a chat message list as twelve parallel lists, where index i in every list describes the
 * same message. Entries come from local SQLite rows (CF_setDataFromSQLite, CF_addDataFromSQLite,
 * CF_addFirstDataFromSQLite) or from JSON message objects (CF_addData), and each add or CF_remove
 * touches every list so the indexes stay aligned. Callers then look up an index by message number,
 * smc or file path and read or update single fields through it. memberNo is this user's own
 * number, and the send-flag methods compare each sender against it. The object is Parcelable, and
 * writeToParcel and readFromParcel must handle the fields in the same order.
 */
package norsavio.hym3.community.data;

import android.os.Parcel;
import android.os.Parcelable;

import norsavio.hym3.community.CommonFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data_Message implements Parcelable {

    ArrayList<String> arrayList_msg; //메세지를장는 ArrayList
    ArrayList<String> arrayList_time; //보낸시간을 장는 ArrayList
    ArrayList<String> arrayList_filePath; //파일경오 장는 Arraylist
    ArrayList<String> arrayList_devicePath; //단말 파일경오 장는 Arraylist
    ArrayList<String> arrayList_thumbPath; //thumbnail 경로를장는 Arraylist
    ArrayList<Integer> arrayList_memberNo; //회원번호를 장는 Arraylist
    /**
     * Holds Integer.MAX_VALUE for entries that CF_addData received without a "msgNo" key until
     * CF_updateMsgNo sets the real number.
     */
    ArrayList<Integer> arrayList_msgNo; //메세지 번호를 장는 Arraylist
    ArrayList<Integer> arrayList_imgWidth; //이미지가로
    ArrayList<Integer> arrayList_imgHeight; //이미지 세로
    /**
     * Each entry is the text of a JSON array of member numbers, for example "[3,5]". CF_addData
     * starts it as "[]", and the read-count methods parse it on each call.
     */
    ArrayList<String> arrayList_readMemberNo; //읽은 사람들의 회원번호
    /**
     * Set to -1 for every SQLite row and for every CF_addData entry that has a "msgNo"; only
     * entries without "msgNo" may carry a real value from the "smc" key.
     */
    ArrayList<Long> arrayList_smc; //안드로이드 단말 메시지별 번호
    ArrayList<Long> arrayList_fileSize; //파일 크기 저장용

    /**
     * Zero unless set by the int constructor or restored from a Parcel.
     */
    int memberNo = 0; //나의 회원번호.


    public Data_Message(int mn){
        memberNo = mn;
        setInit();
    }

    /**
     * setInit must run first so that readFromParcel has non-null lists to fill.
     */
    public Data_Message(Parcel src){
        setInit();
        readFromParcel(src);
    }

    private void setInit(){
        arrayList_msgNo = new ArrayList<>();
        arrayList_smc = new ArrayList<>();
        arrayList_fileSize = new ArrayList<>();

        arrayList_msg = new ArrayList<>();
        arrayList_time = new ArrayList<>();
        arrayList_filePath = new ArrayList<>();
        arrayList_devicePath = new ArrayList<>();
        arrayList_thumbPath = new ArrayList<>();
        arrayList_memberNo = new ArrayList<>();
        arrayList_imgWidth = new ArrayList<>();
        arrayList_imgHeight = new ArrayList<>();
        arrayList_readMemberNo = new ArrayList<>();
    }
    /**
     * Clears every parallel list together; clearing only some would leave indexes pointing at
     * different messages.
     */
    public void CF_clearData(){
        arrayList_msgNo.clear();
        arrayList_smc.clear();
        arrayList_fileSize.clear();

        arrayList_msg.clear();
        arrayList_time.clear();
        arrayList_filePath.clear();
        arrayList_devicePath.clear();
        arrayList_thumbPath.clear();
        arrayList_memberNo.clear();
        arrayList_imgWidth.clear();
        arrayList_imgHeight.clear();
        arrayList_readMemberNo.clear();
    }

    /**
     * Replaces all current entries with the array's rows, in array order. A JSONException part way
     * through leaves only the rows added before it.
     */
    public void CF_setDataFromSQLite(JSONArray jsonArray) throws JSONException {
        CF_clearData();
        for(int i = 0 ; i < jsonArray.length(); i++){
            CF_addDataFromSQLite(jsonArray.getJSONObject(i));
        }
    }

    /**
     * Same row mapping as CF_addDataFromSQLite, but each value goes in at index 0, so older
     * history can be placed ahead of what is already loaded.
     */
    public void CF_addFirstDataFromSQLite(JSONObject jsonObject) throws JSONException {
        arrayList_memberNo.add(0, jsonObject.getInt("omn"));
        arrayList_msg.add(0, jsonObject.getString("text"));
        arrayList_msgNo.add(0, jsonObject.getInt("mc"));
        arrayList_smc.add(0, -1L);
        // A missing "fileSize" stores 0. Every other key is read with a getter that throws
        // JSONException when the key is absent.
        if(jsonObject.has("fileSize")){
            arrayList_fileSize.add(0, jsonObject.getLong("fileSize"));
        }else{
            arrayList_fileSize.add(0, 0L);
        }

        arrayList_time.add(0, jsonObject.getString("dateText"));
        arrayList_filePath.add(0, jsonObject.getString("filePath"));
        arrayList_devicePath.add(0, jsonObject.getString("devicePath"));
        arrayList_thumbPath.add(0, jsonObject.getString("thumbPath"));
        arrayList_imgWidth.add(0, jsonObject.getInt("imgWidth"));
        arrayList_imgHeight.add(0, jsonObject.getInt("imgHeight"));
        arrayList_readMemberNo.add(0, jsonObject.getString("readedMemberNo"));
    }

    /**
     * Maps one SQLite row onto the end of every list: "omn" is the sender, "mc" the message number
     * and "readedMemberNo" the stored read list. smc is always -1 here.
     */
    public void CF_addDataFromSQLite(JSONObject jsonObject) throws JSONException {
        arrayList_memberNo.add(jsonObject.getInt("omn"));
        arrayList_msg.add(jsonObject.getString("text"));
        arrayList_msgNo.add(jsonObject.getInt("mc"));
        arrayList_smc.add(-1L);
        if(jsonObject.has("fileSize")){
            arrayList_fileSize.add(jsonObject.getLong("fileSize"));
        }else{
            arrayList_fileSize.add(0L);
        }

        arrayList_time.add(jsonObject.getString("dateText"));
        arrayList_filePath.add(jsonObject.getString("filePath"));
        arrayList_devicePath.add(jsonObject.getString("devicePath"));
        arrayList_thumbPath.add(jsonObject.getString("thumbPath"));
        arrayList_imgWidth.add(jsonObject.getInt("imgWidth"));
        arrayList_imgHeight.add(jsonObject.getInt("imgHeight"));
        arrayList_readMemberNo.add(jsonObject.getString("readedMemberNo"));
    }

    /**
     * Appends one message and picks between two layouts by the "msgNo" key. With it, the time
     * comes from msgDate plus msgTime when "msgTime" exists. Without it, the entry gets msgNo
     * Integer.MAX_VALUE, the raw msgDate and an smc from "smc" or -1. Absent optional keys become
     * "", 0 or 0L.
     */
    public void CF_addData(JSONObject jsonObject) throws JSONException {
        if(jsonObject.has("msgNo")){
            arrayList_msgNo.add(jsonObject.getInt("msgNo"));

            arrayList_msg.add(jsonObject.getString("msg"));
            arrayList_memberNo.add(jsonObject.getInt("memberNo"));
            arrayList_smc.add(-1L);
            if(jsonObject.has("fileSize")){
                arrayList_fileSize.add(jsonObject.getLong("fileSize"));
            }else{
                arrayList_fileSize.add(0L);
            }

            // The presence of "msgTime" is checked, yet both "msgDate" and "msgTime" are read in
            // this branch, so "msgDate" must also be present.
            if(jsonObject.has("msgTime")){
                String msgDate = jsonObject.getString("msgDate");
                String msgTime = jsonObject.getString("msgTime");
                arrayList_time.add(CommonFunction.CF_convertChattingTimeFormt(msgDate, msgTime));
            }else{
                arrayList_time.add(jsonObject.getString("msgDate"));
            }

            if(jsonObject.has("path")){
                arrayList_filePath.add(jsonObject.getString("path"));
            }else {
                arrayList_filePath.add("");
            }

            if(jsonObject.has("devicePath")){
                arrayList_devicePath.add(jsonObject.getString("devicePath"));
            }else {
                arrayList_devicePath.add("");
            }

            if(jsonObject.has("thumb")){
                arrayList_thumbPath.add(jsonObject.getString("thumb"));
            }else {
                arrayList_thumbPath.add("");
            }

            if(jsonObject.has("w")){
                arrayList_imgWidth.add(jsonObject.getInt("w"));
            }else {
                arrayList_imgWidth.add(0);
            }

            if(jsonObject.has("h")){
                arrayList_imgHeight.add(jsonObject.getInt("h"));
            }else {
                arrayList_imgHeight.add(0);
            }
        }else{
            // Integer.MAX_VALUE keeps such an entry out of CF_getMinMsgNo's result when any
            // positive number exists, and lets CF_getIndexOfSmc find it before CF_updateMsgNo
            // stores its number.
            arrayList_msgNo.add(Integer.MAX_VALUE);
            arrayList_msg.add(jsonObject.getString("msg"));
            arrayList_time.add(jsonObject.getString("msgDate"));
            arrayList_memberNo.add(jsonObject.getInt("memberNo"));
            if(jsonObject.has("smc")){
                arrayList_smc.add(jsonObject.getLong("smc"));
            }else{
                arrayList_smc.add(-1L);
            }

            if(jsonObject.has("fileSize")){
                arrayList_fileSize.add(jsonObject.getLong("fileSize"));
            }else{
                arrayList_fileSize.add(0L);
            }

            if(jsonObject.has("path")){
                arrayList_filePath.add(jsonObject.getString("path"));
            }else {
                arrayList_filePath.add("");
            }

            if(jsonObject.has("devicePath")){
                arrayList_devicePath.add(jsonObject.getString("devicePath"));
            }else {
                arrayList_devicePath.add("");
            }

            if(jsonObject.has("thumb")){
                arrayList_thumbPath.add(jsonObject.getString("thumb"));
            }else {
                arrayList_thumbPath.add("");
            }

            if(jsonObject.has("w")){
                arrayList_imgWidth.add(jsonObject.getInt("w"));
            }else {
                arrayList_imgWidth.add(0);
            }

            if(jsonObject.has("h")){
                arrayList_imgHeight.add(jsonObject.getInt("h"));
            }else {
                arrayList_imgHeight.add(0);
            }
        }
        // Runs for both branches, so the read-member list grows with the others.
        arrayList_readMemberNo.add("[]");
    }

    /**
     * Appends each object in order through CF_addData(JSONObject).
     */
    public void CF_addData(JSONArray jsonArray) throws JSONException {
        for(int i = 0 ; i < jsonArray.length(); i++){
            CF_addData(jsonArray.getJSONObject(i));
        }
    }

    /**
     * Counts entries from the msgNo list, which matches every other list only while the parallel
     * lists stay aligned.
     */
    public int CF_getDataCount(){
       return arrayList_msgNo.size();
    }

    public void CF_updateMsgNo(int index, int msgNo){
        arrayList_msgNo.set(index, msgNo);
    }

    public void CF_updateSmc(int index, long smc){
        arrayList_smc.set(index, smc);
    }

    /**
     * Only the first entry whose file path equals fPath is updated. When there is no match,
     * nothing changes.
     */
    public void CF_updateDevicePath(String fPath, String dPath){
        int fileIndex = arrayList_filePath.indexOf(fPath);
        if(fileIndex >= 0){
            arrayList_devicePath.set(fileIndex, dPath);
        }
    }

    public int CF_getMsgNo(int index){
        return arrayList_msgNo.get(index);
    }

    public long CF_getSmc(int index){
        return arrayList_smc.get(index);
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this object. The
     * other getters that take no argument return their internal lists the same way.
     */
    public ArrayList<Integer> CF_getMsgNoList(){
        return arrayList_msgNo;
    }

    /**
     * Returns the smallest positive message number, or 0 when the list is empty. For [0, 7, 3,
     * Integer.MAX_VALUE], candidate 0 is replaced by 7 because it is not positive, 3 < 7 replaces
     * 7, and MAX_VALUE > 3 keeps 3.
     */
    public int CF_getMinMsgNo(){
        int minNo = 0;
        if(arrayList_msgNo.size() > 0){
            Integer tempNo = Collections.min(arrayList_msgNo, new Comparator<Integer>() {
                @Override
                public int compare(Integer integer, Integer t1) {

                    // Collections.min calls compare(next element, current candidate). A null or
                    // non-positive candidate is therefore always replaced by the next element.
                    if(t1 == null || t1 <= 0){
                        return -1;
                    }

                    // A smaller positive entry replaces the current candidate.
                    if(integer > t1){
                        return 1;
                    }
                    if(integer > 0 && integer < t1){
                        return -1;
                    }
                    // Reached for equal values or a non-positive next element, which keeps the
                    // current candidate. For [5, -1] the result stays 5.
                    return 0;
                }
            });

            minNo = tempNo.intValue();
        }

        return minNo;
    }

    /**
     * Returns the number of the last entry, or -1 when empty. This can be Integer.MAX_VALUE when
     * the last entry was added without "msgNo".
     */
    public int CF_getLastMsgNo(){
        int msgNo = -1;
        if(arrayList_msgNo.size() > 0){
            msgNo = arrayList_msgNo.get(arrayList_msgNo.size() - 1).intValue();
        }

        return msgNo;
    }

    /**
     * Walks backward to the newest entry whose sender differs from omn and returns its number, or
     * 0 if every sender equals omn or the list is empty.
     */
    public int CF_getMaxReceivedMsgNo(int omn){
        int msgNo = 0;
        for(int i = arrayList_msgNo.size() - 1; i >= 0; i--){
            if(arrayList_memberNo.get(i) != omn){
                msgNo = arrayList_msgNo.get(i);
                break;
            }
        }

        return msgNo;
    }

    /**
     * Returns the first matching index, or -1. Since every SQLite entry has smc -1, searching for
     * -1 finds the first such entry.
     */
    public int CF_getIndexOfSmc(long smc){
        return arrayList_smc.indexOf(smc);
    }

    public int CF_getIndexOfMc(int mc){
        return arrayList_msgNo.indexOf(mc);
    }

    public int CF_getIndexOfPath(String path){
        return arrayList_filePath.indexOf(path);
    }


    public String CF_getMessage(int index){
        return arrayList_msg.get(index);
    }

    public ArrayList<String> CF_getMsgArray(){
        return arrayList_msg;
    }

    /**
     * Copies the first fromIndex messages, indexes 0 to fromIndex - 1. A fromIndex larger than the
     * entry count throws IndexOutOfBoundsException.
     */
    public ArrayList<String> CF_getMsgArray(int fromIndex){
        ArrayList<String> array = new ArrayList<>();
        for(int i = 0; i < fromIndex; i++){
            array.add(arrayList_msg.get(i));
        }

        return array;
    }

    /**
     * Copies the first fromIndex times, with the same bounds as CF_getMsgArray(int).
     */
    public ArrayList<String> CF_getTimeList(int fromIndex){
        ArrayList<String> array = new ArrayList<>();
        for(int i = 0; i < fromIndex; i++){
            array.add(arrayList_time.get(i));
        }

        return array;
    }

    public String CF_getTime(int index){
        return arrayList_time.get(index);
    }

    public ArrayList<String> CF_getTimeList(){
        return arrayList_time;
    }

    public Integer CF_getImgWidth(int index){
        return arrayList_imgWidth.get(index);
    }

    public ArrayList<Integer> CF_getImgWidthList(){
        return arrayList_imgWidth;
    }

    public Integer CF_getImgHeight(int index){
        return arrayList_imgHeight.get(index);
    }

    public ArrayList<Integer> CF_getImgHeightList(){
        return arrayList_imgHeight;
    }

    public String CF_getFilePath(int index){
        return arrayList_filePath.get(index);
    }

    public Long CF_getFileSize(int index){
        return arrayList_fileSize.get(index);
    }

    public ArrayList<Long> CF_getFileSizeList(){
        return arrayList_fileSize;
    }

    public ArrayList<String> CF_getFilePathList(){
        return arrayList_filePath;
    }

    /**
     * Copies the first fromIndex file paths, indexes 0 to fromIndex - 1.
     */
    public ArrayList<String> CF_getFilePathList(int fromIndex){
        ArrayList<String> array = new ArrayList<>();
        for(int i = 0; i < fromIndex; i++){
            array.add(arrayList_filePath.get(i));
        }

        return array;
    }

    /**
     * Returns true only when memberNo was added. Adding 5 to "[3]" stores "[3,5]" and returns
     * true. Adding 3 again returns false, and so does an index out of range.
     */
    public boolean CF_addReadedMemberNo(int index, int memberNo) throws JSONException {
        if(index >= 0 && index < arrayList_readMemberNo.size()){
            // The stored text is parsed again on each call, so an entry that is not a valid JSON
            // array throws JSONException.
            JSONArray jsonArray = new JSONArray(arrayList_readMemberNo.get(index));

            boolean flag = false;
            for(int i = 0; i < jsonArray.length(); i++){
                if(jsonArray.getInt(i) == memberNo){
                    flag = true;
                    break;
                }
            }

            if(!flag){
                jsonArray.put(memberNo);
                arrayList_readMemberNo.set(index, jsonArray.toString());
                return true;
            }
        }

        return false;
    }
    /**
     * One count per entry, equal to the length of its stored JSON array. "[3,5]" gives 2, and "[]"
     * gives 0.
     */
    public ArrayList<Integer> CF_getReadedCountList() throws JSONException {
        ArrayList<Integer> countList = new ArrayList<>();
        for(int i = 0; i < arrayList_readMemberNo.size(); i++){
            JSONArray jarray = new JSONArray(arrayList_readMemberNo.get(i));
            countList.add(jarray.length());
        }

        return countList;
    }

    /**
     * Returns 0 for an index out of range instead of throwing.
     */
    public int CF_getReadedCount(int index) throws JSONException {
        int count = 0;
        if(index >= 0 && index < arrayList_readMemberNo.size()){
            JSONArray jarray = new JSONArray(arrayList_readMemberNo.get(index));
            count = jarray.length();
        }
        return count;
    }

    public String CF_getDevicePath(int index){
        return arrayList_devicePath.get(index);
    }

    public ArrayList<String> CF_getDevicePathList(){
        return arrayList_devicePath;
    }

    public String CF_getThumbPath(int index){
        return arrayList_thumbPath.get(index);
    }

    public ArrayList<String> CF_getThumbPathList(){
        return arrayList_thumbPath;
    }

    /**
     * Copies the first fromIndex thumbnail paths, indexes 0 to fromIndex - 1.
     */
    public ArrayList<String> CF_getThumbPathList(int fromIndex){
        ArrayList<String> array = new ArrayList<>();
        for(int i = 0; i < fromIndex; i++){
            array.add(arrayList_thumbPath.get(i));
        }

        return array;
    }

    /**
     * True when the entry's sender equals this object's memberNo. The Integer is unboxed for the
     * comparison.
     */
    public Boolean CF_getFlagSend(int index){
        if(arrayList_memberNo.get(index) == this.memberNo){ //sendFlag 가 true이면 보내는이 false일경우 받는이
            return true;
        }else{
            return false;
        }
    }

    /**
     * One flag per entry, using the same rule as CF_getFlagSend.
     */
    public ArrayList<Boolean> CF_getFlagSendArray(){
        ArrayList<Boolean> flagSendArray = new ArrayList<>();
        for(int i =0 ; i < arrayList_memberNo.size(); i++){
            if(arrayList_memberNo.get(i) == this.memberNo){ //sendFlag 가 true이면 보내는이 false일경우 받는이
                flagSendArray.add(true);
            }else{
                flagSendArray.add(false);
            }
        }

        return flagSendArray;

    }

    /**
     * Flags only the first fromIndex entries, indexes 0 to fromIndex - 1.
     */
    public ArrayList<Boolean> CF_getFlagSendArray(int fromIndex){
        ArrayList<Boolean> flagSendArray = new ArrayList<>();
        for(int i = 0; i < fromIndex; i++){
            if(arrayList_memberNo.get(i) == this.memberNo){ //sendFlag 가 true이면 보내는이 false일경우 받는이
                flagSendArray.add(true);
            }else{
                flagSendArray.add(false);
            }
        }

        return flagSendArray;

    }


    /**
     * Removes position index from all twelve lists. Because the argument is an int, ArrayList
     * removes by position even in the Integer and Long lists.
     */
    public void CF_remove(int index){
        arrayList_memberNo.remove(index);
        arrayList_msg.remove(index);
        arrayList_msgNo.remove(index);
        arrayList_time.remove(index);
        arrayList_filePath.remove(index);
        arrayList_devicePath.remove(index);
        arrayList_thumbPath.remove(index);
        arrayList_imgHeight.remove(index);

        arrayList_readMemberNo.remove(index);
        arrayList_imgWidth.remove(index);
        arrayList_smc.remove(index);
        arrayList_fileSize.remove(index);
    }

    /**
     * The order here is the wire format. memberNo comes first, then the six string lists, then the
     * six number lists, and readFromParcel reads them back in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(memberNo);
        parcel.writeStringList(arrayList_msg);
        parcel.writeStringList(arrayList_time);
        parcel.writeStringList(arrayList_filePath);
        parcel.writeStringList(arrayList_devicePath);
        parcel.writeStringList(arrayList_thumbPath);
        parcel.writeStringList(arrayList_readMemberNo);
        parcel.writeList(arrayList_memberNo);
        parcel.writeList(arrayList_msgNo);
        parcel.writeList(arrayList_smc);
        parcel.writeList(arrayList_fileSize);
        parcel.writeList(arrayList_imgWidth);
        parcel.writeList(arrayList_imgHeight);

    }

    /**
     * Must mirror writeToParcel field for field. Reading out of order would load values into the
     * wrong lists.
     */
    public void readFromParcel(Parcel src){
        memberNo = src.readInt();
        src.readStringList(arrayList_msg);
        src.readStringList(arrayList_time);
        src.readStringList(arrayList_filePath);
        src.readStringList(arrayList_devicePath);
        src.readStringList(arrayList_thumbPath);
        src.readStringList(arrayList_readMemberNo);
        // Passes the class loader of Integer or Long so that readList can rebuild the boxed values
        // written by writeList.
        src.readList(arrayList_memberNo, Integer.class.getClassLoader());
        src.readList(arrayList_msgNo, Integer.class.getClassLoader());
        src.readList(arrayList_smc, Long.class.getClassLoader());
        src.readList(arrayList_fileSize, Long.class.getClassLoader());
        src.readList(arrayList_imgWidth, Integer.class.getClassLoader());
        src.readList(arrayList_imgHeight, Integer.class.getClassLoader());
    }
    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Data_Message> CREATOR =
            new Parcelable.Creator<Data_Message>() {
                @Override
                public Data_Message createFromParcel(Parcel source) {
                    return new Data_Message(source);
                }
                @Override
                public Data_Message[] newArray(int i){
                    return new Data_Message[i];
                }
            };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
