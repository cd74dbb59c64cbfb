/*
 * Makes every intent count as a non-sandbox one. It also gives TabHost and its TabSpec shadows
 * with no overrides, so the framework's own code runs for both.
 */
package com.ralrorel.ralrorel.enterprise;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run under Robolectric, whose shadows of it keep tabs in lists
 * of their own and start no tab content (ShadowChildActivity does the same for the activities). The host has no SDK
 * sandbox, so no activity that an ActivityGroup starts is a sandbox one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSandboxAuthority {

	/**
	 * isInAndroidSdk is false on the class, so Robolectric does not look for this class in the
	 * public SDK.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so an ActivityGroup starts each child as an ordinary activity.
		return false;
	}

	/**
	 * This shadow adds no methods, so each TabHost call runs the real view code inherited from
	 * ViewGroup's shadow.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
