/*
 * Stand-in for the com.spoledge.aacdecoder handler of icy:// addresses, which no registry here serves.
 * An icy:// address is opened as the http:// address of the same host, port and path.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected int getDefaultPort() {
		return 80;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
	}
}
