/*
 * Runs a host activity that hands nearly every lifecycle, input, menu and dialog callback, by
 * reflection, to a wrapper object built from a runtime class it loads at start. onCreate first
 * looks for that class inside this app. Failing that, it checks that the runtime package named by
 * RUNTIME_PACKAGE_ID is installed and loads the class through a DexClassLoader, or later in a
 * service-connection callback. If the package is missing it shows an install-or-exit dialog
 * instead. The loaded class, the wrapper instance and the loaded flag are static, so they are
 * shared by every instance of this activity in the process, and InvokeMethod does nothing until
 * the flag is set. Most overrides call super first, pass super's result to the same-named wrapper
 * method as an extra argument, and return what the wrapper gives back.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.model.IconceptModel;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Date;

public class ContentActivity extends Activity {

	/**
	 * Set by loadCaptiveRuntimeClasses or loadSharedRuntimeDex and null until one of them
	 * succeeds; while null, every getMethod call on it throws a NullPointerException, which the
	 * forwarding overrides catch and pass to CustomLogger.e.
	 */
	private static Class<?> sAndroidActivityWrapperClass;

	/**
	 * Becomes true once the wrapper class is found and is never reset in this class. Because it is
	 * static, it survives activity recreation in the same process, so later onCreate calls skip
	 * the install checks and loadSharedRuntimeDex returns at once.
	 */
	private static boolean sRuntimeClassesLoaded = false;
	/**
	 * Held in a static field so the loader that defined sAndroidActivityWrapperClass stays
	 * reachable for as long as the class is in use.
	 */
	private static DexClassLoader sDloader;
	/**
	 * Receiver of every reflective instance call made by InvokeMethod. Each successful
	 * createActivityWrapper replaces it, so a newly created activity takes over the wrapper slot
	 * from any earlier one.
	 */
	private static Object sAndroidActivityWrapper = null;
	private static final String LOG_TAG = ContentActivity.class.getSimpleName();

	private static final String RESOURCE_CLASS = "air.ContentLoader.R";
	private static final String RESOURCE_TITLE_ADOBE_AIR = "string.title_adobe_air";
	private static final String RESOURCE_BUTTON_INSTALL = "string.button_install";
	private static final String RESOURCE_BUTTON_EXIT = "string.button_exit";
	private static final String RESOURCE_TEXT_RUNTIME_REQUIRED = "string.text_runtime_required";

	/**
	 * Package name used for the install check, the external-storage check, the service bind, the
	 * package context, the notification service and the fallback download URI.
	 */
	private static String RUNTIME_PACKAGE_ID = "com.adobe.air";
	/**
	 * Filled only in onCreate, and only when IconceptModel.context is a ContentPlayerActivity; in
	 * every other case it stays null.
	 */
	public ContentInterface contentInterface = null;

	/**
	 * Passes the method name and JSON argument string on to the static
	 * IconceptModel.contentExtensionContext; when that context is null the call is silently
	 * dropped.
	 */
	public void callFlashFunction(String methodName, String jsonArgs) {
		if (IconceptModel.contentExtensionContext != null) {
			IconceptModel.contentExtensionContext.callFlashFunction(methodName, jsonArgs);
		}
	}

	private void BroadcastIntent(String action, String uri) {
		try {
			Intent intent = Intent.parseUri(uri, 0);
			startActivity(intent.setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			CustomLogger.e("ContentActivity.class", null, e);
		} catch (URISyntaxException e) {
			CustomLogger.e("ContentActivity.class", null, e);
		}
	}
   public boolean dontStop=false;
	/**
	 * Central reflective call used by every forwarding override. It returns null when the runtime
	 * classes are not loaded or when the call throws. Callers that cast the result to Boolean and
	 * assign it to a primitive hit a NullPointerException on unboxing and keep super's value.
	 * Callers that assign it to a View, Dialog or CharSequence end up holding null.
	 */
	private Object InvokeMethod(Method method, Object[] args) {
		// Concatenating the array gives its identity string, such as "[Ljava.lang.Object;@1a2b",
		// and not its contents.
		CustomLogger.i(this.getClass().toString(), method.getName() + "args: " + args);

		Object lretObj = null;

		if (sRuntimeClassesLoaded) {
			try {
				// Every caller in this class passes an array, using new Object[0] for no-argument
				// methods, so the first branch is the one taken. An empty array is accepted for a
				// zero-parameter method.
				if (args != null) {
					lretObj = method.invoke(sAndroidActivityWrapper, args);
				} else {

					lretObj = method.invoke(sAndroidActivityWrapper);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				CustomLogger.e(this.getClass().toString(), null, ex);
			}
		}

		return lretObj;
	}

	/**
	 * Looks up onCreate(Activity, String[]) on the wrapper class and calls it through
	 * InvokeMethod. It must run after createActivityWrapper, because the receiver is
	 * sAndroidActivityWrapper; with a null receiver the instance call throws and InvokeMethod
	 * returns null.
	 */
	private void InvokeWrapperOnCreate() {
		try {

			Method adobeMethod = sAndroidActivityWrapperClass.getMethod("onCreate", new Class[] { Activity.class,
					String[].class });
			// The two flags reach the switch array through toString, so the array handed to the
			// wrapper holds five strings: "", "", "-nodebug", "false" and "true".
			Boolean debugAIRServer = new Boolean(false);
			Boolean runAppStorageOnExternal = new Boolean(true);
			// Switches to start with
			String[] switches = new String[] { "", "",
				"-nodebug", debugAIRServer.toString(), runAppStorageOnExternal.toString()};
			Object[] adobeMethodInvocationArgs = new Object[] { this, switches };
			InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Ends the whole process, not just this activity, by killing its own pid. It is reached only
	 * when the service callback finds that the runtime classes still failed to load.
	 */
	private static void KillSelf()
	{
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Calls the static factory CreateAndroidActivityWrapper (invoked with a null receiver) and
	 * stores the result statically. For a captive runtime it uses the (Activity, Boolean)
	 * overload, with true boxed. Otherwise it uses the (Activity) overload. Any failure, including
	 * a null class, is logged and leaves the previous wrapper in place.
	 */
	private void createActivityWrapper(boolean isCaptiveRuntime) {
		try {

			if (!isCaptiveRuntime) {
				Method m = sAndroidActivityWrapperClass.getMethod("CreateAndroidActivityWrapper", new Class[] { Activity.class });

				Object[] methodInvocationArg = new Object[] { this };

				sAndroidActivityWrapper = m.invoke(null, methodInvocationArg);

			} else {
				Method m = sAndroidActivityWrapperClass.getMethod("CreateAndroidActivityWrapper", new Class[] { Activity.class, Boolean.class });
				Object[] methodInvocationArg = new Object[] { this, isCaptiveRuntime };
				sAndroidActivityWrapper = m.invoke(null, methodInvocationArg);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Returns true only if getPackageInfo finds the runtime package. A missing package throws
	 * NameNotFoundException, which is logged and yields false. GET_GIDS only widens what the
	 * lookup returns and does not change the test.
	 */
	private boolean isRuntimeInstalled() {
		PackageManager mPackageManager = getPackageManager();
		boolean isRuntimeInstalled = false;

		try {
			mPackageManager.getPackageInfo(RUNTIME_PACKAGE_ID, PackageManager.GET_GIDS);
			isRuntimeInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			CustomLogger.e(this.getClass().toString(), null, e);
		}
		return isRuntimeInstalled;
	}

	/**
	 * Reached from onCreate only after isRuntimeInstalled has returned false; the result picks
	 * which dialog text is shown. It uses GET_UNINSTALLED_PACKAGES so the lookup can return
	 * ApplicationInfo even then.
	 */
	private boolean isRuntimeOnExternalStorage() {

		PackageManager mPackageManager = getPackageManager();
		try {
			ApplicationInfo appInfo = mPackageManager.getApplicationInfo(RUNTIME_PACKAGE_ID, PackageManager.GET_UNINSTALLED_PACKAGES);
			// The masked comparison tests a single bit. With FLAG_EXTERNAL_STORAGE set in flags,
			// the mask equals the flag and the method returns true; with it clear, the mask is 0
			// and control falls through to false.
			int flags = appInfo.flags;

			// Check whether the application is installed on external storage
			if ((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			CustomLogger.e(this.getClass().toString(), null, e);
		}

		return false;
	}

	/**
	 * Binds to the runtime package's service by explicit component and defers wrapper setup to the
	 * connection callback, which runs on the main thread. The boolean returned by bindService is
	 * not checked; if no connection arrives, the wrapper is never created and the later forwarding
	 * calls only log.
	 */
	private void launchAIRService() {
		try {
			Intent AIRServiceIntent = new Intent("com.adobe.air.AIRServiceAction");
			AIRServiceIntent.setClassName(RUNTIME_PACKAGE_ID, "com.adobe.air.AIRService");

			final ServiceConnection conn = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder service) {
					// Here this is the ServiceConnection itself, the same object as conn, so the
					// binding is dropped as soon as it connects, before any class loading starts.
					unbindService(this);
					loadSharedRuntimeDex();
					createActivityWrapper(false);
					// createActivityWrapper(false) has already run whether or not loading
					// succeeded, so the flag decides between calling the wrapper's onCreate and
					// killing the process.
					if(sRuntimeClassesLoaded)
            InvokeWrapperOnCreate();
          else
             KillSelf();
				}

				// Left empty because the connection is unbound in onServiceConnected, so no later
				// disconnect is handled.
				public void onServiceDisconnected(ComponentName className) {
				}
			};

			bindService(AIRServiceIntent, conn, Context.BIND_AUTO_CREATE);

		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	private void launchMarketPlaceForAIR() {
		try {
			Bundle metaData = getPackageManager()
					.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			String airDownloadURL = null;

			if (metaData != null) {
				airDownloadURL = (String) metaData.get("airDownloadURL");
			}
			if (airDownloadURL == null) {
				airDownloadURL = "market://details?id=" + RUNTIME_PACKAGE_ID;
			}
			// BroadcastIntent already catches its own two exceptions; this outer catch swallows
			// anything else without logging it.
			try {
				BroadcastIntent(Intent.ACTION_VIEW, airDownloadURL);
			} catch (Exception ex) {
			}

		} catch (PackageManager.NameNotFoundException e) {
			CustomLogger.e(this.getClass().toString(), null, e);
		}
	}

	/**
	 * Uses Class.forName with this app's own loader, so it succeeds only when the wrapper class is
	 * packaged inside the app. A true result is what onCreate treats as the captive case.
	 * Class.forName throws rather than returning null, so a missing class goes through the catch
	 * and yields false.
	 */
	private boolean loadCaptiveRuntimeClasses() {
		boolean classesLoaded = false;
		try {
			sAndroidActivityWrapperClass = Class.forName("com.adobe.air.AndroidActivityWrapper");
			if (sAndroidActivityWrapperClass != null) {
				classesLoaded = true;
				sRuntimeClassesLoaded = true;
			}
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return classesLoaded;
	}

	private void loadSharedRuntimeDex() {
		try {
			// The static flag makes repeat calls cheap: once the class is loaded, a later onCreate
			// or service callback does not build a second loader.
			if(sRuntimeClassesLoaded)
        return;
			// CONTEXT_INCLUDE_CODE makes the package context's class loader able to load the
			// runtime package's code. CONTEXT_IGNORE_SECURITY lets the context be created without
			// the usual restrictions on loading code from another package.
			Context airRuntimeContext = createPackageContext(RUNTIME_PACKAGE_ID, CONTEXT_IGNORE_SECURITY
					| CONTEXT_INCLUDE_CODE);
			// The runtime package's class loader is the parent and getFilesDir() is the
			// optimized-output directory. Under standard parent-first delegation, the wrapper
			// class is looked up in the runtime package's code before this loader's own path.
			sDloader = new DexClassLoader(RUNTIME_PACKAGE_ID, getFilesDir().getAbsolutePath(), null,
					airRuntimeContext.getClassLoader());

			 sAndroidActivityWrapperClass = sDloader
					.loadClass("com.adobe.air.AndroidActivityWrapper");

			if (sAndroidActivityWrapperClass != null) {
				 sRuntimeClassesLoaded = true;
			}

		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Starts a service in the runtime package by explicit class name. It has no exception
	 * handling, so a failure in startService leaves onCreate by an exception. onCreate reaches it
	 * on every path that does not show the install dialog.
	 */
	private void registerForNotifications() {
		final Intent registrationIntent = new Intent("com.adobe.air.AndroidGcmRegistrationService");
		registrationIntent.setClassName(RUNTIME_PACKAGE_ID, "com.adobe.air.AndroidGcmRegistrationService");
		startService(registrationIntent);
	}

	/**
	 * Builds the install-or-exit dialog. The positive button only opens the download URI and
	 * leaves this activity running. The negative button and a cancel both start
	 * ContentSectionActivity and finish this one. Because onCreate returns right after showing it,
	 * no wrapper exists while the dialog is up.
	 */
	private void showDialog(String title, String message, String installText, String exitText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(installText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				launchMarketPlaceForAIR();
			}
		});

		builder.setNegativeButton(exitText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent(getApplicationContext(), ContentSectionActivity.class);
				startActivity(i);
				// Inside the listener, this is the anonymous listener, so the logged name is the
				// listener's class and not the activity's.
				CustomLogger.i(this.getClass().toString(), "Start ContentSectionActivity")
;
				finish();
			}
		});
		// Cancelling, for example with the back key, takes the same path as the Exit button, so
		// leaving the dialog never leaves this activity open with no wrapper.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Intent i = new Intent(getApplicationContext(), ContentSectionActivity.class);
        startActivity(i);
        CustomLogger.i(this.getClass().toString(), "Start ContentSectionActivity")
;
        finish();
      }
		});
		
		builder.show();
	}

	/**
	 * super's result is discarded and the wrapper always receives false as its second argument, so
	 * the wrapper's answer alone is returned. If the wrapper is unavailable, unboxing the null
	 * result throws, the exception is logged, and false is returned.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		super.dispatchGenericMotionEvent(ev);
		boolean retVal = false;
		try {
			Method adobeMethod = sAndroidActivityWrapperClass.getMethod("dispatchGenericMotionEvent", new Class[] {
					MotionEvent.class, boolean.class });
			Object[] adobeMethodInvocationArgs = new Object[] { ev, false };
			retVal = (Boolean) InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return retVal;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// super.dispatchKeyEvent routes the event to this class's onKeyDown and onKeyUp overrides,
		// so the BACK and SOFT_LEFT handling there runs before the wrapper's own dispatchKeyEvent
		// is called.
		super.dispatchKeyEvent(ev);
		boolean retVal = false;
		try {
			Method adobeMethod = sAndroidActivityWrapperClass.getMethod("dispatchKeyEvent", new Class[] { KeyEvent.class,
					boolean.class });
			Object[] adobeMethodInvocationArgs = new Object[] { ev, false };
			retVal = (Boolean) InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
		} catch (Exception ex) {
			ex.printStackTrace();
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return retVal;
	}

	/**
	 * Differs from showRuntimeOnExternalStorageDialog only in the message text; both use the same
	 * title and button labels through showDialog.
	 */
	private void showRuntimeNotInstalledDialog() {

		String message = "This application requires Adobe AIR. To continue, install Adobe AIR on this device.";
		String title = "Adobe AIR";
		String installText = "Install";
		String exitText = "Exit";

		showDialog(title, message, installText, exitText);
	}

	private void showRuntimeOnExternalStorageDialog() {
		String message = "This application requires Adobe AIR. To continue, either install Adobe AIR on this device or exit this application and mount the SD card containing Adobe AIR before re-launching.";
		String title = "Adobe AIR";
		String installText = "Install";
		String exitText = "Exit";

		showDialog(title, message, installText, exitText);
	}

	/**
	 * Shows the forwarding pattern used by the void overrides: super first, then a fresh getMethod
	 * lookup on every call. An unloaded class gives a NullPointerException and a missing method
	 * gives NoSuchMethodException, and both are only logged.
	 */
	@Override
	public void finishActivityFromChild(Activity child, int requestCode) {
		super.finishActivityFromChild(child, requestCode);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("finishActivityFromChild", new Class[] {
					Activity.class, int.class });
			InvokeMethod(method, new Object[] { child, requestCode });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}

	}

	@Override
	public void finishFromChild(Activity child) {
		super.finishFromChild(child);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("finishFromChild", new Class[] { Activity.class });
			InvokeMethod(method, new Object[] { child });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Does not call super and forwards only when the classes are loaded, so result delivery
	 * depends entirely on the wrapper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (sRuntimeClassesLoaded) {
				Method adobeMethod = sAndroidActivityWrapperClass.getMethod("onActivityResult", new Class[] { int.class,
						int.class, Intent.class });
				Object[] adobeMethodInvocationArgs = new Object[] { requestCode, resultCode, data };
				InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
			}
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onApplyThemeResource", new Class[] { Resources.Theme.class,
					int.class, boolean.class });
			InvokeMethod(method, new Object[] { theme, resid, first });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * The soft-input mode is forced to always-hidden after forwarding, and this happens even if
	 * the wrapper call failed.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onAttachedToWindow", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * super is not called. The wrapper is told first, then the activity finishes whatever the
	 * wrapper did, so the wrapper cannot keep the activity open from here.
	 */
	@Override
	public void onBackPressed() {

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onBackPressed", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		finish();
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		super.onChildTitleChanged(childActivity, title);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onChildTitleChanged", new Class[] { Activity.class,
					CharSequence.class });
			InvokeMethod(method, new Object[] { childActivity, title });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Forwards configuration changes that the manifest routes to the activity instead of
	 * recreating it; super runs first as the framework requires.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onConfigurationChanged", new Class[] { Configuration.class });
			InvokeMethod(method, new Object[] { newConfig });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onContentChanged", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Boolean-forwarding pattern: super's result is boxed and passed last, and the wrapper's
	 * return replaces it. For example, if super returns false and the wrapper returns true, the
	 * result is true. If the wrapper is unavailable, the unboxing of null throws and false from
	 * super is kept.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = super.onContextItemSelected(item);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onContextItemSelected", new Class[] { MenuItem.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { item, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onContextMenuClosed", new Class[] { Menu.class });
			InvokeMethod(method, new Object[] { menu });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Chooses the startup path. Captive: the class is found in the app, the install checks are
	 * skipped, and createActivityWrapper(true) is followed by the wrapper's onCreate. Installed
	 * package: the class is loaded from the package and the same two steps run with false. Class
	 * still not loaded: setup moves to the service callback. Package missing: a dialog is shown
	 * and the method returns before registerForNotifications.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Only a ContentPlayerActivity held in IconceptModel.context supplies contentInterface,
		 // through its ci field; any other context leaves the field null.
		 if(IconceptModel.context!=null&&IconceptModel.context instanceof ContentPlayerActivity){
		 
     ContentPlayerActivity cpa = (ContentPlayerActivity)IconceptModel.context;
     contentInterface = cpa.ci;
     System.out.println("contentActivity1");
		 }
    // Logs the current time in milliseconds since the epoch under the tag "StartupTime1".
    long l = new Date().getTime();
    Log.i("StartupTime1", ":"+l);
    boolean isCaptiveRuntime = loadCaptiveRuntimeClasses();
		if (isCaptiveRuntime == false) {
			// Short-circuit evaluation: when an earlier instance in this process already loaded
			// the classes, isRuntimeInstalled is not called and no dialog can appear.
			if ((!sRuntimeClassesLoaded) && (!isRuntimeInstalled())) {

				if (isRuntimeOnExternalStorage()) {
					showRuntimeOnExternalStorageDialog();
					return;
				} else {
					showRuntimeNotInstalledDialog();
					return;
				}
			}

			loadSharedRuntimeDex();
		}

		// Reached directly in the captive case, or after loadSharedRuntimeDex in the installed
		// case; the static flag reflects whichever loader succeeded.
		if (sRuntimeClassesLoaded) {

			createActivityWrapper(isCaptiveRuntime);

			InvokeWrapperOnCreate();

		} else {
			// On this path the wrapper's onCreate runs later, asynchronously. Until then the
			// flag-guarded onResume, onPause and onRestart skip forwarding, while unguarded
			// forwarders try getMethod on a class that may be null and log the result.
			launchAIRService();
		}

		// Runs on both branches, so on the service path the notification service is started before
		// the wrapper exists.
		registerForNotifications();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateContextMenu", new Class[] { ContextMenu.class,
					View.class, ContextMenu.ContextMenuInfo.class });
			InvokeMethod(method, new Object[] { menu, v, menuInfo });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Object-forwarding pattern. When the class was never loaded, getMethod throws first and
	 * super's description survives. When the class is loaded but InvokeMethod returns null, null
	 * is cast without error and null is returned.
	 */
	@Override
	public CharSequence onCreateDescription() {
		CharSequence resultDesc = super.onCreateDescription();

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateDescription", new Class[] { CharSequence.class });
			Object resultObj = InvokeMethod(method, new Object[] { resultDesc });

			resultDesc = (CharSequence) resultObj;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return resultDesc;
	}

	/**
	 * Integer.TYPE is the same Class as int.class, so this looks up onCreateDialog(int, Dialog) on
	 * the wrapper. super's dialog is passed last, and the wrapper's result, null included, is what
	 * the framework receives.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog resultDialog = super.onCreateDialog(id);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateDialog",
					new Class[] { Integer.TYPE, Dialog.class });
			Object resultObj = InvokeMethod(method, new Object[] { id, resultDialog });

			resultDialog = (Dialog) resultObj;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return resultDialog;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog resultDialog = super.onCreateDialog(id, args);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateDialog", new Class[] { Integer.TYPE,
					Bundle.class, Dialog.class });
			Object resultObj = InvokeMethod(method, new Object[] { id, args, resultDialog });

			resultDialog = (Dialog) resultObj;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return resultDialog;
	}

	/**
	 * Whether the options menu is shown follows the wrapper's return once it is loaded; before
	 * that, super's value stands because the unboxing of null fails.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateOptionsMenu", new Class[] { Menu.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { menu, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		boolean ret = super.onCreatePanelMenu(featureId, menu);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreatePanelMenu", new Class[] { Integer.TYPE,
					Menu.class, boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { featureId, menu, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	/**
	 * Same object pattern as onCreateDescription: super's panel view is offered to the wrapper,
	 * and whatever view it returns replaces it.
	 */
	@Override
	public View onCreatePanelView(int featureId) {
		View ret = super.onCreatePanelView(featureId);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreatePanelView",
					new Class[] { Integer.TYPE, View.class });
			Object objRet = InvokeMethod(method, new Object[] { featureId, ret });
			ret = (View) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	/**
	 * The wrapper receives the bitmap and canvas the framework supplied together with super's
	 * answer, and its boolean decides whether a thumbnail is reported as drawn.
	 */
	@Override
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
		boolean ret = super.onCreateThumbnail(outBitmap, canvas);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateThumbnail", new Class[] { Bitmap.class,
					Canvas.class, boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { outBitmap, canvas, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}

		return ret;
	}

	/**
	 * Called during layout inflation for each view tag. super's view, often null, goes in as the
	 * fourth argument, and the wrapper's return is used as the created view.
	 */
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View resultView = super.onCreateView(name, context, attrs);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onCreateView", new Class[] { String.class,
					Context.class, AttributeSet.class, View.class });
			Object objRet = InvokeMethod(method, new Object[] { name, context, attrs, resultView });

			resultView = (View) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return resultView;
	}

	/**
	 * super runs before the wrapper is told. The static wrapper reference remains set afterwards
	 * until a later onCreate replaces it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onDestroy", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Forwarded after super, in the same order as onAttachedToWindow; unlike that method, no
	 * window setting is changed here.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onDetachedFromWindow", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Three branches. SOFT_LEFT finishes the activity and returns true without telling the
	 * wrapper. BACK finishes it, calls the wrapper's finish() and returns true. Any other key goes
	 * to super and then to the wrapper's onKeyDown. For KEYCODE_VOLUME_UP, for example, the
	 * wrapper's boolean is returned, or super's if the wrapper is unavailable.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
			super.finish();
			CustomLogger.i(this.getClass().toString(), "Exercise ClickeD")
;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity is finished before the wrapper's finish() is invoked, so the activity
			// closes even if the reflective call fails.
			super.finish();
			try {
				Method method = sAndroidActivityWrapperClass.getMethod("finish", new Class[] {});
				InvokeMethod(method, new Object[0]);
			} catch (Exception ex) {
				CustomLogger.e(this.getClass().toString(), null, ex);
			}

		} else {
			ret = super.onKeyDown(keyCode, event);
			try {
				Method method = sAndroidActivityWrapperClass.getMethod("onKeyDown", new Class[] { int.class,
						KeyEvent.class, boolean.class });
				Object objRet = InvokeMethod(method, new Object[] { keyCode, event, new Boolean(ret) });
				ret = (Boolean) objRet;
			} catch (Exception ex) {
				CustomLogger.e(this.getClass().toString(), null, ex);
			}
		}
		return ret;
	}

	/**
	 * Long presses follow the boolean pattern; onKeyDown does not divert BACK here, so a long BACK
	 * press also reaches the wrapper.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyLongPress(keyCode, event);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onKeyLongPress", new Class[] { int.class,
					KeyEvent.class, boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { keyCode, event, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		boolean ret = super.onKeyMultiple(keyCode, repeatCount, event);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onKeyMultiple", new Class[] { int.class, int.class,
					KeyEvent.class, boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { keyCode, repeatCount, event, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = super.onKeyUp(keyCode, event);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onKeyUp", new Class[] { int.class, KeyEvent.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { keyCode, event, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	/**
	 * No super call; the wrapper alone handles the low-memory notice.
	 */
	@Override
	public void onLowMemory() {
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onLowMemory", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = super.onMenuItemSelected(featureId, item);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onMenuItemSelected", new Class[] { int.class,
					MenuItem.class, boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { featureId, item, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean ret = super.onMenuOpened(featureId, menu);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onMenuOpened", new Class[] { int.class, Menu.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { featureId, menu, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	/**
	 * super stores nothing here; the new intent reaches the wrapper only through this call, and
	 * before loading it is just logged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onNewIntent", new Class[] { Intent.class });
			InvokeMethod(method, new Object[] { intent });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = super.onOptionsItemSelected(item);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onOptionsItemSelected", new Class[] { MenuItem.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { item, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onOptionsMenuClosed", new Class[] { Menu.class });
			InvokeMethod(method, new Object[] { menu });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPanelClosed", new Class[] { Integer.TYPE, Menu.class });
			InvokeMethod(method, new Object[] { featureId, menu });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Guarded by the flag, unlike most forwarders, so before loading nothing is forwarded and
	 * nothing is logged. The same applies to onRestart and onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (sRuntimeClassesLoaded) {
				Method adobeMethod = sAndroidActivityWrapperClass.getMethod("onPause", new Class[] {});
				Object[] adobeMethodInvocationArgs = new Object[0];
				InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
			}
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Runs after onCreate, so on the captive and installed paths the wrapper already exists. On
	 * the service path it usually does not yet, and the call is only logged.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPostCreate", new Class[] { Bundle.class });
			InvokeMethod(method, new Object[] { savedInstanceState });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPostResume", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPrepareDialog", new Class[] { int.class, Dialog.class });
			InvokeMethod(method, new Object[] { id, dialog });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPrepareDialog", new Class[] { int.class,
					Dialog.class, Bundle.class });
			InvokeMethod(method, new Object[] { id, dialog, args });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPrepareOptionsMenu", new Class[] { Menu.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { menu, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		boolean ret = super.onPreparePanel(featureId, view, menu);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onPreparePanel", new Class[] { int.class, View.class,
					Menu.class, boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { featureId, view, menu, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		try {
			if (sRuntimeClassesLoaded) {
				Method adobeMethod = sAndroidActivityWrapperClass.getMethod("onRestart", new Class[] {});
				Object[] adobeMethodInvocationArgs = new Object[0];
				InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
			}
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Forwards the same saved Bundle that super has just restored from, so the wrapper can read
	 * back what it wrote in onSaveInstanceState.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onRestoreInstanceState", new Class[] { Bundle.class });
			InvokeMethod(method, new Object[] { savedInstanceState });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			if (sRuntimeClassesLoaded) {
				Method adobeMethod = sAndroidActivityWrapperClass.getMethod("onResume", new Class[] {});
				Object[] adobeMethodInvocationArgs = new Object[0];
				InvokeMethod(adobeMethod, adobeMethodInvocationArgs);
			}
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Returns the wrapper's object with no cast. null from a failed or unloaded call replaces
	 * super's value, unless getMethod threw first.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Object ret = super.onRetainNonConfigurationInstance();
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onRetainNonConfigurationInstance",
					new Class[] { Object.class });
			Object objRet = InvokeMethod(method, new Object[] { ret });
			ret = objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	/**
	 * The wrapper writes into the same outState after super has filled it, so its keys sit
	 * alongside the framework's saved view state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onSaveInstanceState", new Class[] { Bundle.class });
			InvokeMethod(method, new Object[] { outState });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}

	}

	/**
	 * Boolean.TYPE selects onSearchRequested(boolean). The primitive ret is autoboxed into the
	 * argument array, and the wrapper's answer replaces it.
	 */
	@Override
	public boolean onSearchRequested() {
		boolean ret = super.onSearchRequested();
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onSearchRequested", new Class[] { Boolean.TYPE });
			Object objRet = InvokeMethod(method, new Object[] { ret });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}

		return ret;
	}

	/**
	 * Only super runs; this is the one lifecycle step the wrapper is not told about.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Unguarded, unlike onPause: with the class unloaded, getMethod throws and the exception is
	 * logged.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onStop", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onTitleChanged",
					new Class[] { CharSequence.class, int.class });
			InvokeMethod(method, new Object[] { title, color });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Touch events that no view consumed arrive here; the wrapper's boolean decides whether they
	 * count as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onTouchEvent", new Class[] { MotionEvent.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { event, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}

		return ret;

	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean ret = super.onTrackballEvent(event);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onTrackballEvent", new Class[] { MotionEvent.class,
					boolean.class });
			Object objRet = InvokeMethod(method, new Object[] { event, new Boolean(ret) });
			ret = (Boolean) objRet;
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		return ret;
	}

	/**
	 * Called for each key, touch or trackball event before it is dispatched, so this lookup and
	 * invoke run on every user input.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onUserInteraction", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onUserLeaveHint", new Class[] {});
			InvokeMethod(method, new Object[0]);
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Can fire while the window is set up during onCreate, before the wrapper exists, in which
	 * case the call is only logged.
	 */
	@Override
	public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onWindowAttributesChanged",
					new Class[] { WindowManager.LayoutParams.class });
			InvokeMethod(method, new Object[] { params });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
	}

	/**
	 * Runs on both focus gain and focus loss. After forwarding, it asks the input method manager
	 * to hide the soft keyboard for the decor view's window.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		try {
			Method method = sAndroidActivityWrapperClass.getMethod("onWindowFocusChanged", new Class[] { Boolean.TYPE });
			InvokeMethod(method, new Object[] { hasFocus });
		} catch (Exception ex) {
			CustomLogger.e(this.getClass().toString(), null, ex);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive() with no argument reports whether any view in the current window is active for
		// input; the hide is attempted only then.
		if(imm.isActive()){
			// The result, true when the keyboard was hidden by this call, is logged as "hidden:"
			// followed by the boolean.
			boolean test = imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 1);
			CustomLogger.i(this.getClass().toString(), "hidden:"+test);
		}
	}
}
