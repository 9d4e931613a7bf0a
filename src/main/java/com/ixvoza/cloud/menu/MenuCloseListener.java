package com.ixvoza.cloud.menu;

/**
 * Notified each time a ContextMenu2 popup closes, and receives that popup.
 */
public interface MenuCloseListener {
    void onMenuClosed(ContextMenu2 menu);
}
