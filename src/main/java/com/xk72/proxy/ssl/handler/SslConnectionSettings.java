package com.xk72.proxy.ssl.handler;

import com.xk72.net.LocationPattern;
import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.server.ProxyServerBase;
import com.xk72.proxy.ssl.HttpProxyHandler;
import com.xk72.proxy.ssl.ProxyServerSettings;

import java.util.Collection;

public class SslConnectionSettings extends ProxyServerBase implements ProxyServerSettings {

	private boolean sslEnabled;

	private Collection<? extends LocationPattern> sslLocations;

	/**
	 * Each handler gets this instance, so it reads the flag and SSL locations set here.
	 */
	@Override
	protected ProxyHandler createHandler() {
		return new HttpProxyHandler(this);
	}

	@Override
	public final boolean isSslEnabled() {
		return sslEnabled;
	}

	public final void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * Returns the collection passed to setSslLocations as is, or null before that call.
	 */
	@Override
	public final Collection<? extends LocationPattern> getSslLocations() {
		return sslLocations;
	}

	public final void setSslLocations(Collection<? extends LocationPattern> sslLocations) {
		this.sslLocations = sslLocations;
	}
}
