/*
 * Parses a customer list into SkuLogoKey pairs of a customer ID and an icon URL, kept in a
 * HashSet. The string constructor parses through BaseResponse2 and fills the set only on an OK
 * status. empty() builds one with no customers and without parsing anything.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuLogoKey;

public class CustomerInfoResponse extends BaseResponse2 {
    private final Collection<SkuLogoKey> customers = new HashSet<>();

    /**
     * Used only by empty(); customers stays an empty set.
     */
    private CustomerInfoResponse() {
    }

    public CustomerInfoResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        // A non-OK status leaves customers empty.
        customers.addAll(parseCustomers(json));
    }

    /**
     * Reads the result array in order. A JSONException, such as a missing result array or an entry
     * without customerId or iconURL, is logged and ends the loop. The pairs added before it are
     * still returned.
     */
    private static Collection<SkuLogoKey> parseCustomers(final JSONObject json) {

        final Collection<SkuLogoKey> customers = new HashSet<>();
        try {
            final JSONArray jArray = json.getJSONArray("result");
            for (int i = 0; i < jArray.length(); i++) {
                // A non-object element throws ClassCastException, which the catch below does not
                // handle.
                final JSONObject jObj = (JSONObject) jArray.get(i);

                customers.add(new SkuLogoKey(
                        jObj.getString("customerId"),
                        jObj.getString("iconURL")));
            }
        } catch (final JSONException e) {
            Log.e("GetCustomerInfoResponse", "parse exception", e);
        }
        return customers;
    }

    public Collection<SkuLogoKey> getCustomers() {
        return customers;
    }

    public static CustomerInfoResponse empty() {
        return new CustomerInfoResponse();
    }
}
