// Stand-in for the social (beauty circle) SDK NetworkContest (not rebuilt): contest requests; with no server each fails.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Contest;
import com.pf.common.utility.PromisedTask;

public final class NetworkContest {
    private NetworkContest() {
    }

    public static PromisedTask<?, ?, Contest.ContestInfoResult> getContestInfo(long contestId) {
        return OfflineTask.failed("NetworkContest.getContestInfo");
    }
}
