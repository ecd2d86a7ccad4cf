package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;

/**
 * What one beautifier run is to do, and after it how it went. The editing panels build one for
 * each apply: which parts of the engine run (makeup, beautify, face reshape, hair dye, wig, a
 * look), whether only a quick preview is rendered or the final quality result, whether the result
 * is saved as a history step, whether the view is refreshed, and for exports whether the result
 * image is handed back (with a watermark). The task fills in the outcome: success and the result
 * image.
 */
public class BeautifierTaskInfo {

    /** Which of the engine's images is handed back as the result. */
    public enum ResultBufferType {
        /** The face and makeup image. */
        VENUS,
        /** The image with the accessories (wig, hat, jewellery) drawn on it. */
        ACCESSORY
    }

    /**
     * Every build() replaces this, starting from this empty description made when the class loads.
     * current() therefore never returns null.
     */
    private static volatile BeautifierTaskInfo current = new Builder().build();

    /** The engine's effect state after the task ran (set by the engine's result). */
    private volatile int effectState;

    public int getEffectState() {
        return effectState;
    }

    /**
     * The outcome fields are volatile, so a value written on the engine's thread is seen by reads
     * on other threads.
     */
    public void setEffectState(int effectState) {
        this.effectState = effectState;
    }

    private final boolean preview;
    private final boolean history;
    private final boolean refresh;
    private final boolean finalQuality;
    private final boolean applyAll;
    private final boolean beautify;
    private final boolean makeup;
    private final boolean faceReshape;
    private final boolean look;
    private final boolean hairDye;
    private final boolean autoDetect;
    private final boolean wig;
    private final boolean accessoryEdit;
    private final boolean beginEdit;
    private final boolean face;
    private final boolean style;
    private final boolean stylist;
    private final boolean resources;
    private final boolean sourceImage;
    private final boolean fastFilter;
    private final boolean highPriority;
    private final boolean start;
    private final boolean reset;
    private final boolean intensity;
    private final boolean smooth;
    private final boolean resultBuffer;
    private final boolean viewEngineUpdate;
    private final boolean watermark;
    private final boolean busyIndicator;
    private final String lookGuid;
    /**
     * Stays -1 until setFaceIndex is called, and it is not range-checked.
     */
    private final int faceIndex;

    private volatile boolean success;
    private volatile EditDocument resultDocument;

    /**
     * Copies every builder field. A new field has to be added here and in toBuilder, or copies
     * lose it.
     */
    private BeautifierTaskInfo(Builder b) {
        preview = b.preview;
        history = b.history;
        refresh = b.refresh;
        finalQuality = b.finalQuality;
        applyAll = b.applyAll;
        beautify = b.beautify;
        makeup = b.makeup;
        faceReshape = b.faceReshape;
        look = b.look;
        hairDye = b.hairDye;
        autoDetect = b.autoDetect;
        wig = b.wig;
        accessoryEdit = b.accessoryEdit;
        beginEdit = b.beginEdit;
        face = b.face;
        style = b.style;
        stylist = b.stylist;
        resources = b.resources;
        sourceImage = b.sourceImage;
        fastFilter = b.fastFilter;
        highPriority = b.highPriority;
        start = b.start;
        reset = b.reset;
        intensity = b.intensity;
        smooth = b.smooth;
        resultBuffer = b.resultBuffer;
        viewEngineUpdate = b.viewEngineUpdate;
        watermark = b.watermark;
        busyIndicator = b.busyIndicator;
        lookGuid = b.lookGuid;
        faceIndex = b.faceIndex;
    }

    /** A copy of the task description and its outcome so far. */
    public BeautifierTaskInfo(BeautifierTaskInfo other) {
        // Goes through the private constructor rather than build(), so copying leaves current()
        // unchanged. The outcome is set afterwards, because toBuilder carries only the settings.
        this(other.toBuilder());
        success = other.success;
        resultDocument = other.resultDocument;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The task description built last. */
    public static BeautifierTaskInfo current() {
        return current;
    }

    /** A builder with this task's settings, to build a changed copy. */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.preview = preview;
        b.history = history;
        b.refresh = refresh;
        b.finalQuality = finalQuality;
        b.applyAll = applyAll;
        b.beautify = beautify;
        b.makeup = makeup;
        b.faceReshape = faceReshape;
        b.look = look;
        b.hairDye = hairDye;
        b.autoDetect = autoDetect;
        b.wig = wig;
        b.accessoryEdit = accessoryEdit;
        b.beginEdit = beginEdit;
        b.face = face;
        b.style = style;
        b.stylist = stylist;
        b.resources = resources;
        b.sourceImage = sourceImage;
        b.fastFilter = fastFilter;
        b.highPriority = highPriority;
        b.start = start;
        b.reset = reset;
        b.intensity = intensity;
        b.smooth = smooth;
        b.resultBuffer = resultBuffer;
        b.viewEngineUpdate = viewEngineUpdate;
        b.watermark = watermark;
        b.busyIndicator = busyIndicator;
        b.lookGuid = lookGuid;
        b.faceIndex = faceIndex;
        return b;
    }

