/*
 * Works out whether the signed-in account has a pro subscription and reports purchases back to the
 * server. fetchIapState is the entry point: with no account token it clears the pro flag and
 * yields false. Otherwise it reads a cached flag unless forced or stale, or calls checkIAP and
 * parses the reply. registerAccountListener makes every account change start a forced fetch. One
 * kept Disposable keeps these fetches from overlapping, and each one that succeeds ends by sending
 * the stored subscription state through updateIap.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils
import com.cyberlink.beautycircle.model.network.NetworkUser
import com.cyberlink.beautycircle.utility.AccountManager
import com.perfectcorp.model.network.account.UserInfo
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networkmanager.request.CheckAccountHoldTask
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPPrefHelper

object FunctionAction {
    /**
     * Holds the forced fetch started by subscribeIfSigned; while it is not disposed, new account
     * changes start nothing.
     */
    private var disposable: Disposable? = null
    private var accountListener: AccountManager.AccountListener? = null

    fun registerAccountListener() {
        // The listener is built once, so later calls pass the same object to addAccountListener.
        if (accountListener == null) {
            accountListener = object : AccountManager.AccountListener {
                override fun onAccountChanged(profileInfo: UserInfo?) {
                    subscribeIfSigned()
                }
            }
        }
        AccountManager.addAccountListener(accountListener)
    }

    fun fetchIapState(bForce: Boolean): Single<Boolean> =
        Single.just(isBCSign())
            .flatMap { isBcSign ->
                if (!isBcSign) {
                    Single.just(restoreFalse())
                } else {
                    checkIapState(bForce)
                }
            }.onErrorReturn {
                Log.debug(it)
                restoreFalse()
            }

    private fun checkIapState(bForce: Boolean): Single<Boolean> {

        // The cache is used only when not forced, the saved user id matches the current one and
        // the last check is under a day old.
        if (!bForce && !shouldRefresh()) {
            Log.debug("Check Iap by local cache, bForce:$bForce")
            return Single.just(IAPPrefHelper.isBcSubscribe())
        }

        Log.debug("Check Iap Start bForce:$bForce")
        return NetworkUser.checkIAP(AccountManager.getAccountToken())
            .toSingle()
            .map {
                Log.debug("Receive server response : $it ")
                it.results
            }.map {
                return@map parseBcResult(it)
            }
    }

    private fun shouldRefresh(): Boolean {
        Log.debug("is id change", IAPPrefHelper.getBcUserId() != AccountManager.getUserId(), " ; one day: ", IAPPrefHelper.isOverOneDay())
        return IAPPrefHelper.getBcUserId() != AccountManager.getUserId() || IAPPrefHelper.isOverOneDay()
    }

    // Only the first result decides the subscription state.
    private fun parseBcResult(checkIAPInfoList: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
        Log.debug("Server Response list size: $checkIAPInfoList")
        for (checkIAPInfo in checkIAPInfoList) {
            IAPInfo.getInstance().proSubscribed = checkIAPInfo.subscribed
            // The cache markers are written only when the result shows an account hold, an order
            // id or a product id; otherwise the next unforced check goes to the server again.
            if (checkIAPInfo.accountHold || !TextUtils.isEmpty(checkIAPInfo.orderId) || !TextUtils.isEmpty(checkIAPInfo.productId)) {
                IAPPrefHelper.updateLastCheckTime()
                IAPPrefHelper.setBcUserId(AccountManager.getUserId())
            }
            Log.debug("parseBcResult success.")
            return checkIAPInfo.subscribed
        }
        // An empty list yields false and leaves the pro flag unchanged.
        return false
    }

    private fun restoreFalse(): Boolean {
        Log.debug("Restore false")
        IAPInfo.getInstance().proSubscribed = false
        return false
    }

    @SuppressLint("CheckResult")
    private fun subscribeIfSigned() {
        Log.debug("isBCSign:" + isBCSign() + " , isSubscribe:" + IAPPrefHelper.isSubscribe())

        if (disposable != null && !disposable!!.isDisposed) {
            return
        }

        disposable = fetchIapState(true)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { isSubscribe -> updateIap(IAPPrefHelper.isSubscribe()) },
                { ex -> Log.debug(ex) })
    }

    fun updateIap(isSubscribe: Boolean) {
        // Nothing is sent without an account token or when not subscribed.
        if (!isBCSign() || !isSubscribe) return
        Log.debug("Update Iap Start AccountToken " + AccountManager.getAccountToken())
        NetworkUser.updateIAP(
            AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.getPurchaseToken()
        )
        IAPPrefHelper.setBcUserId(AccountManager.getUserId())
    }

    /**
     * Any non-null token counts as signed in, even an empty one.
     */
    fun isBCSign(): Boolean = AccountManager.getAccountToken() != null
}
