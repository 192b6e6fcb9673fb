/*
 * Receives Firebase instance ID token refreshes and hands the new token to the running
 * MainActivity, which both stores it and records it.
 */
package com.calvotor.chainchronicle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDListener extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String regId = FirebaseInstanceId.getInstance().getToken();
        MainActivity smainActivity = MainActivity.getInstance();
        // With no live MainActivity instance the refreshed token is neither stored nor recorded.
        if (smainActivity != null) {
            // 保存
            smainActivity.storeRegistrationId(smainActivity.getApplicationContext(), regId);
            smainActivity.SetGCMRegistrationId(regId);
        }
    }
}