    // region What the task does

    /**
     * An export: the final quality result is rendered from the source image and handed back as
     * the result image (an export leaves the view as it is); a final quality edit without a result
     * image renders like a preview.
     */
    public boolean isExportTask() {
        // Needs both flags. finalQuality alone is a final edit, and resultBuffer alone hands back
        // an image that is not final.
        return finalQuality && resultBuffer;
    }

    /** The result is saved or handed out, so it is final (e.g. may carry a watermark). */
    public boolean isSaving() {
        // Either flag is enough, unlike isExportTask. For example, a final quality run without a
        // result image is saving but is not an export.
        return finalQuality || resultBuffer;
    }

    public boolean isWatermarkRequested() {
        return watermark;
    }

    /** The result image is handed back in {@link #getResultBuffer()}. */
    public boolean needsResultBuffer() {
        return resultBuffer;
    }

    /** The accessory image for tasks with a wig or an accessory edit, else the face and makeup image. */
    public ResultBufferType getResultBufferType() {
        // Either flag picks ACCESSORY. For example, a makeup run that also has a wig returns the
        // accessory image.
        return wig || accessoryEdit ? ResultBufferType.ACCESSORY : ResultBufferType.VENUS;
    }

    /** The view engine gets the new image, so the view shows it. */
    public boolean shouldUpdateViewEngine() {
        // Either flag updates the view. withoutRefresh clears only refresh, so it does not stop an
        // update set by withViewEngineUpdate.
        return viewEngineUpdate || refresh;
    }

    /** The run starts from the current session image rather than from the source image. */
    public boolean useSessionBuffer() {
        // The flag is inverted: without withSourceImage, the run uses the session image.
        return !sourceImage;
    }

    public boolean isReshaping() {
        return faceReshape;
    }

    /** The face transform of the reshape is kept for the runs after. */
    public boolean keepsFaceTransform() {
        // Reads the same flag as isReshaping, so every reshape run keeps its transform.
        return faceReshape;
    }

    /** A failure is reported to the user (final and history runs), not only logged. */
    public boolean reportsFailure() {
        // A preview without history only logs its failure.
        return finalQuality || history;
    }

    /** The result is saved as a history step. */
    public boolean hasHistory() {
        return history;
    }

    /** The task applies a look whose points are kept under its id. */
    public boolean isFlagged() {
        // Also true after withLook() alone, in which case getLookId is still "".
        return look;
    }

