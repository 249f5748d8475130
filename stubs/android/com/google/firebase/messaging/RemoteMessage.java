// Stand-in for Firebase Cloud Messaging (not served here): RemoteMessage, a push message built from
// a Bundle: the "from" entry is the sender, every other String entry is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<String, String>();
        String sender = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if ("from".equals(key)) {
                    sender = value;
                } else if (value != null) {
                    values.put(key, value);
                }
            }
        }
        this.from = sender;
        this.data = Collections.unmodifiableMap(values);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
