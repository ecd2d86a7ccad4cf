package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.utility.FirebaseConfigFetcher;
import com.pf.heartbeat.PfWorkManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The switches of the app's A/B tests and remote tuning, read from the remote config that the
 * launcher fetches (its defaults apply until a fetch succeeds).
 */
public final class ABTestController
{
	private static final String KEY_LOCATION_EVENT = "ab_location_event_enabled";
	private static final String KEY_SKIN_CARE_TUTORIAL = "ab_skin_care_tutorial_enabled";
	private static final String KEY_HUAWEI_VERSIONS = "huawei_versions";
	private static final String KEY_WORK_CONFIG_PREFIX = "work_config_";

	private ABTestController()
	{
	}

	/** Whether the first screen of a process records where the device is. */
	public static boolean isLocationEventEnabled()
	{
		// Boolean.parseBoolean is true only for "true" in any case; a missing, empty or other
		// value turns the test off.
		return Boolean.parseBoolean(FirebaseConfigFetcher.getString(KEY_LOCATION_EVENT));
	}

	/** Whether skin care shows its tutorial on the first visit. */
	public static boolean isSkinCareTutorialEnabled()
	{
		return Boolean.parseBoolean(FirebaseConfigFetcher.getString(KEY_SKIN_CARE_TUTORIAL));
	}

	/** Devices whose system must be updated (below {@link HuaweiVersion#validOSVer}) for the app to work well. */
	public static List<HuaweiVersion> getHuaweiVersions()
	{
		String json = FirebaseConfigFetcher.getString(KEY_HUAWEI_VERSIONS);
		if (TextUtils.isEmpty(json))
		{
			return Collections.emptyList();
		}
		// A JSON literal null parses to null, which is answered below as an empty list, so callers
		// never get null.
		List<HuaweiVersion> versions = new Gson().fromJson(json, new TypeToken<List<HuaweiVersion>>()
		{
		}.getType());
		return versions != null ? versions : Collections.<HuaweiVersion>emptyList();
	}

	/**
	 * The schedule of a background work.
	 *
	 * @throws IllegalStateException when the remote config has none for it (callers use their defaults)
	 */
	public static WorkConfig getWorkConfig(PfWorkManager.DataType type)
	{
		// The key is the prefix plus the type's lowercased name, e.g. a type FOO_BAR reads
		// "work_config_foo_bar". Locale.US keeps the lowercasing the same on every device locale.
		String json = FirebaseConfigFetcher.getString(KEY_WORK_CONFIG_PREFIX + type.name().toLowerCase(Locale.US));
		if (TextUtils.isEmpty(json))
		{
			// An empty or missing value throws rather than returning null, so callers must catch
			// it to fall back on their defaults.
			throw new IllegalStateException("no work config for " + type);
		}
		return new Gson().fromJson(json, WorkConfig.class);
	}

	public static final class HuaweiVersion
	{
		public String manufacturer;
		public String model;
		public int validOSVer;
	}

	public static final class WorkConfig
	{
		public boolean isEnable;
		/** Milliseconds between two runs. */
		public long period;
	}

	/** The group of the skin care intro test that the user is in. */
	public enum ABTestSkinCareIntro
	{
		UNDEFINED,
		A,
		B;

		public String getGroupName()
		{
			return name();
		}
	}
}
