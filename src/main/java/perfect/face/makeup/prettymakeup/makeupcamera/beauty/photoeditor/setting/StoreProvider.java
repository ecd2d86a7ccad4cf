package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting;

import android.content.Context;

import com.pf.common.AppContext;

/**
 * The app store the app was installed from, which decides the store-specific features (upgrade
 * prompts, regional services).
 */
public enum StoreProvider
{
	/**
	 * The first argument is isChina; only Google has it false.
	 */
	Google(false, "com.android.vending"),
	Huawei(true, "com.huawei.appmarket"),
	Xiaomi(true, "com.xiaomi.market"),
	Tencent(true, "com.tencent.android.qqdownloader");

	/** The store of this installation; Google when the installer is unknown (e.g. side-loaded). */
	public static final StoreProvider CURRENT = fromInstaller();

	private final boolean china;
	private final String installerPackage;

	StoreProvider(boolean china, String installerPackage)
	{
		this.china = china;
		this.installerPackage = installerPackage;
	}

	public boolean isChina()
	{
		return china;
	}

	private static StoreProvider fromInstaller()
	{
		String installer = null;
		try
		{
			Context context = AppContext.get();
			// getInstallerPackageName can give null for an unknown installer. The catch turns a
			// missing context into that same case.
			installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (RuntimeException e)
		{
			// No context or package info: treated as an unknown installer.
		}
		for (StoreProvider store : values())
		{
			// The store's package is the receiver of equals, so a null installer matches nothing
			// and falls through to Google.
			if (store.installerPackage.equals(installer))
			{
				return store;
			}
		}
		return Google;
	}
}
