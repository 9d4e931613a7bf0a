package com.ixvoza.cloud.service.content.upload;

/**
 * Holds the file name and size captured at creation, so the failure callback can run later on
 * whatever thread this is posted to.
 */
class SimilarFilesFailureRunnable implements Runnable {
    final ContentUploadTask task;
    final String fileName;
    final long fileSize;
    
    SimilarFilesFailureRunnable(ContentUploadTask task, String name, long size) {
        super();
        this.task = task;
        this.fileName = name;
        this.fileSize = size;
    }
    
    @Override
    public void run() {
        task.callback.onSimilarFilesFailure(task.taskName, task, fileName, fileSize);
    }
}
