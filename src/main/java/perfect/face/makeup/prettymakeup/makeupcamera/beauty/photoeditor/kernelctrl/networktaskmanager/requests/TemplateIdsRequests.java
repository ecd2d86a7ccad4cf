/*
 * Builds the templates-by-ids request from a collection of string ids and hands the response text
 * to TemplateLoader.fetchTemplate, which turns it into a TemplateResult.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateLoader;

public final class TemplateIdsRequests
{
    static UrlProvider idsRequest(final Collection<String> ids)
    {
        // The ids are captured here and joined only when get() runs.
        return () -> buildIdsParams(ids);
    }

    private static UrlBuilder buildIdsParams(Collection ids)
    {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getTemplatesByIdsUrl());
        builder.addParameter("ids", IdListUtils.join(ids));
        return builder;
    }

    static ResponseConverter<TemplateLoader.TemplateResult> templateConverter()
    {
        // The method reference stands in for convert, so unlike the other converters, nothing here
        // wraps errors thrown by fetchTemplate.
        return TemplateLoader::fetchTemplate;
    }

}
