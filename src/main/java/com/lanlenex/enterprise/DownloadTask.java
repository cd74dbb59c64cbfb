/*
 * Runs one HTTP request on a pool thread through a single shared client, and reports progress and
 * status to the owner's handler. run() first checks cancellation and the network policy of
 * DownloadManager. It then builds the request with createRequest and either keeps the body in data
 * or streams it to the destination file through copy. When an IOException arrives while restart is
 * set, the loop sends a fresh request instead of failing. For PUT, bytesDownloaded doubles as the
 * file offset, so a resent upload continues where the last one stopped.
 */
package com.lanlenex.enterprise;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request run on a pool thread. Every status change is posted to the owner's handler,
 * so set error, data and the destination file before COMPLITED or FAILURE.
 */
public class DownloadTask implements Runnable, DownloadTaskInfo {

	// one client for the process, so one cookie store and one login session
	private static DefaultHttpClient httpClient = null;

	// timing for the TASKLOG line in AOSManager
	public long timeStartCreationTask = 0;
	/**
	 * Both are set inside run(), at its start and right after execute returns, in milliseconds; 0
	 * means that step was not reached.
	 */
	public long timeStartTask = 0;
	public long timeServerResponse = 0;

	protected String kind = null;
	private String key = null;
	private URI uri = null;
	private DownloadTaskOwner owner = null;
	/**
	 * The field is volatile because the pool thread writes it and the owner reads it on its
	 * handler's thread.
	 */
	private volatile DownloadTaskStatus status = DownloadTaskStatus.NEW;
	private HTTPMethods httpMethod = HTTPMethods.GET;
	private DestinationTypes destinationType = DestinationTypes.MEMORY;
	// file to write for downloads, file to send for PUT
	private String destination = null;
	private volatile String data = "";
	private String contentType = null;
	private HttpEntity postParameters = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Bytes written so far. Downloads count it from 0, while a PUT starts it at the upload offset.
	 */
	private volatile long bytesDownloaded = 0;
	private long fileSize = 0;
	private volatile AOSError error = null;
	private AOSProgressListener progressListener = null;
	/**
	 * The request in flight; finally clears it, so getRequest returns null once an attempt has
	 * ended.
	 */
	private volatile HttpUriRequest request = null;
	/**
	 * aborted only picks the error: an IOException then reports INTERRUPTED_TASK_ERROR instead of
	 * a connection error. restart is checked first and turns the same IOException into a retry,
	 * clearing both flags.
	 */
	private volatile boolean aborted = false;
	private volatile boolean restart = false;
	private volatile boolean cancelled = false;

	public DownloadTask() {
	}

