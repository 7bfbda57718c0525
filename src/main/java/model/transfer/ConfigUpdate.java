/*
 * Downloads a named configuration file from an update server into a directory and records the
 * server's Last-Modified value in the application manifest under a per-type revision key. On later
 * calls that value goes out as If-Modified-Since, so an unchanged file is not fetched again.
 * downloadNonXMLUpdates builds on downloadUpdates: after a fresh download it unpacks
 * additional.zip into the output directory and then deletes the archive.
 */
package model.transfer;

import core.io.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import shoshone.httpclient.ShoshoneClient;

import util.StringUtil;
import util.exception.CancelException;

public class ConfigUpdate {
	/**
	 * Returns true when a new file was saved (200), false when the server reports no change (304),
	 * and throws IOException for any other response code. The revision key comes from the type,
	 * e.g. type "xml" gives "revisionXml".
	 */
	public static boolean downloadUpdates(String name, String type, Application app, Path cfgDir, boolean force) throws IOException, CancelException {
		String revisionKey = "revision"+capitalize(type);
		String url = "http://updates.example/get_cfgs.php?name="+name+"."+type;
		
		String version= formatVersion(app.getVersion());
		if(version!= null) {
			url += "&version="+version;
		}
		
		ShoshoneClient client = new ShoshoneClient(url);
		if(!force) {
			// With force set, no conditional header is sent, so the server has no date to compare
			// against.
			client.addRequestProperty("If-Modified-Since", getCurrentRevisionDate(app, revisionKey));
		}
		client.applyGetRequest(false);
		
		if(client.getResponseCode() == 200) {
			Path baseDir = cfgDir.toAbsolutePath().normalize();
			Path target = cfgDir.resolve(client.getFilename());
			// A server-supplied name such as "../x" normalizes to a path outside the config
			// directory, so the method throws before anything is written.
			if(!target.toAbsolutePath().normalize().startsWith(baseDir)) {
				throw new IOException("Invalid file name: " + client.getFilename());
			}
			client.readResponseAndSave(target);
			// The stored date becomes the If-Modified-Since value of the next non-forced call.
			app.updateManifest(revisionKey, client.getResponseHeader("Last-Modified"));
		} else if(client.getResponseCode() == 304) {
			return false;
		} else {
			throw new IOException();
		}
		
		return true;
	}
	
	// Keep the first '.' and drop all following ones.
	private static String formatVersion(String version) {
		// Example: "1.2.3" has its first dot at index 1, giving "1." + "23" = "1.23"; "7" has no
		// dot and is returned unchanged.
		int dotIndex = version.indexOf('.');
		if(dotIndex == -1) {
			return version;
		} else {
			return version.substring(0, dotIndex+1) + StringUtil.dropAll(version.substring(dotIndex+1)
			, new char[]{'.'});
		}
	}
	
	public static boolean downloadNonXMLUpdates(String name, String type, Application app, Path outDir, boolean force) throws ZipException, IOException, CancelException {
		boolean result = downloadUpdates(name, type, app, outDir, force);
		
		if(result) {
			// The archive is expected under this fixed name in the directory the download was just
			// saved to.
			Path zipFile = outDir.resolve("additional.zip");
			ZipFile zip = new ZipFile(zipFile.toFile());
			Enumeration<? extends ZipEntry> entries = zip.entries();
			Path baseDir = outDir.toAbsolutePath().normalize();
			
			try {
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if(!entry.isDirectory()) {
						Path target = outDir.resolve(entry.getName());
						// skip entries that would be written outside the output directory
						if(!target.toAbsolutePath().normalize().startsWith(baseDir)) continue;
						// Entries with nested paths need their parent directories created before
						// the file can be opened.
						Files.createDirectories(target.getParent());
						
						try(OutputStream out = new BufferedOutputStream(Files.newOutputStream(target));
							InputStream in = new BufferedInputStream(zip.getInputStream(entry))) {
							int b;
							while((b = in.read()) > -1) out.write(b);
						}
					}
				}
			} finally {
				// Closing the zip releases the file handle before it is deleted; both steps run
				// even if extraction throws.
				zip.close();
				Files.delete(zipFile);
			}
			return result;
		} else return result;
	}
	
	private static String capitalize(String s) {
		 // Calls charAt(0), so an empty type throws.
		 return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
	
	private static String getCurrentRevisionDate(Application app, String revisionKey) {
		// A missing or empty manifest value falls back to a fixed past date, so the first call
		// still sends a well-formed If-Modified-Since header.
		String date = app.getManifestValue(revisionKey);
		if(date == null || date.isEmpty())
			return "Sun, 01 Jan 2012 00:00:00 GMT";
		else return date;
	}
}
