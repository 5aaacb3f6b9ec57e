/*
 * Builds a multipart/form-data POST body directly on an HttpURLConnection. The constructor only
 * configures the request, each setParameter appends one part, and post() writes the closing
 * boundary and returns the response stream. The output stream is opened on the first write and
 * shared by every part, so parts go out in call order and post() must come last.
 */
package com.torlafen.gorequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST: each setParameter writes one part to the open connection, and post()
 * closes the body and returns the answer.
 */
public class ClientHttpRequest {
	private static final String CRLF = "\r\n";

	private HttpURLConnection connection;
	private OutputStream os;
	/**
	 * Made per request from the clock in base 36; the same value goes into the Content-Type header
	 * and into every part separator.
	 */
	private String boundary = "---------------------------" + Long.toString(System.nanoTime(), 36);

	public ClientHttpRequest(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	private void write(String s) throws IOException {
		// The output stream is opened here, on the first write. This is what lets the file part
		// below write its bytes to os directly, because its header write always comes first.
		if (os == null)
			os = connection.getOutputStream();
		os.write(s.getBytes("UTF-8"));
	}

	/** A text part */
	public void setParameter(String name, String value) throws IOException {
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
		write(value + CRLF);
	}

	/** A file part, with a content type from the file name */
	public void setParameter(String name, String filename, InputStream is) throws IOException {
		String type = URLConnection.guessContentTypeFromName(filename);
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename
				+ "\"" + CRLF + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF);
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1)
			os.write(buf, 0, n);
		is.close();
		write(CRLF);
	}

	public InputStream post() throws IOException {
		write("--" + boundary + "--" + CRLF);
		os.close();
		return connection.getInputStream();
	}
}
