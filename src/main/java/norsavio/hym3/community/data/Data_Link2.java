/*
 * Holds a list of menu link entries as four parallel string lists: link type, menu name, message
 * and sub-message. CF_setData or CF_addData append one entry per JSON object to all four lists at
 * once, so an index addresses the same entry in each. Getters return single values or the live
 * lists. Parcel support writes and reads the lists in the same order.
 */
package norsavio.hym3.community.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data_Link2 implements Parcelable {
    public static final Creator<Data_Link2> CREATOR = new Creator<Data_Link2>()
    {
        public Data_Link2 createFromParcel(Parcel in) {
            return new Data_Link2(in);
        }

        public Data_Link2[] newArray(int size) {
            return new Data_Link2[size];
        }
    };
    /**
     * These lists always grow and clear together, so they stay equal in length; the count comes
     * from arrLinkType.
     */
    private ArrayList<String> arrLinkType;
    private ArrayList<String> arrMenuName;
    private ArrayList<String> arrMsg;
    private ArrayList<String> arrSubMsg;

    public Data_Link2()
    {
        super();
        setInit();
    }

    /**
     * The lists must exist before readFromParcel, which appends into them.
     */
    public Data_Link2(Parcel in) {
        super();
        setInit();
        readFromParcel(in);
    }

    private void setInit() {
        arrLinkType = new ArrayList<String>();
        arrMenuName = new ArrayList<String>();
        arrMsg = new ArrayList<String>();
        arrSubMsg = new ArrayList<String>();
    }

    public void CF_clearData()
    {
        arrLinkType.clear();
        arrMenuName.clear();
        arrMsg.clear();
        arrSubMsg.clear();
    }

    public ArrayList<String> CF_getTypeList()
    {
        return  arrLinkType;
    }

    public ArrayList<String> CF_getNameList()
    {
        return  arrMenuName;
    }

    public ArrayList<String> CF_getMsgList()
    {
        return arrMsg;
    }
    public  ArrayList<String> CF_getSubMsgList(){ return arrSubMsg; }

    public String CF_getLinkType(int index)
    {
        return arrLinkType.get(index);
    }

    public String CF_getMenuName(int index)
    {
        return arrMenuName.get(index);
    }

    public String CF_getMsg(int index)
    {
        return arrMsg.get(index);
    }

    public String CF_getSubMsg(int index) { return arrSubMsg.get(index);}

    /**
     * Clears the lists, then appends the array's entries in order. A failing element leaves the
     * entries added before it.
     */
    public void CF_setData(JSONArray array) throws JSONException
    {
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
     * All four keys must be present; a missing one throws after earlier lists have already been
     * appended to.
     */
    public void CF_addData(JSONObject objParse) throws JSONException
    {
        arrLinkType.add(objParse.getString("linkType"));
        arrMenuName.add(objParse.getString("menuName"));
        arrMsg.add(objParse.getString("msg"));
        arrSubMsg.add(objParse.getString("sub_msg"));
    }

    public int CF_getDataCount()
    {
        return arrLinkType.size();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The four lists are written in a fixed order that readFromParcel must follow.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStringList(arrLinkType);
        dest.writeStringList(arrMenuName);
        dest.writeStringList(arrMsg);
        dest.writeStringList(arrSubMsg);
    }

    /**
     * Appends values to the current lists in the written order instead of replacing them.
     */
    public void readFromParcel(Parcel in)
    {
        in.readStringList(arrLinkType);
        in.readStringList(arrMenuName);
        in.readStringList(arrMsg);
        in.readStringList(arrSubMsg);
    }
}
