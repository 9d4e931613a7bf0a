/*
 * Receives a folder listing or its ContentException, together with a guid and role.
 */
package com.ixvoza.cloud.service.content;

import java.util.List;

/**
 * Folder list result callback.
 */
public interface FolderListener {

    void onListResult(ContentException error, String guid, List folder, String role);
    
}
