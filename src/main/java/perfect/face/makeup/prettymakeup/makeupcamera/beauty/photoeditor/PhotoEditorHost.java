package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import com.pf.common.utility.ClickThrottle;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SessionFactory;

/**
 * What a screen offers the controllers, panels and dialogs it hosts: busy sessions, the click
 * throttle, subscriptions held for its lifetime, and tasks deferred until it is resumed.
 */
public interface PhotoEditorHost extends SessionFactory, DisposableRegistry, ActivityProvider
{
	/**
	 * Runs the task now when the screen is resumed, else when it resumes next.
	 *
	 * @return whether the task ran now
	 */
	boolean postTask(Runnable task);

	/**
	 * The screen's click throttle, offered to everything the screen hosts.
	 */
	ClickThrottle getCallbackSet();
}
