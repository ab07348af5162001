/*
 * Stores and reads app settings and the logged-in user's profile in one private SharedPreferences
 * file named by EnvConfig.SHAREDPREFERENCES_NAME. Each method opens that file from the given
 * Context, so callers need no setup. Every writer uses apply(), which updates the in-memory values
 * at once and writes to disk in the background. Login data is written together by setLogInInfo and
 * read back field by field, while setNewPassword replaces only the password. Readers return a
 * fixed default when a key was never written, so before first login they give empty strings, zero
 * or the flag defaults.
 */
package norsavio.hym3.community;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesFunc {

    /**
     * Each constant is the key string under which its value is kept in the preferences file, so
     * renaming a string orphans values already saved under the old key.
     */
    private final static String flagServiceChatting = "serviceChatting";
    private final static String jsonChatTime = "jsonChatTIme";
    private final static String flagChatOn = "flagChatOn";               // 채팅 수신 여부
    private final static String killApp = "killApp";
    private final static String id = "id";
    private final static String pw = "pw";
    private final static String logoBGPath = "logoBGPath";
    private final static String eventBGPath = "eventBGPath";
    private final static String name = "name";
    private final static String nickName = "nickName";
    private final static String memberNo = "memberNo";
    /**
     * Holds whatever companyInfo text setLogInInfo receives, unparsed.
     */
    private final static String companyJsonArray = "companyJsonArray";    // companyJsonArray 로그인 정보 가지고 있는 회사 정보 리스트 array
    private final static String memberLevel = "memberLevel";
    private final static String flagAuth = "flagAuth";                  // 인증 여부

    /**
     * These three flags record whether each permission group was requested, and each reads as
     * false until its setter stores true.
     */
    private final static String flagReqDefaultPermissions = "flagReqDefaultPermissions";
    private final static String flagReqStoragePermissions = "flagReqStoragePermissions";
    private final static String flagReqCameraPermissions = "flagReqCameraPermissions";

    /**
     * getKillAppInfo reads false until this has stored a value.
     */
    public static void setKillAppInfo(Context context, boolean kill) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putBoolean(killApp, kill);
        editor.apply();
    }

    public static boolean getKillAppInfo(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getBoolean(killApp, false);
    }

    /**
     * Returns the id from the last setLogInInfo, or an empty string before any login was saved.
     */
    public static String getUserId(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getString(id, "");
    }

    /**
     * Gives the password as passed to setLogInInfo or setNewPassword, or an empty string if
     * neither has run.
     */
    public static String getUserPw(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getString(pw, "");
    }

    /**
     * Returns 0 when no member number was stored.
     */
    public static int getUserNo(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getInt(memberNo, 0);
    }

    /**
     * Empty string when no level was stored.
     */
    public static String getUserLevel(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getString(memberLevel, "");
    }

    public static void setReqPermissionDefault(Context context, boolean permission) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putBoolean(flagReqDefaultPermissions, permission);
        editor.apply();
    }

    public static boolean getReqPermissionDefault(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getBoolean(flagReqDefaultPermissions, false);
    }

    public static void setReqPermissionStorage(Context context, boolean permission) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putBoolean(flagReqStoragePermissions, permission);
        editor.apply();
    }

    public static boolean getReqPermissionStorage(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getBoolean(flagReqStoragePermissions, false);
    }

    public static void setReqPermissionCamera(Context context, boolean permission) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putBoolean(flagReqCameraPermissions, permission);
        editor.apply();
    }

    public static boolean getReqPermissionCamera(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getBoolean(flagReqCameraPermissions, false);
    }

    //채팅 서비스 실행 여부 처리
    public static void setFlagServiceChatting(Context context, boolean service) { //채팅 서비스 작동 여부 저장
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putBoolean(flagServiceChatting, service);
        editor.apply();
    }

    //채팅 서비스 실행 여부 처리
    public static boolean getflagServiceChatting(Context context) { //채팅 서비스 작동 여부 가져오기
        // A missing key reads as true, unlike the permission flags, so the chat service counts as
        // enabled until false is stored.
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getBoolean(flagServiceChatting, true);
    }

    /**
     * Also defaults to true, and setLogInInfo writes this same key, so a login replaces any value
     * set earlier through setFlagChatOn.
     */
    public static boolean getFlagChatOn(Context context) {      //채팅 수신 여부 저장된 값 가져오기
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getBoolean(flagChatOn, true);
    }

    public static void setFlagChatOn(Context context, boolean chatOn) { //채팅 수신 여부 저장
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putBoolean(flagChatOn, chatOn);
        editor.apply();
    }

    public static String getJsonStrChatTime(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to "{}", so a first-run read is already an empty JSON object rather than an
        // empty string.
        return info.getString(jsonChatTime, "{}");
    }

    /**
     * The text is stored unchecked, and getJsonStrChatTime later returns exactly this string.
     */
    public static void setJsonStrChatTime(Context context, String jsonStrChatTime) { //채팅 시간 JSON 문자열 저장
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putString(jsonChatTime, jsonStrChatTime);
        editor.apply();
    }

    /**
     * All eleven values go through one editor and a single apply, so the file is updated in one
     * write instead of one per field.
     */
    public static void setLogInInfo(Context context, int memberNo, String companyInfo, String memberLevel, String id, String pw, String name, String nickName
            , String logoBGPath, String eventBGPath, boolean flagAuth, boolean flagChatOn) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        // The key constants are qualified with the class name because the parameters of the same
        // names hide them; an unqualified name here would be the parameter value, not the key.
        editor.putInt(SharedPreferencesFunc.memberNo, memberNo);
        editor.putString(SharedPreferencesFunc.companyJsonArray, companyInfo);
        editor.putString(SharedPreferencesFunc.memberLevel, memberLevel);
        editor.putString(SharedPreferencesFunc.id, id);
        editor.putString(SharedPreferencesFunc.pw, pw);
        editor.putString(SharedPreferencesFunc.name, name);
        editor.putString(SharedPreferencesFunc.nickName, nickName);
        editor.putString(SharedPreferencesFunc.logoBGPath, logoBGPath);
        editor.putString(SharedPreferencesFunc.eventBGPath, eventBGPath);
        editor.putBoolean(SharedPreferencesFunc.flagAuth, flagAuth);
        editor.putBoolean(SharedPreferencesFunc.flagChatOn, flagChatOn);
        editor.apply();
    }

    /**
     * Overwrites only the password key and leaves every other field from setLogInInfo as it was.
     */
    public static void setNewPassword(Context context, String newPw) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = info.edit();
        editor.putString(SharedPreferencesFunc.pw, newPw);
        editor.apply();
    }

    /**
     * Returns the logo path from the last setLogInInfo, or an empty string if none.
     */
    public static String getLogoPath(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getString(logoBGPath, "");
    }

    /**
     * Same for the event path, empty when not stored.
     */
    public static String getEventPath(Context context) {
        SharedPreferences info = context.getSharedPreferences(EnvConfig.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        return info.getString(eventBGPath, "");
    }
}
