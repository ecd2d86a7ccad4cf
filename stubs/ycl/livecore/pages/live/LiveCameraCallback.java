// Stand-in for the live streaming SDK LiveCameraCallback (not rebuilt): what a live screen with a camera offers.
package ycl.livecore.pages.live;

import android.content.Intent;
import android.os.Bundle;

public interface LiveCameraCallback {
    void enterLiveMode(Intent intent);

    void setupPurchaseDialog(Bundle userInfo);
}
