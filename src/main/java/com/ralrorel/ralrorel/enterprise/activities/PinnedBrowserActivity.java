/*
 * Runs the file browser over pinned items. After the base class sets up, it takes the model's
 * pinned-browser controller, binds that controller's file list to a FileListAdapter shared by list
 * and grid, and marks the controller as pinned, not online and not a sync box. Intent extras can
 * set the title and turn on file-picker mode. Picker mode also switches the model to local
 * browsing and hides search and favorites.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.FileListAdapter;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;

public class PinnedBrowserActivity extends FileBrowserActivity {
    private AOSModel model = null;

    public PinnedBrowserActivity() {
        super();
        // Assigns the inherited TAG so the base class logs under this activity's name.
        TAG = "FileBrowserActivityPBA";
        model = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate " + toString());
        super.onCreate(savedInstanceState);

        model = AOSModel.getInstance();

        // With no model the user is sent to log in again, and no controller is attached.
        if (model == null) {
            AppHelper.reloginApp(this);
        } else {
            if (model == null) {
                model = AOSModel.getInstance(getApplicationContext());
            }

            // Registers this activity as the model's local browser. PinnedGroupActivity and
            // PropertiesActivity reach it through getLocalBrowser.
            model.setLocalBrowser(this);

            setController(model.getPinnedBrowserController());
            controller.setFileBrowserActivity(this);
            fileList = controller.getFileList();
            setListAdapter(new FileListAdapter(this, R.layout.filemanageritem, R.layout.filegriditem, fileList, controller));
            // The list and the grid share one adapter over the same fileList.
            grid.setAdapter(getListAdapter());
            controller.setOnlineBrowser(false);
            controller.setPinnedBrowser(true);
            controller.setSyncBox(false);

            Intent intent = getIntent();

            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getBoolean returns false when the extra is missing, so picker mode is off by
                    // default.
                    controller.setFilePicker(bundle.getBoolean(FILE_PICKER));

                    String title = bundle.getString(Intent.EXTRA_TITLE);
                    if (title != null) {
                        this.setTitle(title);
                    }
                }
            }

            if (controller.isFilePicker()) {
                model.setLocalBrowsing();

                hideSearch();
                showFavorites(false);
            }
        }
    }
}
