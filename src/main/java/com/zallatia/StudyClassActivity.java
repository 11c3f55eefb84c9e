/*
 * Drives the main class-selection screen. It starts IconceptService's web server, builds the
 * header, pop-up menus and feature-tool grid, then checks the stored user profile and either sends
 * the user to login or starts loading their content. Loading runs as a chain of AsyncTasks:
 * PackageLoader fetches the content version and subscriptions and then opens the board picker. A
 * chosen board goes through setSelectedBoard into SyllabusLoader, which builds one button per
 * study class. Most state lives in static fields of IconceptModel shared with other screens, and
 * the chosen board is also kept under "board" in the "LNPref" preferences. Pop-ups open when
 * "true" is posted to their Handler and close on any other string.
 */
package com.zallatia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.database.dao.DownloadChapterDAO;
import com.zallatia.bo.Board;
import com.zallatia.bo.StudyClass;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.UserProfile;
import com.zallatia.bo.featuretool;
import com.zallatia.database.helper.DBHelper;
import com.zallatia.fb.FacebookManager;
import com.zallatia.fragment.WelcomeFragment;
import com.zallatia.listener.ServerRequestListener;
import com.zallatia.manager.ContentQueueManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.BoardAdapter;
import com.zallatia.util.DU;
import com.zallatia.util.FeaturedToolInfoAdapter;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.RegisterUtil;
import com.zallatia.util.ServerRequestTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressLint("ResourceAsColor")
public class StudyClassActivity extends MenuActivity implements ServerRequestListener{
    private static final String TAG = StudyClassActivity.class.getSimpleName();
    
    public WebView webView = null;
    /**
     * Static, so IJettyService is started at most once per process: startJetty only starts it
     * while this is null and then stores the ComponentName that startService returns.
     */
    public static ComponentName jettyCompName = null;
    public static String token = null;
    /**
     * Feature-tool names in the same order as the grid items built in setFeatureToolWindow. The
     * grid click looks up the tapped position in this list and branches on the name, so the two
     * lists must stay in the same order.
     */
    public static List<featuretool> fTools = new ArrayList<featuretool>();
    public static boolean firsttime = true;

	public boolean loggedOut = false;
	private Spinner boardDropDown;
	private AlertDialog dialog_chooseBoard;
	private TextView boardName;
	private LinearLayout boardSpinnerLayout;
	/**
	 * Holds one ImageButton per study class; createStudyClassButtons replaces the array each time
	 * it rebuilds the buttons.
	 */
	public ImageButton[] ibArr = null; 
	private String isOptionalUpgrade;
	private String getUpgradeDowmloadLink;
	/**
	 * Set in onCreate when the launch intent carries IF_REGISTERED_OFFLINE as true;
	 * showStudyClasses then passes 1 instead of 0 to saveUserInfo.
	 */
	private boolean toupdateProfile; 
	public boolean checkUpgrade = false;
	
	public static String serverVersion;
	private String clientVersion;
	private TextView serverVersionText,clientVersionText;
	TextView server_version_text;
	private PopupWindow popupWindow,popupWindowFtool,popUpWindowLogOut,activationPopUp,popupWindowHelp;
	private ProgressDialog downloadProgressDialog;
	private DownloadListLoader downloadListLoader;
	private PopupWindow downloadWindow;
	private TextView welcumlbl;
	TextView chooseLocationTitle;
	private ImageView lnbrandImg;
	private ImageView userImage;
	private TextView logininfo,userNameText,userEmailText;
	private LinearLayout tablayout, toplayout;
	private View layout,layout1,helplayout,tabLayout,activatePopUplayout;
	private LayoutInflater inflater;
	private Button fbBtn1;
	private Button dropDownBtn;
	Button ok,cancel,browse;
	public TextView chooseLocation;
	public String choosedLoc;
	Button ftoolBtn,nextToolBtn;
	Button activateBtn;
	/**
	 * isactivatePopUpshowing is read by activate to decide whether activationPopUp must be
	 * dismissed before leaving; the other flags track the pop-ups driven by the handlers below.
	 */
	protected boolean isPopUpShowing,isPopUpShowing1,isPopUpShowing2,isPopUpShowing3,isactivatePopUpshowing;
	public GridView GridMain;
	private String currentVersionName;
	Button calenderBtn;
	Button reportsBtn;
	Button downloadListBtn;
	Button logoutBtn;
	Button helpBtn;
	Bundle extras;
	public Thread t;
	Uri treeUri;
	/**
	 * Set to true when the feature-tool button is tapped; setFeatureToolWindow reads it only while
	 * building the window.
	 */
	boolean ftoolstatus = false;
	boolean downarrowstatus = false;
	public static final int REQUEST_CODE_OPEN_DIRECTORY = 1;

	static {
		// Filled once when the class loads, so every instance shares these five entries; ids run 1
		// to 5 in grid order.
		fTools.add(new featuretool(1, "Calendar"));
		fTools.add(new featuretool(2, "Reports"));
		fTools.add(new featuretool(3, "Download Manager"));
		fTools.add(new featuretool(4, "Next Tools"));
		fTools.add(new featuretool(5, "Help"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	}
	 
	LinearLayout rightpanel;
	/**
	 * Whether the right panel, activate and logout buttons are visible. It starts false, so
	 * getViewsFromLayout hides them, and each tap on the dropdown button or the login text flips
	 * it.
	 */
	Boolean showbar=false;

	/**
	 * Turns a posted String into an alert on the thread this handler was created on, which lets
	 * the Facebook callbacks and facebookConnectClicked raise alerts through sendMessage.
	 */
	public Handler alertHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String value = (String) msg.obj;
			showAlert(value);
		}
	};
	
