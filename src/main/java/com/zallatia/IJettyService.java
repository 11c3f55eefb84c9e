package com.zallatia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zallatia.model.IconceptModel;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.mortbay.ijetty.handler.DefaultHandler;

/**
 * Local web server for the content player. It runs Jetty on the loopback address only, with
 * org.mortbay.ijetty.handler.DefaultHandler checking the request token and serving the stored
 * files. The port comes from the start intent (JettyConstants.__PORT); the server stops with the
 * service.
 */
public class IJettyService extends Service {

	private static final String TAG = "IJettyService";

	public static final String HOST = "127.0.0.1";

	private Server server = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CustomLogger.i(TAG, "Service onStartCommand " + startId);
		IconceptModel.iJettyService = this;
		// DefaultHandler reads the system services and assets through the model's context.
		if (IconceptModel.context == null) {
			IconceptModel.context = getApplicationContext();
		}
		if (server == null) {
			String port = null;
			boolean useSSL = JettyConstants.__SSL_DEFAULT;
			if (intent != null) {
				port = intent.getStringExtra(JettyConstants.__PORT);
				useSSL = intent.getBooleanExtra(JettyConstants.__SSL, JettyConstants.__SSL_DEFAULT);
			}
			if (port == null) {
				port = JettyConstants.__PORT_DEFAULT;
			}
			if (useSSL) {
				CustomLogger.i(TAG, "no keystore for SSL, serving plain HTTP only");
			}
			try {
				startJetty(Integer.parseInt(port.trim()));
			} catch (Exception e) {
				CustomLogger.e(TAG, "unable to start the local server on port " + port, e);
				stopJetty();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Binds the server to 127.0.0.1 and the given port (0 picks a free one) and starts it.
	 */
	private void startJetty(int port) throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(HOST);
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new DefaultHandler());
		server.start();
		CustomLogger.i(TAG, "local server started on " + HOST + ":" + getPort());
	}

	private void stopJetty() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				CustomLogger.e(TAG, "stop local server", e);
			}
			server = null;
		}
	}

	/**
	 * The port the server listens on, or -1 when it is not running.
	 */
	public int getPort() {
		if (server == null || !server.isStarted()) {
			return -1;
		}
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void onDestroy() {
		CustomLogger.i(TAG, "Service onDestroy");
		stopJetty();
		if (IconceptModel.iJettyService == this) {
			IconceptModel.iJettyService = null;
		}
		super.onDestroy();
	}
}
