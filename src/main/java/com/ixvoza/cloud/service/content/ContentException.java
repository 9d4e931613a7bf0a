package com.ixvoza.cloud.service.content;

import android.text.TextUtils;

import com.ixvoza.cloud.BuildFlags;
import com.ixvoza.cloud.service.CloudException;
import com.ixvoza.cloud.utils.AppLogger;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Content error exception class
 * 
 */
public class ContentException extends CloudException {
    
    protected ContentException(int domain, int error) {
        super(domain, error);
    }
    
    /**
     * Wrapping a CloudException of another domain throws RuntimeException; ContentException and
     * non-CloudException causes are accepted.
     */
    private ContentException(Throwable cause) {
        super(cause);
        
        if (cause instanceof CloudException) {
            if (!(cause instanceof ContentException)) {
                // error domains must not be mixed
                throw new RuntimeException("Can not translate " + cause + " to ContentException, do not mix error domains!");
            }
        }
    }
    
    /**
     * Return an exception corresponding to original.
     * If no error code can be read from the message, a general ContentException wrapping the cause is returned.
     * @param cause Root cause that may be CloudException
     * @param message Error response text, may hold a JSON error code
     * @return ContentException
     */
    public static ContentException fromThrowable(Throwable cause, String message) {
        // The wrapper is built first, so a mixed-domain cause throws even when the message holds a
        // valid code. It is also the fallback result.
        ContentException exception = new ContentException(cause);
        exception.log(message);
        
        if (TextUtils.isEmpty(message)) {
            return exception;
        }
        
        try {
            // Any failure here, such as JSON that is not an object, a missing key or a non-numeric
            // code, drops through to return the wrapper.
            final JSONObject response = (JSONObject) new JSONTokener(message).nextValue();
            final int errorCode = Integer.parseInt(response.getJSONObject("errors").getJSONObject("error").getString("@code"));
            
            // The translated exception does not carry the cause.
            ContentException translated = new ContentException(1610612736, errorCode);
            translated.log(message);
            return translated;
        }
        catch(Exception e) {
        }
        
        return exception;
    }
    
    /**
     * Test if exception corresponds to network problems
     * @param errorCode Error code to test
     * @return true if network
     */
    public static boolean isNetworkError(final int errorCode) {
        return (1610613814 == errorCode) ||
               (1610613784 == errorCode);
    }
    
    protected void log(String message) {
        if (BuildFlags.DEBUG) {
            int domain = getDomain();
            int error = getError();
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // Fixed stack depth: adding or removing a call level between the caller and log shifts
            // which frame is printed.
            StackTraceElement stack = trace[4];
            AppLogger.debug(getClass().getSimpleName() + ": From " + 
                    stack.getClassName() + ":" + stack.getMethodName() + ":" + stack.getLineNumber() + 
                    " is 0x" + Integer.toHexString(domain) + "/0x" + Integer.toHexString(error) + 
                    "/" + Integer.toString(error) + "/" + message);
        }
    }
}
