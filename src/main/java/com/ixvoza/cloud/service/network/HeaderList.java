package com.ixvoza.cloud.service.network;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Add headers to this object, and pass it to the request.
 */
public class HeaderList extends ArrayList {
    /**
     * Routes the untyped toArray through toHeaderArray, so callers get a Header[].
     */
    @Override
    public Object[] toArray() {
        return toHeaderArray();
    }

    /** Creates a new headerlist with the given headers. */
    public HeaderList(String... keyValuePairs) {
        addHeaders(keyValuePairs);
    }

    /** @param keyValuePairs One or more pairs of strings, being the header
     *                       key and value (the value can be null) */
    public void addHeaders(String... keyValuePairs) {
        // An odd count throws before any header is added.
        if (1 == keyValuePairs.length % 2) {
            throw new RuntimeException("Needs to be called with an even number of arguments!");
        }
        for (int i=0; i<keyValuePairs.length; i++) {
            String key   = keyValuePairs[i];
            // The pre-increment consumes the value, so each iteration takes one pair; for example
            // ("A","1","B","2") adds two headers.
            String value = keyValuePairs[++i];
            addHeader(key, value);
        }
    }

    /** Add HTTP header to this request */
    public void addHeader(String key, String value) {
        Header tmp = new BasicHeader(key, value);
        add(tmp);
    }

    public final Header[] toHeaderArray() {
        return (Header[]) super.toArray(new Header[0]);
    }
}
