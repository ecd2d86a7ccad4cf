// Stand-in for the social (beauty circle) SDK NetworkRecordHistory (not rebuilt): the service's request log; nothing is requested, so it is empty.
package com.cyberlink.beautycircle.utility;

import com.pf.common.utility.NetworkRecord;

import java.util.ArrayList;

public final class NetworkRecordHistory {
    private NetworkRecordHistory() {
    }

    public static ArrayList<NetworkRecord> getRecords() {
        return new ArrayList<>();
    }
}
