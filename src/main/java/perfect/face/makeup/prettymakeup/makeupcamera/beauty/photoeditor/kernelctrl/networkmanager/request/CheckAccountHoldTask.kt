/*
 * Produces a short-lived RS256-signed JWT that carries the current subscription's identifiers for
 * an account-hold check. buildToken reads the stored subscription and order id from IAPPrefHelper,
 * then signs with the key that loadPrivateKey decodes from a string resource. AccountHoldStatus is
 * the Gson model for the reply's code.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.android.vending.billing.util.Base64DecoderException
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.BillingKeyCodec
import com.perfectcorp.model.Model
import com.pf.common.utility.ResourceUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.HashMap
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPPrefHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapPurchaseHelper

object CheckAccountHoldTask {

    /**
     * Every parameter has a default, so a no-argument construction leaves code at 300.
     */
    data class AccountHoldStatus(
        @SerializedName("code") private val code: Int = 300
    ) : Model()

    /**
     * Builds a signed JWT describing the current subscription, valid for five minutes.
     */
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun buildToken(): String {
        val now = Calendar.getInstance()
        /**
         * The expiry is five minutes after the call: a call at 10:00 gives an exp of 10:05. The
         * iat, taken separately below, is the call time itself.
         */
        now.add(Calendar.MINUTE, 5)

        /**
         * Throws NullPointerException when no subscription is stored, so a token can only be built
         * while one exists.
         */
        val subscription = IAPPrefHelper.currentSubscription()!!

        val claims = HashMap<String, Any>()
        claims["packageName"] = "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor"
        claims["subscriptionId"] = subscription.subscriptionId
        claims["token"] = subscription.token
        /**
         * When no order id is stored, the orderId claim is left out entirely rather than sent as
         * null.
         */
        if (IAPPrefHelper.getSubscribeOrderId() != null) {
            claims["orderId"] = IAPPrefHelper.getSubscribeOrderId()
        }

        //private key
        return Jwts.builder().setIssuer("ymk").setAudience("examplevendor").setSubject("iap_account_hold")
                .setIssuedAt(Calendar.getInstance().time).setExpiration(now.time).addClaims(claims)
                .signWith(SignatureAlgorithm.RS256, loadPrivateKey()).compact()
    }

    /** The purchase token billing handed last, "" when none. */
    fun getPurchaseToken(): String = IapPurchaseHelper.getPurchaseToken()

    /**
     * Decodes the bundled RSA private key used to sign the token.
     */
    @Throws(Base64DecoderException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun loadPrivateKey(): Key {
        // The resource string first goes through BillingKeyCodec with its KEY, then is
        // Base64-decoded into PKCS#8 bytes. Malformed input surfaces as one of the declared
        // exceptions.
        val bytes = Base64.decode(BillingKeyCodec.decode(ResourceUtils.getString(R.string.iap_account_hold), BillingKeyCodec.KEY))
        val factory = KeyFactory.getInstance("RSA")
        return factory.generatePrivate(PKCS8EncodedKeySpec(bytes))
    }

}
