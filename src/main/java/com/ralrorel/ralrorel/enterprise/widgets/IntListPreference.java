/*
 * A list preference whose string entry values are stored as ints in shared preferences. Writes
 * parse the chosen value. Reads convert the stored int back to a string so the list can match it
 * to an entry.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntListPreference(Context context) {
		super(context);
	}

	public int getPersistedIntValue(int defaultIntValue) {
		return getPersistedInt(defaultIntValue);
	}

	@Override
	protected boolean persistString(String value) {
		// A null value stores nothing. A non-numeric value throws NumberFormatException from
		// Integer.valueOf.
		return value == null ? false : persistInt(Integer.valueOf(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {

		String result = defaultReturnValue;

		// the value is stored as an int, so read it back and convert it to a string
		if (getSharedPreferences().contains(getKey())) {
			// Fallback used when the default string does not parse, for example when it is null.
			int defIntValue = 1024;
			try {
				defIntValue = Integer.parseInt(defaultReturnValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int intValue = getPersistedInt(defIntValue);
			result = String.valueOf(intValue);

		}

		return result;
	}

}
