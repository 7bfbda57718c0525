/*
 * Tests ConfigUpdate against an in-process HttpServer: the JDK's http.proxyHost and http.proxyPort
 * settings send every plain HTTP request to it, whatever host ConfigUpdate names. answer sets the
 * next canned reply, and the handler records the request headers and query; all of these are
 * static volatile fields shared between the server thread and the test. Each test has a fresh
 * temporary dir holding the manifest that stores the last revision.
 */
package model.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import core.io.Application;

public class ConfigUpdateTest {
	static final String LAST_MODIFIED = "Mon, 02 Jan 2023 10:00:00 GMT";
	static HttpServer server;
	static volatile int code;
	static volatile String filename;
	static volatile byte[] body;
	static volatile Headers request;
	static volatile String query;
	
	@TempDir
	Path dir;
	
	// the update server, reached through the JDK's proxy settings
	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 picks a free port, which the proxy setting below reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request = exchange.getRequestHeaders();
			query = exchange.getRequestURI().getQuery();
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
			// A length of -1 sends no body, as 304 and 404 replies have none.
			exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
			if(code == 200) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}
	
	@AfterAll
	static void stopServer() {
		server.stop(0);
	}
	
	static void answer(int code, String filename, byte[] body) {
		ConfigUpdateTest.code = code;
		ConfigUpdateTest.filename = filename;
		ConfigUpdateTest.body = body;
	}
	
	Application app() {
		return new Application("1.2.3", dir.resolve("manifest.properties"));
	}
	
	@Test
	public void downloadsOnlyWhatIsModified() throws Exception {
		Application app = app();
		answer(200, "app.xml", "<cfg/>".getBytes());
		assertTrue(ConfigUpdate.downloadUpdates("app", "xml", app, dir, false));
		// With no stored revision the first request still sends a fixed If-Modified-Since, and the
		// query carries the file name and the version 1.2.3 as 1.23.
		assertEquals("Sun, 01 Jan 2012 00:00:00 GMT", request.getFirst("If-Modified-Since"));
		assertEquals("name=app.xml&version=1.23", query);
		assertEquals("<cfg/>", Files.readString(dir.resolve("app.xml")));
		// The reply's Last-Modified is kept in the manifest and sent back on the next request.
		assertEquals(LAST_MODIFIED, app.getManifestValue("revisionXml"));
		
		answer(304, null, null);
		// A 304 means no download and a false result.
		assertFalse(ConfigUpdate.downloadUpdates("app", "xml", app, dir, false));
		assertEquals(LAST_MODIFIED, request.getFirst("If-Modified-Since"));
		
		answer(200, "app.xml", "<new/>".getBytes());
		// true drops the header, so the file is fetched even if unchanged.
		assertTrue(ConfigUpdate.downloadUpdates("app", "xml", app, dir, true));
		assertNull(request.getFirst("If-Modified-Since"));
		assertEquals("<new/>", Files.readString(dir.resolve("app.xml")));
	}
	
	@Test
	public void refusesUnsafeNamesAndOtherAnswers() throws Exception {
		Path cfgDir = Files.createDirectory(dir.resolve("cfg"));
		answer(200, "../evil.xml", "x".getBytes());
		// A Content-Disposition name leading out of cfgDir is refused with an IOException, and
		// nothing is written beside the folder.
		assertThrows(IOException.class, () -> ConfigUpdate.downloadUpdates("app", "xml", app(), cfgDir, false));
		assertFalse(Files.exists(dir.resolve("evil.xml")));
		
		answer(404, null, null);
		// A 404 also fails with IOException.
		assertThrows(IOException.class, () -> ConfigUpdate.downloadUpdates("app", "xml", app(), cfgDir, false));
	}
	
	@Test
	public void unpacksTheZipInsideTheFolder() throws Exception {
		Path outDir = Files.createDirectory(dir.resolve("out"));
		answer(304, null, null);
		assertFalse(ConfigUpdate.downloadNonXMLUpdates("data", "zip", app(), outDir, false));
		assertEquals(0, outDir.toFile().list().length);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("a.txt"));
			zip.write("a".getBytes());
			zip.putNextEntry(new ZipEntry("sub/b.txt"));
			zip.write("b".getBytes());
			// An entry leading out of the folder, which unpacking must not write.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
		}
		answer(200, "additional.zip", bytes.toByteArray());
		assertTrue(ConfigUpdate.downloadNonXMLUpdates("data", "zip", app(), outDir, false));
		assertEquals("a", Files.readString(outDir.resolve("a.txt")));
		assertEquals("b", Files.readString(outDir.resolve("sub/b.txt")));
		assertFalse(Files.exists(dir.resolve("evil.txt")));
		// The zip is unpacked and not kept in outDir.
		assertFalse(Files.exists(outDir.resolve("additional.zip")));
	}
}
