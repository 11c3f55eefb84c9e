/*
 * Answers "isSupported" with a true value; if creating it throws FREWrongThreadException, the
 * error is logged and null is returned. The cast throws for any context other than
 * ContentExtensionContext.
 */
package air.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.zallatia.CustomLogger;

public class ContentSupportedFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		CustomLogger.i("ContentSupportedFunction", "call");
		ContentExtensionContext extensionContext = (ContentExtensionContext) context;
		
		FREObject retFREObj = null;
		
		try {
			retFREObj = FREObject.newObject(true);
		} catch (FREWrongThreadException e) {
			CustomLogger.e(getClass().toString(), null, e);
		}
		
	    return retFREObj;
	}
}
