// Stand-in for Firebase Cloud Messaging (it needs Google's servers and Play services): a push
// message, read from the Bundle it arrives as; its notification part is under the keys title,
// body and click_action; a message with none of them (data only) has no notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Notification getNotification() {
        if (!bundle.containsKey("title") && !bundle.containsKey("body") && !bundle.containsKey("click_action"))
            return null;
        return new Notification(bundle);
    }

    public static class Notification {
        final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString("title");
        }

        public String getBody() {
            return bundle.getString("body");
        }

        public String getClickAction() {
            return bundle.getString("click_action");
        }
    }
}
