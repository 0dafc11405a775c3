package unnamed;

// Receives the answer of a request sent through RequestThread
public interface ResponseListener {
    void onResponse(byte[] data);

    void onRequestError(Exception e);
}
