/*
 * Single callback handed the AOSTask once properties have been updated.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSPropertiesListener extends AOSListener {
	void PropertiesUpdated(AOSTask task);
}
