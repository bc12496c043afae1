/*
 * Turns the path given to the request-URL rewrite into an absolute http URL built from the
 * request's Host header, then passes that URL to the inherited rewrite.
 */
package com.xk72.proxy.transparent;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ssl.HttpProxyHandler;

public final class TransparentRequestHandler extends HttpProxyHandler {

	private TransparentProxyServer server;

	public TransparentRequestHandler(TransparentProxyServer server) {
		super(server);
	}

	@Override
	protected final void rewriteRequestUrl(ProxyEvent event, String path) throws ProxyException {
		Fields requestHeader = event.getRequestHeader();

		String host = requestHeader.getField("Host");
		super.rewriteRequestUrl(event, "http://" + host + path);
	}

}
