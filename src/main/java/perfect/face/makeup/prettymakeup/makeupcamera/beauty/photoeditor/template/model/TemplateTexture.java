package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.model;

import com.pf.common.json.JsonKeep;

/**
 * The texture part of a template item's payload, as the template JSON writes it.
 */
@JsonKeep
public class TemplateTexture {
    /** Stands for a payload without a texture (the parser keeps it when the JSON omits one). */
    public static final TemplateTexture EMPTY = new TemplateTexture();

    /** The texture's GUID. */
    public final String attr_guid;

    /**
     * EMPTY is built through this constructor, so its GUID is the empty string, never null.
     */
    public TemplateTexture() {
        attr_guid = "";
    }
}
