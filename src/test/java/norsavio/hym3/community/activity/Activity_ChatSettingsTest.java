/*
 * Robolectric tests of Activity_ChatSettings. Each test stores login details first, starts the
 * socket service through StandIn, and opens the screen with open(), which waits until the layout
 * filled in from the server is visible. The tests change a control, press the right button, wait
 * for the screen to finish, and then check the stored preferences. One test also reopens the
 * screen to check that the saved days are read back.
 */
package norsavio.hym3.community.activity;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import norsavio.hym3.community.R;
import norsavio.hym3.community.SharedPreferencesFunc;
import norsavio.hym3.community.StandIn;
import norsavio.hym3.community.control.CustomDaySelector;
import norsavio.hym3.community.control.CustomOnOffView_Iphone;
import norsavio.hym3.community.service.Service_Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Activity_ChatSettingsTest {

    @After
    public void stopServices() throws Exception {
        StandIn.stopServices();
    }


    static Activity_ChatSettings open() {
        Activity_ChatSettings settings = Robolectric.buildActivity(Activity_ChatSettings.class).setup().windowFocusChanged(true).get();
        // The settings layout only becomes visible once the screen has received its settings, so
        // tests must not touch the controls before this returns.
        StandIn.until("settings from the server", () -> settings.findViewById(R.id.layoutChatSetting).getVisibility() == View.VISIBLE);
        return settings;
    }

    @Test
    public void chatHoursAreReadAndSaved() {
        SharedPreferencesFunc.setLogInInfo(RuntimeEnvironment.getApplication(), 4, "[]", "admin", "admin01", "pass1234",
                "최관리", "관리자최", "", "", true, true);
        StandIn.socketService();
        Activity_ChatSettings settings = open();
        CustomDaySelector days = settings.findViewById(R.id.daySelector);
        // All seven days selected gives the bit value 127 (binary 1111111).
        assertEquals(127, days.CF_getDaySelectedBitValue());
        assertTrue(((CustomOnOffView_Iphone) settings.findViewById(R.id.onOffUseChatting24)).CF_getFlagIsOn());

        // Clicking this day turns 127 into 126, which clears the lowest bit. The saved JSON then
        // has sun_on set to false.
        days.getChildAt(6).performClick(); // 일
        settings.findViewById(R.id.btnRight).performClick();
        StandIn.until("saved", settings::isFinishing);
        assertTrue(SharedPreferencesFunc.getJsonStrChatTime(settings).contains("\"sun_on\":false"));

        // Opening a new screen shows that the saved days come back as 126.
        CustomDaySelector again = open().findViewById(R.id.daySelector);
        assertEquals(126, again.CF_getDaySelectedBitValue());
    }

    @Test
    public void switchingChatOffGoesThroughTheSocket() {
        SharedPreferencesFunc.setLogInInfo(RuntimeEnvironment.getApplication(), 1, "[]", "doctor", "doctor01", "pass1234",
                "김의사", "닥터김", "", "", true, true);
        Service_Socket socket = StandIn.socketService();
        Activity_ChatSettings settings = open();
        // Switching chat off goes out over the socket, so the test waits for the connection before
        // clicking.
        StandIn.until("socket handshake", socket::CF_isConnected);
        ((CustomOnOffView_Iphone) settings.findViewById(R.id.onOffUseChatting)).performClick();
        // When the switch is off, the layout with the chat-use options is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.layoutChatUse).getVisibility());
        settings.findViewById(R.id.btnRight).performClick();
        StandIn.until("OFF_OK", settings::isFinishing);
        assertFalse(SharedPreferencesFunc.getFlagChatOn(settings));
        // Sets the stored chat flag back to on after the checks.
        SharedPreferencesFunc.setFlagChatOn(settings, true);
    }
}
