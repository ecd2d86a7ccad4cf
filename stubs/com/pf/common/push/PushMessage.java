// Stands in for com.pf.common.push.PushMessage of the vendor common library: a received push message.
package com.pf.common.push;

public final class PushMessage {
    private PushMessage() {
    }

    /** The message's data. */
    public static class Data {
        private final String imageUrl;

        public Data(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /** The url of the picture to show with the notification, or null. */
        public String getImageUrl() {
            return imageUrl;
        }
    }
}
