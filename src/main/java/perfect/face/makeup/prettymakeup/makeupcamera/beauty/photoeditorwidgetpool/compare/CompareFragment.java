package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.compare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a "before" image over the editor while the compare button is held. The bitmap stays owned
 * by the caller, who recycles it after {@link #clear()}.
 */
public class CompareFragment extends Fragment {
    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // setBitmap may run before the view exists. The stored bitmap is applied here.
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    /**
     * Shows the bitmap, now or once the view exists.
     */
    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Lets go of the bitmap so it can be recycled.
     */
    public void clear() {
        bitmap = null;
        if (imageView != null) {
            // Detaching the drawable as well keeps the view from drawing the bitmap after the
            // caller recycles it.
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Dropped so later setBitmap and clear calls leave the old view alone. The bitmap field is
        // kept, so the next view shows it again.
        imageView = null;
        super.onDestroyView();
    }
}
