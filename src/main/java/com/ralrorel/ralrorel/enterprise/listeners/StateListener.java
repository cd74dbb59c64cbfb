/*
 * Parameterless callback for a state change, carrying no details of what changed.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

public interface StateListener
{
	void OnStateChanged();
}
