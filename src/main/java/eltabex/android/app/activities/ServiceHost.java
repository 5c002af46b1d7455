package eltabex.android.app.activities;

import android.os.Bundle;
import android.os.Messenger;

/**
 * An activity that answers its fragments' service requests on the given messenger.
 */
public interface ServiceHost {
    void sendRequest(int requestType, Bundle requestData, Messenger replyTo);
}
