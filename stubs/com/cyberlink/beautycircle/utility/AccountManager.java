// Stand-in for the social (beauty circle) SDK AccountManager (not rebuilt): nobody is signed in unless a caller sets an account.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.util.Log;

import com.perfectcorp.model.network.account.UserInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountManager {
    private static final String TAG = "AccountManager";

    public interface AccountListener {
        default void onSuccess() {
        }

        default void onLoginSuccess(String ticket) {
        }

        default void onAccountChanged(UserInfo userInfo) {
        }

        default void onFail(int code) {
        }

        /** The user closed the sign-in page. */
        default void onLoginCancel() {
        }

        /** The sign-in failed. */
        default void onLoginFail() {
        }
    }

    public interface AccountTokenCallback {
        default void onAccountToken(String accountToken) {
        }

        default void onSuccess(String accountToken) {
        }

        default void onError() {
        }

        default void onCancel() {
        }

        default void onAccountTokenFailed() {
        }

        default void onAccountTokenCancelled() {
        }
    }

    public interface AccountInfoChangeListener {
        void onAccountInfoChanged(UserInfo userInfo);
    }

    public interface AccountInfoListener {
        void onAccountInfoChanged(UserInfo userInfo);
    }

    public interface LoginCallback {
        default void onSuccess(String ticket) {
        }

        default void onFail() {
        }

        default void onCancel() {
        }
    }

    public interface AccountInfoCallback {
        default void onSuccess() {
        }

        default void onFailure(int errorCode) {
        }
    }

    public static final class LoginOptions {
        final Activity activity;
        final AccountListener listener;
        final String title;
        final String description;

        LoginOptions(Builder builder) {
            activity = builder.activity;
            listener = builder.listener;
            title = builder.title;
            description = builder.description;
        }

        public static final class Builder {
            private final Activity activity;
            private final AccountListener listener;
            private String title;
            private String description;

            public Builder(Activity activity, AccountListener listener) {
                this.activity = activity;
                this.listener = listener;
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public LoginOptions build() {
                return new LoginOptions(this);
            }
        }
    }

    /** The pending update that {@link #setAccountInfo} hands back; {@link #execute()} applies it. */
    public static final class AccountInfoTask {
        private final String token;
        private final UserInfo info;
        private final AccountInfoCallback callback;

        AccountInfoTask(String token, UserInfo info, AccountInfoCallback callback) {
            this.token = token;
            this.info = info;
            this.callback = callback;
        }

        public void execute() {
            if (token == null || info == null) {
                if (callback != null) {
                    callback.onFailure(NO_ACCOUNT);
                }
                return;
            }
            signIn(token, info);
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /** Error code handed to callbacks when there is no account to act on. */
    private static final int NO_ACCOUNT = -1;

    private static final CopyOnWriteArrayList<AccountInfoChangeListener> CHANGE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AccountInfoListener> INFO_LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AccountListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile String accountToken;
    private static volatile UserInfo accountInfo;
    private static volatile String locale;

    private AccountManager() {
    }

    private static synchronized void signIn(String token, UserInfo info) {
        accountToken = token;
        accountInfo = info;
        dispatchAccountInfo();
        for (AccountListener l : LISTENERS) {
            l.onAccountChanged(info);
            l.onSuccess();
        }
    }

    // ---- the signed-in account (none unless a caller set one) ----

    public static String getAccountToken() {
        return accountToken;
    }

    public static String getAccessToken() {
        return accountToken;
    }

    public static String getToken() {
        return accountToken;
    }

    public static String getDoNetworkToken() {
        return accountToken;
    }

    public static String getAccountKey() {
        return accountToken;
    }

    public static UserInfo getAccountInfo() {
        return accountInfo;
    }

    public static UserInfo getAccount() {
        return accountInfo;
    }

    public static UserInfo getUserInfo() {
        return accountInfo;
    }

    public static UserInfo getCurrentUserInfo() {
        return accountInfo;
    }

    public static UserInfo getCurrentUser() {
        return accountInfo;
    }

    public static Long getUserId() {
        UserInfo info = accountInfo;
        return info != null ? info.id : null;
    }

    public static String getAccountId() {
        UserInfo info = accountInfo;
        return info != null ? String.valueOf(info.id) : null;
    }

    public static String getAccountName() {
        UserInfo info = accountInfo;
        return info != null ? info.displayName : null;
    }

    /** A key for per-user storage: the given key, suffixed with the user's id when someone is signed in. */
    public static String getUserKey(String key) {
        Long id = getUserId();
        return id != null ? key + "_" + id : key;
    }

    /** The signed-in user's age in whole years at the given date, or 0 when unknown. */
    public static int getAge(Date now) {
        UserInfo info = accountInfo;
        if (info == null || info.birthDay == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(info.birthDay);
        Calendar at = Calendar.getInstance();
        at.setTime(now);
        int age = at.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (at.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(age, 0);
    }

    public static int getUserAge(Date now) {
        return getAge(now);
    }

    /** The service keeps the skin diary; nothing is recorded here. */
    public static int getDiaryDayCount(Date date) {
        return 0;
    }

    // ---- locale and country ----

    public static String getLocale() {
        return locale != null ? locale : Locale.getDefault().getCountry();
    }

    public static void setLocale(String countryCode) {
        locale = countryCode;
    }

    public static void setAppLocale(String countryCode) {
        locale = countryCode;
    }

    public static String getCountryCode() {
        return getLocale();
    }

    public static String getAppCountry() {
        return getLocale();
    }

    public static boolean isWeChatLoginEnabled() {
        return false;
    }

    // ---- updates of the signed-in account ----

    public static AccountInfoTask setAccountInfo(String token, UserInfo info, AccountInfoCallback callback, boolean refresh) {
        return new AccountInfoTask(token, info, callback);
    }

    /** Replaces the user info of the account the token belongs to; without that account nothing changes. */
    public static void setUserInfo(String token, UserInfo info, boolean refresh) {
        synchronized (AccountManager.class) {
            if (token == null || !token.equals(accountToken) || info == null) {
                Log.d(TAG, "setUserInfo: no such signed-in account");
                return;
            }
            accountInfo = info;
        }
        dispatchAccountInfo();
    }

    public static void updateUserInfo(String token, UserInfo info, boolean refresh) {
        setUserInfo(token, info, refresh);
    }

    public static void saveUserInfo(String token, UserInfo info, boolean refresh) {
        setUserInfo(token, info, refresh);
    }

    public static void dispatchAccountInfo() {
        UserInfo info = accountInfo;
        for (AccountInfoChangeListener l : CHANGE_LISTENERS) {
            l.onAccountInfoChanged(info);
        }
        for (AccountInfoListener l : INFO_LISTENERS) {
            l.onAccountInfoChanged(info);
        }
    }

    // ---- sign-in requests: there is no sign-in service, so a request is answered at once ----

    public static void requestAccountToken(Activity activity, AccountTokenCallback callback) {
        requestAccountToken(activity, null, callback);
    }

    public static void requestAccountToken(Activity activity, String title, AccountTokenCallback callback) {
        String token = accountToken;
        if (token != null) {
            callback.onAccountToken(token);
            callback.onSuccess(token);
        } else {
            Log.d(TAG, "requestAccountToken: no sign-in service");
            callback.onError();
            callback.onAccountTokenFailed();
        }
    }

    public static void getAccountToken(Activity activity, String title, AccountTokenCallback callback) {
        requestAccountToken(activity, title, callback);
    }

    public static void requestLogin(LoginOptions options) {
        String token = accountToken;
        if (options.listener == null) {
            return;
        }
        if (token != null) {
            options.listener.onLoginSuccess(token);
            options.listener.onSuccess();
        } else {
            Log.d(TAG, "requestLogin: no sign-in service");
            options.listener.onFail(NO_ACCOUNT);
        }
    }

    public static void requestLogin(Activity activity, String title, LoginCallback callback) {
        String token = accountToken;
        if (token != null) {
            callback.onSuccess(token);
        } else {
            Log.d(TAG, "requestLogin: no sign-in service");
            callback.onFail();
        }
    }

    // ---- listeners ----

    public static void addAccountInfoChangeListener(AccountInfoChangeListener listener) {
        CHANGE_LISTENERS.addIfAbsent(listener);
    }

    public static void removeAccountInfoChangeListener(AccountInfoChangeListener listener) {
        CHANGE_LISTENERS.remove(listener);
    }

    public static void addAccountInfoListener(AccountInfoListener listener) {
        INFO_LISTENERS.addIfAbsent(listener);
    }

    public static void removeAccountInfoListener(AccountInfoListener listener) {
        INFO_LISTENERS.remove(listener);
    }

    public static void addListener(AccountListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeListener(AccountListener listener) {
        LISTENERS.remove(listener);
    }

    public static void addAccountListener(AccountListener listener) {
        addListener(listener);
    }

    public static void removeAccountListener(AccountListener listener) {
        removeListener(listener);
    }
}
