package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackupServer;

/**
 * Base of the tests that talk to the stand-in server: one server per run on a free port of
 * 127.0.0.1, named by the aos.server property before the library reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowSandboxAuthority.RealActivityGroup.class,
		ShadowSandboxAuthority.RealTabActivity.class, ShadowSandboxAuthority.RealTabHost.class, ShadowSandboxAuthority.RealTabSpec.class })
public abstract class ServerTest {

	public static final BackupServer server = BackupServer.start(0, new File(System.getProperty("stubs.data", "stubs/data")));

	static {
		System.setProperty("aos.server", "http://127.0.0.1:" + server.getPort());
	}

	/** The device has its card, with free space, as the app requires, and is on Wi-Fi. */
	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	public static void setNetwork(int type, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds; the requests run on pool threads. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
