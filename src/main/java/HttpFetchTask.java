/*
 * Performs one HTTP GET on a worker thread started by TaskRunner and keeps the response body for
 * getBody. run opens the connection, sends the shared static request headers and, when the runner
 * is enabled, CookieJar cookies. It follows 3xx redirects while redirectsLeft allows, records up
 * to 50 response headers, then reads the body either into a fixed array or through a
 * ReadAheadStream. After the body is read, run always posts a NoOpTask to BaseCanvas, closes the
 * stream and connection, and only then sets done.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class HttpFetchTask 
implements Runnable {

	private volatile HttpConnection connection;
	/**
	 * Each redirect followed uses one; at zero a 3xx response is read as the final response.
	 */
	private int redirectsLeft;

	private final TaskRunner runner;
	private String url;
	/**
	 * Stays null if the request fails; shrunk to the bytes read when the stream ends early.
	 */
	private byte[] body;
	private volatile boolean done;
	/** Request headers as key, value pairs; addHeader writes them and every request sends them. */
	private static final Vector headers = new Vector();
	/** Response headers as key, value pairs. */
	final Vector responseHeaders = new Vector();

	/**
	 * Bytes read so far; availableBytes uses it to cap each read.
	 */
	private volatile int received;
	/**
	 * -1 when unknown; any value of zero or less sends the body through the read-ahead branch.
	 */
	private volatile int contentLength;
	private volatile InputStream stream;

	HttpFetchTask(TaskRunner runner, String url, int redirects){
		this.runner = runner;
		this.url = url;
		this.redirectsLeft = redirects;
	}


	public final void run(){
		try{
			for(boolean go = true; go;){
				// The third argument asks Connector for timeout exceptions.
				connection = (HttpConnection) Connector.open(url, Connector.READ, true);
				UrlParser u = new UrlParser(url);
				connection.setRequestMethod("GET");

				// add cookie headers to request
				if(runner.enabled) CookieJar.sendCookies(u);
				// add other headers to request; one with an empty value is not sent
				for(int i = 0; i < headers.size(); i += 2){
					String key = headers.elementAt(i).toString();
					String value = headers.elementAt(i + 1).toString();
					if(value.length() > 0) connection.setRequestProperty(key, value);
				}

				try {
					// A failure here is ignored so that cookies are still read; the second
					// getResponseCode call below can throw, and that ends run through the outer
					// catch.
					connection.getResponseCode();
				} catch (Throwable ignore) {
				}

				// receive cookies into jar
				if(runner.enabled) CookieJar.receiveCookies(u, connection);

				go = false;

				// redirection support
				int rc = connection.getResponseCode();
				// Example: redirectsLeft 2 and a 302 reply: url becomes the Location value, one
				// redirect is left and the loop sends a new request.
				if(redirectsLeft > 0 && rc >= 300 && rc <= 399){
					url = connection.getHeaderField("location");
					connection.close();
					connection = null;
					--redirectsLeft;
					go = true;
				}
			}

			// retrieve response

			stream = connection.openInputStream();

			// request succeeded, receive response

			contentLength = -1;
			// the content length is only looked up when no encoding is set


			lengthCheck: {

				try {
					// A non-empty encoding skips the length lookups, leaving -1.
					String encoding = ((ContentConnection) connection).getEncoding();
					if(encoding != null && encoding.trim().length() != 0) break lengthCheck;
				} catch (Throwable ignore) {
				}
				try {
					contentLength = this.connection.getHeaderFieldInt("Content-Length", -1);
				} catch (Exception ignore) { }
				if (contentLength < 0) {
					// Fallback when getHeaderFieldInt fails or reports no length.
					String s = connection.getHeaderField("Content-Length");
					try {
						if(s != null) contentLength = Integer.parseInt(s.trim());
					} catch (Throwable ignore) {}
				}
				if (contentLength < 0) try {
					contentLength = (int) ((ContentConnection) connection).getLength();
				} catch (Exception ignore) {
				}
			}

			String key;
			responseHeaders.removeAllElements();

			// A null key at one index does not stop the scan of later indices.
			for(int i = 0; i < 50; ++i){
				try {
					if((key = connection.getHeaderFieldKey(i)) != null){
						responseHeaders.addElement(key);
						responseHeaders.addElement(connection.getHeaderField(i));
					}
				} catch (Throwable ignore) {
				}
			}

			if(contentLength > 0){
				body = new byte[contentLength];
				while(received < contentLength){
					// availableBytes never asks for more than contentLength - received, so body
					// cannot overflow.
					int read = stream.read(body, received, availableBytes());
					if(read != -1) received += read;
					else {
						// Example: contentLength 1000 and end of stream after 600 bytes: body
						// becomes a 600-byte copy.
						byte[] buffer = new byte[received];
						System.arraycopy(body, 0, buffer, 0, received);
						body = buffer;
						break;
					}
					BaseCanvas.sleep(25);
				}
			}else{
				// read content with unknown length.
				// feed content into read-ahead stream
				received = 0;
				ReadAheadStream ras = new ReadAheadStream(stream);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				while(true){
					ras.fill();
					int read;
					if(ras.eof){
						read = -1;
					}else{
						// Takes everything fill buffered, then marks that buffer empty.
						if((read = ras.remaining) > 0){
							baos.write(ras.buffer, ras.position, read);
							ras.remaining = 0;
							ras.position = 0;
						}
					}
					if(read == -1){
						received = baos.size();
						body = baos.toByteArray();
						break;
					}
					received += read;
					BaseCanvas.sleep(25);
				}
			}
		}catch(Throwable e){
		} finally {
			try {
				// Runs whether the fetch succeeded or failed.
				BaseCanvas.postTask(new NoOpTask());
			} catch (Throwable ignore) {
			}
		}

		closeConnection();
		// Set after closing, so getBody returns null while the connection is still open.
		done = true;
	}


	/** The body received, or null until the task has run. */
	public final byte[] getBody(){
		return done ? body : null;
	}



	private int availableBytes(){
		int result;
		try {
			result = stream.available();
		} catch (Exception ex) {
			result = 0;
		}
		// Example: available() gives 0, so 1024 is tried; with contentLength 1500 and received
		// 1000 the result is min(1024, 500) = 500.
		if(result <= 0) result = 1024;
		int expectedToReceive = contentLength - received;
		result = Math.min(result, expectedToReceive);
		return result;
	}


	/**
	 * Keys match case-insensitively: adding ("Accept", "x") and then ("accept", "y") leaves one
	 * entry whose value is "y".
	 */
	static void addHeader ( String key, String value ) {

		key = key.trim();
		value = value.trim();
		
		for(int i = 0, n = headers.size(); i < n; i += 2){
			if(StringTable.equalsIgnoreCase((String) headers.elementAt(i), key)){
				headers.setElementAt(value, i + 1);
				return;
			}
		}
		headers.addElement(key);
		headers.addElement(value);
	}


	private synchronized void closeConnection(){
		try { if(this.stream != null) {
			this.stream.close();
			this.stream = null;
		}} catch (Throwable ignore) { }

		try { if (connection == null) { return; }
		connection.close();
		connection = null;
		} catch (Throwable ignore) { }
	}


	public final String toString(){
		// The transaction number is always 0.
		return "session:" + runner.serialNumber +
				", transaction:" + 0;
	}

}
