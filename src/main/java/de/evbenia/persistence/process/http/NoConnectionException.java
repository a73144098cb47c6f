/*
 * IOException whose getMessage returns only the stored URL, even when a cause is attached.
 */
package de.evbenia.persistence.process.http;

import java.io.IOException;

public class NoConnectionException extends IOException {

    private final String url;
    
    public NoConnectionException(String url) {
        this.url = url;
    }
    
    public NoConnectionException(String url, Exception e) {
        super(e);
        this.url = url;
    }
    
    public String getMessage() {
        return this.url;
    }

}
