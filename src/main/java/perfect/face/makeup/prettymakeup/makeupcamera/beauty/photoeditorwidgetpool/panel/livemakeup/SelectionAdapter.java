/*
 * Base list adapter that stores one selected row index, kept within 0 to getCount() - 1 or set to
 * -1 for none.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class SelectionAdapter extends BaseAdapter
{
    final Context context;
    /**
     * Starts at 0 until setSelectedPosition is called, even for an empty adapter.
     */
    private int selectedPosition;

    public SelectionAdapter(final Context context)
    {
        this.context = context;
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public void setSelectedPosition(final int selectedPosition)
    {
        // Out-of-range values become -1; for example, 5 with five rows gives -1, and an empty
        // adapter turns every value into -1.
        if (0 > selectedPosition || selectedPosition >= getCount())
        {
            this.selectedPosition = -1;
        }
        else
        {
            this.selectedPosition = selectedPosition;
        }
    }
}
