/*
 * Declares one callback that restores an object's state from an Android Bundle.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.os.Bundle;

public interface BundleRestorer {
    void restoreState(Bundle b);
}
