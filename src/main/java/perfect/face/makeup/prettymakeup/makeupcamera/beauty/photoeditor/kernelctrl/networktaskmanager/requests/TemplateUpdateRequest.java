/*
 * Checks the server-side item settings, updates the locally stored settings and starts the collage
 * template download. checkAndUpdateConfig runs the request on the io scheduler and maps the result
 * to true only when the html pack URL changed. In that case it resets quick-launch defaults and
 * stores the new URL and collage list. loadCollageTemplates downloads templates for the collage
 * list held in PreferenceHelper.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Function;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;

public class TemplateUpdateRequest {
    public static io.reactivex.Single<Boolean> checkAndUpdateConfig() {
        return RequestBuilderHelper.c()
                .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .map(new Function<Object, Boolean>() {
                    @Override
                    public Boolean apply(Object result) throws Exception {
                        // The result is cast to ItemSettingResponse, so a different result type
                        // ends the Single with a ClassCastException.
                        return applySettings((ItemSettingResponse) result);
                    }

                    public Boolean applySettings(ItemSettingResponse configSetting) throws Exception {

                        //Check if htmlPackUrl the same as previous use. If the same, don't apply settings
                        if (!PreferenceHelper.getHtmlPackUrl().equals(configSetting.getHtmlPackUrl())) {
                            QuickLaunchPreferenceHelper.QuickLaunchDefaults.reset();

                            // The URL is stored together with the collages, so a later run with
                            // the same URL returns false and keeps the saved list.
                            PreferenceHelper.setHtmlPackUrl(configSetting.getHtmlPackUrl());
                            PreferenceHelper.setCollages(configSetting.getCollages());
                            return true;
                        }
                        return false;
                    }
                });
    }

    public static io.reactivex.Single<List<File>> loadCollageTemplates() {
        return CollageTemplateRequest.downloadTemplates(
                SkuInfo3.DEFAULT.getOrder(),
                "",
                "", null, PreferenceHelper.getCollages());
    }

}
