package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.model;

import com.pf.common.json.JsonKeep;

/**
 * The palette part of a template item's payload, as the template JSON writes it.
 */
@JsonKeep
public class TemplatePalette {
    /** Stands for a payload without a palette (the parser keeps it when the JSON omits one). */
    public static final TemplatePalette EMPTY = new TemplatePalette();

    /** The palette's GUID. */
    public final String attr_guid;

    /**
     * EMPTY is built through this constructor, so its GUID is the empty string, never null.
     */
    public TemplatePalette() {
        attr_guid = "";
    }
}
