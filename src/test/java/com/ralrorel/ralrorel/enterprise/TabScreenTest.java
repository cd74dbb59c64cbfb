package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		StorageGroupActivity storage = (StorageGroupActivity) tabs.getCurrentActivity();
		assertTrue(storage.getCurrentActivity() instanceof BoxListActivity);
	}
}
