/*
 * Carries one storage service request and turns its response into a typed result. The feeder sets
 * a kind string when creating the task. After the request completes, parse() first checks the body
 * for a service error, and otherwise picks the AOSObject subclass for that kind and lets it parse
 * the same text. Errors end up in the base task's error, read through error(), and the parsed
 * object is read through dataObject(). abort and abortAndRestart stop the underlying HTTP request.
 */
package com.lanlenex.enterprise;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageServiceFeederTask extends DownloadTask implements AOSTask {
	private static final String TAG = "StorageServiceFeederTask";
	
	/**
	 * Stays null until parse() chooses a type. On a service error it keeps its previous value,
	 * which is null on a task's first parse.
	 */
	private AOSObject data = null;
	private AOSListener sender = null;
	private Object tag;
	private String boxName = null;
	private AOSTask linkedTask = null;

	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#state()
	 */
	@Override
	public DownloadTaskStatus state() {
		return this.getStatus();
	}

	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#progress()
	 */
	@Override
	public long progress() {
		return this.getBytesDownloaded();
	}
	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#cancel()
	 */
	@Override
	public void cancel() {
		super.cancel();
	}

	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#dataObject()
	 */
	@Override
	public AOSObject dataObject() {
		return data;
	}

	public void parse() {
		android.util.Log.i("parse",this.getData() );
		android.util.Log.i("kind",kind() );
		
		try {
			// A body that is a JSON object with an "error" key becomes a service error and stops
			// parsing. A body that is not a JSON object throws, is only logged, and falls through
			// to the typed parse.
			JSONObject jsonObject = new JSONObject(this.getData());
			if (jsonObject.has("error")) {
				AOSServiceError error = new AOSServiceError();
				error.parse(getData());
				setError(AOSError.aosServiceError(error));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// Kind strings must match those set by StorageServiceFeeder exactly, including the space
		// in "account data". Several kinds share a result type, such as delete and newfolder with
		// AOSOperationResult. A kind with no branch leaves data at its previous value.
		if (kind().equals("login") || kind().equals("logout")) {
			data = new AOSObject();
		} else if (kind().equals("account data")) {
			data = new AOSAccount();
		} else if (kind().equals("boxlist")) {
			data = new AOSStorage();
		} else if (kind().equals("folderlist")) {
			data = new AOSFolder();
		} else if (kind().equals("fileproperties")) {
			data = new AOSRegularFile();
		} else if (kind().equals("copylinks")) {
			data = new AOSLinksHolder();
		} else if (kind().equals("checkupdates")) {
			data = new AOSUpdatesHolder();
		} else if (kind().equals("newfolder")) {
			data = new AOSOperationResult();
		} else if (kind().equals("search")) {
			data = new AOSSearchResult();
		} else if (kind().equals("delete")) {
			data = new AOSOperationResult();
		} else if (kind().equals("share")) {
			data = new AOSShareResult();
		} else if (kind().equals("unshare")) {
			data = new AOSShareResult();
		} else if (kind().equals("push")) {
			data = new AOSObject();
		} else if (kind().equals("autologin")) {
			data = new AOSObject();
		}
		
		try {
			// Problems are reported either by a returned exception or by a throw, and both become
			// a parsing error.
			Exception e = data.parse(this.getData());
			if (e != null) {
				setError(AOSError.aosParsingError(e));
			}
		} catch (Exception e) {
			e.printStackTrace();
			setError(AOSError.aosParsingError(e));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#error()
	 */
	@Override
	public AOSError error() {
		return getError();
	}

	@Override
	public void setSender(AOSListener _sender) {
		this.sender = _sender;
	}
	
	@Override
	public AOSListener getSender() {
		return sender;
	}
	
	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#getTag()
	 */
	@Override
	public Object getTag() {
		return tag;
	}
	
	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#setTag(java.lang.Object)
	 */
	@Override
	public void setTag(Object _tag) {
		this.tag = _tag;
	}
	
	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#setBoxName(java.lang.String)
	 */
	@Override
	public void setBoxName(String boxname) {
		this.boxName = boxname;
	}

	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#getBoxName()
	 */
	@Override
	public String getBoxName() {
		return this.boxName;
	}
	
	@Override
	public void abort() {
		android.util.Log.i(TAG, "Abort " + kind() + " " + this.getUri().toString());
		
		HttpUriRequest request = getRequest();
		if (request != null) {
			android.util.Log.i(TAG, "Abort ready");
			try {
				// The aborted flag is set before the request is aborted, so it is already in place
				// when the interrupted request ends.
				this.setAborted(true);
				request.abort();
				android.util.Log.i(TAG, "Abort started");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	@Override
	public void abortAndRestart() {
		// The restart flag is set first so it is visible when abort() ends the request.
		this.setRestart(true);
		this.abort();
	}
	
	@Override
	public AOSTask getLinkedTask() {
		return linkedTask;
	}
	
	public void setLinkedTask(AOSTask linkedTask) {
		this.linkedTask = linkedTask;
		
	}
}
