package norsavio.hym3.community;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String db_name = "hym_community.db";
    private static final int versionCode = 1;

    private final String TableName_ChatList = "ChatList";
    private final String TableName_MessageList = "MessageList";
    private final String TableName_SendWaitMessage = "SendWaitMessageList";

    private final String QUERYSTRING_CREATE_ChatList =
            "CREATE TABLE IF NOT EXISTS '" + TableName_ChatList + "' ('chatNo' integer, 'memberNo' integer, " +
            "'text' varchar(10), 'lastMsgDateTime' varchar(10), 'unidentifiedCount' integer, 'lastMsgTimeMillis' integer, " +
            "'omn' varchar(10), 'omi' varchar(10), 'omt' varchar(10), 'onn' varchar(10), " +
            "'fixPosTime' integer default 0)";

    private final String QUERYSTRING_CREATE_MessageList =
            "CREATE TABLE IF NOT EXISTS '" + TableName_MessageList + "' ('chatNo' integer, 'omn' integer, " +
            "'omt' varchar(10), 'mc' integer, 'omi' varchar(10), 'text' varchar(10), " +
            "'dateText' varchar(10), 'readedMemberNo' varchar(10), 'flagSendRcv' integer, 'flagSendMsg' integer, " +
            "'flagIsFile' integer, 'filePath' varchar(10), 'thumbPath' varchar(10), 'devicePath' varchar(10), " +
            "'imgWidth' integer, 'imgHeight' integer, 'msgTimeMillis' integer, 'fileSize' integer)";

    private final String QUERYSTRING_CREATE_SendWaitMessageList =
            "CREATE TABLE IF NOT EXISTS '" + TableName_SendWaitMessage + "' ('no' integer primary key autoincrement, 'chatNo' integer, " +
                    "'msgJsonSendServer' varchar(10) , 'msgJsonDisplay' varchar(10) , 'smc' integer, 'mc' integer, 'omn' varchar(10))";

    private final String QUERYSTRING_CHECK_ChatList = "SELECT name FROM sqlite_master WHERE type='table' AND name='"+TableName_ChatList+"';";
    private final String QUERYSTRING_CHECK_MessageList = "SELECT name FROM sqlite_master WHERE type='table' AND name='"+TableName_MessageList+"';";
    private final String QUERYSTRING_CHECK_SendWaitMessageList = "SELECT name FROM sqlite_master WHERE type='table' AND name='"+TableName_SendWaitMessage+"';";

    public CustomSQLiteOpenHelper(Context a_Context, String a_strName, SQLiteDatabase.CursorFactory a_factory, int a_iVersion)
    {
        super(a_Context, a_strName, a_factory, a_iVersion);
    }
    public CustomSQLiteOpenHelper(Context a_Context)
    {
        this(a_Context, db_name, null, versionCode);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // All three tables are created on first open only; onUpgrade does nothing, so raising
        // versionCode adds no columns or tables.
        checkCreateDBTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    private void checkCreateDBTable(SQLiteDatabase db)
    {
        setChatListTable(db);
        setMessageListTable(db);
        setSendMessageListTable(db);
    }

    private void setChatListTable(SQLiteDatabase db)
    {
        Cursor c = db.rawQuery(QUERYSTRING_CHECK_ChatList, null);
        // The table is created only when sqlite_master has no entry for it; the IF NOT EXISTS
        // clause makes the create statement harmless to repeat as well.
        if(!c.moveToFirst()) {
            db.execSQL(QUERYSTRING_CREATE_ChatList);
        }
        c.close();
    }

    private void setMessageListTable(SQLiteDatabase db)
    {
        Cursor c = db.rawQuery(QUERYSTRING_CHECK_MessageList, null);
        if(!c.moveToFirst()) {
            db.execSQL(QUERYSTRING_CREATE_MessageList);
        }
        c.close();
    }

    private void setSendMessageListTable(SQLiteDatabase db)
    {
        Cursor c = db.rawQuery(QUERYSTRING_CHECK_SendWaitMessageList, null);
        if(!c.moveToFirst()) {
            db.execSQL(QUERYSTRING_CREATE_SendWaitMessageList);
        }
        c.close();
    }



    /**
     * ChatList 테이블에 대화 정보 추가
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param memberNo : 내 회원번호
     * @param text : 대화방 대화내용
     * @param strDT : 대화방 기준 시간 (스트링)
     * @param unidentifiedCount : 읽지 않음 수
     * @param lastMsgTimeMillis : 최신 대화시간 (long)
     * @param jomn : 대화방 회원의 회원번호 목록 (json array)
     * @param jomi : 대화방 회원의 아이디 목록 (json array)
     * @param jomt : 대화방 회원의 회원타입 목록 (json array)
     * @param jonn : 대화방 회원의 회원닉네임 목록 (json array)
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_insertChatData(SQLiteDatabase db, int chatNo, int memberNo, String text, String strDT, int unidentifiedCount,
                                  long lastMsgTimeMillis, JSONArray jomn, JSONArray jomi, JSONArray jomt, JSONArray jonn, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("chatNo", chatNo);
        values.put("memberNo", memberNo);// 나
        values.put("text", text);
        values.put("lastMsgDateTime", strDT);
        values.put("unidentifiedCount", unidentifiedCount);
        values.put("lastMsgTimeMillis", lastMsgTimeMillis);
        values.put("omn", jomn.toString());
        values.put("omi", jomi.toString());
        values.put("omt", jomt.toString());
        values.put("onn", jonn.toString());
        db.insert(TableName_ChatList, null, values);
        // Every method ends with this optional close; passing true closes the shared handle, so
        // later calls must reopen it.
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * ChatList 테이블에서 대화방 불러오기
     * @param db : 데이터베이스 핸들러
     * @param memberNo : 내 회원번호
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 대화방 정보
     */
    public JSONArray CF_getChatList(SQLiteDatabase db, int memberNo, boolean forceCloseDB) throws JSONException
    {
        JSONArray jarr = new JSONArray();
        // Pinned rooms sort first because fixPosTime is 0 when unpinned and larger pin times come
        // earlier; within the same fixPosTime the newest message time comes first.
        Cursor c = db.query(TableName_ChatList, null, "memberNo=?", new String[]{""+memberNo}, null, null, "fixPosTime DESC, lastMsgTimeMillis DESC ", null);
        if (c.moveToFirst()) //커서의 위치가 첫 번째 행인 경우, 그렇지 않다면 false
        {
            JSONObject object = new JSONObject(); //JSON 객체 생성
            for(int i=0;i<c.getColumnCount();i++){ //테이블의 속성명 개수만큼
                // Only these columns are read as int and fixPosTime as long; every other column,
                // including lastMsgTimeMillis, is returned as a string, so callers must parse it.
                if(c.getColumnName(i).equals("chatNo") || c.getColumnName(i).equals("memberNo")|| c.getColumnName(i).equals("unidentifiedCount")){ //속성값이 int형일 경우
                    object.put(c.getColumnName(i), c.getInt(i)); // JSON 객체에 속성명:속성값(int입력)
                }else if(c.getColumnName(i).equals("fixPosTime")){ //속성값이 long일 경우
                    object.put(c.getColumnName(i), c.getLong(i)); // JSON 객체에 속성명:속성값(long입력)
                }else { //속성값이 long과 int가 아닐 경우
                    object.put(c.getColumnName(i), c.getString(i)); //JSON 객체에 속성명:속성값
                }}
            jarr.put(object); //반복문이 종료되면 json배열에 json객체 추가

            // The first row is handled above and the rest here with the same conversion, so a
            // change to the column typing must be made in both blocks.
            while (c.moveToNext()){ // 커서의 위치 이동, 커서의 위치를 현재행에서 다음행으로 이동

                object = new JSONObject(); // 새로운 json객체 생성
                for(int i=0;i<c.getColumnCount();i++){ // 테이블의 속성값 개수만큼
                    if(c.getColumnName(i).equals("chatNo") || c.getColumnName(i).equals("memberNo") || c.getColumnName(i).equals("unidentifiedCount")){ // 속성값이 int형일 경우
                        object.put(c.getColumnName(i), c.getInt(i));  // json객체에 속성명:속성값(int입력)
                    }else if(c.getColumnName(i).equals("fixPosTime")){ // 속성값이 long일 경우
                        object.put(c.getColumnName(i), c.getLong(i)); // json객체에 속성명:속성값(long입력)
                    }else { // 속성값이 long과 int가 아닐 경우
                        object.put(c.getColumnName(i), c.getString(i)); // json객체에 속성명:속성값
                    }}
                jarr.put(object); // json배열에 json객체 추가
            }}
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return jarr;
    }

    /**
     * 대화정보 테이블 (ChatList) 전체 삭제
     * @param db : 데이터베이스 핸들러
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_deleteChatInfoTable(SQLiteDatabase db, boolean forceCloseDB)
    {
        db.delete(TableName_ChatList, null, null);
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * ChatList, MessageList 테이블에서 대화방 제거
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param jomn : 대화방 회원 회원번호 목록
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_removeChattingList(SQLiteDatabase db, int chatNo, JSONArray jomn, boolean forceCloseDB)
    {
        // ChatList 테이블에서 대화방 제거
        db.delete(
            TableName_ChatList,
            "chatNo=? AND omn=?",
            new String[]{
                    "" + chatNo,
                    jomn.toString()
            }
        );
        // Message 삭제
        db.delete(
           TableName_MessageList,
           "chatNo=?",
           new String[]{
                   "" + chatNo
           }
        );
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * ChatList 테이블에 해당 회원 정보를 포함하는 대화방 있는지 여부 체크
     * @param db : 데이터베이스 핸들러
     * @param memberNo : 내 회원번호
     * @param jomn : 대화방 회원 회원번호 목록
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 대화방 존재여부
     */
    public boolean CF_CheckedChatData_useMemberNo(SQLiteDatabase db, int memberNo, JSONArray jomn, boolean forceCloseDB)
    {
        String[] memberNoList = {""+memberNo, jomn.toString()};
        // Matching on omn compares the stored JSON string, so the array must be built in the same
        // order as when it was inserted.
        Cursor c = db.query(TableName_ChatList, null, "memberNo=? AND omn=?", memberNoList, null, null, null, null);
        boolean isCheck = false;
        if(c.getCount()>0)
            isCheck = true;
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return isCheck;
    }

    /**
     * 마지막 대화 업데이트
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param lastText : 최신 대화내용
     * @param lastMsgDateTime : 최신 대화시간 (스트링)
     * @param lastMsgTimeMillis : 최신 대화시간 (long)
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_updateLastChatInfo(SQLiteDatabase db, int chatNo, String lastText, String lastMsgDateTime, long lastMsgTimeMillis, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("text", lastText);
        values.put("lastMsgDateTime", lastMsgDateTime);
        values.put("lastMsgTimeMillis", lastMsgTimeMillis);
        db.update(TableName_ChatList, values, "chatNo=?", new String[]{""+chatNo});
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * 대화방 고정시간 업데이트
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param fixPosTime : 고정 위치 시간, 0 은 고정해제 상태
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_updateChatRoomFixPosTime(SQLiteDatabase db, int chatNo, long fixPosTime, boolean forceCloseDB){
        ContentValues values = new ContentValues();
        values.put("fixPosTime", fixPosTime);
        db.update(TableName_ChatList, values, "chatNo=?", new String[]{""+chatNo});
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * 마지막 대화 업데이트 (omn 으로 대화방 찾기)
     * @param db : 데이터베이스 핸들러
     * @param jomn : 대화방 회원 회원번호 목록
     * @param lastText : 최신 대화내용
     * @param lastMsgDateTime : 최신 대화시간 (스트링)
     * @param lastMsgTimeMillis : 최신 대화시간 (long)
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_updateLastChatInfo(SQLiteDatabase db, JSONArray jomn, String lastText, String lastMsgDateTime, long lastMsgTimeMillis, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("text", lastText);
        values.put("lastMsgDateTime", lastMsgDateTime);
        values.put("lastMsgTimeMillis", lastMsgTimeMillis);
        db.update(TableName_ChatList, values, "omn=?", new String[]{jomn.toString()});
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * 해당 대화방의 마지막 대화번호 가져오기
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 마지막 대화번호 (없는 경우 0)
     */
    public int CF_getLastMsgNo(SQLiteDatabase db, int chatNo, boolean forceCloseDB)
    {
        int mc=0;
        Cursor c = db.query(TableName_MessageList, new String[]{"mc"}, "chatNo=?", new String[]{""+chatNo}, null, null, "mc DESC");
        // The highest mc comes first; 0 is returned when the room has no messages.
        if (c != null && c.moveToFirst()){ mc = c.getInt(0); }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return mc;
    }

    /**
     * 해당 대화방의 최신 대화부터 일정량의 (35개) 대화 불러오기
     * 스크롤 시 추가량 요청 : 대화방 번호, 기준 대화번호 (해당 대화번호 이전 대화 35개)
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param mc : 대화번호 기준
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 대화 데이터 array
     */
    public JSONArray CF_getMessageList(SQLiteDatabase db, int chatNo, int mc, boolean forceCloseDB) throws JSONException
    {
        JSONArray jarr = new JSONArray();
        Cursor c = null;
        // A positive mc pages backwards: only messages older than mc are loaded, e.g. mc=100
        // returns at most mc 65 to 99; zero or negative loads the newest 35.
        if(mc>0) {
            c = db.query(TableName_MessageList, null, "chatNo=? AND mc<?", new String[]{""+chatNo, ""+mc}, null, null, "mc DESC", "35");
        }else {
            c = db.query(TableName_MessageList, null, "chatNo=?", new String[]{""+chatNo}, null, null, "mc DESC", "35");
        }
        // The query sorts mc DESC with a limit of 35 to pick the newest 35, then the cursor is
        // walked from last to first so the returned array is in ascending mc order, oldest first,
        // ready to append in display order.
        if(c!=null&&c.moveToLast()) {
            boolean goMove = true;
            while(goMove){ // 마지막 행부터 이전 행으로 이동, 더 이상 이동할 수 없으면 false
                JSONObject object = new JSONObject(); // JSON객체 생성
                for(int i=0;i<c.getColumnCount();i++){ // 테이블의 속성명 개수만큼
                    // Flags stored as 0 or 1 are returned as JSON booleans, fileSize as long, and
                    // all remaining columns such as msgTimeMillis as strings.
                    if(c.getColumnName(i).equals("chatNo")|| c.getColumnName(i).equals("omn") || c.getColumnName(i).equals("mc") || c.getColumnName(i).equals("ocn")  || c.getColumnName(i).equals("imgWidth")  || c.getColumnName(i).equals("imgHeight")){ // 속성명이 int형인 경우
                        object.put(c.getColumnName(i), c.getInt(i)); // json객체에 속성명:속성값(int 속성값 입력)
                    }else if(c.getColumnName(i).equals("flagSendRcv") || c.getColumnName(i).equals("flagIsFile") || c.getColumnName(i).equals("flagSendMsg")){ // 속성명이 int형인 경우 (boolean 처리를 위한)
                        object.put(c.getColumnName(i), c.getInt(i)==1); // json객체에 속성명:속성값(boolean 속성값 입력)
                    }else if(c.getColumnName(i).equals("fileSize")){ // 속성명이 long형인 경우
                        object.put(c.getColumnName(i), c.getLong(i)); // json객체에 속성명:속성값(long 속성값 입력)
                    }else {
                        object.put(c.getColumnName(i), c.getString(i)); // json객체에 속성값(string 속성값 입력)
                    }}
                jarr.put(object); // json배열에 json객체 입력
                goMove = c.moveToPrevious();
            }}
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return jarr;
    }

    /**
     * 해당 대화방번호의 데이터가 있는지 여부 체크
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 대화방 존재여부
     */
    public boolean CF_CheckedChatData_useChatNo(SQLiteDatabase db, int chatNo, boolean forceCloseDB)
    {
        Cursor c = db.query(TableName_ChatList, null, "chatNo=?", new String[]{""+chatNo}, null, null, null);
        boolean isCheck = false;
        if(c!=null&&c.getCount()>0)
            isCheck = true;
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return isCheck;
    }

    /**
     * 해당 대화방의 읽지 않음 수 추가
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_addUnidentifiedCount(SQLiteDatabase db, int chatNo, boolean forceCloseDB)
    {
        // 읽지 않음 가져오기
        Cursor c = db.query(TableName_ChatList, new String[]{"unidentifiedCount"}, "chatNo=?", new String[]{""+chatNo}, null, null, null);
        int unidentifiedCount=0;
        if (c != null && c.moveToFirst()){
            unidentifiedCount = c.getInt(0);
        }
        c.close();
        // 읽지 않음 추가
        db.execSQL("UPDATE " + TableName_ChatList + " SET unidentifiedCount="+(unidentifiedCount+1)+" WHERE chatNo="+chatNo);
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * 전체 대화방의 읽지 않음 수 더해서 가져오기
     * @param db : 데이터베이스 핸들러
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 전체 읽지 않음 합계 수
     */
    public int CF_getAllUnidentifiedCount(SQLiteDatabase db, boolean forceCloseDB)
    {
        int unidentifiedAllCount = 0;
        Cursor c = db.query( TableName_ChatList, new String[]{"unidentifiedCount"}, null, null, null, null, null );
        if(c != null) {
            if (c.moveToFirst()) {
                boolean isNext = true;
                while (isNext) {
                    unidentifiedAllCount += c.getInt(0);
                    isNext = c.moveToNext();
                }}
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return unidentifiedAllCount;
    }

    /**
     * 해당 회원번호 정보의 대화방번호 가져오기
     * @param db : 데이터베이스 핸들러
     * @param jomn : 대화방 회원 회원번호 목록
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : 대화방 번호
     */
    public int CF_getChatNoConditionOfMemberNo(SQLiteDatabase db, JSONArray jomn, boolean forceCloseDB)
    {
        int chatNo = 0;
        // Returns the chatNo of the first room whose stored member list JSON matches exactly, or 0
        // when none matches.
        Cursor c = db.query(TableName_ChatList, new String[]{"chatNo"}, "omn=?", new String[]{jomn.toString()}, null, null, null);
        if (c != null && c.moveToFirst()){
            chatNo = c.getInt(0);
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return chatNo;
    }

    /**
     * 읽지 않음 초기화
     * @param db : 데이터베이스 핸들러
     * @param chatNo : 대화방 번호
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_setUnidentifiedCountZero(SQLiteDatabase db, int chatNo, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("unidentifiedCount", 0);
        db.update(TableName_ChatList, values, "chatNo=?", new String[]{""+chatNo});
        if(forceCloseDB) {
            db.close();
        }
    }

    // mc 의 메세지 데이터가 있는지 여부 체크
    public boolean CF_hasMessageData(SQLiteDatabase db, int mc, boolean forceCloseDB)
    {
        boolean isExist = false;
        // COUNT(0) always yields one row, so the else branch is reached only when the cursor is
        // null; the count is read by its column name.
        Cursor c = db.query(TableName_MessageList, new String[]{"COUNT(0)"}, "mc=? ", new String[]{""+mc}, null, null, "mc DESC");
        if (c != null && c.moveToFirst()) {
            int chkCount = c.getInt(c.getColumnIndex("COUNT(0)"));
            if(chkCount>0)
                isExist = true;
        }else {
            c.close();
            if (forceCloseDB)
                db.close();
            return isExist;
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return isExist;
    }

    // omn : 대화 주체 회원 번호, omi : 대화 주체 회원 아이디, omt : 대화 주체 회원유형
    // filePath, thumbPath, devicePath, imgWidth, imgHeight 은 파일관련 정보
    // dateText : 보여지는 시간(스트링) , msgTimeMillis : 순서를 위해 전달된 데이터 시간 정밀정보
    // MessageList 테이블에 채팅메세지 데이터 추가
    // flagSendRcv : 상대방이 받았는지 여부 (1은 받았음, 0은 아직 받지 않음) ,  flagSendMsg : 내가 보낸 메세지인지 여부 (1은 내가 보냄, 0은 상대방이 보냄)
    // flagIsFile : 파일 첨부인지 여부 (1은 첨부, 0은 첨부 아님)
    public void CF_insertMessageData(SQLiteDatabase db, int chatNo, int omn, int mc, String omi, String omt, String text,
                                     String dateText, String filePath, String devicePath, String thumbPath, int imgWidth, int imgHeight,
                                     String readedMemberNo, boolean flagSendRcv, boolean flagIsFile, boolean flagSendMsg, long msgTimeMillis, long fileSize, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("chatNo", chatNo);
        values.put("omn", omn);
        values.put("mc", mc);
        values.put("omi", omi);
        values.put("omt", omt);
        values.put("text", text);
        values.put("dateText", dateText);
        values.put("filePath", filePath);
        values.put("devicePath", devicePath);
        values.put("thumbPath", thumbPath);
        values.put("imgWidth", imgWidth);
        values.put("imgHeight", imgHeight);
        values.put("readedMemberNo", readedMemberNo);
        values.put("flagSendRcv", flagSendRcv ? 1:0);
        values.put("flagIsFile", flagIsFile ?  1:0);
        values.put("flagSendMsg", flagSendMsg ? 1:0);
        values.put("msgTimeMillis", msgTimeMillis);
        values.put("fileSize", fileSize);
        db.insert(TableName_MessageList, null, values);
        if(forceCloseDB) {
            db.close();
        }
    }


    /**
     * 해당 대화방의 수신된 대화만 가져오기 위해 choiceChatNo 대화방에대한 choiceMsgNo 보다 큰 모든 대화 불러오기
     * @param db : 데이터베이스 핸들러
     * @param choiceChatNo : 불러올 대화방 번호
     * @param choiceMsgNo : choiceMsgNo 보다 큰 것들 조건
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     * @return : choiceChatNo 대화방에서 choiceMsgNo 보다 큰 수신 대화 데이터 array
     */
    public JSONArray CF_getReceivedNewMessageList(SQLiteDatabase db, int choiceChatNo, int choiceMsgNo, boolean forceCloseDB) throws JSONException
    {
        JSONArray jarrMessageList = new JSONArray();
        // flagSendMsg=0 limits the result to messages sent by other members, and mc>choiceMsgNo
        // keeps only those newer than the given number.
        Cursor cursor = db.query(TableName_MessageList, null, "chatNo=? AND flagSendMsg=? AND mc>?", new String[]{""+choiceChatNo, "0", ""+choiceMsgNo}, null, null, "mc DESC");
        // Same reversal as the paged list: sorted mc DESC, walked from the last row, so the array
        // ends up in ascending mc order; with no row above choiceMsgNo the array is empty.
        if (cursor != null && cursor.moveToLast()){
            boolean goMove = true;
            while(goMove){ // 마지막 행부터 이전 행으로 이동, 더 이상 이동할 수 없으면 false
                JSONObject object = new JSONObject(); // JSON 객체 생성
                for(int i=0;i<cursor.getColumnCount();i++){ // 컬럼(속성명) 수 만큼
                    if(cursor.getColumnName(i).equals("chatNo") || cursor.getColumnName(i).equals("omn")|| cursor.getColumnName(i).equals("mc") || cursor.getColumnName(i).equals("ocn") || cursor.getColumnName(i).equals("imgWidth")  || cursor.getColumnName(i).equals("imgHeight")){ // 속성명이 int형인 경우
                        object.put(cursor.getColumnName(i), cursor.getInt(i)); // int 해당 속성값을 json 객체에 추가
                    }else if(cursor.getColumnName(i).equals("flagSendRcv") || cursor.getColumnName(i).equals("flagIsFile") || cursor.getColumnName(i).equals("flagSendMsg")){ // 속성명이 int형인 경우 (boolean 처리를 위한)
                        object.put(cursor.getColumnName(i), cursor.getInt(i)==1); // boolean 해당 속성값을 json 객체에 추가
                    }else if(cursor.getColumnName(i).equals("fileSize")){ // 속성명이 long형인 경우
                        object.put(cursor.getColumnName(i), cursor.getLong(i)); // long 해당 속성값을 json 객체에 추가
                    }else {
                        object.put(cursor.getColumnName(i), cursor.getString(i)); // String 해당 속성값을 json 객체에 추가
                    }}
                jarrMessageList.put(object); // jsonArray 에 json 객체 추가
                goMove = cursor.moveToPrevious();
            }}
        cursor.close();
        if(forceCloseDB) {
            db.close();
        }
        return jarrMessageList;
    }

    // 메세지를 읽은 회원의 번호 업데이트
    public void CF_updateMessageReadedMemberNo(SQLiteDatabase db, int chatNo, int choiceMsgNo, int choiceMemberNo, boolean forceCloseDB) throws JSONException
    {
        // Only my own sent messages (flagSendMsg=1) up to and including choiceMsgNo are scanned;
        // each readedMemberNo is parsed as a JSON array of member numbers, so a row must hold
        // valid JSON text or the JSONException propagates and the cursor is left open.
        Cursor c = db.query(TableName_MessageList, new String[]{"readedMemberNo", "mc"}, "chatNo=? AND flagSendMsg=? AND mc<=?", new String[]{""+chatNo, "1", ""+choiceMsgNo}, null, null, null);
        if (c != null && c.moveToFirst()){
            boolean isNext = true;
            while (isNext) {
                JSONArray rmnInfoList = new JSONArray(c.getString(0));
                boolean hasRMN = false;
                for(int i=0;i<rmnInfoList.length();i++){
                    if(rmnInfoList.getInt(i)==choiceMemberNo){
                        hasRMN = true;
                        break;
                    }
                }
                // The member number is appended only when absent, so repeated read notices for the
                // same member never add duplicates; e.g. [12,15] with member 15 stays unchanged,
                // with member 20 becomes [12,15,20].
                if(!hasRMN){
                    rmnInfoList.put(choiceMemberNo);

                    ContentValues values = new ContentValues(); // 업데이트 할 값들 입력
                    values.put("readedMemberNo", rmnInfoList.toString());
                    // Rows are matched by chatNo and mc together, so mc alone is not assumed
                    // unique across rooms here.
                    db.update(TableName_MessageList, values, "chatNo=? AND mc=?", new String[]{""+chatNo, ""+c.getInt(1)});
                }
                isNext = c.moveToNext();
            }}
        c.close();
        if(forceCloseDB) {
            db.close();
        }
    }


    // 대화방 번호를 새로운 대화 번호로 업데이트 (ChatList, SendWaitMessageList)
    public void CF_updateChatNo(SQLiteDatabase db, int newChatNo, int memberNo, JSONArray jomn, boolean forceCloseDB) {
        // The same values object is applied to both tables, so only chatNo changes in each.
        ContentValues values = new ContentValues(); //변경할 값들 가져오기
        values.put("chatNo", newChatNo); //대화 번호의 값은 새로운 대화 번호로

        // 채팅 정보 (ChatList) 에서 변경
        db.update(
                TableName_ChatList,
                values,
                "memberNo=? AND omn=?",
                new String[]{""+memberNo, jomn.toString()}
        );
        // 전송 대기 메세지 (SendWaitMessageList) 에서 변경: the room's pending messages are found by
        // their member list, as they are while the room has no number yet.
        db.update(
                TableName_SendWaitMessage,
                values,
                "omn=?",
                new String[]{jomn.toString()}
        );

        if (forceCloseDB) {
            db.close();
        }

    }
    // 메세지 테이블 (MessageList) 전체 삭제
    public void CF_deleteMessageTable(SQLiteDatabase db, boolean forceCloseDB)
    {
        db.delete(TableName_MessageList, null, null);
        if(forceCloseDB) {
            db.close();
        }
    }

    /**
     * 전송 대기 메세지 업데이트 (smc 를 새로운 smc 로 변경)
     * @param db : 데이터베이스 핸들러
     * @param msgJsonSendServer : 전송서버용
     * @param msgJsonDisplay : 보여주기용
     * @param smc : 기존 smc
     * @param newSmc : 새로운 smc
     * @param forceCloseDB : 데이터베이스 닫을지 여부
     */
    public void CF_updateSendWaitmessage(SQLiteDatabase db, String msgJsonSendServer, String msgJsonDisplay, long smc, long newSmc, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("smc", newSmc);//새로받은 smc;
        values.put("msgJsonSendServer", msgJsonSendServer);
        values.put("msgJsonDisplay", msgJsonDisplay);
        // Rows are matched by the old smc, so every pending message with that smc receives the new
        // number and content.
        db.update(TableName_SendWaitMessage, values, "smc=?", new String[]{""+smc});
        if(forceCloseDB) {
            db.close();
        }
    }

    // 대화방에서 보여주기 위한 smc 에 해당하는 전송 대기 메세지 가져오기
    public JSONObject CF_getSendWaitMessageJsonForDisplay(SQLiteDatabase db, long smc, boolean forceCloseDB)
            throws JSONException
    {
        JSONObject msgJson = new JSONObject();
        // 전송 대기 메세지에서 대화 전송 불러오기
        Cursor c = db.query(
                TableName_SendWaitMessage,
                new String[]{"msgJsonDisplay"},
                "smc=?",
                new String[]{""+smc},
                null, null, null);
        if ( c!=null && c.moveToFirst() )
        {
            msgJson = new JSONObject(c.getString(0));
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return msgJson;
    }

    // 전송 대기 메세지 전체 데이터 가져오기 ( 전송서버용 )
    public JSONArray CF_getSendWaitMessageJsonForSendServer(SQLiteDatabase db, boolean forceCloseDB)
    {
        JSONArray jarrMessageList = new JSONArray();
        // 전송 대기 메세지 불러오기
        Cursor c = db.query(
                TableName_SendWaitMessage,
                new String[]{"msgJsonSendServer"},
                null, null,
                null, null, "no ASC");
        if (c.moveToFirst()) {
            boolean isNext = true;
            while (isNext) {
                jarrMessageList.put(c.getString(0));
                isNext = c.moveToNext();
            }
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return jarrMessageList;
    }
    // 해당 대화방의 smc 보다 작은 전송 대기 메세지 데이터 가져오기 ( 전송서버용 )
    public JSONArray CF_getSendWaitMessageJsonForSendServer(SQLiteDatabase db, int chatNo, long smc, JSONArray omn, boolean forceCloseDB)
    {
        JSONArray list = new JSONArray();
        // 전송 대기 메세지 불러오기
        Cursor c;
        // A chatNo of 0 or less means the room has no server number yet, so pending messages are
        // found by the member list JSON instead.
        if(chatNo>0) {
            c = db.query(
                    TableName_SendWaitMessage,
                    new String[]{"msgJsonSendServer, smc"},
                    "chatNo=? AND smc<?",
                    new String[]{""+chatNo, ""+smc},
                    null, null, "no ASC");
        }else{
            c = db.query(
                    TableName_SendWaitMessage,
                    new String[]{"msgJsonSendServer, smc"},
                    "omn=? AND smc<?",
                    new String[]{""+omn.toString(), ""+smc},
                    null, null, "no ASC");
        }
        if (c != null && c.moveToFirst()) {
            boolean isNext = true;
            while (isNext) {
                list.put(c.getString(0));
                isNext = c.moveToNext();
            }
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return list;
    }

    // 해당 대화방에서 다른 회원이 보낸 대화 중 수신 확인되지 않은 최신 메세지 정보 가져오기
    public JSONArray CF_getSendRcvOkList(SQLiteDatabase db, int choiceChatNo, int choiceMemberNo, boolean forceCloseDB) throws JSONException
    {
        JSONArray jarrTemp = new JSONArray();
        // The limit "1" returns only the newest unconfirmed message from other members, so the
        // loop below runs at most once; the result is still an array so callers handle zero or one
        // entry alike.
        Cursor c = db.query(TableName_MessageList, new String[]{"mc, omn, omi"}, "chatNo=? AND omn!=? AND flagSendRcv=?", new String[]{""+choiceChatNo, ""+choiceMemberNo, "0"}, null, null, "mc DESC", "1");
        if (c != null && c.moveToFirst()){
            boolean isNext = true;
            while (isNext) {
                JSONObject jobj = new JSONObject();
                for(int i=0;i<c.getColumnCount();i++){
                    if(c.getColumnName(i).equals("omn") || c.getColumnName(i).equals("mc")){
                        jobj.put(c.getColumnName(i), c.getInt(i));
                    }else {
                        jobj.put(c.getColumnName(i), c.getString(i));
                    }
                }
                jarrTemp.put(jobj);
                isNext = c.moveToNext();
            }}
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return jarrTemp;
    }

    // 해당 대화방의 mc 까지 성공으로 업데이트
    public void CF_updateSendRcvOk(SQLiteDatabase db, int chatNo, int mc, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("flagSendRcv", 1);
        // Every message in the room with mc up to and including the given mc is marked as
        // received, not just the single message.
        db.update(TableName_MessageList, values, "chatNo=? AND mc<=?", new String[]{""+chatNo, ""+mc});
        if(forceCloseDB) {
            db.close();
        }
    }

    // 전송 대기 메세지 추가
    public void CF_insertSendWaitMessage(SQLiteDatabase db, int chatNo, long smc, int mc, String sendMsg, String displayMsg, JSONArray omn, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("chatNo", chatNo);
        values.put("msgJsonSendServer", sendMsg);
        values.put("msgJsonDisplay", displayMsg);
        values.put("smc", smc);
        values.put("mc", mc);
        values.put("omn", omn.toString());
        db.insert(TableName_SendWaitMessage, null, values);
        if(forceCloseDB) {
            db.close();
        }
    }

    // MessageList 테이블에 파일 첨부의 경우 devicePath (기기의 첨부파일 path) 업데이트
    public void CF_updateDeviceFilePath(SQLiteDatabase db, String filePath, String devicePath, boolean forceCloseDB)
    {
        ContentValues values = new ContentValues();
        values.put("devicePath", devicePath);//기기에 파일 저장했다면 그 파일의 storage path
        // Every message row sharing this filePath gets the same devicePath.
        db.update(TableName_MessageList, values, "filePath=?", new String[]{filePath});
        if(forceCloseDB) {
            db.close();
        }
    }

    // 해당 대화방에서 보내진 파일 중 CF_checkFileType 이 1 인 파일만 가져오기
    public JSONObject CF_getPhotoList(SQLiteDatabase db, int choiceChatNo, boolean forceCloseDB) throws JSONException
    {
        JSONArray jarrThumbList = new JSONArray();
        JSONArray jarrFilePathList = new JSONArray();
        JSONObject jobjTemp = new JSONObject();
        // The arrays are put in the object before being filled; the returned object holds both
        // lists, empty when no row qualifies.
        jobjTemp.put("thumbPath", jarrThumbList);
        jobjTemp.put("filePath", jarrFilePathList);
        Cursor c = db.query(TableName_MessageList, new String[]{"thumbPath, filePath"}, "chatNo=?" , new String[]{"" + choiceChatNo}, null, null, "mc ASC");
        if (c != null && c.moveToFirst()){
            // 가능한 파일 경로 리스트
            boolean isNext = true;
            while (isNext) {
                String thumbPath = c.getString(0);
                String filePath = c.getString(1);
                // Only photos are collected; thumbPath and filePath are appended together so both
                // arrays stay index-aligned.
                if(CommonFunction.CF_checkFileType(filePath)==Constants.FILE_TYPE_IMAGE){
                    jarrThumbList.put(thumbPath);
                    jarrFilePathList.put(filePath);
                }
                isNext = c.moveToNext();
            }}
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return jobjTemp;
    }

    // MessageList 테이블에서 특정 대화 삭제
    public void CF_deleteMessage(SQLiteDatabase db, int choiceMc, boolean forceCloseDB)
    {
        // mc로 가져온 MessageList 항목 삭제
        db.delete(
          TableName_MessageList,
          "mc=?",
           new String[]{"" + choiceMc}
        );
        if(forceCloseDB) {
            db.close();
        }
    }

    // SendWaitMessageList 테이블에서 특정 대화 요소(smcJson) 가져오기
    public String CF_getSendServerMsg(SQLiteDatabase db,long smc, boolean forceCloseDB)
    {
        // An empty string is returned when no pending message has this smc.
        String smcJson = "";
        Cursor c = db.query(TableName_SendWaitMessage,
                new String[] {"msgJsonSendServer"}, "smc=?",
                new String[]{"" + smc},
                null, null, null);
        if(c !=null && c.moveToFirst()) {
            smcJson = c.getString(0);
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return smcJson;
    }

    // SendWaitMessageList 특정 전송대기 메세지 위한 msgJsonSendServer 안에 msg 요소 가져오기
    public String CF_getMsgFromSendWaitMessage(SQLiteDatabase db, long smc, boolean forceCloseDB) throws JSONException
    {
        String msg = "";
        Cursor c = db.query(TableName_SendWaitMessage,
                new String[] {"msgJsonSendServer"}, "smc=?",
                new String[]{"" + smc},
                null, null, null);
        if(c !=null && c.moveToFirst()) {
            JSONObject jobj = new JSONObject(c.getString(0));
            // The stored JSON must contain a "msg" key, otherwise getString throws and the cursor
            // stays open.
            msg = jobj.getString("msg");
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return msg;
    }

    // SendWaitMessageList 특정 전송대기 메세지 위한 msgJsonDisplay 안에 msg 요소 가져오기
    public String CF_getMsgFromSendWaitMessageJsonForDisplay(SQLiteDatabase db, long smc, boolean forceCloseDB) throws JSONException
    {
        String msg = "";
        Cursor c = db.query(TableName_SendWaitMessage,
                new String[] {"msgJsonDisplay"}, "smc=?",
                new String[]{"" + smc},
                null, null, null);
        if(c !=null && c.moveToFirst()) {
            JSONObject jobj = new JSONObject(c.getString(0));
            msg = jobj.getString("msg");
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return msg;
    }

    // SendWaitMessageList 특정 전송대기 메세지 삭제
    public void CF_deleteSendWaitMessage(SQLiteDatabase db,long smc, boolean forceCloseDB)
    {
        // 처리된 전송 대기 메세지 삭제
        db.delete(
                TableName_SendWaitMessage,
                "smc=?",
                new String[]{"" + smc}
        );
        if(forceCloseDB) {
            db.close();
        }
    }

    // 특정 대화방의 전송 대기 메세지 추출
    public JSONArray CF_getSendWaitMessageJsonForDisplay(SQLiteDatabase db, int choiceChatNo, JSONArray omn, boolean forceCloseDB)
    {
        JSONArray jarrMessageList = new JSONArray();
        Cursor c;
        // 전송 대기 메세지에서 대화 전송 불러오기
        if(choiceChatNo>0) {
            c = db.query(
                    TableName_SendWaitMessage,
                    new String[]{"msgJsonDisplay"},
                    "chatNo=? ",
                    new String[]{"" + choiceChatNo},
                    null, null, "no ASC");
        }else{
            c = db.query(
                    TableName_SendWaitMessage,
                    new String[]{"msgJsonDisplay"},
                    "omn=? ",
                    new String[]{""+omn.toString()},
                    null, null, "no ASC");
        }
        if (c != null && c.moveToFirst()) {
            boolean isNext = true;
            while (isNext) {
                jarrMessageList.put(c.getString(0));
                isNext = c.moveToNext();
            }
        }
        c.close();
        if(forceCloseDB) {
            db.close();
        }
        return jarrMessageList;
    }


}