    /** The look the task applies; "" when none. */
    public String getLookId() {
        return lookGuid;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    // endregion

    // region Outcome

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The run finished and succeeded. */
    public boolean isApplied() {
        // False until setSuccess(true) is called, so a failed run and an unfinished run read the
        // same.
        return success;
    }

    public void setResultBuffer(EditDocument document) {
        resultDocument = document;
    }

    /** The result image when it was asked for, else null. */
    public EditDocument getResultBuffer() {
        // Null until setResultBuffer is called.
        return resultDocument;
    }

    // endregion

    /** Sets up a task description; each call turns one part on. */
    public static class Builder {
        private boolean preview;
        private boolean history;
        private boolean refresh;
        private boolean finalQuality;
        private boolean applyAll;
        private boolean beautify;
        private boolean makeup;
        private boolean faceReshape;
        private boolean look;
        private boolean hairDye;
        private boolean autoDetect;
        private boolean wig;
        private boolean accessoryEdit;
        private boolean beginEdit;
        private boolean face;
        private boolean style;
        private boolean stylist;
        private boolean resources;
        private boolean sourceImage;
        private boolean fastFilter;
        private boolean highPriority;
        private boolean start;
        private boolean reset;
        private boolean intensity;
        private boolean smooth;
        private boolean resultBuffer;
        private boolean viewEngineUpdate;
        private boolean watermark;
        private boolean busyIndicator;
        private String lookGuid = "";
        private int faceIndex = -1;

        public Builder() {
        }

        /** The settings of a plain run: a preview of the makeup, shown in the view. */
        public Builder defaults() {
            // Adds to what is already on and clears nothing, so it can be combined with the other
            // setters in any order.
            preview = true;
            makeup = true;
            refresh = true;
            return this;
        }

        /** Renders the preview. */
        public Builder withPreview() {
            preview = true;
            return this;
        }

        /** Saves the result as a history step. */
        public Builder withHistory() {
            history = true;
            return this;
        }

        /** Refreshes the view and the caches with the result. */
        public Builder withRefresh() {
            refresh = true;
            return this;
        }

        /** Leaves the view and the caches as they are. */
        public Builder withoutRefresh() {
            // This is the only call that turns a setting off. Order matters: a later withRefresh
            // or defaults turns refresh back on.
            refresh = false;
            return this;
        }

        /** Renders the final quality result. */
        public Builder withFinalQuality() {
            finalQuality = true;
            return this;
        }

        /** Applies every feature, not only the one being edited. */
        public Builder applyAll() {
            applyAll = true;
            return this;
        }

        public Builder applyBeautify() {
            beautify = true;
            return this;
        }

        public Builder applyMakeup() {
            makeup = true;
            return this;
        }

        public Builder withFaceReshape() {
            faceReshape = true;
            return this;
        }

        public Builder withLook() {
            look = true;
            return this;
        }

        /** The look the run applies. */
        public Builder lookGuid(String guid) {
            // Also turns look on, so isFlagged is true. Null becomes "", so getLookId never
            // returns null.
            lookGuid = guid == null ? "" : guid;
            look = true;
            return this;
        }

        public Builder enableHairDye() {
            hairDye = true;
            return this;
        }

        /** Detects the hair before dyeing it. */
        public Builder enableAutoDetect() {
            autoDetect = true;
            return this;
        }

        /**
         * Also makes getResultBufferType return ACCESSORY.
         */
        public Builder enableWig() {
            wig = true;
            return this;
        }

        /** Applies the edit of the accessory being placed. */
        public Builder getEditInfo() {
            // Sets accessoryEdit, which also makes the result the accessory image.
            accessoryEdit = true;
            return this;
        }

        /** The first run of an edit, which starts from the state before it. */
        public Builder beginEdit() {
            beginEdit = true;
            return this;
        }

        /** Applies the face that was chosen. */
        public Builder withFace() {
            face = true;
            return this;
        }

        /** Applies the chosen style. */
        public Builder withStyle() {
            style = true;
            return this;
        }

        /** Takes the settings from the stylist. */
        public Builder withStylist() {
            stylist = true;
            return this;
        }

        /** Loads the resources (patterns, textures) the run needs first. */
        public Builder withResources() {
            resources = true;
            return this;
        }

        /** Starts from the source image, not the current session image. */
        public Builder withSourceImage() {
            // Makes useSessionBuffer return false.
            sourceImage = true;
            return this;
        }

        /** Uses the fast filter for a quick result. */
        public Builder withFastFilter() {
            fastFilter = true;
            return this;
        }

        public Builder withHighPriority() {
            highPriority = true;
            return this;
        }

        /** The first run of a drag. */
        public Builder withStart() {
            start = true;
            return this;
        }

        /** Resets the feature before applying it. */
        public Builder withReset() {
            reset = true;
            return this;
        }

        /** Applies a changed intensity only. */
        public Builder applyIntensity() {
            intensity = true;
            return this;
        }

        /** Applies the skin smoothing. */
        public Builder applySmooth() {
            smooth = true;
            return this;
        }

        /** Hands the result image back. */
        public Builder withResultBuffer() {
            // Together with withFinalQuality this makes the task an export.
            resultBuffer = true;
            return this;
        }

        /** Puts the result into the view engine. */
        public Builder withViewEngineUpdate() {
            viewEngineUpdate = true;
            return this;
        }

        /** Draws the watermark on a saved result. */
        public Builder withWatermark() {
            watermark = true;
            return this;
        }

        /** Shows the busy indicator while the run lasts. */
        public Builder withBusyIndicator() {
            busyIndicator = true;
            return this;
        }

        /** The face of the photo the run applies to. */
        public Builder setFaceIndex(int index) {
            // The index is stored as given, without a range check.
            faceIndex = index;
            return this;
        }

        public BeautifierTaskInfo build() {
            BeautifierTaskInfo info = new BeautifierTaskInfo(this);
            // Every build becomes the current task, including one made from a toBuilder copy, on
            // whichever thread builds it. The field is volatile, so readers on other threads see
            // the new task.
            current = info;
            return info;
        }
    }
}
