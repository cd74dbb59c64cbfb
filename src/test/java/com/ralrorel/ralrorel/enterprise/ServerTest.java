/*
 * Base of the tests that use the local server. Its static initializer starts one BackupServer per
 * JVM on a free port and publishes its address in aos.server before any app code reads it. Before
 * each test the device gets a mounted card with free space and Wi-Fi. After it, tearDownApp clears
 * the static state of the model, the preview, the login task, the tabs and the box list, and waits
 * on the download pools. waitFor, nextStarted, startNext and signIn are the shared helpers that
 * follow asynchronous work and activity launches.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import android.widget.EditText;

import com.lanlenex.enterprise.DownloadManager;
import com.lanlenex.enterprise.DownloadTask;
import com.ralrorel.ralrorel.enterprise.activities.BoxListActivity;
import com.ralrorel.ralrorel.enterprise.activities.FilePreviewActivity;
import com.ralrorel.ralrorel.enterprise.activities.LoginActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

import stubserver.BackupServer;

/**
 * Base of the tests that talk to the stand-in server: one server per run on a free port of
 * 127.0.0.1, named by the aos.server property before the library reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSandboxAuthority.class, ShadowSandboxAuthority.RealTabHost.class, ShadowSandboxAuthority.RealTabSpec.class,
		ShadowChildActivity.class, ShadowChildActivity.Group.class, ShadowChildActivity.Tabs.class })
public abstract class ServerTest {

	// Port 0 lets the system pick a free port; the data folder comes from the stubs.data property
	// and defaults to stubs/data.
	public static final BackupServer server = BackupServer.start(0, new File(System.getProperty("stubs.data", "stubs/data")));

	static {
		// Static initializers run in textual order, so server is already started when its port is
		// read here.
		System.setProperty("aos.server", "http://127.0.0.1:" + server.getPort());
	}

	/** The device has its card, with free space, as the app requires, and is on Wi-Fi. */
	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1000000 blocks with 500000 free and 500000 available, so half of the card is
		// free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
	}

	public static void setNetwork(int type, String typeName) {
		// Subtype 0, available and connected. The type is given here, but the name is not.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// getTypeName reads mTypeName, which newInstance does not set, so it is written by
		// reflection.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	/** Ends the app as a process end would, static state included. */
	@After
	public void tearDownApp() throws InterruptedException {
		DownloadManager downloads = DownloadManager.getInstance();
		// The preview's fields are cleared only when a model exists, for the reason in the comment
		// below.
		if (AOSModel.getInstance() != null) {
			// A preview still opening is forgotten too. This runs only with a model, which the
			// preview's class needs in order to load.
			ReflectionHelpers.setStaticField(FilePreviewActivity.class, "downTask", null);
			ReflectionHelpers.setStaticField(FilePreviewActivity.class, "listTask", null);
			// Drops the model, so the next test builds a new one.
			AOSModel.getInstance().clearInstance();
		}
		// Requests still running end now, so that none reports into the next test.
		if (downloads != null)
			for (String pool : new String[] { "serviceThreadPool", "fileThreadPool", "importantFileThreadPool" })
				((ExecutorService) ReflectionHelpers.getField(downloads, pool)).awaitTermination(20, TimeUnit.SECONDS);
		// A login task left in this static field would carry over into the next test's sign-in.
		ReflectionHelpers.setStaticField(AOSModel.class, "currentLoginTask", null);
		TabViewActivity.resetLastTabId();
		BoxListActivity.setState(BoxListActivity.BoxStates.STARTED);
		// The same call AOSManagerTest makes in setUp.
		DownloadTask.getHttpClientInstance(true);
	}

	/** The next activity that the app started, once it has started one. */
	public static Intent nextStarted() {
		// One-element array because the lambda cannot assign to a local variable.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call yields each started
		// activity only once.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds and shows the activity that the app started next, which must be of the given class. */
	public static <T extends Activity> T startNext(Class<T> activityClass) {
		Intent intent = nextStarted();
		// A launch of another class fails here, before anything is built.
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Types the e-mail and password on the sign-in screen and taps its button. */
	public static void typeAndSignIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.loginEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		// Both fields are filled before the click, because the button's handler reads them.
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Signs in as user@example.com from the sign-in screen, as the app starts it, and opens the tabs. */
	public static TabViewActivity signIn() {
		// Builds LoginActivity directly, skipping the splash delay that AppHost waits through.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeAndSignIn(login, "user@example.com", "secret");
		return startNext(TabViewActivity.class);
	}

	/** Runs the main looper until the condition holds; the requests run on pool threads. */
	public static void waitFor(BooleanSupplier condition) {
		// 20 seconds from now; past that, fail throws an AssertionError and ends the test.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			// Runs what the pool threads posted to the main looper, then sleeps 10 ms to give them
			// time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
