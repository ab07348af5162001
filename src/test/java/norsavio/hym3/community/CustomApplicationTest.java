/*
 * Checks, with Robolectric starting the app, that the application object is a CustomApplication
 * and that its startup leaves exactly four notification channels registered.
 */
package norsavio.hym3.community;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @Test
    public void startRegistersTheFourNotificationChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplication);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(4, manager.getNotificationChannels().size());
        // Only two of the four channels are checked by id: hym_chat at default importance and
        // hym_chat_float at low importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("hym_chat").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("hym_chat_float").getImportance());
    }
}
