/*
 * Holds an application's version and a properties manifest file that is reread on every get and
 * rewritten whole on every update; a missing file reads as empty, so the first update creates it.
 */
package core.io;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class Application {
	protected String version;
	protected Path manifest;
	
	public Application(String version, Path manifest) {
		this.version = version;
		this.manifest = manifest;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getManifestValue(String key) {
		try {
			return loadManifest().getProperty(key);
		} catch(IOException e) {
			// Wrapped as unchecked; a missing key or a missing manifest gives null instead.
			throw new UncheckedIOException(e);
		}
	}
	
	public void updateManifest(String key, String value) throws IOException {
		Properties properties = loadManifest();
		properties.setProperty(key, value);
		try(Writer out = Files.newBufferedWriter(manifest)) {
			properties.store(out, null);
		}
	}
	
	protected Properties loadManifest() throws IOException {
		Properties properties = new Properties();
		if(Files.exists(manifest)) {
			try(Reader in = Files.newBufferedReader(manifest)) {
				properties.load(in);
			}
		}
		return properties;
	}
}
