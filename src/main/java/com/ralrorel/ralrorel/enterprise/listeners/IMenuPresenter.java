/*
 * Supplies a Menu, handles a clicked item by its int id, and prepares the menu.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import android.view.Menu;

public interface IMenuPresenter
{
	Menu getMenu();
	boolean clickMenuItem(int menuItem);
	boolean onPrepareMenu();
}
