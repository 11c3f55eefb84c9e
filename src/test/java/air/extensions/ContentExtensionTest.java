/*
 * Runs the extension's functions under Robolectric against real activities. setUp saves the three
 * IconceptModel statics the tests touch and tearDown puts them back, so later tests see the
 * original context, storage directory and extension context. Each function is fetched by name from
 * the FREContext's map and called with that context, as the runtime calls it. The tests then check
 * the bound activity, the queued status events and the bytes copied into an FREByteArray.
 */
package air.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zallatia.ContentActivity;
import com.zallatia.SWFHolderActivity;
import com.zallatia.SWFHostActivity;
import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * ContentActivity hosts the runtime, and the extension's functions reach that activity and the
 * stored content.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentExtensionTest {

	private Context context;
	/**
	 * Values these statics held before the test, written back in tearDown.
	 */
	private Context savedContext;
	private String savedDir;
	private ContentExtensionContext savedExtensionContext;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		savedContext = IconceptModel.context;
		savedDir = IconceptModel.externalStorageDirPrimary;
		savedExtensionContext = IconceptModel.contentExtensionContext;
		// ContentDataFunction's class initialiser needs the context
		IconceptModel.context = context;
		// Stored content is looked up under this directory, so the file the third test writes into
		// the app's files directory is the one contentData reads.
		IconceptModel.externalStorageDirPrimary = context.getFilesDir().getAbsolutePath() + "/data";
	}

	@After
	public void tearDown() {
		IconceptModel.context = savedContext;
		IconceptModel.externalStorageDirPrimary = savedDir;
		// createContext stores itself in this static, as the first test asserts, so it is reset
		// here along with the others.
		IconceptModel.contentExtensionContext = savedExtensionContext;
	}

	/**
	 * Looks up the named function in the context's map and calls it with the context first, the
	 * way the runtime does.
	 */
	private static FREObject call(FREContext ctx, String name, FREObject... args) {
		Map<String, FREFunction> functions = ctx.getFunctions();
		return functions.get(name).call(ctx, args);
	}

	@Test
	public void contentActivityHostsTheRuntimeAndCommandsReachIt() {
		// setup() takes the activity through creation up to resumed and visible; the next
		// assertion checks that no alert dialog appeared along the way.
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class).setup();
		ContentActivity activity = controller.get();
		assertNull("the runtime is found, so no install dialog", ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());

		// Creating a context both registers it in the static and binds it to the activity that was
		// just started.
		FREContext ctx = new ContentExtension().createContext("content");
		assertSame(ctx, IconceptModel.contentExtensionContext);
		assertSame(activity, ctx.getActivity());

		// The commands below answer through the activity's contentInterface, so the test sets one
		// before sending any.
		activity.contentInterface = new ContentInterface(activity);
		assertEquals("nexttools", call(ctx, "nativeMethod", FREObject.newObject("getPlayerType"),
				FREObject.newObject("")).getAsString());
		assertEquals("http://127.0.0.1:6666", call(ctx, "nativeMethod", FREObject.newObject("getHostURL"),
				FREObject.newObject("")).getAsString());

		// swfURI is static, so it is saved and put back around holderReady to keep the fake path
		// out of other tests.
		String savedURI = SWFHostActivity.swfURI;
		SWFHostActivity.swfURI = "/data/swfs/clock.swf";
		call(ctx, "nativeMethod", FREObject.newObject("holderReady"), FREObject.newObject(""));
		SWFHostActivity.swfURI = savedURI;
		// There is exactly one event, because the getPlayerType and getHostURL calls above queued
		// none; holderReady queued loadContent carrying the path.
		List<String[]> events = ctx.getStatusEvents();
		assertEquals(1, events.size());
		assertArrayEquals(new String[] { "loadContent", "/data/swfs/clock.swf" }, events.get(0));

		assertEquals("true", call(ctx, "isSupported").getAsString());
		controller.pause().stop().destroy();
	}

	@Test
	public void swfHolderActivityHostsTheRuntime() {
		// Same check for the other host activity: it starts without the install dialog, and a new
		// context binds to it.
		ActivityController<SWFHolderActivity> controller = Robolectric.buildActivity(SWFHolderActivity.class).setup();
		SWFHolderActivity activity = controller.get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
		assertSame(activity, new ContentExtension().createContext("holder").getActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void contentDataCopiesTheStoredBytesUnchanged() throws Exception {
		// The bytes include a zero and the values 0xff, 0x80 and 0x7f, so any sign change or text
		// conversion during the copy would show in the comparison.
		byte[] stored = new byte[] { 'C', 'W', 'S', 9, 0, (byte) 0xff, (byte) 0x80, 0x7f, 1, 2 };
		File dir = new File(IconceptModel.externalStorageDirPrimary, "content");
		// The file is written at storage/content/6001.app, which is where contentData looks for
		// content id 6001.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "6001.app"));
		out.write(stored);
		out.close();

		// the function reads the activity the runtime hosts
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class).setup();
		// The context is created after setup, so it binds to this ContentActivity.
		FREContext ctx = new ContentExtension().createContext("content");
		FREByteArray bytes = FREByteArray.newByteArray();
		// The arguments are the content id as a string and the ByteArray to fill; the answer is
		// the text success.
		FREObject result = call(ctx, "contentData", FREObject.newObject("6001"), bytes);

		assertEquals("success", result.getAsString());
		// The function hands the filled array back to the context as its ActionScript data.
		assertSame(bytes, ctx.getActionScriptData());
		assertEquals(stored.length, bytes.getLength());
		// The bytes are read between acquire and release, as the FRE byte-array API requires for
		// getBytes.
		bytes.acquire();
		ByteBuffer buffer = bytes.getBytes();
		byte[] copied = new byte[stored.length];
		// The buffer is rewound first so that get copies starting from the first byte.
		buffer.position(0);
		buffer.get(copied);
		bytes.release();
		assertArrayEquals(stored, copied);

		// loadFile called on its own returns the same bytes when given the file's path.
		assertArrayEquals(stored, new ContentDataFunction().loadFile(new File(dir, "6001.app").getPath()));

		// no such content, and a content id that is not a number
		assertNull(call(ctx, "contentData", FREObject.newObject("6002"), FREByteArray.newByteArray()));
		// Both failures return null rather than a result string, and each call gets a fresh array
		// so nothing is shared with the successful call.
		assertNull(call(ctx, "contentData", FREObject.newObject("../6001"), FREByteArray.newByteArray()));
		controller.pause().stop().destroy();
	}
}
