package com.zallatia;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.util.ReflectionHelpers;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.zallatia.util.ServerRequestTask;

/**
 * What the Robolectric host needs before the app's own code runs in a test.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Lets LocalActivityManager start child activities (TabActivity tabs, ActivityGroups): on SDK 35
	 * ActivityThread asks the package manager for the SDK sandbox package, which Robolectric doesn't
	 * serve, unless the sandbox-activity flag is off.
	 */
	public static void allowLocalActivities() {
		final Object real = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		if (Proxy.isProxyClass(real.getClass())) {
			return;
		}
		Object flags = Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(), new Class<?>[] { FeatureFlags.class },
				(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE
						: method.invoke(real, args));
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * From now on, records the URL of each request that ServerRequestTask sends, until
	 * stopRecordingRequests.
	 */
	public static List<String> recordRequestUrls() {
		final List<String> urls = new ArrayList<String>();
		DefaultHttpClient client = new DefaultHttpClient();
		client.addRequestInterceptor((request, context) -> urls.add(request.getRequestLine().getUri()));
		ReflectionHelpers.setStaticField(ServerRequestTask.class, "httpClient", client);
		return urls;
	}

	/** Gives ServerRequestTask back a client of its own for its next request. */
	public static void stopRecordingRequests() {
		ReflectionHelpers.setStaticField(ServerRequestTask.class, "httpClient", null);
	}

	/**
	 * Copies a folder with all it holds, e.g. the content server replacement's example data, so
	 * that a test's server stores into a copy.
	 */
	public static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}
}
