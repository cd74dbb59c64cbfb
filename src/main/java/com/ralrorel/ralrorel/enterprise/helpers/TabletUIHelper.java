/*
 * Picks a BIG or SMALL layout profile once, from the screen area that DeviceInfoHelper reports at
 * construction. It fills one shared UIInfo with the fixed font, button, panel and grid-cell sizes
 * for that profile. UIInfo holds two UIElementInfo records, one for list rows and one for
 * thumbnail cells, and their background drawables and thumbnail gutters are derived from those
 * sizes. Grid queries such as column width and icon size then read the records. The profile never
 * changes after construction, though the login-frame size and the gutter calculation re-read the
 * screen when called.
 */
package com.ralrorel.ralrorel.enterprise.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralrorel.ralrorel.enterprise.R;

import java.security.InvalidParameterException;

public class TabletUIHelper
{
	public static final String TAG = "TabletUIHelper";

	/**
	 * Returns the live UIInfo rather than a copy, so its values include any later
	 * refreshThumbGutter result.
	 */
	public UIInfo getUIInfo()
	{
		return uiInfo;
	}

	public UISizeMode uiSizeMode()
	{
		return uiSizeMode;
	}

	/**
	 * Re-reads the screen on each call: a screen taller than wide gets the 500x900 portrait size,
	 * and any other screen, square included, gets 500x600. The returned Size is the shared field,
	 * so changing its public fields alters later results.
	 */
	public Size getMaximumLoginFrameSize(Context _context)
	{
		DeviceInfoHelper.reviewScreenProperties(_context);
		if (DeviceInfoHelper.getScreenHeight() > DeviceInfoHelper.getScreenWidth())
		{
			return maximumLoginFramePortraitSize;
		}
		else
		{
			return maximumLoginFrameLandscapeSize;
		}
	}

	/**
	 * The area threshold is 640*600 = 384000 and inclusive: 800x480 gives exactly 384000 and so
	 * BIG, while 320x480 gives 153600 and so SMALL. uiSizeMode must be assigned before
	 * initializeUIInfo, which branches on it.
	 */
	public TabletUIHelper(Context _context)
	{
		DeviceInfoHelper.reviewScreenProperties(_context);

		if (DeviceInfoHelper.getScreenWidth() * DeviceInfoHelper.getScreenHeight() >= SMALL_SCREEN_RESOLUTION)
		{
			uiSizeMode = UISizeMode.BIG;
		}
		else
		{
			uiSizeMode = UISizeMode.SMALL;
		}
		initializeUIInfo(_context);
	}

