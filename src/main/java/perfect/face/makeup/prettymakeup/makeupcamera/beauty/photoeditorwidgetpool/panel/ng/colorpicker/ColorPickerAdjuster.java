/*
 * Runs a two-page color-picker panel held in a ViewFlipper: a basic page (color wheel, RGB
 * pickers, brightness bar, pattern spinner, shimmer and intensity pickers) and an advanced page
 * (CMYK and HSV sliders plus shimmer, gloss and brow sliders). Color edits from the wheel,
 * pickers, brightness, CMYK and HSV controls go through setRgb, which stores red, green, blue and
 * maxChannel and reports them to the ColorListener. The control that changed then re-syncs its
 * sibling views from those fields, and Page.apply pushes the fields into whichever page is shown.
 * Shimmer and brow sliders leave the color alone and report all their values together when a drag
 * ends. setPatternList fills the spinner, and the selected Pattern2 enables or disables the gloss
 * and shimmer controls.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorResolver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.widget.ColorPickerValueListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;

public class ColorPickerAdjuster {
    /**
     * Read once at class load; it shows the debug test buttons in the constructor and sets the
     * shimmer and gloss flags of Pattern2.EMPTY.
     */
    private static final boolean DEBUG = AppContext.isDebugMode();

    private final Activity activity;
    private final View rootView;
    private final ViewFlipper pageFlipper;
    //the first page
    private final ColorWheelView colorWheel;
    private final ScrollableNumberPicker redPicker;
    private final ScrollableNumberPicker greenPicker;
    private final ScrollableNumberPicker bluePicker;
    private final Spinner patternSpinner;
    private final ScrollableNumberPicker shimmerPicker;
    private final ScrollableNumberPicker intensityPicker;
    private final SeekBar brightnessBar;
    //the second page
    private final SeekBar cyanBar, magentaBar, yellowBar, blackBar;
    private final SeekBar shimmerIntensityBar, shimmerGranularityBar, shimmerDensityBar;
    private final SeekBar hueBar, saturationBar, valueBar;
    private final SeekBar glossBar, shimmerRBar, shimmerGBar, shimmerBBar;
    private final SeekBar browArchBar, browThicknessBar, browDefinitionBar, browHeadBar, browTailBar;
    private final View glossView;
    private final ViewGroupHelper shimmerGroup, shimmerSliderGroup, browGroup;

    /**
     * Built at the end of the constructor from the same root view; setDataEditCenter hands it a
     * DataEditCenter and a listener that forwards its color data.
     */
    private final ColorDataBinder colorDataBinder;

    /**
     * The current color as doubles, truncated to int only when written to views or Color.rgb; each
     * edit path goes through setRgb, and the brightness drag also scales them from values captured
     * at touch start.
     */
    private double red, green, blue;
    private double maxChannel; //[0, 255]

    /**
     * Shared by the red, green and blue pickers; it reads all three pickers, not just the one that
     * fired.
     */
    private final ColorPickerValueListener basicValueListener = new ColorPickerValueListener() {
        @Override
        public void onValueChanged(int value, boolean fromTextField) {
            // Only typed edits are acted on; other changes are ignored here, which stops
            // syncBasicPickers from feeding back into setRgb.
            if (fromTextField) {
                setRgbInt(redPicker.getValue(), greenPicker.getValue(), bluePicker.getValue());
                refreshBasicGradient();
                syncBrightness();
                syncColorWheel();
            }
        }

        @Override
        public void onValueChangeFinished() {
            // onCancel is what this class calls when an edit gesture or text entry finishes, on
            // every control that changes the color.
            colorListener.onCancel();
        }
    };

    /**
     * Brightness sets the largest channel to the bar value while keeping the ratios between
     * channels that were captured when the touch started.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        private double startRed, startGreen, startBlue;
        private double startMax;
        boolean grayStart; // true if starting color is a neutral color

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A gray start (black included) writes the bar value straight into all three
                // channels; scaling from all-zero channels could never lift black, and scaling a
                // gray would only give another gray.
                if (grayStart) {
                    setRgbInt(progress, progress, progress);
                    refreshBasicGradient();
                } else { //scale to set new max
                    // For example, a start of (200, 100, 50) has startMax 200, so progress 100
                    // gives p = 0.5 and the color (100, 50, 25).
                    double p = progress / startMax;
                    setRgb(p * startRed, p * startGreen, p * startBlue);
                    refreshBasicGradient();
                }
                // setRgb has just set maxChannel to the scaled maximum; this pins it to the exact
                // integer bar value.
                maxChannel = progress;
                // The wheel is left alone during the drag and synced only in onStopTrackingTouch.
                syncBasicPickers();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startRed = red;
            startGreen = green;
            startBlue = blue;
            //true if r==g==b
            grayStart = (red == green) && (green == blue);
            // Captured once per touch so each progress step scales from the same start, not from
            // the previous step, and rounding errors do not pile up.
            startMax = max(red, green, blue);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            syncColorWheel();
            colorListener.onCancel();
        }
    };

    /**
     * Each listener starts as a no-op EMPTY so that callbacks fired before a setter runs, such as
     * the initial setRgb in the constructor, do nothing.
     */
    private ColorListener colorListener = ColorListener.EMPTY;
    private PatternListener patternListener = PatternListener.EMPTY;
    private ShimmerValuesListener shimmerListener = ShimmerValuesListener.EMPTY;
    private BrowValuesListener browListener = BrowValuesListener.EMPTY;
    //must not be null. use empty list to represent no choice
    private List<Pattern2> patterns = Collections.emptyList();
    /**
     * Index last taken from the spinner; -1 until setPatternList runs. onItemSelected compares
     * against it to skip re-selecting the same item.
     */
    private int patternIndex = -1;

    /**
     * Looks up the colorPickerAdjuster view in the activity's current layout, so that layout must
     * already be set and must contain every id the other constructor finds.
     */
    ColorPickerAdjuster(Activity activity) {
        this(activity, activity.findViewById(R.id.colorPickerAdjuster));
    }

    private ColorPickerAdjuster(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        pageFlipper = findView(R.id.cpAdjusterViewFlipper);
        // Test buttons are only made visible and wired in debug builds; in other builds they keep
        // whatever visibility the layout gives them.
        if (DEBUG) {
            findView(R.id.cpTestButtons).setVisibility(View.VISIBLE);

            findView(R.id.cpTestSwitch).setOnClickListener(this::onTestSwitchClick);
            findView(R.id.cpTestBasicButtons).setOnClickListener(this::onTestBasicClick);
            findView(R.id.cpTestShimmers).setOnClickListener(this::onTestShimmerClick);
            findView(R.id.cpTest3dBrow).setOnClickListener(this::onTest3dBrowClick);
        }
        findView(R.id.cpSwitchButton).setOnClickListener(this::onSwitchClick);

        //region first page
        colorWheel = findView(R.id.cpBasicColorWheel);
        // The wheel reports touch drags to onWheelChanged, which rescales its color to the current
        // brightness.
        colorWheel.setOnColorChangedListener(this::onWheelChanged);

        redPicker = findView(R.id.cpBasicNumberPickerRedValue);
        greenPicker = findView(R.id.cpBasicNumberPickerGreenValue);
        bluePicker = findView(R.id.cpBasicNumberPickerBlueValue);
        // All three share one listener, which reads the three picker values together on each typed
        // change.
        redPicker.setListener(this.basicValueListener);
        greenPicker.setListener(this.basicValueListener);
        bluePicker.setListener(this.basicValueListener);

        patternSpinner = findView(R.id.cpBasicPatternSpinner);
        shimmerPicker = findView(R.id.cpBasicNumberPickerShimmerValue);
        // A shimmer change re-sends the current color with the intensity picker value; the shimmer
        // value is not part of that call.
        shimmerPicker.setListener(new ColorPickerValueListener() {
            @Override
            public void onValueChanged(int value, boolean fromTextField) {
                colorListener.onColorChanged(red, green, blue, intensityPicker.getValue());
            }

            @Override
            public void onValueChangeFinished() {
                ColorPickerAdjuster.this.colorListener.onCancel();
            }
        });

        // Must be assigned before the initial setRgb further down in this constructor, which reads
        // its value.
        intensityPicker = findView(R.id.cpBasicNumberPickerIntensityValue);
        intensityPicker.setListener(new ColorPickerValueListener() {
            @Override
            public void onValueChanged(int value, boolean fromTextField) {
                colorListener.onColorChanged(red, green, blue, value);
            }

            @Override
            public void onValueChangeFinished() {
                ColorPickerAdjuster.this.colorListener.onCancel();
            }
        });

        brightnessBar = findView(R.id.cpBasicBrightnessSeekBar);
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);
        //endregion

        //region second page
        cyanBar = findView(R.id.cpAdvancedCyanSeekBar);
        magentaBar = findView(R.id.cpAdvancedMagentaSeekBar);
        yellowBar = findView(R.id.cpAdvancedYellowSeekBar);
        blackBar = findView(R.id.cpAdvancedBlackSeekBar);
        shimmerIntensityBar = findView(R.id.cpAdvancedShimmerIntensitySeekBar);
        shimmerGranularityBar = findView(R.id.cpAdvancedShimmerGranularitySeekBar);
        shimmerDensityBar = findView(R.id.cpAdvancedShimmerDensitySeekBar);
        hueBar = findView(R.id.cpAdvancedHueSeekBar);
        saturationBar = findView(R.id.cpAdvancedSaturationSeekBar);
        valueBar = findView(R.id.cpAdvancedValueSeekBar);
        glossBar = findView(R.id.cpAdvancedGlossSeekBar);
        shimmerRBar = findView(R.id.cpAdvancedShimmerRSeekBar);
        shimmerGBar = findView(R.id.cpAdvancedShimmerGSeekBar);
        shimmerBBar = findView(R.id.cpAdvancedShimmerBSeekBar);
        browArchBar = findView(R.id.cpAdvancedBrowArchSeekBar);
        browThicknessBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
        browDefinitionBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
        browHeadBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
        browTailBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);
        // Each CMYK and HSV listener is given the id of the TextView that shows its bar's number.
        cyanBar.setOnSeekBarChangeListener(new CmykListener(R.id.cpAdvancedCyanValueText));
        magentaBar.setOnSeekBarChangeListener(new CmykListener(R.id.cpAdvancedMagentaValueText));
        yellowBar.setOnSeekBarChangeListener(new CmykListener(R.id.cpAdvancedYellowValueText));
        blackBar.setOnSeekBarChangeListener(new CmykListener(R.id.cpAdvancedBlackValueText));
        hueBar.setOnSeekBarChangeListener(new HsvListener(R.id.cpAdvancedHueValueText));
        saturationBar.setOnSeekBarChangeListener(new HsvListener(R.id.cpAdvancedSaturationValueText));
        valueBar.setOnSeekBarChangeListener(new HsvListener(R.id.cpAdvancedValueValueText));

        glossView = findView(R.id.cpAdvancedShimmerGloss); //gloss view

        // shimmerGroup covers the shimmer rows by id, while shimmerSliderGroup just below covers
        // only the six bars, so the bars can be disabled on their own.
        shimmerGroup = ViewGroupHelper.fromIds(rootView,
                R.id.cpAdvancedShimmerIntensity, R.id.cpAdvancedShimmerGranularity, R.id.cpAdvancedShimmerDensity,
                R.id.cpAdvancedShimmerR, R.id.cpAdvancedShimmerG, R.id.cpAdvancedShimmerB
        );

        shimmerSliderGroup = ViewGroupHelper.fromViews(new View[]{
                shimmerIntensityBar, shimmerGranularityBar, shimmerDensityBar,
                shimmerRBar, shimmerGBar, shimmerBBar
        });

        browGroup = ViewGroupHelper.fromIds(rootView,
                R.id.cpAdvancedBrowArch,
                R.id.cpAdvancedBrowThickness,
                R.id.cpAdvancedBrowDefinition,
                R.id.cpAdvancedBrowHeadLocation,
                R.id.cpAdvancedBrowTailLocation
        );

        //endregion

        //init colors
        setRgb(255.0, 255.0, 255.0);
        // The white thumb and black-to-white track match the initial white set just above;
        // refreshBasicGradient repaints them once the color changes.
        SeekBarStyler.setThumbColor(brightnessBar, Color.WHITE, false);
        SeekBarStyler.setTrackGradient(brightnessBar, new int[]{
                Color.BLACK, Color.WHITE
        }, false);

        SeekBarStyler.setTrackColor(cyanBar, Color.CYAN);
        SeekBarStyler.setTrackColor(magentaBar, Color.MAGENTA);
        SeekBarStyler.setTrackColor(yellowBar, Color.YELLOW);
        SeekBarStyler.setTrackGradient(blackBar, new int[]{
                Color.WHITE, Color.BLACK
        }, false);
        // Unlike the other bars, the hue bar gets its track from SeekBarStyler.setHueTrack rather
        // than from colors given here.
        SeekBarStyler.setHueTrack(hueBar);
        SeekBarStyler.setTrackGradient(saturationBar, new int[]{
                Color.WHITE, Color.BLACK
        }, false);
        SeekBarStyler.setProgressColor(valueBar, Color.WHITE);

        SeekBarStyler.setThumbColor(cyanBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(magentaBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(yellowBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(blackBar, Color.WHITE, false);

        SeekBarStyler.setThumbColor(hueBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(saturationBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(valueBar, Color.WHITE, false);

        // Both init methods create listeners that look up their TextViews through rootView, so
        // they run after rootView is set.
        initShimmerListeners();
        initBrowListeners();

        // Created late; getDataEditCenter and setDataEditCenter use it afterwards.
        this.colorDataBinder = new ColorDataBinder(rootView);

        // Shows the basic page and pushes the initial white into its gradient, pickers, brightness
        // bar and wheel.
        showPage(Page.BASIC);
    }

    //region view click method

    private void onTestSwitchClick(View v) {
        // Flipper child indexes match Page ordinals, so this toggles between BASIC and ADVANCED.
        showPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ? Page.BASIC.next() : Page.BASIC);
    }

    private void onTestBasicClick(View v) {
        setPatternVisible(true);
        setShimmerVisible(true);
    }

    private void onTestShimmerClick(View v) {
        showGlossView();
    }

    private void onTest3dBrowClick(View v) {
        setBrowVisible(true);
    }

    private void onSwitchClick(View v) {
        // The button's activated state records which view is showing; it is flipped on each click,
        // and the target is shown when the button was activated before the click and hidden
        // otherwise.
        boolean isPage1Visible = v.isActivated();
        v.setActivated(!isPage1Visible);
        // With the multi-color blender enabled, the blender view is toggled and the flipper is
        // left unchanged.
        if (ColorPickerUnit.isMultiColorBlenderEnabled()) {
            findView(R.id.color_picker_multi_color_blender).setVisibility(isPage1Visible ? View.VISIBLE : View.GONE);
        } else {
            pageFlipper.setVisibility(isPage1Visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only touch changes are handled; colors set through syncColorWheel come back with fromTouch
     * false and are ignored, so they do not loop.
     */
    private void onWheelChanged(int newColor, boolean fromTouch, boolean isTrackingEnd) {
        if (fromTouch) {
            // The wheel color is rescaled so that a channel at 255 becomes the current maxChannel,
            // which lets the wheel pick the hue while brightness stays put.
            setFromColor(newColor);
            syncBrightness();
            syncBasicPickers();
            if (isTrackingEnd) {
                // Fired once at the end of a drag, not on every move.
                colorListener.onCancel();//called when tracking ends
            }
        }
    }

    /**
     * Delegates to the binder.
     */
    public DataEditCenter getDataEditCenter() {
        return this.colorDataBinder != null ? this.colorDataBinder.getDataEditCenter() : null;
    }

//endregion

    private void initShimmerListeners() {
        // The gloss bar shares the shimmer listener, so ending a drag on any of these bars reports
        // all seven shimmer values.
        shimmerIntensityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerIntensityValueText));
        shimmerGranularityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerGranularityValueText));
        shimmerDensityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerDensityValueText));
        glossBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedGlossValueText));

        // The R, G and B bars also repaint their thumbs in the mixed color while the user drags.
        shimmerRBar.setOnSeekBarChangeListener(new ShimmerRgbListener(R.id.cpAdvancedShimmerRValueText));
        shimmerGBar.setOnSeekBarChangeListener(new ShimmerRgbListener(R.id.cpAdvancedShimmerGValueText));
        shimmerBBar.setOnSeekBarChangeListener(new ShimmerRgbListener(R.id.cpAdvancedShimmerBValueText));

        SeekBarStyler.setProgressColor(shimmerRBar, Color.RED);
        SeekBarStyler.setProgressColor(shimmerGBar, Color.GREEN);
        SeekBarStyler.setProgressColor(shimmerBBar, Color.BLUE);

        SeekBarStyler.setThumbColor(shimmerRBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerGBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerBBar, Color.BLACK, false);
    }

    private void initBrowListeners() {
        // The offset only changes the displayed number, so with -100 a progress of 150 shows as
        // 50; browListener still gets the raw progress.
        browArchBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowArchValueText, -100));
        browThicknessBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowThicknessValueText, -100));
        browDefinitionBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
        browHeadBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowHeadLocationValueText, -100));
        browTailBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowTailLocationValueText, -100));

        // Only the arch and thickness bars get the custom track background.
        int browBgColor = ColorResolver.getColor2(R.color.seek_bar_progress_bg_feature_room);
        SeekBarStyler.setTrackBackgroundColor(browArchBar, browBgColor);
        SeekBarStyler.setTrackBackgroundColor(browThicknessBar, browBgColor);
    }

    //region publics

    void applyCachedLipstick(CachedLipstickData colorCache) {
        // Makes the gloss and shimmer rows visible first, then loads the cached values;
        // setProgress here is not a user drag, so the value texts update but shimmerListener is
        // not notified.
        showGlossView();
        shimmerIntensityBar.setProgress(colorCache.getShimmerIntensity());
        shimmerGranularityBar.setProgress(colorCache.getShimmerGranularity());
        shimmerDensityBar.setProgress(colorCache.getShimmerDensity());
        glossBar.setProgress(colorCache.getGlossIntensity());

        // The glitter color is split into its R, G and B components for the three shimmer bars.
        int glitterColor = colorCache.getGlitterColor();
        setShimmerRgb(Color.red(glitterColor),
                Color.green(glitterColor), Color.blue(glitterColor));
    }

    /**
     * Raw progress values are written, so the texts show them with each bar's offset applied;
     * browListener is not called.
     */
    void setBrowValues(int arch, int thickness, int definition, int head, int tail) {
        browArchBar.setProgress(arch);
        browThicknessBar.setProgress(thickness);
        browDefinitionBar.setProgress(definition);
        browHeadBar.setProgress(head);
        browTailBar.setProgress(tail);
    }

    /**
     * Turns every adjusting control on or off; the values they show are kept.
     */
    void setAdjustEnabled(boolean enabled) {
        // Enabling turns the gloss and shimmer bars back on whatever the selected pattern allows;
        // updatePatternState is not re-run here.
        for (View v : new View[]{colorWheel, redPicker, greenPicker, bluePicker, patternSpinner, shimmerPicker,
                intensityPicker, brightnessBar, cyanBar, magentaBar, yellowBar, blackBar, hueBar, saturationBar, valueBar,
                glossBar, shimmerIntensityBar, shimmerGranularityBar, shimmerDensityBar, shimmerRBar, shimmerGBar, shimmerBBar,
                browArchBar, browThicknessBar, browDefinitionBar, browHeadBar, browTailBar}) {
            v.setEnabled(enabled);
        }
    }

    void setIntensityEnabled(boolean enabled) {
        intensityPicker.setEnabled(enabled);
    }

    private void onBrowTick() {
    }

    /**
     * Shows the gloss view and the shimmer rows; their enabled state is set separately by the
     * selected pattern.
     */
    private void showGlossView() {
        glossView.setVisibility(View.VISIBLE);
        shimmerGroup.show();
    }

    /**
     * Programmatic progress does not reach ShimmerRgbListener's fromUser branch, so the thumb
     * colors are refreshed here by hand.
     */
    private void setShimmerRgb(int r, int g, int b) {
        shimmerRBar.setProgress(r);
        shimmerGBar.setProgress(g);
        shimmerBBar.setProgress(b);
        refreshShimmerGradient();
    }

    /**
     * Also refreshes the brightness gradient; the pickers, brightness bar and wheel are left for
     * the caller to sync.
     */
    private void setFromColor(int color) {
        setRgb(scaleToMax(Color.red(color)),
                scaleToMax(Color.green(color)),
                scaleToMax(Color.blue(color)));
        refreshBasicGradient();
    }

    //scale an channel (red, green, or blue) to the set maxChannel range
    private double scaleToMax(int a) {
        // For example, with maxChannel 128 a channel of 255 becomes 128.0 and a channel of 100
        // becomes about 50.2.
        return a * maxChannel / 255;
    }

    private int currentColor() {
        // The double channels are truncated, so 127.9 gives 127.
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    /**
     * Package-level entry for integer channels; it does the same as setRgb, including notifying
     * the color listener.
     */
    void setRgbInt(int r, int g, int b) {
        setRgb(r, g, b);
    }

    /**
     * Stores the channels and notifies the listener but updates no views; each caller refreshes
     * the views it needs.
     */
    private void setRgb(double r, double g, double b) {
        red = r;
        green = g;
        blue = b;
        // maxChannel always follows the new channels here, so brightness stays consistent with the
        // color.
        maxChannel = max(r, g, b);
        // The intensity comes from the picker on each call, so color and intensity reach the
        // listener together.
        colorListener.onColorChanged(r, g, b, intensityPicker.getValue());
        Log.debug("ColorPickerAdjuster", "[setRgb] rgb=" + r + "\t," + g + "\t," + b);
    }

    void setColorListener(ColorListener l) {
        // Nulls are rejected; pass ColorListener.EMPTY to detach.
        this.colorListener = Objects.requireNonNull(l);
    }

    void setPatternListener(PatternListener l) {
        this.patternListener = l;
    }

    void setShimmerListener(ShimmerValuesListener l) {
        this.shimmerListener = l;
    }

    void setBrowListener(BrowValuesListener l) {
        this.browListener = l;
    }

    //endregion

    void setDataEditCenter(DataEditCenter dataEditCenter) {
        // The binder's listener forwards data straight to colorListener, and the flipper is hidden
        // afterwards.
        this.colorDataBinder.setDataEditCenter(dataEditCenter);
        this.colorDataBinder.setColorDataListener(new ColorDataBinder.ColorDataListener() {
            public void onRefresh() {
                // A refresh re-sends the stored color with the intensity picker value.
                colorListener.onColorChanged(red, green, blue, getIntensityValue());
            }

            public void onColorDataChanged(YMKPrimitiveData.ColorValue colorData) {
                // Values from the edit center go to the listener directly; red, green, blue and
                // the views are not updated from them.
                colorListener.onColorChanged(colorData.getRed(), colorData.getGreen(), colorData.getBlue(), colorData.getIntensity());
            }

        });
        this.pageFlipper.setVisibility(View.GONE);
    }

    //region refresh gradient drawables

    private void refreshBasicGradient() {
        // The thumb shows the current color, and the track runs from black to the same hue at full
        // brightness.
        int color = currentColor();
        // Scales the largest channel up to 255; for (100, 50, 25) the factor is 2.55, giving a
        // track end of (255, 127, 63).
        double maxFraction = 255.0 / max(red, green, blue);
        SeekBarStyler.setThumbColor(brightnessBar, color, true);

        SeekBarStyler.setTrackGradient(brightnessBar, new int[]{
                Color.BLACK, Color.rgb((int) (red * maxFraction), (int) (green * maxFraction), (int) (blue * maxFraction))
        }, true);
    }

    private void refreshAdvancedGradient() {
        int color = currentColor();
        double maxFraction = 255.0 / max(red, green, blue);

        // The saturation track runs from white to the current color, and the value track runs from
        // black to the full-brightness color.
        SeekBarStyler.setTrackGradient(saturationBar, new int[]{
                Color.WHITE, color
        }, true);

        SeekBarStyler.setTrackGradient(valueBar, new int[]{
                Color.BLACK, Color.rgb((int) (red * maxFraction), (int) (green * maxFraction), (int) (blue * maxFraction))
        }, true);

        // Each CMYK and HSV thumb shows the current color.
        SeekBarStyler.setThumbColor(cyanBar, color, true);
        SeekBarStyler.setThumbColor(magentaBar, color, true);
        SeekBarStyler.setThumbColor(yellowBar, color, true);
        SeekBarStyler.setThumbColor(blackBar, color, true);

        SeekBarStyler.setThumbColor(hueBar, color, true);
        SeekBarStyler.setThumbColor(saturationBar, color, true);
        SeekBarStyler.setThumbColor(valueBar, color, true);
    }

    private void refreshShimmerGradient() {
        // The thumbs show the color mixed from the three shimmer bars.
        int color = Color.rgb(shimmerRBar.getProgress(), shimmerGBar.getProgress(), shimmerBBar.getProgress());
        SeekBarStyler.setThumbColor(shimmerRBar, color, true);
        SeekBarStyler.setThumbColor(shimmerGBar, color, true);
        SeekBarStyler.setThumbColor(shimmerBBar, color, true);
    }

    //endregion

    //region sync data

    private void syncBasicPickers() {
        // Channels are truncated before being shown.
        redPicker.setValue((int) red, false);
        greenPicker.setValue((int) green, false);
        bluePicker.setValue((int) blue, false);
    }

    private void syncBrightness() {
        // The bar shows the largest channel, truncated.
        brightnessBar.setProgress((int) maxChannel);
    }

    private void syncColorWheel() {
        colorWheel.setColor(currentColor());
    }

    private void syncCmykSliders() {
        // RGB to CMYK on a 0 to 1 scale: k = 1 - max, and each ink = (1 - channel - k) / (1 - k);
        // for (255, 128, 0), k = 0, c = 0, m is about 0.498 (shown 49) and y = 1 (shown 100).
        double r = red / 255.0, g = green / 255.0, b = blue / 255.0;
        double k = 1.0 - max(r, g, b);
        double c = (1.0 - r - k) / (1.0 - k);
        double m = (1.0 - g - k) / (1.0 - k);
        double y = (1.0 - b - k) / (1.0 - k);
        cyanBar.setProgress((int) (100.0 * c));
        magentaBar.setProgress((int) (100.0 * m));
        yellowBar.setProgress((int) (100.0 * y));
        blackBar.setProgress((int) (100.0 * k));
    }

    private void syncHsvSliders() {
        double hue, saturation, lightness;
        // v is the largest channel, and chroma is the spread between the largest and smallest.
        double v = max(red, green, blue);
        double chroma = v - min(red, green, blue);

        if (v == 0.0) {
            saturation = 0.0;
        } else {
            saturation = 100.0 * (chroma / v);
        }

        // Gray has no hue, so it is set to 0; otherwise the branch for the largest channel picks
        // the 60-degree sector.
        if (min(red, green, blue) == max(red, green, blue)) {
            hue = 0.0;
        } else if (red == v) {
            hue = (green - blue) / chroma;
        } else if (green == v) {
            hue = 2.0 + (blue - red) / chroma;
        } else if (blue == v) {
            hue = 4.0 + (red - green) / chroma;
        } else {
            hue = 0.0;
        }

        // For (255, 128, 0): red is largest, (128 - 0) / 255 is about 0.502, times 60 gives about
        // 30.1, and the bar shows 30; the result is capped at 360.
        hue = min(hue * 60.0, 360.0);

        // A negative hue from the red branch is wrapped, so (255, 0, 128) gives about -30.1 and
        // then about 329.9.
        if (hue < 0.0) {
            hue += 360.0;
        }

        // The value bar gets the largest channel as a percentage of 255.
        lightness = (v / 255.0) * 100.0;
        hueBar.setProgress((int) hue);
        saturationBar.setProgress((int) saturation);
        valueBar.setProgress((int) lightness);
    }

    /**
     * The list and index are stored before the adapter is set, so getSelectedPattern and the
     * listener already see them; the list must not be null.
     */
    final void setPatternList(List<Pattern2> patterns, int selectedPosition) {
        Log.debug("ColorPickerAdjuster", "[setPatternList] list.size()" + patterns.size() + " selectedPosition=" + selectedPosition);
        setPatternVisible(true);

        this.patterns = patterns;
        this.patternIndex = selectedPosition;

        ArrayAdapter<Pattern2> adapter = new ArrayAdapter<>(activity, R.layout.color_picker_spinner_text, patterns);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(adapter);
        // The selection is set before the listener is attached, and the listener skips a position
        // equal to patternIndex, so the initial selection does not notify patternListener.
        patternSpinner.setSelection(selectedPosition);
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (patternIndex == position) {
                    return;
                }
                // Out-of-range positions are logged and neither patternIndex nor patternListener
                // changes.
                if (position >= 0 && position < ColorPickerAdjuster.this.patterns.size()) {
                    ColorPickerAdjuster.this.patternIndex = position;
                    updatePatternState();

                    //region special
                    glossView.setEnabled(getSelectedPattern().glossEnabled);
                    shimmerGroup.setEnabled(getSelectedPattern().shimmerEnabled);
                    //endregion
                    //notify listener
                    patternListener.onPatternChanged(ColorPickerAdjuster.this.patterns.get(position));
                } else {
                    Log.e("ColorPickerAdjuster", "invalid pattern position=" + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("ColorPickerAdjuster", "nothing selected");
            }
        });

        // Applies the initially selected pattern's flags directly, since the listener ignores that
        // position.
        updatePatternState();
    }

    private void updatePatternState() {
        // getSelectedPattern reads the spinner's position, not patternIndex, and gives
        // Pattern2.EMPTY when nothing valid is selected.
        glossView.setEnabled(getSelectedPattern().glossEnabled);
        glossBar.setEnabled(getSelectedPattern().glossEnabled);
        shimmerGroup.setEnabled(getSelectedPattern().glossEnabled);
        shimmerSliderGroup.setEnabled(getSelectedPattern().shimmerEnabled);
    }



    private Pattern2 getSelectedPattern() {
        // An empty pattern list or a position outside it falls back to Pattern2.EMPTY.
        int position = patternSpinner.getSelectedItemPosition();
        if (position >= 0 && position < patterns.size()) {
            return patterns.get(position);
        } else {
            Log.e("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
            return Pattern2.EMPTY;
        }
    }

    private void setPatternVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        // The spinner, its icon and its label are shown or hidden together.
        patternSpinner.setVisibility(vis);
        findView(R.id.cpBasicPatternSpinnerIcon).setVisibility(vis);
        findView(R.id.cpBasicTextPattern).setVisibility(vis);
    }

    final void setShimmerVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        // The shimmer picker and its label are shown or hidden together.
        shimmerPicker.setVisibility(vis);
        findView(R.id.cpBasicTextShimmer).setVisibility(vis);
    }

    final void setBrowVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        // Shows or hides all five brow rows as one group.
        this.browGroup.setVisibility(vis);
    }

    //endregion

    public static class Pattern2 {
        /**
         * The fallback with empty value and label and supported false; its shimmer and gloss flags
         * follow DEBUG.
         */
        public static Pattern2 EMPTY = new Pattern2("", "", false, DEBUG, DEBUG);
        public final String value;
        /** The name of the pattern: its value. */
        public final String name;
        public final String label;
        private final boolean supported;
        private final boolean shimmerEnabled;
        private final boolean glossEnabled;

        public Pattern2(String value, String label, boolean supported, boolean shimmerEnabled, boolean glossEnabled) {
            this.value = value;
            this.name = value;
            this.label = label;
            this.supported = supported;
            this.shimmerEnabled = shimmerEnabled;
            this.glossEnabled = glossEnabled;
        }

        /**
         * ArrayAdapter uses toString for each spinner row, so unsupported patterns are marked in
         * the list.
         */
        public String toString() {
            if (supported) {
                return label;
            } else {
                return label + " (not supported by SDK)";
            }
        }
    }

    /**
     * Base listener that writes each progress into its TextView, whether the change came from the
     * user or from code.
     */
    private class TextValueListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView valueText;

        TextValueListener(int valueTextId) {
            // Looks up the text through the outer rootView, so it must be constructed after
            // rootView is set.
            this.valueText = findView(valueTextId);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            valueText.setText(String.valueOf(progress));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * The displayed number gets the offset added before the base class writes it.
     */
    private final class BrowSeekBarListener extends TextValueListener {
        private final int offset;

        BrowSeekBarListener(int valueTextId, int offset) {
            super(valueTextId);
            this.offset = offset;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress + offset, fromUser);
            if (fromUser) {
                // Only user drags call onBrowTick; programmatic values from setBrowValues do not.
                onBrowTick();
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // report all brow values together once tracking ends
            browListener.onBrowValuesTrackEnd(browArchBar.getProgress(),
                    browThicknessBar.getProgress(),
                    browDefinitionBar.getProgress(),
                    browHeadBar.getProgress(),
                    browTailBar.getProgress());
        }
    }

    /**
     * Inherits the report of all shimmer values at drag end from ShimmerSeekBarListener.
     */
    private final class ShimmerRgbListener extends ShimmerSeekBarListener {
        ShimmerRgbListener(int valueTextId) {
            super(valueTextId);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                // Only user drags refresh here; setShimmerRgb refreshes by hand for code changes.
                refreshShimmerGradient();
            }
        }
    }

    /**
     * Adds the drag-end report to the base class, which only writes the progress text.
     */
    private class ShimmerSeekBarListener extends TextValueListener {
        ShimmerSeekBarListener(int valueTextId) {
            super(valueTextId);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // report all shimmer values together once tracking ends
            shimmerListener.onShimmerValuesTrackEnd(glossBar.getProgress(),
                    shimmerIntensityBar.getProgress(),
                    shimmerGranularityBar.getProgress(),
                    shimmerDensityBar.getProgress(),
                    shimmerRBar.getProgress(),
                    shimmerGBar.getProgress(),
                    shimmerBBar.getProgress());
        }
    }

    private final class HsvListener extends TextValueListener {
        HsvListener(int valueTextId) {
            super(valueTextId);
        }

        /**
         * Reads all three HSV bars, not just the one that moved, and rebuilds the color from them.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                // Standard HSV to RGB by 60-degree sector. Hue 360 wraps to 0, so it gives the
                // same color as hue 0.
                double h = (hueBar.getProgress() % 360) / 360.0;
                double s = saturationBar.getProgress() / 100.0;
                double v = 255.0 * (valueBar.getProgress() / 100.0);
                // hi is the 60-degree sector and f the fraction within it; for hue 30, s 100 and v
                // 100: h is about 0.083, hi = 0, f = 0.5, p = 0, q = t = 127.5, which gives (255,
                // 127.5, 0).
                int hi = (int) (h * 6.0);
                double f = (h * 6.0) - hi;
                double p = v * (1.0 - s);
                double q = v * (1.0 - (f * s));
                double t = v * (1.0 - ((1.0 - f) * s));
                switch (hi) {
                    case 0:
                        setRgb(v, t, p);
                        break;
                    case 1:
                        setRgb(q, v, p);
                        break;
                    case 2:
                        setRgb(p, v, t);
                        break;
                    case 3:
                        setRgb(p, q, v);
                        break;
                    case 4:
                        setRgb(t, p, v);
                        break;
                    case 5:
                        setRgb(v, p, q);
                        break;
                    default:
                        Log.e("ColorPickerAdjuster", "Something went wrong when converting from HSV to RGB. Input was " + h + ", " + s + ", " + v);
                        break;
                }
                // After an HSV edit the thumbs and the CMYK sliders are synced; the HSV bars
                // themselves are left as the user set them.
                refreshAdvancedGradient();
                syncCmykSliders();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            colorListener.onCancel();
        }
    }

    private final class CmykListener extends TextValueListener {
        CmykListener(int valueTextId) {
            super(valueTextId);
        }

        /**
         * Each channel = 255 x (100 - ink) / 100 x (100 - black) / 100; with c = 0, m = 50, y =
         * 100 and k = 0 this gives (255, 127.5, 0), and k = 50 halves each channel.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                int cyan = cyanBar.getProgress();
                int magenta = magentaBar.getProgress();
                int yellow = yellowBar.getProgress();
                int black = blackBar.getProgress();
                setRgb(((100 - cyan) * 255) * (100 - black) / 10000.0,
                        ((100 - magenta) * 255) * (100 - black) / 10000.0,
                        ((100 - yellow) * 255) * (100 - black) / 10000.0);
                // The thumbs and the HSV sliders follow the new color; the basic page is brought
                // up to date when it is shown through Page.apply.
                refreshAdvancedGradient();
                syncHsvSliders();
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            colorListener.onCancel();
        }

    }

    @FunctionalInterface
    interface BrowValuesListener {
        /**
         * The no-op default for browListener.
         */
        BrowValuesListener EMPTY = (arch, thickness, definition, head, tail) -> doNothing();

        static void doNothing() {
            //do nothing
        }

        void onBrowValuesTrackEnd(int arch, int thickness, int definition, int head, int tail);
    }

    @FunctionalInterface
    interface ShimmerValuesListener {
        /**
         * The no-op default for shimmerListener.
         */
        ShimmerValuesListener EMPTY = (gloss, intensity, granularity, density, r, g, b) -> {
            //do nothing
        };

        void onShimmerValuesTrackEnd(int gloss, int intensity, int granularity, int density, int r, int g, int b);

    }

    @FunctionalInterface
    interface PatternListener {
        /**
         * The no-op default for patternListener.
         */
        PatternListener EMPTY = pattern -> {
            //do nothing
        };

        void onPatternChanged(Pattern2 pattern);
    }

    interface ColorListener {
        /**
         * The no-op default that colorListener starts with; setColorListener accepts it in place
         * of null.
         */
        ColorListener EMPTY = new ColorListener() {
            public void onColorChanged(double red, double green, double blue, double intensity) {

            }

            public void onCancel() {

            }


        };

        /**
         * Receives each color set through setRgb, plus data forwarded by the color binder.
         */
        void onColorChanged(double red, double green, double blue, double intensity);

        /**
         * Called when a drag or text entry on a color control ends.
         */
        void onCancel();
    }

    //region private methods

    public enum Page {
        /**
         * Ordinals must match the flipper's child order: BASIC is child 0 and ADVANCED is child 1.
         */
        BASIC {
            @Override
            Page next() {
                return ADVANCED;
            }

            @Override
            void apply(ColorPickerAdjuster adjuster) {
                // Pushes the stored color into every basic-page view, since edits on the advanced
                // page do not update them.
                adjuster.refreshBasicGradient();
                adjuster.syncBasicPickers();
                adjuster.syncBrightness();
                adjuster.syncColorWheel();
            }
        }, ADVANCED {
            @Override
            Page next() {
                return BASIC;
            }

            @Override
            void apply(ColorPickerAdjuster adjuster) {
                // Pushes the stored color into the thumbs and the CMYK and HSV bars.
                adjuster.refreshAdvancedGradient();
                adjuster.syncCmykSliders();
                adjuster.syncHsvSliders();
            }
        };

        /**
         * Toggles to the other page.
         */
        abstract Page next();

        abstract void apply(ColorPickerAdjuster adjuster);
    }

    /**
     * Switches the flipper child first, then syncs that page's views from the stored color.
     */
    final void showPage(Page page) {
        pageFlipper.setDisplayedChild(page.ordinal());
        page.apply(this);
    }

    final void refreshCurrentPage() {
        // Re-syncs whichever page the flipper shows without switching.
        this.currentPage().apply(this);
    }

    private Page currentPage() {
        // Maps the flipper index to a Page; an index of 2 or more would throw
        // ArrayIndexOutOfBoundsException.
        return Page.values()[pageFlipper.getDisplayedChild()];
    }

    private <T extends View> T findView(int id) {
        // Generic lookup inside the panel's root view; the result is cast to the caller's expected
        // type.
        return this.rootView.findViewById(id);
    }

    public static double max(double... values) {
        // Starts from Integer.MIN_VALUE, so an empty argument list returns that value; for (200,
        // 100, 50) it returns 200.
        double max = Integer.MIN_VALUE;
        for (double d : values) {
            max = Math.max(d, max);
        }
        return max;
    }

    public static double min(double... values) {
        // Starts from Integer.MAX_VALUE, so an empty argument list returns that value.
        double min = Integer.MAX_VALUE;
        for (double d : values) {
            min = Math.min(d, min);
        }
        return min;
    }

    /**
     * The intensity that setRgb and onRefresh send along with each color.
     */
    public final int getIntensityValue() {
        return this.intensityPicker.getValue();
    }

    public final int getShimmerValue() {
        return this.shimmerPicker.getValue();
    }

    public final void setShimmerValue(int value) {
        // Values outside the picker's min to max range are logged and the picker keeps its value.
        if (this.shimmerPicker.getMinValue() <= value && value <= this.shimmerPicker.getMaxValue()) {
            this.shimmerPicker.setValue(value, false);
        } else {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerPicker.getMinValue() + "," + shimmerPicker.getMaxValue() + ")");
        }

    }

    public final void setIntensityValue(int value) {
        // Same range check as setShimmerValue, applied to the intensity picker.
        if (this.intensityPicker.getMinValue() <= value && value <= this.intensityPicker.getMaxValue()) {
            this.intensityPicker.setValue(value, false);
        } else {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() + "," + intensityPicker.getMaxValue() + ")");
        }
    }

    //endregion
}
