/*
 * Parses a template JSON response and extracts the usable pattern entries. fetchTemplate passes
 * the text to the shared JSON parser to fill a TemplateResult. Its list holds TemplateItem
 * entries, each wrapping a payload of pattern, palette and texture. getPatterns then keeps only
 * the patterns from items with a non-empty id, a pattern other than EMPTY and a non-empty
 * attr_guid.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template;

import android.text.TextUtils;

import com.pf.common.json.JsonKeep;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.model.TemplatePalette;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.model.TemplatePattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.model.TemplateTexture;

public class TemplateLoader {
    @JsonKeep
    public static class TemplateResult {
        List<TemplateItem> result;

        private boolean isResultEmpty() {
            // A null list and an empty list both count as empty.
            return CollectionUtils.isEmpty(result);
        }

        public List<TemplatePattern> getPatterns() {
            if (isResultEmpty()) {
                // Empty input returns the shared immutable empty list. Any other input returns a
                // new mutable list, which is empty if every item is filtered out.
                return Collections.emptyList();
            }
            final List<TemplatePattern> patternList = new ArrayList<>();
            for (final TemplateItem item : result) {
                if (TextUtils.isEmpty(item.id)) {
                    continue;
                }
                final TemplatePattern pattern = item.payload.pattern;
                final String guid = pattern.attr_guid;
                // hasPattern compares by identity, so only the EMPTY sentinel itself counts as
                // absent.
                if (!item.payload.hasPattern() || TextUtils.isEmpty(guid)) {
                    continue;
                }
                patternList.add(pattern);
            }
            return patternList;
        }
    }

    @JsonKeep
    static class TemplatePayload {
        final TemplatePattern pattern;
        final TemplatePalette palette;
        final TemplateTexture texture;

        /**
         * Every slot starts as its EMPTY sentinel, and hasPattern depends on that default.
         */
        TemplatePayload() {
            pattern = TemplatePattern.EMPTY;
            palette = TemplatePalette.EMPTY;
            texture = TemplateTexture.EMPTY;
        }

        boolean hasPattern() {
            return pattern != TemplatePattern.EMPTY;
        }
    }

    @JsonKeep
    public static class TemplateItem {
        final String id;
        final TemplatePayload payload;

        public TemplateItem() {
            // A fresh item has an empty id, which getPatterns skips, and a payload that holds only
            // sentinels.
            id = "";
            payload = new TemplatePayload();
        }
    }

    public static TemplateResult fetchTemplate(final String data) {
        return JsonUtils.PARSER.fromJson(data, TemplateResult.class);
    }
}
