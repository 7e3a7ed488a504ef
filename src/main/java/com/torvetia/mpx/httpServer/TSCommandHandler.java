/*
 * Serves segment requests by fetching each segment from the remote host and streaming it to the
 * player while keeping an in-memory copy. The remote URL is built from the original playlist URL's
 * directory plus the requested path. Once the playlist handler has flagged absolute URLs, the URL
 * is instead looked up by file name in the extension's map. StreamEntity.writeTo copies the bytes
 * to the response and to its buffer, then passes the whole buffer to ID3Extractor, which parses it
 * on its own thread.
 */
package com.torvetia.mpx.httpServer;

import com.torvetia.mpx.id3extractor.ID3Extractor;
import com.torvetia.mpx.mediaplayer.MediaPlayerExtension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class TSCommandHandler implements HttpRequestHandler {

	private final String TAG = TSCommandHandler.class.getSimpleName();
	private MediaPlayerExtension mpExtension;
	private ID3Extractor tagExtractor;
	/**
	 * Split once here; every part except the playlist file name is rejoined for each request.
	 */
	private String[] urlParts;
	
	public TSCommandHandler(MediaPlayerExtension mp) {
		tagExtractor = new ID3Extractor(mp);
		urlParts = mp.getOriginalURL().split("/");
		mpExtension = mp;


	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.http.protocol.HttpRequestHandler#handle(org.apache.http.HttpRequest,
	 * org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {

		int responseCode;
		
		StreamEntity entity = null;
		String[] fileSequencePathList;
	
		
		String fileSequenceName = null;
		String fileSequenceRequest;
		StringBuffer modifiedURL;
		String tsUrl;
		URL url;
		HttpURLConnection connection;
		RequestLine requestLine = request.getRequestLine();
		
		
		

		
		fileSequenceRequest = requestLine.getUri();

		/* Get request line to retrieve tsfile sequence */
		modifiedURL = new StringBuffer();

		
		for (int i = 0; i < urlParts.length - 1; ++i) {

			modifiedURL.append(urlParts[i]);

			if (i < (urlParts.length - 2))
				modifiedURL.append("/");
		}

		fileSequencePathList = fileSequenceRequest.split("/");

		if (fileSequencePathList.length > 1) {

			fileSequenceName = fileSequencePathList[fileSequencePathList.length - 1];

			for (int i = 0; i < fileSequencePathList.length - 1; ++i) {

				modifiedURL.append(fileSequencePathList[i]);
				modifiedURL.append("/");

			}

		}

		modifiedURL.append(fileSequenceName);

		// The map is keyed by file name alone, so any directory in the request is ignored on this
		// path.
		if (!mpExtension.isInAbsoluteURL()) {

			tsUrl = modifiedURL.toString();
		} else {
			tsUrl = mpExtension.getAbsoluteURLMap().get(fileSequenceName);
		}

		/* Open ts file sequence */
		url = new URL(tsUrl);
		connection = (HttpURLConnection) url.openConnection();
		connection.connect();

		responseCode = connection.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {

			// Only a 200 response with non-zero length gets an entity.
			if (connection.getContentLength() != 0) {

				entity = new StreamEntity(connection.getInputStream(),
						connection.getContentLength());

				response.setEntity(entity);

			}

			
		}

	}

	/* Extend InputStreamEntity to intercept data stream */
	private class StreamEntity extends InputStreamEntity {

		private final int BUFFER_SIZE = 2048;
		/**
		 * Holds the whole segment in memory; each entity has its own, so copies from different
		 * requests stay separate.
		 */
		private ByteArrayOutputStream dataStream;

		public StreamEntity(InputStream instream, long length) {
			
			super(instream, length);
			
			
			dataStream = new ByteArrayOutputStream();
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			if (outstream == null) {
				throw new IllegalArgumentException(
						"Output stream may not be null");
			}
			InputStream instream = getContent();
			byte[] buffer = new byte[BUFFER_SIZE];
			int l;
		
			// A negative (unknown) length reads until end of stream.
			if (getContentLength() < 0) {
				while ((l = instream.read(buffer)) != -1) {
				
					outstream.write(buffer, 0, l);
					dataStream.write(buffer, 0, l);
				}
			} else {
				// A known length reads at most the remaining bytes per pass and stops early if the
				// stream ends first.
				long remaining = getContentLength();
				while (remaining > 0) {
					l = instream.read(buffer, 0,
							(int) Math.min(BUFFER_SIZE, remaining));
					if (l == -1) {
						break;
					}
					outstream.write(buffer, 0, l);
					dataStream.write(buffer, 0, l);
					remaining -= l;
				}
			}
			// Releases the source stream before the collected copy is handed to the extractor.
			consumeContent();
			
			/* Call my code to extract ID3 Tags */
			tagExtractor.extractID3Tags(dataStream.toByteArray());
		}

		
	
		

	}
}
