package com.brinonix.services.common.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Makes the server side SSL engines from the keystore named by the system properties
 * brinonix.keystore.location and brinonix.keystore.password (brinonix.conf's
 * bf_keystore_location and bf_keystore_password).
 */
public final class BrinoNixSSLEngineFactory {

	private static final BrinoNixSSLEngineFactory INSTANCE = new BrinoNixSSLEngineFactory();

	private SSLContext context = null;

	private BrinoNixSSLEngineFactory() {
	}

	public static BrinoNixSSLEngineFactory getInstance() {
		return INSTANCE;
	}

	private synchronized SSLContext getContext() throws IOException {
		if (context == null) {
			String loc = System.getProperty("brinonix.keystore.location");
			if (loc == null) {
				throw new IOException("No keystore: bf_keystore_location is not set");
			}
			char[] pwd = System.getProperty("brinonix.keystore.password", "").toCharArray();
			try (InputStream in = new FileInputStream(loc)) {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(in, pwd);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pwd);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, null);
				context = ctx;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Cannot load keystore " + loc, e);
			}
		}
		return context;
	}

	public BrinoNixSSLEngine buildServerSSLEngine(SocketChannel sc) throws IOException {
		SSLEngine engine = getContext().createSSLEngine();
		engine.setUseClientMode(false);
		return new BrinoNixSSLEngine(engine, sc);
	}
}
