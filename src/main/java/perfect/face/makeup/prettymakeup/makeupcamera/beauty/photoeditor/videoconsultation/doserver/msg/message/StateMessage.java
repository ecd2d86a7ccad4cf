/*
 * Snapshot of the camera's makeup state exchanged over the socket. createResponse answers a
 * request, and for an ENTER action fills the reply from MakeupCameraManager: a look guid when a
 * live look is active, otherwise one SkuMakeup per applied beauty mode, plus any skin-care
 * product. applyState goes the other way, pushing a received look or makeup list, and a skin-care
 * product, into MakeupCameraManager and LiveMakeupData.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message;

import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public class StateMessage extends BaseMessage {

    public String type;

    public String skuGuid;

    public String lookGuid;

    public ProductMessage.SkinCareInfo skinCare;

    /**
     * Private, so within these files only createResponse writes it and applyState reads it.
     */
    private List<MakeupMessage.SkuMakeup> makeups;

    @Override
    public BaseMessage createResponse(int errorCode) {
        // fromValue maps the incoming action string to an Action, whose ack string becomes the
        // reply's action.
        final MessageHelper.Action act = MessageHelper.Action.fromValue(action);

        final StateMessage response = new StateMessage();
        response.action = act.ack;
        response.type = type;
        response.skuGuid = skuGuid;
        // These defaults mean replies to anything other than ENTER carry an empty look guid and an
        // empty makeup list rather than null.
        response.lookGuid = "";
        response.makeups = Collections.emptyList();
        if (act == MessageHelper.Action.ENTER) {
            // set things related to the current looks request
            final Set<BeautyMode> apply = MakeupCameraManager.getInstance().getAppliedBeautyModes();
            final YMKPrimitiveData.LiveLook liveLook = MakeupCameraManager.getInstance().getLiveLook();
            // An active live look with a non-empty guid takes precedence: the reply then names
            // only the look and leaves makeups empty, even when beauty modes are applied.
            if (liveLook != YMKPrimitiveData.LiveLook.NONE && !TextUtils.isEmpty(liveLook.getGuid())) {
                response.lookGuid = MakeupCameraManager.getInstance().getLookGuid();
            } else if (!apply.isEmpty()) {
                response.makeups = new ArrayList<>();
                for (final BeautyMode m : apply) {
                    final String patGuid = MakeupCameraManager.getInstance().getPatternGuid(m);
                    String skuItemGuidMapping = MakeupCameraManager.getInstance().getSkuItemGuid(m);
                    // For modes whose template uses the pattern guid as the SKU item, the pattern
                    // guid replaces the stored item guid; applyState reverses this by writing
                    // skuItemGuid back as the pattern guid.
                    if (SkuTemplateUtils.usesPatternGuidAsSkuItem(m)) {
                        skuItemGuidMapping = patGuid;
                    }
                    final String type = m.getDeepLinkType();
                    final SkuMetadata item = LiveMakeupData.getSku(m);
                    // Modes with no item guid or no SKU in LiveMakeupData are skipped, so the list
                    // can be shorter than the applied set.
                    if (!TextUtils.isEmpty(skuItemGuidMapping) && item != null) {
                        final MakeupMessage.SkuMakeup mk = new MakeupMessage.SkuMakeup();
                        mk.patternGuid = patGuid;
                        mk.type = type;
                        mk.skuItemGuid = skuItemGuidMapping;
                        mk.subtype = item.getSubType();
                        mk.skuGuid = item.getGuid();
                        response.makeups.add(mk);
                    }
                }
            }
            final String productId = MakeupCameraManager.getInstance().getSkinCareProductId();
            final String brandId = MakeupCameraManager.getInstance().getSkinCareBrandId();
            // Skin care is reported whichever branch ran above, but only when a product id exists;
            // the brand id is copied even if it is empty.
            if (!TextUtils.isEmpty(productId)) {
                final ProductMessage.SkinCareInfo info = new ProductMessage.SkinCareInfo();
                info.brandId = brandId;
                info.prodId = productId;
                response.skinCare = info;
            }
        }

        return response;
    }

    /**
     * A look guid wins over the makeup list; either path clears LiveMakeupData first so SKUs left
     * from an earlier state do not mix with the new ones.
     */
    public void applyState() {
        if (!TextUtils.isEmpty(lookGuid)) {
            LiveMakeupData.clearCurrent();
            MakeupCameraManager.getInstance().setLookGuid(lookGuid);
            // apply the look
            MakeupCameraManager.getInstance().applyLook(false);
        } else if (!CollectionUtils.isEmpty(makeups)) {
            LiveMakeupData.clearCurrent(); // reset the live makeup request
            for (final MakeupMessage.SkuMakeup makeup : makeups) {
                // An entry missing either guid is dropped without affecting the remaining entries.
                if (TextUtils.isEmpty(makeup.skuGuid) || TextUtils.isEmpty(makeup.skuItemGuid)) {
                    continue;
                }
                // The deep link type string maps back to the BeautyMode that createResponse read
                // it from.
                final BeautyMode m = BeautyMode.valueOfDeepLinkType(makeup.type);
                MakeupCameraManager.getInstance().addBeautyMode(m);
                LiveMakeupData.putSku(m,
                        SkuManager2.getInstance().getSku(makeup.skuGuid, true));

                if (SkuTemplateUtils.usesPatternGuidAsSkuItem(m)) {
                    MakeupCameraManager.getInstance().setPatternGuid(m, makeup.skuItemGuid);
                } else {
                    MakeupCameraManager.getInstance().setPatternGuid(m, makeup.patternGuid);
                    MakeupCameraManager.getInstance().setSkuItemGuid(m, makeup.skuItemGuid);
                }
            }
        }
        // Skin care is applied after, and independently of, the look or makeup branch.
        if (skinCare != null && !TextUtils.isEmpty(skinCare.prodId)) {
            MakeupCameraManager.getInstance().setSkinCareProduct(skinCare.brandId, skinCare.prodId);
        }
    }
}
