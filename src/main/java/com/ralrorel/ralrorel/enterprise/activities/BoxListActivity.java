/*
 * Shows either the list of sub-accounts or the boxes of the chosen sub-account, as one child
 * screen of a tab group, and drives loading through the shared AOSModel. refreshData sends Login,
 * BoxList or RequestAccountData to the model. The answers come back through authUpdate/authFailed,
 * StorageUpdated and AccountDataUpdated, which fill the BoxListAdapter and move the static
 * BoxStates value. onResume reads that state to decide whether to reload, show the no-connection
 * panel, restore the views or reopen the file browser. Tapping a sub-account switches to box mode
 * and reloads; tapping a box sets up the model and browser controller and starts
 * OnlineBrowserActivity in the tab group.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.BoxListAdapter;
import com.ralrorel.ralrorel.enterprise.controller.BoxListAdapter.ViewMode;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController;
import com.ralrorel.ralrorel.enterprise.controller.TimeController;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSStorageListener;
import com.ralrorel.ralrorel.enterprise.listeners.IMenuPresenter;
import com.ralrorel.ralrorel.enterprise.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.enterprise.widgets.ErrorDialog;
import com.lanlenex.enterprise.AOSAccount;
import com.lanlenex.enterprise.AOSBox;
import com.lanlenex.enterprise.AOSErrorType;
import com.lanlenex.enterprise.AOSStorage;
import com.lanlenex.enterprise.AOSSubAccount;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.FileUtilities;

import java.security.InvalidParameterException;
import java.util.List;

public class BoxListActivity
    extends AppActivity
    implements AOSAuthListener,
        AOSStorageListener,
        IMenuPresenter,
        ITabActivityInformer
{
	/**
	 * Shared model; stays null when getInstance returns null, in which case onCreate starts a
	 * relogin and wires no adapter or listeners.
	 */
	private AOSModel model = null;
	
	private Button goToFavoritesButton = null;
	private View noStoragePanel = null;
	private LinearLayout emptySubaccountsListPanel = null;
	private ListView list;
	private LinearLayout noConnectionLayout;
	private TextView sizeText;
	private ProgressBar progress;
	private TextView subscriptionExparationText;
	private ProgressBar sizeBar;
	/**
	 * List taken from the model and handed to the adapter; cleared on a STARTED resume and on 403
	 * service errors.
	 */
	private List<AOSBox> boxesList = null;
	private BoxListAdapter listAdapter;

	private View sizeBarPanel;

	private TextView messageText;

	private static final String TAG = "BoxListActivity";
	/**
	 * Static, so every instance shares it and it survives recreation of the activity; setState
	 * logs each change, but several handlers assign it directly without a log line.
	 */
	private static BoxStates state = BoxStates.STARTED;
	/**
	 * Restamped on every onResume; onBackPressed ignores the back key while it reports the button
	 * unavailable.
	 */
	private TimeController timeController;
	/**
	 * Set in onStart and cleared in onPause, so it is true only on a resume that follows a stop;
	 * only then does a finished list reload.
	 */
	private boolean isRefresh = false;
	/**
	 * True only for the duration of the refresh menu item's refreshData call, where it reaches
	 * model.BoxList in box mode.
	 */
	private boolean forceRenew;
	private Menu mMenu;
	/**
	 * Raised by getMenu while it forces the menu to be created, so that onCreateOptionsMenu
	 * reports it should not be shown.
	 */
	private boolean deprecateMenuShowing = false;
	/**
	 * The value IsRefreshing reports to the tab activity; set only through
	 * setBackgroundProgressVisibility.
	 */
	private boolean isBackgroundProgress;
	
	
	

	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		Log.w("TAG", "onCreate " + this.toString());
		
		super.onCreate(_savedInstanceState);

		timeController = new TimeController();
		
		setContentView(R.layout.boxlist);
		
		findViews();
		setViewsVisibility(View.GONE);	
		
		model = AOSModel.getInstance();
        if (model == null)
        {
    		AppHelper.reloginApp(BoxListActivity.this);
        }
        else 
        {
    		if (model == null)
    		{
    			model = AOSModel.getInstance(getApplicationContext());
    		}
    		model.setBoxBrowser(this);
    		boxesList = model.getBoxesList();
    		model.addAuthListener(this);
    		model.addStorageListener(this);

    		// The adapter wraps the model's boxes list and starts in whichever view mode the model
    		// last stored.
    		listAdapter = new BoxListAdapter(this, R.layout.boxlistitem, boxesList);
    		listAdapter.setViewMode(model.getBoxListViewMode());
    		list.setAdapter(listAdapter);
            list.setDividerHeight(0);
            list.setOnItemClickListener(new BoxListOnItemClickListener());
    		goToFavoritesButton.setOnClickListener(new GoToFavoritesButtonOnClickListener());
        }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		model.setOnlineBrowser(this);
		Log.w(TAG, String.format("onResume %s", this.toString()));
		
		// Stamps the resume time that onBackPressed's availability check works from.
		timeController.setLastUpdatedTime();
		
		// Hides every panel and indicator first; the state checks below turn back on only what
		// applies.
		hideNoConnection();
		hideNoStoragePanel();
		progress.setVisibility(View.GONE);
		setBackgroundProgressVisibility(false);
		messageText.setVisibility(View.GONE);
		setViewsVisibility(View.GONE);
		
		// A terminating app is routed through onBackPressed, which either drops back to
		// sub-account mode or sends the user to the home screen.
		if(model.isAppTermination())
		{
			onBackPressed();
		}
		
		// A login that succeeded while this screen was away lifts the not-logged-in state back to
		// STARTED so the data is reloaded.
		if (state ==  BoxStates.ACTION_NOT_LOGGINED && model.isLoggined())
		{
			state = BoxStates.STARTED;
		}
		
		
		if (state ==  BoxStates.STARTED)
		{		
			boxesList.clear();
			setViewsVisibility(View.GONE);
			hideSizeBar();
		}
		
		// Here NO_CONNECTION keeps the panel; otherwise a model that is not logged in forces
		// ACTION_NOT_LOGGINED. Any state other than FINISHED, STARTED (already turned into
		// ACTION_STARTED) or NO_CONNECTION then becomes CREATED; for example, STARTED or
		// ACTION_LOGGINING both end as CREATED.
		if (state ==  BoxStates.NO_CONNECTION)
		{
			hideSizeBar();
			showNoConnection();
		}
		else if (!model.isLoggined())
		{
			Log.i(TAG, "App not logined");
			setState(BoxStates.ACTION_NOT_LOGGINED);
		}
		
		if (state ==  BoxStates.ACTION_NOT_LOGGINED)
		{
			hideSizeBar();
			showNoConnection();
		}
		else if (state != BoxStates.ACTION_FINISHED && state != BoxStates.ACTION_STARTED && state != BoxStates.NO_CONNECTION)
		{
			setState(BoxStates.CREATED);
		}
		
		// The encryption key is cleared on every return to the box list; a tapped box sets its own
		// key on the browser controller.
		model.setEncryptionKey(null);
		
		// CREATED or NO_CONNECTION triggers a reload. If refreshData sends a request, it moves the
		// state to ACTION_LOGGINING or ACTION_STARTED. If it sends none (NO_CONNECTION while the
		// model is still logged in), the state stays NO_CONNECTION, so the panel is shown and the
		// state drops to ACTION_NOT_LOGGINED.
		if (state == BoxStates.CREATED || state == BoxStates.NO_CONNECTION)
		{
			setViewsVisibility(View.GONE);
			hideSizeBar();
			refreshData();
			if (state == BoxStates.NO_CONNECTION) 
			{
				showNoConnection();
				state = BoxStates.ACTION_NOT_LOGGINED;
			}
		}
		else if (state != BoxStates.ACTION_NOT_LOGGINED)
		{
			setViewsVisibility(View.VISIBLE);
			refreshSizeBar();
			showSizeBar();
			hideNoConnection();
		}


		
		// A request still running shows the full-screen spinner when nothing is listed yet;
		// otherwise it only flags background progress.
		if (state == BoxStates.ACTION_STARTED)
		{	
			if (listAdapter.getCount() == 0) {
				setViewsVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				messageText.setVisibility(View.VISIBLE);
				hideSizeBar();
			} else {
				setBackgroundProgressVisibility(true);
				showSizeBar();
			}
		}
		
	
		// A box was opened earlier, so the online browser child activity is brought back instead
		// of this list.
		if (model.isStorageBrowserStarted()){
			
			model.setState(AOSModel.FILES_STARTED);
		
			Intent intent = new Intent(this, OnlineBrowserActivity.class);
            ((TabGroupActivity)getParent()).startChildActivity("online", intent);			
		}
		else
		{		
			// Finished data is reloaded only when returning from a stopped state.
			if (state == BoxStates.ACTION_FINISHED && isRefresh)
			{
				refreshData();
			}
			
			// A finished load with no items shows the matching empty panel.
			if (state == BoxStates.ACTION_FINISHED && !haveSomeStorage())
			{
				showNoStoragePanel();
			}
		}
	    model.getTabActivity().refreshActionMenuPanel();
	}

	/**
	 * Sends whatever request the current state and login call for. In ACTION_STARTED or
	 * ACTION_LOGGINING no request is sent and only the progress indicators are updated.
	 */
	public void refreshData()
	{
		Log.i(TAG, "refreshData() ");

		listAdapter.setViewMode(model.getBoxListViewMode());
		
		hideNoConnection();
		hideNoStoragePanel();
		
		// Not logged in: clears the list and logs in with the credentials stored in the app
		// preferences (empty strings when absent); the outcome arrives in authUpdate or
		// authFailed.
		if (state == BoxStates.ACTION_NOT_LOGGINED || !model.isLoggined())
		{
			listAdapter.resetSubAccounts();
			listAdapter.resetBoxes();
			listAdapter.notifyDataSetChanged();

			SharedPreferences preferences = model.getAppPrefs();
			String login = preferences.getString("Login","");
			String password = preferences.getString("Password","");
			model.Login(login, password);
			setState(BoxStates.ACTION_LOGGINING);
			setViewsVisibility(View.GONE);
		}
		else if (state == BoxStates.CREATED || state == BoxStates.ACTION_FINISHED)
		{
			listAdapter.resetBoxes();
			listAdapter.resetSubAccounts();
			
			switch (model.getBoxListViewMode())
			{
				case Boxes:
					// Cached boxes from the previous answer are shown at once while BoxList
					// fetches fresh ones; the reply arrives in StorageUpdated.
					List<AOSBox> previousBoxesList = model.getPreviousBoxesListForSubAccount();
					if (previousBoxesList != null) {
						for (AOSBox box : previousBoxesList) {
							listAdapter.addBox(box);
						}
						refreshSizeBar();
						showSizeBar();
					}
					
					model.BoxList(forceRenew);
					break;
				case SubAccounts:
				{
					// Sub-account mode shows the model's cached sub-accounts and asks for account
					// data, answered in AccountDataUpdated.
					hideNoStoragePanel();
					hideSizeBar();
					listAdapter.setSubAccounts(model.getSubAccountsList());				
					model.RequestAccountData();
					break;
				}
				default:
					// Only the Boxes and SubAccounts view modes are handled; any other mode
					// throws.
					throw new InvalidParameterException();
			}
			
			listAdapter.notifyDataSetChanged();
			
			setViewsVisibility(View.GONE);
			setState(BoxStates.ACTION_STARTED);
		}
		
		// An empty list gets the foreground loading message; a non-empty one keeps its items and
		// only flags background progress.
		if (listAdapter.getCount() == 0)
		{
			progress.setVisibility(View.VISIBLE);
			setBackgroundProgressVisibility(false);
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(R.string.loading);
		}
		else
		{
			showSizeBar();
			hideNoStoragePanel();
			setBackgroundProgressVisibility(true);
		}
	}

	@Override
	public void onPause()
	{
		Log.w(TAG, String.format("onPause %s", this.toString()));
		isRefresh =false;
		super.onPause();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		isRefresh = true;
		Log.w(TAG, String.format("onStart %s", this.toString()));
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.w(TAG, String.format("onRestart %s", this.toString()));
	}

	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.w(TAG, String.format("onStop %s", this.toString()));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the listener registration done in onCreate, which made none without a model.
		if (model != null) {
			model.removeAuthListener(this);
			model.removeStorageListener(this);
		}
		Log.w(TAG, String.format("onDestroy %s", this.toString()));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.w("R", "onConfigurationChanged " + this.toString());
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed()
	{
		Log.w(TAG, "ON BACK PRESS "+System.currentTimeMillis());
		// Back presses are dropped while the time controller reports the button unavailable.
		if (!timeController.isButtonAvailable() ) {
			//ignoring
			Log.w(TAG, "ON BACK PRESS forbiden");			
		}
		else
		{
			// Except when offline, back from box mode returns to the sub-account list and reloads
			// it rather than leaving the screen.
			if (state != BoxStates.NO_CONNECTION)
			{
				setState(BoxStates.CREATED);
				if (model.getBoxListViewMode() == ViewMode.Boxes)
				{
					progress.setVisibility(View.GONE);
					setBackgroundProgressVisibility(false);
					messageText.setVisibility(View.GONE);
					model.setBoxListViewMode(ViewMode.SubAccounts);
					refreshData();
					return;
				}
			}
		    // In sub-account mode or offline, back opens the home screen in a new task instead of
		    // finishing this activity.
		    Intent startMain = new Intent(Intent.ACTION_MAIN);
		    startMain.addCategory(Intent.CATEGORY_HOME);
		    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(startMain);
		}
	}

	/**
	 * STARTED: fresh screen; CREATED: ready to request data; ACTION_LOGGINING: login sent;
	 * ACTION_STARTED: data request sent; ACTION_FINISHED: data shown; ACTION_NOT_LOGGINED and
	 * NO_CONNECTION: failure states that onResume and refreshData recover from.
	 */
	public enum BoxStates
	{
		STARTED,
		CREATED,
		ACTION_NOT_LOGGINED,
		ACTION_LOGGINING,
		ACTION_STARTED,
		ACTION_FINISHED,
		NO_CONNECTION
	}
	
	
	
	/**
	 * Only the size bar panel reacts; VISIBLE still leaves it hidden in sub-account mode, because
	 * showSizeBar hides it there.
	 */
	private void setViewsVisibility(int _visibility)
	{
		if (_visibility == View.VISIBLE)
		{
			showSizeBar();
		}
		else
		{
			hideSizeBar();
		}
	}
	
	/**
	 * Clears the boxes in every mode but clears the sub-accounts only in sub-account mode, then
	 * shows the full-screen loading message.
	 */
	public void showLoginingState()
	{
		hideNoConnection();
		hideNoStoragePanel();
		listAdapter.resetBoxes();
		if (model.getBoxListViewMode() == ViewMode.SubAccounts)
		{
			listAdapter.resetSubAccounts();
		}
		listAdapter.notifyDataSetChanged();
		
		setViewsVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		setBackgroundProgressVisibility(false);
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(R.string.loading);
	}

	
	class BoxListOnItemClickListener  implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id)
		{
			if (model.getBoxListViewMode() == ViewMode.Boxes)
			{
				try {
					AOSBox box = (AOSBox) listAdapter.getItem(_position);
					
					// Boxes of kind "disk" are not browsable; the user gets a message and nothing
					// opens.
					if (box.getKind().equals("disk"))
					{
						AppHelper.showMessage(BoxListActivity.this, R.string.image_archives_tap_message);
						return ;
					}
					model.setCurrentBox(box.getName());
					model.setCurrentBoxDisplayName(box.getDisplayName());
					
					// The browser controller may be absent; when present it gets the same box,
					// folder and the key stored for that box name.
					FileBrowserController controller = model.getOnlineBrowserController();
					if (controller != null) {
						controller.setCurrentBox(box.getName());
						controller.setCurrentBoxDisplayName(box.getDisplayName());
						controller.setCurrentFolder(box.getDisplayName());
						
						String encKey = model.getKeysManager().getKey(box.getName());
						
						controller.setEncryptionKey(encKey);
					}
					
					// Sync boxes start browsing at "/SYNC:/", every other kind at "/".
					if ("sync".equals(box.getKind()))
					{
						model.setCurrentPath("/SYNC:/");
						model.setSyncBox(true);
						if (controller != null) {
							controller.setCurrentPath("/SYNC:/");
							controller.setSyncBox(true);
						}
					}
					else
					{
						model.setCurrentPath("/");
						model.setSyncBox(false);
						if (controller != null) {
							controller.setCurrentPath("/");
							controller.setSyncBox(false);
						}
					}
					
					model.setState(AOSModel.FILES_STARTED);
					
					controller.setState(FileBrowserController.FileBrowserStates.CREATED);
				
					Intent intent = new Intent(BoxListActivity.this, OnlineBrowserActivity.class);
		            ((TabGroupActivity)getParent()).startChildActivity("online", intent);
		            // Set after the browser starts, so that the next onResume of this list reopens
		            // the browser.
		            model.setStorageBrowserStarted(true);
				} catch (Exception e) {
					// Any failure while opening the box leaves the started flag false, so onResume
					// stays on this list.
					model.setStorageBrowserStarted(false);
					e.printStackTrace();
				}
			}
			else
				if (model.getBoxListViewMode() == ViewMode.SubAccounts)
				{
					// Choosing a sub-account switches to box mode and sets CREATED directly, so
					// refreshData sends a BoxList request for it.
					AOSSubAccount subAccount = (AOSSubAccount) listAdapter.getItem(_position);
					model.setCurrentSubAccount(subAccount);
					model.setBoxListViewMode(ViewMode.Boxes);
					state = BoxStates.CREATED;
					refreshData();
				}
		}
	}

	/**
	 * Stores the flag that IsRefreshing returns and then redraws the tab title panel.
	 */
	private void setBackgroundProgressVisibility(boolean visible) {
		isBackgroundProgress = visible;
		model.getTabActivity().refreshTabTitlePanel();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu)
	{
		getMenuInflater().inflate(R.menu.boxlistmenu, _menu);
		mMenu = _menu;
		// Returns false while getMenu is forcing creation, so the menu is built but not displayed.
		return !deprecateMenuShowing;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item)
	{
		switch (_item.getItemId())
		{
			case R.id.refresh:
			{
				setViewsVisibility(View.VISIBLE);
				hideSizeBar();
				hideNoConnection();
				
				// forceRenew is true only for this call; refreshData sends a request only in
				// CREATED or ACTION_FINISHED, and sub-account mode ignores the flag.
				forceRenew = true;
				refreshData();
				forceRenew = false;
				break;
			}
		}
		
		return super.onOptionsItemSelected(_item);
	}

	@Override
	public void authUpdate(AOSTask _task)
	{
		progress.setVisibility(View.GONE);
		setBackgroundProgressVisibility(false);
		messageText.setVisibility(View.GONE);
		Log.w(TAG, "authUpdate");
		
		// Ping logins only check the session; they must not change state or the list.
		if ("pingLogin".equals(_task.getKey()))
		{
			// If it is a task for "ping" request - do not perform any actions
			Log.w(TAG, "authUpdate ping");
		}
		else if (_task.error() != null)
		{
			setState(BoxStates.ACTION_NOT_LOGGINED);
			// Parse, connection and forbidden-connection errors show the no-connection panel. The
			// state is assigned directly, so the log shows only the move to ACTION_NOT_LOGGINED.
			// Other errors keep that state and show a dialog.
			if (_task.error().getType() == AOSErrorType.PARSING_ERROR || _task.error().getType() == AOSErrorType.CONNECTION_ERROR
					|| _task.error().getType() == AOSErrorType.FORBIDDEN_CONNECTION_ERROR)
			{
				showNoConnection();
				state = BoxStates.NO_CONNECTION;
			}
			else
			{
				hideNoConnection();
				ErrorDialog.ShowError(this, _task.error());
			}
		}
		else
		{
			if (model.isFirstRun())
			{
				model.setFirstRun(false);
			}
			
			// After a successful login, a state that is not already finished is reset to CREATED.
			// refreshData now takes its data branch, because the model reports logged in.
			model.setLoggined(true);
			
			if (state != BoxStates.ACTION_FINISHED)
			{
				setState(BoxStates.CREATED);
				hideSizeBar();
				hideNoConnection();
				refreshData();
			}
		}
	}
	
	@Override
	public void authFailed(AOSTask _task)
	{
		Log.w(TAG, "authFailed");
		if ("pingLogin".equals(_task.getKey()))
		{
			// If it is a task for "ping" request - do not perform any actions
			Log.w(TAG, "authUpdate ping");
		}
		else
		{
			progress.setVisibility(View.GONE);
			setBackgroundProgressVisibility(false);
			messageText.setVisibility(View.GONE);
			
			if (_task.error() != null)
			{
				setState(BoxStates.ACTION_NOT_LOGGINED);
				// Unlike authUpdate, this uses the model's own no-connection test plus the
				// forbidden-connection type.
				if (AOSModel.isNoConnectionError(_task.error()) || _task.error().getType() == AOSErrorType.FORBIDDEN_CONNECTION_ERROR)
				{
					showNoConnection();
					state = BoxStates.NO_CONNECTION;
				}
				else
				{
					hideNoConnection();
					ErrorDialog.ShowError(this, _task.error());
				}
			}
			else
			{
				// A failure without an error object still leaves the screen in the not-logged-in
				// state.
				setState(BoxStates.ACTION_NOT_LOGGINED);
			}
		}
	}
	
	private void findViews() 
	{
		list = (ListView) findViewById(R.id.boxListView);
		sizeText = (TextView) findViewById(R.id.sizeTextView);
		sizeBar = (ProgressBar) findViewById(R.id.sizeProgressBar);
		subscriptionExparationText = (TextView) findViewById(R.id.subscriptionExparationTextView);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		messageText = (TextView) findViewById(R.id.listMessageView);
                noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionLayout);
		goToFavoritesButton = (Button)findViewById(R.id.goToFavoritesButton);
		noStoragePanel = findViewById(R.id.noStoragePanel);
		sizeBarPanel = findViewById(R.id.sizeBarPanel);
		
		emptySubaccountsListPanel = (LinearLayout) findViewById(R.id.emptySubaccountsList);
		TextView emptySubaccountsListTextView = (TextView) findViewById(R.id.emptySubaccountsListTextView);
		// The empty-list text is HTML; LinkMovementMethod makes its links clickable.
		emptySubaccountsListTextView.setText(Html.fromHtml(getResources().getString(R.string.empty_subaccount_list_html_text)));
		emptySubaccountsListTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void AccountDataUpdated(AOSTask _task)
	{
		// Replies are ignored unless the screen is in sub-account mode, so a late account reply
		// cannot overwrite a box list.
		if(model.getBoxListViewMode() == ViewMode.SubAccounts)
		{
			hideSizeBar();
	
			progress.setVisibility(View.GONE);
			setBackgroundProgressVisibility(false);
			messageText.setVisibility(View.GONE);
			
			Log.w("R", "AccountDataUpdated " + this.toString());
			if (_task != null)
			{
				if (_task.error() != null)
				{
					// A 403 service error is treated as a lost session: the state moves to not
					// logged in and the boxes are cleared.
					if (_task.error().getType() == AOSErrorType.SERVICE_ERROR && _task.error().getServiceError().getCode() == 403)
					{
						setState(BoxStates.ACTION_NOT_LOGGINED);
						boxesList.clear();
						progress.setVisibility(View.GONE);
						setBackgroundProgressVisibility(false);
					}
					else
					{
						if (AOSModel.isNoConnectionError(_task.error()))
						{
							// Losing the connection also marks the model logged out, so the next
							// refreshData starts with a login.
							state = BoxStates.NO_CONNECTION;
							Log.w(TAG, "Logined false in AccountDataUpdate");
							model.setLoggined(false);
							showNoConnection();
						}
						else if (AOSModel.isNotLoginnedError(_task.error())) {
							hideNoConnection();
							// A not-logged-in error retries through refreshData, which logs in
							// again when the model reports it is not logged in.
							refreshData();
						}
						else
						{
							hideNoConnection();
							ErrorDialog.ShowError(this, _task.error());
						}
					}
				}
				else
				{
					try
					{

						// The account is stored in the model before refreshSizeBar and
						// getSubAccountsList read from it. A wrong data type or any other failure
						// shows the oops dialog and resets to CREATED, so the next resume retries.
						AOSAccount accountData = (AOSAccount) _task.dataObject();
						model.setAccountData(accountData);

						refreshSizeBar();

						listAdapter.resetBoxes();
						listAdapter.resetSubAccounts();
						listAdapter.setSubAccounts(model.getSubAccountsList());
						setViewsVisibility(View.VISIBLE);
						if (model.getSubAccountsList().size() == 0) 
						{
							showNoStoragePanel();
						}
					
						listAdapter.notifyDataSetChanged();
						Log.i(TAG, "subaccounts updated");
						setState(BoxStates.ACTION_FINISHED);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						
						ErrorDialog.ShowOopsError(this);
						Log.i(TAG, "Server error");
						setState(BoxStates.CREATED);
					}
				}
			}
		}
	}

	@Override
	public void StorageUpdated(AOSTask _task)
	{
		// Mirrors AccountDataUpdated, acting only in box mode.
		if(model.getBoxListViewMode() == ViewMode.Boxes)
		{
			progress.setVisibility(View.GONE);
			setBackgroundProgressVisibility(false);
			messageText.setVisibility(View.GONE);
			
			Log.w("R", "StorageUpdated " + this.toString());
			if (_task != null)
			{
				if (_task.error() != null)
				{
					if (_task.error().getType() == AOSErrorType.SERVICE_ERROR && _task.error().getServiceError().getCode() == 403)
					{
						setState(BoxStates.ACTION_NOT_LOGGINED);
						boxesList.clear();
						progress.setVisibility(View.GONE);
						setBackgroundProgressVisibility(false);
					}
					else
					{
						if (AOSModel.isNoConnectionError(_task.error()))
						{
							state = BoxStates.NO_CONNECTION;
							Log.w(TAG, "Logined false in Storage updated");
							model.setLoggined(false);
							showNoConnection();
						}
						else if (AOSModel.isNotLoginnedError(_task.error())) {
							hideNoConnection();
							refreshData();
						}
						else
						{
							hideNoConnection();
							ErrorDialog.ShowError(this, _task.error());
						}
					}
				}
				else
				{
					try
					{
						AOSStorage storage = (AOSStorage) _task.dataObject();
						// The storage must be stored first, since refreshSizeBar reads the free
						// space and size back from the model.
						model.storeStorage(storage);
	
						refreshSizeBar();
						showSizeBar();
	
						listAdapter.resetBoxes();
						for (int i = 0; i < storage.Boxes.size(); i++) {
							listAdapter.addBox(storage.Boxes.get(i));
						}
						
						setViewsVisibility(View.VISIBLE);
						if (listAdapter.getCount() == 0) 
						{
							showNoStoragePanel();						
						}
									
						listAdapter.notifyDataSetChanged();
						Log.i(TAG, "storage updated");
						setState(BoxStates.ACTION_FINISHED);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						
						ErrorDialog.ShowOopsError(this);
						Log.i(TAG, "Server error");
						setState(BoxStates.CREATED);
					}
				}
			}
		}
	}
	
	/**
	 * In box mode it shows the no-storage panel, in sub-account mode the empty sub-account panel;
	 * either way it empties the box rows and hides the progress indicators.
	 */
	private void showNoStoragePanel() {
		try
		{
			if(model.getBoxListViewMode() == ViewMode.Boxes) {
				listAdapter.resetBoxes();
				listAdapter.notifyDataSetChanged();
				setViewsVisibility(View.GONE);
				progress.setVisibility(View.GONE);
	
				messageText.setVisibility(View.GONE);
				hideSizeBar();
				noStoragePanel.setVisibility(View.VISIBLE);
			}
			else if(model.getBoxListViewMode() == ViewMode.SubAccounts)
			{
				listAdapter.resetBoxes();
				listAdapter.notifyDataSetChanged();
				setViewsVisibility(View.GONE);
				progress.setVisibility(View.GONE);
	
				messageText.setVisibility(View.GONE);
				hideSizeBar();
				emptySubaccountsListPanel.setVisibility(View.VISIBLE);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		

	}
	
	private void hideNoStoragePanel() {
		noStoragePanel.setVisibility(View.GONE);
		emptySubaccountsListPanel.setVisibility(View.GONE);
	}
	
	/**
	 * Empties both kinds of rows so the no-connection layout is the only content; errors are only
	 * printed.
	 */
	public void showNoConnection()
	{
		try
		{
			listAdapter.resetSubAccounts();
			listAdapter.resetBoxes();
			listAdapter.notifyDataSetChanged();
                        noConnectionLayout.setVisibility(View.VISIBLE);
			hideNoStoragePanel();
			setViewsVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void hideNoConnection()
	{
		try
		{
                if(noConnectionLayout != null)
                    noConnectionLayout.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean haveSomeStorage() {
		// True when there is no adapter, so the empty panel is never shown without one.
		return listAdapter == null || listAdapter.getCount() > 0;
	}
	
	public void showSizeBar()
	{
		// The size bar describes one sub-account's boxes, so sub-account mode always hides it.
		if(model.getBoxListViewMode() == ViewMode.SubAccounts)
			hideSizeBar();
		else
			sizeBarPanel.setVisibility(View.VISIBLE);
	}
	
	public void hideSizeBar()
	{
		sizeBarPanel.setVisibility(View.GONE);
	}
		
	private void refreshSizeBar()
	{
		if(model.getBoxListViewMode() == ViewMode.Boxes)
		{		
			showSizeBar();
			long freeSpace = model.getStorageFreeSpace();
			long storageSize = model.getStorageSize();
			// Free space is clamped to the range 0 to size: size 100 with free 130 gives used 0,
			// and free -5 gives used 100.
			if (freeSpace > storageSize)
			{
				freeSpace = storageSize;
			}
			if (freeSpace < 0)
			{
				freeSpace = 0;
			}
			long usedSpace = storageSize - freeSpace;
			FileUtilities.SizeDescription ssd = new FileUtilities.SizeDescription(this, (storageSize));
			FileUtilities.SizeDescription us = new FileUtilities.SizeDescription(this, usedSpace);
			// A used size under 0.05 in its display unit is shown as 0.
			if (us.getResult() < 0.05f)
				us.setResult(0);
			
			sizeText.setText(String.format("%s / %s",  us.toString(), ssd.toString()));

			if (model.getCurrentSubAccount() != null)
			{
				subscriptionExparationText.setText(String.format(getString(R.string.expiration_subaccount), model.getCurrentSubAccount().getExparationDateText(this)));
			}
			else
			{
				subscriptionExparationText.setText(null);
			}
			
			// Percentage is used*100/size: used 3 of 1000 gives 0, bumped to 1 so that a small use
			// still shows, unless the displayed used size was rounded to 0. A size of 0 skips the
			// division and shows 0.
			if (model.getStorageSize() > 0)
			{
				sizeBar.setProgress((int)(usedSpace * 100 / storageSize));
				if (sizeBar.getProgress() == 0)
				{
					sizeBar.setProgress(1);
				}
				if (us.getResult() == 0.0f)
					sizeBar.setProgress(0);
			}
			else
			{
				sizeBar.setProgress(0);
			}
		}
		else
		{
			hideSizeBar();
		}
	}
	
	private class GoToFavoritesButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View _v)
		{
			// Switches the tab host to the pinned tab.
			model.getTabHost().setCurrentTab(TabViewActivity.PinnedID);
		}
	}
	
	/**
	 * Static, like the field it sets; logs every transition it makes.
	 */
	public static void setState(BoxStates _state)
	{
		Log.i(TAG, String.format("State changed from %s to %s.", state.toString(), _state.toString()));
		state = _state;
	}


	@Override
	public Menu getMenu()
	{
		// The menu exists only after the options menu is first opened. It is opened here with
		// showing suppressed, and the flag is reset in finally even if opening throws.
		if(mMenu == null)
		{	
			// the menu is created on first opening; suppress showing it meanwhile
			deprecateMenuShowing = true;	
			try
			{
				openOptionsMenu();
			}
			finally
			{
				deprecateMenuShowing = false;
			}
		}
		return mMenu;
	}

	@Override
	public boolean clickMenuItem(int _menuId)
	{
		// Menu clicks from outside run through onOptionsItemSelected; an unknown id logs a warning
		// and returns false.
		MenuItem mi = getMenu().findItem(_menuId);
		if (mi != null) 
		{
			return onOptionsItemSelected(mi);
		}
		Log.w(TAG, "clickMenuItem - Menu item not found!!");
		return false;
	}

	@Override
	public boolean onPrepareMenu() 
	{
		return onPrepareOptionsMenu(getMenu());
	}

	@Override
	public boolean IsRefreshing()
	{
		return isBackgroundProgress;
	}
	
	@Override
	public String getTabTitle()
	{
		// Sub-account mode, or box mode without a current sub-account, uses the storage string;
		// box mode otherwise uses the sub-account's display name.
		return model.getBoxListViewMode().equals(ViewMode.SubAccounts) ? getString(R.string.storage) : model.getCurrentSubAccount() != null ? model.getCurrentSubAccount().getDisplayName() : getString(R.string.storage);
	}

}
