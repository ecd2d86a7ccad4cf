package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.ymk.model.ColorCodeStore;

import io.reactivex.u;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class RemoteModelLoader
{
    /**
     * Stores the color code from the setup fetch; a failed fetch stores an empty string instead,
     * so an earlier value is overwritten either way.
     */
    public static void loadModel()
    {
        // The fetch is scheduled on the scheduler returned by io.reactivex.a.b.a_2.a() before the
        // observer subscribes.
        u<ColorCodeResponse> request = new NetworkApi.FetchSetupTask().fetch()
            .a(io.reactivex.a.b.a_2.a());

        io.reactivex.d.a_2<ColorCodeResponse> observer =  new io.reactivex.d.a_2<ColorCodeResponse>()
        {
            @Override
            public void e_(ColorCodeResponse response)
            {
                ColorCodeStore.setColorCode(response.getColorCode());
            }

            @Override
            public void a(Throwable e)
            {
                ColorCodeStore.setColorCode("");
            }
        };

        request.c(observer);

    }
}
