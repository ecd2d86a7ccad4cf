/*
 * Parses a get-skus JSON reply into SkuRecord objects, each paired with SkuMetadata built for a
 * given country. The base class parses the JSON and status first. The constructor then fills skus,
 * which getSkus and getSkuMetadata expose.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus;

import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRecord;

public class GetSkusResponse extends BaseResponse2
{
    private final Collection<SkuRecord> skus;

    /**
     * A non-OK status gives an empty immutable list. On OK, a missing skus array throws
     * JSONException, and any entry that fails to parse is logged and skipped; for example, 5
     * entries with 1 bad give 4 records.
     */
    GetSkusResponse(final String json, String country) throws IOException, JSONException
    {
        super(json);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            skus = Collections.emptyList();
        }
        else {
            JSONArray responseSkus = this.json.getJSONArray("skus");
            int responseSkuLength = responseSkus.length();
            skus = new ArrayList<>(responseSkuLength);
            for (int i = 0; i < responseSkuLength; ++ i){
                    try {
                        JSONObject skuJson = responseSkus.getJSONObject(i);
                        SkuMetadata metadata = new SkuMetadata(skuJson, country);
                        skus.add(new SkuRecord(skuJson, metadata));
                    }
                    catch (Throwable e) {
                        Log.error("GetSkusResponse", "", e);
                    }
            }
        }
    }

    public Collection<SkuMetadata> getSkuMetadata()
    {
        // Returns a live view that reads each record's metadata on access rather than copying it.
        return Collections2.transform(skus, SkuRecord::getMetadata);
    }

    public Collection<SkuRecord> getSkus()
    {
        return skus;
    }
}
