// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImageRender;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies makeup effects to the live camera. An effect request is a set of named settings for one mode; with
 * no engine here, applying it records the settings as the mode's current ones (the frames stay unchanged).
 */
public class ApplyEffectCtrl {

    /** The modes the live camera can apply. */
    public static final List<BeautyMode> BEAUTY_MODES = ImmutableList.of(BeautyMode.LIP_STICK, BeautyMode.EYE_SHADOW,
            BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.BLUSH,
            BeautyMode.SKIN_TONER, BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE);
    public static final List<BeautyMode> tryoutModes = BEAUTY_MODES;

    /** A request to apply: a mode, an optional sub type, and named settings. */
    public static class ApplyRequest implements EffectRequest {

        private final BeautyMode mode;
        private final ItemSubType subType;
        private final Map<String, Object> settings;

        ApplyRequest(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            this.mode = mode;
            this.subType = subType;
            this.settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
        }

        public BeautyMode getBeautyMode() {
            return mode;
        }

        @Override
        public ItemSubType getSubType() {
            return subType;
        }

        public Map<String, Object> getSettings() {
            return settings;
        }

        /** The look guid set on the request (setting "lookGuid"), or "". */
        @Override
        public String getLookGuid() {
            final Object guid = settings.get("lookGuid");
            return guid == null ? "" : guid.toString();
        }

        /** Makes these the current settings of the mode. */
        @Override
        public void execute() {
            synchronized (CURRENT) {
                CURRENT.put(mode, this);
            }
        }

        /** A request without a beauty mode has nothing to apply to. */
        @Override
        public boolean isValid() {
            return mode != null && mode != BeautyMode.UNDEFINED;
        }

        /** False only when the request was built with setEnabled(false). */
        @Override
        public boolean isEnabled() {
            return !Boolean.FALSE.equals(settings.get("enabled"));
        }

        @Override
        public YMKPrimitiveData.Item getItem() {
            return null;
        }

        public static class Builder extends SettingsBuilder<Builder, ApplyRequest> {

            @Override
            Builder self() {
                return this;
            }

