/*
 * Callback for the activity that hosts a contextual action mode, called when that mode ends.
 */
package com.ixvoza.cloud.ui.contextmenu;

public interface ActionModeOwner {
    void onActionModeDestroyed();
}