	/**
	 * Builds a new client when renew is true or none exists yet; otherwise returns the current one.
	 */
	public static synchronized DefaultHttpClient getHttpClientInstance(boolean renew) {
		// renew replaces the shared reference, so requests started afterwards get a new client
		// with its own cookie store. Tasks already inside execute keep the client they fetched.
		if (httpClient == null || renew) {
			// This throwaway client only supplies default params and the scheme registry. The
			// shared client needs the thread-safe connection manager because several pool threads
			// execute on it at once.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
					client.getConnectionManager().getSchemeRegistry()), params);
		}
		return httpClient;
	}

	@Override
	public void run() {
		timeStartTask = System.currentTimeMillis();
		// A task cancelled while still queued fails here without touching the network.
		if (cancelled) {
			setError(AOSError.aosInterruptedTaskError());
			setStatus(DownloadTaskStatus.FAILURE);
			return;
		}
		setStatus(DownloadTaskStatus.IN_PROGRESS);

		DownloadManager manager = DownloadManager.getInstance();
		if (manager != null) {
			NetworkUtilities network = new NetworkUtilities(manager.getApplicationContext());
			// Example: with Wi-Fi only set and just mobile data connected, the task fails with the
			// forbidden connection error before any request is built.
			if ((manager.isUseWiFiOnly() && !network.isWifiConnected())
					|| (manager.isDisableSyncInRoaming() && network.isRoaming())) {
				setError(AOSError.aosForbiddenConnectionError());
				setStatus(DownloadTaskStatus.FAILURE);
				return;
			}
		}

		// The loop body runs once, and again only when an IOException arrives with restart set.
		boolean repeat = true;
		while (repeat) {
			repeat = false;
			HttpEntity entity = null;
			try {
				request = createRequest();
				HttpResponse response = getHttpClientInstance(false).execute(request);
				timeServerResponse = System.currentTimeMillis();
				int code = response.getStatusLine().getStatusCode();
				entity = response.getEntity();
				// Any status outside 200..299, such as 404 or 500, is a failure. The body is still
				// kept in data so the caller can read the server's answer.
				if (code < 200 || code > 299) {
					data = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
					setError(AOSError.aosServerError(code));
					setStatus(DownloadTaskStatus.FAILURE);
				} else if (destinationType == DestinationTypes.FILE) {
					saveToFile(entity);
					// The file is fully written and closed before COMPLITED is posted.
					setStatus(DownloadTaskStatus.COMPLITED);
				} else {
					data = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
					setStatus(DownloadTaskStatus.COMPLITED);
				}
			} catch (IOException e) {
				// The request is rebuilt from scratch on the next pass, so headers and a PUT
				// offset are taken again.
				if (restart) {
					// abortAndRestart: send the request again
					restart = false;
					aborted = false;
					repeat = true;
				} else {
					e.printStackTrace();
					setError(aborted ? AOSError.aosInterruptedTaskError() : AOSError.aosConnectionError(e));
					setStatus(DownloadTaskStatus.FAILURE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				setError(AOSError.aosSystemError(e));
				setStatus(DownloadTaskStatus.FAILURE);
			} finally {
				// gives the connection back to the shared pool
				EntityUtils.consumeQuietly(entity);
				request = null;
			}
		}
	}

	private HttpUriRequest createRequest() {
		HttpUriRequest newRequest;
		// Anything other than POST or PUT becomes a GET.
		if (httpMethod == HTTPMethods.POST) {
			HttpPost post = new HttpPost(uri);
			post.setEntity(postParameters);
			newRequest = post;
		} else if (httpMethod == HTTPMethods.PUT) {
			HttpPut put = new HttpPut(uri);
			// The body starts at bytesDownloaded, so after a restart the upload resumes from the
			// last byte sent. With bytesDownloaded at 0 the whole file is sent.
			put.setEntity(new FileUploadEntity(new File(destination), bytesDownloaded));
			newRequest = put;
		} else {
			newRequest = new HttpGet(uri);
		}
		// The header map holds one value per name, so a repeated addHeader call replaces the
		// earlier value.
		for (Map.Entry<String, String> header : headers.entrySet())
			newRequest.addHeader(header.getKey(), header.getValue());
		// a request header wins over the entity's own content type
		if (contentType != null)
			newRequest.setHeader("Content-Type", contentType);
		return newRequest;
	}

	private void saveToFile(HttpEntity _entity) throws IOException {
		// The destination is created or truncated even when the body is empty, so a file exists
		// after every successful download.
		OutputStream out = new FileOutputStream(destination);
		// Reset because a restarted attempt may already have counted bytes.
		bytesDownloaded = 0;
		try {
			if (_entity != null)
				copy(_entity.getContent(), out);
		} finally {
			out.close();
		}
		// A final post makes the owner see the full count even when the last chunk came within 200
		// ms of the previous post.
		postProgress();
	}

	/**
	 * Copies in to out, adding to bytesDownloaded and posting the progress at most every 200 ms.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Starting at 0 makes the first chunk post at once. With chunks arriving every 50 ms,
		// about every fifth chunk posts.
		long lastPost = 0;
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			bytesDownloaded += count;
			if (System.currentTimeMillis() - lastPost > 200) {
				lastPost = System.currentTimeMillis();
				postProgress();
			}
		}
	}

	private void postProgress() {
		// Copied to a final local for the anonymous Runnable; with no owner, progress is not
		// reported.
		final DownloadTaskOwner taskOwner = owner;
		if (taskOwner != null) {
			taskOwner.getHandler().post(new Runnable() {
				public void run() {
					taskOwner.OnProgressChanged(DownloadTask.this);
				}
			});
		}
	}

	/**
	 * PUT body: the file from the given offset on; sent bytes are added to bytesDownloaded.
	 */
	private class FileUploadEntity extends AbstractHttpEntity {
		private final File file;
		private final long start;

		FileUploadEntity(File _file, long _start) {
			file = _file;
			start = _start;
		}

		/**
		 * Each getContent call opens a new stream on the file, so the client may send the body
		 * again.
		 */
		public boolean isRepeatable() {
			return true;
		}

		public long getContentLength() {
			// Example: a 10000-byte file resumed at 4000 sends 6000 bytes; an offset past the end
			// gives 0, not a negative length.
			return Math.max(file.length() - start, 0);
		}

		public InputStream getContent() throws IOException {
			InputStream in = new FileInputStream(file);
			in.skip(start);
			return in;
		}

		public void writeTo(OutputStream _out) throws IOException {
			InputStream in = getContent();
			// Progress counts from the offset, so it shows the bytes of the file sent in total,
			// not just in this attempt.
			bytesDownloaded = start;
			try {
				copy(in, _out);
				_out.flush();
			} finally {
				in.close();
			}
		}

		public boolean isStreaming() {
			return false;
		}
	}

	/**
	 * Marks the task so that run() ends it with INTERRUPTED_TASK_ERROR; a running request is
	 * stopped by abort().
	 */
	public void cancel() {
		// run() reads the flag only at its start, so setting it later does not stop a request
		// already running.
		cancelled = true;
	}

	public String kind() {
		return kind;
	}

	public void setKind(String _kind) {
		kind = _kind;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String _key) {
		key = _key;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	public void setUri(URI _uri) {
		uri = _uri;
	}

	@Override
	public DownloadTaskOwner getOwner() {
		return owner;
	}

	public void setOwner(DownloadTaskOwner _owner) {
		owner = _owner;
	}

	@Override
	public DownloadTaskStatus getStatus() {
		return status;
	}

	/**
	 * Posts OnStatusChanged to the owner's handler; the owner reads the status when it runs.
	 */
	public void setStatus(DownloadTaskStatus _status) {
		// The status is written before the post, so when two changes come quickly the owner's
		// runnables can both read the later one.
		status = _status;
		final DownloadTaskOwner taskOwner = owner;
		if (taskOwner != null) {
			taskOwner.getHandler().post(new Runnable() {
				public void run() {
					taskOwner.OnStatusChanged(DownloadTask.this);
				}
			});
		}
	}

	public HTTPMethods getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HTTPMethods _httpMethod) {
		httpMethod = _httpMethod;
	}

	public void setDestinationType(DestinationTypes _destinationType) {
		destinationType = _destinationType;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	public void setDestination(String _destination) {
		destination = _destination;
	}

	@Override
	public String getData() {
		return data;
	}

	public void setData(String _data) {
		data = _data;
	}

	public void setContentType(String _contentType) {
		contentType = _contentType;
	}

	public void setPostParameters(HttpEntity _postParameters) {
		postParameters = _postParameters;
	}

	public void addHeader(String _name, String _value) {
		headers.put(_name, _value);
	}

	public String getHeader(String _name) {
		return headers.get(_name);
	}

	@Override
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public void setBytesDownloaded(long _bytesDownloaded) {
		bytesDownloaded = _bytesDownloaded;
	}

	public void setFileSize(long _fileSize) {
		fileSize = _fileSize;
	}

	public AOSError getError() {
		return error;
	}

	public void setError(AOSError _error) {
		error = _error;
	}

	public AOSProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(AOSProgressListener _progressListener) {
		progressListener = _progressListener;
	}

	public HttpUriRequest getRequest() {
		return request;
	}

	public void setAborted(boolean _aborted) {
		aborted = _aborted;
	}

	public void setRestart(boolean _restart) {
		restart = _restart;
	}
}
