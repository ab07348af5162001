/*
 * Holds app-wide settings: broadcast action names, image width limits, cache and preference names,
 * the permissions requested by default, and two shared mutable lists.
 */
package norsavio.hym3.community;

import android.Manifest;

import java.util.ArrayList;

public class EnvConfig
{
    public static final String action_rcv_receive = "norsavio.hym3.community.rcv";
    public static final String action_snd_oth_receive = "norsavio.hym3.community.sndoth";
    public static final int max_photo_width = 1000;
    public static final int max_thumb_width = 480;

    public static final String IMAGE_CACHE_NAME = "hym_imagecache";
    /**
     * Evaluates to 2048 * 1000 = 2,048,000.
     */
    public static final int IMAGE_CACHE_MAX_SIZE_KB = 2048 * 1000;

    public static final String SHAREDPREFERENCES_NAME = "hym_community";

    public static final String[] defaultPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
    };

    //서버에서 한번에 날릴 수 있는 최대 바이트
    public static final long MAX_UPLOAD_FILE_SIZE_B = 20971520L;

    /**
     * Static and mutable, so every part of the process sees and changes the same list.
     */
    public static ArrayList<String> arrayListDownLoadString = new ArrayList<String>();

    /// 채팅 메세지 보내지 않은것들 추가
    public static ArrayList<String> arrNotSendChattingMsg = new ArrayList<String>();
}
