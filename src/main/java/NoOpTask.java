/**
 * Runnable with an empty run; HttpFetchTask posts one after every fetch.
 */
final class NoOpTask
		implements Runnable {
	
	public final void run(){} 

}
