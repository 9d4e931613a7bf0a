package com.ixvoza.cloud.service.content.upload;

/**
 * Posted by ContentUploadTask.onMessage when the server answers a finalize request with a
 * scheduled or running job. fileName holds that job id and fileSize the upload's file id, so the
 * job poll can run later on whatever thread this is posted to.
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
        task.callback.onStreamStarted(task.taskName, task, fileName, fileSize);
    }
}
