/*
 * Holds a list of app-link entries as seven parallel lists, one index per JSON object, covering
 * link type, app type, app name, message, count text, latest date and day difference. CF_setData
 * or CF_addData fill the lists. The list getters return the internal lists directly. Parcel
 * writing and reading share one fixed order, with the integer list first.
 */
package norsavio.hym3.community.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data_LinkApp implements Parcelable {
    public static final Creator<Data_LinkApp> CREATOR = new Creator<Data_LinkApp>()
    {
        public Data_LinkApp createFromParcel(Parcel in) {
            return new Data_LinkApp(in);
        }

        public Data_LinkApp[] newArray(int size) {
            return new Data_LinkApp[size];
        }
    };
    /**
     * Every CF_addData(JSONObject) call appends to all seven lists, so they share indexes and
     * length; CF_getDataCount reads the length of arrLinkType.
     */
    private ArrayList<String> arrLinkType, arrAppType, arrAppName, arrMsg, arrCntStr,arrLatestDate;
    private ArrayList<Integer> arrDayDiff;
    public Data_LinkApp()
    {
        super();
        setInit();
    }

    /**
     * setInit has to run first because readFromParcel appends into the lists.
     */
    public Data_LinkApp(Parcel in) {
        super();
        setInit();
        readFromParcel(in);
    }

    private void setInit() {
        arrLinkType = new ArrayList<String>();
        arrAppType = new ArrayList<String>();
        arrAppName = new ArrayList<String>();
        arrMsg = new ArrayList<String>();
        arrCntStr = new ArrayList<String>();
        arrLatestDate = new ArrayList<String>();
        arrDayDiff = new ArrayList<Integer>();
    }

    public void CF_clearData()
    {
        arrLinkType.clear();
        arrAppType.clear();
        arrAppName.clear();
        arrMsg.clear();
        arrCntStr.clear();
        arrLatestDate.clear();
        arrDayDiff.clear();
    }

    public ArrayList<String> CF_getTypeList()
    {
        return  arrLinkType;
    }

    public ArrayList<String> CF_getNameList()
    {
        return  arrAppName;
    }

    public ArrayList<String> CF_getMsgList()
    {
        return arrMsg;
    }
    /**
     * These getters return the internal lists, so caller changes affect this object.
     */
    public  ArrayList<String> CF_getCntStrList(){ return arrCntStr; }
    public  ArrayList<String> CF_getLatestDateList(){return arrLatestDate;}
    public  ArrayList<Integer> CF_getDayDiffList(){return arrDayDiff;}

    public String CF_getLinkType(int index) { return arrLinkType.get(index); }
    public String CF_getMsg(int index) { return arrMsg.get(index);}

    /**
     * Clears all seven lists, then appends the array's entries in order. A failing element leaves
     * the entries added before it.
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
     * Appends one entry. "cnt" is kept as text through getString, while "daydiff" must be an int.
     * Any missing key throws after some lists have already grown.
     */
    public void CF_addData(JSONObject objParse) throws JSONException
    {
        arrLinkType.add(objParse.getString("linkType"));
        arrAppType.add(objParse.getString("appType"));
        arrAppName.add(objParse.getString("appName"));
        arrMsg.add(objParse.getString("msg"));
        arrCntStr.add(objParse.getString("cnt"));
        arrLatestDate.add(objParse.getString("latestDate"));
        arrDayDiff.add(objParse.getInt("daydiff"));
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
     * arrDayDiff is written first and the string lists follow; readFromParcel must use the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(arrDayDiff);
        dest.writeStringList(arrLinkType);
        dest.writeStringList(arrAppType);
        dest.writeStringList(arrAppName);
        dest.writeStringList(arrMsg);
        dest.writeStringList(arrCntStr);
        dest.writeStringList(arrLatestDate);
    }

    /**
     * Reads the integer list first, matching writeToParcel, and appends each value to the existing
     * lists.
     */
    public void readFromParcel(Parcel in)
    {
        in.readList(arrDayDiff, Integer.class.getClassLoader());
        in.readStringList(arrLinkType);
        in.readStringList(arrAppType);
        in.readStringList(arrAppName);
        in.readStringList(arrMsg);
        in.readStringList(arrCntStr);
        in.readStringList(arrLatestDate);
    }
}
