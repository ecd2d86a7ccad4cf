package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Activity;

import io.reactivex.Observable;

/**
 * A screen that tells when it is shown: the observable emits the activity each time it is both
 * resumed and focused.
 */
public interface ActivityProvider
{
	/**
	 * Emits each time the screen is both resumed and focused.
	 */
	Observable<Activity> observeActivity();
}
