/*
 * Wraps a download task with the result-handling side of AOSTask. State, progress, error and
 * cancellation are read from the DownloadTask base, while data, sender, tag, box name, linked task
 * and real destination are held here for callers. Once the response text is available, parse()
 * checks it for a service error and otherwise fills a result object. Any failure is recorded
 * through setError, and callers read it back through error().
 */
package com.lanlenex.enterprise;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageFileFeederTask extends DownloadTask implements AOSTask {
	private static final String TAG = "StorageFileFeederTask";
	
	private AOSObject data = null;
	/**
	 * Stored and returned as given; within this class it is only read by the abort log message.
	 */
	private String realDestination = null;
	private AOSListener sender = null;
	private boolean persistent = false;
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

	/* (non-Javadoc)
	 * @see com.lanlenex.enterprise.AOSTask#error()
	 */
	@Override
	public AOSError error() {
		return getError();
	}

	public void setRealDestination(String realDestination) {
		this.realDestination = realDestination;
	}

	public String getRealDestination() {
		return realDestination;
	}
	
	@Override
	public void setSender(AOSListener _sender) {
		this.sender = _sender;
	}
	
	@Override
	public AOSListener getSender() {
		return sender;
	}
	
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
	
	public boolean isPersistent() {
		return persistent;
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
	
	public void parse() {
		android.util.Log.i("parse",this.getData() );
		android.util.Log.i("kind",kind() );
		// A body that is a JSON object with an "error" key becomes a service error and parsing
		// stops, leaving data untouched. A body that is not a JSON object throws here, is only
		// logged, and falls through to the normal parse.
		try {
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
		
		// Only the putfile kind creates a result object here, and that object is then filled from
		// the same response text.
		if (kind().equals("putfile")) {
			data = new AOSOperationResult();
		}
		try {
			// parse reports problems either by returning an exception or by throwing, and both
			// paths end in a parsing error.
			Exception e = data.parse(this.getData());
			if (e != null) {
				setError(AOSError.aosParsingError(e));
			}
		} catch (Exception e) {
			e.printStackTrace();
			setError(AOSError.aosParsingError(e));
		}
	}
	
	@Override
	public void abort() {
		// The URI is checked first because the log line dereferences it.
		if (this.getUri() != null)
			android.util.Log.i(TAG, "Abort " + kind() + " " + this.getUri().toString());
		HttpUriRequest request = getRequest();
		if (request != null) {
			try {
				android.util.Log.w(TAG, "REQUEST ABORT " + realDestination);
				// The aborted flag is set before the request is aborted, so it is already in place
				// when the interrupted request finishes.
				this.setAborted(true);
				request.abort();
				android.util.Log.e(TAG, "Abort started");
			} catch (Exception e) {
				android.util.Log.e(TAG, "Abort failed");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void abortAndRestart() {		
	}
	
	@Override
	public AOSTask getLinkedTask() {
		return linkedTask;
	}
	
	public void setLinkedTask(AOSTask linkedTask) {
		this.linkedTask = linkedTask;
		
	}
}
