/*
 * A debug screen that takes a hex colour, an optional distance limit and a makeup feature, then
 * lists the palette shades close to that colour. Fields are views found lazily, plus an engine
 * that is initialized in onCreate and released in onDestroy. On each run, findShadeGroup loads the
 * feature's palettes on an IO thread and computes shade distances on a computation thread. It
 * keeps shades within the limit and shows them on the main thread. A session opened at the start
 * of each run is closed when the stream finishes, fails or is disposed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusModelLoader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder.ShadePaletteAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils
import ui.RoundedColorView

class ShadeGroupFinderActivity : BaseFragmentActivity() {
    private val venus by lazy { VenusModelLoader.getEngine() }
    private val colorCodeEditText by lazy { findViewById<EditText>(R.id.colorCodeEditText) }
    private val hexColorView by lazy { findViewById<RoundedColorView>(R.id.hexColorView) }
    private val distanceThresholdEditText by lazy { findViewById<EditText>(R.id.distanceThresholdEditText) }
    private val featureSpinner by lazy { findViewById<Spinner>(R.id.featureSpinner) }
    private val executeButton by lazy { findViewById<Button>(R.id.executeButton) }
    private val resultTextView by lazy { findViewById<TextView>(R.id.resultTextView) }
    private val paletteRecyclerView by lazy { findViewById<RecyclerView>(R.id.paletteRecyclerView) }
    private val backButton by lazy { findViewById<ImageView>(R.id.backButton) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shade_group_finder)

        venus.initialize()

        val hexKeyListener = HexKeyListener()
        // The listener serves as both key listener and input filter, and the length filter caps
        // entry at six hex digits.
        colorCodeEditText.run {
            keyListener = hexKeyListener
            filters = arrayOf(hexKeyListener, InputFilter.LengthFilter(6))
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Text is parsed as base 16, so "ff0000" gives 0xFF0000, and empty text falls
                    // back to black; OR-ing with Color.BLACK forces full alpha, making 0xFF0000
                    // opaque red.
                    val color = s?.toString()?.toIntOrNull(16) ?: Color.BLACK
                    hexColorView.setColor(Color.BLACK or color)
                }
            })
        }
        // Sets the swatch to black at start, before any text change fires the watcher.
        hexColorView.setColor(Color.BLACK)

        distanceThresholdEditText.run {
            // Pressing Done on the threshold field hides the keyboard and runs the same search as
            // the Execute button; other actions return false so default handling still applies.
            setOnEditorActionListener { textView, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    val imm = AppContext.get().getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(textView.windowToken, 0)

                    executeButton.performClick()

                    true
                } else {
                    false
                }
            }
        }

        // Spinner entries are the display names in enum order, and findShadeGroup maps the
        // selected string back through Feature.fromDisplayName.
        enumValues<Feature>()
                .map(Feature::displayName)
                .toTypedArray()
                .let { features -> ArrayAdapter<String>(this, R.layout.item_spinner_shade_group_finder, features) }
                .let(featureSpinner::setAdapter)

        executeButton.setOnClickListener {
            paletteRecyclerView.requestFocus()
            findShadeGroup()
        }

        paletteRecyclerView.addItemDecoration(ShadePaletteAdapter.Decoration())

        backButton.setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        val venusSession = openEmptySession()

        resultTextView.text = ""
        paletteRecyclerView.adapter = null

        // Unlike the preview swatch, this value gets no alpha bits: "ff0000" reaches
        // computeDistances as 0x00FF0000, and unparsable or empty text becomes Color.BLACK.
        val color = colorCodeEditText.text
                .toString()
                .toIntOrNull(16)
                ?: Color.BLACK
        // Blank or unparsable input becomes Float.MAX_VALUE, so the filter below keeps every
        // finite distance.
        val distanceThreshold = distanceThresholdEditText.text
                .toString()
                .toFloatOrNull()
                ?: Float.MAX_VALUE
        val feature = Feature.fromDisplayName(featureSpinner.selectedItem as String)

        // Palette lookup runs on the IO scheduler and shade extraction plus distance scoring on
        // the computation scheduler. Matches are collected into one list before switching to the
        // main thread for the UI update.
        Single.fromCallable { feature.getPanelIds().map(PanelDataCenter::getPalette) }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(ShadeFinderUtils.manager::extractShades)
                .map { d -> ShadeFinderUtils.manager.computeDistances(color, d) }
                .flattenAsObservable { it }
                .filter { it.distance <= distanceThreshold }
                .map { ShadePaletteAdapter.Item(it.palette, it.shade, it.distance) }
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .let {
                    // Closes the session opened at the top of this method on success, on error and
                    // on disposal.
                    it.doFinally(venusSession::close)
                }
                .subscribe({ r ->
                    if (r.isNotEmpty()) {
                        // Shows the number of matching shades, and the adapter renders them in the
                        // list.
                        resultTextView.text = r.size.toString()
                        paletteRecyclerView.adapter = ShadePaletteAdapter(this, r)
                    } else {
                        resultTextView.text = "No data."
                    }
                }, {
                    // Any failure in loading, extracting or scoring ends up here and is logged
                    // with its throwable.
                    resultTextView.text = "Get data failed."
                    Log.e(TAG, "Get data failed.", it)
                }).let(::addDisposable)
    }

    override fun onDestroy() {
        venus.release()

        super.onDestroy()
    }

    /**
     * Each constant pairs a spinner label with the palette ids it searches.
     */
    enum class Feature(
            val displayName: String
    ) {
        LIPSTICK("Lipstick") {
            override fun getPanelIds(): List<String> {
                // Joins the LIP_STICK ids for argument 1 with all two-colour lipstick palettes
                // into one list.
                return PanelDataCenter.getPaletteIds(BeautyMode.LIP_STICK, 1) + PanelDataCenter.getAllTwoColorLipstickPalettes()
            }
        },
        FOUNDATION("Foundation") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.SKIN_TONER, 1)
            }
        },
        BLUSH("Blush") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.BLUSH, 1)
            }
        },
        EYE_SHADOW("Eye shadow") {
            override fun getPanelIds(): List<String> {
                // Gathers ids for EYE_SHADOW with the second argument taken from 1 through 5, in
                // that order, into one flat list.
                return (1..5)
                        .flatMap { PanelDataCenter.getPaletteIds(BeautyMode.EYE_SHADOW, it) }
            }
        },
        EYELASHES("Eyelashes") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.EYE_LASHES, 1)
            }
        },
        EYELINER("Eyeliner") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIds(BeautyMode.EYE_LINES, 1)
            }
        },
        HAIR_COLOR("Hair color") {
            override fun getPanelIds(): List<String> {
                // Same approach as eye shadow, with the second argument taken from 1 and 2.
                return (1..2).flatMap { PanelDataCenter.getPaletteIds(BeautyMode.HAIR_DYE, it) }
            }
        };

        abstract fun getPanelIds(): List<String>

        companion object {
            // Checks that a constant with this label exists, then returns the first such constant,
            // so "Eye shadow" gives EYE_SHADOW. An unknown label throws IllegalArgumentException
            // instead of the NoSuchElementException that first would raise.
            fun fromDisplayName(displayName: String): Feature {
                return values()
                        .takeIf { values ->
                            values.any { feature -> feature.displayName == displayName }
                        }
                        ?.first { feature ->
                            feature.displayName == displayName
                        }
                        ?: throw IllegalArgumentException("No enum constant for display name=$displayName.")
            }
        }
    }

    companion object {
        private const val TAG = "ShadeGroupFinderActivity"
    }
}
