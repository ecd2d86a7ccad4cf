package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.pf.common.AppContext;

/**
 * Helpers shared by the grid rows.
 */
public final class GridHolders {
    private GridHolders() {
    }

    /**
     * The display's rotation as a {@link Surface} constant (1 = 90 degrees, 3 = 270 degrees); grid
     * rows turn with it.
     */
    public static int getRotation() {
        final WindowManager windowManager = (WindowManager) AppContext.get().getSystemService(Context.WINDOW_SERVICE);
        return windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
    }
}
