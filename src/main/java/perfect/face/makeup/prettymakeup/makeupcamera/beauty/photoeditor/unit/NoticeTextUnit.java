/*
 * Makes the notice text view visible in the given activity when the network API reports notices as
 * enabled, inflating it first if the layout still holds it as a ViewStub.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeTextUnit {

    public NoticeTextUnit(Activity activity) {
        if(YMKNetworkAPI.isNoticeEnabled()) {
            View view = activity.findViewById(R.id.notice_text);
            if(view instanceof ViewStub)
                view = ((ViewStub)view).inflate();

            view.setVisibility(View.VISIBLE);
        }
    }
}
