package com.torvetia.mpx.httpServer;

import android.os.Build;
import android.util.Log;

import com.torvetia.mpx.constants.Constants;
import com.torvetia.mpx.mediaplayer.MediaPlayerExtension;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class M3U8CommandHandler implements HttpRequestHandler {

	private final String TAG = M3U8CommandHandler.class.getSimpleName();
	private MediaPlayerExtension mpExtension;
	private InputStream inputStream;
	private InputStreamReader isReader;
	private BufferedReader bufferedReader;
	private boolean isMasterPlaylist = false;
	private int numberOfm3u8Files = 0;
	private String m3u8URL;
	private String childPlaylistName;
	private StringBuffer urlRoot;
	private InputStream responseStream;

	public M3U8CommandHandler(MediaPlayerExtension mp) {

		mpExtension = mp;
		m3u8URL = mpExtension.getOriginalURL();

		String[] urlParts = m3u8URL.split("/");
		urlRoot = new StringBuffer();

		for (int i = 0; i < (urlParts.length - 1); ++i) {

			urlRoot.append(urlParts[i]);
			urlRoot.append("/");

		}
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
		// Only a count of exactly one switches to the child, resolved against urlRoot; with any
		// other count the URL from the previous call is fetched again.
		if(numberOfm3u8Files == 1) {

			m3u8URL = urlRoot.toString() + childPlaylistName;
			numberOfm3u8Files = 0;
			isMasterPlaylist = false;

		}

		URL url = new URL(m3u8URL);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.connect();

		responseCode = connection.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {

			// A zero length leaves the response without an entity; an unknown length (-1) still
			// goes ahead.
			if (connection.getContentLength() != 0) {

				/* Avoid using stream entity */
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

					InputStreamEntity entity = new InputStreamEntity(
							connection.getInputStream(),
							connection.getContentLength());

					/* Set http response entity */
					response.setEntity(entity);
				} else {

					// When false, the body is rebuilt from the connection; otherwise the stream
					// built by an earlier call is sent again.
					if (!isMasterPlaylist) {
						inputStream = connection.getInputStream();
						isReader = new InputStreamReader(inputStream);

						// The reader's default encoding is reused at the end to turn the rebuilt
						// text back into bytes, so output is encoded the same way the input was
						// decoded.
						String inputStreamEncoding = isReader.getEncoding();
						bufferedReader = new BufferedReader(isReader);

						StringBuffer responseData = new StringBuffer();
						String fileContent = null;
						while ((fileContent = bufferedReader.readLine()) != null) {

							// A match anywhere in the line counts, and the last matching line
							// becomes childPlaylistName.
							if (fileContent.contains(Constants.PATH_CHECK)) {

								isMasterPlaylist = true;
								numberOfm3u8Files++;

								childPlaylistName = fileContent;
								responseData.append(fileContent);

							} else if (fileContent.startsWith("http://")) {
								String[] absoluteURLParts = fileContent
										.split("/");

								mpExtension.getAbsoluteURLMap().put(
										absoluteURLParts[absoluteURLParts.length - 1],
										fileContent);

								responseData.append(absoluteURLParts[absoluteURLParts.length - 1]);

								
								// The flag makes TSCommandHandler resolve segment names through
								// the map instead of building URLs.
								mpExtension.setInAbsoluteURL(true);

							} else {
								responseData.append(fileContent);
							}

							// add line break
							responseData.append(System
									.getProperty("line.separator"));
						}

						responseStream = new ByteArrayInputStream(
								responseData.toString().getBytes(
										Charset.forName(inputStreamEncoding)));

						/* close both streams */

						bufferedReader.close();
						isReader.close();

					}

					// Length -1 marks the size as unknown, since the rebuilt text need not match
					// the remote Content-Length.
					InputStreamEntity entity = new InputStreamEntity(
							responseStream, -1);

					/* Set http response entity */
					response.setEntity(entity);

					isMasterPlaylist = false;


				}

			}  
		} else {
			// On a non-200 status no entity is set on the response.
			Log.w(TAG, "Invalid http response " + responseCode);
		}

	}

}
