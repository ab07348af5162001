package norsavio.hym3.community.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norsavio.hym3.community.StandIn;
import norsavio.hym3.community.activity.Activity_ChatList;
import norsavio.hym3.community.activity.ScreensOpenTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Service_SocketTest {

    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }


    @Test
    public void whatIsSentBeforeTheHandshakeGoesOutAfterInit() throws Exception {
        try (StandIn.Client admin = new StandIn.Client(4, "admin01")) {
            admin.send("{\"code\":\"NEW\",\"mn\":4,\"mi\":\"admin01\",\"omn\":1,\"omi\":\"doctor01\",\"msg\":\"읽음 확인\",\"smc\":2}");
            admin.awaitText("NEW_OK");
            String reply = admin.text().replaceAll("(?s).*NEW_OK(.*?)<EOF>.*", "$1");
            String cno = reply.replaceAll(".*\"cno\":(\\d+).*", "$1"), mc = reply.replaceAll(".*\"mc\":(\\d+).*", "$1");

            ScreensOpenTest.logIn("doctor", "");
            Service_Socket socket = StandIn.socketService();
            socket.CF_sendMsg("{\"code\":\"RCV_OK\",\"cno\":" + cno + ",\"mc\":" + mc + ",\"mn\":1,\"mi\":\"doctor01\",\"omn\":4,\"omi\":\"admin01\"}<EOF>", 0);
            Thread.sleep(300);
            assertFalse(socket.CF_isConnected());
            assertFalse(admin.text().contains("UPD_RCV"));

            Robolectric.buildActivity(Activity_ChatList.class).setup().windowFocusChanged(true);
            admin.awaitText("\"code\":\"UPD_RCV\",\"cno\":" + cno + ",\"mc\":" + mc);
            assertTrue(socket.CF_isConnected());
        }
    }

    /** The screen stops while the socket is still connecting (e.g. the network drops): it ends up closed. */
    @Test
    public void closeAskedWhileConnectingClosesTheSocket() throws Exception {
        ScreensOpenTest.logIn("doctor", "");
        Service_Socket socket = StandIn.socketService();
        assertTrue(socket.CF_connectSocket());
        assertFalse(socket.CF_connectSocket()); // already connecting: no second connection
        socket.CF_closeSocket();
        Thread.sleep(2500);
        assertFalse(socket.CF_isConnected());
    }
}
