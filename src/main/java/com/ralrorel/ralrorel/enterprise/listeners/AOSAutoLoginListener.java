/*
 * Single callback handed the AOSTask once an automatic login completes.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSTask;

public interface AOSAutoLoginListener
{
	void autoLoginCompleted(AOSTask task);
}
