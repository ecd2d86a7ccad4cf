// Stand-in for the social (beauty circle) SDK DoNetworkBA (not rebuilt): the beauty-advisor queries; with no server each fails.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.OfflineTask;
import com.pf.common.utility.PromisedTask;

public final class DoNetworkBA {
    private DoNetworkBA() {
    }

    /** A server answer holding one value. */
    public static class Result<T> {
        T result;

        public T getResult() {
            return result;
        }

        public T getData() {
            return result;
        }
    }

    public static class IsBAResult {
        long baId;
        long brandId;
        boolean online;
        DoNetworkUser.CustomerInfo customer;

        public long getBaId() {
            return baId;
        }

        public boolean isOnline() {
            return online;
        }

        public long getBrandId() {
            return brandId;
        }

        public DoNetworkUser.CustomerInfo getCustomer() {
            return customer;
        }
    }

    public static PromisedTask<?, ?, Result<IsBAResult>> isBA(Long userId) {
        return OfflineTask.failed("DoNetworkBA.isBA");
    }

    public static PromisedTask<?, ?, Result<IsBAResult>> isBA(long userId, boolean skipCache) {
        return OfflineTask.failed("DoNetworkBA.isBA");
    }

    public static PromisedTask<?, ?, Result<IsBAResult>> checkIsBA(long userId) {
        return OfflineTask.failed("DoNetworkBA.checkIsBA");
    }
}
