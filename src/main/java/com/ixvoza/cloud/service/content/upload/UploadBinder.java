/*
 * Binder that gives a bound client the UploadService it was constructed with, through getService.
 */
package com.ixvoza.cloud.service.content.upload;

import android.os.Binder;

public class UploadBinder extends Binder {
    final UploadService service;

    public UploadBinder(UploadService service) {
        super();
        this.service = service;
    }
    
    public UploadService getService() {
        return service;
    }
}
