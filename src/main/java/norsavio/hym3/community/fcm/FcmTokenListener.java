/*
 * Firebase instance-ID service whose create and token-refresh callbacks add no behaviour of their
 * own.
 */
package norsavio.hym3.community.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmTokenListener extends FirebaseInstanceIdService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTokenRefresh() {
    }
}
