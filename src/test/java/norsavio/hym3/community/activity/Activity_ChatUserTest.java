/*
 * A Robolectric test of picking a chat partner. The add button on Activity_ChatList starts
 * Activity_ChatUser for a result. The test waits for the member list, recreates the screen, and
 * checks the groups and members shown, including the group name "상담팀" and the first member of the
 * second group. It then picks "박환자", hands the result back to the chat list, and checks that the
 * list starts Activity_ChatRoom for that member with no room yet.
 */
package norsavio.hym3.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norsavio.hym3.community.R;
import norsavio.hym3.community.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatUserTest {

    @Test
    public void membersByGroupAndTheChosenOneOpensTheChatRoom() {
        ScreensOpenTest.logIn("doctor", "");
        Activity_ChatList chatList = Robolectric.buildActivity(Activity_ChatList.class).setup().get();
        chatList.findViewById(R.id.btnAdd).performClick();
        // The intent that started the picker is kept, because receiveResult later needs it to
        // match the request.
        Intent pick = shadowOf(chatList).getNextStartedActivityForResult().intent;

        org.robolectric.android.controller.ActivityController<Activity_ChatUser> screen = Robolectric.buildActivity(Activity_ChatUser.class, pick).setup();
        // The list is filled asynchronously, so the test polls until both groups are there.
        StandIn.until("member list", () -> screen.get().<ExpandableListView>findViewById(R.id.activity_choice_user_listView).getExpandableListAdapter().getGroupCount() == 2);
        Activity_ChatUser chatUser = screen.recreate().get(); // turned: the list comes back without asking again
        ExpandableListView listView = chatUser.findViewById(R.id.activity_choice_user_listView);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("상담팀", ((TextView) adapter.getGroupView(0, false, null, listView).findViewById(R.id.list_choice_user_group_textView)).getText().toString());
        assertEquals(1, adapter.getChildrenCount(0));
        // The first group holds one member and the second holds four. "박환자" is the first child of
        // the second group.
        assertEquals(4, adapter.getChildrenCount(1));
        View patient = adapter.getChildView(1, 0, false, null, listView);
        assertEquals("박환자", ((TextView) patient.findViewById(R.id.list_choice_user_child_textView)).getText().toString());

        patient.performClick();
        chatUser.findViewById(R.id.btnRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chatUser).getResultCode());

        // The picker's result intent is passed to the chat list as though the picker had finished.
        // The chat list then opens the room.
        shadowOf(chatList).receiveResult(pick, Activity.RESULT_OK, shadowOf(chatUser).getResultIntent());
        Intent room = shadowOf(chatList).getNextStartedActivity();
        assertEquals(Activity_ChatRoom.class.getName(), room.getComponent().getClassName());
        assertEquals(2, room.getIntExtra("receiverNo", 0));
        assertEquals("patient01", room.getStringExtra("receiverId"));
        // chatNo is -1 because no room exists yet between the doctor and this member.
        assertEquals(-1, room.getIntExtra("chatNo", 0));
    }
}
