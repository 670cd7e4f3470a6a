package com.solnotec.texas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts Texas as the launcher does and reads what reached the scripts. One server on 127.0.0.1
 * serves the tests' files and is the proxy for every other address, so no test leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedTexas {
	protected static HttpServer server;
	protected ActivityController<Texas> controller;
	protected Texas texas;

	@Before
	public void startTexas() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
			final Proxy local = new Proxy(Proxy.Type.HTTP, server.getAddress());
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					boolean web = uri.getScheme().startsWith("http") && !"127.0.0.1".equals(uri.getHost());
					return Collections.singletonList(web ? local : Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
		}
		Texas.mSplashDialog = null;
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The Facebook SDK keeps its token cache from one test to the next: each starts signed out.
		new Session.Builder(texas).build().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	protected void start(Intent launch) {
		controller = Robolectric.buildActivity(Texas.class, launch).setup();
		texas = controller.get();
		idle();
	}

	/** Caches a Facebook access token through the SDK's own API, as an earlier sign-in would. */
	protected void signedInToFacebook(String... permissions) {
		Session.openActiveSessionWithAccessToken(texas, AccessToken.createFromExistingAccessToken("token",
				null, null, AccessTokenSource.TEST_USER, Arrays.asList(permissions)), null);
		idle();
	}

	/** Serves body under path with the given status, at url(path). */
	protected static void serve(String path, final int status, final byte[] body) {
		try {
			server.removeContext(path);
		} catch (IllegalArgumentException none) {
		}
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	protected static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** What reached the scripts so far, one "id value" or "release id" a call. */
	protected static List<String> scripts() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lua")) {
			calls.add(item.msg);
		}
		return calls;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, for work that other threads hand to it. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Starts the activity that Texas asked for, as Android would. */
	protected <T extends Activity> ActivityController<T> launched(Class<T> type) {
		idle();
		Intent intent = shadowOf(texas).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> launched = Robolectric.buildActivity(type, intent).setup();
		// Robolectric's getCurrentFocus answers only what is set here: the window's focused view.
		shadowOf(launched.get()).setCurrentFocus(launched.get().getWindow().getDecorView().findFocus());
		return launched;
	}
}
