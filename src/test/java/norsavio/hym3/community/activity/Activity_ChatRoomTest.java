package norsavio.hym3.community.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norsavio.hym3.community.R;
import norsavio.hym3.community.StandIn;
import norsavio.hym3.community.service.Service_ChatVideo;
import norsavio.hym3.community.service.Service_Socket;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatRoomTest {

    static Intent roomIntent(int chatNo, int receiverNo, String receiverId, String name, String level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_ChatRoom.class);
        intent.putExtra("chatNo", chatNo);
        intent.putExtra("receiverNo", receiverNo);
        intent.putExtra("receiverName", name);
        intent.putExtra("receiverId", receiverId);
        intent.putExtra("receiverLevel", level);
        return intent;
    }

    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static int visibility(ListView list, int position, int id) {
        return row(list, position).findViewById(id).getVisibility();
    }

    static String field(String text, String code, String key) {
        return text.replaceAll("(?s).*\"code\":\"" + code + "\"[^<]*?\"" + key + "\":\"?([^,\"}]*).*", "$1");
    }

    @Test
    public void firstMessageMakesTheRoomReachesTheOtherMemberAndIsMarkedRead() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        try (StandIn.Client patient = new StandIn.Client(2, "patient01")) {
            Service_Socket socket = StandIn.socketService();
            StandIn.service(Service_ChatVideo.class);
            Activity_ChatRoom room = Robolectric.buildActivity(Activity_ChatRoom.class,
                    roomIntent(-1, 2, "patient01", "환자박", "patient")).setup().windowFocusChanged(true).get();
            StandIn.until("socket", socket::CF_isConnectinng);
            StandIn.pass(1000);
            ((EditText) room.findViewById(R.id.activity_chatRoom_editTextReply)).setText("안녕하세요 상담 시작합니다");
            room.findViewById(R.id.activity_chatRoom_btnReply).performClick();

            patient.awaitText("안녕하세요 상담 시작합니다");
            ListView list = room.findViewById(R.id.activity_chatRoom_listView);
            StandIn.until("sent mark", () -> visibility(list, 0, R.id.list_view_item_message_sendProgress) == View.INVISIBLE);
            assertEquals(View.VISIBLE, visibility(list, 0, R.id.list_view_item_message_readCount));

            String cno = field(patient.text(), "RCV", "cno"), mc = field(patient.text(), "RCV", "mc");
            patient.send("{\"code\":\"RCV_OK\",\"cno\":" + cno + ",\"mc\":" + mc + ",\"mn\":2,\"mi\":\"patient01\",\"omn\":1,\"omi\":\"doctor01\"}");
            StandIn.until("read mark", () -> visibility(list, 0, R.id.list_view_item_message_readCount) == View.GONE);

            patient.send("{\"code\":\"SND\",\"msg\":\"네 선생님\",\"smc\":5,\"cno\":" + cno + "}");
            StandIn.until("reply", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
            patient.awaitText("\"code\":\"UPD_RCV\"");
        }
    }
}
