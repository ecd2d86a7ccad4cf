// Stand-in for the social (beauty circle) SDK NetworkFeedback (not rebuilt): feedback data; feedback is sent by the app itself.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class NetworkFeedback {
    private NetworkFeedback() {
    }

    public static class FeedbackConfig extends Model implements Serializable {
        public List<String> attachmentPath;
    }

    public static class FeedbackInfo extends Model {
        public String email;
        public String description;
        public String product;
        public String timeZone;
        public String sr;
        public String language;
        public String vendor;
        public String model;
        public String resolution;
        public String umaId;
        public String codeName;
        public String rooted;
        public ArrayList<NetworkFile.FileInfo> attachments;
    }

    public static class FeedbackData extends Model {
        public ArrayList<NetworkFile.LocalFile> attachments;
    }
}
