/*
 * Drives the screen that lists a file's versions: it requests the file's properties, receives the
 * result as a properties listener and turns the returned version dates into a newest-first list.
 * FileProperties empties the list, builds a task from the model's current location or from the
 * item selected in an attached file browser controller, and moves to VERSIONS_STARTED.
 * PropertiesUpdated checks that an incoming task belongs to the same source, then shows an error
 * dialog or fills the list, and moves to VERSIONS_FINISHED. Every state change calls the
 * activity's OnStateChanged, so setVersionsActivity must run before FileProperties.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.DialogInterface;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.activities.VersionsActivity;
import com.ralrorel.ralrorel.enterprise.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.enterprise.widgets.ErrorDialog;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VersionsController implements AOSPropertiesListener {

	public enum VersionsStates {
		CREATED, VERSIONS_STARTED, VERSIONS_FINISHED, VIEWER_STARTED, CLOSED
	}

	private AOSModel model = null;
	private ArrayList<VersionsAdapter.Version> versions = new ArrayList<VersionsAdapter.Version>();
	private VersionsActivity versionsActivity = null;
	private FileBrowserController currentFileBrowserController = null;
	private static final String TAG = "VersionsController";
	
	private VersionsStates state = VersionsStates.CREATED;
	
	public VersionsController(AOSModel _model) {
		super();
		model = _model;
		init();
	}
	
	public void init() {
		// Registers this controller with the model so that PropertiesUpdated receives task
		// results; any attached activity is detached.
		model.addPropertiesListener(this);
		
		versionsActivity = null;
	}

	public void setVersionsActivity(VersionsActivity versionsActivity) {
		this.versionsActivity = versionsActivity;
	}

	public VersionsActivity getVersionsActivity() {
		return versionsActivity;
	}

	public void setState(VersionsStates _state) {
		this.state = _state;
		this.getVersionsActivity().OnStateChanged();
	}

	public VersionsStates getState() {
		return state;
	}

	
	public void setVersions(ArrayList<VersionsAdapter.Version> versions) {
		this.versions = versions;
	}

	/**
	 * Returns the live list, not a copy, and PropertiesUpdated appends to whichever list is held
	 * here.
	 */
	public ArrayList<VersionsAdapter.Version> getVersions() {
		return this.versions;
	}

	public void FileProperties() {
		this.versions.clear();
		AOSTask task = null;
		if (currentFileBrowserController == null) {
			task = model.FileProperties();
			task.setKey(String.format("%s%s%s%s", model.getCurrentSubAccountName(), model.getCurrentBox(), model.getCurrentPath(), model.getEncryptionKey()));
		} else {
			String subAccountName = model.getCurrentSubAccountName();
			String box = "";
			StringBuilder path = new StringBuilder();
			
			AOSFilesystemObject obj = currentFileBrowserController.getSelectedItem();
			
			// A pinned browser takes the sub-account, box and parent path from the item itself,
			// and the item must be an AOSPinnedFile. Its key is copied onto the browser controller
			// first, so the getEncryptionKey call below sends it with the request.
			if (currentFileBrowserController.isPinnedBrowser()) {
				subAccountName = obj.getSubAccount();
				box = obj.getBox();
				path = new StringBuilder(obj.getPath());
				
				currentFileBrowserController.setEncryptionKey(((AOSPinnedFile) obj).getEncryptionKey());
			} else {
				// Outside search mode, the folder shown in the browser is the parent path. In
				// search results, the item carries its own parent path.
				if (currentFileBrowserController.isSearchMode() == false) {
					box = currentFileBrowserController.getCurrentBox();
					path.append(currentFileBrowserController.getCurrentPath());
				} else {
					box = currentFileBrowserController.getCurrentBox();
					path = new StringBuilder(obj.getPath());
				}
			}
			
			// Only search paths get a separator before the name. For example, parent "/docs" and
			// name "a.txt" give "/docs/a.txt"; the other branches append the name directly.
			if (currentFileBrowserController.isSearchMode())
				path.append("/");
			
			path.append(obj.getName());
			
			task = model.FileProperties(subAccountName, box, path.toString(), currentFileBrowserController.getEncryptionKey());
			// The key joins the sub-account, box, path and encryption key with no separator. In
			// this branch, box and path come from the browser controller rather than from the
			// selected item.
			task.setKey(String.format("%s%s%s%s", subAccountName, currentFileBrowserController.getCurrentBox(), currentFileBrowserController.getCurrentPath(), currentFileBrowserController.getEncryptionKey()));
		}

		// The task reports back to this controller, and the state switch then notifies the
		// activity.
		task.setSender(this);
		setState(VersionsStates.VERSIONS_STARTED);
	}

	@Override
	public void PropertiesUpdated(final AOSTask _task) {
		Log.i(TAG, "PropertiesUpdated");

		if (_task == null) return;

		boolean isValidTask = false;
		// Validity is checked by the same object that started the request, matching the branch
		// chosen in FileProperties.
		if (currentFileBrowserController == null) {
			isValidTask = model.isValidFolderListTask(_task);
		} else {
			isValidTask = currentFileBrowserController.isValidFolderListTask(_task);
		}
		if (!isValidTask) return;
		
		setState(VersionsStates.VERSIONS_FINISHED);

		if (_task.error() != null) {
			
			ErrorDialog.ShowError(getVersionsActivity(), _task.error(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing the error dialog calls the activity's onBackPressed, which leaves
					// the versions screen.
					getVersionsActivity().onBackPressed();
				}
			});
			
		} else {
			
			AOSRegularFile versionsFile = (AOSRegularFile) _task.dataObject();
			// A missing data object returns here, so the activity gets no second state
			// notification.
			if (versionsFile == null) return;
			
			try {
				 ArrayList<Date> filesVersions = versionsFile.getVersions();
 
				 for(Date version : filesVersions) {
						// Sizes are left empty; only the dates come from the task result.
						this.versions.add(new VersionsAdapter.Version(version, ""));						
				 }
					
				 // newest versions first
				 Collections.sort(this.versions, new Comparator<VersionsAdapter.Version>(){
			    	public int compare(VersionsAdapter.Version o1, VersionsAdapter.Version o2)
			    	{
			    		// Negating the comparison reverses the order. If o1 is earlier, compareTo
			    		// is negative and the result positive, so o1 moves after o2.
			    		return -o1.Version.compareTo(o2.Version);
			    	}
			    });
					
			} catch (Exception e) {
				// Any failure while reading or sorting is printed, and the list keeps the entries
				// added so far.
				e.printStackTrace();
			}
			// the activity shows the list now that it is filled
			setState(VersionsStates.VERSIONS_FINISHED);
		}
	}
	
	public void setCurrentFileBrowserController(FileBrowserController currentFileBrowserController) {
		this.currentFileBrowserController = currentFileBrowserController;
	}

	public FileBrowserController getCurrentFileBrowserController() {
		return this.currentFileBrowserController;
	}

	public void clear() {
		// Only the browser controller is dropped, so the next FileProperties uses the model's
		// current location. The versions list and the activity stay as they are.
		this.currentFileBrowserController = null;
		
		
	}
}
