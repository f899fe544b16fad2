package app.cms.client;

/**
 * shared superclass for network-service tasks however they are implemented.
 */

public abstract class NetworkTask implements Runnable {
	/**
	 * Every subclass forwards this error to its callback's onError.
	 */
	public abstract void handleError(TaskResult task) ;
}
