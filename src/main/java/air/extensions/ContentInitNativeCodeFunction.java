/*
 * Handles "initNativeCode": it logs, casts the context, which throws ClassCastException for any
 * other context type, and returns null.
 */
package air.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zallatia.CustomLogger;

public class ContentInitNativeCodeFunction implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		CustomLogger.i("ContentInitNativeCodeFunction", "call");
		ContentExtensionContext extensionContext = (ContentExtensionContext) context;
		
		return null;
	}
}
