/*
 * Holds a list of chat members as eight parallel lists, one index per member. The lists are filled
 * from JSON objects by CF_setData or CF_addData and read back by index or as whole lists. Each
 * member also gets a local selection flag that starts false and is changed through the list
 * returned by CF_getFlagChoiceList. The class implements Parcelable with a fixed write and read
 * order.
 */
package norsavio.hym3.community.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data_ChatUser implements Parcelable {
    public static final Creator<Data_ChatUser> CREATOR = new Creator<Data_ChatUser>()
    {
        public Data_ChatUser createFromParcel(Parcel in) {
            return new Data_ChatUser(in);
        }

        public Data_ChatUser[] newArray(int size) {
            return new Data_ChatUser[size];
        }
    };
    /**
     * These lists are appended together, one entry per member, and cleared together, so they keep
     * the same length and share row indexes.
     */
    ArrayList<String> arrName, arrId, arrLevels,arrNickName;
    ArrayList<Integer> arrMemberNo;
    ArrayList<Boolean> arrFlagChoice;
    ArrayList<Boolean> arrFlagApp;
    ArrayList<Boolean> arrFlagMng;

    public Data_ChatUser()
    {
        super();
        setInit();
    }

    /**
     * setInit creates the lists before readFromParcel fills them, because the Parcel read calls
     * add to existing lists.
     */
    public Data_ChatUser(Parcel in)
    {
        super();
        setInit();
        readFromParcel(in);
    }

    private void setInit()
    {
        arrMemberNo = new ArrayList<Integer>();
        arrName = new ArrayList<String>();
        arrNickName = new ArrayList<String>();
        arrId = new ArrayList<String>();
        arrLevels = new ArrayList<String>();
        arrFlagChoice = new ArrayList<Boolean>();
        arrFlagApp = new ArrayList<Boolean>();
        arrFlagMng = new ArrayList<Boolean>();
    }

    public void CF_clearData()
    {
        arrMemberNo.clear();
        arrName.clear();
        arrNickName.clear();
        arrId.clear();
        arrLevels.clear();
        arrFlagChoice.clear();
        arrFlagApp.clear();
        arrFlagMng.clear();
    }

    /**
     * Clears the lists, then adds the array's members. A failing element leaves the members added
     * before it in place.
     */
    public void CF_setData(JSONArray array) throws JSONException {
        CF_clearData();
        CF_addData(array);
    }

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
     * Appends one member. The selection flag is always added as false because it is not part of
     * the JSON. Any missing key throws a JSONException after earlier lists have grown.
     */
    public void CF_addData(JSONObject objParse) throws JSONException
    {
        arrFlagChoice.add(false);
        arrName.add(objParse.getString("name"));
        arrId.add(objParse.getString("memberId"));
        arrLevels.add(objParse.getString("memberLevel"));
        arrMemberNo.add(objParse.getInt("memberNo"));
        arrNickName.add(objParse.getString("nickName"));
        // flagApp arrives as a number and becomes true only when it is positive: 2 gives true,
        // while 0 or -1 gives false.
        arrFlagApp.add(objParse.getInt("flagApp")>0);
        arrFlagMng.add(objParse.getBoolean("flagMng"));
    }


    /**
     * Counts members by the name list, which matches every other list in length.
     */
    public int CF_getDataCount()
    {
        return arrName.size();
    }

    public int CF_getNo(int index)
    {
        return arrMemberNo.get(index);
    }

    /**
     * The int is boxed for indexOf. It returns the first matching index, or -1 when the member
     * number is absent.
     */
    public int CF_indexOfMemberNo(int memberNo)
    {
        return arrMemberNo.indexOf(memberNo);
    }

    public String CF_getName(int index)
    {
        return arrName.get(index);
    }

    public String CF_getNickName(int index){
        return arrNickName.get(index);
    }
    public String CF_getId(int index)
    {
        return arrId.get(index);
    }

    public String CF_getLevel(int index)
    {
        return arrLevels.get(index);
    }

    public boolean CF_getFlagApp(int index)
    {
        return arrFlagApp.get(index);
    }

    public boolean CF_getFlagMng(int index)
    {
        return arrFlagMng.get(index);
    }

    public ArrayList<Integer> CF_getNoList()
    {
        return  arrMemberNo;
    }

    public ArrayList<String> CF_getNameList()
    {
        return  arrName;
    }

    public ArrayList<String> CF_getNickNameList()
    {
        return  arrNickName;
    }
    public ArrayList<String> CF_getLevelList()
    {
        return  arrLevels;
    }

    /**
     * Returns the live list, so a caller's set(i, true) marks member i as selected inside this
     * object.
     */
    public ArrayList<Boolean> CF_getFlagChoiceList()
    {
        return arrFlagChoice;
    }

    public ArrayList<Boolean> CF_getFlagAppList()
    {
        return arrFlagApp;
    }

    public ArrayList<Boolean> CF_getFlagMngList()
    {
        return arrFlagMng;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order differs from the field declarations, but it must stay identical to readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(arrMemberNo);
        dest.writeList(arrFlagChoice);
        dest.writeList(arrFlagApp);
        dest.writeList(arrFlagMng);
        dest.writeStringList(arrName);
        dest.writeStringList(arrId);
        dest.writeStringList(arrLevels);
        dest.writeStringList(arrNickName);
    }

    /**
     * Reads values in exactly the order written and appends them to the existing lists.
     */
    public void readFromParcel(Parcel in)
    {
        in.readList(arrMemberNo, Integer.class.getClassLoader());
        in.readList(arrFlagChoice, Boolean.class.getClassLoader());
        in.readList(arrFlagApp, Boolean.class.getClassLoader());
        in.readList(arrFlagMng, Boolean.class.getClassLoader());
        in.readStringList(arrName);
        in.readStringList(arrId);
        in.readStringList(arrLevels);
        in.readStringList(arrNickName);
    }
}