            @Override
            ApplyRequest create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
                return new ApplyRequest(mode, subType, settings);
            }
        }
    }

    /** A request of an effect: it runs when applied. */
    public interface EffectRequest {
        void execute();

        boolean isEnabled();

        YMKPrimitiveData.Item getItem();

        default void apply() {
            execute();
        }

        /** Whether the request can be applied at all; requests that name no mode cannot. */
        default boolean isValid() {
            return true;
        }

        default ItemSubType getSubType() {
            return ItemSubType.NONE;
        }

        /** The guid of the look this request applies, or "" when it applies no look. */
        default String getLookGuid() {
            return "";
        }
    }

    static final Map<BeautyMode, ApplyRequest> CURRENT = new LinkedHashMap<>();

    /** Collects the settings of a request; each setter stores its value under its own name. */
    public abstract static class SettingsBuilder<B extends SettingsBuilder<B, T>, T extends ApplyRequest> {

        BeautyMode mode = BeautyMode.UNDEFINED;
        ItemSubType subType = ItemSubType.NONE;
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<Object> colors = new ArrayList<>();

        SettingsBuilder() {
        }

        abstract B self();

        abstract T create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings);

        B set(String key, Object value) {
            settings.put(key, value);
            return self();
        }

        public B setLookGuid(String lookGuid) {
            return set("lookGuid", lookGuid);
        }

        public B setSubItems(ItemSubType... subTypes) {
            subType = subTypes.length > 0 ? subTypes[0] : ItemSubType.NONE;
            return set("subItems", Arrays.asList(subTypes));
        }

        public B add(Object color) {
            colors.add(color);
            return self();
        }

        public B addAll(List<?> list) {
            colors.addAll(list);
            return self();
        }

        /** Starts from the mode's current settings. */
        public B load() {
            ApplyRequest current;
            synchronized (CURRENT) {
                current = CURRENT.get(mode);
            }
            if (current != null) {
                settings.putAll(current.getSettings());
            }
            return self();
        }

        public T build() {
            if (!colors.isEmpty()) {
                settings.put("colors", new ArrayList<>(colors));
            }
            return create(mode, subType, settings);
        }

        /** The request of one face (index); all faces share the settings here. */
        public T getParams(int index) {
            return build();
        }

        public B forMode(BeautyMode mode) {
            this.mode = mode;
            return self();
        }

        public B setBeautyMode(BeautyMode mode) {
            return forMode(mode);
        }

        public B setMode(Object mode) {
            if (mode instanceof BeautyMode) {
                this.mode = (BeautyMode) mode;
            }
            return set("mode", mode);
        }

        public B setColors(List<?> colors) {
            this.colors.clear();
            this.colors.addAll(colors);
            return self();
        }

        public B setMakeupColors(List<?> colors) {
            return setColors(colors);
        }

        public B setPatternGuid(String guid) {
            return set("pattern", guid);
        }

        public B setPattern(String guid) {
            return setPatternGuid(guid);
        }

        public B setPatternId(String guid) {
            return setPatternGuid(guid);
        }

        /** The patterns, by GUID: each entry is a pattern GUID or a pattern, whose GUID is taken. */
        public B setPatterns(List<?> patterns) {
            final List<String> guids = new ArrayList<>();
            for (Object pattern : patterns) {
                guids.add(pattern instanceof YMKPrimitiveData.Pattern ? ((YMKPrimitiveData.Pattern) pattern).getGuid() : String.valueOf(pattern));
            }
            return set("patterns", guids);
        }

        public B setPatternName(String name) {
            return set("patternName", name);
        }

        public B setPaletteGuid(String guid) {
            return set("palette", guid);
        }

        public B setPalette(String guid) {
            return setPaletteGuid(guid);
        }

        public B setColorId(String guid) {
            return setPaletteGuid(guid);
        }

        public B setSkuGuid(String guid) {
            return set("sku", guid);
        }

        public B setSkuSetGuid(String guid) {
            return set("skuSet", guid);
        }

        public B setSubSkuId(String id) {
            return set("subSku", id);
        }

        public B setMaterialId(String id) {
            return set("material", id);
        }

        public B setStyleId(String id) {
            return set("style", id);
        }

        public B setEffectId(String id) {
            return set("effect", id);
        }

        public B setViewName(String name) {
            return set("view", name);
        }

        public B setIntensity(int intensity) {
            return set("intensity", intensity);
        }

        public B setShineIntensity(int intensity) {
            return set("shineIntensity", intensity);
        }

        public B setIndex(int index) {
            return set("index", index);
        }

        public B setEnabled(boolean enabled) {
            return set("enabled", enabled);
        }

        public B setInitialized(boolean initialized) {
            return set("initialized", initialized);
        }

        public B setNoAnimation(boolean noAnimation) {
            return set("noAnimation", noAnimation);
        }

        public B setLookMode(boolean lookMode) {
            return set("lookMode", lookMode);
        }

        public B setOverride(Object override) {
            return set("override", override);
        }

        public B setColorItems(List<?> items) {
            return set("colorItems", items);
        }

        public B setItemId(String id) {
            return set("item", id);
        }

        public B setWidth(float value) {
            return set("width", value);
        }

        public B setHeight(float value) {
            return set("height", value);
        }

        public B setArch(float value) {
            return set("arch", value);
        }

        public B setTilt(float value) {
            return set("tilt", value);
        }

        public B setSpacing(float value) {
            return set("spacing", value);
        }

        public B setThickness(float value) {
            return set("thickness", value);
        }

        public B setEffectParams(Object params) {
            return set("effectParams", params);
        }

        public B setParams(Object params) {
            return set("params", params);
        }

        public B setMakeupParams(Object params) {
            return set("makeupParams", params);
        }

        public B setConfig(Object config) {
            return set("config", config);
        }

        public B setSettings(Object settings) {
            return set("settings", settings);
        }

        public B setDefaults(Object defaults) {
            return set("defaults", defaults);
        }

        public B setSession(Object session) {
            return set("session", session);
        }

        public B setEffectSetting(Object setting) {
            return set("effectSetting", setting);
        }

        public B setEffectMode(Object mode) {
            return set("effectMode", mode);
        }

        public B setPrimitives(List<?> primitives) {
            return set("primitives", primitives);
        }

        public B setScheme(Object scheme) {
            return set("scheme", scheme);
        }

        public B setColorData(List<?> data) {
            return set("colorData", data);
        }

        public B setMakeupData(Object data) {
            return set("makeupData", data);
        }

        public B setPaletteId(String guid) {
            return set("palette", guid);
        }

        public B setPalette(YMKPrimitiveData.Palette palette) {
            return set("paletteData", palette);
        }

        public B setSource(String source) {
            return set("source", source);
        }

        public B setColorGuid(String guid) {
            return set("palette", guid);
        }

        public B setEffects(List<?> effects) {
            return set("effects", effects);
        }

        public B setPanelData(Object panelData) {
            return set("panelData", panelData);
        }

        public B setSessionId(Object sessionId) {
            return set("session", sessionId);
        }

        public B setRequest(Object request) {
            return set("request", request);
        }

        public B setEyebrowSetting(Object setting) {
            return set("eyebrowSetting", setting);
        }

        public B setTarget(Object target) {
            return set("target", target);
        }

        public B setExtra(LiveEffectExtra extra) {
            return set("extra", extra);
        }

        public B setSkuRequest(SkuRequest request) {
            return set("skuRequest", request);
        }

        public B setEyeShadowParam(Object param) {
            return set("eyeShadowParam", param);
        }

        public T buildRequest() {
            return build();
        }

        /** The request for one face (index); every face gets the same settings here. */
        public T buildSetting(int index) {
            return build();
        }

        public T getEffectParam(int index) {
            return build();
        }

        public T buildParams(int index) {
            return build();
        }

        public T buildForIndex(int index) {
            return build();
        }

        public T withIndex(int index) {
            return build();
        }

        public T getSettingAt(int index) {
            return build();
        }

        public T getEffect(int index) {
            return build();
        }

        public T createSkuStatus(int index) {
            return build();
        }

        public T effectAt(int index) {
            return build();
        }

        public T getPrimitive(int index) {
            return build();
        }

        public T buildFor(int index) {
            return build();
        }

        public T getPanelData(int index) {
            return build();
        }

        public T get(int index) {
            return build();
        }

        public T getItem(int index) {
            return build();
        }

        public T getIntensityEntry(int index) {
            return build();
        }

        public T getItemAt(int index) {
            return build();
        }

        public T getSetting(int index) {
            return build();
        }

        public T buildEmpty() {
            settings.clear();
            colors.clear();
            return build();
        }
    }

    public static class RequestBuilder extends SettingsBuilder<EffectRequestBuilder, ApplyRequest> {

        RequestBuilder() {
        }

        @Override
        EffectRequestBuilder self() {
            return (EffectRequestBuilder) this;
        }

        @Override
        ApplyRequest create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            return new ApplyRequest(mode, subType, settings);
        }
    }

    public static class EffectRequestBuilder extends RequestBuilder {
    }

    public static class EffectParams extends ApplyRequest {

        EffectParams(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            super(mode, subType, settings);
        }

        public static class Builder extends SettingsBuilder<Builder, EffectParams> {

            @Override
            Builder self() {
                return this;
            }

            @Override
            EffectParams create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
                return new EffectParams(mode, subType, settings);
            }
        }
    }

    public static class EffectSpec extends ApplyRequest {

        EffectSpec(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            super(mode, subType, settings);
        }

        public static class Builder extends SettingsBuilder<Builder, EffectSpec> {

            @Override
            Builder self() {
                return this;
            }

            @Override
            EffectSpec create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
                return new EffectSpec(mode, subType, settings);
            }
        }
    }

    public static class ApplyParams extends ApplyRequest {

        ApplyParams(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            super(mode, subType, settings);
        }

        public static class Builder extends SettingsBuilder<Builder, ApplyParams> {

            @Override
            Builder self() {
                return this;
            }

            @Override
            ApplyParams create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
                return new ApplyParams(mode, subType, settings);
            }
        }
    }

    public static class ColorRequest extends ApplyRequest {

        ColorRequest(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            super(mode, subType, settings);
        }

        public static class Builder extends SettingsBuilder<Builder, ColorRequest> {

            @Override
            Builder self() {
                return this;
            }

            @Override
            ColorRequest create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
                return new ColorRequest(mode, subType, settings);
            }
        }
    }

    public static class EffectConfig extends ApplyRequest {

        EffectConfig(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
            super(mode, subType, settings);
        }

        /** A builder from these settings with the mode added. */
        public Builder with(BeautyMode mode) {
            Builder builder = new Builder();
            builder.settings.putAll(getSettings());
            return builder.set("with." + mode.name(), true);
        }

        /** A builder from these settings with the mode left out. */
        public Builder removeMode(BeautyMode mode) {
            Builder builder = new Builder();
            builder.settings.putAll(getSettings());
            builder.settings.remove("with." + mode.name());
            return builder;
        }

        public static class Builder extends SettingsBuilder<Builder, EffectConfig> {

            @Override
            Builder self() {
                return this;
            }

            @Override
            EffectConfig create(BeautyMode mode, ItemSubType subType, Map<String, Object> settings) {
                return new EffectConfig(mode, subType, settings);
            }
        }
    }

    /** The outcome of an apply. */
    public static class Result {
    }

    /** Options of the live effects. */
    public static class Options {

        private boolean productEnabled = true;
        private boolean previewEnabled;
        private boolean previewAnimated;

        public void setProductEnabled(boolean enabled) {
            productEnabled = enabled;
        }

        public void setPreviewOptions(boolean enabled, boolean animated) {
            previewEnabled = enabled;
            previewAnimated = animated;
        }
    }

    private final Options options = new Options();
    private final GPUImageRender renderer;

    public ApplyEffectCtrl() {
        this(new GPUImageRender());
    }

    ApplyEffectCtrl(GPUImageRender renderer) {
        this.renderer = renderer;
    }

    public EffectRequestBuilder newRequestBuilder() {
        return new EffectRequestBuilder();
    }

    public EffectRequestBuilder newRequestBuilder(BeautyMode mode) {
        return newBuilder(mode);
    }

    public EffectRequestBuilder newEffectBuilder() {
        return new EffectRequestBuilder();
    }

    public EffectRequestBuilder createRequestBuilder() {
        return new EffectRequestBuilder();
    }

    public EffectRequestBuilder newBuilder() {
        return new EffectRequestBuilder();
    }

    public EffectRequestBuilder newBuilder(BeautyMode mode) {
        return new EffectRequestBuilder().forMode(mode);
    }

    /** One request that keeps the given modes and drops the others. */
    public EffectRequest buildEffectRequest(java.util.Collection<BeautyMode> modes) {
        return newBuilder().set("modes", new ArrayList<>(modes)).build();
    }

    public EffectRequestBuilder create(BeautyMode mode) {
        return newBuilder(mode);
    }

    public EffectRequestBuilder newRequest() {
        return new EffectRequestBuilder();
    }

    public EffectRequestBuilder newRequest(BeautyMode mode) {
        return newBuilder(mode);
    }

    public ApplyEffectCtrl getRequestFactory() {
        return this;
    }

    public ApplyEffectCtrl getEffectCtrl() {
        return this;
    }

    /** Applies the request now; the future gives it back. */
    public ListenableFuture<EffectRequest> apply(EffectRequest request) {
        request.apply();
        return Futures.immediateFuture(request);
    }

    public ListenableFuture<EffectRequest> applyEffect(EffectRequest request) {
        return apply(request);
    }

    public ListenableFuture<EffectRequest> applyRequest(EffectRequest request) {
        return apply(request);
    }

    public ListenableFuture<EffectRequest> submit(EffectRequest request) {
        return apply(request);
    }

    public Options getOptions() {
        return options;
    }

    public Options getEffectOptions() {
        return options;
    }

    /** The renderer, which holds the live makeup filter. */
    public GPUImageRender getRenderer() {
        return renderer;
    }

    public GPUImageRender getFilterHolder() {
        return renderer;
    }

    public GPUImageRender getFilterProvider() {
        return renderer;
    }

    public GPUImageRender getLiveFilterHolder() {
        return renderer;
    }

    public GPUImageRender getLiveCtrl() {
        return renderer;
    }
}
