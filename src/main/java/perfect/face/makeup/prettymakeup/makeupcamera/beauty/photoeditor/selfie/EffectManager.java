package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.selfie;

import com.cyberlink.clgpuimage.IBeautyFilter2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The colour effects of the selfie and live cameras, one per live preset asset of
 * {@link EffectUtility} ("assets://livePreview/pdadj/Candy.pdadj"), each with the renderer's
 * effect mode of the same name.
 */
public final class EffectManager {
    private static final EffectManager INSTANCE = new EffectManager();

    /**
     * Only touched inside the synchronized findEffect, which is what makes a plain HashMap enough
     * here.
     */
    private final Map<String, Effect> effects = new HashMap<>();

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    /** One colour effect: its key (the preset name), its display data and its filter. */
    public static final class Effect {
        public String key;
        public Meta meta;
        public Filter filter;
    }

    /** What the effect is called. */
    public static final class Meta {
        public String name;
    }

    /** The renderer side of the effect. */
    public static final class Filter {
        private final IBeautyFilter2.EffectMode effectMode;

        Filter(IBeautyFilter2.EffectMode effectMode) {
            this.effectMode = effectMode;
        }

        public IBeautyFilter2.EffectMode getEffectMode() {
            return effectMode;
        }
    }

    /**
     * The effect of a live preset path, made and kept on first use; the key is the file name
     * without folder and extension ("Candy").
     */
    public synchronized Effect findEffect(String previewPath) {
        // Effects are cached by file name alone, so two paths that end in the same file name share
        // one Effect.
        final String name = toKey(previewPath);
        Effect effect = effects.get(name);
        if (effect == null) {
            effect = new Effect();
            effect.key = name;
            effect.meta = new Meta();
            effect.meta.name = name;
            // A name with no effect mode of that name gets NONE instead of throwing.
            effect.filter = new Filter(toMode(name));
            effects.put(name, effect);
        }
        return effect;
    }

    /**
     * The name to show for the effect: its meta name (or key), upper-cased when asked.
     */
    public static String getEffectName(Effect effect, boolean upperCase) {
        if (effect == null) {
            return "";
        }
        final String name = effect.meta != null && effect.meta.name != null ? effect.meta.name : effect.key;
        // Underscores show as spaces: a key "Soft_Pink" shows as "Soft Pink", or as "SOFT PINK"
        // when upper-cased.
        final String shown = name == null ? "" : name.replace('_', ' ');
        return upperCase ? shown.toUpperCase(Locale.US) : shown;
    }

    private static String toKey(String path) {
        String name = path == null ? "" : path;
        final int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        final int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole. A null path gives "", and
        // valueOf("") fails, so its mode is NONE.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static IBeautyFilter2.EffectMode toMode(String key) {
        try {
            // Locale.US, so the result does not depend on the device's language (the Turkish
            // dotted and dotless i, for instance).
            return IBeautyFilter2.EffectMode.valueOf(key.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return IBeautyFilter2.EffectMode.NONE;
        }
    }
}
