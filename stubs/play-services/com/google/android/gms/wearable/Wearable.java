/*
 * Stand-in for Google Play services, which can't run here. The watch is a device: each message
 * sent to it is kept in MessageApi.sent, where the example and tests read it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class Wearable {
    public static final Api API = new Api();
    public static final MessageApi MessageApi = new MessageApi();

    public static final class MessageApi {
        public final List<Message> sent = new ArrayList<>();

        /**
         * Returns nothing, where Play services returns a PendingResult to wait on.
         */
        public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            sent.add(new Message(nodeId, path, data));
        }
    }

    /**
     * A message sent to the node nodeId.
     */
    public record Message(String nodeId, String path, byte[] data) {
    }
}
