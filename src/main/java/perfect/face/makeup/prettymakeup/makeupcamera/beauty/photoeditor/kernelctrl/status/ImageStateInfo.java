/*
 * Holds a snapshot of one image edit state: the image size and orientation, the detected face
 * layers with a selected index, contour layers, Venus feature data, the beautify DataEditor, the
 * look state and the makeup, beauty and sub-type modes. Instances come only from
 * ImageStateInfoBuilder. Its mode fields take StatusManager's current values when the builder is
 * created, and its face lists and Venus data pass through VenusHelper's copy helpers. The info
 * passes those values through the same helpers again when it is constructed and in every layer or
 * Venus getter. Code in the status package can later change the faces and selection through
 * selectLayer, while tabType, projectFileName and the face params stay writable from outside.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.PointGroup;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.VenusData;
import com.google.common.base.Preconditions;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.LookState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;

public final class ImageStateInfo {
    /**
     * The stored lists are always this instance's own ArrayLists; setLayers and setAltLayers
     * refill them in place rather than replacing them.
     */
    private final List<FaceData> layers = new ArrayList<>();
    private final List<FaceData> altLayers = new ArrayList<>();
    /**
     * -2 is the default meaning no face is selected. selectLayer also treats -1 as no selection,
     * and selectedPoints treats any negative value, or any value past the end of layers, as no
     * selection.
     */
    public int selectedIndex = -2;
    private String styleName = "";

    public final long imageId;
    public final long imageWidth;
    public final long imageHeight;
    public final UIImageOrientation orientation;

    private VenusData venusData;
    private VenusData venusAltData;
    private final String dataPath;
    private final DataEditor dataEditor;
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    public final Type type;
    public final ItemSubType itemSubType;
    private final boolean keepSession;

    /**
     * The kind of change that produced the state. Only GLOBAL has shouldOverrideSession false;
     * FINE_TUNE, SWITCH_FACE and CAMERA have it true.
     */
    public enum Type {
        GLOBAL(false),
        FINE_TUNE(true),
        SWITCH_FACE(true),
        CAMERA(true);
        public final boolean shouldOverrideSession;

        Type(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
        }
    }

    /**
     * Lists are refilled into this instance's own lists, and Venus data is run through
     * copyVenusData again. contourIndex and lookState are declared further down, but as finals
     * they must still be assigned here.
     */
    private ImageStateInfo(final ImageStateInfoBuilder builder) {
        this.imageId = builder.imageId;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.orientation = builder.orientation;
        setLayers(builder.layers);
        setAltLayers(builder.altLayers);
        this.venusData = VenusHelper.copyVenusData(builder.venusData);
        this.venusAltData = VenusHelper.copyVenusData(builder.venusAltData);
        this.selectedIndex = builder.selectedIndex;
        this.dataPath = builder.dataPath;
        this.dataEditor = builder.dataEditor;
        this.styleName = builder.styleName;
        this.makeupMode = builder.makeupMode;
        this.beautyMode = builder.beautyMode;
        this.type = builder.type;
        this.itemSubType = builder.itemSubType;
        this.keepSession = builder.keepSession;
        this.contourIndex = builder.contourIndex;
        this.lookState = builder.lookState;
    }

    private final int contourIndex;
    private final LookState lookState;

    /**
     * Returns the layers through getLayers, so the caller gets the list
     * VenusHelper.copyFaceDataList produces, not the stored one.
     */
    public List<FaceData> getFaceList() {
        return getLayers();
    }

    public int getFaceIndex() {
        return selectedIndex;
    }

    public List<FaceData> getContourList() {
        return getAltLayers();
    }

    /**
     * This index is separate from selectedIndex and defaults to -2 in the builder. The class
     * itself never checks it against the contour list.
     */
    public int getContourIndex() {
        return contourIndex;
    }

    public VenusData getFeaturePoints() {
        return getVenusData();
    }

    public DataEditor getBeautifyState() {
        return getDataEditor();
    }

    /**
     * Same as getVenusAltData, the data set from the builder's adjustState or setVenusAltData.
     */
    public VenusData getAdjustState() {
        return getVenusAltData();
    }

    /** The look state saved with this state, or null. */
    public LookState getLookState() {
        return lookState;
    }

    /** Whether the look state saved with this state has its flag on. */
    public boolean isFlagged() {
        return lookState != null && lookState.getFlags().isFlagEnabled();
    }

    public static ImageStateInfoBuilder builder() {
        return new ImageStateInfoBuilder();
    }

    private void setVenusData(final VenusData venusData) {
        this.venusData = VenusHelper.copyVenusData(venusData);
    }

    private void setVenusAltData(final VenusData venusAltData) {
        this.venusAltData = VenusHelper.copyVenusData(venusAltData);
    }

    /**
     * volatile, so a name set on one thread is seen by readers on another.
     */
    private volatile String projectFileName = "";

    /** The name of the project file written for the state (in StatusManager.getProjectDir()), "" when none. */
    public String getProjectFileName() {
        return projectFileName;
    }

    public void setProjectFileName(String projectFileName) {
        // A null argument is stored as "", so getProjectFileName never returns null.
        this.projectFileName = projectFileName == null ? "" : projectFileName;
    }

    /** The first point group (face outline and features) of the selected face; empty without one. */
    public PointGroup getFirstPointGroup() {
        final FeaturePoints points = selectedPoints();
        return points != null ? points.getFirstGroup() : new PointGroup();
    }

    /** The second point group (the eyeballs) of the selected face; empty without one. */
    public PointGroup getSecondPointGroup() {
        final FeaturePoints points = selectedPoints();
        return points != null ? points.getSecondGroup() : new PointGroup();
    }

    /**
     * Reads the stored layers directly, without going through getLayers. Example: with two layers,
     * a selectedIndex of -2 or of 2 gives null, and both point-group getters then return a new
     * empty PointGroup.
     */
    private FeaturePoints selectedPoints() {
        if (selectedIndex < 0 || selectedIndex >= layers.size() || layers.get(selectedIndex) == null
                || layers.get(selectedIndex).getFaceInfo() == null) {
            return null;
        }
        return layers.get(selectedIndex).getFaceInfo().getPoints();
    }

    /** The fine-tune tab the state was saved under (face contour states compare it); null before. */
    public volatile FineTuneToolBar.FineTuneTabType tabType;

    /**
     * The same FaceParams object is returned for the life of the info. Only its volatile alignData
     * changes.
     */
    private final FaceParams faceParams = new FaceParams();

    /** The parameters of the state's selected face. */
    public FaceParams getFaceParams() {
        return faceParams;
    }

    /** The parameters of a state's selected face: its align data. */
    public static final class FaceParams {
        private volatile FaceAlignData alignData;

        public FaceAlignData getAlignData() {
            return alignData;
        }

        public void setAlignData(FaceAlignData alignData) {
            this.alignData = alignData;
        }
    }

    /**
     * Each call passes the stored data through copyVenusData; the field itself is never handed
     * out.
     */
    public VenusData getVenusData() {
        return VenusHelper.copyVenusData(venusData);
    }

    public VenusData getVenusAltData() {
        return VenusHelper.copyVenusData(venusAltData);
    }

    @Override
    public String toString() {
        // Lists only the identity and mode fields. Layers, Venus data and the editor are left out.
        return "imageId=" + imageId +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", orientation=" + orientation +
                ", makeupMode=" + makeupMode +
                ", beautyMode=" + beautyMode +
                ", type=" + type;
    }

    /**
     * Defaults are type GLOBAL, selectedIndex -2, contourIndex -2 and styleName "". makeupMode,
     * beautyMode and itemSubType are read from StatusManager.getCurrent() when the builder is
     * created, so building one needs a current status.
     */
    public static final class ImageStateInfoBuilder {
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        private DataEditor dataEditor;
        private String dataPath;
        private VenusData venusData;
        private VenusData venusAltData;
        private boolean keepSession;
        private final List<FaceData> layers = new ArrayList<>();
        private final List<FaceData> altLayers = new ArrayList<>();
        private int selectedIndex = -2;
        private String styleName = "";
        private MakeupMode makeupMode = StatusManager.getCurrent().getMakeupMode();
        private BeautyMode beautyMode = StatusManager.getCurrent().getBeautyMode();
        private Type type = Type.GLOBAL;
        private ItemSubType itemSubType = StatusManager.getCurrent().getItemSubType();

        public ImageStateInfoBuilder() {
        }

        public ImageStateInfoBuilder setImageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public ImageStateInfoBuilder setImageWidth(long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public ImageStateInfoBuilder setImageHeight(long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public ImageStateInfoBuilder setOrientation(UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Clears the list before adding, so a second call replaces the earlier faces instead of
         * appending to them. faceList delegates here.
         */
        public ImageStateInfoBuilder setLayers(List<FaceData> layers) {
            this.layers.clear();
            this.layers.addAll(VenusHelper.copyFaceDataList(layers));
            return this;
        }

        public ImageStateInfoBuilder setAltLayers(List<FaceData> altLayers) {
            this.altLayers.clear();
            this.altLayers.addAll(VenusHelper.copyFaceDataList(altLayers));
            return this;
        }

        public ImageStateInfoBuilder setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            return this;
        }

        public ImageStateInfoBuilder setDataEditor(DataEditor dataEditor) {
            this.dataEditor = dataEditor;
            return this;
        }

        public ImageStateInfoBuilder setDataPath(String dataPath) {
            this.dataPath = dataPath;
            return this;
        }

        /**
         * featurePoints delegates here, so calling both keeps whichever was called last.
         */
        public ImageStateInfoBuilder setVenusData(VenusData venusData) {
            this.venusData = VenusHelper.copyVenusData(venusData);
            return this;
        }

        public ImageStateInfoBuilder setVenusAltData(VenusData venusAltData) {
            this.venusAltData = VenusHelper.copyVenusData(venusAltData);
            return this;
        }

        public ImageStateInfoBuilder setStyleName(String styleName) {
            this.styleName = styleName;
            return this;
        }

        public ImageStateInfoBuilder setType(Type type) {
            // Guava's checkNotNull throws NullPointerException on null, so type can never become
            // null.
            this.type = Preconditions.checkNotNull(type, "type can't be null");
            return this;
        }

        public ImageStateInfoBuilder setKeepSession(boolean keepSession) {
            this.keepSession = keepSession;
            return this;
        }

        private int contourIndex = -2;
        private LookState lookState;

        /**
         * The short-named methods from here on delegate to the set* methods above. Mixing the two
         * styles on one builder simply overwrites the same fields.
         */
        public ImageStateInfoBuilder imageId(long imageId) {
            return setImageId(imageId);
        }

        public ImageStateInfoBuilder width(long width) {
            return setImageWidth(width);
        }

        public ImageStateInfoBuilder height(long height) {
            return setImageHeight(height);
        }

        public ImageStateInfoBuilder orientation(UIImageOrientation orientation) {
            return setOrientation(orientation);
        }

        /** The faces; {@link #setLayers}. */
        public ImageStateInfoBuilder faceList(List<FaceData> faces) {
            return setLayers(faces);
        }

        /** The selected face; {@link #setSelectedIndex}. */
        public ImageStateInfoBuilder faceIndex(int faceIndex) {
            return setSelectedIndex(faceIndex);
        }

        public ImageStateInfoBuilder selectedIndex(int selectedIndex) {
            return setSelectedIndex(selectedIndex);
        }

        /** The face contour layers; {@link #setAltLayers}. */
        public ImageStateInfoBuilder contourList(List<FaceData> contours) {
            return setAltLayers(contours);
        }

        public ImageStateInfoBuilder contourIndex(int contourIndex) {
            this.contourIndex = contourIndex;
            return this;
        }

        /** The Venus data with the selected face's feature points; {@link #setVenusData}. */
        public ImageStateInfoBuilder featurePoints(VenusData featurePoints) {
            return setVenusData(featurePoints);
        }

        public ImageStateInfoBuilder lookState(LookState lookState) {
            this.lookState = lookState;
            return this;
        }

        /** The beautifier edits; {@link #setDataEditor}. */
        public ImageStateInfoBuilder beautifyState(DataEditor beautifyState) {
            return setDataEditor(beautifyState);
        }

        /** The adjusted (contour) Venus data; {@link #setVenusAltData}. */
        public ImageStateInfoBuilder adjustState(VenusData adjustState) {
            return setVenusAltData(adjustState);
        }

        /**
         * Fields the caller never set keep their defaults; for example, the Venus data and the
         * DataEditor stay null.
         */
        public ImageStateInfo build() {
            return new ImageStateInfo(this);
        }

    }

    public String getDataPath() {
        return dataPath;
    }

    /**
     * selectedIndex is updated before the layers are replaced. For any index other than -2 or -1,
     * the face is read from newLayers, the list passed in, so the index must be within its bounds.
     * That face's info supplies venusData and venusAltData, and each becomes null when the face or
     * its info is null. With -2 or -1, both keep their previous values.
     */
    void selectLayer(final List<FaceData> newLayers, final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        setLayers(newLayers);
        VenusData venusData = null;
        VenusData altVenusData = null;
        if (this.selectedIndex != -2 && this.selectedIndex != -1) {
            venusData = newLayers.get(this.selectedIndex) == null ? null :
                    newLayers.get(this.selectedIndex).getFaceInfo() == null ? null : newLayers.get(this.selectedIndex).getFaceInfo().getVenusData();
            altVenusData = newLayers.get(this.selectedIndex) == null ? null :
                    newLayers.get(this.selectedIndex).getFaceInfo() == null ? null : newLayers.get(this.selectedIndex).getFaceInfo().getVenusAltData();
            setVenusData(venusData);
            setVenusAltData(altVenusData);
        }
    }

    /**
     * Clearing first keeps the same list instance, which the final field requires.
     */
    void setLayers(final List<FaceData> layers) {
        this.layers.clear();
        this.layers.addAll(VenusHelper.copyFaceDataList(layers));
    }

    void setAltLayers(final List<FaceData> altLayers) {
        this.altLayers.clear();
        this.altLayers.addAll(VenusHelper.copyFaceDataList(altLayers));
    }

    /**
     * Each call returns a fresh list from copyFaceDataList, so changes to it never reach this
     * state.
     */
    public List<FaceData> getLayers() {
        return VenusHelper.copyFaceDataList(layers);
    }

    public List<FaceData> getAltLayers() {
        return VenusHelper.copyFaceDataList(altLayers);
    }

    public DataEditor getDataEditor() {
        return dataEditor;
    }

    /** The state's edit data; an empty one when the state holds none. */
    public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter getDataEdit() {
        // Without a DataEditor, each call builds a new empty DataEditCenter. Changes made to that
        // center are not kept.
        return dataEditor != null ? dataEditor.getDataEditCenter() : new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter();
    }

    /** The holder of this state's edit data; same as {@link #getDataEditor()}. */
    public DataEditor getEditHolder() {
        return getDataEditor();
    }

    public String getStyleName() {
        return styleName;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
