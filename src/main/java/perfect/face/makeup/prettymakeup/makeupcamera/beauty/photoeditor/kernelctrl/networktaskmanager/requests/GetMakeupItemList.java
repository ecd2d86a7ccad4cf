/*
 * Builds a paged request for the makeup looks in one category and the converter that parses its
 * reply into a MakeupItemListResponse. The request builder defers URL assembly to get(), so the
 * common parameters and country are read at send time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public class GetMakeupItemList
{
    /**
     * name is the value sent as the order parameter.
     */
    public enum Order
    {
        TOP("TOP"),
        NEW("NEW");
        final String name;

        Order(String name) {
            this.name = name;
        }
    };

    /**
     * categoryId, index and count are sent as decimal strings under categoryId, sindex and count;
     * for example, index 20 and count 10 send "20" and "10". type is always Look. order must be
     * non-null.
     */
    static RequestBuilder createMakeupItemListRequest(final long categoryId, final int index, final int count, final Order order)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {

                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupItemListUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                urlBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
                urlBuilder.addParam("categoryId", String.valueOf(categoryId));
                urlBuilder.addParam("sindex", String.valueOf(index));
                urlBuilder.addParam("count", String.valueOf(count));
                urlBuilder.addParam("order", order.name);
                CommonParams.addCountry(urlBuilder, "country");
                urlBuilder.addParam("type", "Look");
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<MakeupItemListResponse> makeupItemListConverter()
    {
        return new ResponseConverter() {
            @Override
            public Object convert(String s) {
                // Any constructor failure is rethrown as a runtime exception.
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
