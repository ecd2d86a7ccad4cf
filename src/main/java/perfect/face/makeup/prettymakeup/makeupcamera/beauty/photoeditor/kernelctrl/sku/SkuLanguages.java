/*
 * Holds the languages a SKU supports, kept through JSON processing by @JsonKeep, and answers
 * whether a user's preferred languages fall outside them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

@JsonKeep
public final class SkuLanguages {

    private final Collection<String> languages;

    public SkuLanguages() {
        languages = Collections.emptyList();
    }

    SkuLanguages(Collection<String> languages) {
        this.languages = languages;
    }

    /**
     * Returns true as soon as one preferred language is missing from the list, and false when
     * either list is empty. For example, SKU [en, fr] with preferred [en, de] gives true.
     */
    boolean hasUnsupportedLanguage(Collection<String> userPreferredLanguages) {
        if (CollectionUtils.isEmpty(this.languages) || CollectionUtils.isEmpty(userPreferredLanguages)) {
            return false;
        }

        for (String preferred : userPreferredLanguages) {
            if (!this.languages.contains(preferred)) {
                return true;
            }
        }

        return false;
    }

    public Collection<String> getLanguages() {
        return languages;
    }
}
