package com.zallatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zallatia.model.IconceptModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;

import server.ContentServer;

/**
 * Starts the app the way its launcher does, for a look at it (not a test: surefire's default
 * includes don't pick this class up):
 *
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Drobolectric.graphicsMode=NATIVE]
 *
 * It starts the content server replacement (stubs/server) on a copy of its example data, on the
 * port the app's iconcept.properties names (a free one, named in the data folder's
 * iconcept.properties, when that port is taken), runs DemoActivity under Robolectric as on a first
 * run, and prints the visible texts of the first screen. In Robolectric's native graphics mode it
 * also saves that screen as first-screen.png in the build folder. The app's own console output
 * goes to app-output.log there. Everything stops at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IconceptModel.context = app;
		File buildDir = new File(StartApp.class.getResource("StartApp.class").toURI()).getParentFile().getParentFile()
				.getParentFile().getParentFile();

		File serverData = Files.createTempDirectory("content-server-data").toFile();
		TestHost.copyTree(new File("stubs/server/data").toPath(), serverData.toPath());
		URI base = URI.create(IconceptModel.fetchData(app.getAssets().open("iconcept.properties")).trim());
		ContentServer server;
		try {
			server = ContentServer.start(serverData, base.getPort(), base.getPath().replaceAll("/$", ""));
		} catch (BindException e) {
			server = ContentServer.start(serverData, 0, base.getPath().replaceAll("/$", ""));
			File dataDir = new File(app.getExternalFilesDir(null), "data");
			dataDir.mkdirs();
			Files.write(new File(dataDir, "iconcept.properties").toPath(), server.getBaseURL().getBytes("UTF-8"));
		}

		String serverURL = server.getBaseURL();
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		PrintStream console = System.out;
		ByteArrayOutputStream appOutput = new ByteArrayOutputStream();
		System.setOut(new PrintStream(appOutput, true, "UTF-8"));
		DemoActivity activity;
		try {
			activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
			do {
				tasks.runAll();
				shadowOf(Looper.getMainLooper()).idle();
			} while (tasks.hasQueuedTasks());
		} finally {
			System.setOut(console);
			ShadowPausedAsyncTask.overrideExecutor(null);
			server.stop();
			SignInFixture.deleteTree(serverData);
			Files.write(new File(buildDir, "app-output.log").toPath(), appOutput.toByteArray());
		}

		StringBuilder out = new StringBuilder();
		out.append("Content server replacement: ").append(serverURL).append(" (a copy of stubs/server/data)\n");
		out.append("First screen (").append(activity.getClass().getSimpleName()).append("):\n");
		View screen = activity.getWindow().getDecorView();
		for (String text : SignInFixture.visibleTexts(screen)) {
			out.append("  ").append(text).append('\n');
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("Dialog:\n");
				for (String text : SignInFixture.visibleTexts(dialog.getWindow().getDecorView())) {
					out.append("  ").append(text).append('\n');
				}
			}
		}
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File(buildDir, "first-screen.png");
			FileOutputStream file = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
			file.close();
			out.append("Screenshot: ").append(png).append('\n');
		} else {
			out.append("Screenshot: none in the legacy graphics mode (add -Drobolectric.graphicsMode=NATIVE)\n");
		}
		System.out.print(out);
	}
}
