/*
 * Opens the right screen from a notification tap and then always finishes itself. If it is the
 * only activity in its task, it launches the app's launcher intent again with the same extras
 * instead. Otherwise startCode "CH" opens the chat room and any other code opens a web page built
 * from the numeric arguments.
 */
package norsavio.hym3.community.activity;

import android.content.Intent;
import android.os.Bundle;

import norsavio.hym3.community.HttpUrlList;
import norsavio.hym3.community.Constants;

public class Activity_Notification
extends Activity_Default
{
    /**
     * Extras copied from the launching intent; a missing extra keeps the constructor default of ""
     * or 0.
     */
    private String startCode;
    private int arg1, arg2, arg3;
    private String str1, str2;


    public Activity_Notification()
    {
        startCode = "";
        arg1 = arg2 = arg3 = 0;
        str1 = str2 = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setIntentData();

        try
        {
            // isTaskRoot is true when nothing of the app is below this activity, so the extras are
            // handed to the normal launch path.
            if (this.isTaskRoot() == true)
            {
                // getLaunchIntentForPackage can return null; any exception here is caught below,
                // and finish still runs.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.putExtra("startCode", startCode);
                intent.putExtra("arg1", arg1);
                intent.putExtra("arg2", arg2);
                intent.putExtra("arg3", arg3);
                intent.putExtra("str1", str1);
                intent.putExtra("str2", str2);
                startActivity(intent);
            }
            else
            {
                if (startCode.equals("CH"))
                {
                    startChatRoomActivity();
                }
                else
                {
                    startWebViewActivity();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Runs on every path, including after an exception.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void setInit() {

    }

    @Override
    public void setUIControl() {

    }

    private void setIntentData()
    {
        if (getIntent() != null)
        {
            if (getIntent().hasExtra("startCode"))
                startCode = getIntent().getExtras().getString("startCode");
            if (getIntent().hasExtra("arg1"))
                arg1 = getIntent().getExtras().getInt("arg1");
            if (getIntent().hasExtra("arg2"))
                arg2 = getIntent().getExtras().getInt("arg2");
            if (getIntent().hasExtra("arg3"))
                arg3 = getIntent().getExtras().getInt("arg3");
            if (getIntent().hasExtra("str1"))
                str1 = getIntent().getExtras().getString("str1");
            if (getIntent().hasExtra("str2"))
                str2 = getIntent().getExtras().getString("str2");
        }
    }

    private void startWebViewActivity()
    {
        Intent intent = new Intent(this, Activity_WebViewForChatting.class);
        intent.putExtra(Activity_WebViewForChatting.KEY_TITLE, "");
        intent.putExtra(Activity_WebViewForChatting.KEY_URL, HttpUrlList.url_web_pushPrev);
        // Builds the query string: code "X" with arguments 3, 7 and 12 gives
        // "code=X&key1=3&key2=7&pushNo=12".
        intent.putExtra(Activity_WebViewForChatting.KEY_PARAM, "code=" + startCode + "&key1=" + arg1 + "&key2=" + arg2 + "&pushNo=" + arg3);
        startActivity(intent);
    }

    private void startChatRoomActivity()
    {
        Intent intent = new Intent(this, Activity_ChatRoom.class);
        // CLEAR_TOP with SINGLE_TOP brings back a chat room already in the task, dropping the
        // activities above it, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.KEY_CHAT_NO, arg1);
        intent.putExtra(Constants.KEY_RECEIVER_NO, arg2);
        intent.putExtra(Constants.KEY_RECEIVER_NAME, str1);
        intent.putExtra(Constants.KEY_RECEIVER_ID, str2);
        startActivity(intent);

    }
}
