package norsavio.hym3.community.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Map;

import norsavio.hym3.community.CommonFunction;
import norsavio.hym3.community.CustomSQLiteOpenHelper;
import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.activity.Activity_ChatRoom;
import norsavio.hym3.community.activity.Activity_Main;
import norsavio.hym3.community.activity.Activity_Notification;
import norsavio.hym3.community.activity.Activity_WakeScreen;
import norsavio.hym3.community.activity.Activity_WebViewForChatting;
import norsavio.hym3.community.activity.CustomNotifyDialogActivity;
import norsavio.hym3.community.activity.ScreensOpenTest;
import norsavio.hym3.community.service.Service_FloatingView;
import norsavio.hym3.community.view.FloatingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    static void chatPush() {
        push("type", "CH", "memberNo", "1", "cno", "11", "mc", "2000", "msg", "상담 부탁드립니다", "omn", "2",
                "omi", "patient01", "omt", "patient", "onn", "환자박", "dt", "" + System.currentTimeMillis());
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the notification: its intent as the system delivers it to Activity_Notification. */
    static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void chatPushAddsTheRoomAndItsNotificationOpensTheRoom() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        chatPush();

        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(app());
        JSONArray rooms = helper.CF_getChatList(helper.getReadableDatabase(), 1, true);
        assertEquals(1, rooms.length());
        assertEquals(11, rooms.getJSONObject(0).getInt("chatNo"));
        Notification notification = shadowOf(notifications()).getNotification("11", R.string.noti_channel_chat_id);
        assertEquals("hym_chat", notification.getChannelId());
        assertEquals("환자박 : 상담 부탁드립니다", shadowOf(notification).getContentText().toString());
        assertNull(shadowOf(app()).getNextStartedService()); // no drawing over other apps allowed

        // The app() is running: the room opens directly.
        org.robolectric.android.controller.ActivityController<Activity_Notification> running =
                Robolectric.buildActivity(Activity_Notification.class, tap(notification));
        shadowOf(running.get()).setIsTaskRoot(false);
        Activity_Notification opened = running.setup().get();
        Intent room = shadowOf(opened).getNextStartedActivity();
        assertEquals(Activity_ChatRoom.class.getName(), room.getComponent().getClassName());
        assertEquals(11, room.getIntExtra("chatNo", 0));
        assertEquals("patient01", room.getStringExtra("receiverId"));
        assertTrue(opened.isFinishing());

        // The app() is not running: it starts from its launcher, carrying the room along.
        Activity_Notification cold = Robolectric.buildActivity(Activity_Notification.class, tap(notification)).setup().get();
        Intent launch = shadowOf(cold).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), launch.getComponent().getClassName());
        assertEquals("CH", launch.getStringExtra("startCode"));
        assertEquals(11, launch.getIntExtra("arg1", 0));
    }

    @Test
    public void chatPushWakesTheScreenOrShowsTheFloatingView() {
        ScreensOpenTest.logIn("doctor", "");
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        chatPush();
        Intent wake = shadowOf(app()).getNextStartedActivity();
        assertEquals(Activity_WakeScreen.class.getName(), wake.getComponent().getClassName());
        Activity_WakeScreen screen = Robolectric.buildActivity(Activity_WakeScreen.class, wake).setup().get();
        assertEquals("환자박", ((TextView) screen.findViewById(R.id.textName)).getText().toString());
        assertEquals("상담 부탁드립니다", ((TextView) screen.findViewById(R.id.textMsg)).getText().toString());
        screen.findViewById(R.id.btnOpen).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity_Notification.class.getName(), open.getComponent().getClassName());
        assertEquals("CH", open.getStringExtra("startCode"));
        assertEquals(11, open.getIntExtra("arg1", 0));

        shadowOf(power).setIsInteractive(true);
        ShadowSettings.setCanDrawOverlays(true);
        chatPush();
        Intent floating = shadowOf(app()).getNextStartedService();
        assertEquals(Service_FloatingView.class.getName(), floating.getComponent().getClassName());
        Service_FloatingView service = Robolectric.buildService(Service_FloatingView.class, floating).create().startCommand(0, 1).get();
        java.util.List<android.view.View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        android.view.View card = null;
        for (android.view.View view : shown) if (view instanceof FloatingView) card = view;
        TextView name = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) card).getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertEquals("환자박", name.getText().toString());
        service.onDestroy();
    }

    @Test
    public void logoutElsewhereWipesThisDeviceOnly() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        chatPush();
        push("type", "EX", "memberNo", "1", "memberId", "doctor01", "uniqueAppId", "another-device");
        assertEquals("doctor01", SharedPreferencesFunc.getUserId(app()));
        assertEquals(0, shadowOf(notifications()).size());

        chatPush();
        push("type", "EX", "memberNo", "1", "memberId", "doctor01", "uniqueAppId", CommonFunction.CF_getUUID(app()));
        assertEquals("", SharedPreferencesFunc.getUserId(app()));
        assertTrue(SharedPreferencesFunc.getKillAppInfo(app()));
        assertEquals(0, shadowOf(notifications()).size());
        CustomSQLiteOpenHelper helper = new CustomSQLiteOpenHelper(app());
        assertEquals(0, helper.CF_getChatList(helper.getReadableDatabase(), 1, true).length());
        Intent dialog = shadowOf(app()).getNextStartedActivity();
        assertEquals(CustomNotifyDialogActivity.class.getName(), dialog.getComponent().getClassName());
        CustomNotifyDialogActivity shown = Robolectric.buildActivity(CustomNotifyDialogActivity.class, dialog).setup().get();
        assertEquals("다른 단말기에서 로그인 하였습니다.", ((TextView) shown.findViewById(R.id.textContent)).getText().toString());
        shown.findViewById(R.id.btnOk).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void otherPushesOpenThePushPreviewPage() {
        ScreensOpenTest.logIn("patient", "");
        push("type", "NG", "memberNo", "1", "key1", "5", "key2", "9", "pushNo", "77", "msg", "새 공지가 있습니다");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("hym_board", notification.getChannelId());
        assertEquals("단체공지", shadowOf(notification).getContentTitle().toString());

        org.robolectric.android.controller.ActivityController<Activity_Notification> running =
                Robolectric.buildActivity(Activity_Notification.class, tap(notification));
        shadowOf(running.get()).setIsTaskRoot(false);
        Intent page = shadowOf(running.setup().get()).getNextStartedActivity();
        assertEquals(Activity_WebViewForChatting.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("Url").endsWith("/mobile/main/pushPreview.php"));
        assertEquals("code=NG&key1=5&key2=9&pushNo=77", page.getStringExtra("Param"));

        push("type", "NG", "memberNo", "2", "key1", "5", "key2", "9", "msg", "다른 회원에게 온 공지");
        assertEquals(1, shadowOf(notifications()).size());
        assertFalse(SharedPreferencesFunc.getUserId(app()).isEmpty());
    }
}
