/*
 * Online variant of the file browser. It takes the model's shared online-browser controller, binds
 * that controller's file list to both the list and the grid, and marks it as online and not
 * pinned. Intent extras can switch it to file-picker mode and set the title; picker mode moves the
 * model to local browsing and hides search and favourites.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.FileListAdapter;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;

public class OnlineBrowserActivity extends FileBrowserActivity
{
	private AOSModel model = null;
	
	public OnlineBrowserActivity()
	{
		super();
		// Reassigns the inherited TAG field so base-class log lines carry this name.
		TAG = "FileBrowserActivityOBA";
	}

	public void onCreate(Bundle savedInstanceState)
	{
		Log.w(TAG, "onCreate " + toString());
		super.onCreate(savedInstanceState);
		
		model = AOSModel.getInstance();
		// Without a model the screen only triggers a relogin and sets nothing else up.
		if (model == null)
			AppHelper.reloginApp(this);
		else
		{
			if (model == null)
				model = AOSModel.getInstance(getApplicationContext());

			model.setOnlineBrowser(this);
			setController(model.getOnlineBrowserController());
			// The controller gets its back-reference to this activity before the file list is
			// read.
			controller.setFileBrowserActivity(this);      

			fileList = controller.getFileList();
			setListAdapter(new FileListAdapter(this, R.layout.filemanageritem, R.layout.filegriditem, fileList, controller));
			// The grid uses the same adapter as the list, so both views show the same entries.
			grid.setAdapter(getListAdapter());

			controller.setOnlineBrowser(true);
			controller.setPinnedBrowser(false);
			
			Intent intent = getIntent();
			if (intent != null)
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					// When FILE_PICKER is absent, getBoolean returns false and picker mode stays
					// off.
					controller.setFilePicker(bundle.getBoolean(FILE_PICKER));
					String title = bundle.getString(Intent.EXTRA_TITLE);
					if (title != null)
					{
						this.setTitle(title);
					}
				}
			}

			if (controller.isFilePicker())
			{
				model.setLocalBrowsing();
				hideSearch();
				showFavorites(false);
			}
		}
	}
}
