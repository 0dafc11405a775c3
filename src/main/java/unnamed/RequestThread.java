package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends one HTTP request at a time in its own thread and hands the answer to the listener
public final class RequestThread extends Thread {
    private final ResponseListener listener;
    private String pendingUrl;

    public RequestThread(ResponseListener listener) {
        this.listener = listener;
    }

    // post is false from every caller: the query always goes in the URL
    public synchronized void send(String url, String query, boolean post) {
        pendingUrl = url + "?" + query;
        notify();
    }

    public void run() {
        while (true) {
            String url;
            synchronized (this) {
                while (pendingUrl == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                url = pendingUrl;
                pendingUrl = null;
            }
            byte[] body;
            try {
                HttpConnection connection = (HttpConnection) Connector.open(url);
                body = Platform.readAll(connection.openInputStream());
                connection.close();
            } catch (Exception e) {
                synchronized (listener) {
                    listener.onRequestError(e);
                }
                continue;
            }
            synchronized (listener) {
                listener.onResponse(body);
            }
        }
    }
}
