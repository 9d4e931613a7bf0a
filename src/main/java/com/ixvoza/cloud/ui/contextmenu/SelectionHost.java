package com.ixvoza.cloud.ui.contextmenu;

import java.util.List;

/**
 * Implemented by the activity behind ContextActionCallback, which casts its activity to this type.
 */
public interface SelectionHost {
    /**
     * Returns currently selected items.
     */
    List getItems();

    /**
     * Select ALL items.
     */
    void selectAll();

    /**
     * Deselect ALL items.
     */
    void deselectAll();

    /**
     * Items are from playlist.
     */
    boolean isFromPlaylist();

    /**
     * Are all items selected.
     */
    boolean isAllSelected();

    /**
     * Mime type of the selection.
     */
    String getMimeType();
}
