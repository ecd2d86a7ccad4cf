/*
 * Post screen that reuses the inherited PostActivity and only hides the general bottom bar when
 * the inherited layout contains one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.view.View;

import com.cyberlink.beautycircle.controller.activity.PostActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public final class AiBaPostActivity extends PostActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup runs after super.onCreate so the inherited layout exists; the null check
        // covers layouts without the bar.
        final View bottomBar = findViewById(R.id.general_bottom_bar);
        if (null != bottomBar) {
            bottomBar.setVisibility(View.GONE);
        }
    }
}
