/*
 * Runs HttpFetchTasks on up to maxThreads worker threads that share one FIFO queue. fetch queues a
 * task and starts a worker while fewer are running; each worker takes tasks through the
 * synchronized nextTask until the queue is empty, then removes itself from threads. Each runner
 * gets a serial number from a static counter, and its constructor loads the CookieJar.
 */
import java.util.Vector;

public final class TaskRunner
implements Runnable {

	final int serialNumber;
	private static int counter;

	/**
	 * HttpFetchTask sends and receives cookies only while this is true.
	 */
	public boolean enabled = true;
	private volatile Vector pending = new Vector();
	private Vector active = new Vector();
	private volatile Vector threads = new Vector();
	private volatile Vector finished = new Vector();
	private volatile int maxThreads = 10;
	

	public TaskRunner(){
		CookieJar.load();
		serialNumber = ++counter;
	}


	public final String toString(){
		return Integer.toString(serialNumber);
	}


	/**
	 * Queues a GET of url that follows up to redirects redirections, and starts a worker thread
	 * while fewer than maxThreads run.
	 */
	public final synchronized HttpFetchTask fetch(String url, int redirects){
		HttpFetchTask t = new HttpFetchTask(this, url, redirects);
		pending.addElement(t);
		if(threads.size() < maxThreads){
			Thread worker = new Thread(this);
			threads.addElement(worker);
			worker.start();
		}
		return t;
	}


	private synchronized HttpFetchTask nextTask(){
		if(!pending.isEmpty()){
			HttpFetchTask t = (HttpFetchTask) pending.firstElement();
			pending.removeElementAt(0);
			active.addElement(t);
			return t;
		}
		return null;
	}


	public final void run(){
		HttpFetchTask t;
		while((t = nextTask()) != null){
			t.run();
			active.removeElement(t);
		}
		// The worker leaves the list only once the queue is empty.
		threads.removeElement(Thread.currentThread());
	}

}
