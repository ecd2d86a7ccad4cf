// Stand-in for the social (beauty circle) SDK DoNetworkUser (not rebuilt): the user queries of the consultation service; with no server each fails.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.OfflineTask;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public final class DoNetworkUser {
    private DoNetworkUser() {
    }

    public static class Result<T> {
        T result;

        public T getData() {
            return result;
        }

        public T getResults() {
            return result;
        }

        /** The customer reviews the result carries (the data of a reviews query). */
        public T getReviews() {
            return result;
        }
    }

    /** A user of the consultation service. */
    public static class User {
        long id;
        String avatarUrl;
        String displayName;

        public long getId() {
            return id;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static class BAInfo {
        User user;
        boolean online;
        CustomerInfo customer;
        List<Object> savedLooks;

        public User getUser() {
            return user;
        }

        public boolean isOnline() {
            return online;
        }

        public CustomerInfo getCustomer() {
            return customer;
        }

        public List<Object> getSavedLooks() {
            return savedLooks;
        }
    }

    public static class CustomerInfo {
        long id;
        User user;

        public long getId() {
            return id;
        }

        public User getUser() {
            return user;
        }

        public long getUserId() {
            return user != null ? user.id : -1L;
        }
    }

    public static class Stats {
        long count;
        long scoreSum;

        public long getCount() {
            return count;
        }

        public long getScoreSum() {
            return scoreSum;
        }
    }

    public static class GiftInfo {
        long id;
        long amount;
        String type;
        String onValue;
        String imageUrl;
        String title;
        String description;

        public long getId() {
            return id;
        }

        public long getAmount() {
            return amount;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getOnValue() {
            return onValue;
        }
    }

    public static class GiftGroup {
        long groupId;
        GiftInfo info;

        public long getGroupId() {
            return groupId;
        }

        public GiftInfo getInfo() {
            return info;
        }
    }

    public static class GiftDetail {
        long id;
        GiftInfo info;
        boolean claimed;

        public long getId() {
            return id;
        }

        public GiftInfo getInfo() {
            return info;
        }

        public boolean isClaimed() {
            return claimed;
        }
    }

    public static PromisedTask<?, ?, Result<Stats>> getUserStats(long userId) {
        return OfflineTask.failed("DoNetworkUser.getUserStats");
    }

    public static PromisedTask<?, ?, Result<List<BAInfo>>> listCalledBAs(long userId, int limit, String next, boolean skipCache) {
        return OfflineTask.failed("DoNetworkUser.listCalledBAs");
    }

    public static PromisedTask<?, ?, Result<List<BAInfo>>> listCalledBA(Long userId, int limit, String next, boolean skipCache) {
        return OfflineTask.failed("DoNetworkUser.listCalledBA");
    }

    public static PromisedTask<?, ?, Result<List<GiftGroup>>> listGiftGroups() {
        return OfflineTask.failed("DoNetworkUser.listGiftGroups");
    }

    public static PromisedTask<?, ?, Result<List<GiftDetail>>> listGiftDetails(long groupId, long userId) {
        return OfflineTask.failed("DoNetworkUser.listGiftDetails");
    }

    public static PromisedTask<?, ?, Result<Void>> claimGift(String token, long giftId) {
        return OfflineTask.failed("DoNetworkUser.claimGift");
    }

    public static PromisedTask<?, ?, Result> getCustomerReviews(String token) {
        return OfflineTask.failed("DoNetworkUser.getCustomerReviews");
    }
}
