package de.zalratec.scanner.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import de.zalratec.scanner.utils.Preferences;

/**
 * Receives push token refreshes, including the very first token. It stores each one, so
 * Preferences always holds the latest token.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the refreshed push token in the app preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Preferences p = new Preferences(this);
        p.setPushRefreshToken(token);
    }
}
