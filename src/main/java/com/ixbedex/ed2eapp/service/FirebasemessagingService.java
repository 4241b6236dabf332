/*
 * A second messaging-service subclass with minimal callbacks. onNewToken defers to the superclass,
 * the sent and error callbacks build their log text only into local strings, and onMessageReceived
 * only obtains the AppPreference instance for this context.
 */
package com.ixbedex.ed2eapp.service;

import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebasemessagingService extends FirebaseMessagingService {
    private static final String TAG = FirebasemessagingService.class.getSimpleName();

    private String id, message;
    /**
     * url and notitype start as empty strings, while id and message start as null.
     */
    private String url = "", notitype = "";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

    }

    @Override
    public void onMessageSent(String msgId) {
        String sentMessage = "onMessageSent: " + msgId;

    }

    @Override
    public void onSendError(String msgId, Exception e) {
        String errorMessage = "onSendError: " + msgId;
        String exceptionMessage = "Exception: " + e;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppPreference preference = AppPreference.getInstance(this);

    }


}
