/*
 * Shows the properties of the model's selected item: name, location, size for files, modified and
 * last-backup dates, a pinned checkbox for files and a shared status for folders. onResume fills
 * the screen: it registers for properties and folder events, looks up views, sets visibility by
 * item type and connection, and, when connected, asks the model for file properties. That answer
 * arrives in PropertiesUpdated, which sets the shared text. A pinned-state change is applied when
 * leaving, and LinksObtained copies links or starts an email.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.AOSPinnedFolder;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.enterprise.widgets.ErrorDialog;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSSearchFolder;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.ApiHelper;
import com.lanlenex.enterprise.FileUtilities;

import java.io.File;

public class PropertiesActivity extends AppActivity implements AOSPropertiesListener, AOSFolderListener {

    private static final String TAG = "PropertiesActivity";
    private AOSModel model = null;

    private ImageView itemImage = null;
    private TextView folderNameText = null;
    private TextView parentFolderNameText = null;
    private TextView countNameText = null;
    private TextView itemsCountText = null;
    private TextView modifiedText = null;
    private TextView lastBackedUpText = null;
    private Button copyLinkButton = null;
    private Button emailLinkButton = null;
    private CheckBox pinnedBox = null;
    private TextView pinnedText = null;
    private FrameLayout pinnedFrame = null;
    private TextView sharedText = null;
    private FrameLayout sharedFrame = null;
    /**
     * Pinned state as last applied. Comparing it with the checkbox tells whether pin or unpin must
     * be sent.
     */
    private boolean isPinned = false;

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        Log.w(TAG, String.format("onCreate %s", toString()));
        super.onCreate(_savedInstanceState);
        // Only the layout is set here; views are looked up and filled in every onResume.
        setContentView(R.layout.properties);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.w(TAG, String.format("onConfigurationChanged %s", toString()));

        setContentView(R.layout.properties);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppHelper.showMessage(this, "landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppHelper.showMessage(this, "portrait");
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.w(TAG, String.format("onRetainNonConfigurationInstance %s", toString()));

        // Returns null, so nothing is carried across a configuration change.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.w(TAG, String.format("onResume %s", toString()));

        // The whole fill is inside one try. An exception is printed, and the screen keeps whatever
        // was filled before it.
        try {
            model = AOSModel.getInstance();
            // Listeners are added on every resume. The folder listener is removed in onPause, the
            // properties listener only in onDestroy.
            model.addPropertiesListener(this);
            model.addFolderListener(this);

            findViews();
            setListeners();

            // A folder shows the shared row with a placeholder until PropertiesUpdated replaces
            // it, and hides the pinned row; a file does the opposite.
            if (model.getSelectedItem() instanceof AOSFolder) {
                sharedFrame.setVisibility(View.VISIBLE);
                sharedText.setVisibility(View.VISIBLE);
                sharedText.setText(R.string.shared_undefined);

                pinnedBox.setVisibility(View.GONE);
                pinnedText.setVisibility(View.GONE);
                pinnedFrame.setVisibility(View.GONE);

            } else {
                sharedText.setVisibility(View.GONE);
                sharedFrame.setVisibility(View.GONE);

                pinnedFrame.setVisibility(View.VISIBLE);
                pinnedBox.setVisibility(View.VISIBLE);
                pinnedText.setVisibility(View.VISIBLE);
            }

            // Link buttons appear and file properties are requested only while connected.
            if (model.isConnection()) {
                copyLinkButton.setVisibility(View.VISIBLE);
                emailLinkButton.setVisibility(View.VISIBLE);

                model.FileProperties();
            } else {
                copyLinkButton.setVisibility(View.GONE);
                emailLinkButton.setVisibility(View.GONE);
            }

            AOSFilesystemObject item = model.getSelectedItem();

            if (item instanceof AOSRegularFile) {
                AOSRegularFile regularFile = (AOSRegularFile) item;

                setTitle(R.string.file_properties);

                itemImage.setImageResource(R.drawable.unknown_150);

                folderNameText.setText(regularFile.getName());

                // The location defaults to the current box and path. In the pinned browser both
                // come from the file itself. In search mode only the path comes from the file, and
                // the box stays the current one.
                String boxDisplayName = model.getCurrentBoxDisplayName();
                String path = model.getCurrentPath();
                if (model.isPinnedBrowser()) {
                    boxDisplayName = regularFile.getBoxDisplayName();
                    path = regularFile.getPath();
                }
                if (model.isSearchMode()) {
                    path = regularFile.getPath();
                }

                // Strips the sync prefix; "/SYNC:/".length() - 1 is 6. "/SYNC:/docs/a" becomes
                // "/docs/a". "/SYNC:docs" becomes "docs", and the added slash makes it "/docs".
                if (model.isSyncBox()) {
                    if (path.indexOf("/SYNC:/") == 0) {
                        path = path.substring("/SYNC:/".length() - 1,
                                path.length());
                    } else {
                        if (path.indexOf("/SYNC:") == 0) {
                            path = "/"
                                    + path.substring("/SYNC:/".length() - 1,
                                    path.length());
                        }
                    }
                }

                // For example, box "Team" with path "/docs/a" is shown as "/Team/docs/a".
                parentFolderNameText.setText("/" + boxDisplayName + path);
                countNameText.setText(getString(R.string.size));
                itemsCountText.setText(FileUtilities.formatFileSize(this, regularFile.getSize()));

                itemsCountText.setVisibility(View.VISIBLE);
                countNameText.setVisibility(View.VISIBLE);
            } else if (item instanceof AOSFolder) {
                setTitle(R.string.folder_properties);

                AOSFolder folder = (AOSFolder) item;

                folderNameText.setText(folder.getName());
                String boxDisplayName = model.getCurrentBoxDisplayName();
                String path = model.getCurrentPath();
                if (model.isPinnedBrowser()) {
                    // Assumes items in the pinned browser are AOSPinnedFolder. Any other type
                    // throws ClassCastException, which the outer catch prints.
                    boxDisplayName = ((AOSPinnedFolder) folder).getBoxDisplayName();
                    path = ((AOSPinnedFolder) folder).getPath();
                }
                if (model.isSearchMode()) {
                    path = ((AOSSearchFolder) folder).getPath();
                }

                if (model.isSyncBox()) {
                    if (path.indexOf("/SYNC:/") == 0) {
                        path = path.substring("/SYNC:/".length() - 1,
                                path.length());
                    } else if (path.indexOf("/SYNC:") == 0) {
                        path = "/"
                                + path.substring("/SYNC:/".length() - 1,
                                path.length());
                    }
                }
                // When the selected item is the open folder itself, show its parent path
                if (model.getCurrentFolderItem() == model.getSelectedItem()) {
                    // new File(path).getPath() drops a trailing slash ("/a/b/" becomes "/a/b").
                    // The other branch takes the parent ("/a/b" becomes "/a"), and the root stays "/".
                    if (model.isPinnedBrowser()) {
                        File file = new File(path);
                        path = file.getPath();
                    } else {
                        File file = new File(path);
                        path = file.getParentFile() != null ? file.getParentFile().getPath() : file.getPath();
                    }
                    // Adds a trailing slash except at the root, so "/a" is shown as "/a/".
                    if (!path.equals("/"))
                        path += "/";
                }
                parentFolderNameText.setText("/" + boxDisplayName + path);
                // Folders have no size row.
                itemsCountText.setVisibility(View.GONE);
                countNameText.setVisibility(View.GONE);
            }

            // The checkbox starts from the model's state, so a later difference means the user
            // toggled it.
            isPinned = model.isPinned();
            pinnedBox.setChecked(isPinned);

            {
                // The dates have their own try, so a bad date leaves the fields above filled. Each
                // date is converted by ApiHelper from Greenwich to local time and shown as long
                // date plus time.
                try {
                    modifiedText
                            .setText(DateFormat.getLongDateFormat(this)
                                    .format(ApiHelper.convertGreenwichToLocal(item
                                            .getModifiedDateTime()))
                                    + " "
                                    + DateFormat
                                    .getTimeFormat(this)
                                    .format(ApiHelper
                                            .convertGreenwichToLocal(item
                                                    .getModifiedDateTime())));

                    lastBackedUpText
                            .setText(DateFormat.getLongDateFormat(this)
                                    .format(ApiHelper.convertGreenwichToLocal(item
                                            .getLastBackupDateTime()))
                                    + " "
                                    + DateFormat
                                    .getTimeFormat(this)
                                    .format(ApiHelper
                                            .convertGreenwichToLocal(item
                                                    .getLastBackupDateTime())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends only an actual change. Checked-to-unchecked unpins, unchecked-to-checked pins, and
        // no change sends nothing.
        if (isPinned && !pinnedBox.isChecked()) {
            model.UnPin();
        } else if (!isPinned && pinnedBox.isChecked()) {
            model.Pin();
        }
        // The change is sent; onStop has nothing left to send.
        isPinned = pinnedBox.isChecked();

        // In the pinned browser the list is refreshed so it reflects the pin change just sent.
        if (model.isPinnedBrowser()) {
            ((FileBrowserActivity) model.getLocalBrowser()).listRefresh(false, false);
        }

        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.w(TAG, String.format("onStart %s", toString()));
    }

    @Override
    public void onRestart() {
        super.onRestart();

        Log.w(TAG, String.format("onRestart %s", toString()));
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.w(TAG, String.format("onPause %s", toString()));

        // Only the folder listener goes here; PropertiesUpdated can still arrive while paused.
        model.removeFolderListener(this);

    }

    @Override
    public void onStop() {
        // Covers leaving without back, such as going home. After onBackPressed, isPinned already
        // matches the checkbox, so nothing is sent twice.
        if (isPinned && !pinnedBox.isChecked()) {
            model.UnPin();
        } else if (!isPinned && pinnedBox.isChecked()) {
            model.Pin();
        }
        super.onStop();
        Log.w(TAG, String.format("onStop %s", toString()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes both listeners; the folder one was normally already removed in onPause.
        model.removePropertiesListener(this);
        model.removeFolderListener(this);

        Log.w(TAG, String.format("onDestroy %s", toString()));
    }

    @Override
    public void PropertiesUpdated(AOSTask _task) {

        Log.i(TAG, "PropertiesUpdated");

        // Acts only on a successful task with data. Its object is read as a regular file whose
        // isShared sets the yes or no text.
        if (_task != null && _task.error() == null) {
            AOSRegularFile regularFile = (AOSRegularFile) _task.dataObject();

            if (regularFile != null) {
                try {
                    if (regularFile.isShared()) {
                        sharedText.setText(R.string.shared_yes);
                    } else {
                        sharedText.setText(R.string.shared_no);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }
    }

    private void findViews() {
        itemImage = (ImageView) findViewById(R.id.itemImageView);
        folderNameText = (TextView) findViewById(R.id.folderNameTextView);
        parentFolderNameText = (TextView) findViewById(R.id.parentFolderNameTextView);
        countNameText = (TextView) findViewById(R.id.countNameTextView);
        itemsCountText = (TextView) findViewById(R.id.itemsCountTextView);
        modifiedText = (TextView) findViewById(R.id.modifiedDateTextView);
        lastBackedUpText = (TextView) findViewById(R.id.lastBackupDateTextView);
        copyLinkButton = (Button) findViewById(R.id.copyLinkButton);
        emailLinkButton = (Button) findViewById(R.id.emailLinkButton);

        pinnedBox = (CheckBox) findViewById(R.id.pinnedBox);
        pinnedText = (TextView) findViewById(R.id.pinnedTextView);
        pinnedFrame = (FrameLayout) findViewById(R.id.frameLayout1);

        sharedText = (TextView) findViewById(R.id.sharedTextView);
        sharedFrame = (FrameLayout) findViewById(R.id.frameLayout2);
    }

    private void setListeners() {
    }

    @Override
    public void FolderUpdated(AOSTask task) {

    }

    @Override
    public void SearchUpdated(AOSTask task) {

    }

    @Override
    public void LinksObtained(AOSTask task) {
        // An error opens ErrorDialog. The key "copylinks" copies the links to the clipboard, any
        // other non-null key builds an email intent, and a null key does nothing.
        if (task != null) {
            if (task.error() != null) {
                ErrorDialog.ShowError(this, task.error());
            } else {
                Log.i(TAG, "copy links");
                Log.i("copy links", "" + task.dataObject().getMessage());
                task.dataObject().getMessage();
                if (task.getKey() != null) {
                    if (task.getKey().equals("copylinks")) {
                        AppHelper.copyLinksToClipboard(this, task, false);
                    } else {
                        Intent intent = AppHelper.prepareEmailIntent(this, task, false);
                        // start the activity
                        try {
                            // If starting the email intent fails, for example because no mail app
                            // is installed, the no_mail_client message is shown instead.
                            startActivity(intent);
                        } catch (Exception e) { // if no email activity available
                            AppHelper.showMessage(this, getString(R.string.no_mail_client));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void FileDownloaded(AOSTask task) {


    }

    @Override
    public void ImageDownloaded(AOSTask task) {

    }
}
