/*
 * Runs an HttpCore request service on a ServerSocket bound to Constants.PORT_NUMBER, and routes
 * requests by URI pattern to two handlers that share one MediaPlayerExtension. startThread must be
 * called first: it binds the socket on the caller's thread. run then accepts connections, records
 * each one in the shared connections set and hands it to a ConnectionThread. stopThread closes the
 * socket, which makes the blocked accept throw and ends run, and waits for that. It then shuts
 * down the connections still in the set, while each ConnectionThread removes and shuts down its
 * own connection when it ends.
 */
package com.torvetia.mpx.httpServer;

import android.content.Context;
import android.util.Log;

import com.torvetia.mpx.constants.Constants;
import com.torvetia.mpx.mediaplayer.MediaPlayerExtension;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/*
 * Local HTTP server the platform player reads an .m3u8 source through: playlists go to
 * M3U8CommandHandler and segments to TSCommandHandler. Each connection is served on its own thread.
 */
public class HttpServer extends Thread {

	private final String TAG = HttpServer.class.getSimpleName();
	private ServerSocket serverSocket;
	private HttpParams params;
	private HttpService httpService;
	/**
	 * Shared by the accept loop (adds), every ConnectionThread (removes) and stopThread (copies),
	 * so it is wrapped as a synchronized set.
	 */
	private Set<HttpServerConnection> connections;

	public HttpServer(Context context, MediaPlayerExtension mp) {

		super(Constants.SERVER_NAME);

		params = new BasicHttpParams();
		// HttpCore's ResponseServer interceptor writes this parameter into the Server header of
		// each response.
		params.setParameter(CoreProtocolPNames.ORIGIN_SERVER, Constants.SERVER_NAME);

		BasicHttpProcessor httpProcessor = new BasicHttpProcessor();
		httpProcessor.addInterceptor(new ResponseDate());
		httpProcessor.addInterceptor(new ResponseServer());
		httpProcessor.addInterceptor(new ResponseContent());
		// Each response gets Date, Server, Content-Length or Transfer-Encoding, and Connection
		// headers added after the handler has run.
		httpProcessor.addInterceptor(new ResponseConnControl());

		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		registry.register(Constants.M3U8_PATTERN, new M3U8CommandHandler(mp));
		registry.register(Constants.TS_PATTERN, new TSCommandHandler(mp));

		// The reuse strategy decides keep-alive, so one connection can carry several requests in
		// the ConnectionThread loop.
		httpService = new HttpService(httpProcessor,
				new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		httpService.setParams(params);
		httpService.setHandlerResolver(registry);

		connections = Collections.synchronizedSet(new HashSet<HttpServerConnection>());
	}

	/**
	 * Binds the port before returning, then accepts connections on this thread.
	 */
	public void startThread() throws IOException {

		serverSocket = new ServerSocket();
		// Must be set before bind; it lets a new server take the port while an earlier socket on
		// it is still lingering, as happens after a reset.
		serverSocket.setReuseAddress(true);
		// A busy port throws here, so the caller gets the IOException and the thread is never
		// started.
		serverSocket.bind(new InetSocketAddress(Constants.PORT_NUMBER));
		start();
	}

	/**
	 * Frees the port and closes open connections; returns once this thread has ended.
	 */
	public void stopThread() {

		try {
			// Null when startThread never ran; join on an unstarted thread returns at once.
			if (serverSocket != null) {
				serverSocket.close();
			}
			join();
		} catch (IOException e) {
			Log.w(TAG, "Could not close the server socket", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
		}

		// Iterates over a copy because connection threads remove themselves from the set
		// meanwhile.
		for (HttpServerConnection connection : new ArrayList<HttpServerConnection>(connections)) {
			shutdown(connection);
		}
	}

	private void shutdown(HttpServerConnection connection) {

		try {
			connection.shutdown();
		} catch (IOException e) {
			Log.w(TAG, "Could not close a connection", e);
		}
	}

	@Override
	public void run() {

		try {
			// Closing the socket from stopThread makes accept throw, which leaves this loop
			// through the catch below.
			while (!serverSocket.isClosed()) {
				DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
				connection.bind(serverSocket.accept(), params);
				// Added before the thread starts, so the thread's own remove can never run before
				// this add.
				connections.add(connection);
				new ConnectionThread(connection).start();
			}
		} catch (IOException e) {
			Log.d(TAG, "Server stopped: " + e.getMessage());
		}
	}

	/* Serves the requests of one connection until it closes */
	private class ConnectionThread extends Thread {

		private HttpServerConnection connection;

		public ConnectionThread(HttpServerConnection connection) {
			super(Constants.SERVER_NAME);
			this.connection = connection;
			// Daemon, so open connections never keep the process alive; stopThread does not wait
			// for these threads.
			setDaemon(true);
		}

		@Override
		public void run() {

			// One context is kept for all requests on this connection.
			BasicHttpContext context = new BasicHttpContext();
			try {
				while (connection.isOpen()) {
					httpService.handleRequest(connection, context);
				}
			} catch (IOException e) {
				Log.d(TAG, "Connection closed: " + e.getMessage());
			} catch (IllegalStateException e) {
				Log.d(TAG, "Connection shut down by stopThread()");
			} catch (HttpException e) {
				Log.w(TAG, "Invalid request", e);
			} finally {
				// Runs on every exit path, including a connection that stopThread has already shut
				// down.
				connections.remove(connection);
				shutdown(connection);
			}
		}
	}
}
