/*
 * Hosts the pinned browser as the first child of a tab group. Back presses, the options menu and
 * activity results go to the model's registered local browser while it is the only child, and to
 * the base group behaviour once more children are stacked. If there is no model at creation, the
 * user is sent to log in again.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;

public class PinnedGroupActivity extends TabGroupActivity {

    private static final String PinnedActivityId = "PinnedActivity";

    private AOSModel model = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = AOSModel.getInstance();

        if (model == null) {
            AppHelper.reloginApp(this);
        } else {
            startChildActivity(PinnedActivityId, new Intent(this, PinnedBrowserActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty child list neither branch runs, and back does nothing.
        if (activities.size() == 1) {
            model.getLocalBrowser().onBackPressed();
        } else if (activities.size() > 1) {
            super.onBackPressed();
        }
    }

    @Override
    public void openOptionsMenu() {
        try {
            if (activities.size() == 1) {
                model.getLocalBrowser().openOptionsMenu();
            } else if (activities.size() > 1) {
                super.openOptionsMenu();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only while the pinned browser is the only child; otherwise they
        // are dropped.
        if (activities.size() == 1) {
            ((FileBrowserActivity) model.getLocalBrowser()).onActivityResult(requestCode, resultCode, data);
        }
    }
}
