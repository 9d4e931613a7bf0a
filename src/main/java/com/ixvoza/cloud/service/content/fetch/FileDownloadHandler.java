/*
 * Streams an HTTP response body into a temporary file next to the target path, then renames it to
 * a free name and reports through the share listener. handleResponse picks a branch from the
 * status code, and writeResponseToFile does the copy. The base class's send calls lead to
 * onProgress, onComplete and onFailure, which pass the item id, file name and cacheable flag to
 * the listener. A static set shared by every instance stops two handlers from writing the same
 * path at once.
 */
package com.ixvoza.cloud.service.content.fetch;

import com.ixvoza.cloud.application.session.FileUtils;
import com.ixvoza.cloud.transfer.TimedResponseHandler;
import com.ixvoza.cloud.service.content.ContentException;
import com.ixvoza.cloud.service.content.ShareListener;
import com.ixvoza.cloud.utils.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

public class FileDownloadHandler extends TimedResponseHandler {
    private final ShareListener listener;
    private final String itemId;
    private final long expectedSize;
    private final String fileName;
    private final boolean cacheable;
    /**
     * Checked and added to under a lock on the set itself; an entry is removed in the finally
     * block of writeResponseToFile.
     */
    private static Set activeDownloads = new HashSet();

    public FileDownloadHandler(ShareListener listener, String itemId, long expectedSize, String fileName, boolean cacheable) {
        this.listener = listener;
        this.itemId = itemId;
        this.expectedSize = expectedSize;
        this.fileName = fileName;
        this.cacheable = cacheable;
    }

    @Override
    public void onComplete(String message) {
        listener. onToggled(this.itemId, this.fileName, this.cacheable);
    }

    @Override
    public void onFailure(Throwable throwable, String message) {
        ContentException contentException;
        contentException = ContentException.fromThrowable(throwable, message);
        listener.onFlagChanged(contentException, this.itemId, this.fileName, this.cacheable);
    }

    @Override
    public void onProgress(Long size) {
        listener.onRangeSet(this.itemId, this.fileName, this.expectedSize, size, this.cacheable);
    }

    @Override
    public void handleResponse(HttpResponse response) {
        StatusLine statusLine;

        statusLine = response.getStatusLine();

        // 304 means unchanged, so success is sent without touching any file. Codes under 300 write
        // the body, and all others, including 300 to 303, end as an HttpResponseException failure.
        if(statusLine.getStatusCode() == 304) {
            sendSuccess(response.getAllHeaders(), this.itemId);

        } else if(statusLine.getStatusCode() < 300) {
            writeResponseToFile(response, this.itemId);

        } else {
            onFailureData(new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase()), null);
        }

        logResponse(response);
    }

    /**
     * filePath is the itemId that handleResponse passes in.
     */
    private void writeResponseToFile(HttpResponse response, String filePath) {
        long timer = 0;
        FileOutputStream fos = null;
        InputStream is = null;
        boolean added = false;

        try {
            synchronized (activeDownloads) {
                // A second handler for the same path fails at once and returns; added stays false,
                // so the finally block leaves the first handler's entry in place.
                if (activeDownloads.contains(filePath)) {
                    sendFailure(new Exception("File is already being downloaded"), this.itemId);
                    return;
                } else {
                    activeDownloads.add(filePath);
                    added = true;
                }
            }

            AppLogger.debug("Response code: " + response.getStatusLine().getStatusCode());
            HttpEntity respEntity = response.getEntity();
            is = respEntity.getContent();
            BufferedInputStream bis = new BufferedInputStream(is);
            // Bytes go to the path plus "~", opened in append mode, so a partial file from an
            // earlier run is extended rather than replaced.
            File file = new File(filePath + "~");

            FileUtils.ensureParentDirectory(file);
            fos = new FileOutputStream(file, true);

            byte[] bytes = new byte[4 * 1024];

            int read;
            Long totalRead = 0L;

            read = bis.read(bytes);
            if (file.exists()) {
                // The count starts from what the temp file already held, so progress and the size
                // check include earlier bytes; 400 bytes on disk plus 600 read gives 1000.
                totalRead = file.length();
                AppLogger.debug("Tmp file exists: " + totalRead + " bytes already downloaded.");
            }

            while (read >= 0) {
                fos.write(bytes, 0, read);
                totalRead += read;

                // Checked after each chunk is written; the throw lands in the catch below and
                // leaves the partial temp file on disk.
                if (isCancelled) {
                    throw new InterruptedException("Task canceled.");
                }

                read = bis.read(bytes);

                long now = System.currentTimeMillis();
                // timer starts at 0, so the first pass always reports; after that, progress is
                // sent at most about every 500 ms.
                if (now - timer > 500) {
                    timer = now;
                    sendProgress(totalRead);
                }
            }

            // An expectedSize of -1 turns the check off. Any other mismatch, such as 900 read
            // against 1000 expected, fails without renaming the temp file.
            if ((totalRead.longValue() != this.expectedSize) && (this.expectedSize != -1l)) {
                sendFailure(new Throwable("File size less than expected."), this.itemId + ", size: " + totalRead + " expected size: " + this.expectedSize);
            } else {
                sendProgress(totalRead);

                // make sure that the name of each file is unique
                File dstFile = new File(filePath);
                boolean unique = false;
                int counter = 0;
                // Each clash builds the next name from the current candidate: with photo.jpg and
                // photo-1.jpg present, the tries go photo.jpg, photo-1.jpg, photo-1-2.jpg.
                while (!unique) {
                    if (dstFile.exists()) {
                        String base = FilenameUtils.getBaseName(dstFile.getAbsolutePath());
                        String ext = FilenameUtils.getExtension(dstFile.getAbsolutePath());
                        counter += 1;
                        String newFileName = base + "-" + counter + "." + ext;
                        dstFile = new File(dstFile.getParentFile(), newFileName);
                    } else {
                        unique = true;
                    }
                }

                file.renameTo(dstFile);
                sendSuccess(response.getAllHeaders(), this.itemId);
                AppLogger.debug("Successfully wrote downloaded data to " + dstFile);
            }
        } catch (IllegalStateException e) {
            sendFailure(e, this.itemId);
        } catch (IOException e) {
            sendFailure(e, this.itemId);
        } catch (InterruptedException e) {
            sendFailure(e, this.itemId);
        } finally {
            // Only the handler that added the key removes it.
            if (added) {
                activeDownloads.remove(filePath);
            }
            // A close error is logged only and does not change the result already sent.
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                AppLogger.error("Could not close stream.", e);
            }
        }
    }
}
