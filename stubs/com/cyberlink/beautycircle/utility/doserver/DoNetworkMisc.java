// Stand-in for the social (beauty circle) SDK DoNetworkMisc (not rebuilt): the server time and texts; with no server each query fails.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.OfflineTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

public final class DoNetworkMisc {
    private DoNetworkMisc() {
    }

    public enum KeyOfServerTexts {
        CALL_PAGE_TITLE
    }

    public static class ServerTime {
        long time;

        public Long getData() {
            return time;
        }

        public long getTime() {
            return time;
        }
    }

    public static class ServerText {
        String text;

        public String getText() {
            return text;
        }

        public String getValue() {
            return text;
        }
    }

    public static class ServerTexts {
        List<ServerText> texts = new ArrayList<>();

        public List<ServerText> getTexts() {
            return texts;
        }
    }

    public static PromisedTask<?, ?, ServerTime> getServerTime() {
        return OfflineTask.failed("DoNetworkMisc.getServerTime");
    }

    public static PromisedTask<?, ?, ServerTime> serverTime() {
        return OfflineTask.failed("DoNetworkMisc.serverTime");
    }

    public static PromisedTask<?, ?, ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, String locale) {
        return OfflineTask.failed("DoNetworkMisc.getServerTexts");
    }

    /** Same as {@link #getServerTexts(List, String)} for the locale's name (e.g. en_US). */
    public static PromisedTask<?, ?, ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, java.util.Locale locale) {
        return getServerTexts(keys, String.valueOf(locale));
    }
}