	/**
	 * Writes the profile's fixed sizes into uiInfo and the two element records before deriving
	 * anything from them.
	 */
	private void initializeUIInfo(Context _context)
	{
		if (uiSizeMode.equals(UISizeMode.BIG))
		{
			uiInfo.titleFontSize = 18;
			uiInfo.textFontSize = 16;
			uiInfo.setTabButtonSize(72);
			uiInfo.tabButtonIconSize = 48;
			uiInfo.setTabButtonMargin(0);
			uiInfo.setActionButtonSize(50);
			uiInfo.setActionButtonIconSize(28);
			uiInfo.setActionButtonMargin(12);
			uiInfo.setMinDisplayWidthWithActionPanel(600);
			uiInfo.setPathPanelHeight(30);

			// List presentation params
			uiInfo.listElementInfo.elementHeight = 72;
			uiInfo.listElementInfo.elementWidth = 300;
			uiInfo.listElementInfo.thumbPhotoSize = 54;
			uiInfo.listElementInfo.thumbPhotoXOffset = 9;
			uiInfo.listElementInfo.thumbPhotoYOffset = 9;
			uiInfo.listElementInfo.gutter = 8;
			uiInfo.listElementInfo.thumbPhotoBackgroundResId = R.drawable.thumb_background_72;

			// Thumb presentation params
			uiInfo.thumbElementInfo.elementHeight = 175;
			uiInfo.thumbElementInfo.elementWidth = 150;
			uiInfo.thumbElementInfo.thumbPhotoSize = 114;
			uiInfo.thumbElementInfo.thumbPhotoXOffset = 18;
			uiInfo.thumbElementInfo.thumbPhotoYOffset = 18;
			uiInfo.thumbElementInfo.gutter = 0;
			uiInfo.thumbElementInfo.thumbPhotoBackgroundResId = R.drawable.thumb_background_150;
			uiInfo.thumbElementInfo.minimalGutter = 3;
		}
		else if (uiSizeMode.equals(UISizeMode.SMALL))
		{
			uiInfo.titleFontSize = 12;
			uiInfo.textFontSize = 11;
			uiInfo.setTabButtonSize(48);
			uiInfo.tabButtonIconSize = 32;
			uiInfo.setTabButtonMargin(0);
			uiInfo.setActionButtonSize(32);
			uiInfo.setActionButtonIconSize(18);
			uiInfo.setActionButtonMargin(8);
			uiInfo.setMinDisplayWidthWithActionPanel(400);
			uiInfo.setPathPanelHeight(20);
			// List presentation params
			uiInfo.listElementInfo.elementHeight = 48;
			uiInfo.listElementInfo.elementWidth = 200;
			uiInfo.listElementInfo.thumbPhotoSize = 36;
			uiInfo.listElementInfo.thumbPhotoXOffset = 6;
			uiInfo.listElementInfo.thumbPhotoYOffset = 6;
			uiInfo.listElementInfo.gutter = 5;
			uiInfo.listElementInfo.thumbPhotoBackgroundResId = R.drawable.thumb_background_48;

			// Thumb presentation params
			uiInfo.thumbElementInfo.elementHeight = 117;
			uiInfo.thumbElementInfo.elementWidth = 100;
			uiInfo.thumbElementInfo.thumbPhotoSize = 76;
			uiInfo.thumbElementInfo.thumbPhotoXOffset = 12;
			uiInfo.thumbElementInfo.thumbPhotoYOffset = 12;
			uiInfo.thumbElementInfo.gutter = 0;
			uiInfo.thumbElementInfo.thumbPhotoBackgroundResId = R.drawable.thumb_background_100;

			uiInfo.thumbElementInfo.minimalGutter = 2;

		}
		else
		{
			throw new InvalidParameterException("Unknown uiSizeMode value");
		}
		// Runs after both branches because it resolves the thumbPhotoBackgroundResId values
		// assigned above.
		uiInfo.loadThumbResources(_context);
		// Reads the thumbnail elementWidth and minimalGutter just set, so it must stay after the
		// assignments.
		uiInfo.refreshThumbGutter(_context);

	}

	/**
	 * THUMB yields the cell width (150 BIG, 100 SMALL) and LIST the row height (72 or 48). Any
	 * other value, null included, throws, since the checks use ==. A negative size falls back to
	 * the list row width.
	 */
	public int getIconSize(final GridMode gridMode) {
		int res;
		if (gridMode == GridMode.THUMB){
			res=uiInfo.thumbElementInfo.elementWidth;
		} else if (gridMode==GridMode.LIST){
			res= uiInfo.listElementInfo.elementHeight;
		}		 else
			 throw new InvalidParameterException("getIconSize - Unsupported grdiMode");

		if (res <0){
			 android.util.Log.e(TAG, "getIconSize - SIZE not detected!!!");
			 res= uiInfo.listElementInfo.elementWidth;
		}
		return res;
	}

	/**
	 * THUMB adds minimalGutter on both sides: 150+2*3 = 156 in BIG and 100+2*2 = 104 in SMALL, the
	 * same per-column width that refreshThumbGutter divides the screen by. A null mode throws
	 * NullPointerException from equals.
	 */
	public int getGridColumnWidth(GridMode gridMode)
	{
		int resultWidth;

		if (gridMode.equals(GridMode.LIST))
		{
			resultWidth = uiInfo.listElementInfo.getElementWidth();
		}
		else if (gridMode.equals(GridMode.THUMB))
		{
			resultWidth = uiInfo.thumbElementInfo.getElementWidth() + uiInfo.thumbElementInfo.minimalGutter * 2;
		}
		else
		{
			throw new InvalidParameterException("Unknown GridMode value");
		}
		return resultWidth;
	}

