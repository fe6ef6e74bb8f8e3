/*
 * Fetches the status page from the stream's host and port in the background and parses it into a
 * StreamMetadataResult, which then goes to the LoadListener. On failure the LoadListener gets the
 * URL and an error code. A connection failure then runs the failed Runnable; any other failure
 * tells the TrackInfoListener there is no status by passing ShoutcastMetadata.none(). The url and
 * errorCode fields carry the request and its outcome from doInBackground to onPostExecute.
 */
package com.renvafen.umtafsir2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page: /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class StreamMetadataTask extends TrackInfoTask<String, StreamMetadataResult> {

	/** Told when the stream's answer has no status to show. */
	interface TrackInfoListener {
		void infoReady(ShoutcastMetadata info);

		boolean isInspectable();
	}

	/** Told the status read, or an error code with the stream's URL. */
	interface LoadListener {
		void onResult(StreamMetadataResult result);

		void onError(String url, int errorCode);
	}

	/** The answer is not a status page. */
	static final int NOT_STATUS_PAGE = -1;
	/** The server could not be reached or read. */
	static final int CONNECTION_FAILED = -2;
	/** The server answered with a code other than 200. */
	static final int NOT_OK = -3;

	private final TrackInfoListener listener;
	private final LoadListener loadListener;
	private final Runnable failed;
	private String url;
	private int errorCode;

	StreamMetadataTask(TrackInfoListener listener, LoadListener loadListener, Runnable failed) {
		this.listener = listener;
		this.loadListener = loadListener;
		this.failed = failed;
	}

	@Override
	protected StreamMetadataResult doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Keeps the stream URL's protocol, host and port and replaces its path with /7.html.
			// getPort() gives -1 when the URL names no port, which makes the new URL use the
			// protocol's default.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// A Shoutcast server sends the status page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = NOT_OK;
				return null;
			}
			// Set before parsing, so a page that parses to null reports NOT_STATUS_PAGE. An
			// IOException while reading replaces it with CONNECTION_FAILED.
			errorCode = NOT_STATUS_PAGE;
			return parse(read(connection.getInputStream()));
		} catch (IOException e) {
			errorCode = CONNECTION_FAILED;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadataResult result) {
		if (result != null) {
			loadListener.onResult(result);
			return;
		}
		// The load listener hears of every failure; the branch below only chooses the second
		// callback.
		loadListener.onError(url, errorCode);
		if (errorCode == CONNECTION_FAILED) {
			failed.run();
		} else {
			listener.infoReady(ShoutcastMetadata.none());
		}
	}

	/** The status in a status page, or null when the page is not one. */
	static StreamMetadataResult parse(String html) {
		// The lower-case copy only finds the body tags regardless of case. The fields are cut from
		// the original text, so the title keeps its case.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		// A page without both tags, in that order, is not a status page.
		if (start < 0 || end < 0) {
			return null;
		}
		// The song title is the rest of the line, commas included.
		String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
		// For example, "12,1,40,100,30,128,Intro, part 1" gives seven fields, the last being
		// "Intro, part 1". A body with only six fields returns null.
		if (fields.length < 7) {
			return null;
		}
		StreamMetadataResult result = new StreamMetadataResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.onlineStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// Any non-numeric count makes the whole page count as not a status page.
			return null;
		}
		// The title is not trimmed by itself; only the body as a whole was trimmed.
		result.streamTitle = fields[6];
		return result;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
