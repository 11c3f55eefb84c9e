/*
 * Drives nativeMethod commands while a ContentFixture has ContentPlayerActivity playing section
 * 3001. setUp starts the player before it creates the context, so the context binds to that
 * player; tearDown leaves cleanup to the fixture. Each command is a name plus one string payload,
 * and the answer is read back as text. Commands that change the player are checked after idling
 * the main looper, by reading the player's views or the last queued status event.
 */
package air.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zallatia.ContentFixture;
import com.zallatia.ContentPlayerActivity;
import com.zallatia.model.IconceptModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.handler.DefaultHandler;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The AIR extension's nativeMethod commands, called as the runtime calls them while a section
 * plays in ContentPlayerActivity, reach the player's ContentInterface. (isSupported and contentData:
 * ContentExtensionTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerCommandsTest {

	private ContentFixture fixture;
	private ContentPlayerActivity player;
	private FREContext ctx;
	private Map<String, FREFunction> functions;

	@Before
	public void setUp() throws Exception {
		fixture = new ContentFixture();
		player = fixture.startPlayer(3001);
		// A null context type still gives a context with the full function map.
		ctx = new ContentExtension().createContext(null);
		functions = ctx.getFunctions();
	}

	@After
	public void tearDown() {
		fixture.tearDown();
	}

	private static FREObject[] args(String cmd, FREObject arg) {
		return new FREObject[] { FREObject.newObject(cmd), arg };
	}

	/**
	 * Wraps the payload as an FREObject and returns the answer as text; a command that answers
	 * null would throw here on getAsString.
	 */
	private String command(String cmd, String arg) {
		return functions.get("nativeMethod").call(ctx, args(cmd, FREObject.newObject(arg))).getAsString();
	}

	@Test
	public void nativeMethodCommandsReachThePlayersInterface() throws Exception {
		String token = command("getRequestToken", "/data/content/6001.app");
		// The returned token, put in front of the same content path, passes the server handler's
		// URI check, which answers 0.
		assertEquals(0, new DefaultHandler().validateURI("/" + token + "/data/content/6001.app"));
		assertEquals("Explanation", command("getSectionType", ""));
		assertEquals("content", command("getPlayerType", ""));
		assertEquals("http://127.0.0.1:8080", command("getHostURL", ""));
		assertFalse(command("getProductType", "").isEmpty());
		assertEquals("true", command("getSlideDetail", "6001|240|Scene 1"));
		assertEquals("false", command("isNcert", ""));
		// isNcert is a static flag, and setting it changes both the isNcert answer and the section
		// type. It is cleared straight after so that later tests see false.
		IconceptModel.isNcert = true;
		assertEquals("true", command("isNcert", ""));
		assertEquals("isTsp", command("getSectionType", ""));
		IconceptModel.isNcert = false;

		// The seekbar is read only after the main looper is idled, because that is where the frame
		// update takes effect.
		assertEquals("success", command("frameEntered", "300"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, player.seekbar1.getProgress());

		// appReady queues a loadContent event whose payload joins the content id, the section type
		// and swf with bars.
		command("appReady", "");
		List<String[]> events = ctx.getStatusEvents();
		assertEquals("loadContent", events.get(events.size() - 1)[0]);
		assertEquals("6001|Explanation|swf", events.get(events.size() - 1)[1]);
	}

	@Test
	public void aCommandWithoutPayloadStillAnswers() {
		// A null payload, as when the runtime sends none, still gets the host URL back.
		FREObject url = functions.get("nativeMethod").call(ctx, args("getHostURL", null));
		assertEquals("http://127.0.0.1:8080", url.getAsString());
	}

	@Test
	public void theContentsPlayUpdateLeavesThePlayerPlayingSoTheNextTapPauses() {
		// the content waits at the end of a slide, then plays on by itself
		command("reachedEndOfSlide", "");
		shadowOf(Looper.getMainLooper()).idle();
		// The payload fields are separated by bars; the last one, play, leaves the player counted
		// as playing after the wait at the end of the slide.
		command("updateScriptBasedOrCYUBtns", "slideListBtn|true|true|false|play");

		// Because the player counts as playing, the tap is taken as a pause, so pauseMovie is the
		// latest event.
		player.playPauseBtn.performClick();
		List<String[]> events = ctx.getStatusEvents();
		assertEquals("pauseMovie", events.get(events.size() - 1)[0]);
	}
}
