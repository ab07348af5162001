/*
 * Full-screen alert for an incoming chat, shown over the lock screen and switching the display on.
 * It shows a name, a message and a member-level icon taken from intent extras, and a new intent
 * refreshes them in place. Open passes the chat arguments to Activity_Notification with startCode
 * "CH", finishes, and clears that chat's notifications; Cancel just finishes. The second and every
 * later onStop finishes the screen.
 */
package norsavio.hym3.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.R;

public class Activity_WakeScreen
extends Activity_Default
{
    private int arg1, arg2;
    private String str1, str2;

    /**
     * Counts stops so that only the first onStop keeps the screen alive; it is never reset.
     */
    private int stopCount;

    public Activity_WakeScreen()
    {
        stopCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setIntentData();
        // setIntentData and setUIControl look up views, so they rely on the layout from setInit
        // having been set already.
        setUIControl();
    }

    @Override
    public void setInit()
    {
        setContentView(R.layout.activity_wake_screen);

        // Show-when-locked and turn-screen-on let the alert appear and light the display without
        // unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent replaces the stored intent, so setIntentData reads the new extras rather than
        // the first ones.
        setIntent(intent);
        setIntentData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The first stop only bumps the counter; from then on every stop finishes the activity.
        if (stopCount > 0)
        {
            finish();
        }
        else
        {
            ++stopCount;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void setIntentData()
    {
        if (getIntent() != null)
        {
            // Fields are changed only for extras that are present, so a new intent without an
            // extra keeps the earlier value.
            if (getIntent().hasExtra("arg1"))
            {
                arg1 = getIntent().getExtras().getInt("arg1");
            }
            if (getIntent().hasExtra("arg2"))
            {
                arg2 = getIntent().getExtras().getInt("arg2");
            }
            if (getIntent().hasExtra("str1"))
            {
                str1 = getIntent().getExtras().getString("str1");
                ((TextView) findViewById(R.id.textName)).setText(str1);
            }
            if (getIntent().hasExtra("str2"))
            {
                str2 = getIntent().getExtras().getString("str2");
            }
            if (getIntent().hasExtra("msg"))
            {
                ((TextView)findViewById(R.id.textMsg)).setText(getIntent().getExtras().getString("msg"));
            }
            if (getIntent().hasExtra("flagTeacher"))
            {
                boolean flag_teacher = getIntent().getExtras().getBoolean("flagTeacher");

                ImageView imgView = (ImageView)findViewById(R.id.imgMemberLevel);
                // A true "flagTeacher" shows the doctor icon, false the patient icon; with no
                // extra the icon is left as it is.
                if (flag_teacher == true)
                {
                    imgView.setImageResource(R.drawable.ic_doctor_120);
                }
                else
                {
                    imgView.setImageResource(R.drawable.ic_patient_120);
                }
            }
        }
    }

    @Override
    public void setUIControl()
    {
        ((Button)findViewById(R.id.btnOpen)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openChatRoom();
            }
        });
        ((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void openChatRoom()
    {
        Intent intent = new Intent(this, Activity_Notification.class);

        // A timestamp action makes each intent differ from earlier ones under Intent.filterEquals.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "arg3" is not sent, so Activity_Notification keeps its default of 0.
        intent.putExtra("startCode", "CH");
        intent.putExtra("arg1", arg1);
        intent.putExtra("arg2", arg2);
        intent.putExtra("str1", str1);
        intent.putExtra("str2", str2);
        startActivity(intent);

        finish();

        // The chat number as a string identifies the notification, which is cancelled on both chat
        // channels.
        CommonFunction.CF_cancelNotification(this, arg1 + "", R.string.noti_channel_chat_id);
        CommonFunction.CF_cancelNotification(this, arg1 + "", R.string.noti_channel_chat_2_id);
    }
}
