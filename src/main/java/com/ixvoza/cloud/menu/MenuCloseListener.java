package com.ixvoza.cloud.menu;

/**
 * Notified each time a AnchoredPopupMenu popup closes, and receives that popup.
 */
public interface MenuCloseListener {
    void onMenuClosed(AnchoredPopupMenu menu);
}
