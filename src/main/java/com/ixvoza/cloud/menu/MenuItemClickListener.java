/*
 * Callback interface that receives a clicked menu item and returns a boolean.
 */
package com.ixvoza.cloud.menu;

import com.actionbarsherlock.view.MenuItem;

public interface MenuItemClickListener {
    boolean onMenuItemClick(MenuItem menuItem);
}
