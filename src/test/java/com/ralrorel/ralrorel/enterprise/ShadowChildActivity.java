/*
 * Gives an activity's parent from the framework's own parent field, and has finishing a child also
 * notify that parent through finishFromChild. The two nested shadows carry the same behaviour over
 * to activity groups and tab activities.
 */
package com.ralrorel.ralrorel.enterprise;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's activity shadow answers getParent() with a parent of its own that nothing sets,
 * and its finish() does not tell the parent; here a tab's child activity has its group as parent,
 * as the framework sets it when the group starts the child, and finishing it tells the group. The
 * groups and the tab host take the same shadow (their parent is null).
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	/**
	 * Reads the private mParent field of the real activity by reflection. The field is set when a
	 * group starts the child, and it is null for an activity started on its own.
	 */
	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void finish() {
		// Runs the normal finish first, so the child is already finishing before its parent hears
		// of it.
		super.finish();
		// Groups and the tab host have no parent, so this branch is skipped for them.
		if (getParent() != null)
			getParent().finishFromChild(realActivity);
	}

	/**
	 * Robolectric picks one shadow per class, so ActivityGroup needs its own declared subclass to
	 * get this getParent and finish.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowChildActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowChildActivity {
	}
}
