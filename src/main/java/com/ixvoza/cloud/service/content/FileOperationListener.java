/*
 * Callbacks for file operation outcomes. Several report a ContentException with a name or message.
 * Others deliver a new version id, a PlayListDefinition, a ready local File with its uri, or a
 * saved record with a boxed Long id.
 */
package com.ixvoza.cloud.service.content;

import com.ixvoza.cloud.model.PlayListDefinition;

import java.io.File;

/**
 * Content operation callback.
 * 
 */
public interface FileOperationListener {

    void onIdChanged(long version);

    void onReset(ContentException error);

    void onRemoved(ContentException error, String who);

    void onRequest(PlayListDefinition model);

    void onFileReady(File src, String uri);

    void onDeleted(String who);
    
    void onPathChanged(String who);
    
    void onRenamed(ContentException error, String who);
    
    void onLabelChanged(ContentException error, String msg);
    
    void onNameSet(ContentException error, String caption, String func);

    void onRecordSaved(String caption, String path, Long id);

    void onUpdated(ContentException error, String who);
    
}
