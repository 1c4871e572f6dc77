/*
 * Holds a fixed string and returns it unchanged from each dataAsString call.
 */
package net.sf.torlevia.response;

public class SimpleHttpResponse implements HttpResponse {
    private final String data;

    public SimpleHttpResponse(String data) {
        this.data = data;
    }

    @Override
    public String dataAsString() {
        return data;
    }
}
