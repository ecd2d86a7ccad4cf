// Stand-in for the social (beauty circle) SDK NetworkUser (not rebuilt): the user and skin-care requests of the service; with no server each fails.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.UserSetting;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;

public final class NetworkUser {
    private NetworkUser() {
    }

    public static PromisedTask<?, ?, UserInfo> queryUserInfo(long userId, Long currentUserId, String token) {
        return OfflineTask.failed("NetworkUser.queryUserInfo");
    }

    public static PromisedTask<?, ?, UserInfo> fetchUser(long userId, Long currentUserId, String token) {
        return OfflineTask.failed("NetworkUser.fetchUser");
    }

    public static PromisedTask<?, ?, UserInfo> userInfo(long userId, Long currentUserId, String token) {
        return OfflineTask.failed("NetworkUser.userInfo");
    }

    public static ListenableFuture<UserSetting> getUserSetting(Long userId) {
        return Futures.immediateFailedFuture(new IOException("NetworkUser.getUserSetting: no server is connected"));
    }

    public static PromisedTask<?, ?, Void> updateSetting(String token, Boolean messageNotFollowed, Boolean autoFollow) {
        return OfflineTask.failed("NetworkUser.updateSetting");
    }

    /** Asks the server about the user's subscription; with no server this fails, so nothing counts as bought. */
    public static PromisedTask<?, ?, NetworkCommon.ResultList<UserInfo.CheckIAPInfo>> checkIAP(String token) {
        return OfflineTask.failed("NetworkUser.checkIAP");
    }

    public static PromisedTask<?, ?, Void> updateIAP(String token, String type, String purchaseToken) {
        return OfflineTask.failed("NetworkUser.updateIAP");
    }

    public static PromisedTask<?, ?, Void> deleteData(String token, String type, String recordId) {
        return OfflineTask.failed("NetworkUser.deleteData");
    }

    public static PromisedTask<?, ?, Void> deleteRecord(String token, String type, String recordId) {
        return OfflineTask.failed("NetworkUser.deleteRecord");
    }

    /** Asks for products for an acne result; answers the products' JSON. */
    public static PromisedTask<?, ?, String> getAcneProducts(String token, Object geaGrade, Object pimpleCount,
                                                               Object blackheadCount, boolean refresh, Object doctorAnswer,
                                                               Object tightAnswer, String language, Object extra1,
                                                               Object extra2, String countryCode) {
        return OfflineTask.failed("NetworkUser.getAcneProducts");
    }

    /** Asks for products for a skin-care record; answers the products' JSON. */
    public static PromisedTask<?, ?, String> querySkinCareProducts(String token, Object geaGrade, Object acneTypes,
                                                                     Object acneAreas, boolean refresh, Object doctorAnswer,
                                                                     Object tightAnswer, String countryCode, Object extra1,
                                                                     Object extra2, String appVersion) {
        return OfflineTask.failed("NetworkUser.querySkinCareProducts");
    }
}
