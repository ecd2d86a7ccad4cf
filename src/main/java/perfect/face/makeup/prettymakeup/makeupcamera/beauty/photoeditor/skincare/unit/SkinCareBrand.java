/*
 * An immutable skin-care brand value, built either from a server envelope or as one of two
 * sentinel brands. Identity is the brand ID alone: equals and hashCode ignore name, description
 * and premium, so brands with the same ID collide in sets and maps. Name and description are never
 * null, because a null is stored as an empty string.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import com.google.common.base.Strings;

import com.pf.common.checks.StringNormalizer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope.BrandInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope.EnvelopeHeader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload.BrandStatus;

public final class SkinCareBrand {
    public static final SkinCareBrand NULL_BRAND = new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
    /**
     * ALL_BRAND reads its display name from a string resource when the class initializes, so
     * Globals must be ready before this class is first used.
     */
    public static final SkinCareBrand ALL_BRAND = new SkinCareBrand("SKIN_CARE_ALL_BRAND_ID", Globals.getInstance().getString(R.string.all_brands), "", false);

    private final String brandId;
    private final String name;
    private final String description;
    private final boolean premium;

    /**
     * The premium flag comes from the separate status object, not from the envelope payload.
     */
    static SkinCareBrand fromResponse(EnvelopeHeader header, BrandStatus brandStatus) {
        return new SkinCareBrand(header, brandStatus);
    }

    private SkinCareBrand(String brandId, String name, String description, boolean premium) {
        this.brandId = StringNormalizer.checkNotNull(brandId);
        this.name = Strings.nullToEmpty(name);
        this.description = Strings.nullToEmpty(description);
        this.premium = premium;
    }

    private SkinCareBrand(EnvelopeHeader envelopeHeader, BrandStatus brandStatus) {
        final BrandInfo brandPayload = StringNormalizer.checkNotNull(envelopeHeader.getPayload());

        brandId = StringNormalizer.checkNotNull(brandPayload.getId());
        // The payload ID must equal the envelope ID. A mismatch throws IllegalArgumentException
        // instead of producing a brand.
        if (!brandId.equals(envelopeHeader.getId())) {
            throw new IllegalArgumentException("Server respond wrong ID. id=" + envelopeHeader.getId() + ", payloadId=" + brandId);
        }
        name = Strings.nullToEmpty(brandPayload.getName());
        description = Strings.nullToEmpty(brandPayload.getDescription());
        premium = brandStatus.isPremium();
    }

    public String getBrandId() {
        return brandId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPremium() {
        return premium;
    }


    @Override
    public int hashCode() {
        return brandId.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Matching IDs are enough: a brand from the server and a constant built with the same ID
        // are equal.
        return (obj instanceof SkinCareBrand) && brandId.equals(((SkinCareBrand) obj).brandId);

    }
}
