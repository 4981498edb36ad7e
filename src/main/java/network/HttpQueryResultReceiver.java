package network;

/**
 * Raw answer of an HttpQuery: the body (null when nothing came back) and the error (null on success).
 */
public interface HttpQueryResultReceiver {
	void onResult(byte[] responseBody, Exception error);
}
