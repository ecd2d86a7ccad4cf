/*
 * Builds the request that fetches makeup items for a set of guids and the converter that turns its
 * reply into a MakeupItemListResponse. The create method captures its flags and defers URL
 * assembly to get(). At that point it picks the endpoint and version parameters and adds language,
 * content version and country.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class GetMakeupItemByGuids
{
    /**
     * key is the value sent as the relations parameter. NONE sends an empty string rather than
     * leaving the parameter out.
     */
    public enum Relation
    {
        SHOP_THE_LOOK("shopTheLook"),
        NONE("");

        public final String key;

        Relation(String key) {
            this.key = key;
        }
    };

    /**
     * useCollectionApi selects the endpoint URL, and makeupCollection selects the
     * MAKEUP_COLLECTION or DEFAULT version parameters. mainBody is sent as "true" or "false".
     * relation must be non-null because its key is read directly.
     */
    static RequestBuilder createMakeupItemByGuidsRequest(final Collection<String> guids, final boolean mainBody, final Relation relation, final boolean useCollectionApi, final boolean makeupCollection)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupItemByGuidsUrl(useCollectionApi));
                YMKNetworkAPI.addVersionParams(urlBuilder, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
                urlBuilder.addParam("guids", IdListUtils.join(guids));
                urlBuilder.addParam("lang", Value.getLanguage());
                urlBuilder.addParam("contentVer", String.valueOf(TemplateUtils.VERSION));
                urlBuilder.addParam("mainBody", String.valueOf(mainBody));
                urlBuilder.addParam("relations", relation.key);
                CommonParams.addCountry(urlBuilder, "country");
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<MakeupItemListResponse> makeupItemByGuidsConverter()
    {
        return new ResponseConverter() {
            @Override
            public MakeupItemListResponse convert(String s) {
                // A constructor failure of any kind is rethrown as a runtime exception, so
                // convert() declares none.
                try {
                    return new MakeupItemListResponse(s);
                }
                catch (Throwable t) {
                    throw Objects.requireNonNull(ExceptionUtils.toRuntimeException(t));
                }
            }
        };
    }
}
