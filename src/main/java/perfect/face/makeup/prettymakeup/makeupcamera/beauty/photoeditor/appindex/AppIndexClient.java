package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.appindex;

import android.net.Uri;

import com.pf.common.utility.Log;

/**
 * Tells the system's app index which of the app's pages the user is viewing: a screen builds its
 * action once, starts it while shown (between connect and disconnect) and ends it when hidden.
 */
public final class AppIndexClient
{
	private static final String TAG = "AppIndexClient";

	private boolean connected;
	private AppIndexAction current;

	private AppIndexClient()
	{
	}

	public static AppIndexClient getInstance()
	{
		// Every call builds a new client, so each screen keeps its own connection and current
		// action.
		return new AppIndexClient();
	}

	public AppIndexAction createAction(Uri uri, String title, String description)
	{
		return new AppIndexAction(uri, title, description);
	}

	public void connect()
	{
		connected = true;
	}

	public void disconnect()
	{
		// The current action is ended first, so none stays current across a disconnect and a later
		// connect.
		if (current != null)
		{
			end(current);
		}
		connected = false;
	}

	public void start(AppIndexAction action)
	{
		// A start before connect or after disconnect is dropped.
		if (connected && action != null)
		{
			current = action;
			Log.d(TAG, "view start: " + action);
		}
	}

	public void end(AppIndexAction action)
	{
		// Ending an action that is not the current one does nothing.
		if (action != null && action == current)
		{
			current = null;
			Log.d(TAG, "view end: " + action);
		}
	}

	/** One page of the app: its deep link, title and description. */
	public static final class AppIndexAction
	{
		public final Uri uri;
		public final String title;
		public final String description;

		AppIndexAction(Uri uri, String title, String description)
		{
			this.uri = uri;
			this.title = title;
			this.description = description;
		}

		@Override
		public String toString()
		{
			return title + " <" + uri + ">";
		}
	}
}
