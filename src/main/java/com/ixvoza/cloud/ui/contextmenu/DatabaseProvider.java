/*
 * Interface for any object that can supply a DatabaseHelper to its callers.
 */
package com.ixvoza.cloud.ui.contextmenu;

import com.ixvoza.cloud.application.storage.DatabaseHelper;

public interface DatabaseProvider {
    DatabaseHelper getDatabaseHelper();
}
