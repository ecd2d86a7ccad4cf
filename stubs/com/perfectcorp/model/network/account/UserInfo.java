// Stand-in for the vendor service SDK UserInfo (not rebuilt): the account's user, as plain data.
package com.perfectcorp.model.network.account;

import android.net.Uri;

import com.perfectcorp.model.Model;

import java.util.Date;

public class UserInfo extends Model {
    /** The user's coins. */
    public static class Credit extends Model {
        public String credit;
        public String timeLimitCoin;
    }

    /** The server's record of the user's subscription. */
    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }

    public long id;
    public String displayName;
    public String uniqueId;
    public String region;
    public Uri avatarUrl;
    public Date birthDay;
    public Credit credit;
}
