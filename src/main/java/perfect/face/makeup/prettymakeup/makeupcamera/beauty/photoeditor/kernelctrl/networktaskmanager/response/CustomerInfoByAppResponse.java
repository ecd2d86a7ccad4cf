/*
 * Parses a customer list into SkuEntry objects kept in a HashSet. The constructor parses through
 * BaseResponse2 and calls parseCustomers only on an OK status. parseCustomers is public and
 * static, so it can read the same layout from any JSONObject.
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuEntry;

public class CustomerInfoByAppResponse extends BaseResponse2 {
    /**
     * A HashSet, so SkuEntry entries that compare equal collapse into one.
     */
    private final Collection<SkuEntry> customers = new HashSet<>();

    public CustomerInfoByAppResponse(final String rspStr) throws IOException, JSONException {
        super(rspStr);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        // A non-OK status leaves customers empty.
        customers.addAll(parseCustomers(json));
    }

    /**
     * Reads customerList in order. A JSONException, such as a missing customerList or a missing
     * field in an entry, is logged and ends the loop. The entries added before it are still
     * returned. For example, if the third entry lacks customerId, the first two are kept.
     */
    public static Collection<SkuEntry> parseCustomers(final JSONObject json) {

        final Collection<SkuEntry> customers = new HashSet<>();
        try {
            final JSONArray jArray = json.getJSONArray("customerList");
            for (int i = 0; i < jArray.length(); i++) {
                // A non-object element throws ClassCastException, which the catch below does not
                // handle.
                final JSONObject jObj = (JSONObject) jArray.get(i);

                // The server's imageURL becomes the label, and lastModified becomes the sort
                // order.
                customers.add(new SkuEntry.Builder()
                        .setItemId(jObj.getLong("customerId"))
                        .setLabel(jObj.getString("imageURL"))
                        .setSortOrder(jObj.getLong("lastModified"))
                        .build());
            }
        } catch (final JSONException e) {
            Log.e("GetCustomerInfoByAppResponse", "parse exception", e);
        }
        return customers;
    }

    public Collection<SkuEntry> getCustomers() {
        return customers;
    }

}
