/*
 * Immutable pair of a host name and a port.
 */
package net.util;

public class Proxy {
	public final String host;
	public final int port;
	
	public Proxy(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
