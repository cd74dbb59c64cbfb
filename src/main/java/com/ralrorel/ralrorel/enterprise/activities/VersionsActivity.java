/*
 * Lists the versions of a file held by the model's versions controller and opens a chosen version
 * in FilePreviewActivity. As a StateListener registered with the controller, it reacts to state
 * changes: CREATED asks the controller for file properties, VERSIONS_STARTED shows the progress
 * bar and message, VERSIONS_FINISHED hides them, and the list adapter is told to redraw on both.
 * onResume moves the state from CLOSED to CREATED or from VIEWER_STARTED to VERSIONS_FINISHED, and
 * back press sets CLOSED and clears the controller.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController;
import com.ralrorel.ralrorel.enterprise.controller.VersionsAdapter;
import com.ralrorel.ralrorel.enterprise.controller.VersionsController;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.StateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VersionsActivity extends AppActivity implements StateListener 
{
	static final String TAG = "VersionsActivity";
	private AOSModel model = null;
	private VersionsAdapter listAdapter = null;
	private ListView list = null;
	private ProgressBar progress = null;
	private TextView message = null;
	private ArrayList<VersionsAdapter.Version> versions;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    Log.w(TAG, String.format("onCreate %s", toString()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versions);
		model = AOSModel.getInstance();
		if (model == null)
		{
			AppHelper.reloginApp(this);
		}
		
		else
		{
			findViews();
			setListeners();
			versions = model.getVersionsController().getVersions();
			listAdapter = new VersionsAdapter(this, R.layout.versionslistitem, versions);
			list.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			// Registered only after the adapter exists, because OnStateChanged calls
			// listAdapter.notifyDataSetChanged.
			model.getVersionsController().setVersionsActivity(this);
		}
	} 
	
	private void setListeners()
	{
		list.setOnItemClickListener(new VersionsListOnItemClickListener());
	}
	
	private class VersionsListOnItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			// The selected date is formatted once for the model and again, with the same pattern,
			// for the file browser controller, and the preview flag is set before
			// FilePreviewActivity starts.
			Date versionDate = listAdapter.getItem(position).Version;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			model.setCurrentVersion(df.format(versionDate));
			model.setVersionsPreview(true);
			FileBrowserController fbController = model.getVersionsController().getCurrentFileBrowserController();
			if (fbController != null)
				fbController.setCurrentVersion(df.format(versionDate));
			// The model's current controller is replaced even when the versions controller
			// returned null.
			model.setCurrentFileBrowserController(fbController);
			Intent intent = new Intent(VersionsActivity.this, FilePreviewActivity.class);
			startActivity(intent);
		}
		
	}
	
	private void findViews()
	{
		list = (ListView) findViewById(R.id.versionsListView);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		message = (TextView) findViewById(R.id.listMessageView);
	}
	
	@Override
    public void onResume(){
		super.onResume();
		
		// First resume turns CLOSED into CREATED, which makes OnStateChanged load file properties;
		// returning from the preview turns VIEWER_STARTED into VERSIONS_FINISHED; any other state
		// is set again unchanged.
		VersionsController.VersionsStates state = model.getVersionsController().getState();
		if (state == VersionsController.VersionsStates.CLOSED)
			model.getVersionsController().setState(VersionsController.VersionsStates.CREATED);
		else if (state == VersionsController.VersionsStates.VIEWER_STARTED)
			model.getVersionsController().setState(VersionsController.VersionsStates.VERSIONS_FINISHED);
		else
			model.getVersionsController().setState(state);
	}
	
	@Override
    public void onBackPressed() 
    {
		super.onBackPressed();
		// Marking the controller CLOSED and clearing it means the next VersionsActivity resume
		// starts again from CREATED.
		model.getVersionsController().setState(VersionsController.VersionsStates.CLOSED);
		model.getVersionsController().clear();; 
    }

	@Override
	public void OnStateChanged() {
		VersionsController.VersionsStates state = model.getVersionsController().getState();
		if (state == VersionsController.VersionsStates.CREATED)
		{
			model.getVersionsController().FileProperties();
		}
		else if (state == VersionsController.VersionsStates.VERSIONS_STARTED)
		{
			listAdapter.notifyDataSetChanged();
			showProgress();
		}
		else if (state == VersionsController.VersionsStates.VERSIONS_FINISHED)
		{
			hideProgress();
			listAdapter.notifyDataSetChanged();
		}
		else if (state == VersionsController.VersionsStates.VIEWER_STARTED)
		{
		}
		else if (state == VersionsController.VersionsStates.CLOSED)
		{
		}
	}
	
	/**
	 * Progress bar and message are always shown and hidden together.
	 */
	private void showProgress()
	{
		progress.setVisibility(ProgressBar.VISIBLE);
		message.setVisibility(TextView.VISIBLE);
	}
	
	private void hideProgress()
	{
		progress.setVisibility(ProgressBar.GONE);
		message.setVisibility(TextView.GONE);
	}
	
}
