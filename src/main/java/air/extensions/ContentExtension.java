/*
 * Extension entry point for the runtime: createContext returns a new ContentExtensionContext for
 * every requested context type, and initialize and dispose only log.
 */
package air.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.zallatia.CustomLogger;

public class ContentExtension implements FREExtension {
   @Override
   public FREContext createContext(String contextType) {
	   CustomLogger.i("ContentExtension", "createContext");
      return new ContentExtensionContext();
   }
   
   @Override
   public void dispose() {
	   CustomLogger.i("ContentExtension", "dispose");
   }
   
   @Override
   public void initialize() {
	   CustomLogger.i("ContentExtension", "initialize");
   }
}