	/**
	 * Gives 114 in BIG and 76 in SMALL, since thumbnail cells carry the larger photo in both
	 * profiles.
	 */
	public int getMaximumPictureThumbSize()
	{
		return Math.max(uiInfo.listElementInfo.thumbPhotoSize,  uiInfo.thumbElementInfo.thumbPhotoSize);
	}

	public enum GridMode
	{
		LIST,
		THUMB
	}

	public class Size
	{
		public Size(int w, int h)
		{
			width = w;
			height = h;
		}

		public int width;
		public int height;
	}

	// ---------------------------------------------------------
	// Constants

	// Screens with at least this many pixels get the BIG UI
	private final static int SMALL_SCREEN_RESOLUTION = 640 * 600;

	public enum UISizeMode
	{
		BIG,
		SMALL,
	}

	/**
	 * Used for any screen that is not taller than wide; handed out directly, not copied.
	 */
	private Size maximumLoginFrameLandscapeSize = new Size(500, 600);

	/**
	 * Returns the same field as uiSizeMode().
	 */
	public UISizeMode getUiSizeMode()
	{
		return uiSizeMode;
	}

	private Size maximumLoginFramePortraitSize = new Size(500, 900);

	/**
	 * Size record for one presentation, either a list row or a thumbnail cell. TabletUIHelper
	 * writes its private fields directly, and the background drawable stays null until
	 * loadThumbBackground runs.
	 */
	public class UIElementInfo
	{
		public void setThumbPhotoSize(int thumbPhotoSize)
		{
			this.thumbPhotoSize = thumbPhotoSize;
		}

		/**
		 * Looks up thumbPhotoBackgroundResId through the context's resources, so that id must be
		 * set first.
		 */
		private void loadThumbBackground(Context context)
		{
			thumbPictureBackgroundDrawable = context.getResources().getDrawable(thumbPhotoBackgroundResId);
		}

		public int getThumbPhotoSize()
		{
			return thumbPhotoSize;
		}

		private int thumbPhotoSize;

		public void setElementHeight(int elementHeight)
		{
			this.elementHeight = elementHeight;
		}

		public int getElementHeight()
		{
			return elementHeight;
		}

		public void setElementWidth(int elementWidth)
		{
			this.elementWidth = elementWidth;
		}

		public int getElementWidth()
		{
			return elementWidth;
		}

		private int elementHeight;


		private int elementWidth;

		public int getThumbPhotoXOffset()
		{
			return thumbPhotoXOffset;
		}

		public int getThumbPhotoYOffset()
		{
			return thumbPhotoYOffset;
		}

		private int thumbPhotoXOffset;
		private int thumbPhotoYOffset;

		public int getGutter()
		{
			return gutter;
		}

		/**
		 * Fixed for list rows; for thumbnails it is overwritten by refreshThumbGutter.
		 */
		private int gutter;
		public int thumbPhotoBackgroundResId;
		/**
		 * Only the thumbnail record gets a value; the list record keeps the default 0.
		 */
		public int minimalGutter;

		public Drawable getThumbPictureBackgroundDrawable()
		{
			return thumbPictureBackgroundDrawable;
		}

		private Drawable thumbPictureBackgroundDrawable;
	}

	/**
	 * Profile-wide sizes plus the two element records. The private setters mean only code inside
	 * TabletUIHelper can write them.
	 */
	public class UIInfo
	{
		public UIElementInfo getListElementInfo()
		{
			return listElementInfo;
		}

		private UIElementInfo listElementInfo = new UIElementInfo();
		private UIElementInfo thumbElementInfo = new UIElementInfo();
		private int titleFontSize;
		private int textFontSize;
		/**
		 * Outer grid margin, which holds a value only after refreshThumbGutter has run.
		 */
		private int gridGutter;

		public UIElementInfo getThumbElementInfo()
		{
			return thumbElementInfo;
		}

