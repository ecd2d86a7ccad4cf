package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import io.reactivex.disposables.Disposable;

/**
 * Holds subscriptions for the lifetime of its owner (activity, fragment, dialog), which disposes
 * them when it goes away.
 */
public interface DisposableRegistry
{
	/**
	 * Disposed by the owner when it goes away.
	 */
	void addDisposable(Disposable disposable);

	void removeDisposable(Disposable disposable);
}
