/*
 * Reports whether a tab is refreshing and the title it shows.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

public interface ITabActivityInformer
{
	boolean IsRefreshing();
	String getTabTitle();
}