		public void refreshThumbGutter(Context _context)
		{
			// Recalculates the thumb gutters depending on the current screen width.
			DeviceInfoHelper.reviewScreenProperties(_context);
			int screenWidth = DeviceInfoHelper.getScreenWidth();

			// Counts the columns that fit with minimal gutters: a width of 800 in BIG gives
			// 800/156 = 5. A screen narrower than one column gives 0, and the n+1 divisors below
			// still avoid division by zero.
			int n = screenWidth / (getThumbElementInfo().elementWidth + getThumbElementInfo().minimalGutter * 2);

			// Space left over after the bare cells: 800 - 5*150 = 50.
			int dX = screenWidth - n * getThumbElementInfo().elementWidth;
			// Splits the leftover into n+1 gaps and halves each one: 50/6/2 = 4 in integer
			// division. gridGutter then becomes (50 - 4*2*6)/2 + 4 = 5.
			thumbElementInfo.gutter = dX / (n + 1) / 2;

			// remaining space is split between both grid edges
			gridGutter = (dX - thumbElementInfo.gutter * 2 * (n + 1)) / 2 + thumbElementInfo.gutter;

			android.util.Log.i(TAG, "gridGutter  = " + gridGutter);
			android.util.Log.i(TAG, "thumbElementInfo.gutter = " + thumbElementInfo.gutter);
		}

		public int getTitleFontSize()
		{
			return titleFontSize;
		}

		public int getTextFontSize()
		{
			return textFontSize;
		}

		public int getGridGutter()
		{
			return gridGutter;
		}

		/**
		 * Must run after both records' background ids are assigned.
		 */
		private void loadThumbResources(Context context)
		{
			listElementInfo.loadThumbBackground(context);
			thumbElementInfo.loadThumbBackground(context);
		}

		private void setMinDisplayWidthWithActionPanel(int minDisplayWidthWithActionPanel)
		{
			this.minDisplayWidthWithActionPanel = minDisplayWidthWithActionPanel;
		}

		public int getMinDisplayWidthWithActionPanel()
		{
			return minDisplayWidthWithActionPanel;
		}

		private int minDisplayWidthWithActionPanel;

		private void setActionButtonMargin(int actionButtonMargin)
		{
			this.actionButtonMargin = actionButtonMargin;
		}

		public int getActionButtonMargin()
		{
			return actionButtonMargin;
		}

		private int actionButtonMargin;

		public int tabButtonIconSize;

		private void setActionButtonIconSize(int actionButtonIconSize)
		{
			this.actionButtonIconSize = actionButtonIconSize;
		}

		public int getActionButtonIconSize()
		{
			return actionButtonIconSize;
		}

		private int actionButtonIconSize;

		private void setTabButtonSize(int tabButtonSize)
		{
			this.tabButtonSize = tabButtonSize;
		}

		public int getTabButtonSize()
		{
			return tabButtonSize;
		}

		private int tabButtonSize;

		private void setActionButtonSize(int actionButtonSize)
		{
			this.actionButtonSize = actionButtonSize;
		}

		public int getActionButtonSize()
		{
			return actionButtonSize;
		}

		private int actionButtonSize;

		private void setTabButtonMargin(int tabButtonMargin)
		{
			this.tabButtonMargin = tabButtonMargin;
		}

		public int getTabButtonMargin()
		{
			return tabButtonMargin;
		}

		private int tabButtonMargin;

		public int getPathPanelHeight()
		{
			return pathPanelHeight;
		}

		private void setPathPanelHeight(int pathPanelHeight)
		{
			this.pathPanelHeight = pathPanelHeight;
		}

		private int pathPanelHeight;
	}

	/**
	 * Created with the instance, before the constructor body runs, so initializeUIInfo can fill it
	 * in place.
	 */
	private UIInfo uiInfo = new UIInfo();
	/**
	 * Assigned only in the constructor.
	 */
	private UISizeMode uiSizeMode;

    /**
     * Independent of uiSizeMode: it delegates to DeviceInfoHelper.isTablet with the fixed value
     * 4.5 on every call.
     */
    public boolean isTablet(Context context)
    {
        return DeviceInfoHelper.isTablet(context, 4.5);
    }
}
