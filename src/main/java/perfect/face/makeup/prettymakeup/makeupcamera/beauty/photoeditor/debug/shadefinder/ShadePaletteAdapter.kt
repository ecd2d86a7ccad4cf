/*
 * Shows a fixed list of shade matches in a RecyclerView whose rows are built in code, with no
 * layout resources. onCreateViewHolder builds each row as a horizontal LinearLayout with a 32dp
 * square swatch followed by a text. onBindViewHolder paints the swatch with the shade's colour and
 * writes the palette id, colour index, RGB hex and distance into the text. Decoration puts 4dp
 * around every row, and the companion's dp helper turns these sizes into pixels.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder

import android.app.Activity
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.pf.ymk.model.YMKPrimitiveData
import java.util.Locale

/**
 * Debug list of shades: each row shows the shade's colour, its palette and colour index, and its
 * distance to the colour that was searched for.
 */
class ShadePaletteAdapter(private val activity: Activity, private val items: List<Item>)
    : RecyclerView.Adapter<ShadePaletteAdapter.ViewHolder>() {

    /** A shade found for the search, with its distance (delta E) to the searched colour. */
    class Item(val palette: YMKPrimitiveData.Palette, val shade: ShadeFinderPalette, val distance: Float)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = LinearLayout(parent.context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val size = dp(parent, 32f)
        val swatch = View(parent.context)
        row.addView(swatch, LinearLayout.LayoutParams(size, size))
        val text = TextView(parent.context)
        text.setPadding(dp(parent, 8f), 0, 0, 0)
        // Width 0 with weight 1 lets the text fill whatever width the swatch leaves.
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return ViewHolder(row, swatch, text)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // OR-ing in 0xFF000000 forces full alpha, so a colour stored as 0x00FF8800 still paints
        // opaque orange instead of invisible.
        holder.swatch.setBackgroundColor(0xFF000000.toInt() or item.shade.getColor())
        // Masking with 0xFFFFFF drops alpha so %06X prints exactly six RGB digits, and Locale.US
        // keeps a dot as the decimal separator, so a distance of 1.5 shows as dE=1.50.
        holder.text.text = String.format(Locale.US, "%s #%d  %06X  dE=%.2f",
                item.palette.getPaletteId(), item.shade.getColorIndex(), item.shade.getColor() and 0xFFFFFF, item.distance)
    }

    class ViewHolder(itemView: View, val swatch: View, val text: TextView) : RecyclerView.ViewHolder(itemView)

    /** Spacing between the rows of the list. */
    class Decoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val space = dp(parent, 4f)
            outRect.set(space, space, space, space)
        }
    }

    companion object {
        /**
         * toInt() truncates, so 4dp at density 1.5 gives 6px.
         */
        private fun dp(view: View, value: Float): Int =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.resources.displayMetrics).toInt()
    }
}
