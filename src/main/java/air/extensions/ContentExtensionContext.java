/*
 * Context that exposes four named functions to ActionScript. On construction it publishes itself
 * through the static IconceptModel.contentExtensionContext, so ContentNativeFunction can dispatch
 * status events without a context reference. Each getFunctions call builds a new map holding new
 * function instances.
 */
package air.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.zallatia.CustomLogger;
import com.zallatia.model.IconceptModel;

import java.util.HashMap;
import java.util.Map;

public class ContentExtensionContext extends FREContext {	
	public ContentExtensionContext() {
		IconceptModel.contentExtensionContext = this;
		CustomLogger.i(getClass().toString(),"constructor");
	}

	@Override
	public void dispose() {
		CustomLogger.i(getClass().toString(),"dispose");
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		CustomLogger.i(getClass().toString(),"getFunctions");
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("isSupported", new ContentSupportedFunction());
		map.put("contentData", new ContentDataFunction());
		map.put("initNativeCode", new ContentInitNativeCodeFunction());
		map.put("nativeMethod", new ContentNativeFunction());
		
		return map;
	}

	// This will notify actionscript function at runtime
	public void callFlashFunction(String cmd, String visibility) {
		dispatchStatusEventAsync(cmd, visibility);
	}

}
