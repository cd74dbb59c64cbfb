/*
 * A bar of three image buttons that switches a TabHost by tag. initialize must run before any
 * click, because click handlers use the stored TabHost; it builds big or small icons according to
 * the size mode. A click clears selection on all children, selects the clicked button and shows
 * the tab with the matching tag. setSelected reaches that same path through performClick.
 * setSpecialLayout afterwards sizes the bar and its buttons either to fill the width or to a fixed
 * square size.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.helpers.TabletUIHelper;

public class TabNavigator extends LinearLayout {

	private int itemResId = 0;

	private TabHost tabHost;

	public int getItemResId() {
		return itemResId;
	}

	public void setItemResId(int itemResId) {
		this.itemResId = itemResId;
	}

	public TabNavigator(Context context) {
		this(context, null);
	}

	public TabNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void generateItems(TabletUIHelper.UISizeMode uiSizeMode) {
		removeAllViews();
		// A failure while building, such as a missing resource, is printed, and the buttons added
		// before it stay in place.
		try {
			if (uiSizeMode.equals(TabletUIHelper.UISizeMode.BIG)) {
				addButton(R.drawable.tab_storage_big, R.string.storage,
						"storage");
				addButton(R.drawable.tab_pinned_big, R.string.pinned, "pinned");
				addButton(R.drawable.tab_settings_big, R.string.settings,
						"settings");
			} else {
				addButton(R.drawable.tab_storage_small, R.string.storage,
						"storage");
				addButton(R.drawable.tab_pinned_small, R.string.pinned, "pinned");
				addButton(R.drawable.tab_settings_small, R.string.settings,
						"settings");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private ImageButton addButton(int imgResId, int textResId, String tag) {
		ImageButton b = new ImageButton(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1f);
		b.setLayoutParams(lp);
		b.setImageDrawable(getContext().getResources().getDrawable(imgResId));

		b.setPadding(0, 0, 0, 0);
		b.setBackgroundResource(R.drawable.tab_background);
		// The tag is also passed to the TabHost as the tab tag, so it must match the tags its tabs
		// were created with.
		b.setTag(tag);
		b.setScaleType(ImageView.ScaleType.CENTER);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing every child first leaves exactly one button selected.
				unselectAllButtons();
				v.setSelected(true);
				tabHost.setCurrentTabByTag((String) v.getTag());
			}
		});
		addView(b);

		return b;
	}

	private void unselectAllButtons() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(false);
		}
	}

	public void initialize(TabHost _tabHost, TabletUIHelper.UISizeMode uiSizeMode) {
		tabHost = _tabHost;
		removeAllViews();
		generateItems(uiSizeMode);
	}

	/**
	 * Clicks each child whose tag matches and that is not yet selected, running the same listener
	 * as a user click. An already selected match is left alone, so repeated calls do not switch
	 * the tab again. A null tag throws NullPointerException.
	 */
	public void setSelected(String tag) {
		for (int i = 0; i < getChildCount(); i++) {
			if ((tag.equals(getChildAt(i).getTag()))
					&& (!getChildAt(i).isSelected())) {
				getChildAt(i).performClick();
			}
		}
	}

	/**
	 * @param stretchToWidth
	 *            true, if need stretch panel to width
	 * @param curUIInfo
	 *            supplies the tab button size and margin
	 * @return new button size, or -1 if the panel is stretched to width
	 */
	public int setSpecialLayout(boolean stretchToWidth, int panelWidth,
			TabletUIHelper.UIInfo curUIInfo) {

		// Stays -1 in the stretched case, where buttons share the width by weight and have no
		// single size.
		int buttonSize = -1;

		if (stretchToWidth) {
			// The cast requires the bar's own parent to be a LinearLayout; layout params from
			// other parents would throw ClassCastException.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.setMargins(0, 0, 0, 0);
			setLayoutParams(lp);
			for (int i = 0; i < getChildCount(); i++) {
				// Each button gets the configured height, an equal weighted share of the width and
				// a right margin from curUIInfo.
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						0, curUIInfo.getTabButtonSize(), 1f);
				lp1.setMargins(0, 0, curUIInfo.getTabButtonMargin(), 0);
				getChildAt(i).setLayoutParams(lp1);
			}

		} else {

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.setMargins(0, 0, 0, 0);
			setLayoutParams(lp);

			buttonSize = curUIInfo.getTabButtonSize();
			// Buttons become squares of the configured size, each with the configured right
			// margin.
			setSizeForAllButtons(TabNavigator.this, buttonSize, buttonSize, 0, 0, curUIInfo.getTabButtonMargin(), 0);

		}
		
		return buttonSize;
	}

	/**
	 * Every child must already carry LinearLayout.LayoutParams, which addButton provides. The
	 * params are set again after editing so the new size takes effect.
	 */
	public static void setSizeForAllButtons(ViewGroup parent, int width,
			int height, int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent
					.getChildAt(i).getLayoutParams();
			lp.width = width;
			lp.height = height;
			lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			parent.getChildAt(i).setLayoutParams(lp);
		}
	}

}
