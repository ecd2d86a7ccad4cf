package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.model;

import com.pf.common.json.JsonKeep;

/**
 * The pattern part of a template item's payload, as the template JSON writes it.
 */
@JsonKeep
public class TemplatePattern {
    /** Stands for a payload without a pattern (the parser keeps it when the JSON omits one). */
    public static final TemplatePattern EMPTY = new TemplatePattern();

    /** The pattern's GUID. */
    public final String attr_guid;

    /**
     * EMPTY is built through this constructor, so its GUID is the empty string, never null.
     */
    public TemplatePattern() {
        attr_guid = "";
    }
}
