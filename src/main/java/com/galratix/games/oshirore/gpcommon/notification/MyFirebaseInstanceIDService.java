package com.galratix.games.oshirore.gpcommon.notification;

import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * It receives FCM token updates and hands each new token on to Repro.
 */
public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        ReproHelper.refreshToken();
    }

    /**
     * Not yet called from anywhere.
     */
    private void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }
}
