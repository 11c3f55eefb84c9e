/*
 * Runs an app on an external runtime by loading the runtime's activity-wrapper class and passing
 * nearly every Activity callback to it through reflection. onCreate first looks for the class on
 * this app's own class path, then in the installed runtime package through a package context and a
 * DexClassLoader. If neither works, it shows a dialog offering an install, and it also binds the
 * runtime's service to retry the load once connected. Static fields hold the loaded class, the
 * wrapper instance and the loaded flag, so every instance in the process shares them. Each
 * forwarding override calls the superclass first, then looks up the same-named wrapper method,
 * often passing the superclass result as an extra argument and returning the wrapper's answer
 * instead. Key handling, soft-keyboard hiding and a bridge to IconceptModel's content extension
 * sit on top of this forwarding.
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
import android.content.pm.ActivityInfo;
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

public class SWFHolderActivity extends Activity
{
  private static final String LOG_TAG = "SWFHolderActivity";
  
  private static final String RESOURCE_CLASS                   = "air.ContentLoader.R";
  private static final String RESOURCE_TITLE_ADOBE_AIR         = "string.title_adobe_air";
  private static final String RESOURCE_TEXT_RUNTIME_REQUIRED   = "string.text_runtime_required";
  private static final String RESOURCE_BUTTON_INSTALL          = "string.button_install";
  private static final String RESOURCE_BUTTON_EXIT             = "string.button_exit";

  /**
   * Class loader built over the runtime package's code; it is static, so the class it loaded stays
   * usable by later instances in the same process.
   */
  private static DexClassLoader sDloader;
  /**
   * Wrapper class that every forwarding override searches by method name. It stays null until a
   * loader succeeds, and until then getMethod throws NullPointerException, which the overrides'
   * catch blocks absorb.
   */
  private static Class<?> sAndroidActivityWrapperClass;
  
  /**
   * Instance returned by the wrapper class's static CreateAndroidActivityWrapper factory; every
   * reflective call in InvokeMethod targets it.
   */
  private static Object  sAndroidActivityWrapper  = null;
  
  /**
   * Set true only after a loader obtains the wrapper class and never reset, so once true, later
   * onCreate calls in the process skip loading from the runtime package.
   */
  private static boolean sRuntimeClassesLoaded = false;
  /**
   * Package name of the external runtime, used by the install check, the storage check, the
   * package context, the service component and the store fallback address.
   */
  private static String RUNTIME_PACKAGE_ID = "com.adobe.air";
  
  /**
   * Filled in onCreate from ContentPlayerActivity's ci field when IconceptModel.context is that
   * activity; otherwise it stays null.
   */
  public ContentInterface contentInterface = null;
  
       public boolean dontStop=false;
     /*for calling flash functions*/
       public void callFlashFunction(String functionName,String data){
  		 if(IconceptModel.contentExtensionContext!=null){
  			 IconceptModel.contentExtensionContext.callFlashFunction(functionName, data);
  		 }
  	 }

       
  /**
   * Builds an Intent from a URI string, replaces its action and starts it as an activity in a new
   * task. Only ActivityNotFoundException and URISyntaxException are caught and logged; any other
   * exception reaches the caller.
   */
  private void BroadcastIntent(String intentAction,String intentUri)
  {
    try
    {
      Intent broadcastIntent;
      
      // With flags 0, a string without the intent scheme is taken as the Intent's data URI, so a
      // store or web address yields a plain Intent pointing at it.
      broadcastIntent = Intent.parseUri(intentUri,0);
      broadcastIntent.setAction(intentAction);
      broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(broadcastIntent);
    }
    catch (ActivityNotFoundException e)
    {
      CustomLogger.e("SWFHolderActivity", "Activity not found", e);
    }
    catch (URISyntaxException e)
    {
      CustomLogger.e("SWFHolderActivity", "URISyntaxException", e);
    }
  }
  
  /**
   * Central reflective dispatch. It returns null without calling anything until
   * sRuntimeClassesLoaded is true, and it also returns null when invoke throws, after printing and
   * logging the error. Callers that unbox the result as Boolean then throw inside their own try,
   * which leaves their superclass result in place.
   */
  private Object  InvokeMethod(Method methodToBeInvoked, Object[] args)
  {
    Object objectReturned = null;
    // Concatenating the array prints its identity string, not its elements.
    CustomLogger.i("SWFHolderActivity", methodToBeInvoked.getName() + "args: " + args);
    if (sRuntimeClassesLoaded == true)
    {
      try
      {
        // A null args array selects the no-argument invoke; every caller here passes a non-null
        // array, and zero-argument methods get new Object[0].
        if (args != null)
        {
          objectReturned = methodToBeInvoked.invoke(sAndroidActivityWrapper, args);
        }
        else
        {
          objectReturned = methodToBeInvoked.invoke(sAndroidActivityWrapper);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        CustomLogger.e("SWFHolderActivity", "in InvokeMethod", e);
      }
    }
    return objectReturned;
  }
  
  /**
   * Looks up onCreate(Activity, String[]) on the wrapper class and calls it with this activity and
   * a fixed five-entry option array. It must run after createActivityWrapper, because InvokeMethod
   * targets sAndroidActivityWrapper; both onCreate and the service callback keep that order.
   */
  private void  InvokeWrapperOnCreate()
  {
    try
    {
      Method methodOnCreate = null;
      methodOnCreate = sAndroidActivityWrapperClass.getMethod("onCreate",new Class[] {Activity.class, (new String [0]).getClass()});
      // In order, the vector holds two empty strings, "-nodebug", "false" and "true"; the wrapper
      // receives it as a positional array, so the order of these assignments is what it sees.
      String [] optionsVector = new String[5];
      Boolean b = new Boolean(false);
      Boolean applytheme = new Boolean(true);
      optionsVector[0] = "";
      optionsVector[1] = "";
      optionsVector[2] = "-nodebug";
      optionsVector[3] = b.toString();
      optionsVector[4] = applytheme.toString();
      Object[] objParamArray = new Object[2];
      objParamArray[0] = this;
      objParamArray[1] = optionsVector;
      InvokeMethod(methodOnCreate, objParamArray);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      CustomLogger.e("SWFHolderActivity", "InvokeWrapperOnCreate", e);
    }
  }
  /**
   * Ends the whole process at once rather than finishing the activity; the service callback uses
   * it when the wrapper class still could not be loaded after connecting.
   */
  private static void KillSelf()
  {
    android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  /**
   * Calls the static factory CreateAndroidActivityWrapper(Activity), which is why the invoke
   * target is null, and stores the result in the static wrapper field. If the call fails, the
   * error is logged and the field keeps its previous value, which is null on the first launch in a
   * process.
   */
  private void  createActivityWrapper(boolean packaged)
  { 	
    try
    {
    	Method me1 = null;
    	me1 = sAndroidActivityWrapperClass.getMethod("CreateAndroidActivityWrapper",new Class[] {Activity.class});
    	Object[] args1 = new Object[1];
    	args1[0] = this;
    	sAndroidActivityWrapper = me1.invoke(null, args1);
    
		} 
	    catch (Exception e) 	{ 
	    	CustomLogger.e("SWFHolderActivity", "createActivityWrapper", e);
	    	e.printStackTrace(); 
	    }
    }
  /**
   * Reports whether the package manager knows RUNTIME_PACKAGE_ID. The answer starts as true, and
   * only a NameNotFoundException turns it to false.
   */
  private boolean  isRuntimeInstalled()
  {
    boolean isInstalled = true;
    PackageManager packageManager = null;
    packageManager = this.getPackageManager();
    try
    {
      packageManager.getPackageInfo(RUNTIME_PACKAGE_ID, 256);
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      isInstalled = false;
      CustomLogger.e("SWFHolderActivity", "isRuntimeInstalled", exception);
    }
    return isInstalled;
  }
  
  /**
   * Looks up the runtime's ApplicationInfo with GET_UNINSTALLED_PACKAGES and reports true only
   * when FLAG_EXTERNAL_STORAGE is set; a package that cannot be found yields false.
   */
  private boolean  isRuntimeOnExternalStorage()
  {
    boolean isOnExternalStorage = false;
    PackageManager packageMngr = null;
    packageMngr = this.getPackageManager();
    try
    {
      ApplicationInfo runtimeAppInfo = packageMngr.getApplicationInfo(RUNTIME_PACKAGE_ID, PackageManager.GET_UNINSTALLED_PACKAGES);
      // Masking and then comparing with the same constant is true exactly when that one bit is
      // set, whatever other flag bits are present.
      if ((runtimeAppInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
      {
        isOnExternalStorage = true;
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      isOnExternalStorage = false;
      CustomLogger.e("SWFHolderActivity", "isRuntimeOnExternalStorage", e);
    }
    return isOnExternalStorage;
  }
  
  /**
   * Binds to the runtime's service by explicit component with BIND_AUTO_CREATE, so the system
   * creates the service in the runtime package. The retry of loading, wrapper creation and wrapper
   * onCreate happens only in onServiceConnected. Bind errors are logged, and if the connection
   * never arrives, nothing further happens.
   */
  private void launchAIRService()
  {
    try
    {
      Intent AIRServiceIntent = new Intent("com.adobe.air.AIRServiceAction");
      AIRServiceIntent.setClassName(RUNTIME_PACKAGE_ID, "com.adobe.air.AIRService");
      ServiceConnection airServiceConnection = new ServiceConnection()
      {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
          // The binder is never used; the connection only marks the point at which the retry runs,
          // so it is released straight away.
          unbindService(this);
          loadSharedRuntimeDex();
          createActivityWrapper(false);
          // Reads the flag that loadSharedRuntimeDex may have just set; if it is still false, the
          // process is killed rather than left running without a wrapper.
          if (sRuntimeClassesLoaded == true)
          {
            InvokeWrapperOnCreate();
          }
          else
          {
            KillSelf();
          }
        }
        
        public void onServiceDisconnected(ComponentName name) {}
      };
      bindService(AIRServiceIntent, airServiceConnection, Context.BIND_AUTO_CREATE);
    }
    catch (Exception e)
    {
      CustomLogger.e("SWFHolderActivity", "launchAIRService", e);
    }
  }
  
  /**
   * Takes the install address from this activity's manifest meta-data key airDownloadURL, falling
   * back to a store details URI built from RUNTIME_PACKAGE_ID, and opens it with the VIEW action
   * through BroadcastIntent.
   */
  private void launchMarketPlaceForAIR()
  {
    String airDownloadUrl = null;
    try
    {
      PackageManager packageManager = this.getPackageManager();
      ComponentName componentName = this.getComponentName();
      ActivityInfo activityInfo = null;
      activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
      Bundle metaData = activityInfo.metaData;
      if (metaData != null)
      {
        airDownloadUrl = (String)metaData.get("airDownloadURL");
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      CustomLogger.e("SWFHolderActivity", "launchMarketPlaceForAIR", e);
    }
    // Reached both when the key is absent and when the activity lookup failed.
    if (airDownloadUrl == null)
    {
      airDownloadUrl = "market://details?id=" + RUNTIME_PACKAGE_ID;
    }
    BroadcastIntent("android.intent.action.VIEW", airDownloadUrl);
  }
  
  /**
   * Tries to load the wrapper class through this app's own class loader. Class.forName throws
   * rather than returning null, so any failure goes to the catch and leaves the flag unchanged.
   * classesLoaded is never reassigned, so the method returns true in every case; only the flag
   * shows whether loading worked.
   */
  private boolean  loadCaptiveRuntimeClasses()
  {
    boolean classesLoaded = true;
    try
    {
      sAndroidActivityWrapperClass = Class.forName("com.adobe.air.AndroidActivityWrapper");
      if (sAndroidActivityWrapperClass != null)
      {
        sRuntimeClassesLoaded = true;
      }
    }
    catch (Exception e)
    {
      CustomLogger.e("SWFHolderActivity", "loadCaptiveRuntimeClasses", e);
    }
    return classesLoaded;
  }
  
  
  /**
   * Loads the wrapper class from the installed runtime package. A package context created with
   * CONTEXT_INCLUDE_CODE supplies that package's class loader as the parent, and the
   * DexClassLoader resolves the class through it, using this app's files directory as its output
   * directory. It is skipped when the flag is already true, and any failure is logged and leaves
   * the flag false.
   */
  private void loadSharedRuntimeDex()
  {
    try
    {
      if (!sRuntimeClassesLoaded)
      {
        // CONTEXT_IGNORE_SECURITY lets the other package's code be loaded into this process even
        // though it is a separate application.
        Context runtimeContext = this.createPackageContext(RUNTIME_PACKAGE_ID, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        sDloader = new DexClassLoader(RUNTIME_PACKAGE_ID, this.getFilesDir().getAbsolutePath(), null, runtimeContext.getClassLoader());
        sAndroidActivityWrapperClass = sDloader.loadClass("com.adobe.air.AndroidActivityWrapper");
        if (sAndroidActivityWrapperClass != null)
        {
          sRuntimeClassesLoaded = true;
        }
      }
    }
    catch (Exception e)
    {
      CustomLogger.e("SWFHolderActivity", "loadSharedRuntimeDex", e);
    }
  }
  
  /**
   * Shows a two-button alert in which every outcome ends the process with System.exit(0): install
   * opens the store address first, while exit and cancel just exit. show() does not block, so
   * onCreate carries on past the dialog.
   */
  private void showDialog(String title,String message,String install,String exit)
  {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setTitle(title);
    alertDialogBuilder.setMessage(message);
    alertDialogBuilder.setPositiveButton(install, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dlog, int id)
      {
        // The store activity is requested before exiting, so the install screen is launched even
        // though this process ends immediately afterwards.
        launchMarketPlaceForAIR();
        System.exit(0);
      }
    });
    alertDialogBuilder.setNegativeButton(exit, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dlog, int id)
      {
        System.exit(0);
      }
    });
    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dlog)
      {
        System.exit(0);
      }
    });
    alertDialogBuilder.show();
  }
  
  /**
   * Used by onCreate when the runtime package is not found and isRuntimeOnExternalStorage returns
   * false.
   */
  private void showRuntimeNotInstalledDialog()
  {
    String title = "Adobe AIR";
    String message = "This application requires Adobe AIR. To continue, install Adobe AIR on this device.";
    String install = "Install";
    String exit = "Exit";
    showDialog(title, message, install, exit);
  }
  
  /**
   * Used when the package lookup fails but the external-storage flag is reported; the message adds
   * the option of mounting the card and relaunching.
   */
  private void showRuntimeOnExternalStorageDialog()
  {
    String title = "Adobe AIR";
    String message = "This application requires Adobe AIR. To continue, either install Adobe AIR on this device or exit this application and mount the SD card containing Adobe AIR before re-launching.";
    String install = "Install";
    String exit = "Exit";
    showDialog(title, message, install, exit);
  }

  /**
   * The superclass runs first, and then the wrapper receives the same child and request code.
   * Unlike most overrides here, a failed lookup is logged.
   */
  public void finishActivityFromChild(Activity child,int requestCode)
  {
    super.finishActivityFromChild(child, requestCode);
    try
    {
      Method methodOnCreate = null;
     
      methodOnCreate = sAndroidActivityWrapperClass.getMethod("finishActivityFromChild",new Class[] {Activity.class, int.class});
      InvokeMethod(methodOnCreate, new Object[] {child, requestCode});
    }
    catch (Exception e)
    {
      CustomLogger.e("SWFHolderActivity", "finishActivityFromChild", e);
    }
  }
  
  public void finishFromChild(Activity child)
  {
    super.finishFromChild(child);
    try
    {
      Method methodOnCreate = null;
      methodOnCreate = sAndroidActivityWrapperClass.getMethod("finishFromChild",new Class[] {Activity.class});
      InvokeMethod(methodOnCreate, new Object[] {child});
    }
    catch (Exception e)
    {
    	CustomLogger.e("SWFHolderActivity", "finishFromChild", e);
    }
  }
  
  /**
   * Checks the flag before getMethod, so results that arrive before the wrapper class loads are
   * skipped without a lookup.
   */
  protected void onActivityResult(int requestCode, int resultCode,Intent intentResult)
  {
    try
    {
      if (sRuntimeClassesLoaded == true)
      {
        Method method_onActivityResult = null;
        method_onActivityResult = sAndroidActivityWrapperClass.getMethod("onActivityResult",new Class[] {int.class, int.class, Intent.class});
        InvokeMethod(method_onActivityResult, new Object[] {requestCode, resultCode, intentResult});
      }
    }
    catch (Exception e)
    {
    	CustomLogger.e("SWFHolderActivity", "onActivityResult", e);
    }
  }
  
  /**
   * The superclass applies the theme first, and then the wrapper receives the same three values;
   * if the wrapper class is missing, the failure is only logged.
   */
  protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
  {
    super.onApplyThemeResource(theme, resid, first);
    try
    {
      Method method_onApplyThemeResource = null;
      method_onApplyThemeResource = sAndroidActivityWrapperClass.getMethod("onApplyThemeResource",new Class[] {Resources.Theme.class, int.class, boolean.class});
      InvokeMethod(method_onApplyThemeResource, new Object[] {theme, resid, first});
    }
    catch (Exception exception)
    {
      CustomLogger.e("SWFHolderActivity", "onApplyThemeResource", exception);
    }
  }
  
  /**
   * After forwarding, forces the soft keyboard to stay hidden for this window. This sits outside
   * the try so it runs even when the wrapper call fails.
   */
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    try
    {
      Method method_onAttachedToWindow = null;
      method_onAttachedToWindow = sAndroidActivityWrapperClass.getMethod("onAttachedToWindow",new Class[0]);
      InvokeMethod(method_onAttachedToWindow, new Object[0]);
    }
    catch (Exception e) {}
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }
  
  /**
   * The superclass call comes first and by default finishes the activity; the wrapper is told
   * afterwards, and any failure is dropped.
   */
  public void onBackPressed()
  {
    super.onBackPressed();
    try
    {
      Method method_onBackPressed = null;
      method_onBackPressed = sAndroidActivityWrapperClass.getMethod("onBackPressed",new Class[0]);
      InvokeMethod(method_onBackPressed, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  protected void onChildTitleChanged(Activity childActivity,CharSequence title)
  {
    super.onChildTitleChanged(childActivity, title);
    try
    {
      Method method_onChildTitleChanged = null;
      method_onChildTitleChanged = sAndroidActivityWrapperClass.getMethod("onChildTitleChanged",new Class[] {Activity.class, CharSequence.class});
      InvokeMethod(method_onChildTitleChanged, new Object[] {childActivity, title});
    }
    catch (Exception e) {}
  }
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    try
    {
      Method method_onConfigurationChanged = null;
      method_onConfigurationChanged = sAndroidActivityWrapperClass.getMethod("onConfigurationChanged", new Class[] {Configuration.class});
      InvokeMethod(method_onConfigurationChanged, new Object[] {newConfig});
    }
    catch (Exception e) {}
  }
  
  public void onContentChanged()
  {
    super.onContentChanged();
    try
    {
      Method method_onContentChanged = null;
      method_onContentChanged = sAndroidActivityWrapperClass.getMethod("onContentChanged", new Class[0]);
      InvokeMethod(method_onContentChanged, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  /**
   * Pattern shared by the boolean callbacks: the superclass result goes to the wrapper as a
   * trailing argument, and the wrapper's Boolean return replaces it. If InvokeMethod returns null,
   * unboxing throws inside the try and the superclass value stands, so a true from super with a
   * failed call still returns true.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean bReturn = super.onContextItemSelected(item);
    try
    {
      Method method_onContextItemSelected = null;
      method_onContextItemSelected = sAndroidActivityWrapperClass.getMethod("onContextItemSelected",new Class[] {MenuItem.class, boolean.class});
      
      Object obj = InvokeMethod(method_onContextItemSelected, new Object[] {item, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public void onContextMenuClosed(Menu menu)
  {
    super.onContextMenuClosed(menu);
    try
    {
      Method method_onContextMenuClosed = null;
      method_onContextMenuClosed = sAndroidActivityWrapperClass.getMethod("onContextMenuClosed",new Class[] {Menu.class});
      InvokeMethod(method_onContextMenuClosed, new Object[] {menu});
    }
    catch (Exception e) {}
  }
  
  /**
   * Startup sequence: run super, pick up the content interface, try the bundled classes, and if
   * that fails either show an install dialog or load from the installed runtime. Once the class is
   * loaded, the wrapper is created and its onCreate runs; otherwise the runtime service is bound
   * and the same two steps run when it connects.
   */
  public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
	 
	  if(IconceptModel.context!=null && IconceptModel.context instanceof ContentPlayerActivity){
			 ContentPlayerActivity playerActivity=(ContentPlayerActivity)IconceptModel.context;
			 contentInterface=playerActivity.ci;
		}
	  // Logs the wall-clock start time in milliseconds under the StartupTime1 tag.
	  long time= new Date().getTime();
	  Log.i("StartupTime1",":"+time);
	  boolean packaged = false;
    packaged=loadCaptiveRuntimeClasses();
    
    
    // The install and storage checks run only when the bundled classes are absent; a package that
    // is found goes straight to loading its code.
    if (sRuntimeClassesLoaded == false)
    {
      if (isRuntimeInstalled() == false)
      {
        if (isRuntimeOnExternalStorage())
        {
          showRuntimeOnExternalStorageDialog();
        }
        else
        {
          showRuntimeNotInstalledDialog();
        }
      }
      else
      {
        loadSharedRuntimeDex();
      }
    }
    // Tested again because loadSharedRuntimeDex may have just set the flag.
    if (sRuntimeClassesLoaded)
    {
      createActivityWrapper(packaged);
      InvokeWrapperOnCreate();
    }
    else
    {
       // Also reached after one of the dialogs is shown, since neither dialog sets the flag;
       // answering the dialog ends the process.
       launchAIRService();
    }
    
  }
  
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    try
    {
      Method method_onCreateContextMenu = null;
      method_onCreateContextMenu = sAndroidActivityWrapperClass.getMethod("onCreateContextMenu",new Class[] {ContextMenu.class, View.class, ContextMenu.ContextMenuInfo.class});
      InvokeMethod(method_onCreateContextMenu, new Object[] { menu, view, menuInfo });
    }
    catch (Exception e) {}
  }
  
  /**
   * A null from InvokeMethod is assigned here without unboxing, so when the wrapper is not loaded
   * or the call fails, null is returned instead of the superclass description.
   */
  public CharSequence onCreateDescription()
  {
    CharSequence csDesc = super.onCreateDescription();
    try
    {
      Method method_onCreateDescription = null;
      method_onCreateDescription = sAndroidActivityWrapperClass.getMethod("onCreateDescription",new Class[] { CharSequence.class});
      Object obj = InvokeMethod(method_onCreateDescription, new Object[] { csDesc });
      csDesc = (CharSequence) obj;
    }
    catch (Exception e) {}
    return csDesc;
  }
  
  /**
   * The wrapper receives the superclass dialog and returns the one to use. A null from
   * InvokeMethod becomes the result, because casting null to a reference type succeeds.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = super.onCreateDialog(id);
    try
    {
      Method method_onCreateDialog = null;
      method_onCreateDialog = sAndroidActivityWrapperClass.getMethod("onCreateDialog",new Class[] {int.class, Dialog.class});
      
      Object obj = InvokeMethod(method_onCreateDialog, new Object[] { id, dialog });
      dialog = (Dialog) obj;
    }
    catch (Exception e) {}
    return dialog;
  }
  
  /**
   * Bundle variant with the same replacement rule; the wrapper's signature takes args before the
   * superclass dialog.
   */
  protected Dialog onCreateDialog(int id, Bundle args)
  {
    Dialog dialog = super.onCreateDialog(id, args);
    try
    {
      Method method_onCreateDialog = null;
      method_onCreateDialog = sAndroidActivityWrapperClass.getMethod("onCreateDialog",new Class[] {int.class, Bundle.class, Dialog.class});
      Object o = InvokeMethod(method_onCreateDialog,new Object[] { id, args, dialog });
      dialog = (Dialog) o;
    }
    catch (Exception e) {}
    return dialog;
  }
  
  /**
   * The wrapper decides whether the options menu is shown, starting from the superclass answer; it
   * follows the boolean pattern described at onContextItemSelected.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean bReturn = super.onCreateOptionsMenu(menu);
    try
    {
      Method method_onCreateOptionsMenu = null;
      method_onCreateOptionsMenu = sAndroidActivityWrapperClass.getMethod("onCreateOptionsMenu",new Class[] {Menu.class, boolean.class});
      Object obj = InvokeMethod(method_onCreateOptionsMenu, new Object[] { menu, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public boolean onCreatePanelMenu(int featureId, Menu menu)
  {
    boolean bReturn = super.onCreatePanelMenu(featureId, menu);
    try
    {
      Method method_onCreatePanelMenu = null;
      method_onCreatePanelMenu = sAndroidActivityWrapperClass.getMethod("onCreatePanelMenu",new Class[] {int.class, Menu.class, boolean.class});
      Object obj = InvokeMethod(method_onCreatePanelMenu, new Object[] { featureId, menu, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  /**
   * While the wrapper class is null, getMethod throws and the superclass view is kept; once the
   * class is loaded, the wrapper's returned view is used, even if it is null.
   */
  public View onCreatePanelView(int featureId)
  {
    View v = super.onCreatePanelView(featureId);
    try
    {
      Method method_onCreatePanelView = null;
      method_onCreatePanelView = sAndroidActivityWrapperClass.getMethod("onCreatePanelView",new Class[] {int.class, View.class});
      Object obj = InvokeMethod(method_onCreatePanelView, new Object[] { featureId, v });
      v = (View) obj;
    }
    catch (Exception e) {}
    return v;
  }
  
  public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
  {
    boolean bReturn = super.onCreateThumbnail(outBitmap, canvas);
    try
    {
      Method method_onCreateThumbnail = null;
      method_onCreateThumbnail = sAndroidActivityWrapperClass.getMethod("onCreateThumbnail",new Class[] {Bitmap.class, Canvas.class, boolean.class});
      Object obj = InvokeMethod(method_onCreateThumbnail, new Object[] { outBitmap, canvas, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  /**
   * Called for each view inflated with this activity as factory. Before the wrapper class loads,
   * the superclass result is returned; after that, the wrapper's result is returned, possibly
   * null.
   */
  public View onCreateView(String name, Context context, AttributeSet attrs)
  {
    View v = super.onCreateView(name, context, attrs);
    try
    {
      Method method_onCreateView = null;
      method_onCreateView = sAndroidActivityWrapperClass.getMethod("onCreateView",new Class[] {String.class, Context.class, AttributeSet.class, View.class});
      Object obj = InvokeMethod(method_onCreateView, new Object[] { name, context, attrs, v });
      v = (View) obj;
    }
    catch (Exception e) {}
    return v;
  }
  
  /**
   * Forwards after the superclass. The static wrapper, class and flag are not cleared, so a later
   * instance in the same process reuses the loaded class.
   */
  public void onDestroy()
  {
    super.onDestroy();
    try
    {
      Method method_onDestroy = null;
      method_onDestroy = sAndroidActivityWrapperClass.getMethod("onDestroy", new Class[0]);
      InvokeMethod(method_onDestroy, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    try
    {
      Method method_onDetachedFromWindow = null;
      method_onDetachedFromWindow = sAndroidActivityWrapperClass.getMethod("onDetachedFromWindow", new Class[0]);
      InvokeMethod(method_onDetachedFromWindow, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  /**
   * Three paths. The soft-left key finishes the activity and consumes the event. Back finishes the
   * activity and also calls the wrapper's no-argument finish. Any other key follows the boolean
   * pattern with the superclass result as the default. The first two paths return true without
   * calling the superclass onKeyDown or the wrapper's onKeyDown.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
  	System.out.println("key PRESSED");
  	if(keyCode==KeyEvent.KEYCODE_SOFT_LEFT){
  		super.finish();
  			
  		System.out.println("<<<<<<<<Exercise ClickeD>>>>>>>>");
  	}
  	else if(keyCode==KeyEvent.KEYCODE_BACK){
  		// Finishes this activity before the wrapper is told, so the wrapper's finish runs on an
  		// activity already marked as finishing.
  		super.finish();
  		
  	try
	  {
	    Method method_onKeyDown = null;
	    method_onKeyDown = sAndroidActivityWrapperClass.getMethod("finish", new Class[0]);
	    InvokeMethod(method_onKeyDown, new Object[0]);
	  }
	  catch (Exception e) {}
  	}
  	else{
    boolean bReturn = super.onKeyDown(keyCode, event);
    try
    {
      Method method_onKeyDown = null;
      method_onKeyDown = sAndroidActivityWrapperClass.getMethod("onKeyDown",new Class[] {int.class, KeyEvent.class, boolean.class});
      
      Object obj = InvokeMethod(method_onKeyDown, new Object[] { keyCode, event, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  	// Shared exit for the soft-left and back branches, marking the key as handled.
  	return true;
  }
  
  public boolean onKeyLongPress(int keyCode, KeyEvent event)
  {
    boolean bReturn = super.onKeyLongPress(keyCode, event);
    try
    {
      Method method_onKeyLongPress = null;
      method_onKeyLongPress = sAndroidActivityWrapperClass.getMethod("onKeyLongPress",new Class[] {int.class, KeyEvent.class, boolean.class});
      Object obj = InvokeMethod(method_onKeyLongPress, new Object[] { keyCode, event, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
  {
    boolean bReturn = super.onKeyMultiple(keyCode, repeatCount, event);
    try
    {
      Method method_onKeyMultiple = null;
      method_onKeyMultiple = sAndroidActivityWrapperClass.getMethod("onKeyMultiple",new Class[] {int.class, int.class, KeyEvent.class, boolean.class});
      Object obj = InvokeMethod(method_onKeyMultiple, new Object[] { keyCode, repeatCount, event, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  /**
   * The key-up for back is still forwarded here, even though onKeyDown has already finished the
   * activity for that key.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean bReturn = super.onKeyUp(keyCode, event);
    try
    {
      Method method_onKeyUp = null;
      method_onKeyUp = sAndroidActivityWrapperClass.getMethod("onKeyUp",new Class[] {int.class, KeyEvent.class, boolean.class});
      Object obj = InvokeMethod(method_onKeyUp,new Object[] { keyCode, event, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e){}
    return bReturn;
  }
  
  public void onLowMemory()
  {
    try
    {
      Method method_onLowMemory = null;
      method_onLowMemory = sAndroidActivityWrapperClass.getMethod("onLowMemory", new Class[0]);
      InvokeMethod(method_onLowMemory, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    boolean bReturn = super.onMenuItemSelected(featureId, item);
    try
    {
      Method method_onMenuItemSelected = null;
      method_onMenuItemSelected = sAndroidActivityWrapperClass.getMethod("onMenuItemSelected",new Class[] {int.class, MenuItem.class, boolean.class});
      Object obj = InvokeMethod(method_onMenuItemSelected, new Object[] { featureId, item, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public boolean onMenuOpened(int featureId, Menu menu)
  {
    boolean bReturn = super.onMenuOpened(featureId, menu);
    try
    {
      Method method_onMenuOpened = null;
      // Integer.TYPE and Boolean.TYPE are the primitive int and boolean classes, so this lookup
      // matches the same signature style as the other overrides.
      method_onMenuOpened = sAndroidActivityWrapperClass.getMethod("onMenuOpened",new Class[] { Integer.TYPE, Menu.class, Boolean.TYPE });
      Object obj = InvokeMethod(method_onMenuOpened, new Object[] { featureId, menu, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    try
    {
      Method method_onNewIntent = null;
      method_onNewIntent = sAndroidActivityWrapperClass.getMethod("onNewIntent",new Class[] {Intent.class});
      InvokeMethod(method_onNewIntent, new Object[] { intent });
    }
    catch (Exception e) {}
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean bReturn = super.onOptionsItemSelected(item);
    try
    {
      Method method_onOptionsItemSelected = null;
      method_onOptionsItemSelected = sAndroidActivityWrapperClass.getMethod("onOptionsItemSelected",new Class[] {MenuItem.class, boolean.class});
      Object obj = InvokeMethod(method_onOptionsItemSelected, new Object[] { item, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public void onOptionsMenuClosed(Menu menu)
  {
    super.onOptionsMenuClosed(menu);
    try
    {
      Method method_onOptionsMenuClosed = null;
      method_onOptionsMenuClosed = sAndroidActivityWrapperClass.getMethod("onOptionsMenuClosed",new Class[] {Menu.class});
      InvokeMethod(method_onOptionsMenuClosed, new Object[] { menu });
    }
    catch (Exception e) {}
  }
  
  public void onPanelClosed(int featureId, Menu menu)
  {
    super.onPanelClosed(featureId, menu);
    try
    {
      Method method_onPanelClosed = null;
      method_onPanelClosed = sAndroidActivityWrapperClass.getMethod("onPanelClosed",new Class[] {int.class, Menu.class});
      InvokeMethod(method_onPanelClosed, new Object[] { featureId, menu });
    }
    catch (Exception e) {}
  }
  
  /**
   * Guarded by the flag, like onRestart and onResume, so these lifecycle calls skip the lookup
   * until loading completes, for example while the service bind is still pending.
   */
  public void onPause()
  {
    super.onPause();
    try
    {
      if (sRuntimeClassesLoaded == true)
      {
        Method method_onPause = null;
        method_onPause = sAndroidActivityWrapperClass.getMethod("onPause", new Class[0]);
        InvokeMethod(method_onPause, new Object[0]);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Runs right after onCreate. When loading waits on the service connection on a first launch, the
   * class is still null here, so getMethod throws and the wrapper does not receive this call.
   */
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    try
    {
      Method method_onPostCreate = null;
      method_onPostCreate = sAndroidActivityWrapperClass.getMethod("onPostCreate",new Class[] {Bundle.class});
      InvokeMethod(method_onPostCreate, new Object[] { savedInstanceState });
    }
    catch (Exception e) {}
  }
  
  protected void onPostResume()
  {
    super.onPostResume();
    try
    {
      Method method_onPostResume = null;
      method_onPostResume = sAndroidActivityWrapperClass.getMethod("onPostResume", new Class[0]);
      InvokeMethod(method_onPostResume, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    try
    {
      Method method_onPrepareDialog = null;
      method_onPrepareDialog = sAndroidActivityWrapperClass.getMethod("onPrepareDialog",new Class[] {int.class, Dialog.class});
      InvokeMethod(method_onPrepareDialog, new Object[] { id, dialog });
    }
    catch (Exception e) {}
  }
  
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
  {
    super.onPrepareDialog(id, dialog, args);
    try
    {
      Method method_onPrepareDialog = null;
      method_onPrepareDialog = sAndroidActivityWrapperClass.getMethod("onPrepareDialog",new Class[] {int.class, Dialog.class, Bundle.class});
      
      InvokeMethod(method_onPrepareDialog, new Object[] { id, dialog, args });
    }
    catch (Exception e) {}
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean bReturn = super.onPrepareOptionsMenu(menu);
    try
    {
      Method method_onPrepareOptionsMenu = null;
      method_onPrepareOptionsMenu = sAndroidActivityWrapperClass.getMethod("onPrepareOptionsMenu",new Class[] {Menu.class, boolean.class});
      Object obj = InvokeMethod(method_onPrepareOptionsMenu, new Object[] { menu, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public boolean onPreparePanel(int featureId, View v, Menu menu)
  {
    boolean bReturn = super.onPreparePanel(featureId, v, menu);
    try
    {
      Method method_onPreparePanel = null;
      method_onPreparePanel = sAndroidActivityWrapperClass.getMethod("onPreparePanel",new Class[] {int.class, View.class, Menu.class, boolean.class});
      Object obj = InvokeMethod(method_onPreparePanel, new Object[] { featureId, v, menu, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public void onRestart()
  {
    super.onRestart();
    try
    {
      if (sRuntimeClassesLoaded == true)
      {
        Method method_onRestart = null;
        method_onRestart = sAndroidActivityWrapperClass.getMethod("onRestart", new Class[0]);
        InvokeMethod(method_onRestart, new Object[0]);
      }
    }
    catch (Exception e) {}
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    try
    {
      Method method_onRestoreInstanceState = null;
      method_onRestoreInstanceState = sAndroidActivityWrapperClass.getMethod("onRestoreInstanceState",new Class[] {Bundle.class});
      InvokeMethod(method_onRestoreInstanceState, new Object[] { savedInstanceState });
    }
    catch (Exception e) {}
  }
  
  public void onResume()
  {
    super.onResume();
    try
    {
      if (sRuntimeClassesLoaded == true)
      {
        Method method_onResume = null;
        method_onResume = sAndroidActivityWrapperClass.getMethod("onResume", new Class[0]);
        InvokeMethod(method_onResume, new Object[0]);
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * The wrapper's return value, possibly null, becomes the retained object in place of the
   * superclass one.
   */
  public Object onRetainNonConfigurationInstance()
  {
    Object obj = super.onRetainNonConfigurationInstance();
    try
    {
      Method method_onRetainNonConfigurationInstance = null;
      method_onRetainNonConfigurationInstance = sAndroidActivityWrapperClass.getMethod("onRetainNonConfigurationInstance",new Class[] {Object.class});
      obj = InvokeMethod(method_onRetainNonConfigurationInstance, new Object[] { obj });
    }
    catch (Exception e) {}
    return obj;
  }
  
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    try
    {
      Method method_onSaveInstanceState = null;
      method_onSaveInstanceState = sAndroidActivityWrapperClass.getMethod("onSaveInstanceState",new Class[] {Bundle.class});
      InvokeMethod(method_onSaveInstanceState, new Object[] { outState });
    }
    catch (Exception e) {}
  }
  
  public boolean onSearchRequested()
  {
    boolean bReturn = super.onSearchRequested();
    try
    {
      Method method_onSearchRequested = null;
      method_onSearchRequested = sAndroidActivityWrapperClass.getMethod("onSearchRequested",new Class[] {boolean.class});
      Object obj = InvokeMethod(method_onSearchRequested, new Object[] { bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  /**
   * Only the superclass runs; the wrapper gets no start notification from this method.
   */
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
    try
    {
      Method method_onStop = null;
      method_onStop = sAndroidActivityWrapperClass.getMethod("onStop", new Class[0]);
      InvokeMethod(method_onStop, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  protected void onTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
    try
    {
      Method method_onTitleChanged = null;
      method_onTitleChanged = sAndroidActivityWrapperClass.getMethod("onTitleChanged",new Class[] {CharSequence.class, int.class});
      InvokeMethod(method_onTitleChanged, new Object[] { title, color });
    }
    catch (Exception e) {}
  }
  
  /**
   * The superclass usually answers false for touches outside any window; the wrapper's Boolean
   * then decides whether the event counts as consumed.
   */
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean bReturn = super.onTouchEvent(event);
    try
    {
      Method method_onTouchEvent = null;
      method_onTouchEvent = sAndroidActivityWrapperClass.getMethod("onTouchEvent",new Class[] {MotionEvent.class, boolean.class});
      Object obj = InvokeMethod(method_onTouchEvent,new Object[] { event, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public boolean onTrackballEvent(MotionEvent event)
  {
    boolean bReturn = super.onTrackballEvent(event);
    try
    {
      Method method_onTrackballEvent = null;
      method_onTrackballEvent = sAndroidActivityWrapperClass.getMethod("onTrackballEvent", new Class[] {MotionEvent.class, boolean.class});
      Object obj = InvokeMethod(method_onTrackballEvent, new Object[] { event, bReturn });
      bReturn = (Boolean) obj;
    }
    catch (Exception e) {}
    return bReturn;
  }
  
  public void onUserInteraction()
  {
    super.onUserInteraction();
    try
    {
      Method method_onUserInteraction = null;
      method_onUserInteraction = sAndroidActivityWrapperClass.getMethod("onUserInteraction", new Class[0]);
      InvokeMethod(method_onUserInteraction, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  protected void onUserLeaveHint()
  {
    super.onUserLeaveHint();
    try
    {
      Method method_onUserLeaveHint = null;
      method_onUserLeaveHint = sAndroidActivityWrapperClass.getMethod("onUserLeaveHint", new Class[0]);
      InvokeMethod(method_onUserLeaveHint, new Object[0]);
    }
    catch (Exception e) {}
  }
  
  public void onWindowAttributesChanged(WindowManager.LayoutParams params)
  {
    super.onWindowAttributesChanged(params);
    try
    {
      Method method_onWindowAttributesChanged = null;
      method_onWindowAttributesChanged = sAndroidActivityWrapperClass.getMethod("onWindowAttributesChanged",new Class[] {WindowManager.LayoutParams.class});
      InvokeMethod(method_onWindowAttributesChanged, new Object[] { params });
    }
    catch (Exception e) {}
  }
  
  /**
   * After forwarding, each focus change hides the soft keyboard when an input method is active,
   * backing up the always-hidden mode set in onAttachedToWindow.
   */
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    try
    {
      Method method_onWindowFocusChanged = null;
      method_onWindowFocusChanged = sAndroidActivityWrapperClass.getMethod("onWindowFocusChanged",new Class[] {boolean.class});
      InvokeMethod(method_onWindowFocusChanged, new Object[] { hasFocus });
    }
    catch (Exception e) {}
    
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    if (imm.isActive()) {
      // HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not explicitly open it, and the
      // decor view's token names this window for the input method manager; the result is printed
      // to standard output.
      boolean test = imm.hideSoftInputFromWindow(getWindow().getDecorView()
          .getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
      System.out.println("hidden:"+test);
    }
  }
}
