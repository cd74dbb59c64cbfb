/*
 * Starts the app at SplashActivity under Robolectric and follows it screen by screen. Each screen
 * is built from the intent the previous one started, and show prints its visible texts and saves a
 * PNG of it. Without the email property the run stops at the sign-in screen. With it, the run
 * signs in and saves either the refused sign-in or the tab screen once the box list has rows.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import com.ralrorel.ralrorel.enterprise.activities.LoginActivity;
import com.ralrorel.ralrorel.enterprise.activities.SplashActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;

/**
 * The start command's host: runs the app from its launcher under Robolectric against the stand-in
 * server, as a user meets it, and prints and saves each screen it reaches. Run it with
 * mvn test -Dtest=AppHost [-Demail=... -Dpassword=...]; no job's logic lives here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends ServerTest {

	/**
	 * A relative path, so the PNGs land under the directory that the test process runs in.
	 */
	private static final File screens = new File("target/screens");

	@Test
	public void run() throws IOException {
		// aos.server is set by ServerTest's static initializer before this runs.
		System.out.println("Stand-in server on " + System.getProperty("aos.server"));
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash, "1-splash");
		// Advances the main looper by 600 ms of virtual time so that work the splash posted with a
		// delay runs. The next line then requires that it started LoginActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		LoginActivity login = startNext(LoginActivity.class);
		show(login, "2-sign-in");

		String email = System.getProperty("email");
		// Without an email the sign-in screen is the last one captured.
		if (email == null)
			return;
		typeAndSignIn(login, email, System.getProperty("password", ""));
		// Returns once the sign-in either finishes the login activity or enables the button again;
		// only the first case goes on to the tabs.
		waitFor(() -> login.isFinishing() || login.findViewById(R.id.loginButton).isEnabled());
		if (!login.isFinishing()) {
			show(login, "3-sign-in-refused");
			return;
		}
		TabViewActivity tabs = startNext(TabViewActivity.class);
		// The tab's current activity is itself an ActivityGroup, and the box list lives in that
		// group's current activity.
		ListView list = (ListView) ((ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity().findViewById(R.id.boxListView);
		// The list fills from a server reply, so the capture waits for at least one row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		show(tabs, "3-tabs");
	}

	/** Prints the activity and the texts that its views show, and saves it as a PNG. */
	private static void show(Activity activity, String name) throws IOException {
		// Idling first lets posted layout and updates run, so the printed texts and the drawing
		// match the settled screen.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
		print(root, "  ");

		screens.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(screens, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + file.getPath());
	}

	/**
	 * Skips a view that is not VISIBLE together with its whole subtree. A TextView with empty text
	 * prints its hint instead, and children keep the same indent, so the output is flat.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
