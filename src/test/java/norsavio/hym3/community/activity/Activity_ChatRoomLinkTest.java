/*
 * Follows one link from the doctor to the patient. The patient opens a room with a socket client.
 * The doctor picks the second of three links offered for that patient in Activity_Link2, and the
 * chosen link is sent, shown with its code appended and confirmed. On the sender's row the link
 * opens result.php. After switchUser the same device acts as the patient, receives the link, and
 * its row opens scale.php in Activity_WebViewForChatting. Both pages get the patient's member
 * number, 2, and the U2 scale code.
 */
package norsavio.hym3.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norsavio.hym3.community.R;
import norsavio.hym3.community.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatRoomLinkTest {

    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }

    @Test
    public void chosenLinkIsSentReceivedAndOpensItsPages() throws Exception {
        String cno;
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            cno = Activity_ChatRoomTest.roomFrom(patient, "검사 안내 부탁드립니다");
        }
        ScreensOpenTest.logIn("doctor", "");
        // The doctor's side of the room, with the patient (member 2) as the other party.
        Activity_ChatRoom room = Activity_ChatRoomMediaTest.openRoom(Integer.parseInt(cno), 2, "patient01", "환자박", "patient");
        room.findViewById(R.id.btnImgRight).performClick();
        // The link picker is started for a result and told which patient the links are for.
        Intent pick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(2, pick.getIntExtra("patientNo", 0));

        // Built by hand from the recorded intent, since Robolectric only records it.
        Activity_Link2 links = Robolectric.buildActivity(Activity_Link2.class, pick).setup().get();
        ListView linkList = links.findViewById(R.id.activity_linkApp_listView);
        // Links come from the server asynchronously, so the wait allows for the adapter not being
        // set yet.
        StandIn.until("links from the server", () -> linkList.getAdapter() != null && linkList.getAdapter().getCount() == 3);
        ListAdapter adapter = linkList.getAdapter();
        View second = adapter.getView(1, null, linkList);
        assertEquals("불안 척도 검사를 진행해 주세요", ((TextView) second.findViewById(R.id.textLink)).getText().toString());
        // Tapping the row's root selects that link before Send returns it as the result.
        second.findViewById(R.id.list_link_app_linRoot).performClick();
        links.findViewById(R.id.activity_linApp_btnSend).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(links).getResultCode());
        // The picker's result intent is handed back to the room the way onActivityResult would
        // receive it.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, shadowOf(links).getResultIntent());

        ListView list = room.findViewById(R.id.activity_chatRoom_listView);
        String link = "불안 척도 검사를 진행해 주세요 (GAD-7)";
        // The sent row shows the link text followed by its code in parentheses.
        StandIn.until("the link in the list", () -> Activity_ChatRoomTest.indexOf(list, link) >= 0);
        int sent = Activity_ChatRoomTest.indexOf(list, link);
        Activity_ChatRoomTest.awaitSent("SND_LNK_OK", list, sent);
        Activity_ChatRoomTest.row(list, sent).findViewById(R.id.list_view_item_message_textView_link).performClick();
        Intent result = shadowOf(room).getNextStartedActivity();
        assertTrue(result.getStringExtra("Url").endsWith("/mobile/menu_chat/result.php"));
        // referNo may be any number. The Param itself is the failure message, so a mismatch prints
        // what was sent.
        assertTrue(result.getStringExtra("Param"), result.getStringExtra("Param").matches("memberNo=2&referNo=\\d+&scaleCode=U2"));
        room.finish();

        Activity_ChatRoomMediaTest.switchUser(2, "patient", "patient01", "박환자", "환자박");
        // Member 1, the doctor, is now the other party of the same room.
        Activity_ChatRoom other = Activity_ChatRoomMediaTest.openRoom(Integer.parseInt(cno), 1, "doctor01", "닥터김", "doctor");
        ListView otherList = other.findViewById(R.id.activity_chatRoom_listView);
        StandIn.until("RCV_LNK", () -> Activity_ChatRoomTest.indexOf(otherList, link) >= 0);
        int received = Activity_ChatRoomTest.indexOf(otherList, link);
        Activity_ChatRoomTest.row(otherList, received).findViewById(R.id.list_view_item_mesage_textView_receive_link).performClick();
        Intent scale = shadowOf(other).getNextStartedActivity();
        assertEquals(Activity_WebViewForChatting.class.getName(), scale.getComponent().getClassName());
        assertTrue(scale.getStringExtra("Url").endsWith("/mobile/menu_chat/scale.php"));
        assertTrue(scale.getStringExtra("Param").matches("memberNo=2&referNo=\\d+&scaleCode=U2"));
    }
}
