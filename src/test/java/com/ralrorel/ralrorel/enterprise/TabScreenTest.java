/*
 * Robolectric tests of the tab screen. Each test first creates the AOSModel singleton with the
 * test application and only then builds TabViewActivity. The first test checks that the screen has
 * three tabs and that the first tab's group shows the box list. The second test checks that the
 * screen's start, pause and stop reach the application's lifecycle callbacks, in that order.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.ralrorel.ralrorel.enterprise.activities.BoxListActivity;
import com.ralrorel.ralrorel.enterprise.activities.StorageGroupActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

public class TabScreenTest extends ServerTest {

	@Test
	public void tabScreenOpensWithItsThreeTabs() {
		AOSModel.getInstance(RuntimeEnvironment.getApplication());
		TabViewActivity tabs = Robolectric.buildActivity(TabViewActivity.class).setup().get();
		assertEquals(3, tabs.getTabHost().getTabWidget().getTabCount());
		// The cast requires the selected tab to hold a StorageGroupActivity; if another tab came
		// up first, the cast would throw and fail the test.
		StorageGroupActivity storage = (StorageGroupActivity) tabs.getCurrentActivity();
		assertTrue(storage.getCurrentActivity() instanceof BoxListActivity);
	}

	@Test
	public void tabScreenTellsAndroidThatItStartsPausesAndStops() {
		List<String> told = new ArrayList<String>();
		// Only TabViewActivity events are recorded, and created, resumed and the others are
		// ignored, so events of any other activity never enter the compared list.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) { if (activity instanceof TabViewActivity) told.add("started"); }
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) { if (activity instanceof TabViewActivity) told.add("paused"); }
			public void onActivityStopped(Activity activity) { if (activity instanceof TabViewActivity) told.add("stopped"); }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		AOSModel.getInstance(RuntimeEnvironment.getApplication());
		// setup() runs create, start, postCreate, resume and visible, which gives "started"; the
		// explicit pause() and stop() then add the other two entries.
		Robolectric.buildActivity(TabViewActivity.class).setup().pause().stop();
		assertEquals(Arrays.asList("started", "paused", "stopped"), told);
	}
}
