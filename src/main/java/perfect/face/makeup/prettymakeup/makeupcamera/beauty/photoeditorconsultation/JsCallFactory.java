/*
 * Builds JsBridge commands that call named JavaScript functions in the consultation web page. Each
 * factory pairs a function name with its arguments in a JsCall, and toScript turns that pair into
 * a javascript: URL string of the form name(arg,arg). JsArguments renders Boolean and Integer
 * values as literals. Every other value goes through String.valueOf and becomes a single-quoted
 * string in which quote, backslash, line-terminator and a few other characters are written as
 * backslash-u escapes, so no value can close the quote or break the line.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public final class JsCallFactory {
    /**
     * Produces the same showQRCode call shape as showQRCodeAlt and createShowQrCodeCall: two
     * quoted string arguments.
     */
    public static JsBridge.Command showQRCode(String qrCode, String warningText) {
        return new JsCall("showQRCode", new JsArguments(qrCode, warningText));
    }

    public static JsBridge.Command setSomeThing(String message, String url) {
        return new JsCall("setSomeThing", new JsArguments(message, url));
    }

    public static JsBridge.Command setImage(String imageBase64, String filePathToShowTime) {
        return new JsCall("setImage", new JsArguments(imageBase64, filePathToShowTime));
    }

    public static JsBridge.Command setAllCollage(String collageBase64, String mediaPath) {
        return new JsCall("setAllCollage", new JsArguments(collageBase64, mediaPath));
    }

    public static JsBridge.Command setAllCollageOnline(String qrCodeBase64, String mediaPath) {
        return new JsCall("setAllCollageOnline", new JsArguments(qrCodeBase64, mediaPath));
    }

    public static JsBridge.Command setAllCollageOnlineFailure() {
        // No arguments give an empty argument list, so the script is
        // javascript:setAllCollageOnlineFailure().
        return new JsCall("setAllCollageOnlineFailure", new JsArguments());
    }

    public static JsBridge.Command showQRCodeAlt(String qrCode, String bannerInfo) {
        return new JsCall("showQRCode", new JsArguments(qrCode, bannerInfo));
    }

    public static JsBridge.Command stopGenerateQRCode(String warningText) {
        return new JsCall("stopGenerateQRCode", new JsArguments(warningText));
    }

    public static JsBridge.Command isEU(String countryCode, boolean generalPrivacy) {
        // The boolean goes in unquoted; for example, ("DE", true) gives
        // javascript:isEU('DE',true).
        return new JsCall("isEU", new JsArguments(countryCode, generalPrivacy));
    }

    public static JsBridge.Command showFreeDialog(String isShowFirst) {
        return new JsCall("showFreeDialog", new JsArguments(isShowFirst));
    }

    public static JsBridge.Command setIbonQRCode(String ibonQRCode, String ibonPinCode) {
        return new JsCall("setIbonQRCode", new JsArguments(ibonQRCode, ibonPinCode));
    }

    public static JsBridge.Command closeDialog() {
        return new JsCall("closeDialog", new JsArguments());
    }

    public static JsBridge.Command setLookDetail(String imageBase64) {
        return new JsCall("setLookDetail", new JsArguments(imageBase64));
    }

    public static JsBridge.Command setLookDetailOnline(String imageBase64) {
        return new JsCall("setLookDetailOnline", new JsArguments(imageBase64));
    }

    public static JsBridge.Command setLookDetailOnlineFailure() {
        return new JsCall("setLookDetailOnlineFailure", new JsArguments());
    }

    public static JsBridge.Command setProductInfo(String pid, int index) {
        // The index is an Integer literal: ("p1", 2) gives javascript:setProductInfo('p1',2).
        return new JsCall("setProductInfo", new JsArguments(pid, index));
    }

    public static JsBridge.Command setAIRecommendSetting(String menu, String tutorId, String storeId, String brandId, String analysisData, int index) {
        // Five quoted strings come first, then the unquoted index, in this order.
        return new JsCall("setAIRecommendSetting", new JsArguments(menu, tutorId, storeId, brandId, analysisData, index));
    }

    public static JsBridge.Command showWebPageQRCode(String pid, String itemGuid, String targetApp, int index) {
        // Three quoted strings and an unquoted index; ("p","g","a",1) gives
        // javascript:showWebPageQRCode('p','g','a',1).
        return new JsCall("showWebPageQRCode", new JsArguments(pid, itemGuid, targetApp, index));
    }

    public static JsBridge.Command returnToQRCode() {
        return new JsCall("returnToQRCode", new JsArguments());
    }

    public static JsBridge.Command setEventPrefix(String prefix) {
        return new JsCall("setEventPrefix", new JsArguments(prefix));
    }

    public static JsBridge.Command setEnv(String env) {
        return new JsCall("setEnv", new JsArguments(env));
    }

    public static JsBridge.Command showPRpageBtn(String url) {
        return new JsCall("showPRpageBtn", new JsArguments(url));
    }

    public static JsBridge.Command setVirtualTryOnType(String virtualTryOnType) {
        return new JsCall("setVirtualTryOnType", new JsArguments(virtualTryOnType));
    }

    public static JsBridge.Command eventPrefix(String prefix) {
        return setEventPrefix(prefix);
    }

    /** Hands the image to the page element of the target id. */
    public static JsBridge.Command attachImage(String image, String targetId) {
        return new JsCall("attachImage", new JsArguments(image, targetId));
    }

    /** Tells the page element of the target id where the collage was uploaded. */
    public static JsBridge.Command uploadCollageResult(String url, String targetId) {
        return new JsCall("uploadCollageResult", new JsArguments(url, targetId));
    }

    /** Tells the page element of the target id that its request failed. */
    public static JsBridge.Command callbackFailure(String targetId) {
        return new JsCall("callbackFailure", new JsArguments(targetId));
    }

    public static JsBridge.Command setLookDetailWithJson(String json) {
        return new JsCall("setLookDetailWithJson", new JsArguments(json));
    }

    public static JsBridge.Command setLookDetailWithJsonOnline(String json) {
        return new JsCall("setLookDetailWithJsonOnline", new JsArguments(json));
    }

    /** Shows the QR code of the address in the page element of the target id. */
    public static JsBridge.Command createShowQrCodeCall(String qrCodeUrl, String targetId) {
        return new JsCall("showQRCode", new JsArguments(qrCodeUrl, targetId));
    }

    /** Shows the consultant's name in the page element of the target id. */
    public static JsBridge.Command createSetConsultantCall(String targetId, String consultantName) {
        return new JsCall("setConsultant", new JsArguments(targetId, consultantName));
    }

    /**
     * Holds the ordered argument values of one call; their order here is their order in the
     * script.
     */
    public static class JsArguments {
        private final List<Object> values;

        public JsArguments(Object... values) {
            // ImmutableList.copyOf copies the array and throws NullPointerException on a null
            // element, so a null argument fails here rather than rendering as 'null'.
            this.values = ImmutableList.copyOf(values);
        }

        private String toArgumentString() {
            // Lists.transform gives a lazy view, so each value is formatted only when the join
            // below iterates it.
            List<String> argumentList = Lists.transform(this.values, new Function<Object, String>() {
                @Override
                public String apply(Object argument) {
                    return formatArgument(argument);
                }

                // Booleans and integers are passed as literals, everything else as a quoted string
                public String formatArgument(Object argument) {
                    // Only Boolean and Integer become literals; a Long, Double or other number
                    // falls to the quoted branch, so 5L renders as '5'.
                    if (argument instanceof Boolean) {
                        return String.valueOf((boolean) (Boolean) argument);
                    } else if (argument instanceof Integer) {
                        return String.valueOf((int) (Integer) argument);
                    } else {
                        return "'" + escapeScriptString(String.valueOf(argument)) + "'";
                    }
                }
            });
            // Joins with commas and no spaces; an empty list yields an empty string.
            return Joiner.on(",").join(argumentList);
        }

        /**
         * Walks the string one char at a time and copies each char, except the listed ones, which
         * become a backslash-u escape with four lowercase hex digits.
         */
        private static String escapeScriptString(String value) {
            StringBuilder builder = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                        || c == '&' || c == 0x7f || c == 0x2028 || c == 0x2029) {
                    builder.append(String.format("\\u%04x", (int) c));
                } else {
                    builder.append(c);
                }
            }
            return builder.toString();
        }
    }

    /**
     * Pairs a function name with its arguments and never changes them; both are required, so a
     * null fails at construction.
     */
    private static final class JsCall implements JsBridge.Command {
        private final String functionName;
        private final JsArguments arguments;

        private JsCall(String functionName, JsArguments arguments) {
            this.functionName = Objects.requireNonNull(functionName);
            this.arguments = Objects.requireNonNull(arguments);
        }

        @Override
        public String toScript() {
            // Builds the text anew on every call, for example javascript:setEnv('x').
            return "javascript:" + this.functionName + "(" + this.arguments.toArgumentString() + ")";
        }
    }
}