	/**
	 * Shows the feature-tool pop-up when the message text is "true" and dismisses it otherwise.
	 * The window is first anchored at the top-right of the decor view. update then moves it below
	 * the header and sets its width from the screen-size class and, on large screens, the density.
	 */
	Handler handler1=new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String status = (String) msg.obj;
			if (status.equals("true")) {
				// Only the size bits of screenLayout are kept, so the value is a size class
				// compared with the SCREENLAYOUT_SIZE constants, not a dpi figure.
				int xdpi = getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK;

				DisplayMetrics metrics = new DisplayMetrics();   
		 		getWindowManager().getDefaultDisplay().getMetrics(metrics);
				isPopUpShowing1=true;
				switch (xdpi) {
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:				
					popupWindowFtool.showAtLocation(getWindow().getDecorView(),
							Gravity.RIGHT | Gravity.TOP, 0, 100);
					// Example: with a 70-pixel header the window's top lands at 100 and it is 500
					// pixels wide; its height follows the content.
					popupWindowFtool.update(0,toplayout.getHeight()+30, 500, WindowManager.LayoutParams.WRAP_CONTENT);
				
					break;
				case  Configuration.SCREENLAYOUT_SIZE_LARGE :
					switch (metrics.densityDpi) {
					case DisplayMetrics.DENSITY_MEDIUM:
						popupWindowFtool.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popupWindowFtool.update(0,toplayout.getHeight()+23, 380, WindowManager.LayoutParams.WRAP_CONTENT);
					
						break;
					case DisplayMetrics.DENSITY_LOW:
						popupWindowFtool.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						// Low-density large screens get a narrower 300-pixel window placed 2
						// pixels above the header's bottom edge.
						popupWindowFtool.update(0,toplayout.getHeight()-2, 300, WindowManager.LayoutParams.WRAP_CONTENT);
						
						break;
					case DisplayMetrics.DENSITY_HIGH:
						popupWindowFtool.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popupWindowFtool.update(0,toplayout.getHeight()+23, 380, WindowManager.LayoutParams.WRAP_CONTENT);
					
						break;
					
					default:
						popupWindowFtool.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popupWindowFtool.update(0,toplayout.getHeight()+30, 500, WindowManager.LayoutParams.WRAP_CONTENT);
						
						break;
					}					
					break;	
				default:					
					popupWindowFtool.showAtLocation(getWindow().getDecorView(),
							Gravity.RIGHT | Gravity.TOP, 0, 100);
					popupWindowFtool.update(0,toplayout.getHeight()+30, 500, WindowManager.LayoutParams.WRAP_CONTENT);
					
					break;
				}
				
			} else {
				isPopUpShowing = false;
				popupWindowFtool.dismiss();
			}
		};
	};
	
	
	/**
	 * Shows the help pop-up centred and resized to 600 by 400 for "true", and dismisses it for any
	 * other string. The window must already exist; the Help grid item calls setPopUpWindowHelp
	 * before posting here.
	 */
	Handler handler2=new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String status = (String) msg.obj;
			if (status.equals("true")) {
				isPopUpShowing2=true;

				popupWindowHelp.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 400, 400);
				popupWindowHelp.update(0, 0, 600, 400);
			} else {
				isPopUpShowing2 = false;
				popupWindowHelp.dismiss();
			}
		};
		
	};

	/**
	 * True when the launch intent carried a URISTR extra; showLoginPage then forwards URISTR and
	 * CONTENT_LOCATION to RegisterActivity.
	 */
	boolean isFromCP = false;

	/**
	 * Uses the same show-or-dismiss pattern for popupWindow, anchored on tabLayout and sized 550
	 * by 300. onKeyDown dismisses it on Back while isPopUpShowing is set.
	 */
	Handler handler=new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String status = (String) msg.obj;
			if (status.equals("true")) {
				isPopUpShowing=true;

				popupWindow.showAtLocation(tabLayout, Gravity.CENTER, 400, 400);
				popupWindow.update(0, 0, 550, 300);
			} else {
				isPopUpShowing = false;
				popupWindow.dismiss();
			}
		};
	};

	/**
	 * Copies in to out in 1024-byte chunks until read returns -1, then closes both streams. out is
	 * closed even when closing in throws, so callers must not reuse either stream afterwards.
	 */
	public final static void copyInputStream(InputStream in, OutputStream out)
		throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		try {
			while((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Unpacks every entry of the zip at filePath onto external storage, creating directories as
	 * they appear and writing files through copyInputStream. Any IOException is logged, the
	 * archive closed and the error rethrown as a RuntimeException. The callers in
	 * startPrequisiteDownload then skip creating their marker file, so the download runs again
	 * next time.
	 */
	public void extractPrerequisites(String filePath){
		 ZipFile zipFile = null;
		 try
	        {
	            zipFile = new ZipFile(filePath);
	           
	            Enumeration<? extends ZipEntry> entries = zipFile.entries();

	            while(entries.hasMoreElements())
	            {
	            	ZipEntry entry = (ZipEntry)entries.nextElement();
	            	// The default root is chosen again for each entry, because entries whose names
	            	// contain MathJax or lnimages use the device's external storage root instead.
	            	String extractDir =IconceptModel.externalStorageDirPrimary;
	            	// MathJax and image entries go to the primary external storage root
	            	if((entry.getName().indexOf("MathJax")!=-1)||entry.getName().indexOf("lnimages")!=-1){
	            		extractDir  = Environment.getExternalStorageDirectory().getAbsolutePath();
	            	}
	           
	                File target = new File(extractDir+"/"+entry.getName());
	                // Each entry is resolved against its root and skipped unless it stays inside
	                // that root, so a name with ../ segments is logged and not written.
	                if(!isInsideDir(extractDir, target))
	                {
	                    CustomLogger.i(getClass().toString(), "Skipping entry outside extraction directory: " + entry.getName());
	                    continue;
	                }
	           
	                // Directory entries only create their folder tree with mkdirs and write no
	                // data.
	                if(entry.isDirectory())
	                {
	                    System.err.println("Extracting directory: " + entry.getName());
	                    CustomLogger.i(getClass().toString(), "Extracting directory: " + entry.getName());
	                    target.mkdirs();
	                    continue;
	                }
	                System.err.println("Extracting file: " + entry.getName());
	                CustomLogger.i(getClass().toString(), "Extracting file: " + entry.getName());
	                // copyInputStream closes both the entry stream and the buffered file stream,
	                // so each entry opens a new pair.
	                copyInputStream(zipFile.getInputStream(entry),
	                new BufferedOutputStream(new FileOutputStream(target)));
	            }

	            zipFile.close();
	        } catch (IOException ioe)
	        {
	            System.err.println("Unhandled exception:");
	            CustomLogger.e(getClass().toString(), "extractPrerequisites ", ioe);
	            ioe.printStackTrace();
	            if(zipFile!=null){
	                try { zipFile.close(); } catch (IOException e) { }
	            }
	            throw new RuntimeException(ioe);
	            
	        }
		
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments, and appends a separator to the base so
	 * that a sibling such as /data2 does not count as inside /data. Example: base /sdcard/x and an
	 * entry ../y resolve to /sdcard/x/ and /sdcard/y, so the prefix test fails.
	 */
	private static boolean isInsideDir(String baseDir, File target) throws IOException {
		String base = new File(baseDir + "/").getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base += File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Starts IJettyService once per process with port 8080, NIO on, SSL off and the console extra.
	 * It also stores the device's ANDROID_ID in IconceptModel.deviceToken, which the Alt+Shift+B
	 * key combination in onKeyDown displays.
	 */
	public void startJetty(){
		if(StudyClassActivity.jettyCompName==null){
			Intent intent = new Intent(this, IJettyService.class);
			intent.putExtra("org.mortbay.ijetty.port", "8080"); 
			intent.putExtra("org.mortbay.ijetty.nio",true);
			intent.putExtra("org.mortbay.ijetty.ssl",false);
			intent.putExtra("org.mortbay.ijetty.console","admin");
			IconceptModel.deviceToken = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			StudyClassActivity.jettyCompName = this.startService(intent);
		}
	}
	
	/**
	 * Fetches the content-version XML for the current brand on a new thread and joins it, so the
	 * caller blocks until the request ends. PackageLoader calls this from doInBackground, which
	 * keeps the network call off the UI thread. When offline, or on any error,
	 * IconceptModel.latestVersion keeps the value it had; SyllabusLoader compares that value with
	 * "-1".
	 */
	public void getContentVersion()throws Exception{
		Thread t = new Thread(){
			@Override
			public void run(){
				 boolean isOnLine = isOnline();
		         if(isOnLine){
		        	try{	 
		        		InputStream is =IconceptUtil.getURLResponse(IconceptModel.remoteServerBaseURL+"/mobile/getContentVersion.htm"+"?brand="+ IconceptUtil.getBrand(),null,null,null);
		        		if(is!=null){
	    		 			// The response is read fully into a string and wrapped again as a byte
	    		 			// stream before parsing.
	    		 			String version = IconceptUtil.convertStreamToString(is);
	    		 			byte[] bytearray = version.getBytes();
	    		 			InputStream retStrStream = new ByteArrayInputStream(bytearray);
    	    		        DocumentBuilderFactory docBf = DocumentBuilderFactory.newInstance();
    	    		        // Entity references in the server's XML are left unexpanded while
    	    		        // parsing.
    	    		        docBf.setExpandEntityReferences(false);

    	    		        DocumentBuilder docBuilder = docBf.newDocumentBuilder();
    	    		        Document doc = docBuilder.parse(retStrStream);
    	    		        // Only the first contentVersion element is read, and its versionId
    	    		        // attribute becomes the latest version. A missing element or attribute
    	    		        // throws, and the catch below logs it.
    	    		        Node n = doc.getElementsByTagName("contentVersion").item(0);   
    	    		        IconceptModel.latestVersion     = n.getAttributes().getNamedItem("versionId").getNodeValue();   
    	    		        CustomLogger.i("getContentVersion()",IconceptModel.latestVersion+IconceptModel.latestVersion);
		        		}
		        	
		        	}catch(Exception e){
		        		CustomLogger.e(getClass().toString(), "getContentVersion()" ,e);
		        	}
		         
		         }
				
			}
		};
		
		t.start();
		t.join();
	}
	
	/**
	 * PackageLoader shows this dialog when the profile has no subscriptions, and it cannot be
	 * cancelled. Cancel switches user and finishes this screen. Ok stops the download service and
	 * starts online activation, or offers offline activation when no network is connected.
	 */
	private void showActivateDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(StudyClassActivity.this); 
	   
	    builder.setCancelable(false);
	    builder.setMessage(getResources().getString(R.string.no_subsc_available_error_msg));
	    builder.setNegativeButton(
	            "Cancel", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	                     switchUser();
	                     finish();
	                }
	            });
	    builder.setPositiveButton(
	            "Ok", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                     dialog.dismiss();
	                     
	                     if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			        			stopService(new Intent(StudyClassActivity.this, DownloadService.class));
				        	}
	                         if(isOnline())
	        					activate(false);
	        				else{
	        					StudyClassActivity.this.activationPopUp.dismiss();
		        				AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
		        				localBuilder.setTitle("LearnNext");
		        		        localBuilder.setMessage("Device does not seem to have internet connectivity. Do you want to activate the product offline?");
		        		        localBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		        		          @Override
		        		          public void onClick(DialogInterface dialog,
		        		              int which) {
		        		            
		        		              Intent intent = new Intent(StudyClassActivity.this, OfflineActivationActivity.class);
		        		              StudyClassActivity.this.startActivity(intent);
		        		              // Ok leaves this screen for OfflineActivationActivity;
		        		              // Cancel only closes the prompt.
		        		              StudyClassActivity.this.finish();
		        		            
		        		          }
		        		        });
		        		        localBuilder.setNegativeButton(
		        		            "Cancel", null);
		        		        localBuilder.setCancelable(false);
		        		        localBuilder.show();
	        					
	        				}   
	                }
	            });       

	    builder.show();
	    
	}
	
	 @Override
	 protected void openMenu() 		
	 {    	
	   // Uses the inherited flag as a toggle. One call shows the download window centred and
	   // focusable, and the next dismisses it and clears focusability.
	   if (!flag) 
	   {    		
		   	downloadWindow.setAnimationStyle(R.style.downloadManager);					
		 	 downloadWindow.showAtLocation(getWindow().getDecorView(),
		 			   Gravity.CENTER, 0, 0);
		 	downloadWindow.setFocusable(true);
		 	downloadWindow.update();
	   		flag = true;
	   } 
	   else 
	   {    		
		   downloadWindow.dismiss();    		
		   downloadWindow.setFocusable(false);
		   flag = false;    	
	   }
	  
	 }

	/**
	 * Returns the Board, most probably the one selected by an user.
	 */
	public Board getSelectedBoard(){
		Board board =null;
		if(IconceptModel.selectedBoard!=null){
			board = IconceptModel.selectedBoard;			
		}else{
			// Falls back to the id saved under "board" in LNPref, where -1 means none was saved.
			// The board found is cached in IconceptModel so later calls skip the preference read.
			// With neither source set, the method returns null.
			long lastSelectedBrdId = getSharedPreferences("LNPref", MODE_PRIVATE).getLong("board", -1);
			if(lastSelectedBrdId!=-1){
				IconceptModel.selectedBoard = IconceptModel.getBoardOfId(lastSelectedBrdId);
				CustomLogger.i(getClass().toString(), "getSelectedBoard() : "+IconceptModel.selectedBoard);
				board = IconceptModel.selectedBoard;
			}
		}
	
		return board;
	}
	
	/**
	 * Sets the board selected by the user into the prefernces of the Application. And starts the Syllabus loading.
	 */
	public void setSelectedBoard(long boardId){
		CustomLogger.i(getClass().toString(), "setting board");
		SharedPreferences lnPreference = getSharedPreferences("LNPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = lnPreference.edit();
		editor.putLong("board", boardId);
		// commit writes synchronously, so the choice is stored before syllabus loading begins.
		editor.commit();
		IconceptModel.selectedBoard = IconceptModel.getBoardOfId(boardId);
		
		// Download queues from the previous board are cleared and the download service stopped
		// first; SyllabusLoader starts the service again in onPostExecute.
		clearContentDownloadInfo();
		
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
   			stopService(new Intent(StudyClassActivity.this, DownloadService.class));
       	}
		
		// SyllabusLoader assigns the new board's syllabi off the UI thread and then rebuilds the
		// class buttons.
		SyllabusLoader syllabusLoader = new SyllabusLoader(this);
		syllabusLoader.execute();
	}
	
	/**
	 * Assigns the Syllabus with proper Boards to the user profile. 
	 */
	public boolean assignProfileSyllabi(){

		Map<String,Syllabus> syllabiMap = IconceptModel.availableSyllabiMap;
		Set<String> syllabusIds = syllabiMap.keySet();
		// The list is cleared first, so after a board change no syllabi from the old board remain.
		// Example: with syllabi for boards 1 and 2 and board 2 selected, only the non-NCERT
		// board-2 syllabi are kept.
		IconceptModel.getUserProfile().syllabi.clear();
		for(Iterator<String> iterator=syllabusIds.iterator();iterator.hasNext();)
		{
			String syllabusId = iterator.next();			
			Syllabus s = syllabiMap.get(syllabusId);
			// NCERT syllabi are never added here, whatever their board.
			if(!s.isNCERT){
			    if(s.board!=null&&s.board.id==getSelectedBoard().id){			
					CustomLogger.i(getClass().toString(), "added syllabi:"+s.name);
					// For the default guest, syllabi whose name contains "English Literature
					// Reader" are left out and the rest are added. For any other user, the check
					// below adds every syllabus of the selected board.
					if(!s.name.contains("English Literature Reader")
							&& IconceptModel.guestEmailId.equalsIgnoreCase(IconceptModel.guestdefaultEmailId)){
						IconceptModel.getUserProfile().syllabi.add(s);
						continue;
					}
					if(!IconceptModel.guestEmailId.equalsIgnoreCase(IconceptModel.guestdefaultEmailId)){
						IconceptModel.getUserProfile().syllabi.add(s);
					}
			    }
		    }
		}

		// The profile is marked as assigned even when no syllabus matched, and the method always
		// returns true.
		IconceptModel.getUserProfile().syllabusAssigned = true;

		return true;
	}
	
	/**
	 * When a user can select a board, this method uses the allowed boards to the user to build
	 * a spinner, this spinner is reused in the header section.
	 */
	public void showBoards(){
		// Copies the allowed boards so that adding the placeholder leaves
		// IconceptModel.allowedBoards unchanged.
		List<Board> boards = new ArrayList<Board>(IconceptModel.allowedBoards);		

		Board dummyBrd = new Board();
	  	// The listener treats the placeholder's id -10 as no choice.
	  	dummyBrd.id    = -10;
	  	dummyBrd.name  = "Choose Board";
	  	
	  	boards.add(dummyBrd);
	  	
	  	// Rotating by one moves the placeholder from the end to the front: [A, B, Choose] becomes
	  	// [Choose, A, B], so the spinner starts on it.
	  	Collections.rotate(boards, 1);
	  
	  	ArrayAdapter<Board> boardAdapter = new BoardAdapter(this, 
	        android.R.layout.simple_spinner_item,boards);
	  	
	    boardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    boardDropDown.setAdapter(boardAdapter);
	    
	    boardDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{				
				// The code relies on BoardAdapter returning each board's id as the item id: the
				// value is compared with -10 and then passed to getBoardOfId and setSelectedBoard.
				long itemId = parent.getItemIdAtPosition(position);
				
				if(itemId==-10){

					// No toast is shown while the choose-board dialog is up, so picking from the
					// dialog only reacts to real boards.
					if(dialog_chooseBoard==null||!dialog_chooseBoard.isShowing()){
						Toast.makeText(StudyClassActivity.this, "Please select a valid Board.", Toast.LENGTH_LONG).show();
					}
				}else	{
					
					if(dialog_chooseBoard!=null&&dialog_chooseBoard.isShowing()){
						dialog_chooseBoard.dismiss();
					}

					boardName.setText(IconceptModel.getBoardOfId(itemId).name);
					
					((ViewGroup) boardDropDown.getParent()).removeView(boardDropDown);
					boardSpinnerLayout.addView(boardDropDown);				
				
					CustomLogger.i(getClass().toString(), "selected board:"+itemId);
					setSelectedBoard(itemId);					
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}				
		});
	    
	    Board selBoard = getSelectedBoard();
	    
	    // When a board is already known, selecting its row makes the listener above call
	    // setSelectedBoard, which starts syllabus loading; the return stops at the first match.
	    if(selBoard!=null){
	    	for(int i = 0; i < boardAdapter.getCount(); i++)
	    	{
	    		if(boardAdapter.getItemId(i)==selBoard.id)
	    		{
	    			boardDropDown.setSelection(i);
	    			return;
	    		}
	    	}	    	
	    	
	    }else{
	    	// More than one entry means at least one real board besides the placeholder. The
	    	// spinner is moved into a dialog that cannot be cancelled and stays there until a
	    	// board is picked.
	    	if(boards.size()>1){
	    		dialog_chooseBoard = new AlertDialog.Builder(StudyClassActivity.this).create();  
	    		dialog_chooseBoard.setTitle("Please select your Board to proceed."); 
	    		dialog_chooseBoard.setCancelable(false);
				boardSpinnerLayout.removeView(boardDropDown);
				dialog_chooseBoard.setView(boardDropDown);
	    		dialog_chooseBoard.show();  

			}else{
				 // With only the placeholder left there is no board to offer, so this alert is
				 // shown instead of the picker.
				 IconceptUtil.showAlert("Application not able to Write files in your device.Please free up some space from your Internal Memory and Restart the Applicaion.", StudyClassActivity.this, false,false);
			}
			
	    }
	    
	}	

	/**
	 * Create Study classes button (1,2,3,..). Once a Board is assigned these buttons will be built.
	 */
	public void createStudyClassButtons(){
		
		RelativeLayout  studyClassCont = (RelativeLayout) findViewById(R.id.studyClassContainer);	
		// Clearing the container first lets this run again after a board change without leaving
		// old buttons behind.
		studyClassCont.removeAllViews();
		
		int tbpadding = (int) IconceptUtil.pixelsToSp(StudyClassActivity.this, 8f);
		
		List<Syllabus> syllabi = IconceptModel.getUserProfile().syllabi;
		
		CustomLogger.i(getClass().toString(), "Start Creating Class Buttons");
		
		List<StudyClass> studyClasses = new ArrayList<StudyClass>();
		StudyClass studyClass;
		// Collects each distinct non-null study class across the profile's syllabi. contains
		// relies on StudyClass equality, so several syllabi of one class produce a single button.
		for(Syllabus syllabus:syllabi){
			studyClass = syllabus.studyClass;

			if(!studyClasses.contains(studyClass)&&studyClass!=null){
				studyClasses.add(studyClass);
			}
		}

		List<StudyClass> studyClassList = new ArrayList<StudyClass>(studyClasses);		

		// Sorts by classNumber in ascending order, so buttons run left to right from the lowest
		// class: classes 10, 6 and 8 give 6, 8, 10.
		Collections.sort(studyClassList, new Comparator<StudyClass>() {

			@Override
			public int compare(StudyClass lhs, StudyClass rhs) {				
					return (lhs.classNumber>rhs.classNumber?1:(lhs.classNumber<rhs.classNumber?-1:0));
			}
		});

    	// Image Button
    	int lastStudyClassID = 0;
      	
    	// All buttons are created first, one per sorted class, and then filled in order through
    	// ibIndex below.
    	ibArr = new ImageButton[studyClassList.size()];
    	for(int ibIndex=0;ibIndex<ibArr.length;ibIndex++){
    		ibArr[ibIndex] = new ImageButton(studyClassCont.getContext());
    	}
    	
    	int ibIndex = 0;
    	
    	for(Iterator<StudyClass> iterator = studyClassList.iterator();iterator.hasNext();)
    	{   
    		studyClass = iterator.next();
    		int tmpStudyClassId = (int) studyClass.id;    		
    		  		
    		ImageButton ib = ibArr[ibIndex++];
    		ib.setClickable(true);    		 
  		 	// The button's view id is the study class id. The placement rules below refer to it,
  		 	// and showSubjectsOfStudyClass uses it to find the class again.
  		 	ib.setId(tmpStudyClassId);	
  		 
  		 	ib.setBackgroundColor(android.R.color.transparent);
  		 	
  	       // The pressed state shows class_icon_bg1 and every other state class_iconclick. The
  	       // empty state array matches anything, so it is added last.
  	       StateListDrawable states = new StateListDrawable();
   	       states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.class_icon_bg1));
   	       states.addState(new int[] {}, getResources().getDrawable(R.drawable.class_iconclick) );  	    
   	       ib.setBackgroundDrawable(states);
   	        
    		TextView tv = new TextView(studyClassCont.getContext());
    		ib.setOnClickListener(new View.OnClickListener() {   			
    			@Override
    			public void onClick(View v) {
    				showSubjectsOfStudyClass(v);    				
    			}
    		});
    		 
  		 	tv.setText(studyClass.name);
  		 
  		 	tv.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this,Float.valueOf(30f)));
  		 	
  		 	tv.setTextColor(Color.WHITE);

  		    tv.setPadding(0, 0, 0, tbpadding);

  		 	tv.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/NEWS706B.TTF"));
  		 	
  		   	RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(  	                    
  	                RelativeLayout.LayoutParams.WRAP_CONTENT,
  	                RelativeLayout.LayoutParams.WRAP_CONTENT);
  		   	
  	        // The label is aligned to all four edges of its button, so it covers the button and
  	        // its centre gravity puts the class name in the middle of the icon.
  	        rll.addRule(RelativeLayout.ALIGN_LEFT, ib.getId());
  	        rll.addRule(RelativeLayout.ALIGN_RIGHT, ib.getId());  	 
  	        rll.addRule(RelativeLayout.ALIGN_BOTTOM, ib.getId());  	 
  	        rll.addRule(RelativeLayout.ALIGN_TOP, ib.getId());  	 
  	        
  	      tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
  	        
  		 	RelativeLayout.LayoutParams ibrl = new RelativeLayout.LayoutParams(  	                    
  	                RelativeLayout.LayoutParams.WRAP_CONTENT,
  	                RelativeLayout.LayoutParams.WRAP_CONTENT);
  		 
  		 	// add layout placement constraints
  		 	if (lastStudyClassID != 0) {
  				// Each button after the first sits to the right of the previous one with bottoms
  				// aligned and a small left margin. The first gets no rules and lands at the
  				// container's top-left; a lastStudyClassID of 0 means no button has been placed
  				// yet.
  				ibrl.addRule(RelativeLayout.RIGHT_OF, lastStudyClassID);
  				ibrl.addRule(RelativeLayout.ALIGN_BOTTOM, lastStudyClassID);
  				ibrl.leftMargin = (int) IconceptUtil.pixelsToSp(StudyClassActivity.this, 5f);
  			
  			}
  		 
  		 	// The button is added before its label, so the label is drawn on top.
  		 	studyClassCont.addView(ib,ibrl);  		 	
  		 	studyClassCont.addView(tv, rll);	

  		 	// The id is remembered so the next button can be placed to the right of this one.
  		 	lastStudyClassID = tmpStudyClassId;
    	}
    	
	}
	
	/**
	 * Handles the date status from doProcessing. Below -1, the backdated-time dialog is shown and
	 * nothing loads. Otherwise the profile XML is reloaded into IconceptModel and saved to the
	 * database. PackageLoader then starts if the school info file exists; if not, the
	 * content-unavailable dialog appears. Example: -2 shows the dialog, -1 loads without calling
	 * storeStartData, and 0 or above loads and stores it.
	 */
	public void showStudyClasses(int timeStatus){

		if(timeStatus < -1){			
			showSystemTimeBackDatedPopUp();
		}else{
			try {				
				 String userProfileXML = IconceptUtil.getUserProfileXML(this);
				 if(userProfileXML!=null){
					 IconceptModel.setUserProfile(userProfileXML);
				 }				 
				 UserProfile up = IconceptModel.getUserProfile();
			
				 DBHelper dbService= new DBHelper(IconceptModel.context);
				 
				 // saveUserInfo gets 1 when the screen opened after an offline registration and 0
				 // otherwise.
				 if(toupdateProfile){
					 dbService.saveUserInfo(up, 1);
				 }else{					
					 dbService.saveUserInfo(up, 0);
				 }
				 File f = IconceptUtil.getSchoolInfoFilePath();			

				 if(!f.exists()){
					 
					 CustomLogger.i(getClass().toString(), " ! f.exist ");
					showLNContentUnavail();					
				 }else{								
		    
					if(timeStatus!=-1){
					 	IconceptUtil.storeStartData(this);
					}
					
					PackageLoader packageLoader = new PackageLoader(this);
					packageLoader.execute();
				
				}	
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), "showStudyClasses", e);
			}
			
			// When the primary content root differs from the device's external storage root, two
			// login files are checked. One is on that root; the other is in private storage, named
			// with the card's CID. Each valid one is added as an external profile, and then all
			// are merged.
			if(!IconceptModel.externalStorageDirPrimary.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
				try {
						String externalLoginFilePath = IconceptModel.externalStorageDirPrimary + "/data/login.app"; 
						File externalLoginFile = new File(externalLoginFilePath);
						if(externalLoginFile.exists()){									
							String cidOfSdcard = IconceptUtil.getCIDofSdcard(IconceptModel.externalStorageDirPrimary);
							boolean isValid = RegisterUtil.isValidProfile(this, externalLoginFile, cidOfSdcard, true);
							if(isValid){
								String externalProfileXML = IconceptModel.fetchData(externalLoginFile);
								if(externalProfileXML!=null){
									IconceptModel.addExternalProfile(externalProfileXML, IconceptModel.externalStorageDirPrimary);
								}
							}
							// The internal copy's name ends with the card's CID, so each card has
							// its own file. It is only checked when the card's own login file
							// exists.
							String internalLoginFilePath = getFilesDir() + "/login.app."+cidOfSdcard;
							File internalLoginFile = new File(internalLoginFilePath);
							if(internalLoginFile.exists()){
								isValid = RegisterUtil.isValidProfile(this, internalLoginFile, cidOfSdcard, true);
								if(isValid){
									String externalProfileXML = IconceptModel.fetchData(internalLoginFile);
									if(externalProfileXML!=null){
										IconceptModel.addExternalProfile(externalProfileXML,IconceptModel.externalStorageDirPrimary);
									}
								}
							}				    
							
						}

				} catch (Exception e) {
					CustomLogger.e(getClass().toString(), "showStudyClasses", e);
				}
			    // Merging runs even when reading the card's files failed, because the catch above
			    // only logs.
			    IconceptModel.mergeExternalProfiles();				    
			
			}					    
		}
	}
	
	/**
	 * Asks a guest user to log in or register. Yes sets the guest address to null before
	 * switchUser; No just closes the dialog, which can also be cancelled.
	 */
	private void activatePopUp(){
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
	            localBuilder.setTitle("LearnNext");
               localBuilder.setMessage("You cannot activate with Guest Profile, To Activate ?Please Login/Register with your details.Do you want to continue ?");
               localBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                	IconceptModel.guestEmailId=null;
                	switchUser();
                   }
             });
             localBuilder.setNegativeButton("No", null);
             localBuilder.setCancelable(true);
             localBuilder.show();
	}
	
	@Override
	public void onBackPressed() 
	{
		// The default handling runs first. The shared profile and model collections are then
		// cleared, so coming back here later starts from an empty model.
		super.onBackPressed();
		IconceptModel.clearUserProfile();
		setDefaults();
	}
	
	/**
	 * Repeats until the school info file appears. Retry restarts this activity when the file now
	 * exists and otherwise shows this same dialog again, which cannot be cancelled.
	 */
	public void showLNContentUnavail(){ 
	    AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
        localBuilder.setTitle("LearnNext");
		   localBuilder.setMessage("Content required for this application is not available. Please insert the SD card provided and try again");
		   localBuilder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,
		        int which) {
		    	File schoolInfoFile = new File(IconceptUtil.getfilePath("/schoolInfo.app"));
				if(schoolInfoFile.exists()){
			    	Intent intent = new Intent(StudyClassActivity.this,StudyClassActivity.class );
					StudyClassActivity.this.startActivity(intent);
					StudyClassActivity.this.finish();
				}else{
					dialog.dismiss();
					showLNContentUnavail();
				}
		        
		      }
		 });
		 localBuilder.setCancelable(false);
		 localBuilder.show();
	}
	
	@Override
	protected void onStart() {
		// Computes the screen diagonal in inches as sqrt((width/xdpi)^2 + (height/ydpi)^2), adding
		// 48 to the pixel height on API 12 and later. Example: 1280 by 800 at 160 dpi gives 8 and
		// 848/160 = 5.3, so sqrt(64 + 28.09) is about 9.6. This only runs when the school info
		// file exists.
		super.onStart();
		File f = new File(IconceptUtil.getfilePath("/schoolInfo.app"));
		
		if(f.exists()){			
	     	DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			//	get the pixel values from Display Metrics
			int sdkVer = Build.VERSION.SDK_INT;
			
			double x = dm.widthPixels,y = dm.heightPixels;
			
			if(sdkVer >= Build.VERSION_CODES.HONEYCOMB_MR1){
				y+=48;
			}
			
			x = Math.pow(x/dm.xdpi,2);						
			
			y = Math.pow(y/dm.ydpi,2);
			
			IconceptModel.screenSize = Math.sqrt(x+y);
			IconceptUtil.showMemoryStats(this,StudyClassActivity.class,"onStart()");
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();		
	    IconceptUtil.showMemoryStats(this,StudyClassActivity.class,"onStop()");
	}
	
	/**
	 * Each call builds a new FacebookManager bound to this activity and asks it to connect.
	 */
	public void facebookConnect(){
		FacebookManager fb = new FacebookManager();
		fb.activity = StudyClassActivity.this;
		fb.connect();
		
	}
	
	public void facebookLogout(){
		// Uses FacebookManager.fbUser's name, so it needs a logged-in user; facebookConnectClicked
		// only calls it in that case.
		String message = "You are currently logged in as "+FacebookManager.fbUser.getName()+". Do you want to logout?";
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
      localBuilder.setTitle("Alert");
		   localBuilder.setMessage(message);
		   localBuilder.setCancelable(true);
		   localBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface v,
		        int paramInt) {
		    	FacebookManager fb = new FacebookManager();
		    	fb.activity = StudyClassActivity.this;
				fb.disconnect();
		    }
		 });
		 localBuilder.setNegativeButton("Cancel",null);
		 localBuilder.show();
	}
	
	/**
	 * The logout and login-success callbacks post their text to alertHandler instead of calling
	 * showAlert directly, so the alert is raised on the handler's thread whichever thread runs the
	 * callback.
	 */
	@Override
	public void facebookLoggedout(){
		super.facebookLoggedout();
		Message msg = new Message();
        msg.obj = "You have successfully logged out of facebook";
        alertHandler.sendMessage(msg);
	}
	
	@Override
	public void facebookLoginSuccess(){
		super.facebookLoginSuccess();
    	Message msg = new Message();
        msg.obj = "You are logged into facebook as "+FacebookManager.fbUser.getName();
        alertHandler.sendMessage(msg);
	}
	
	/**
	 * When offline, an alert explains the failure. When online, a logged-in user is asked to log
	 * out and anyone else starts a connect.
	 */
	public void facebookConnectClicked(){
		if(!isOnline()){
			Message m = new Message();
			m.obj = "Unable to connect to facebook because of connectivity. Please check the internet connection and try again";		
			alertHandler.sendMessage(m);
		}else{
			if(FacebookManager.fbUser!=null){
				facebookLogout();
			}else{				
				System.out.println(" inside facebookconnectclicked else");
				facebookConnect();		
			}
			
		}
	}

	/**
	 * Creates a horizontal progress dialog starting at 0 and keeps it in downloadProgressDialog
	 * without showing it.
	 */
	public void showDownloadProgress(String message){

	    downloadProgressDialog = new ProgressDialog(this);
	    downloadProgressDialog.setTitle("LearnNext");
       	downloadProgressDialog.setMessage("Getting Ready ...");
    	downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    downloadProgressDialog.setProgress(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The download service is stopped whenever this screen leaves the foreground;
		// SyllabusLoader starts it again after the next board load.
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			stopService(new Intent(this, DownloadService.class));
    	}
		
		CustomLogger.i("MemoryStats:StudyClassActivity", "onPause Called !");
		
	}

	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        
		// Alt+Shift with gamepad button B shows the device token, or "Not ready" before startJetty
		// has stored it.
		if(event.isAltPressed() && event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_BUTTON_B){
			showAlert("Box:"+(IconceptModel.deviceToken!=null?IconceptModel.deviceToken:"Not ready"));
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK && isPopUpShowing) {
			popupWindow.dismiss();
		}

		// The key still goes to the superclass, so Back keeps its default handling after the
		// pop-up is dismissed.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Makes a blocking network call and is run from LogoutAsyncTask.doInBackground. Local state is
	 * cleared and loggedOut set only when the server returned a response. A null response or any
	 * exception returns early with loggedOut still false, which LogoutAsyncTask reports as a
	 * failure. With no profile or user id it does nothing.
	 */
	public void logout(){	
		
		if(IconceptModel.getUserProfile()!=null&&IconceptModel.getUserProfile().userId!=null){
			String deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			String logoutURL = IconceptModel.remoteServerBaseURL+"/mobile/logout.htm?userId="+IconceptModel.getUserProfile().userId+"&deviceId="+deviceId+ "&brand=" +IconceptUtil.getBrand();
			try {

				InputStream responseStream = IconceptUtil.getURLResponse(logoutURL,null,null,null);
				
				if(responseStream==null){
					return;
				}
				try {
					responseStream.close();
				} catch (IOException e) {
					CustomLogger.e(getClass().toString(), "logout()", e);
				}
				
			} catch (Exception e) {
				CustomLogger.e(getClass().toString(), "logout()", e);
				return;
			}
			
			if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
				stopService(new Intent(this, DownloadService.class));
	    	}

			IconceptModel.clearUserProfile();
			// Clearing LNPref also removes the saved board, so the next login asks for a board
			// again.
			getSharedPreferences("LNPref",MODE_PRIVATE).edit().clear().commit();
			setDefaults();
			loggedOut = true;
		}
	
	}
	
	/**
	 * Empties the cached assessments and definitions. Only when ContentQueueManager has been
	 * initialised does it pause the queue and drop all pending chapters; getInstance is not called
	 * otherwise.
	 */
	public void clearContentDownloadInfo(){

		IconceptModel.syllabusAssessments.clear();
		IconceptModel.syllabusDefinitions.clear();
		
		if(ContentQueueManager.isInitialized){
			ContentQueueManager queueManager = ContentQueueManager.getInstance(this);
			queueManager.pauseQueueDownload();
				
			queueManager.toDownloadChapterList.removeAllElements();
			t=null;
		}
	}
	
	/**
	 * Stops downloads and clears preferences before branching. Online, it runs LogoutAsyncTask,
	 * which moves to DemoActivity only if the server logout succeeds. Offline, it resets the model
	 * and goes to DemoActivity at once without contacting the server.
	 */
	public void switchUser(){
		
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
   			stopService(new Intent(this, DownloadService.class));
       	}

		clearContentDownloadInfo();
		
		getSharedPreferences("LNPref",MODE_PRIVATE).edit().clear().commit();
		
		if(isOnline()){
			
			CustomLogger.i(getClass().toString(), "Enter switch User() in online mode");
			new LogoutAsyncTask(this).execute();

		}else{
			setDefaults();
			IconceptModel.clearUserProfile();
			CustomLogger.i(getClass().toString(), "Enter switch User() in onffline mode");
			Intent intent = new Intent(this,DemoActivity.class );
    		startActivity(intent);
    		this.finish();			
		}
	}
	
	/**
	 * Runs logout off the UI thread, then reads the activity's loggedOut flag on the UI thread to
	 * choose between moving to DemoActivity and showing an alert.
	 */
	class LogoutAsyncTask extends AsyncTask{
		private StudyClassActivity studyClassActivity;
		public LogoutAsyncTask(StudyClassActivity activity) {
			this.studyClassActivity=activity;
		}
		
		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			if(studyClassActivity.loggedOut){
				
				setDefaults();
				IconceptModel.clearUserProfile();
				Intent intent = new Intent(studyClassActivity,DemoActivity.class );
	    		startActivity(intent);
	    		studyClassActivity.finish();
			}else{
				showAlert("Unable to sign in as different user as we are unable to communicate with the server");
			}
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			studyClassActivity.logout();			
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Opens RegisterActivity in activation mode, adding the sdcard extra when called from the
	 * SD-card panel, and finishes this screen. The activation pop-up is dismissed first if it is
	 * showing.
	 */
	public void activate(boolean isFromSdcardPanel){
		Intent intent = new Intent(this,RegisterActivity.class );
		intent.putExtra("activate", true);
		if(isFromSdcardPanel){
			intent.putExtra("sdcard", true);
		}
		this.startActivity(intent);
		if(isactivatePopUpshowing){
			activationPopUp.dismiss();
			isactivatePopUpshowing=false;
		}
		this.finish();
	}
	
	public void setLoginStatus(UserProfile userProfile) {
		
		// Picks the display name in the order userName, firstName, then a generic greeting. The
		// email is set whenever the profile is non-null, and a null profile leaves the views
		// unchanged.
		if (userProfile != null) {
			if (userProfile.userName != null) {
				logininfo.setText("Welcome  " + userProfile.userName);
				userNameText.setText(userProfile.userName);

			} else if (userProfile.firstName != null) {
				logininfo.setText("Welcome  " + userProfile.firstName);
				userNameText.setText(userProfile.firstName);
			} else {
				logininfo.setText("Welcome User");
				userNameText.setText("");
			}
			userEmailText.setText(userProfile.emailId);
		}
	}

	public void showLoginPage(boolean isFromCP, Bundle extras) {
		
		// The shared model is reset before either screen opens. When isFromCP is true, extras must
		// be non-null; onCreate only sets isFromCP when extras held URISTR.
		setDefaults();
		
		// Online goes to RegisterActivity and offline to OfflineRegistrationActivity; either way
		// this screen finishes.
		if(isOnline()){ 
	    	Intent intent = new Intent(this,RegisterActivity.class );
	    	if (isFromCP){
	    		intent.putExtra("URISTR", extras.getString("URISTR"));
	    		intent.putExtra("CONTENT_LOCATION", extras.getString("CONTENT_LOCATION"));
	    	}
	    	startActivity(intent);
	    	finish();
		}else{
			CustomLogger.i(getClass().toString(), "Enter showloginPage() in onffline mode");
			Intent intent = new Intent(this,OfflineRegistrationActivity.class );
    		startActivity(intent);
    		this.finish();			
		}
	
	}
	
	/**
	 * Starts WelcomeFragment as an activity with the isFirstTime extra and finishes this screen.
	 */
	public void showWelcomePage(boolean isFirstTime) {		
		Intent intent = new Intent(this,WelcomeFragment.class );
		intent.putExtra("isFirstTime", isFirstTime);
		
		startActivity(intent);
		finish();
	}
 
	public void markInstallCompleted(){
		try {
			// Writes "success" to installComplete.app in private storage, replacing any earlier
			// content; failures are only logged.
			FileOutputStream fos =  this.openFileOutput("installComplete.app", MODE_PRIVATE);
			fos.write("success".getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			CustomLogger.e(getClass().toString(), "markInstallCompleted()",e);
		}
	}

	/**
	 * Returns true only when an active network exists and reports connected; no active network
	 * counts as offline.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Resets the IconceptModel state tied to the current user. Each collection is emptied only
	 * when it is non-null, the selected board is dropped, and a non-null guest address becomes an
	 * empty string. It is static so the other screens can call it without an instance.
	 */
	public static void setDefaults(){
		if(IconceptModel.allowedBoards!=null)
			IconceptModel.allowedBoards.clear();
		if(IconceptModel.subscriptions!=null)
			IconceptModel.subscriptions.clear();
		
		if(IconceptModel.availableSyllabiMap!=null)
			IconceptModel.availableSyllabiMap.clear();
		
		if(IconceptModel.syllabiSubscriptionsMap!=null)
			IconceptModel.syllabiSubscriptionsMap.clear();
		
		if(IconceptModel.externalProfiles!=null)
			IconceptModel.externalProfiles.clear();
		
		if(IconceptModel.availableSubscribableUnits!=null)
			IconceptModel.availableSubscribableUnits.clear();
	
		if(IconceptModel.selectedBoard!=null)
			IconceptModel.selectedBoard = null;
		if(IconceptModel.guestEmailId!=null)
			IconceptModel.guestEmailId = "";
		
	}
	/**
	 * Path detection runs first and its failure is only logged, so the base URL and app properties
	 * are set either way.
	 */
	public void setConfigurations(){
		try {
			IconceptUtil.detectExistingPath(this.getApplicationContext());
		} catch (Exception e) {
			CustomLogger.e("StudyClassActivity", "setConfigurations()", e);
		}
		IconceptUtil.setRemoteServerBaseURL();		
		IconceptUtil.setAppProperties();
	}
	
	/**
	 * Loads the school info XML into IconceptModel when the file exists; a missing file or a null
	 * read leaves the model unchanged.
	 */
	public void setSchoolInfo(){
		File f = IconceptUtil.getSchoolInfoFilePath();
		if(f.exists()){
			try {
				String schoolInfoXML = IconceptModel.fetchData(f);
				if(schoolInfoXML!=null){
					IconceptModel.setSchoolInfo(schoolInfoXML);						
				}
			} catch (Exception e) {
				CustomLogger.e("StudyClassActivity", "setSchoolInfo()", e);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The extras are read before anything else. URISTR sets isFromCP, and
		// IF_REGISTERED_OFFLINE set to true makes the profile save use mode 1.
		extras = getIntent().getExtras();
		if (extras != null) 
		{
			if (extras.getString("URISTR") != null)
			{
				isFromCP = true;
			}
		}
		if (extras != null) 
		{
			if (extras.getBoolean("IF_REGISTERED_OFFLINE")!= false)
			{
				toupdateProfile = true;
			}
		}

		// IconceptModel gets this activity as its context before setDefaults and doProcessing,
		// which run straight after.
		IconceptModel.context = this;
		IconceptModel.activity=this;
		checkUpgrade=true;
		setDefaults();
		doProcessing();

	}
		
	/**
	 * For the brand checked here only a banner dialog is shown. Otherwise views, pop-ups and
	 * listeners are built in a fixed order: getViewsFromLayout comes first because later steps use
	 * the views it finds, and setLogOutPopUpWindow creates the name and email views that
	 * setLoginStatus fills. Then the stored profile decides the path: no profile file leads to
	 * login, and an existing valid profile with a date status of -2 or above loads the classes.
	 */
	private void doProcessing() {

		startJetty();
		
		if(getBrand().equals("pengala")) {
			showPengalaBanner();
		} else {	
			setContentView(R.layout.studyclass);
			
			getViewsFromLayout();
			setViewResources();
			setViewsBasedOnDeviceDensity();
			setSdCardActivationLayout();
			setLogOutPopUpWindow();
			setFeatureToolWindow();
			setClickListenersForAllViews();
			
			// The date status is passed on to showStudyClasses, which treats -2 as backdated time.
			int status = IconceptUtil.validateDate(this);
			String deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			File profileFile = IconceptUtil.getUserProfileFile(this);
			if(profileFile!=null){
				if(profileFile.exists()&&RegisterUtil.isValidProfile(
						getBaseContext(), profileFile, deviceId, false)&&status >= -2){
					CustomLogger.i("StudyClassActivity.class", "profile exists :"+profileFile.exists());
					CustomLogger.i("StudyclassActivity.class", "Trying to load classes");
					showStudyClasses(status);
					setLoginStatus(IconceptModel.getUserProfile());
				}

			}else{
				showLoginPage(isFromCP,extras);
			}

		}
	}
	
	protected void getValidateDate(){
		int status = IconceptUtil.validateDate(this);
		// Only logs the date status, labelling -2 and above as correct time.
		CustomLogger.i("StudyClassActivity.class", " time status : "+ (status >= -2 ? "correct time :"+status : "Outdated Time :"+ status));			
	}
	
	/**
	 * Posts "true" to handler1 so the feature-tool window opens through the handler.
	 */
	protected void openPopUpWindow() {  	
		    Message msg = new Message(); 
	        msg.obj = "true";
	        handler1.sendMessage(msg);
	 }

	/**
	 * Posts "true" to handler2; setPopUpWindowHelp must have created the help window first.
	 */
	protected void openPopUpWindowHelp() {  	
	    Message msg = new Message(); 
        msg.obj = "true";
        handler2.sendMessage(msg);
	 }
	 
	 /**
	  * Shows the account pop-up when it exists and is hidden, and dismisses it otherwise.
	  * Placement follows the feature-tool window, top-right under the header, except that screens
	  * outside the large and xlarge classes get 400 pixels of width instead of 500.
	  */
	 private void showOrHideLogOutWindow(){
		 
		 if(popUpWindowLogOut!=null&&!popUpWindowLogOut.isShowing())
		 {
		 		int xdpi = getResources().getConfiguration().screenLayout
							& Configuration.SCREENLAYOUT_SIZE_MASK;
				
				DisplayMetrics metrics = new DisplayMetrics();   
		 		getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				switch (xdpi) {
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:		
					popUpWindowLogOut.showAtLocation(getWindow().getDecorView(),
							Gravity.RIGHT | Gravity.TOP, 0, 100);
					popUpWindowLogOut.update(0,toplayout.getHeight()+30, 500, WindowManager.LayoutParams.WRAP_CONTENT);
				
					break;
				case  Configuration.SCREENLAYOUT_SIZE_LARGE :
					switch (metrics.densityDpi) {
					case DisplayMetrics.DENSITY_MEDIUM:
						popUpWindowLogOut.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popUpWindowLogOut.update(0,toplayout.getHeight()+23, 380, WindowManager.LayoutParams.WRAP_CONTENT);
					
						break;
					case DisplayMetrics.DENSITY_LOW:
						popUpWindowLogOut.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popUpWindowLogOut.update(0,toplayout.getHeight()-2, 300, WindowManager.LayoutParams.WRAP_CONTENT);
						
						break;
					case DisplayMetrics.DENSITY_HIGH:
						popUpWindowLogOut.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popUpWindowLogOut.update(0,toplayout.getHeight()+23, 380, WindowManager.LayoutParams.WRAP_CONTENT);
					
						break;
					
					default:
						popUpWindowLogOut.showAtLocation(getWindow().getDecorView(),
								Gravity.RIGHT | Gravity.TOP, 0, 100);
						popUpWindowLogOut.update(0,toplayout.getHeight()+30, 500, WindowManager.LayoutParams.WRAP_CONTENT);
						
						break;
					}					
					break;	
				default:					
					popUpWindowLogOut.showAtLocation(getWindow().getDecorView(),
							Gravity.RIGHT | Gravity.TOP, 0, 100);
					popUpWindowLogOut.update(0,toplayout.getHeight()+30, 400, WindowManager.LayoutParams.WRAP_CONTENT);
					
					break;
				}
			
		 }else{
			 popUpWindowLogOut.dismiss();
		 }	
	 }
	 
	 /**
	  * Downloads and unpacks two archives, each only when its marker file is missing. The first
	  * runs on t1 and is joined, so the caller waits for it. The second then starts on t2 and is
	  * not joined, so it may still be running when this returns. SyllabusLoader calls this from
	  * doInBackground.
	  */
	 public void startPrequisiteDownload(){
		 Thread t1 = new Thread(){
			 @Override
			 public void run(){
				 // Data is written to a .part file and renamed to the final name only after the
				 // copy loop finishes.
				 File f = new File("/mnt/sdcard/client.zip.part");
				 File destFile = new File("/mnt/sdcard/client.zip");
				 try {
					InputStream is = IconceptUtil.getURLResponse(IconceptModel.remoteServerBaseURL+"/download/client.zip",null,null,null);
					
					if(is!=null){
						OutputStream os = null;
						try {
						os = new FileOutputStream(f);
						  byte[] buf = new byte[1024];
						  int len;
						  
						  // The loop stops on a return of 0 or -1.
						  while ((len = is.read(buf)) > 0) 
						  {
						    os.write(buf, 0, len);						    
						  }					 
						  } finally {
						    try {
						      if(os!=null) os.close();
						    } finally {
						      is.close();
						    }
						  }
						  try {
								f.renameTo(destFile);
						  } catch (Exception e) {
								CustomLogger.e(getClass().toString(), null, e);
							}	
						  // The marker file is created only after extraction returns normally. If
						  // extraction throws, the outer catch logs it and the next call downloads
						  // again.
						  StudyClassActivity.this.extractPrerequisites(destFile.getAbsolutePath());	
						  File clientFile = new File ("/mnt/sdcard/client.app");
						  clientFile.createNewFile();  
						
					}
				} catch (Exception e) {
					
					CustomLogger.e(getClass().toString(), "startPrequisiteDownload()",e);					
				}
			 }
		 };
		 
		 Thread t2 = new Thread(){
			 @Override
			 public void run(){
				 
					 try {
							File f = new File("/mnt/sdcard/exercise.zip.part");
							 File destFile = new File("/mnt/sdcard/exercise.zip");
							InputStream is = IconceptUtil.getURLResponse(IconceptModel.remoteServerBaseURL+"/download/exercise.zip",null,null,null);
							
							if(is!=null){
								OutputStream os = null;
								try {
								os = new FileOutputStream(f);
								  byte[] buf = new byte[1024];
								  int len;
								  
								  while ((len = is.read(buf)) > 0) 
								  {
								    os.write(buf, 0, len);
								  }							
								  } finally {
								    try {
								      if(os!=null) os.close();
								    } finally {
								      is.close();
								    }
								  }
								  try {
										f.renameTo(destFile);
								  } catch (Exception e) {
										CustomLogger.e(getClass().toString(), null, e);
									}
								  
								   StudyClassActivity.this.extractPrerequisites(destFile.getAbsolutePath());
								   File clientFile = new File ("/mnt/sdcard/exercise.app");									  
								   clientFile.createNewFile();  
								
							}
						} catch (Exception e) {
							CustomLogger.e(getClass().toString(), "startPrequisiteDownload() t2",e);
						}						 
			 }		 	
		 };
		 
		 try {
			File file = new File("/mnt/sdcard/client.app");		
			
			  if(!file.exists())
			  {
				     // Joining t1 makes the caller wait for the first archive, so t2 never starts
				     // alongside it.
				     t1.start();
				     t1.join();					    				  					  
			   }
			  
			File exerciseFile = new File("/mnt/sdcard/exercise.app");
			  if(!exerciseFile.exists()){
				 t2.start();
				
			  }
			  
		} catch (Exception e) {
			e.printStackTrace();
			CustomLogger.e(getClass().toString(), "startPrequisiteDownload() after t2",e);
		}	
		 
	 }
	
	 /**
	  * Shows a progress dialog, then assigns syllabi for the chosen board and fetches the archives
	  * in the background. Back on the UI thread it starts the download service and builds the
	  * class buttons.
	  */
	 class SyllabusLoader extends AsyncTask{

		 ProgressDialog dialog;
			StudyClassActivity studyClassActivity;
					
			public SyllabusLoader(StudyClassActivity activity){
				this.studyClassActivity = activity;
			}
			
			@Override
			protected void onPreExecute() {			
				super.onPreExecute();				
				dialog = ProgressDialog.show(studyClassActivity, "","Loading your syllabus.....", true);			
			}
			
			@Override
			protected Object doInBackground(Object... params) {			
				try {

					assignProfileSyllabi();
					startPrequisiteDownload();
					CustomLogger.i(getClass().toString(), "startPrequisiteDownload");
				} catch (Exception e) {
					CustomLogger.e(getClass().toString(), "SyllabusLoader ",e);
				}				
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				startDownloadService();
				createStudyClassButtons();
				
				// Pending chapters for the user are loaded into the queue only when online, when a
				// latest version other than "-1" is known and when the brand lacks the excluded
				// name. userId must be a numeric string for parseInt.
				if(isOnline()&&!IconceptModel.latestVersion.equals("-1")){
					if(IconceptUtil.getBrand().toLowerCase().indexOf("edutor")==-1){
						ContentQueueManager queueManager = ContentQueueManager.getInstance(StudyClassActivity.this);
	        			DownloadChapterDAO dao = DownloadChapterDAO.getInstance(StudyClassActivity.this);
	        			int userId = Integer.parseInt(IconceptModel.getUserProfile().userId);
	        			queueManager.toDownloadChapterList = dao.getAllToDownloadChapters(userId);
					}
					
				}
								
				// The dialog is dismissed last, after the buttons exist.
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
	 }
	 
	 /**
	  * If DownloadService.computeChapDiffThread is alive, waits for it in the background before
	  * opening DownloadManagerActivity. The user can cancel the dialog, but that does not stop the
	  * task.
	  */
	 class DownloadListLoader extends AsyncTask{

		 ProgressDialog dialog;
			StudyClassActivity studyClassActivity;
					
			public DownloadListLoader(StudyClassActivity activity){
				this.studyClassActivity = activity;
			}
			
			@Override
			protected void onPreExecute() {			
				super.onPreExecute();				
				dialog = ProgressDialog.show(studyClassActivity, "","Just a Moment ...", true);
				dialog.setCancelable(true);
			}
			
			@Override
			protected Object doInBackground(Object... params) {			
				try {
						
					Thread t = DownloadService.computeChapDiffThread;
					if(t!=null && t.isAlive()){
						if(t!=null){
							DownloadService.computeChapDiffThread.join();
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					CustomLogger.e(getClass().toString(), "DownloadListLoader",e);
				}				
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);		
				startActivity(new Intent(StudyClassActivity.this, DownloadManagerActivity.class));
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
	 }
	 
	 @Override
	protected void onDestroy() {
		super.onDestroy();		
		// Cancels any DownloadListLoader, closes its dialog and stops the download service, so
		// neither continues after this screen.
		if(downloadListLoader!=null){
			downloadListLoader.cancel(true);
			if(downloadListLoader.dialog!=null&&downloadListLoader.dialog.isShowing()){
				downloadListLoader.dialog.dismiss();
			}
		}
		if (IconceptUtil.isMyServiceRunning(DownloadService.class)) {
			stopService(new Intent(this, DownloadService.class));
    	}
		System.gc();
		CustomLogger.i("MemoryStats:StudyClassActivity", "OnDestroy Called !");
	}
	 
	 /**
	  * Loads the content version, syllabi and all subscriptions in the background; each failure is
	  * logged without stopping the rest. onPostExecute then decides. No subscriptions on the
	  * profile shows the activation dialog. Model subscriptions with no allowed board give one
	  * alert, no model subscriptions give another, and otherwise the board picker opens.
	  */
	 class PackageLoader extends AsyncTask{
			
		 ProgressDialog dialog;
			StudyClassActivity studyClassActivity;
					
			public PackageLoader(StudyClassActivity activity){
				this.studyClassActivity = activity;
			}
			
			@Override
			protected void onPreExecute() {			
				super.onPreExecute();				
				dialog = ProgressDialog.show(studyClassActivity, "","Loading your subscriptions.....", true);				
			}
			
			@Override
			protected Object doInBackground(Object... params) {			
				try {
					getContentVersion();
					assignProfileSyllabi();
				    CustomLogger.i(getClass().toString(), "assignProfileSyllabi");
				} catch (Exception e) {
					CustomLogger.e(getClass().toString(), "PackageLoader",e);
				}				
				try{
					IconceptModel.loadAllSubscriptions();
				}
				catch(Exception e){
					CustomLogger.e(getClass().toString(), "PackageLoader",e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				
				if(IconceptModel.getUserProfile().subscriptions==null||IconceptModel.getUserProfile().subscriptions.size()==0){					
					showActivateDialog();
				}else{
					if((IconceptModel.subscriptions.size() > 0) && (IconceptModel.allowedBoards.size() < 1)){
						IconceptUtil.showAlert(studyClassActivity.getResources().getString(R.string.no_board_msg), IconceptModel.context, false,false);
					}else if(IconceptModel.subscriptions.size() < 1){
						IconceptUtil.showAlert(studyClassActivity.getResources().getString(R.string.not_able_towrite_msg),IconceptModel.context, false, false);
					}else{
						showBoards();
					}
				}
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
	 }
	
		public void showSubjectsOfStudyClass(View view){
			// The clicked view's id is the study class id set in createStudyClassButtons. The
			// class found by it is stored in IconceptModel.studyClass before SubjectActivity
			// starts.
			int id = view.getId();
			StudyClass studyClass = IconceptModel.getStudyClassOfId(id);
			IconceptModel.studyClass = studyClass;
			Intent intent = new Intent(view.getContext(),SubjectActivity.class );
			startActivity(intent);
			
		}
		
		/**
		 * Starts DownloadService; SyllabusLoader calls this after each board load.
		 */
		private void startDownloadService() {		
			Intent serviceIntent = new Intent(this, DownloadService.class);
			startService(serviceIntent);
		}
		
		/**
		 * Returns whether the school info file exists and logs the result.
		 */
		private boolean isSchoolInfoExists(){

			File schoolInfoFile = IconceptUtil.getSchoolInfoFilePath();
			
			CustomLogger.i(TAG, "isSchoolInfoExists() "+ schoolInfoFile.exists());
			
			return schoolInfoFile.exists();				
		}
	 
	/**
	 * Shown instead of the normal screen for the brand checked in doProcessing. Its only button
	 * sends an intent with a custom action and scheme and finishes this screen; the dialog cannot
	 * be cancelled.
	 */
	private void showPengalaBanner(){
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
		localBuilder.setTitle("Message");
        localBuilder.setPositiveButton("Return to Pengala", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent("com.pengala.LAUNCH", Uri.parse("pengala://"));
				startActivity(intent);
				StudyClassActivity.this.finish();
			}
		});
		
		localBuilder.setMessage("Oops. Content not specified. Please open a video from the Vidyanext app");
		localBuilder.setCancelable(false);
		localBuilder.show();
		
	}

	/**
	 * Reads the brand string from IconceptUtil.appProperties and casts it to String.
	 */
	private String getBrand() {
		return (String) IconceptUtil.appProperties.get("brand");
	}
	
	/**
	 * Must run after setContentView. The visibility values 4 and 0 are View.INVISIBLE and
	 * View.VISIBLE, so the panel and the two buttons start hidden while showbar is false.
	 */
	private void getViewsFromLayout(){
		toplayout = (LinearLayout) findViewById(R.id.topLayout);
		tablayout = (LinearLayout) findViewById(R.id.tabLayout);
		welcumlbl = (TextView) findViewById(R.id.welcumText);
		welcumlbl.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(18f)));
		logininfo = (TextView) findViewById(R.id.loginInfo);		
		boardName =(TextView) findViewById(R.id.boardName);
		rightpanel=(LinearLayout)findViewById(R.id.rightPanel);
		lnbrandImg = (ImageView) findViewById(R.id.ln_cobrand_img);
		userImage = (ImageView) findViewById(R.id.userImg);
		boardSpinnerLayout = (LinearLayout) findViewById(R.id.brdSpinnerLayout);
		boardDropDown = (Spinner) findViewById(R.id.boardSpinner);
		dropDownBtn = (Button) findViewById(R.id.dropdown);
		logoutBtn = (Button) findViewById(R.id.switchUserBtn);		
		
	 	activateBtn = (Button) findViewById(R.id.activateBtn);		
		fbBtn1 = (Button) findViewById(R.id.fbBtn1);
		ftoolBtn = (Button) findViewById(R.id.ftoolimg);

		if(!showbar){
			logoutBtn.setVisibility(4);
			rightpanel.setVisibility(4);
			activateBtn.setVisibility(4);
		}else{
			logoutBtn.setVisibility(0);
			rightpanel.setVisibility(0);
			activateBtn.setVisibility(0);
		}
	}
	
	/**
	 * Builds pressed and normal state drawables for the header buttons. activateBtn and logoutBtn
	 * each get their own copy through getConstantState().newDrawable, so they do not share one
	 * drawable's state.
	 */
	private void setViewResources(){
		StateListDrawable ftoolStates = new StateListDrawable();
		ftoolStates.addState(new int[] {android.R.attr.state_pressed},
				getResources().getDrawable(R.drawable.ftool_hover));
		ftoolStates.addState(new int[] {}, getResources().getDrawable(
				R.drawable.ftool));
		ftoolBtn.setBackgroundDrawable(ftoolStates);

		StateListDrawable logout_activate_state = new StateListDrawable();
		logout_activate_state.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable( R.drawable.cal_side_arrowkeys_bg));
		logout_activate_state.addState(new int[] {}, getResources().getDrawable(
				R.drawable.cal_side_arrowkeys_bg_hover) );

		activateBtn.setBackgroundDrawable(logout_activate_state.getConstantState().newDrawable(getResources()));
		logoutBtn.setBackgroundDrawable(logout_activate_state.getConstantState().newDrawable(getResources()));	

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.fb_hover));
		states.addState(new int[] {}, getResources().getDrawable(
				R.drawable.fb_normal) );
		fbBtn1.setBackgroundDrawable(states);
		
		StateListDrawable userStates = new StateListDrawable();
		userStates.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.user_hover));
		userStates.addState(new int[] {}, getResources().getDrawable(
				R.drawable.user_normal) );
		userImage.setBackgroundDrawable(userStates);			
	}
	
	/**
	 * Sets the login and board text sizes from the screen-size class and density. Example: a
	 * normal screen at high density gets 12 and 15, a large screen at an unlisted density gets 18
	 * and 20, and normal screens at other densities keep the layout's sizes.
	 */
	private void setViewsBasedOnDeviceDensity(){
		
		int xdpi = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		DisplayMetrics metrics = new DisplayMetrics();   
 		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		switch (xdpi) {
		case  Configuration.SCREENLAYOUT_SIZE_LARGE :
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_XHIGH:
				logininfo.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(18f)));
				boardName.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(18f)));
			
				break;
			
			default:
				logininfo.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(18f)));
				boardName.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(20f)));
				break;
			}					
			break;	
		case  Configuration.SCREENLAYOUT_SIZE_NORMAL :					 			
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				logininfo.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(12f)));
				boardName.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(15f)));
				break;
			default:
				break;
            }
			break;	
		case  Configuration.SCREENLAYOUT_SIZE_XLARGE :
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_XHIGH:
				logininfo.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(12f)));
				boardName.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(15f)));
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				logininfo.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(18f)));
				boardName.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(18f)));
				break;
			default:
				break;
			}
			break;
		default:					
			logininfo.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(12f)));
			boardName.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(15f)));
			break;
		}
		
	}
	
	/**
	 * Builds the SD-card activation pop-up. Close has both a touch and a click listener, and the
	 * touch listener returns true, consuming the event. Online, activate is called with false for
	 * activation and true for unlock. Offline, each button dismisses the pop-up and offers
	 * OfflineActivationActivity or SDCardUnlockActivity.
	 */
	private void setSdCardActivationLayout(){
		activationPopUp = new PopupWindow(this);

		inflater = LayoutInflater.from(this);

		activatePopUplayout = inflater.inflate(R.layout.activate_popup_layout,null);		
		
		Button unlockBtn = (Button) activatePopUplayout.findViewById(R.id.unlockBtn);
	    Button onlineActivateBtn = (Button) activatePopUplayout.findViewById(R.id.activateBtn);
	    Button closeActivateBtn = (Button) activatePopUplayout.findViewById(R.id.close_button);

	    closeActivateBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isactivatePopUpshowing=false;
				activationPopUp.dismiss();
				return true;
			}
		});
	    
	    closeActivateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isactivatePopUpshowing=false;
				activationPopUp.dismiss();
				
			}
		});
	    
	    onlineActivateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isOnline()){
					activate(false);
				}else{
					activationPopUp.dismiss();
    				AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
    				localBuilder.setTitle("LearnNext");
    		        localBuilder.setMessage("Device does not seem to have internet connectivity. Do you want to activate the product offline?");
    		        localBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
    		          @Override
    		          public void onClick(DialogInterface dialog,
    		              int which) {
    		            
    		              Intent intent = new Intent(StudyClassActivity.this, OfflineActivationActivity.class);
    		              StudyClassActivity.this.startActivity(intent);
    		              StudyClassActivity.this.finish();
    		            
    		          }
    		        });
    		        localBuilder.setNegativeButton(
    		            "Cancel", null);
    		        localBuilder.setCancelable(false);
    		        localBuilder.show();
					
				}
				
			}
		});
	    
	    unlockBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(isOnline()){
					activate(true);
				}else{
					activationPopUp.dismiss();
    				AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
    				localBuilder.setTitle("LearnNext");
    		        localBuilder.setMessage("Device does not seem to have internet connectivity. Do you want to unlock the sdcard offline?");
    		        localBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
    		          @Override
    		          public void onClick(DialogInterface dialog,
    		              int which) {
    		            
    		              Intent intent = new Intent(StudyClassActivity.this, SDCardUnlockActivity.class);
    		              StudyClassActivity.this.startActivity(intent);
    		              StudyClassActivity.this.finish();
    		            
    		          }
    		        });
    		        localBuilder.setNegativeButton(
    		            "Cancel", null);
    		        localBuilder.setCancelable(false);
    		        localBuilder.show();
				}
				
			}
		});
	    
	    activationPopUp.setContentView(activatePopUplayout);
		
	}
	
	/**
	 * Builds the feature-tool grid pop-up, which is outside-touchable and focusable. Grid items
	 * are built from drawables in the same order as the static fTools list, and the click handler
	 * maps each position to an fTools name to choose the action.
	 */
	private void setFeatureToolWindow(){
		  popupWindowFtool=new PopupWindow(this);   
		  LinearLayout    linear = new LinearLayout(this); 
		  linear.setOrientation(LinearLayout.VERTICAL);           
		  layout1=LayoutInflater.from(this).inflate(R.layout.featuretool_gridview, null);
		  
		  popupWindowFtool.setOutsideTouchable(true);
		  popupWindowFtool.setFocusable(true);
		
		  GridMain=(GridView) layout1.findViewById(R.id.ftool_grid);				
		  	
		    Resources res = getResources();
			List<featuretool> fToolInfo=new ArrayList<featuretool>();

			fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.calendar_normal),"Calender"));
			fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.report_normal),"Reports"));
			fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.downlod_normal),"Download Manager"));
			fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.nexttools_normal),"Next Tools"));
			fToolInfo.add(new featuretool(BitmapFactory.decodeResource(res, R.drawable.help_normal),"Help"));		
			
	        GridMain.setAdapter(new FeaturedToolInfoAdapter(this,fToolInfo)); 
	        	   	        
	        GridMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {				
					
					featuretool fTool = fTools.get(position);
					String selectedftoolid=fTool.getName();
				
					if(selectedftoolid == "Calendar"){
					// The calendar needs API 11 or later; older versions get an alert instead.
					if(Build.VERSION.SDK_INT>=11){
						Intent intent = new Intent(StudyClassActivity.this,CalenderTabActivity.class );
						startActivity(intent);

					}else
						showAlert("This android version does not support calendar");
						
					}else if(selectedftoolid=="Reports"){
						Intent intent = new Intent(StudyClassActivity.this,TestReportTabActivity.class );
						startActivity(intent);
					}else if(selectedftoolid=="Download Manager"){
						// The download manager needs an initialised ContentQueueManager;
						// DownloadListLoader then waits for the chapter-diff thread before opening
						// it.
						if(ContentQueueManager.isInitialized){

				    		downloadListLoader = new DownloadListLoader(StudyClassActivity.this);
				    		downloadListLoader.execute();
						}else{
							showAlert("Unable to start download manager. Either server has disabled the feature (or) the application has logged in offline");
						}
					}else if(selectedftoolid=="Next Tools"){
						Intent intent = new Intent(StudyClassActivity.this,NextToolsActivity.class );
						startActivity(intent);
					}else if(selectedftoolid=="Help"){
						// The help window is built again on each visit before handler2 shows it.
						setPopUpWindowHelp();
						openPopUpWindowHelp();
					}

				}
			});
		  
		  if(ftoolstatus)
	      { 
			 isPopUpShowing=false;
	    	  popupWindowFtool.dismiss();  		
			}
	     
		  popupWindowFtool.setContentView(layout1);
		  popupWindowFtool.setAnimationStyle(android.R.style.Animation_Dialog);
		    
	}
		
	/**
	 * Builds the account pop-up and wires its actions. Buy opens the server's buy page in a
	 * browser with the session id, and refresh reloads subscriptions. Change board clears the
	 * saved board and reopens the picker, and logout switches user. Activate forwards to
	 * activateBtn, so the same guest and SD-card checks apply.
	 */
	private void setLogOutPopUpWindow(){
		popUpWindowLogOut = new PopupWindow(this);
		popUpWindowLogOut.setTouchable(true);
		popUpWindowLogOut.setFocusable(true);
		popUpWindowLogOut.setAnimationStyle(android.R.style.Animation_Dialog);
		View view = getLayoutInflater().inflate(R.layout.logout, null);
		userNameText = (TextView) view.findViewById(R.id.userNameText);
		userNameText.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(20f)));
		userEmailText = (TextView) view.findViewById(R.id.userEmailText);
		userEmailText.setTextSize(IconceptUtil.pixelsToSp(StudyClassActivity.this, Float.valueOf(15f)));

		TextView changeBrdBtn = (TextView) view.findViewById(R.id.changeBoardBtn);
		// A null transformation method removes any text transformation, such as all-caps, so
		// labels show as written.
		changeBrdBtn.setTransformationMethod(null);
		
		TextView activate = (TextView) view.findViewById(R.id.activateBtn);
		activate.setTransformationMethod(null);
		
		TextView logOutBtn = (TextView) view.findViewById(R.id.logoutBtn);
		logOutBtn.setTransformationMethod(null);
		
		TextView buyBtn = (TextView) view.findViewById(R.id.buy_button);
		buyBtn.setTransformationMethod(null);
		 
		TextView refreshBtn = (TextView) view.findViewById(R.id.refreshButton);
		refreshBtn.setTransformationMethod(null);
		// The refresh entry is hidden when the device is offline at the time the window is built.
		if(!IconceptUtil.isOnline())
			refreshBtn.setVisibility(View.GONE);
		
		buyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popUpWindowLogOut.dismiss();
					String url = IconceptModel.remoteServerBaseURL+"/user/buy.htm"+"?ICONCEPTSESSIONID="+IconceptModel.ICONCEPTSESSIONID;
					Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse(url));
				    startActivity(i);
					
			}
		});
		        
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popUpWindowLogOut.dismiss();
				refreshSubscriptions();
				
			}
		});
		
		changeBrdBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						popUpWindowLogOut.dismiss();
						clearSelectedBoard();
						showBoards();
						
					}
				});

		logOutBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						popUpWindowLogOut.dismiss();
						switchUser();
						
					}
				});
		activate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activateBtn.performClick();
			}
		});
		
		popUpWindowLogOut.setContentView(view);
		
	}
	
	/**
	 * Forgets the board both in memory and in LNPref, so getSelectedBoard then returns null and
	 * showBoards opens the picker dialog.
	 */
	public void clearSelectedBoard(){
		IconceptModel.selectedBoard =null;
		SharedPreferences lnPreference = getSharedPreferences("LNPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = lnPreference.edit();
		editor.remove("board");
		editor.commit();		
	}
	
	/**
	 * Creates a new help window on each call, showing the app's versionCode from PackageManager;
	 * its close button clears isPopUpShowing2 and dismisses it.
	 */
	private void setPopUpWindowHelp(){
		 popupWindowHelp=new PopupWindow(this);
				
		 LinearLayout    linear = new LinearLayout(this); 
		 linear.setOrientation(LinearLayout.VERTICAL);           
		 
		 helplayout=LayoutInflater.from(this).inflate(R.layout.customer_help_layout,null);
		server_version_text=(TextView) helplayout.findViewById(R.id.server_version);
		 try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode = info.versionCode;
			String versionName =info.versionName;
			server_version_text.setText("Version code - "+versionCode);

		 } catch (PackageManager.NameNotFoundException e) {
			
				CustomLogger.e("StudyClassActivity", "setPopUpWindowHelp()", e);
		 }
		 Button close_button = (Button) helplayout.findViewById(R.id.close_button);
		 
	     close_button.setOnClickListener(new View.OnClickListener() {				 
		 	@Override
		 	public void onClick(View v) { 		
		 		isPopUpShowing2=false;
		 		popupWindowHelp.dismiss();
		 	}
	     });
	     		
	     popupWindowHelp.setContentView(helplayout);
	}
	
	/**
	 * Returns true as soon as any external profile is locked; an empty list gives false.
	 */
	private boolean isSDCardLocked(){
		List<UserProfile> externalProfiles = IconceptModel.externalProfiles;
		
		for(UserProfile userProfile:externalProfiles){
			if(userProfile.locked)
				return true;
		}
		return false;
	}
	
	/**
	 * Offers OfflineActivationActivity when activation is attempted without a network; Cancel
	 * closes the dialog.
	 */
	private void showOfflineActivationPopUp(){
		 AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
   
         localBuilder.setTitle("LearnNext");
         localBuilder.setMessage("Device does not seem to have internet connectivity. Do you want to activate the product offline?");
         localBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which) {
                          
                            Intent intent = new Intent(StudyClassActivity.this, OfflineActivationActivity.class);
    		                StudyClassActivity.this.startActivity(intent);
    			            StudyClassActivity.this.finish();
                          
                        }
                      });
                      localBuilder.setNegativeButton("Cancel", null);
                      localBuilder.setCancelable(false);
                      localBuilder.show();
	}
	
	/**
	 * Relogin calls showLoginPage with no extras, and Cancel finishes the screen; the dialog
	 * cannot be cancelled otherwise.
	 */
	private void showSystemTimeBackDatedPopUp(){
		
		 AlertDialog.Builder localBuilder = new AlertDialog.Builder(StudyClassActivity.this);
         localBuilder.setTitle("LearnNext");
       localBuilder.setMessage("Application has detected that the time of the system has been backdated. If the system time has been backdated, please correct the time and relaunch the application. If the issue still persist, please click on relogin");
         localBuilder.setPositiveButton("Relogin",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        showLoginPage(false, null);
                          
                        }
                      });
                      localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog,
    									int which) {
    								dialog.dismiss();
    							finish();
    							}
    						});
                      localBuilder.setCancelable(false);
                      localBuilder.show();
		
	}
	
	private void setClickListenersForAllViews(){
		
		// The user image toggles the account pop-up, the Facebook button connects or logs out, and
		// the tool button posts to handler1 and sets ftoolstatus.
		userImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOrHideLogOutWindow();
				
			}
		});
		
		fbBtn1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				System.out.println("facebook button clicked .. ");
				facebookConnectClicked();
			}
		});
		
		ftoolBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CustomLogger.i("StudyClassActivity.class", "F tool button clicked");
				StudyClassActivity.this.openPopUpWindow();
				StudyClassActivity.this.ftoolstatus=true;
			}
		});
		
		dropDownBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		
				// Each tap switches the three views between visible and invisible together, then
				// flips showbar, so the flag matches the state just set.
				rightpanel.setVisibility(showbar ? View.INVISIBLE : View.VISIBLE);
				activateBtn.setVisibility(showbar ? View.INVISIBLE : View.VISIBLE);
				logoutBtn.setVisibility((!showbar) ? View.VISIBLE : View.INVISIBLE);
				showbar = !showbar;
				
			}
			});
				
			 // The login text toggles the same three views as the dropdown button and shares the
			 // showbar flag with it.
			 logininfo.setOnClickListener(new View.OnClickListener() {
				 
					@Override
					public void onClick(View v) {
						rightpanel.setVisibility(showbar ? View.INVISIBLE : View.VISIBLE);
						activateBtn.setVisibility(showbar ? View.INVISIBLE : View.VISIBLE);
					logoutBtn.setVisibility((!showbar) ? View.VISIBLE : View.INVISIBLE);
					showbar = !showbar;
					}
				});
						 
					// Closes the account pop-up if it is open before switching user.
					logoutBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(popUpWindowLogOut.isShowing()){
									popUpWindowLogOut.dismiss();
								}
									
									switchUser();
								}
							});

					activateBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									// The fixed guest address gets the login prompt. Other users
									// see the SD-card pop-up when any external profile is locked;
									// otherwise they activate online or are offered offline
									// activation.
									if(IconceptModel.guestEmailId.equalsIgnoreCase("demo@learner.example")){
										activatePopUp();
										
									}else{
									
										if(isSDCardLocked()){
											isactivatePopUpshowing=true;
											activationPopUp.showAtLocation(tabLayout, Gravity.CENTER, 400, 400);
											activationPopUp.update(0, 0, 550, 300);
										}else{
											if(isOnline())
												activate(false);
											else
												showOfflineActivationPopUp();
											
										}
									}
								}
							});

	}
		
	/**
	 * Sends the login request again with the stored email and password to reload subscriptions.
	 * The reply reaches onResponseReceived, whose "login" branch calls setAutoLoginResponse, which
	 * requests the profile that updateUserProfile finally handles. The daysDiff value is DU's day
	 * difference between now and the activation reference date.
	 */
	public void refreshSubscriptions(){	
		  // the stored password is required to reload the subscriptions
		  SharedPreferences sf; 
		     
		  sf = IconceptModel.context.getSharedPreferences("LNData",Context.MODE_PRIVATE);  
		  String password = sf.getString("LNUserPassword", null);
		  // The credentials go in the form body, which encodes them, and not in the URL.
		  HashMap<String, Object> credentials = new HashMap<String, Object>();
		  credentials.put("emailId", IconceptModel.getUserProfile().emailId);
		  credentials.put("passwd", password);
		 
		  new ServerRequestTask(this, IconceptModel.remoteServerBaseURL,
					"/mobile/login.app?deviceId="+ IconceptModel.DEVICE_ID + "&daysDiff=" +DU.getDifferenceDays(DU.now(), DU.getActivationRefDate()), credentials, true, "post","Loading Subscriptions.Please wait..").execute();	 	
		
	}

	@Override
	protected void onActivityResult(int requestCode,	int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void hideChooseLocBtn() {
		// GONE, unlike INVISIBLE, also frees the layout space of the location chooser and its
		// three buttons.
		chooseLocation.setVisibility(View.GONE);
		ok.setVisibility(View.GONE);
		browse.setVisibility(View.GONE);

		cancel.setVisibility(View.GONE);
	}

	@Override
	public void onResponseReceived(String uri,String response){
		// Routes by URL text: a URL containing "login" is handled as the login reply, otherwise
		// one containing "profile" as the profile reply, and any other is ignored. The login test
		// comes first, so a profile URL must not contain "login".
		if(uri.indexOf("login")!=-1)
			setAutoLoginResponse(response);
		else if(uri.indexOf("profile")!=-1)
			updateUserProfile(response);
		
	}
	
	@Override
	public void onExceptionOccured(String url, String retryMessage) {
	}

	@Override
	public Map<String, String> getRequestHeaders(String url) {
		// No extra headers are supplied for any request.
		return null;
	}

	@Override	
	public void showLoadingDialog(String message) {		
		// Loading dialogs for ServerRequestTask are shown and dismissed through IconceptUtil with
		// this activity as the host.
		IconceptUtil.showLoadingDialog(this, message);
	}

	@Override
	public void dismissLoadingDialog() {		
		IconceptUtil.dismissLoadingDialog(this);

	}

	public void updateUserProfile(String profileData){
		CustomLogger.i(getClass().toString(), "updated UserProfile  : "+profileData);
		// The reply is checked before anything is written. A valid profile is saved, and this
		// activity restarts from its own intent without animation so the screen reloads from the
		// new profile. An invalid reply leaves everything unchanged.
		boolean isProfileValid = IconceptUtil.checkProfileValidity(this, profileData);
		//Only if a new profile is available it is written.
		if(isProfileValid){
			IconceptUtil.writeUserDirectory(this, profileData);
			Intent intent = getIntent();
		    finish();
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    startActivity(intent);		
		}
	}

	/**
	 * Handles the login reply. A "message" of "error" shows a toast and switches user. Otherwise
	 * any returned session id is saved to preferences and used in this user's profile request;
	 * without one, the id sent is a single space. JSON errors, including a missing "message" key,
	 * are only logged.
	 */
	private void setAutoLoginResponse(String response){	
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			String ICONCEPTSESSIONID = " ";
			if(jsonObject.getString("message").equals("error")){
				IconceptUtil.showToast(this, "Please login again.");
				switchUser();
				return;
			}
			
			if(jsonObject.has("iconceptSessionId")){
				IconceptUtil.saveIconceptSessionIdPref(this,jsonObject.getString("iconceptSessionId"));
				ICONCEPTSESSIONID = jsonObject.getString("iconceptSessionId");
			}
			
			new ServerRequestTask(this, IconceptModel.remoteServerBaseURL,
					"/mobile/"+ IconceptModel.getUserProfile().userId + "/profile.app?deviceId="
							+ IconceptModel.DEVICE_ID + "&ICONCEPTSESSIONID="+ICONCEPTSESSIONID, null,true, "post","Logging you in ..").execute();
		   
		} catch (Exception e) {
			CustomLogger.e("StudyClassActivity.class", "setAutoLoginResponse ()", e);
		}	
	}
	
}
