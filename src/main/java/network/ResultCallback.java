package network;

/**
 * Answer of an asynchronous call: succeed is never null, message is text for the user, data the payload.
 */
public interface ResultCallback<T> {
	void onResult(Boolean succeed, String message, T data);
}
