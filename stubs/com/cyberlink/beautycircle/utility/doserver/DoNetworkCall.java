// Stand-in for the social (beauty circle) SDK DoNetworkCall (not rebuilt): the video-call requests of the consultation service; with no server each fails.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.OfflineTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

public final class DoNetworkCall {
    private DoNetworkCall() {
    }

    public static class MsgOffset {
    }

    public static class Products {
        List<String> ids = new ArrayList<>();

        public List<String> getIds() {
            return ids;
        }
    }

    public static class CallHistory {
        long time;
        Products products;

        public long getTime() {
            return time;
        }

        public Products getProducts() {
            return products;
        }
    }

    public static class CallHistoryResponse {
        Long next;
        List<CallHistory> results = new ArrayList<>();

        /** A one-page answer holding the given entry. */
        public static CallHistoryResponse of(CallHistory history) {
            CallHistoryResponse response = new CallHistoryResponse();
            response.results.add(history);
            return response;
        }

        public Long getNext() {
            return next;
        }

        public List<CallHistory> getResults() {
            return results;
        }
    }

    public static class LeaveCallSummary {
    }

    public static class GetCallIdResponse {
        String callId;
        long guestId = -1L;
        String guestToken;

        public String getCallId() {
            return callId;
        }

        public long getGuestId() {
            return guestId;
        }

        public String getGuestToken() {
            return guestToken;
        }
    }

    public static PromisedTask<?, ?, GetCallIdResponse> getCallId() {
        return OfflineTask.failed("DoNetworkCall.getCallId");
    }

    public static PromisedTask<?, ?, LeaveCallSummary> leaveCall(boolean isGuest, String callId, String callToken,
                                                                  int participantId, long userId, Products products,
                                                                  String rating) {
        return OfflineTask.failed("DoNetworkCall.leaveCall");
    }

    public static PromisedTask<?, ?, Void> updateMedia(boolean isGuest, String callId, String callToken, int participantId,
                                                        long userId, int streamMask) {
        return OfflineTask.failed("DoNetworkCall.updateMedia");
    }
}
