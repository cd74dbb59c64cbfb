/*
 * Hosts a three-tab screen (storage, pinned, settings) in a TabHost, with a custom TabNavigator
 * bar, a path panel showing a title and small progress bar, and an optional action panel of
 * refresh and search buttons. onCreate sizes the panels from the shared model's UI info, decides
 * whether the action panel fits the screen, adds the tabs and installs a tab-change listener. Each
 * real tab switch moves the model between online and local browsing, updates the navigator
 * selection and refreshes the buttons and title. Back, the menu key and action-button clicks are
 * forwarded to the activity that getCurrentRalrorelActivity resolves for the current tab.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.SDcardAlertDialog;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.helpers.BitmapsCache;
import com.ralrorel.ralrorel.enterprise.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.enterprise.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.enterprise.listeners.IMenuPresenter;
import com.ralrorel.ralrorel.enterprise.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.enterprise.widgets.TabNavigator;

import java.security.InvalidParameterException;

public class TabViewActivity extends AppTabActivity {
	private final String TAG = "TabActivity";

	/**
	 * Tab indices follow the order tabs are added in onCreate; StorageID is passed to
	 * setCurrentTab, so it has to stay equal to the storage tab's position.
	 */
	public static final int StorageID = 0;
	public static final int PinnedID = StorageID + 1;
	public static final int SettingsID = PinnedID + 1;
	/**
	 * Tag strings that identify each tab in the TabHost; the tab-change listener and
	 * getCurrentRalrorelActivity compare the current tag against them.
	 */
	public static final String StorageTabID = "storage";
	public static final String PinnedTabID = "pinned";
	public static final String SettingsTabID = "settings";

	private TabHost.TabSpec storageFolder_Spec;
	private TabHost.TabSpec pinnedTab_Spec;
	private TabHost.TabSpec settings_Spec;
	
	/**
	 * Static, so it outlives any one instance: onCreate restores the navigator selection from it,
	 * and the tab-change listener ignores events whose tag already equals it.
	 */
	private static String lastTabId = StorageTabID;

	private AOSModel model = null;
	
	private TabNavigator tabNavigator;
    
    private View actionButtonRefresh;
    private View actionButtonSearch;

       
    private ViewGroup actionPanel;
    
    private FrameLayout pathPanel;
    private LinearLayout pathPanelControlsContainer;
    private ProgressBar smallProgressBar;
    private TextView tabTitleTextView;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
    	
        super.onCreate(savedInstanceState);
        // Runs before the DeviceInfoHelper.getScreenWidth readings made further down in onCreate.
        DeviceInfoHelper.reviewScreenProperties(this);
        
        setContentView(R.layout.tabview_tablet);
        
        findViews();
        
        // With no model the app goes back to login, and no tabs, panels or listeners are set up by
        // this activity.
        model = AOSModel.getInstance();
        if (model == null) {
			AppHelper.reloginApp(this);
        } else {
            if (model == null){
            	model = AOSModel.getInstance(getApplicationContext());
            }
            
            TabletUIHelper.UIInfo curUiInfo = model.getUIHelper().getUIInfo();
            
            tabNavigator.initialize(getTabHost(), model.getUIHelper().getUiSizeMode());
            
            initializeFolderPanel(curUiInfo);
            int minimumTabbarWidth = curUiInfo.getMinDisplayWidthWithActionPanel();
            
            // The action panel is shown only when the screen is at least as wide as the minimum
            // the tab bar needs alongside it; e.g. a minimum of 800 px on a 1280 px screen shows
            // it, on a 600 px screen hides it. The result is stored in the model so
            // refreshActionMenuPanel can do nothing when there is no panel.
            boolean showActionPanel = minimumTabbarWidth <= DeviceInfoHelper.getScreenWidth();
            Log.i(TAG, "Minimal tab bar width is " + minimumTabbarWidth);
            Log.i(TAG, "showActionPanel = " + showActionPanel);
            
            model.setHaveActionPanel(showActionPanel);
            
            if (showActionPanel) {
           		// Every button in the panel gets the action button size for both dimensions plus
           		// the action button margin.
           		TabNavigator.setSizeForAllButtons(actionPanel, curUiInfo.getActionButtonSize(), curUiInfo.getActionButtonSize(), curUiInfo.getActionButtonMargin(), 0, 0, 0);
        		actionPanel.setVisibility(View.VISIBLE);
            } else
            	actionPanel.setVisibility(View.GONE);
            
            // When the action panel is hidden the navigator is told to use its special layout for
            // the full screen width.
            tabNavigator.setSpecialLayout(!showActionPanel, DeviceInfoHelper.getScreenWidth(), curUiInfo);
            
	        getResources();
	        TabHost tabHost = getTabHost(); // The activity TabHost
	        Intent intent; // Reusable Intent for each tab
	
	        // Done before the first addTab, because adding the first tab makes it current and
	        // starts its activity.
	        model.setTabActivity(this);
	        
			// Create an Intent to launch an Activity for the tab
			intent = new Intent().setClass(this, StorageGroupActivity.class);        
			// Each tab's content is an Intent, so the TabHost runs that activity inside the tab;
			// the indicator carries a label and no icon.
			storageFolder_Spec = tabHost.newTabSpec(StorageTabID)
					.setIndicator(getString(R.string.storage), null)
			      .setContent(intent);
			
			tabHost.addTab(storageFolder_Spec);
			
			// Create an Intent to launch an Activity for the tab
			intent = new Intent().setClass(this, PinnedGroupActivity.class);        
			pinnedTab_Spec = tabHost.newTabSpec(PinnedTabID)
					.setIndicator(getString(R.string.pinned), null)
			      .setContent(intent);
			
			tabHost.addTab(pinnedTab_Spec);
			
			// Do the same for the other tabs
			intent = new Intent().setClass(this, MainPreferenceActivity.class);
			settings_Spec = tabHost.newTabSpec(SettingsTabID)
					.setIndicator(getString(R.string.settings), null)
			      .setContent(intent);
			tabHost.addTab(settings_Spec);
			
			// The listener is installed after this call, so selecting the storage tab here
			// triggers none of the switching logic below.
			tabHost.setCurrentTab(StorageID);
	        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				
				@Override
				public void onTabChanged(String tabId) {
					Log.i("TAB changed", tabId);
	        		
					// Change events for the tab already recorded are ignored; search mode is
					// cleared only on a real switch.
					if (!lastTabId.equals(tabId)){
						model.setSearchMode(false);

						lastTabId = tabId;
						tabNavigator.setSelected(tabId);
										
			        	// Storage tab: the model switches to online browsing and the online
			        	// browser leaves multiselection, except when it is a BoxListActivity,
			        	// which is not cast to FileBrowserActivity.
			        	if (tabId.equals(StorageTabID)){
							model.setOnlineBrowsing();
			        		Activity browser = model.getOnlineBrowser();
			        		if (browser != null && !(browser instanceof BoxListActivity))
			        			((FileBrowserActivity)browser).cancelMultiselection();
			        	} else if (tabId.equals(PinnedTabID)){
			        		// Pinned tab: the model switches to local browsing, and the local
			        		// browser leaves multiselection, relists and hides favorites.
			        		model.setLocalBrowsing();
			        		FileBrowserActivity browser = (FileBrowserActivity)model.getLocalBrowser();
			        		if (browser != null) {
				        		browser.cancelMultiselection();
				        		browser.listRefresh(false, true);
				        		browser.showFavorites(false);
			        		}
			        	} else if (tabId.equals(SettingsTabID)){
			        	}
			        	
						// Buttons and title follow whichever activity now backs the selected tab.
						refreshActionMenuPanel();
						refreshTabTitlePanel();
					}
			    }
			}
			);
	
			// Initial sync of the action buttons for the tab selected above, since the listener
			// has not fired yet.
			refreshActionMenuPanel();
			
			tabNavigator.setSelected(lastTabId);
        }
	}
	
	/**
	 * Makes the next onCreate mark the storage tab as selected in the navigator again.
	 */
	public static void resetLastTabId(){
		lastTabId = StorageTabID;
	}
    
	/**
	 * The progress bar is square at two thirds of the path panel height, e.g. 48 px gives 32 px;
	 * the controls container then gets a left margin of minus that size minus 2, here -34 px. The
	 * title font size is applied as raw pixels.
	 */
	private void initializeFolderPanel(TabletUIHelper.UIInfo curUiInfo){
		int progressBarSize;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pathPanel.getLayoutParams();
        lp.height = curUiInfo.getPathPanelHeight();
        pathPanel.setLayoutParams(lp);
        
        tabTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, curUiInfo.getTitleFontSize());
        
        progressBarSize = (int)(curUiInfo.getPathPanelHeight() / 1.5);
        LinearLayout.LayoutParams lpProgress = (LinearLayout.LayoutParams) smallProgressBar.getLayoutParams();
        lpProgress.height = progressBarSize;
        lpProgress.width = progressBarSize;
        smallProgressBar.setLayoutParams(lpProgress);
 
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) pathPanelControlsContainer.getLayoutParams();
        flp.setMargins(-(progressBarSize + 2), 0, 0, 0); 
        pathPanelControlsContainer.setLayoutParams(flp);
	}
	
	/**
	 * Title and progress bar change only when the current tab's activity implements
	 * ITabActivityInformer; otherwise they keep their previous values.
	 */
	protected void refreshTabTitlePanel(){
		Activity activity = getCurrentRalrorelActivity();
		
		if (activity != null && activity instanceof ITabActivityInformer){
			ITabActivityInformer tabInformer = (ITabActivityInformer) activity;
			tabTitleTextView.setText(tabInformer.getTabTitle());
			smallProgressBar.setVisibility(tabInformer.IsRefreshing() ? View.VISIBLE :View.INVISIBLE);
		}
	}
	
	/**
	 * One listener serves both action buttons; it tells them apart by the menu item id that
	 * initializeButton stores in each view's tag.
	 */
	private void findViews(){
        ActionOnClickListener actionbuttonListener = new ActionOnClickListener();

		tabNavigator = (TabNavigator) findViewById(R.id.tab_navigator);
		
        actionPanel = (ViewGroup) findViewById(R.id.actionPanel);
        actionButtonRefresh = findViewById(R.id.actionButtonRefresh);
        actionButtonSearch = findViewById(R.id.actionButtonSearch);

        pathPanel = (FrameLayout) findViewById(R.id.pathPanel);
        pathPanelControlsContainer = (LinearLayout) findViewById(R.id.pathPanelControlsContainer);
        smallProgressBar = (ProgressBar)findViewById(R.id.smallProgressBar);
        tabTitleTextView = (TextView)findViewById(R.id.tabTitleTextView);
        
        actionButtonRefresh.setOnClickListener(actionbuttonListener);
        actionButtonSearch.setOnClickListener(actionbuttonListener);
	}
	
	/**
	 * A button is visible only if the current tab's activity implements IMenuPresenter, supplies a
	 * menu, returns true from onPrepareMenu, and that menu has a visible item with the button's
	 * id; in every other case both flags stay false and the buttons are GONE.
	 */
	public void refreshActionMenuPanel(){
		if (model.HaveActionPanel()){
    		Activity activity;
    		IMenuPresenter menuHelper;
    		Menu tmpMenu;
    		boolean showMenu = false;
    		boolean refreshVisible = false;
    		boolean searchVisible = false;
    		
    		activity = getCurrentRalrorelActivity();
    		if (activity != null && activity instanceof IMenuPresenter)
    		{
    			menuHelper = (IMenuPresenter) activity;	    			
    			tmpMenu = menuHelper.getMenu();
	    	    if (tmpMenu != null) {
	    	    	showMenu = menuHelper.onPrepareMenu();
	    	    	if (showMenu){
	    	    		refreshVisible =  initializeButton(actionButtonRefresh, tmpMenu, R.id.refresh);
	    	    		searchVisible =  initializeButton(actionButtonSearch, tmpMenu, R.id.search);
	    	    	}
	    	    }
    		}
    		
    		actionButtonRefresh.setVisibility(refreshVisible ? View.VISIBLE : View.GONE);
    		actionButtonSearch.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
    	}
	}
	
	/**
	 * Storage maps to the model's online browser, pinned to its local browser and settings to the
	 * TabHost's own child activity; any other tag yields null.
	 */
	private Activity getCurrentRalrorelActivity(){
		Activity resActivity = null;
		String tabId = getTabHost().getCurrentTabTag();
		if (tabId.equals(StorageTabID))
			resActivity = model.getOnlineBrowser();
		else if (tabId.equals(PinnedTabID))
			resActivity = (FileBrowserActivity) model.getLocalBrowser();
		else if (tabId.equals(SettingsTabID))
			resActivity = getCurrentActivity();

		return resActivity;
	}
	
	
    /**
     * Stores the menu item id in the button's tag for ActionOnClickListener and loads an icon only
     * for visible ImageButtons; returns false when the menu lacks the item.
     */
    private boolean initializeButton(View actionButton, Menu menu, int menuItemId){
    	MenuItem mi = menu.findItem(menuItemId);
    	
    	boolean visible = false;
		if (mi != null) {
			actionButton.setTag(mi.getItemId());
    		
			visible = mi.isVisible();
			if (visible && actionButton instanceof ImageButton) 
				((ImageButton)actionButton).setImageBitmap(getMenuIconBitmap(menuItemId));
   		}

		return visible;
    } 
 
    /**
     * Builds a drawable name from the icon size and action, e.g. size 32 and refresh give
     * "android_action_32_refresh", and asks the bitmap cache for it with unknown_48 as the
     * fallback. Ids other than refresh and search throw InvalidParameterException.
     */
    private Bitmap getMenuIconBitmap(int menuItemId){
    	String resourceName = null;
    	switch (menuItemId) {
    		case R.id.refresh:
    			resourceName = "refresh";
    			break;
    		case R.id.search:
    			resourceName = "search";
    			break;
    	}
    	
    	if (resourceName == null)
	    	throw new InvalidParameterException("getMenuIconResource - resource not defined for menuId");
    	
    	int iconSize = model.getUIHelper().getUIInfo().getActionButtonIconSize();
    	resourceName = String.format("android_action_%d_%s", iconSize, resourceName);
    	return BitmapsCache.getInstance().getBitmap(this, resourceName, R.drawable.unknown_48);
    }
    
	@Override
	public void onStart() {
	    Log.w(TAG, String.format("onStart %s", toString()));
	    super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();   
	    Log.w(TAG, String.format("onResume %s", toString()));
		
		// Clearing the dialog's shown flag first lets the model's SD card dialog appear again on
		// each resume while the card stays unmounted.
		if (!model.isSDCardMounted()){
			Log.e(TAG, "sdcard (TabView) SDCARD not found");

			// allow the alert dialog to be shown again
			SDcardAlertDialog.isShown = false;
			model.onSDCardUnmounted().show();
		}		
	}
	
    @Override 
    public void onBackPressed() { 
    	Log.w(TAG, "ON BACK PRESS " + System.currentTimeMillis());
    	// Back is handed entirely to the current tab's activity; this activity's own
    	// super.onBackPressed is not called.
    	getCurrentRalrorelActivity().onBackPressed();  
    }
    
    @Override
    public void openOptionsMenu() {
    	getCurrentRalrorelActivity().openOptionsMenu();
    }
    
    @Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    switch(keycode) {
	        case KeyEvent.KEYCODE_MENU:
	        	// On ACTION_DOWN the menu key opens the current tab activity's options menu and
	        	// the event is consumed; other keys get default handling.
	        	if (e.getAction() == KeyEvent.ACTION_DOWN){
		        	getCurrentRalrorelActivity().openOptionsMenu();
	            	return true;
	        	}
	    }

	    return super.onKeyDown(keycode, e);
	}
    
	@Override
	public void onPause() {
	    Log.w(TAG, String.format("onPause %s", toString()));
	    super.onPause();
	}
	
	@Override
	public void onStop() {
	    Log.w(TAG, String.format("onStop %s", toString()));
	    super.onStop();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
	}
    
	private class ActionOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
        	Activity curBrowser = getCurrentRalrorelActivity();
    		if (curBrowser != null && curBrowser instanceof IMenuPresenter) { 
    			// The tag holds the Integer item id set by initializeButton and is unboxed here.
    			int menuId = (Integer) v.getTag(); 
    			((IMenuPresenter)curBrowser).clickMenuItem(menuId);
    		}
    		else
    			Log.e(TAG, "ActionOnClickListener.onClick() IMenuHelper not found!!!");
        }
	}
}
