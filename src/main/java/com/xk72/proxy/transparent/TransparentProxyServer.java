package com.xk72.proxy.transparent;

import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.server.ProxyServerBase;

/**
 * Takes requests in origin form and forwards each to the server its Host header names.
 */
public class TransparentProxyServer extends ProxyServerBase {

	@Override
	protected ProxyHandler createHandler() {
		return new TransparentRequestHandler(this);
	}
}
