package net.sf.torlevia.response;

/**
 * What a handler gives back to the server.
 */
public interface HttpResponse {
    String dataAsString();
}
