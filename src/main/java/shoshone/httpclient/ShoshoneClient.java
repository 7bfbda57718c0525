/*
 * Wraps one HttpURLConnection: the constructor only opens it, request properties go in before
 * applyGetRequest sends the GET, and then the response code, headers, file name and body can be
 * read.
 */
package shoshone.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ShoshoneClient {
	protected HttpURLConnection connection;
	
	public ShoshoneClient(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
	}
	
	public void addRequestProperty(String key, String value) {
		connection.addRequestProperty(key, value);
	}
	
	public void applyGetRequest(boolean followRedirects) throws IOException {
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setRequestMethod("GET");
		connection.connect();
	}
	
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}
	
	public String getResponseHeader(String name) {
		return connection.getHeaderField(name);
	}
	
	public String getFilename() {
		String disposition = connection.getHeaderField("Content-Disposition");
		if(disposition != null && disposition.contains("filename=")) {
			// Takes the text after the last filename=, without a leading quote and up to a quote
			// or semicolon: attachment; filename="app.xml" gives app.xml.
			return disposition.replaceAll(".*filename=\"?([^\";]*).*", "$1");
		}
		String path = connection.getURL().getPath();
		// Otherwise the last path segment, which is empty when the path ends in a slash.
		return path.substring(path.lastIndexOf('/')+1);
	}
	
	public void readResponseAndSave(Path file) throws IOException {
		try(InputStream in = connection.getInputStream()) {
			// An existing file is replaced; for error codes getInputStream throws before anything
			// is written.
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
