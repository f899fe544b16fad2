package app.promo;

/**
 * No implementation here rechecks canShow inside show, so call canShow first.
 */
public interface InterstitialTask
{
	/**
	 * Checks if it is allowed to start the task.
	 * @return  True if it is allowed to start the task.
	 */
	boolean canShow();

	/**
	 * Starts the task.
	 */
	void show();
}
