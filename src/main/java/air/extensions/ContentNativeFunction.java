/*
 * Routes string commands from ActionScript to the ContentInterface held by the current host
 * activity. The first argument names the command and the second is a "|"-separated argument
 * string. Value results go back as strings, while appReady and holderReady instead push a
 * "loadContent" status event through the shared IconceptModel.contentExtensionContext. When the
 * activity is neither ContentPlayerActivity nor ContentActivity, only "trace" has any effect.
 */
package air.extensions;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.zallatia.ContentActivity;
import com.zallatia.ContentPlayerActivity;
import com.zallatia.CustomLogger;
import com.zallatia.SWFHostActivity;
import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.model.IconceptModel;

public class ContentNativeFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// "success" is the default result; only value-returning commands replace it, so unknown
		// commands and calls with fewer than two arguments return it unchanged.
		FREObject retFREObj = null;

		try {
			retFREObj = FREObject.newObject("success");

		} catch (Exception e) {
			CustomLogger.e(getClass().toString(), "failure", e);
		}

		if (args.length >= 2) {

			String arg = null;
			String cmd = null;

			try {
				// A null args[1] leaves arg null; any getAsString failure, including a null
				// args[0], returns the default at once.
				cmd = args[0].getAsString();
				if (args[1] != null)
					arg = args[1].getAsString();
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), null, e);
				return retFREObj;
			}

			Activity activity = context.getActivity();
			ContentInterface contentInterface = null;
			// The interface comes from field ci on ContentPlayerActivity and from contentInterface
			// on ContentActivity, and may itself be null.
			if (activity instanceof ContentPlayerActivity) {
				ContentPlayerActivity cActivity = (ContentPlayerActivity) activity;
				contentInterface = cActivity.ci;
			}else if(activity instanceof ContentActivity){
				ContentActivity cActivity = (ContentActivity) activity;
				contentInterface = cActivity.contentInterface;
			}
			
		
			// A null arg splits as "", giving one empty element, so reading index 1 or more
			// throws, and parseInt on it throws. For example, "12|40|Scene 1" yields three
			// elements. The parsing branches below have no surrounding catch, so a short or
			// non-numeric argument string makes call throw.
			String[] argumentsArray = (arg == null ? "" : arg).split("\\|");
			
			// trace is checked before the interface test, so it logs even when no interface is
			// available.
			if (cmd.equals("trace")) {
				System.out.println(cmd + ":" + arg);
				CustomLogger.i(getClass().toString(),cmd + ":" + arg);
			}
			
			if (contentInterface != null) {
				if (cmd.equals("getRequestToken")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					 
					// Only the first field is passed on, so "abc|x" passes "abc".
					String token = contentInterface.getRequestToken(argumentsArray[0]);
					
					try {
						retFREObj = FREObject.newObject(token);
						System.out.println("getRequestToken " + token);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				} else if (cmd.equals("getHostURL")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					String url = contentInterface.getHostURL();
					try {
						retFREObj = FREObject.newObject(url);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if (cmd.equals("getPlayerType")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					String playType = contentInterface.getPlayerType();
					System.out.println("play type "+playType);
					
					try {
						retFREObj = FREObject.newObject(playType);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if (cmd.equals("frameEntered")) {
					// For example, "37" passes 37 to changeProgressValue.
					int value =Integer.parseInt(argumentsArray[0]);
					System.out.println("ContentNativeFunction progressValue:" + value);
					
					contentInterface.changeProgressValue(value);
				}else if (cmd.equals("appReady")) {
					System.out.println("ContentNativeFunction appReady"+cmd);
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					
					// The payload joins three fields with "|"; for example, ids "101" and section
					// "A" give "101|A|swf".
					String ncertContentId = contentInterface.getContentIds();
					String sectionId = contentInterface.getSectionType();
					String contentIds =(ncertContentId + "|" + sectionId+"|"+"swf");
					FREContext aneContext = IconceptModel.contentExtensionContext;
					aneContext.dispatchStatusEventAsync("loadContent", contentIds);
				
				}else if (cmd.equals("holderReady")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
				 
					FREContext aneContext = IconceptModel.contentExtensionContext;
					// The payload here is the static SWFHostActivity.swfURI rather than a joined
					// id string.
					aneContext.dispatchStatusEventAsync("loadContent", SWFHostActivity.swfURI);
				}
				else if (cmd.equals("isNcert")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					// Only an int result of exactly 1 maps to "true"; every other value gives
					// "false".
					boolean status = contentInterface.isNcert() == 1;	
					
					try {
						retFREObj = FREObject.newObject(status+"");
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				} else if (cmd.equals("isProgressVisible")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					try {
						contentInterface.showHideSeekbar();
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				} else if (cmd.equals("callNextSection")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					
					// The first field must parse as an int section index, e.g. "3".
					contentInterface.playNextSection(Integer.parseInt(argumentsArray[0]));
				} else if (cmd.equals("showNavigator")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					
					System.out.println("showNavigator : "+argumentsArray[0]);
				} else if (cmd.equals("reachedEndOfSlide")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					
					contentInterface.reachedEndOfSlide();
				}else if (cmd.equals("getRequestToken")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					String token = contentInterface.getRequestToken(argumentsArray[0]);
					try {
						retFREObj = FREObject.newObject(token);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if (cmd.equals("onMovieCLick")) {
					System.out.println(cmd + ":" + arg);
					try {
						contentInterface.showHideSeekbar();
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if (cmd.equals("getSectionType")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					String sectionType = contentInterface.getSectionType();
					try {
						retFREObj = FREObject.newObject(sectionType);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if(cmd.equals("getSlideDetail")){
					// Needs three fields, content id, frame and scene, e.g. "12|40|Scene 1"; the
					// boolean result goes back as "true" or "false".
					int contentId = Integer.parseInt(argumentsArray[0]);
					int currFrame = Integer.parseInt(argumentsArray[1]);
					String currScene = argumentsArray[2];
					
					boolean condition = contentInterface.getSlideDetail(contentId, currFrame, currScene);
					
					 
					try {
						retFREObj = FREObject.newObject(condition+"");
						
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if (cmd.equals("backKeyPressed")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					contentInterface.backKeyPressed();
				}else if (cmd.equals("setOnHold")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					// Receives the raw, unsplit argument string, which may be null.
					contentInterface.setOnHold(arg);
				}else if (cmd.equals("isScriptBasedFile")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					int currSlideIndex =0;
					currSlideIndex =Integer.parseInt(argumentsArray[0]);
					String decision = contentInterface.isScriptBasedFile(currSlideIndex);
					
					try {
						retFREObj = FREObject.newObject(decision);
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}else if (cmd.equals("updateScriptBasedOrCYUBtns")) {
					// Needs five fields. Boolean.parseBoolean is true only for a case-insensitive
					// "true", so "Play|TRUE|yes|false|paused" gives enabled true, visible false
					// and blink false.
					String btn_name = argumentsArray[0];
					boolean btn_enabled = Boolean.parseBoolean(argumentsArray[1]);
					boolean btn_visible = Boolean.parseBoolean(argumentsArray[2]);
					boolean btn_blink = Boolean.parseBoolean(argumentsArray[3]);
					String playPauseState =argumentsArray[4];
					contentInterface.updateScriptBasedOrCYUBtns(btn_name, btn_enabled, btn_visible, btn_blink, playPauseState);
				}else if (cmd.equals("getProductType")) {
					CustomLogger.i(getClass().toString(),cmd + ":" + arg);
					try {
						// Returns the same fixed string whatever arg holds.
						retFREObj = FREObject.newObject("LearnNext");
						System.out.println("getProductType : LearnNext");
						CustomLogger.i("ContentNativeFunction","getProductType : LearnNext");
					} catch (Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}
			}

		}
		return retFREObj;
	}

}
