package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A registry that its owner disposes, all at once, with {@link #dispose()}.
 */
public class DisposableRegistryImpl implements DisposableRegistry
{
	private final CompositeDisposable disposables = new CompositeDisposable();

	@Override
	public void addDisposable(Disposable disposable)
	{
		disposables.add(disposable);
	}

	@Override
	public void removeDisposable(Disposable disposable)
	{
		// CompositeDisposable.remove also disposes what it removes.
		disposables.remove(disposable);
	}

	public void dispose()
	{
		// After this, anything added is disposed at once.
		disposables.dispose();
	}
}
