package air.extensions;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zallatia.ContentFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Example, not a test (surefire's default includes skip it): does the AIR host's part and no more.
 * With a section playing in ContentPlayerActivity it loads the extension, calls its functions the
 * way ActionScript would, and prints what comes back.
 *
 * mvn -B -q test -Dtest=AirHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

	private ContentFixture fixture;

	@After
	public void tearDown() {
		fixture.tearDown();
	}

	private static void print(String call, FREObject result) {
		System.out.println("AIR host> " + call + " -> " + (result == null ? "null" : result.getAsString()));
	}

	@Test
	public void run() throws Exception {
		fixture = new ContentFixture();
		fixture.startPlayer(3001);

		ContentExtension extension = new ContentExtension();
		extension.initialize();
		FREContext ctx = extension.createContext("");
		Map<String, FREFunction> functions = ctx.getFunctions();
		print("isSupported", functions.get("isSupported").call(ctx, new FREObject[0]));
		print("initNativeCode", functions.get("initNativeCode").call(ctx, new FREObject[0]));

		FREByteArray bytes = FREByteArray.newByteArray();
		print("contentData(6001)", functions.get("contentData").call(ctx,
				new FREObject[] { FREObject.newObject("6001"), bytes }));
		System.out.println("AIR host>   ByteArray length " + bytes.getLength());

		String[][] commands = { { "getRequestToken", "/data/content/6001.app" }, { "getHostURL", "" },
				{ "getPlayerType", "" }, { "getSectionType", "" }, { "isNcert", "" }, { "getProductType", "" },
				{ "getSlideDetail", "6001|240|Scene 1" }, { "isScriptBasedFile", "6001" }, { "appReady", "" } };
		for (String[] c : commands) {
			print("nativeMethod(" + c[0] + ", \"" + c[1] + "\")", functions.get("nativeMethod").call(ctx,
					new FREObject[] { FREObject.newObject(c[0]), FREObject.newObject(c[1]) }));
		}
		for (String[] event : ctx.getStatusEvents()) {
			System.out.println("AIR host> status event " + event[0] + " \"" + event[1] + "\"");
		}
		extension.dispose();
	}
}
