// Stand-in for the update server behind http://updates.example/get_cfgs.php, which can't be had here.
// Run: java stubs/UpdateServer.java PORT DIR; clients reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// GET /get_cfgs.php?name=NAME.TYPE&version=V sends the one file in DIR/NAME.TYPE/.
import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/get_cfgs.php", exchange -> {
			String name = exchange.getRequestURI().getQuery().replaceAll("(.*&)?name=([^&]*).*", "$2");
			File[] files = new File(args[1], name).listFiles();
			if(files == null || files.length == 0) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				Instant modified = Instant.ofEpochMilli(files[0].lastModified()).truncatedTo(ChronoUnit.SECONDS);
				String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
				if(since != null && !Instant.from(RFC_1123_DATE_TIME.parse(since)).isBefore(modified)) {
					exchange.sendResponseHeaders(304, -1);
				} else {
					exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + files[0].getName() + "\"");
					exchange.getResponseHeaders().add("Last-Modified", RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
					exchange.sendResponseHeaders(200, files[0].length());
					Files.copy(files[0].toPath(), exchange.getResponseBody());
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Update server on 127.0.0.1:" + args[0] + ", serving " + args[1]);
	}
}
