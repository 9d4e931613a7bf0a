package com.ixvoza.cloud.ui.contextmenu;

import com.ixvoza.cloud.service.content.model.ContentDatabaseHelper;

/**
 * Supplies the content database helper to code needing database access.
 */
public interface DatabaseProvider {
    ContentDatabaseHelper getDatabaseHelper();
}
