/*
 * Runs one HTTP or HTTPS request against a given URL on its own thread and hands the result back
 * to the owning ConnectionTester three seconds later. run goes through URL parsing, connect,
 * sendRequest and readResponse in that order. The first stage that throws stops the sequence and
 * records its code (501 to 504 by stage) and the exception message. The result is then built from
 * the connection, or by hand if none was created, and passed through TaskExecutor2 to
 * owner.onTestFinished.
 */
package com.tm.monitoring.connection;

import com.tm.concurrent.TaskExecutor2;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.speedtest.task.BaseTask;
import com.tm.speedtest.http.HttpConnection;
import com.tm.speedtest.http.HttpsConnection;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ConnectionTestTask extends BaseTask {

	public final ConnectionTester owner;
	public boolean running = true;
	public String url;
	public long startTime;
	
	public ConnectionTestTask(ConnectionTester owner, String url, long startTime) {
		this.owner = owner;
		this.url = url;
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		HttpConnection connection = null;
		String errorMessage = "";
		int errorCode = 0;
		int httpCode = 0;

		// The body runs at most once: it leaves by break on a failing stage or by clearing running
		// on success; if cancel ran before this point, no request is made and an empty result with
		// error code 0 is reported.
		while (running) {
			URL remoteUrl;

			try {
				remoteUrl = new URL(url);
			}
			catch (Exception e) {
				errorMessage = e.getMessage();
				errorCode = 501;
				break;
			}

			connection = createConnection(remoteUrl);

			try {
				connection.connect();
			}
			catch (Exception e) {
				errorMessage = e.getMessage();
				errorCode = 502;
				break;
			}
			
			try {
				connection.sendRequest();
			}
			catch (Exception e) {
				errorMessage = e.getMessage();
				errorCode = 503;
				break;
			}

			try {
				connection.readResponse();
			} catch (Exception e) {
				errorMessage = e.getMessage();
				errorCode = 504;
				break;
			}

			httpCode = connection.getHttpCode();
			running = false;
		}

		ConnectionResult result;
		
		// connection is still null when URL parsing failed or the loop never ran, so the result is
		// assembled here instead of by buildResult.
		if( connection != null )
		{
			connection.close();
			result = connection.buildResult(errorCode, errorMessage);
		}
		else
		{
			result = new ConnectionResult();
			result.setErrorCode(errorCode);
			result.setErrorMessage(errorMessage);
		}

		// Stays 0 unless readResponse succeeded.
		result.setHttpCode(httpCode);
		scheduleReport(startTime, result);
	}

	public final HttpConnection createConnection(URL url) {
		HttpConnection connection;
		String protocol = url.getProtocol().toLowerCase();

		// The protocol is lowercased first, so "HTTPS" also gets the TLS connection; every other
		// protocol gets a plain HttpConnection.
		if( protocol.equals("https"))
		{
			connection = new HttpsConnection(url);
		}
		else
		{
			connection = new HttpConnection(url);
		}
		return connection;
	}

	public final void scheduleReport(final long scheduleTime, final ConnectionResult result)
	{
		// The report runs on the executor's thread after a 3-second delay, not on the thread that
		// ran the request.
		TaskExecutor2.getInstance().schedule(() -> reportResult(scheduleTime, result), 3L, TimeUnit.SECONDS);
	}

	private void reportResult(long scheduleTime, ConnectionResult result)
	{
		// With no owner, the result is dropped.
		if (owner != null) {
			owner.onTestFinished(scheduleTime, result);
		}
	}
	
	@Override
	public void cancel() {
		running = false;		
	}
}
