/*
 * Folds a failure into one int code whose top 4 bits hold a domain and whose low 28 bits hold an
 * error, read back through getCode, getDomain and getError. The Throwable constructor maps known
 * network, parsing and I/O exceptions to fixed codes. The other two constructors build a code from
 * a caller's domain plus an int or a numeric message, and reject domain or error values that spill
 * outside their bit fields.
 */
package com.ixvoza.cloud.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class CloudException extends Exception {
    private int errorCode;

    /*
     * errorCode is a 32-bit value consisting of 4 bits for domain and 28 bits for error code.
     */
    protected CloudException(Throwable e) {
        super();
        errorCode = 0;
        if (e == null) {
            return;
        }

        if (e instanceof CloudException) {
            // Another CloudException passes its whole code through unchanged.
            errorCode = ((CloudException) e).getCode();

        } else if (e instanceof HttpResponseException) {
            // The HTTP status fills the error bits, e.g. 404 gives 0x40000000 | 0x194 =
            // 0x40000194.
            errorCode = 0x40000000 | ((HttpResponseException) e).getStatusCode();

        } else if (e instanceof UnknownHostException) {
            errorCode = +0x50000400;

        } else if (e instanceof JSONException || e instanceof XmlPullParserException) {
            errorCode = +0x50000200;

        } else if (e instanceof ConnectException || e instanceof InterruptedIOException) {
            Throwable cause = e.getCause();
            // Any InterruptedIOException, SocketTimeoutException included, or such a cause, gets
            // 0x50000600 before the HttpHostConnectException test is reached.
            if (e instanceof InterruptedIOException
                    || cause instanceof SocketTimeoutException || cause instanceof InterruptedIOException) {
                errorCode = +0x50000600;
            } else if (e instanceof HttpHostConnectException || cause instanceof HttpHostConnectException) {
                errorCode = +0x50000700;
            } else {
                // any other connect failure counts as a plain I/O error
                errorCode = +0x50000300;
            }

        } else if (e instanceof UnsupportedEncodingException) {
            errorCode = +0x50002000;

        } else if (e instanceof FileNotFoundException) {
            errorCode = +0x50000800;

        } else if (e instanceof IOException) {
            errorCode = +0x50000300;
        }
    }

    protected CloudException(int domain, int error) {
        // Domain may use only the top 4 bits: 0x40000000 passes, while 0x10 fails because masking
        // leaves 0.
        if ((domain & 0xf0000000) != domain) {
            throw new RuntimeException("Invalid domain " + domain);
        }

        // Error must fit the low 28 bits: 404 passes, 0x10000000 fails.
        if ((error & 0x0fffffff) != error) {
            throw new RuntimeException("Invalid error " + error);
        }

        errorCode = domain | error;
    }

    protected CloudException(int domain, String msg) {
        super(msg);

        if ((domain & 0xf0000000) != domain) {
            throw new RuntimeException("Invalid domain " + domain);
        }

        // The parsed number is added, not masked: domain 0x40000000 with msg "503" gives
        // 0x400001F7, and a null or non-numeric msg leaves just the domain.
        errorCode = domain;
        try {
            // a numeric message is added as the error part
            errorCode += Integer.parseInt(msg);
        } catch (NumberFormatException e) {
            // message is not numeric
            return;
        }
    }

    public int getCode() {
        return errorCode;
    }

    /**
     * Masking splits the code: 0x40000194 gives error 404 here and domain 0x40000000 from
     * getDomain.
     */
    public int getError() {
        return errorCode & 0x0fffffff;
    }

    public int getDomain() {
        return errorCode & 0xf0000000;
    }
}
