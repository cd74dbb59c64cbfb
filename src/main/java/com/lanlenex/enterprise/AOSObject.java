/*
 * Holds the common fields of a parsed server answer and fills them from a JSON string. parse never
 * throws: a failure is returned and recorded in the message, so callers check its return value.
 * compareTo sorts lists of answers by name.
 */
package com.lanlenex.enterprise;

import org.json.JSONObject;

/**
 * Base of every parsed server answer. The base parse serves login, logout, autologin and push;
 * subclasses override it for their own answers.
 */
public class AOSObject implements Comparable<AOSObject> {
	
	/**
	 * Stays null until parse finds a name; compareTo puts such objects first.
	 */
	private String name = null;
	/**
	 * Starts as the empty string, so getMessage returns null only if setMessage is given null.
	 */
	private String message = "";
	private String title = null;
	private String text = null;
	private String url = null;

	public AOSObject() {
	}

	/**
	 * Reads the optional keys name, title, text, message and url; JSON null counts as absent.
	 * Without "message", the message is the text. Returns null on success, otherwise the
	 * exception, and then the message is "Unknown data from server".
	 */
	public Exception parse(String data) {
		Exception exception = null;
		try {
			JSONObject json = new JSONObject(data);
			if (!json.isNull("name"))
				setName(json.getString("name"));
			if (!json.isNull("title"))
				setTitle(json.getString("title"));
			if (!json.isNull("text"))
				setText(json.getString("text"));
			// Text is read before this step, so the fallback works: {"text":"Done"} gives the
			// message "Done", while {"text":"Done","message":"Ok"} gives "Ok".
			if (!json.isNull("message"))
				setMessage(json.getString("message"));
			else if (getText() != null)
				setMessage(getText());
			// Unlike the other keys, url is reset to null when absent, so a second parse clears a
			// url left by the first.
			url = json.isNull("url") ? null : json.getString("url");
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
			// Fields set before the failing key keep their values; only the message is replaced.
			setMessage("Unknown data from server");
		}
		return exception;
	}

	/**
	 * Orders by name ignoring case; a null name comes first.
	 */
	@Override
	public int compareTo(AOSObject _another) {
		String name1 = getName();
		String name2 = _another.getName();
		// Example: the names "beta", null and "Alpha" sort as null, "Alpha", "beta".
		if (name1 == null)
			return name2 == null ? 0 : -1;
		if (name2 == null)
			return 1;
		return name1.compareToIgnoreCase(name2);
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String _message) {
		message = _message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String _title) {
		title = _title;
	}

	public String getText() {
		return text;
	}

	public void setText(String _text) {
		text = _text;
	}

	public String getUrl() {
		return url;
	}
}
