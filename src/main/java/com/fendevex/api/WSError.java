package com.fendevex.api;

/**
 * A failed web service request: an error status or no connection.
 */
public class WSError extends Exception {
    /**
     * Status code and text, as "404 Not Found", or the IOException's text.
     */
    public WSError(String message) {
        super(message);
    }
}
