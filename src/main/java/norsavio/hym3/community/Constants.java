/*
 * Holds shared intent-extra keys and the file-type codes returned by
 * CommonFunction.CF_checkFileType, where 0 means neither image nor video, 1 image and 2 video.
 */
package norsavio.hym3.community;

public class Constants
{
    public static final String KEY_INTENT_LOGOUT = "logOut";
    public static final String KEY_CHAT_NO = "chatNo";
    public static final String KEY_RECEIVER_NO = "receiverNo";
    public static final String KEY_RECEIVER_ID = "receiverId";
    public static final String KEY_RECEIVER_NAME = "receiverName";

    public static final int FILE_TYPE_NONE = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_VIDEO = 2;

    public static final String KEY_INTENT_ID = "id";
    public static final String KEY_INTENT_PW = "pw";
}
