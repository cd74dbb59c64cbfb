/*
 * Shows a swipeable gallery of pictures served by the shared model's pictures-gallery controller,
 * with a menu to open, pin, unpin or list versions of the shown picture. onCreate gets the model
 * singleton, builds the adapter from the result of the controller's initialize call, registers
 * that adapter as the controller's picture-container state listener, and selects the controller's
 * current index. Selection changes pass through a listener that debounces them with a Timer and
 * posts the final position back to the controller on the UI thread. onDestroy cancels the pending
 * timer and calls deinitialize, which pairs with the initialize call.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.AOSVirtualFile;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryAdapter;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.enterprise.widgets.SlowGallery;
import com.lanlenex.enterprise.AOSRegularFile;

import java.util.Timer;
import java.util.TimerTask;

public class PicturesGalleryActivity extends AppActivity {
    /**
     * Package-level static so the nested listener and its timer task can log under the same tag.
     */
    static String TAG = "PicturesGalleryActivity";
    PicturesGalleryController picturesGalleryController;
    private SlowGallery gallery;
    private PicturesGalleryAdapter picturesGalleryAdapter;
    /**
     * File returned while the menu is prepared; it decides whether pin or unpin is visible.
     */
    private AOSRegularFile currentMenuProcessedFileObject;

    private AOSModel model;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        model = AOSModel.getInstance();
        // Without a model the app is restarted and this screen finishes before any view or
        // controller is set up. picturesGalleryController therefore stays null, and onDestroy
        // checks for that.
        if (model == null) {
            AOSModel.RestartApp(this);
            finish();
        } else {

            setContentView(R.layout.pictures_gallery_view);
            gallery = (SlowGallery) findViewById(R.id.picturesGallery);
            gallery.setFlingVelocityXMultiplier(0.6f);

            // Installs the touch listener now. The listener reads picturesGalleryAdapter only when
            // a touch arrives, so assigning the adapter a few lines later is fine.
            dispatchTouchEvent();

            gallery.setOnItemSelectedListener(new GalleryOnItemSelectedListener(this));

            picturesGalleryController = model.getPicturesGalleryController();
            // The list the adapter shows comes from initialize(this). onDestroy undoes this with
            // deinitialize.
            picturesGalleryAdapter = new PicturesGalleryAdapter(this, picturesGalleryController.initialize(this));
            // The adapter is registered with the controller so that changes to a picture
            // container's state reach the views it built.
            picturesGalleryController.setPictureContainerStateListener(picturesGalleryAdapter);

            gallery.setAdapter(picturesGalleryAdapter);

            // Restores the controller's index. This selection triggers the first onItemSelected,
            // which the listener forwards with no delay.
            gallery.setSelection(picturesGalleryController.getCurrentIndex());


        }
    }

    private void dispatchTouchEvent() {

        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View currentView = gallery.getSelectedView();
                // Each touch goes to the adapter together with the currently selected view. The
                // adapter's return value decides whether the gallery treats the event as consumed.
                return picturesGalleryAdapter.translateTouchEvent(currentView, event);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picturegallerymenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Multiselection is switched off before the item is fetched, so the menu acts on a single
        // file.
        picturesGalleryController.getCurrentFileBrowserController().setMultiselectionMode(false);
        currentMenuProcessedFileObject = picturesGalleryController.setCurrentSelectedItemForFileBrowser();
        MenuItem pinMenuItem = menu.findItem(R.id.pin);
        MenuItem unPinMenuItem = menu.findItem(R.id.unpin);

        // Pin shows only for an unpinned file and unpin only for a pinned one. For an
        // AOSVirtualFile canPinUnPin is false, so both items are hidden.
        boolean fileIsPinned = picturesGalleryController.getCurrentFileBrowserController().isPinned(currentMenuProcessedFileObject);
        boolean canPinUnPin = !(currentMenuProcessedFileObject instanceof AOSVirtualFile);
        pinMenuItem.setVisible(!fileIsPinned && canPinUnPin);
        unPinMenuItem.setVisible(fileIsPinned && canPinUnPin);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        // With a connection every item goes through. Offline, three items are refused: open when
        // the current browser is not pinned, download, and versions. For example, offline download
        // makes the inner test false, so the else branch shows connection_problem. Offline pin and
        // unpin still go through.
        if (model.isConnection() || (!(item.getItemId() == R.id.open && !picturesGalleryController.getCurrentFileBrowserController().isPinned())
                && !(item.getItemId() == R.id.download_menuItem) && !(item.getItemId() == R.id.versions))) {

            FileBrowserController curFBController = picturesGalleryController.getCurrentFileBrowserController();
            switch (item.getItemId()) {

                case R.id.open:
                    // Getting past the gate is not enough for open, which also needs
                    // isConnectionEnabled. The current version is cleared so the preview opens the
                    // plain file.
                    if (model.isConnectionEnabled()) {
                        model.setCurrentVersion(null);
                        Log.i(TAG, String.format("Full size preview for file '%s' started.", picturesGalleryController.getCurrentFileObject().getName()));
                        Intent intent = new Intent(this, FilePreviewActivity.class);
                        startActivity(intent);
                    } else {
                        AppHelper.showMessage(this, R.string.connect_to_wifi);
                    }
                    isHandled = true;
                    break;

                case R.id.pin:
                    curFBController.Pin();
                    isHandled = true;
                    AppHelper.showMessage(this, String.format(getString(R.string.file_added_to_favorites), curFBController.getSelectedItem().getName()));
                    break;

                case R.id.versions:
                    showVersions();
                    isHandled = true;
                    break;
                case R.id.download_menuItem:
                    isHandled = true;
                    break;
                case R.id.unpin:
                    curFBController.UnPin();
                    isHandled = true;
                    AppHelper.showMessage(this, String.format(getString(R.string.file_removed_to_favorites), picturesGalleryController.getCurrentFileBrowserController().getSelectedItem().getName()));
                    // In the pinned browser an unpinned picture no longer belongs in the gallery,
                    // so it is removed. Removing the last one closes the screen; otherwise the
                    // adapter is refreshed.
                    if (curFBController.isPinnedBrowser()) {
                        picturesGalleryController.deleteCurrent(false);
                        if (picturesGalleryController.getItemsCount() == 0) {
                            finish();
                        } else {
                            picturesGalleryAdapter.notifyDataSetChanged();
                        }
                    }

                    break;


                default:
                    break;

            }
        } else {
            AppHelper.showMessage(this, getString(R.string.connection_problem));
        }

        return isHandled;
    }


    /**
     * Checks the connection again, because the menu gate is not its only caller path. The versions
     * controller is handed the current file browser controller before VersionsActivity starts.
     */
    private void showVersions() {
        if (model.isConnection()) {
            model.getVersionsController().setCurrentFileBrowserController(picturesGalleryController.getCurrentFileBrowserController());
            Intent intent = new Intent(this, VersionsActivity.class);
            startActivity(intent);

        } else {
            AppHelper.showMessage(this, getString(R.string.connection_problem));
        }
    }


    /**
     * Debounces gallery selection. Each selection cancels the pending timer and schedules a new
     * one, so during a quick swipe only the last position reaches the controller.
     */
    public static class GalleryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private final static int DEFAULT_CHANGE_GALLERY_ITEM_TIME = 400;
        /**
         * Created on the thread that builds the listener, the UI thread in onCreate. Timer tasks
         * run on the timer's own thread and post back through this handler.
         */
        private final Handler uiHandler = new Handler();
        final PicturesGalleryActivity activity;
        /**
         * Read when the task runs, not when it is scheduled, so the task always sends the newest
         * position.
         */
        int lastPosition;
        private Timer timer;
        private boolean firstRun;
        private int defaultDelay;

        private GalleryOnItemSelectedListener(PicturesGalleryActivity activity) {
            this.activity = activity;
            firstRun = true;

        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, String.format("Current index - %d", position));
            lastPosition = position;
            // Stops the previous countdown so its stale position is never sent.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            // A new Timer is needed each time, because a cancelled java.util.Timer rejects any
            // further schedule call.
            timer = new Timer();
            // The first selection, which comes from setSelection in onCreate, is sent at once.
            // Later ones wait 400 ms. Selections at 0 ms and 100 ms send only the second index, at
            // about 500 ms.
            if (firstRun) {
                defaultDelay = 0;
                firstRun = false;
            } else {
                defaultDelay = DEFAULT_CHANGE_GALLERY_ITEM_TIME;
            }
            timer.schedule(new UpdateTimeTask(), defaultDelay);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }


        class UpdateTimeTask extends TimerTask {
            public void run() {
                // setCurrentIndex is posted to the UI-thread handler instead of running on the
                // timer thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, String.format("Send change index %d.", lastPosition));
                        activity.picturesGalleryController.setCurrentIndex(lastPosition);
                    }
                });

            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when onCreate finished early for lack of a model, in which case there is no
        // listener or controller to clean up.
        if (picturesGalleryController != null) {
            // The selection's last timer ends with the screen.
            Timer timer = ((GalleryOnItemSelectedListener) gallery.getOnItemSelectedListener()).timer;
            if (timer != null)
                timer.cancel();
            // Releases what initialize set up in onCreate.
            picturesGalleryController.deinitialize();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen properties are refreshed before onCreate(null) rebuilds the layout, adapter and
        // selection listener. The new listener has firstRun set again, so the restored index is
        // sent at once.
        DeviceInfoHelper.reviewScreenProperties(this);
        onCreate(null);
    }

}
