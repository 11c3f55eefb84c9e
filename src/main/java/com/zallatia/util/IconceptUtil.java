/*
 * Static helpers that keep the app's storage locations, user profile files, timestamps and offline
 * assessment data in step with the device and the server. Storage discovery fills mountPointsMap
 * from vold config files, then reads /proc/mounts to pick mounted roots; the chosen primary and
 * secondary data directories go into IconceptModel and the "LNData" preferences, and the file-path
 * helpers try one directory and fall back to the other. Queued offline rows from SyncToServerDAO
 * are wrapped with their attempt XML into one document and posted; only after that succeeds are
 * percentiles fetched and written back through AssessmentAttemptDAO. subjImageMap must be filled
 * by putAllSubjectImages before the image-name lookups run. IconceptModel.context must be set
 * before most methods here are called.
 */
package com.zallatia.util;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zallatia.CustomLogger;
import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.bo.Syllabus;
import com.zallatia.bo.SyncToServer;
import com.zallatia.database.dao.AssessmentAttemptDAO;
import com.zallatia.database.dao.SyllabusAssessmentDAO;
import com.zallatia.database.dao.SyncToServerDAO;
import com.zallatia.model.IconceptModel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IconceptUtil {
	/**
	 * Subject id to image-name map; it stays null until putAllSubjectImages runs, and until then
	 * getSubjectImageName returns null while setStateListDrawable throws.
	 */
	static Map<Integer,String> subjImageMap;
	/**
	 * Set only by the one-argument constructor, so the activity passed to the most recent such
	 * constructor replaces any earlier one.
	 */
	static Activity activity;
	 /**
	  * Filled by detectExistingPath from preferences and reset to null there when the saved
	  * directory no longer exists.
	  */
	 public static String lnPathPrimary;
	    public static String lnPathSecondary;

	  /**
	   * Mount point to device/media path list; readVoldFSTAB keeps the first entry seen for a
	   * mount point while readVoldCONF overwrites, and getCIDofSdcard and
	   * setExternalStorageDirProfile read it afterwards.
	   */
	  public static Map<String, List<String>> mountPointsMap = new HashMap<String, List<String>>();
	  /**
	   * Loaded from the app.properties asset by setAppProperties; getBrand reads the "brand" key
	   * from it.
	   */
	  public static Properties appProperties = new Properties();
	  /**
	   * Stays null until setExternalStorageDirProfile builds the de-duplicated list with the
	   * primary external storage first.
	   */
	  public static ArrayList<String> mountedPaths=null;
	  private static final String TAG = IconceptUtil.class.getSimpleName();

	
	 /**
	  * Stores the activity in the static field, so every instance shares it.
	  */
	 public IconceptUtil(Activity activity){

	  IconceptUtil.activity=activity;
	 }
	 public IconceptUtil(){

	 }
	/**
	 * Builds a fresh map on each call; ids with no entry (for example 4 to 6) make the lookups
	 * below return null, and ids 41 and 46 map to the same name, which is fine because keys, not
	 * names, must be unique.
	 */
	public static void putAllSubjectImages(){
		
		subjImageMap= new HashMap<Integer, String>();
	
		subjImageMap.put(1, "maths");
		subjImageMap.put(2, "physics");
		subjImageMap.put(3, "chemistry");
		subjImageMap.put(7, "biology");
		subjImageMap.put(8, "science");
		subjImageMap.put(9, "socialscience");
		subjImageMap.put(10, "geography");
		subjImageMap.put(11, "history");
		subjImageMap.put(12, "General");
		subjImageMap.put(13, "civics");
		subjImageMap.put(14, "economics");
		subjImageMap.put(18, "english");
		subjImageMap.put(19, "environmentalscience");
		subjImageMap.put(20, "botany");
		subjImageMap.put(21, "zoology");
		subjImageMap.put(22, "english_grammar");
		subjImageMap.put(23, "checkpoint_i_maths");
		subjImageMap.put(24, "checkpoint_ii_maths");
		subjImageMap.put(25, "checkpoint_iii_maths");
		subjImageMap.put(26, "coremaths");
		subjImageMap.put(27, "maths_extended");
		subjImageMap.put(28, "environmentalmanagement");
		subjImageMap.put(29, "businessstudies");
		subjImageMap.put(30, "statistics");
		subjImageMap.put(31, "accountancy");
		subjImageMap.put(32, "BBC Videos");
		subjImageMap.put(33, "maths_general");
		subjImageMap.put(34, "EB Videos");
		subjImageMap.put(35, "Cassiopiea Videos");
		subjImageMap.put(36, "Jennifer Videos");
		subjImageMap.put(37, "Language-I");
		subjImageMap.put(38, "Language-II");
		subjImageMap.put(39, "Language-III");
		subjImageMap.put(40, "Addl Optional Subject");
		subjImageMap.put(41, "english_writing_skills");
		subjImageMap.put(42, "phonetics");
		subjImageMap.put(43, "english_literature_reader");
		subjImageMap.put(44, "English Lab");
		subjImageMap.put(45, "hindi");
		subjImageMap.put(46, "english_writing_skills");
		subjImageMap.put(47, "hindi_grammar");
		subjImageMap.put(48, "lifescience");
		subjImageMap.put(49, "science_general");
		subjImageMap.put(50, "hindipoems");
		subjImageMap.put(51, "Edutor-Core-Maths");
		subjImageMap.put(52,  "Edutor-Core-Physics");
		subjImageMap.put(53,  "Edutor-Core-Chemistry");
		subjImageMap.put(54,  "Edutor-Core-Biology");
		subjImageMap.put(55,  "Edutor-Supplement-Maths");
		subjImageMap.put(56,  "Edutor-Supplement-Physics");
		subjImageMap.put(57,  "Edutor-Supplement-Chemistry");
		subjImageMap.put(58,  "Edutor-Supplement-Biology");
		subjImageMap.put(59,  "Edutor-Maths");
		subjImageMap.put(60,  "Edutor-Physics");
		subjImageMap.put(61,  "Edutor-Chemistry");
		subjImageMap.put(62,  "Edutor-Biology");
		subjImageMap.put(63, "MathsLab");
		subjImageMap.put(64, "psychology");
		subjImageMap.put(65, "computersandcommunicationtechnology");
		subjImageMap.put(66, "politicalscience");
		subjImageMap.put(67, "biotechnology");
		subjImageMap.put(68, "sociology");
		subjImageMap.put(69, "ScienceLab");
		
		subjImageMap.put(70, "Demo Maths");
		subjImageMap.put(71, "Demo Physics");
		subjImageMap.put(72, "Demo Chemistry");
		subjImageMap.put(73, "Demo Biology");
		subjImageMap.put(74, "Demo Geography");
		subjImageMap.put(75, "Demo History");
		subjImageMap.put(76, "Demo Civics");
		subjImageMap.put(77, "Demo Economics");
		subjImageMap.put(78, "Demo Science");

		// Id 79 maps to "abc", which getSubjectImageName turns into a null image name when the
		// syllabus has no "_ncert" suffix.
		subjImageMap.put(79, "abc");
		subjImageMap.put(80, "my subject");
		subjImageMap.put(81, "01 Empty");
		subjImageMap.put(82, "02 Mapped");
		subjImageMap.put(83, "03 Import");
		subjImageMap.put(84, "02 Empty");

		
	}
	/**
	 * Check user is online or not. 
	 * 
	 * @return Is user online.
	 */
	
	public static boolean isOnline()

	{

	// Needs IconceptModel.context set; returns true only when an active network exists and reports
	// connected, so a connecting network counts as offline.
	ConnectivityManager cm = (ConnectivityManager) IconceptModel.context.getSystemService(Context.CONNECTIVITY_SERVICE);

	NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnected()) {

			return true;

		}

		return false;

	}
	
	/**
	 * Compares the stored last view time with the current time.
	 *
	 * @return 0, -1 or -2 from the time comparison, -3 if no valid time is stored.
	 */
	public static int validateDate(Context context){
		//take a start date from SharedPreferences. Then check the current date.
		
		SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
  	// No stored value means nothing to compare, so -3 is returned before any parsing.
  	String strLastViewTime = prefs.getString("LAST_VIEW", null);
	
	if(strLastViewTime==null)
		return -3;
	
	// Takes the text after the first colon as the stored millis, e.g.
	// "LastAccessTime:1700000000000" gives 1700000000000; this parse sits outside the try below,
	// so a non-numeric tail throws out of the method.
	long storedTime=Long.valueOf(strLastViewTime.substring(strLastViewTime.indexOf(":")+1));
	
	CustomLogger.i("IconceptUtil.class", "last Viewed Time : "+strLastViewTime);
	
	int validationStatus=0;
	
	// getDecodedData gives "" whenever decoding throws, which is how a plain value written by
	// storeStartData reaches the first branch.
	String decodedData = getDecodedData(strLastViewTime);
	
	long currTime = System.currentTimeMillis();
	
	
	// Plain (undecoded) value: the number parsed above is compared directly.
	if(decodedData.equals("")){

	validationStatus=compareDates(currTime, storedTime);
			 
			
}else{
	
	CustomLogger.i("IconceptUtil.class", "encoded last Viewed Time : "+strLastViewTime+" ,Decoded : "+decodedData);
		

	// Decoded text must also look like "label:millis"; fewer than two colon-separated parts means
	// no usable time, so -3.
	String[] strArray = decodedData.split(":");
	if(strArray.length<2)
	return -3;
	
	String lastAccessTime = strArray[1];
	
	try{
		long recTime = Long.parseLong(lastAccessTime);
		
		// Same rule as compareDates, repeated for the decoded time.
		if(currTime > recTime) 
			validationStatus=0;
		else {
			// 43200000 ms is 12 hours; a time one hour in the future gives -1, a time thirteen
			// hours ahead gives -2.
			if(currTime + 43200000 > recTime) validationStatus= -1;
			else validationStatus= -2;
		}
	
}catch(Exception e){
	// Any parse failure of the decoded time is reported as -3, the same code as a missing value.
	CustomLogger.e("IconceptUtil.class","validateDate", e);
	validationStatus = -3;
}
	
	
}
	return validationStatus;
	}
	
	/**
	 * Compares the current time with the stored time.
	 * 
	 * @return 0 if the stored time has passed, -1 if it is less than 12 hours ahead, -2 otherwise.
	 */
	public static int compareDates(long currTime , long storedTime){
		int validationStatus;
		// Equal times fall into the else branch: with curr equal to stored, curr plus 12 hours is
		// greater, so the result is -1, not 0.
		if(currTime > storedTime) {
			validationStatus=0;
			
			}
	else {
		// Example: curr 1000 and stored 1000 + 3600000 (one hour ahead) gives -1; stored 1000 +
		// 50000000 (about 13.9 hours ahead) gives -2.
		if(currTime + 43200000 > storedTime){
			validationStatus=-1;
		}
		else 
			validationStatus= -2;
		}
		
		
		return validationStatus;
	}
	
	/**
	 * Stores the current time in SharedPreferences.
	 * 
	 * @param context of Activity.
	 */
	public static void storeStartData(Context context){
		
		SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		long currTime = System.currentTimeMillis();
		String strCurTime = Long.toString(currTime);
		// Writes "LastAccessTime:<millis>", the colon format validateDate splits on; the value is
		// stored without encoding.
		strCurTime = "LastAccessTime"+":"+strCurTime;
				
		CustomLogger.i("IconceptUtil.class", "Store current time : " + strCurTime );
		
		prefsEditor.putString("LAST_VIEW", strCurTime );
		// commit writes synchronously, so validateDate called right after sees the new value.
		prefsEditor.commit();
		
	}
	
	/**
	 * Returns whatever ContentDataFunction.getFormattedData produces for the input; exceptions
	 * from it are not caught here.
	 */
	public static String getEncodedData(String strData)
	{
		String strEncTime=null;
		
		ContentDataFunction cdf=new ContentDataFunction();
		strEncTime= cdf.getFormattedData(strData);
	
		return strEncTime;
	}
	
	/**
	 * Exceptions from getUnformattedData are logged and turned into "", which validateDate treats
	 * as a plain stored value.
	 */
	public static String getDecodedData(String strEncData)
	{
		String strTime ="";
		try{
			ContentDataFunction cdf=new ContentDataFunction();
			strTime=  cdf.getUnformattedData(strEncData);
	
		}
		catch(Exception e){
			CustomLogger.e("IconceptUtil.class","validateDate", e);
		}
		return strTime;
	}
	
	public static void showMemoryStats(Activity context , Class className, String from){
	}
	
	public static void dumpHPROFFile(String from){
	}
	
	/**
	 * For COMPLEX_UNIT_PX applyDimension returns the pixel value unchanged, so the result is the
	 * input plus a density-specific offset: +2 at density 1.0, +4 at 0.75 and -4 at 1.25 (the last
	 * two only above 3), e.g. 12 at 1.25 gives 8.
	 */
	public static float pixelsToSp(Context context, Float pixels) {
	    float scaledDensity = context.getResources()
	       .getDisplayMetrics().scaledDensity;
	    float retVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
	    pixels, context.getResources().getDisplayMetrics());
	    // Exact float comparisons, so a density such as 1.3 or 2.0 gets no offset at all.
	    if(scaledDensity == 1.0f)
	            retVal += 2.0f;
	    else if(scaledDensity == 0.75f){
	            if( retVal > 3.0f)
	            retVal += 4.0f;

	    }else if(scaledDensity == 1.25f){
	            if( retVal > 3.0f)
	            retVal -= 4.0f;
	    }

	    return retVal;
	}
	
	/**
	 * Same scheme as pixelsToSp with offsets +100 at 1.0, +2 at 0.75 and -4 at 1.25; 20 at density
	 * 1.0 gives 120.
	 */
	public  static float setPixelsForContent(Context context, Float pixels) {
	    float scaledDensity = context.getResources()
	       .getDisplayMetrics().scaledDensity;
	    float retVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
	    pixels, context.getResources().getDisplayMetrics());
	    if(scaledDensity == 1.0f)
	            retVal += 100.0f;
	    else if(scaledDensity == 0.75f){
	            if( retVal > 3.0f)
	            retVal += 2.0f;

	    }else if(scaledDensity == 1.25f){
	            if( retVal > 3.0f)
	            retVal -= 4.0f;
	    }

	    return retVal;
	}
	
	/**
	 * Same scheme again with +1 at 1.0, +4 at 0.75 and +3 at 1.25; 10 at 1.25 gives 13.
	 */
	public  static float pixelsToSp1(Context context, Float pixels) {

	    float scaledDensity = context.getResources()
	       .getDisplayMetrics().scaledDensity;
	    float retVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
	    pixels, context.getResources().getDisplayMetrics());
	    if(scaledDensity == 1.0f)
	            retVal += 1.0f;
	    else if(scaledDensity == 0.75f){
	            if( retVal > 3.0f)
	            retVal += 4.0f;

	    }else if(scaledDensity == 1.25f){
	            if( retVal > 3.0f)
	            retVal += 3.0f;
	    }

	    return retVal;
	}
	/**
	 * Pixel-unit conversion only, so the result equals the input with no density offset.
	 */
	public   static float pixelsToSpAs(Context context, Float pixels) {

	    float retVal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
	    pixels, context.getResources().getDisplayMetrics());

	    return retVal;
	}

	/**
	 * Sends a form-encoded POST when there are name/value pairs and a GET otherwise, adding each
	 * header from the map; the caller owns and must close the returned stream.
	 */
	public static InputStream getURLResponse(String url, Map<String, String> headerKeyMap,
			List<NameValuePair> nameValuePairs, String outFile) throws Exception{
		HttpClient httpclient = new DefaultHttpClient();
		HttpRequestBase request;
		if (nameValuePairs != null && nameValuePairs.size() > 0){
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			request = post;
		}else{
			request = new HttpGet(url);
		}
		if (headerKeyMap != null){
			PreferenceActivity.Header[] headers = new PreferenceActivity.Header[headerKeyMap.size()];
			Iterator<String> itr = headerKeyMap.keySet().iterator();
			while(itr.hasNext()){
				String key = itr.next();
				String value = headerKeyMap.get(key);
				request.addHeader(key, value);
			}
		}
		HttpResponse response = httpclient.execute(request);
		// Any status other than 200, including redirects or 204, yields null so callers treat it
		// as a failed request.
		if (response.getStatusLine().getStatusCode() != 200){
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		InputStream contentStream = null;
		// A 200 response without an entity also yields null.
		if (entity != null){
			contentStream = entity.getContent();
		}
		return contentStream;
	}

	/**
	 * Follows exactly the same request and status steps as getURLResponse with a plain
	 * DefaultHttpClient.
	 */
	public static InputStream getSecureURLResponse(String url, Map<String, String> headerKeyMap,
			List<NameValuePair> nameValuePairs, String outFile) throws Exception{
		HttpClient httpclient = new DefaultHttpClient();
		HttpRequestBase request;
		if (nameValuePairs != null && nameValuePairs.size() > 0){
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			request = post;
		}else{
			request = new HttpGet(url);
		}
		if (headerKeyMap != null){
			PreferenceActivity.Header[] headers = new PreferenceActivity.Header[headerKeyMap.size()];
			Iterator<String> itr = headerKeyMap.keySet().iterator();
			while(itr.hasNext()){
				String key = itr.next();
				String value = headerKeyMap.get(key);
				request.addHeader(key, value);
			}
		}
		HttpResponse response = httpclient.execute(request);
		if (response.getStatusLine().getStatusCode() != 200){
			return null;
		}
		
		HttpEntity entity = response.getEntity();
		InputStream contentStream = null;
		if (entity != null){
			contentStream = entity.getContent();
		}
		return contentStream;
	}
	/**
	 * Reads the base URL from iconcept.properties on storage when present, otherwise from the
	 * asset of that name; the whole file content becomes the URL.
	 */
	public static void setRemoteServerBaseURL(){
		InputStream in;
		String remoteBaseURL = "https://www.content-server.example";

		// getfilePath tries the primary then the secondary storage directory; if
		// externalStorageDirPrimary is still null the path begins with "null" and normally doesn't
		// exist, so the asset is read.
		File f = new File(getfilePath("/iconcept.properties"));
		try{
			if (f.exists()){
				remoteBaseURL = IconceptModel.fetchData(f);
			}else{
				in = IconceptModel.context.getAssets().open("iconcept.properties");
				remoteBaseURL = IconceptModel.fetchData(in);
			}
			// Strips line breaks and surrounding whitespace so a file ending in a newline still
			// gives a usable URL.
			remoteBaseURL = remoteBaseURL.replaceAll("\n", "");
			remoteBaseURL = remoteBaseURL.trim();
		}catch (Exception ex){
			CustomLogger.e("IconceptUtil.Class", "setRemoteServerBaseURL ", ex);
		}
		// Assigned even after an exception, leaving the built-in default in place when reading
		// failed.
		IconceptModel.remoteServerBaseURL = remoteBaseURL;
	}

	/**
	 * Failures are only logged, so appProperties keeps whatever it held before and getBrand falls
	 * back to its default.
	 */
	public static void setAppProperties(){
		try{
			InputStream is = IconceptModel.context.getAssets().open("app.properties");
			appProperties.load(is);
			is.close();
		}catch (Exception ex){
			CustomLogger.e("IconceptUtil.Class", "setAppProperties()", ex);
		}
	}

	/**
	 * "ln" is used when the key is missing or the properties were never loaded.
	 */
	public static String getBrand(){
		String brand = (String) appProperties.get("brand");
		if (brand == null){
			// Default brand
			brand = "ln";
		}
		return brand;
	}
	
	/**
	 * Each line is split on tabs, then on spaces if that doesn't yield a dev_mount or
	 * dev_asec_mount record; the third token is the mount point and tokens from the fifth on are
	 * its media paths.
	 */
	public static void readVoldFSTAB(File voldFstab) throws Exception{
		FileInputStream fstream = new FileInputStream(voldFstab);
	  BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
	  String strLine;
	  while ((strLine = br.readLine()) != null)   {
		  String[] tokens = strLine.split("\t");
		  // Runs of spaces produce empty tokens, which shift these positions.
		  if (tokens.length < 3 || (!tokens[0].equals("dev_mount") && !tokens[0].equals("dev_asec_mount"))){
			  tokens = strLine.split(" ");
		  }
		  if (tokens.length >= 3 && (tokens[0].equals("dev_mount") || tokens[0].equals("dev_asec_mount"))){
			// Example: "dev_mount sdcard /mnt/sdcard auto /devices/platform/mmc" gives mount point
			// "/mnt/sdcard" with media paths ["/devices/platform/mmc"]; the fourth token is
			// skipped.
			String[] mountDevicesArr = Arrays.copyOfRange(tokens, 4, tokens.length);
			List<String> mediaPaths = Arrays.asList(mountDevicesArr);
			String mountPoint = tokens[2];
			// First record wins when the same mount point appears twice.
			if (mountPointsMap.get(mountPoint) == null){
				mountPointsMap.put(mountPoint, mediaPaths);
			}
		  }
	  }
	  br.close();
	  fstream.close();
	}
	
	/**
	 * Collects each block that starts at a line beginning "volume_" and ends at a line that is
	 * just "}", then reads its mount_point and media_path lines into mountPointsMap.
	 */
	public static void readVoldCONF(File voldConf) throws Exception{
		FileInputStream fstream = new FileInputStream(voldConf);
	  BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
	  String strLine;
	  List<String> volumeMounts = new ArrayList<String>();
	  String volumeMount = "";
	  boolean patternFound = false;
	  while ((strLine = br.readLine()) != null)   {
		  // Trimmed, lower-cased and tab-free, so "\tVolume_sdcard {" also opens a block.
		  if (strLine.trim().toLowerCase().replaceAll("\t", "").startsWith("volume_")){
			  patternFound = true;
		  }
		  if (patternFound){
			  if (volumeMount.equals("")){
				  volumeMount = strLine;
			  }else{
				  volumeMount = volumeMount + "\n" + strLine;
			  }
		  }
		  // A lone "}" closes the current block; the collected text, possibly empty, is queued and
		  // an empty one later produces no entry.
		  if (strLine.trim().toLowerCase().replaceAll("\t", "").equals("}")){
			  patternFound = false;
			  volumeMounts.add(volumeMount);
			  volumeMount = "";
		  }
	  }
	  Iterator<String> itr = volumeMounts.iterator();
	  while(itr.hasNext()){
		  String vm = itr.next();
		  String[]lines = vm.split("\n");
		  List<String> tokensList = Arrays.asList(lines);
		  List mediaPaths = new ArrayList();
		  String mountPoint = null;
		  Iterator<String> itr1 = tokensList.iterator();
		  while(itr1.hasNext()){
			  String line = itr1.next();
			  String[] tokens = line.split("\t");
			  // Index 1 of getNonEmptyToken is the first non-empty token, i.e. the keyword; the
			  // value starts at index 2.
			  if (tokens.length < 2 || (!getNonEmptyToken(tokens, 1).equals("media_path") && !getNonEmptyToken(tokens, 1).equals("mount_point"))){
				  tokens = line.split(" ");
			  }
			  if (tokens.length >= 2 && (getNonEmptyToken(tokens, 1).equals("media_path") || getNonEmptyToken(tokens, 1).equals("mount_point"))){
				if (getNonEmptyToken(tokens, 1).equals("mount_point")){
					// Example block "volume_sdcard {", "media_path /devices/x", "mount_point
					// /sdcard", "}" maps "/sdcard" to ["/devices/x"].
					mountPoint = getNonEmptyToken(tokens, 2);
				}
				if (getNonEmptyToken(tokens, 1).equals("media_path")){
					int tokIndex = 2;
					String path = getNonEmptyToken(tokens, tokIndex);
					// Every further non-empty token on a media_path line is another path, so one
					// line can list several.
					while (path != null){
						mediaPaths.add(path);
						tokIndex++;
						path = getNonEmptyToken(tokens, tokIndex);
					}
				}
			  }
		  }
		  // Blocks without a mount_point line are dropped.
		  if (mountPoint != null){
			  // Unlike readVoldFSTAB, a later block replaces an earlier entry for the same mount
			  // point.
			  mountPointsMap.put(mountPoint, mediaPaths);
		  }
		  
	  }
	  br.close();
	  fstream.close();
		}

	
	 /**
	  * Restores primary and secondary data directories from "LNData", discards entries whose
	  * directory vanished, searches mounted storage for an existing data folder when either is
	  * missing, and saves the results into IconceptModel and preferences.
	  */
	 public static void detectExistingPath(Context context) throws Exception{
	    	
	    	SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
	    	 // Falls back to the "LNPath" key when "LNPathPrimary" is absent.
	    	 lnPathPrimary = prefs.getString("LNPathPrimary", null);
	    	 if(lnPathPrimary==null){
	    		      // Check for the existing path in old pref file
		    		     lnPathPrimary = prefs.getString("LNPath", null);    		   
	    	  }
	    	
	    	lnPathSecondary = prefs.getString("LNPathSecondary", null);
	    	
	    	
	    	
	    	// if LNPathSecondary is added under /files folder by mistake, delete it and update shared pref with null as deleted path
	    	
	    	if((lnPathPrimary!=null)&&(lnPathSecondary!=null))
	    	if(lnPathSecondary.contains("/files")){
	    		
	       	
	       	 
	       	 // Example: primary ".../com.zallatia/data" and secondary
	       	 // ".../com.zallatia/files/data" match after removing "/files", so the secondary
	       	 // folder is cleared and its preference removed; replace removes every "/files"
	       	 // occurrence.
	       	 if(lnPathSecondary.replace("/files", "").equals(lnPathPrimary)){

	       		deleteExtraDataFolder(lnPathSecondary,context);    		 
	       	 }
	    	}
	    	
	    	if(lnPathPrimary != null)
	    	{
	    		File lnpathFile=new File(lnPathPrimary);
	    		if(!lnpathFile.exists()){
			    		// if shared pref contains the path but the path is not available then remove it from shred pref.
			    	 deleteLocationPref(context, lnPathPrimary, null);
			    	 lnPathPrimary=null;
			     }   	 
	    		
	    		
	    	}
	    	 
	    	
	    	if(lnPathSecondary != null)
	    	{
		    	 File lnPathSecondaryFile =new File(lnPathSecondary);
		    	 if(!lnPathSecondaryFile.exists()){
			    		// if shared pref contains the path but the path is not available then remove it from shred pref.
			    	 deleteLocationPref(context, null, lnPathSecondary);
			    	 lnPathSecondary=null;
			     }
	    	}
	    	
	    	 String getAlternatePath =null;
	    	 // Look for an existing data folder on the mounted storages
	     	 if(lnPathPrimary==null || lnPathSecondary ==null)
	    	   getAlternatePath=returnIfDataFolderExists(context, lnPathPrimary, lnPathSecondary);
	    
	    	 if(lnPathPrimary !=null){
	    		 File lnpathFile=new File(lnPathPrimary);
			    	 if(lnpathFile.exists()){

			    		 // Sets the in-memory primary before saveLocationPref, which may also pick
			    		 // a default secondary.
			    		 IconceptModel.externalStorageDirPrimary=lnPathPrimary;		    	 
			    		 saveLocationPref(context, lnPathPrimary, null);
			    		 
			    	 }else {
			    		 deleteLocationPref(context, lnPathPrimary, null);
			    	 }
	    	 }
	    	 else{
	    		 
	    		 // The search returns the literal "" on no match, and identical literals are the
	    		 // same object, so this reference test is false exactly for that case and true for
	    		 // any concatenated found path.
	    		 if(lnPathPrimary == null && getAlternatePath!="") {
	    			 saveLocationPref(context, getAlternatePath, null);
	    		 }
	    		 
	    	 }
	    	 
	    	 // A secondary equal to the primary in use isn't kept as a separate secondary; that
	    	 // case drops to the else branch.
	    	 if(lnPathSecondary != null && !IconceptModel.externalStorageDirPrimary.equals(lnPathSecondary))
	    	 {
	    		 File lnPathSecondaryFile =new File(lnPathSecondary);
	    		 if(lnPathSecondaryFile.exists()){
	    			 saveLocationPref(context, null, lnPathSecondary);
	    		 }else {
	    			 deleteLocationPref(context, null, lnPathSecondary);
	    		 }
	    	 }
	    	 else{
	    		 
	    		 // With a primary known, a data folder found on another storage becomes the
	    		 // secondary.
	    		 if(lnPathPrimary != null)
		    		 if(getAlternatePath!="")
		    		 saveLocationPref(context, null, getAlternatePath);
	    		
	    		
	    		 // Default location: the app's external files directory plus "/data".
	    		 String defaultPath =  context.getExternalFilesDir(null) + "/data";
	    		 
	    		 // Example: primary "/mnt/sdcard/data" differs from both the default and the
	    		 // default without "/files", so the default becomes the secondary.
	    		 if(lnPathPrimary != null && !lnPathPrimary.equals(defaultPath)&&(!(defaultPath.replace("/files", ""))
								  .equals(lnPathPrimary))){
	    			 
	    			 
	    			 saveLocationPref(context, null, defaultPath);
	    		 }
	    		 else if(IconceptModel.externalStorageDirPrimary == null) {
	    			 
	    			 // No primary at all: the default directory becomes the primary.
	    			 saveLocationPref(context, defaultPath, null);
	    		 }
	    	 }

	    	CustomLogger.i("IconceptUtil.class", "Primary Path from Pref file : "+lnPathPrimary +" sec is : "+ lnPathSecondary);
		
	}
    
	
	
    
    /**
     * Deletes the folder's contents (keeping names with ".so" or "sdstore"), clears the static
     * secondary and removes only the secondary preference.
     */
    private static void deleteExtraDataFolder(String secondary, Context context) {
    	
    	clearFiles(secondary);
    	
    	lnPathSecondary = null;
    	
    	deleteLocationPref(context, null, secondary);
    	
	}

	/**
	 * For each storage from StorageUtils.getStorageList, checks three layouts in order:
	 * <root>/data, <root>/Android/data/com.zallatia/files/data and
	 * <root>/Android/data/com.zallatia/data, each needing schoolInfo.app; the loop doesn't stop,
	 * so the last matching storage wins.
	 */
	public static  String returnIfDataFolderExists(Context context, String primPath, String secPath){
    	String dataFolderPath ="";
    	
    	
    	try{
    	    
    	    List<StorageUtils.StorageInfo> mountedPathsList=StorageUtils.getStorageList(context);
    	  
    	  
    	for(int k=0;k<mountedPathsList.size();k++){
    		String currentPath=mountedPathsList.get(k).path;
    		File mountedPath=new File(currentPath+"/data"+"/schoolInfo.app");
    		
    		File mountedPath_schInfo=new File(currentPath+"/Android/data/com.zallatia"+ "/files/data" + "/schoolInfo.app");
    		
    		File mountedPath_schInfo1=new File(currentPath+"/Android/data/com.zallatia"+ "/data"+ "/schoolInfo.app");
    		
    		
    		// A login.app.enc under <root>/data rules out all three layouts on that storage.
    		File nb_path=new File(currentPath+"/data"+"/login.app.enc");
    		
    		
    		if(mountedPath.exists()&&(!nb_path.exists()))
    		{
    			
    			if(primPath!=null&&secPath!=null)
    			{
    				// With both paths known the candidate is taken unless it equals both, e.g.
    				// primary "A/data" with secondary "B" still accepts "A/data".
    				if(!primPath.equals(currentPath+"/data") ||(!secPath.equals(currentPath+"/data")))
        			dataFolderPath=currentPath+"/data";
    				
    			}
    			
    		  else if(primPath!=null) {
    			  
    				// With only the primary known, a candidate equal to it is skipped.
    				if(!primPath.equals(currentPath+"/data"))
                		dataFolderPath=currentPath+"/data";
    			  
    			  
    		  }
    		  else if(secPath!=null) {
    			  
    			  if(!secPath.equals(currentPath+"/data"))
                  		dataFolderPath=currentPath+"/data";
      			  
      			  
      		  }
    			else
    				dataFolderPath=currentPath+"/data";
    			
    			
    		}
    		
          else  if(mountedPath_schInfo.exists()&&(!nb_path.exists()))
    		{
    			
    			if(primPath!=null&&secPath!=null)
        		{
    				if(!primPath.equals(currentPath+"/Android/data/com.zallatia"+ "/files/data")||(!secPath.equals(currentPath+"/Android/data/com.zallatia" +"/files/data")))
    				dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/files/data";
    				
        		}
        		
    		  else if(primPath!=null) {
    			  
    				if(!primPath.equals(currentPath+"/Android/data/com.zallatia"+"/files/data"))
                		dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/files/data";
    			  
    			  
    		  }
    		  else if(secPath!=null) {
    			  
    			  if(!secPath.equals(currentPath+"/Android/data/com.zallatia"+"/files/data"))
                  		dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/files/data";
      			  
      			  
      		  }
    			else
    				dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/files/data";
    			
    			
    		}
          else  if(mountedPath_schInfo1.exists()&&(!nb_path.exists()))
  		{
  			
  			if(primPath!=null&&secPath!=null)
      		{
  				if(!primPath.equals(currentPath+"/Android/data/com.zallatia" + "/data")||(!secPath.equals(currentPath+"/Android/data/com.zallatia" +"/data")))
  				dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/data";
  				
      		}
      		
  		  else if(primPath!=null) {
  			  
  				if(!primPath.equals(currentPath+"/Android/data/com.zallatia"+"/data"))
              		dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/data";
  			  
  			  
  		  }
  		  else if(secPath!=null) {
  			  
  			  if(!secPath.equals(currentPath+"/Android/data/com.zallatia"+"/data"))
                		dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/data";
    			  
    			  
    		  }
  			else
  				dataFolderPath=currentPath+"/Android/data/com.zallatia"+"/data";
  			
  			
  		}
    		
    	} 
    		
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		// Any exception from the storage listing or file checks ends the search and keeps the
    		// last match found before it.
    		CustomLogger.e("returnIfDataFolderExists()", "exception", ex);
    	}
    	return dataFolderPath;
    }
    
    /**
     * Keeps the first occurrence of each string in original order, e.g. [a, b, a] becomes [a, b];
     * the set gives constant-time membership checks.
     */
    static  ArrayList<String>  removeDuplicates(ArrayList<String> list) {

    	  // Store unique items in result.
    	  ArrayList<String> result = new ArrayList<String>();

    	  // Record encountered Strings in HashSet.
    	  HashSet<String> set = new HashSet<String>();

    	  // Loop over argument list.
    	  for (String item : list) {

    	    // If String is not in set, add it to the list and the set.
    	    if (!set.contains(item)) {
    	      result.add(item);
    	      set.add(item);
    	    }
    	  }
    	 
    	  return result;
    	}

	/**
	 * Fills mountPointsMap (fstab preferred over conf), collects mounted roots from /proc/mounts,
	 * puts the primary external storage first and sets profileDir from the first root holding
	 * data/profile.app.
	 */
	public static void setExternalStorageDirProfile() throws Exception {
		
		ArrayList<String> paths = new ArrayList<String>();
		File voldConf = new File("/etc/vold.conf");
		File voldFstab = new File("/etc/vold.fstab");
		if (voldFstab.exists()){
			readVoldFSTAB(voldFstab);
		}else if(voldConf.exists()){
			readVoldCONF(voldConf);
		}
	  FileInputStream fstream1 = null;
	  BufferedReader br = null;
	  File procMounts = new File("/proc/mounts");
	  if (procMounts.exists()){
	  fstream1 = new FileInputStream(procMounts);
	  br = new BufferedReader(new InputStreamReader(fstream1));
	  String strLine;
	  while ((strLine = br.readLine()) != null)   {
		  // In /proc/mounts the second field is the mount directory.
		  String[] tokens = strLine.split("\t");
		  if (tokens.length < 2){
			  tokens = strLine.split(" ");
		  }
		  if (tokens.length >= 2){
			  if(mountPointsMap.size() != 0){
				  // Known vold mount points are accepted without checking the filesystem.
				  if (checkForMountedMountPoint(tokens[1], mountPointsMap.keySet())){
					  paths.add(tokens[1]);
				  }
				  // Also accepts an existing directory under /mnt or with exactly two segments:
				  // "/storage/sdcard1" splits into ["", "storage", "sdcard1"], length 3.
				  if (tokens[1].startsWith("/mnt") || tokens[1].split("/").length == 3){
				  File f = new File(tokens[1]);
					  if (!f.exists() || !f.isDirectory()){
						  CustomLogger.i("FILE","DONT EXIST");
					  }else{
						  CustomLogger.i("FILE","EXIST");
						  // A path may be added by both checks; removeDuplicates collapses the
						  // copies.
						  paths.add(tokens[1]);
					  }
				  }
			  }else{
				if (tokens[1].startsWith("/mnt") || tokens[1].split("/").length == 3){
					  File f = new File(tokens[1]);
						  if (!f.exists() || !f.isDirectory()){
							  CustomLogger.i("FILE","DONT EXIST");
						  }else{
							  CustomLogger.i("FILE","EXIST");
							  paths.add(tokens[1]);
						  }
				}
			  }
		  }
	  }
	  br.close();
	  //Close the input stream
	  fstream1.close();
	  }
	 
		for(int k=0;k<paths.size();k++){
			
			CustomLogger.i("IconceptUtil.Class",k+" "+"Mounted Path : "+paths.get(k));
			
		}
		mountedPaths=removeDuplicates(paths);
		
		for(String s:mountedPaths){
			
			 System.out.println("final mounted path here  : "+s);
		}
		
		
		// Removing then inserting at index 0 guarantees the primary external storage is first and
		// appears once; both branches below leave it at index 0.
		if(mountedPaths.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
		mountedPaths.remove(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		if (!mountedPaths.isEmpty())
		mountedPaths.add(0, Environment.getExternalStorageDirectory().getAbsolutePath());
		else
	     mountedPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		for(int k=0;k<mountedPaths.size();k++){
		// Stops at the first root with data/profile.app; profileDir keeps its trailing slash and
		// is left unchanged if none matches.
		if(new File(mountedPaths.get(k)+"/data/profile.app").exists())
		{
			IconceptModel.profileDir=mountedPaths.get(k)+"/data/";
			break;
		}
	
	}
		
	
	
	}
	
	
	/**
	 * Get the n th non-empty token from the given string array
	 * @param tokens
	 * @param nonEmptyTokenIndex
	 * @return n th non-empty token.
	 */
	private static String getNonEmptyToken(String[] tokens, int nonEmptyTokenIndex){
		// Counts only non-empty strings with a 1-based index, so ["", "media_path", "", "/a"] with
		// index 2 gives "/a"; whitespace-only strings count, and an index past the end or below 1
		// gives null.
		int tokenIncrementor = 0;
		for(int i = 0; i < tokens.length; i++){
			if ("".equals(tokens[i])){
				continue;
			}
			(tokenIncrementor)++;
			if (tokenIncrementor == nonEmptyTokenIndex){
				return tokens[i];
			}
		}
		return null;
	}
	
	/**
	 * Check whether the mount point path exists in the list of mount points or not.
	 * @param mountPath
	 * @param mountPaths
	 * @return Whether mount point exists in mount points or not.
	 */
	private static boolean checkForMountedMountPoint(String mountPath, Collection<String> mountPaths){
		// Exact string equality only; "/mnt/sdcard2" does not match "/mnt/sdcard".
		Iterator<String> itr = mountPaths.iterator();
		while(itr.hasNext()){
			String mp = itr.next();
			if (mp.equals(mountPath)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Sync data which are used in the offline mode(operations like assessment attempts) to the server once the internet connection is obtained.
	 * @param context
	 * @return Is data sync operation is successful or not
	 */
	public static boolean syncToServer(Context context) {
		SyncToServerDAO syncDAO = new SyncToServerDAO(context);
		syncDAO.open();
		List<SyncToServer> syncItemList = syncDAO.getSyncToServerList();
		// An empty queue returns false, so syncAssessmentAttemptsToServer doesn't fetch stats.
		if(syncItemList == null || syncItemList.size() == 0){
			syncDAO.close();
			return false;
		}
		Hashtable<String,String> assessAttemptMap = new Hashtable<String,String>();
		// Keyed by attempt id with the stored attempt XML as value, for the current user only.
		assessAttemptMap = getAssessAttemptMap(context);
		
		// Quoted attributes use single quotes; values are inserted into the format string as they
		// are.
		StringBuilder syncXML = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		syncXML.append("<" + "syncData" + ">");
		try{
			for(SyncToServer s : syncItemList){
				// Each queued row becomes <syncItem id='…' url='…' operation='…'>, e.g. id 5 gives
				// id='5'.
				syncXML.append(String.format("<" + "syncItem" + " id='%s' url='%s' operation='%s'>", String.valueOf(s.getId()), s.getUrl(), s.getOperation()));
				// Only AssessmentAttempt rows whose dataId has an attempt XML get a body; other
				// items are sent empty.
				if(s.getDataTable().equalsIgnoreCase("AssessmentAttempt") && assessAttemptMap.get(s.getDataId()) != null)
					syncXML.append(assessAttemptMap.get(s.getDataId()).trim());
				syncXML.append("</" + "syncItem" + ">");
			}
			syncXML.append("</" + "syncData" + ">");
			String syncToServerXML = syncXML.toString();
			CustomLogger.i("syncToServer:XML", syncToServerXML);
			if (syncToServerXML == null){
				return false;
			}
			
			if(IconceptModel.remoteServerBaseURL==null)
				IconceptUtil.setRemoteServerBaseURL();
			// The base URL is loaded lazily on first use.
			String syncURL = IconceptModel.remoteServerBaseURL + "/mobile/synctoserver.htm";
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
			nameValuePairList.add(new BasicNameValuePair("userId", IconceptModel.getUserProfile().userId));
			nameValuePairList.add(new BasicNameValuePair("syncXML", syncToServerXML));
			nameValuePairList.add(new BasicNameValuePair("brand", getBrand()));
			InputStream is = null;
			try{
				is = getURLResponse(syncURL, null, nameValuePairList, null);
			}catch(Exception e){
				CustomLogger.i("syncToServer", "Exception during sync to server..!");
				CustomLogger.e("IconceptUtil.class", null, e);
				return false;
			}
			// Non-200 or no body: returns false and keeps the queued rows for a later run.
			if(is == null){
				return false;
			}
			try{
				is.close();
			}catch(IOException e){
				CustomLogger.e("IconceptUtil.class", null, e);
			}
				
			// Queued rows are cleared only after a 200 response; the response body isn't read.
			syncDAO.deleteSyncedRows();
			return true;
		}catch(Exception e){
			CustomLogger.i("syncToServer", "Error during XML prepare");
		}finally{
			
			syncDAO.close();
		}
		
		return false;
	}
	
	/**
	 * Finds the mount point equal to the directory, then under each media path looks one level
	 * down for a folder named "<child>:…" that holds a cid file, returning its first line, or null
	 * when none is found.
	 */
	public static String getCIDofSdcard(String externalStorageDir){
		String mediaPath = null;
		String actualPath = null;
		String folderPath = null;
		String filePath = null;
		Set<String> mountPointSet = null;
		Iterator<String> itr = null;
		List<String> mediaPaths = null;
		File mediaFile = null;
		File[] directories = null;
		File dir = null;
		File[] folders = null;
		File f = null;
		File cidFile = null;
		mountPointSet = mountPointsMap.keySet();
		itr = mountPointSet.iterator();
		while(itr.hasNext()){
			String mountPoint = itr.next();
			if (mountPoint.equals(externalStorageDir)){
				mediaPaths = mountPointsMap.get(mountPoint);
				Iterator<String> itr1 = mediaPaths.iterator();
				while(itr1.hasNext()){
					mediaPath = itr1.next();
					actualPath = mediaPath;
					mediaFile = new File(actualPath);
					if (!mediaFile.exists() && !mediaPath.startsWith("/sys")){
						// A missing media path is retried under /sys, e.g. "/devices/x" becomes
						// "/sys/devices/x".
						actualPath = "/sys" + actualPath;
						mediaFile = new File(actualPath);
					}
					if(mediaFile.exists() && mediaFile.isDirectory()){
						directories = mediaFile.listFiles();
						for(int i = 0; i < directories.length; i++){
							dir = directories[i];
							if (dir.isDirectory()){
								folders = dir.listFiles();
								dir.getName();
								for(int j = 0; j < folders.length; j++){
									f = folders[j];
									f.getName();
									// Example: media child "mmc0" matches a grandchild "mmc0:0001"
									// but not "mmc1:0001".
									if (f.getName().startsWith(dir.getName() + ":") && f.isDirectory()){
										folderPath = f.getAbsolutePath();
										filePath = folderPath + "/cid";
										cidFile = new File(filePath);
										if (cidFile.exists()){
											BufferedReader cidReader = null;
											try{
												cidReader = new BufferedReader(new InputStreamReader(new FileInputStream(cidFile)));
												// Only the first line is returned; a read failure is
												// logged and the search goes on.
												return cidReader.readLine();
											}catch(Exception e){
												e.printStackTrace();
												CustomLogger.e("IconceptUtil.Class",null,e);
											}finally{
												if (cidReader != null){
													try{
														cidReader.close();
													}catch(IOException e){
														CustomLogger.e("IconceptUtil.Class",null,e);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Opens its own DAO and closes it before returning; Hashtable rejects null keys and values, so
	 * an attempt with a null id or XML throws here.
	 */
	private static Hashtable<String,String> getAssessAttemptMap(Context context){
		Hashtable<String,String> assessAttemptMap = new Hashtable<String,String>();
		AssessmentAttemptDAO assessAttemptDAO = new AssessmentAttemptDAO(context);
		assessAttemptDAO.open();
		List<AssessmentAttempt> assessAttemptList = assessAttemptDAO.getUserAssessmentAttemptList(IconceptModel.getUserProfile().userId);
		for(AssessmentAttempt assessmentAttempt:assessAttemptList){
			assessAttemptMap.put(assessmentAttempt.getId(), assessmentAttempt.getAttemptXML());
		}
		assessAttemptDAO.close();
		return assessAttemptMap;
	}
	
	/**
	 * Posts the current user id and returns the response stream, or null after an exception or
	 * non-200 reply; the caller closes it.
	 */
	public static InputStream fetchAssessmentStatsXML(Context context){
		InputStream is = null;
		if(IconceptModel.remoteServerBaseURL==null)
			IconceptUtil.setRemoteServerBaseURL();
		String fetchStatsURL = IconceptModel.remoteServerBaseURL + "/mobile/fetchAssessmentStats.htm";
		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		nameValuePairList.add(new BasicNameValuePair("userId", IconceptModel.getUserProfile().userId));
		try{
			is = getURLResponse(fetchStatsURL, null, nameValuePairList, null);
		}catch(Exception e){
			CustomLogger.i("syncToServer", "Exception during sync to server..!");
			CustomLogger.e("IconceptUtil.Class", null, e);
			e.printStackTrace();
		}
		if(is == null){
			CustomLogger.i("syncToServer", "Unable to fetch assessment stats XML!");
			return is;
		}
		return is;
	}
	
	/**
	 * "\A" matches only at the start of input, so next() returns the whole stream as one token; an
	 * empty stream throws NoSuchElementException and gives "". The stream isn't closed here.
	 */
	public static String convertStreamToString(InputStream is) {
        try {
            return new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            CustomLogger.e("IconceptUtil.Class",null, e);
        	return "";
        }
    }
	
	/**
	 * With isPositiveButton false and cancelable false, as invalidProfile passes, the dialog
	 * offers no way to close it; null Booleans throw on unboxing.
	 */
	public static void showAlert(String message,Context context,Boolean cancelable,Boolean isPositiveButton)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Alert");
		builder.setMessage(message);
		if(isPositiveButton)
		builder.setPositiveButton("Ok", null);
		builder.setCancelable(cancelable);
		builder.show();
	}
	
	
/**
 * Each <assessmentAttempt id="7" percentile="82"/> updates the database row and, if it is the
 * attempt in IconceptModel, that object too.
 */
public static void parseAndUpdateStatsXML(String statsXML, Context context){
		
		if(statsXML == null){
			return;
		}
		
		byte[] b = statsXML.getBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		
		try {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			AssessmentAttemptDAO aaDAO = null;
			try{
				Document doc = db.parse(bais);
				aaDAO = new AssessmentAttemptDAO(context);
				aaDAO.open();
				
				NodeList nlAssessmentAttempt = doc.getElementsByTagName("assessmentAttempt");
				for(int i=0; i< nlAssessmentAttempt.getLength();i++){
					Node assessmentAttempt = nlAssessmentAttempt.item(i);
					// A missing id or percentile attribute throws, which the inner catch logs,
					// skipping the remaining elements.
					String assessID = assessmentAttempt.getAttributes().getNamedItem("id").getNodeValue();
					String percentile = assessmentAttempt.getAttributes().getNamedItem("percentile").getNodeValue();
					if(IconceptModel.assessAttempt != null && assessID.equalsIgnoreCase(IconceptModel.assessAttempt.getId())){
						IconceptModel.assessAttempt.setPercentile(percentile);
					}
					aaDAO.updatePercentile(assessID,percentile);
				}
			}catch(Exception e){
				CustomLogger.e("IconceptUtil.class",null, e);
			}finally{
				if(aaDAO != null)
					aaDAO.close();
			}
			
		} catch (ParserConfigurationException e) {
			CustomLogger.e("IconceptUtil.class",null, e);
		}
}
/**
 * Uses the database copy when it has rows; otherwise parses the syllabus assessment file, builds
 * an Assessment per matching element and inserts each, so the next call is served from the
 * database.
 */
public static List<Assessment> parseAssessmentXMLFile(long sulId, Context context){
	List<Assessment> assessList = null;
	SyllabusAssessmentDAO syllabusAssessmentDAO = null;
	try{
		syllabusAssessmentDAO = new	SyllabusAssessmentDAO(context);
		syllabusAssessmentDAO.open();
		assessList=syllabusAssessmentDAO.getSyllabusAssessments(sulId);
	}catch(Exception e){
		CustomLogger.e("IconceptUtil.class",null, e);
	}finally{
		if(syllabusAssessmentDAO != null){
			syllabusAssessmentDAO.close();
		}
	}
	
	if(assessList!=null && assessList.size()>0)
		return assessList;
	
	NodeList nlAssessment = null;
	Node assessmentItem = null;
	try {
		// If fetchData throws, the catch below returns the database result, which may be null.
		String assessXMLStr = IconceptModel.fetchData(IconceptUtil.getFilePath(sulId, "/syllabusassessment/"));
		
		// Empty file: returns the database result, possibly an empty list.
		if (assessXMLStr.length() == 0){
			return assessList;
		}
		
		assessList = new ArrayList<Assessment>();
		byte[] b = assessXMLStr.getBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(bais);
		nlAssessment = doc.getElementsByTagName("assessment");
		CustomLogger.i("Assessment NodeList size:", "" + nlAssessment.getLength());
		}catch(Exception e){
			CustomLogger.e("IconceptUtil.class",null, e);
			return assessList;
		}
	try{
		syllabusAssessmentDAO = new	SyllabusAssessmentDAO(context);
		syllabusAssessmentDAO.open();
		for(int i=0; i< nlAssessment.getLength();i++){
			assessmentItem = nlAssessment.item(i);
			String syllabusIDStr = assessmentItem.getAttributes().getNamedItem("syllabusId").getNodeValue();
			long syllabusID = Long.parseLong(syllabusIDStr);
			// Elements belonging to other syllabus ids are skipped.
			if(syllabusID == sulId){
				Assessment questionAssessment = new Assessment();
				questionAssessment.setSyllabusID(sulId);
				questionAssessment.setId(Long.parseLong(assessmentItem.getAttributes().getNamedItem("id").getNodeValue()));		
				questionAssessment.setName(assessmentItem.getAttributes().getNamedItem("name").getNodeValue());
	 			questionAssessment.setDuration(Integer.parseInt(assessmentItem.getAttributes().getNamedItem("duration").getNodeValue()));
				questionAssessment.setMarks(Double.parseDouble(assessmentItem.getAttributes().getNamedItem("totalMarks").getNodeValue()));
				questionAssessment.setTotalQuestions(Integer.parseInt(assessmentItem.getAttributes().getNamedItem("totalQuestions").getNodeValue()));
				questionAssessment.setSyllabusName(assessmentItem.getAttributes().getNamedItem("syllabusName").getNodeValue());
				questionAssessment.setDifficultyLevel(assessmentItem.getAttributes().getNamedItem("difficultyLevel").getNodeValue());
				questionAssessment.setSignature(assessmentItem.getAttributes().getNamedItem("signature").getNodeValue());

				String asessmentType=assessmentItem.getAttributes().getNamedItem("type").getNodeValue();
				
				// Matches "Lesson" and "Standard" ignoring case; every other value becomes Custom.
				if(asessmentType.equalsIgnoreCase("Lesson"))
					questionAssessment.setType(Assessment.AssessmentType.Lesson);
				else if(asessmentType.equalsIgnoreCase("Standard"))
					questionAssessment.setType(Assessment.AssessmentType.Standard);
				else
					questionAssessment.setType(Assessment.AssessmentType.Custom);
				
				String isSystemEvaluatedStr = assessmentItem.getAttributes().getNamedItem("isSystemEvaluated").getNodeValue();
				// Only "true", in any case, marks the assessment system-evaluated.
				if("true".equalsIgnoreCase(isSystemEvaluatedStr)){
					questionAssessment.setSystemEvaluated(true);
				}else{
					questionAssessment.setSystemEvaluated(false);
				}
				
				NodeList nodeData=assessmentItem.getChildNodes();
				
				// Only the first child is checked, so whitespace text before a <node> element
				// gives node id -1.
				if(nodeData.getLength()>0&&nodeData.item(0).getNodeName().equalsIgnoreCase("node")){
					questionAssessment.setNodeId(Long.parseLong(nodeData.item(0).getAttributes().getNamedItem("id").getNodeValue()));
				}
				else
					questionAssessment.setNodeId(-1L);

				
				assessList.add(questionAssessment);
				// Rows are inserted one by one, so an exception part-way keeps earlier inserts and
				// returns a partial list.
				syllabusAssessmentDAO.insert(questionAssessment);
			}	
		}
	}catch(Exception e){
		CustomLogger.e("IconceptUtil.class",null, e);
	}finally{
		if(syllabusAssessmentDAO != null){
			syllabusAssessmentDAO.close();
		}
	}
	return assessList;
}
	
	public static void addSyllabusAssessment(Assessment assessment, Context context){
		SyllabusAssessmentDAO syllabusAssessmentDAO = null;
		try{
			syllabusAssessmentDAO = new	SyllabusAssessmentDAO(context);
			syllabusAssessmentDAO.open();
			syllabusAssessmentDAO.insert(assessment);
		}catch(Exception e){
			// Failures are logged without the exception and not reported to the caller.
			CustomLogger.i("addSyllabusAssessment:", "Exception during addSyllabusAssessment");
		}finally{
			if(syllabusAssessmentDAO != null){
				syllabusAssessmentDAO.close();
			}
		}
	}
	
	/**
	 * Pushes queued data first and fetches stats only when that succeeded; both are network calls,
	 * so on Android this must not run on the main thread.
	 */
	public static void syncAssessmentAttemptsToServer(Context context){
		boolean isSyncToServer = syncToServer(context);
		CustomLogger.i("syncAssessmentAttemptsToServer", "" + isSyncToServer);
		if (isSyncToServer){
			InputStream is = fetchAssessmentStatsXML(context);
			if(is != null){
				String statsXML = convertStreamToString(is);
				CustomLogger.i("StatsXML:", statsXML);
				parseAndUpdateStatsXML(statsXML, context);
			}else{
				Log.i("LoadAssessmentActivity", "No result fetchAssessmentStatsXML");
			}
		}
	}
	
	/**
	 * Serializes the node without an XML declaration; returns null when the transformer fails.
	 */
	public static String xmlToString(Node n) {
	    String output = null;
		try {
			Source source = new DOMSource(n);
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(source, result);
			output = stringWriter.getBuffer().toString();
		} catch (TransformerConfigurationException e) {
			CustomLogger.e("IconceptUtil.class",null, e);
		}catch (TransformerException e){
			CustomLogger.e("IconceptUtil.class",null, e);
		}
		return output;
	}
	
	/**
	 * Result codes: -1 empty input, -2 unparsable or root not signedDocument, -3 root without
	 * exactly two children, -4 second child not signature, -6 no value; otherwise the code from
	 * ContentDataFunction.
	 */
	public static int isValidDocument(String documentStr){
		int ret = 0;
		if (documentStr == null || documentStr.length() == 0){
			return -1;
		}
		byte[] b = documentStr.getBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		
		Document doc = null;
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(bais);
		}catch(Exception e){
			CustomLogger.e("IconceptUtil.class",null, e);
		}
		if (doc == null){
			return -2;
		}
		// Top-level comments or processing instructions also count, so a document with a leading
		// comment gives -2.
		NodeList nodeList = doc.getChildNodes();
		if (nodeList.getLength() != 1){
			return -2;
		}
		Node signedDocNode = nodeList.item(0);
		if (!signedDocNode.getNodeName().equals("signedDocument")){
			return -2;
		}

		NodeList signedNodeList = signedDocNode.getChildNodes();
		// Whitespace between elements adds text nodes, so the expected input is compact, e.g.
		// <signedDocument><doc/><signature value="…"/></signedDocument>.
		if (signedNodeList.getLength() != 2){
			return -3;
		}
		Node contentNode = signedNodeList.item(0);
		Node verifyNode = signedNodeList.item(1);
		if (!verifyNode.getNodeName().equals("signature")){
			return -4;
		}
		// The signed text is cut from the raw string, so it must begin exactly with
		// "<signedDocument>" (no declaration or attributes); for the example above it yields
		// "<doc/>".
		String docXMLStr = documentStr.substring("<signedDocument>".length(), documentStr.indexOf("<signature value="));
		String verifyCode = verifyNode.getAttributes().getNamedItem("value").getNodeValue();
		if (verifyCode == null){
			return -6;
		}
		ContentDataFunction cdf = new ContentDataFunction();
		ret = cdf.isValidDocument(docXMLStr, verifyCode);
		return ret;
	}
	
	/**
	 * Same structural checks as isValidDocument on an already parsed document, but verification
	 * uses the caller-supplied appoverXML with verifyAppEncoding instead of text taken from the
	 * document.
	 */
	public static int isValidAppDocument(Document doc,String appoverXML){
		int ret = 0;
		
		if (doc == null){
			return -2;
		}
		NodeList nodeList = doc.getChildNodes();
		if (nodeList.getLength() != 1){
			return -2;
		}
		Node signedDocNode = nodeList.item(0);
		if (!signedDocNode.getNodeName().equals("signedDocument")){
			return -2;
		}

		NodeList signedNodeList = signedDocNode.getChildNodes();
		if (signedNodeList.getLength() != 2){
			return -3;
		}
		Node contentNode = signedNodeList.item(0);
		Node verifyNode = signedNodeList.item(1);
		if (!verifyNode.getNodeName().equals("signature")){
			return -4;
		}
		String verifyCode = verifyNode.getAttributes().getNamedItem("value").getNodeValue();
		if (verifyCode == null){
			return -6;
		}
		CustomLogger.i("IconceptUtil.class", "User Profile doc validity ");
		ContentDataFunction cdf = new ContentDataFunction();
		ret = cdf.verifyAppEncoding(appoverXML, verifyCode);
		CustomLogger.i("IconceptUtil.class", "User Profile doc validity " + ret);
		return ret;
	}
	
	/**
	 * Same checks as isValidAppDocument, verifying appoverXML with isValidDocument.
	 */
	public static int isValidDocument(Document doc,String appoverXML){
		int ret = 0;
		
		if (doc == null){
			return -2;
		}
		NodeList nodeList = doc.getChildNodes();
		if (nodeList.getLength() != 1){
			return -2;
		}
		Node signedDocNode = nodeList.item(0);
		if (!signedDocNode.getNodeName().equals("signedDocument")){
			return -2;
		}

		NodeList signedNodeList = signedDocNode.getChildNodes();
		if (signedNodeList.getLength() != 2){
			return -3;
		}
		Node contentNode = signedNodeList.item(0);
		Node verifyNode = signedNodeList.item(1);
		if (!verifyNode.getNodeName().equals("signature")){
			return -4;
		}
		String verifyCode = verifyNode.getAttributes().getNamedItem("value").getNodeValue();
		if (verifyCode == null){
			return -6;
		}
		ContentDataFunction cdf = new ContentDataFunction();
		ret = cdf.isValidDocument(appoverXML, verifyCode);
		
		return ret;
	}
	
	
	
	public static void setSubjectDrawable(ImageButton ib, Syllabus subscribedSyllabus){
		String imgName = null;
		if (subscribedSyllabus != null){
		 // getSubjectImageName may give null, producing "drawable/null", which the lookup below
		 // won't find.
		 imgName = "drawable/" + IconceptUtil.getSubjectImageName(subscribedSyllabus);
		
			if (imgName !=null){
			
			try{
			// getIdentifier returns 0 for a missing name and getDrawable(0) throws
			// NotFoundException, caught below, so the button keeps its old background.
			int imageResourceNormal = IconceptModel.context.getResources().getIdentifier(imgName+"_normal", "drawable", IconceptModel.context.getPackageName());
			int imageResourceClick = IconceptModel.context.getResources().getIdentifier(imgName+"_click", null, IconceptModel.context.getPackageName());
			StateListDrawable subj_icon_state=new StateListDrawable();
			// The pressed state is added first because a StateListDrawable uses the first matching
			// entry and the empty state set matches everything.
			subj_icon_state.addState(new int[] {android.R.attr.state_pressed},
			IconceptModel.context.getResources().getDrawable(imageResourceClick));
			subj_icon_state.addState(new int[] {},
			IconceptModel.context.getResources().getDrawable(imageResourceNormal));
			ib.setBackgroundDrawable(subj_icon_state);
			}
			catch(Resources.NotFoundException nfe){
				CustomLogger.i("IconceptUtil.class", "setStateDrawable() " + nfe);
			}
			}
		}
	}
	/**
	 * Uses the subject image name up to its first underscore plus the type suffix, e.g.
	 * "drawable/english_grammar" with "X" looks up "drawable/englishX"; returns -1 for a null
	 * syllabus and 0 when the resource is missing.
	 */
	public static int getImageDrawable(Syllabus subscribedSyllabus, String type){
		int imageResource = -1;
		if (subscribedSyllabus != null){
		String imgPathSubName = "drawable/" + IconceptUtil.getSubjectImageName(subscribedSyllabus);
		String imgPath="";
		if(imgPathSubName.contains("_")){
			String firstWordOfSubj = imgPathSubName.substring(0,imgPathSubName.indexOf("_"));
			imgPath = firstWordOfSubj + type;
		}else{
			imgPath = imgPathSubName+type;
		}
		imageResource = IconceptModel.context.getResources().getIdentifier(imgPath, "drawable", IconceptModel.context.getPackageName());
		}
		return imageResource;
	}
	
	/**
	 * Lower-cases the mapped name and adds "_ncert" for such syllabi, e.g. id 18 gives
	 * "english_ncert"; returns null for a missing subject, an unmapped id or an unbuilt map.
	 */
	public static String getSubjectImageName(Syllabus subscribedSyllabus){
		
		String imgName = null;
		String imageName = null;
		
		if (subscribedSyllabus.subject == null){
			return null;
		}


		int subjId = (int) subscribedSyllabus.subject.id;
		if (subjImageMap == null || subjImageMap.get(subjId) == null){
			return null;
		}
		imageName =subjImageMap.get(subjId).toLowerCase();
		
		if (subscribedSyllabus.isNCERT){
			imgName = imageName + "_ncert";
			}
			else{
				
				imgName = imageName;
			}
		
		
		if (imgName == null || imgName.equals("abc")){
			return null;
		}
		return imgName;
	}
	
	/**
	 * Returns the lower case image name mapped to the subject id.
	 * @param subjId
	 * @return image name of the subject.
	 */
	
	public static String setStateListDrawable(long subjId){
		
		String imageName = null;
	
		int imgId= (int)subjId; 
		
		// Throws when the map isn't built or the id is unmapped, since toLowerCase runs on null.
		imageName =subjImageMap.get(imgId).toLowerCase();
			
			return imageName;
		
		
	}

	public static boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) IconceptModel.context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches by fully qualified class name against the running services the platform reports.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Updates IconceptModel and "LNData"; a null argument leaves that key untouched. With only a
	 * primary given that differs from the default directory in both forms, the default is created
	 * and saved as the secondary.
	 */
	public  static  void saveLocationPref(Context context, String pathPrimary, String pathSecondary){
		
		if(pathPrimary!=null)
    		 IconceptModel.externalStorageDirPrimary=pathPrimary;
		
		if(pathSecondary !=null){
    		 IconceptModel.externalStorageDirSecondary=pathSecondary;
    	 }else{
    		 String defaultPath = context.getExternalFilesDir(null) + "/data";
    		 
    		 // Example: primary "/mnt/sdcard/data" gives secondary "<external files dir>/data",
    		 // created if missing.
    		 if(pathPrimary != null)
					if(!pathPrimary.equals(defaultPath)&&(!(defaultPath.replace("/files", ""))
							  .equals(pathPrimary))){
							File mydir = new File(defaultPath);
							  
							  if(!mydir.exists()){
								  mydir.mkdirs();
							  }
    			 pathSecondary = defaultPath;
    			 IconceptModel.externalStorageDirSecondary=pathSecondary;
					}
    		
    	 }
    	
	  SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
	  SharedPreferences.Editor prefsEditor = prefs.edit();

	  if(pathPrimary != null){
    	  prefsEditor.putString("LNPathPrimary", pathPrimary);
		}
	  if(pathSecondary != null){
    	  prefsEditor.putString("LNPathSecondary", pathSecondary);
		}
	  prefsEditor.commit();
	}
	
	/**
	 * Arguments are only flags for which key to remove; their values aren't compared with what is
	 * stored.
	 */
	public  static  void deleteLocationPref(Context context, String pathPrimary, String pathSecondary){
	
    	
	  SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
	  SharedPreferences.Editor prefsEditor = prefs.edit();
	  CustomLogger.i(TAG, "deleteLocationPref");
	  if(pathPrimary != null){
    	  prefsEditor.remove("LNPathPrimary");
		}
	  if(pathSecondary != null){
    	  prefsEditor.remove("LNPathSecondary");
		}
	  
	  prefsEditor.commit();
	}

	
	/**
	 * Writes into IconceptModel.activity's internal files directory, overwriting any file of that
	 * name and closing the input; returns null after an IOException.
	 */
	public static File createFileFromInputStream (InputStream inputStream, String fileName){
		
		try{
            File file = new File(IconceptModel.activity.getFilesDir() + "/" + fileName);
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;

            // read returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
            inputStream.close();

            return file;
		}catch(IOException e){
			CustomLogger.e("IconceptUtil", "inside createFileFromInputStream()", e);
		}
		return null;
	}
	
	/**
	 * Checks if the subscription is null or not.
	 * @param profileData
	 * @return false if the profile has no subscriptions, true otherwise.
	 */
	public static boolean checkIfSubscriptionNull(String profileData) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(
					profileData.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(bais);
			NodeList profileNodeList = doc
					.getElementsByTagName("subscriptions");
			if (profileNodeList == null || profileNodeList.getLength() == 0) {
				bais.close();
				return false;
			}
		} catch (Exception e) {
			CustomLogger.e("IconceptUtil.class", null, e);
		}

		return true;
	}

	public static void showToast(final Activity activity, final String msg) {
		// Posted to the UI thread so the toast can be requested from a background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
    /**
     * Returns a new empty map whatever the URL.
     */
    public static Map<String, String> getRequestHeaders(String url){
    	Map<String, String> headerMap = new HashMap<String, String>();
    	
    	
    	return headerMap;
    }
    
    public static void setDeviceId(Activity context){
    	IconceptModel.DEVICE_ID=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Shows the code in a dialog with no button that can't be cancelled.
     */
    public static void invalidProfile(Activity context, int validityError) {
		String message = "Profile validation  failed with error code:"
						+ validityError;
		showAlert(message, context, false, false);
    }
   
    /**
     * Returns false with an alert for empty data or a non-zero status from RegisterUtil; an
     * exception there is logged and the method returns true.
     */
    public static boolean checkProfileValidity(Activity context, String profileData){
    	try{
    		boolean result = false;
    		
    		// Check profile not null
			if(profileData== null || profileData.length() == 0){
				invalidProfile(context,-1);
				CustomLogger.i(TAG, "-1 error");
				return result;
			}
			int validityStat = RegisterUtil.isValidProfileData(context.getBaseContext(),profileData,IconceptModel.DEVICE_ID,false);
			
			if (validityStat != 0){
				invalidProfile(context, validityStat);
				CustomLogger.i(TAG, "error - " + validityStat);
				return result;
			}
    	}catch (Exception ex){
    		CustomLogger.e("IconceptUtil.class","checkProfileValidity()",ex);
    	}
    	return true;
    }

    /**
     * Takes the id of the first userProfile element, creates that folder under internal storage
     * and replaces its login.app with the full profile text; any failure is only logged.
     */
    public static void writeUserDirectory(Activity context,String profileData){
    	try{
			ByteArrayInputStream bais = new ByteArrayInputStream(profileData.getBytes());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		Document doc = db.parse(bais);
    		
    		NodeList profileNodeList = doc.getElementsByTagName("userProfile");
    		if (profileNodeList == null || profileNodeList.getLength() == 0) {
    			return;
    		}
    		Node profileNode = profileNodeList.item(0);
    		
    		String userId = profileNode.getAttributes().getNamedItem("id").getNodeValue();
    		File internalStorageDir = context.getFilesDir();
    		File userDir = new File(internalStorageDir, userId);
    		// Rejects ids that resolve outside the files directory, such as "../x", before
    		// anything is created.
    		if (!isWithinDir(internalStorageDir, userDir)) {
    			return;
    		}
    		if(!userDir.exists()){
    			userDir.mkdir();
    		}
    		File userLoginFile = new File(userDir,"login.app");
    		if(userLoginFile.exists()){
	    		userLoginFile.delete();
	    	}
    		userLoginFile.createNewFile();
    		FileOutputStream fos = new FileOutputStream(userLoginFile);
    		ByteArrayInputStream bais1 = new ByteArrayInputStream(profileData.getBytes());
    		byte[] buffer = new byte[1024];
    		// available() on a byte array stream is exactly the bytes left, so the loop copies the
    		// whole profile.
    		while(bais1.available() > 0){
    			int len = bais1.read(buffer);
    			fos.write(buffer, 0, len);
    		}
    		fos.flush();
    		fos.close();
    		
    		
    		bais.close();	
    	}catch(Exception ex){
    		CustomLogger.e("IconceptUtil writeUserDirectory", null, ex);
    	}
    }
    
   

    
    /**
     * The trailing separator keeps ".../files/ab" from matching ".../files/abc"; an empty id
     * resolves to the base directory itself and is rejected.
     */
    private static boolean isWithinDir(File baseDir, File child) throws IOException {
    	String basePath = baseDir.getCanonicalPath() + File.separator;
    	return child.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Check if any user profile available.
     * @return true if user profile available , false otherwise.
     */
    public static boolean isUserProfileExists(Activity context){
    	
    	File internalStorageDir = IconceptModel.context.getFilesDir();
    	File profileFile = new File(internalStorageDir,"login.app");
    	boolean profileExist = false;
    	if(profileFile.exists()){
    		String xmlStr = IconceptUtil.getUserProfileXML(IconceptModel.context);
    		writeUserDirectory(context, xmlStr);
    		profileFile.delete();
    		
    		String userId = getLoggedInUserDetail(xmlStr, "userId");
    		// getLoggedInUserDetail returns the literal "" when the attribute is missing, and
    		// identical literals are the same object, so this test falls back to the "id"
    		// attribute in that case.
    		if(userId == "")
    			userId = getLoggedInUserDetail(xmlStr, "id");
    		if(userId != ""){
    			saveCurrentUserIdPref(IconceptModel.context, userId);
    		}
    		profileExist = true;
    		CustomLogger.i("profile exist at old path", "Deleted the profile and copy it to latest path " + userId);
    	}else{
    		 SharedPreferences prefs = IconceptModel.context.getSharedPreferences("LNPref", IconceptModel.context.MODE_PRIVATE);
    		 String currUserId = prefs.getString("CurrentUserId", null);
    		 // The per-user lookup needs a non-null, non-empty CurrentUserId.
    		 if(currUserId != null && currUserId!=""){
	    		 File userDir = new File(internalStorageDir,currUserId);
	    		 if(!userDir.exists()){
	    			 return profileExist;
	    		 }
	    		 File userLoginFile = new File(userDir,"login.app");
	    		 if(userLoginFile.exists()){
	    			 profileExist = true;
	    		 }
    		 }
    	}
    	return profileExist;
    }
    
    /**
     * Save the user password in shared preference. 
     * @param context
     * @param pwd password to be saved.
     */
    public static void saveHashPasswordPref(Context context,String pwd){
		
		SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// Stored exactly as passed in.
		prefsEditor.putString("LNUserPassword", pwd);
		prefsEditor.commit();
	}
    
    /**
     * Save the iconcept session id in shared preference. 
     * 
     * @param context
     * @param iconId Current logged in user's iconcept session id.
     */
    public static void saveIconceptSessionIdPref(Context context,String iconId){
    	
    	// Kept in memory as well as in preferences.
    	IconceptModel.ICONCEPTSESSIONID=iconId;
    	 
		SharedPreferences prefs = context.getSharedPreferences("LNData", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("LNUserIconceptSessionId", iconId);
		prefsEditor.commit();
	}
    
  
    /**
     * Save the user id in shared preference. 
     * @param context
     * @param userId user Id of the current logged in user.
     */
    public static void saveCurrentUserIdPref(Context context,String userId){
    	 
		// Written to "LNPref", not "LNData" where the other login values go.
		SharedPreferences prefs = context.getSharedPreferences("LNPref", context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("CurrentUserId", userId);
		prefsEditor.commit();
	}
    
    /**
     * One shared dialog for the whole app; a second show request while it is visible does nothing.
     */
    private static ProgressDialog progressDialog = null;
    
    /**
     * Show the loading dialog.
     * @param context.
     * @param message is the message to be displayed.
     */
    public static void showLoadingDialog(Activity context, String message){
    	if (progressDialog == null || !progressDialog.isShowing()){
    		progressDialog = ProgressDialog.show(context, null, message, false, false);
    	}
    }
    
    /**
     * Dismiss the loading dialog.
     * @param context
     */
    public static void dismissLoadingDialog(Activity context){
    	if(progressDialog != null && progressDialog.isShowing()){
    		// Skipped while the activity is finishing; the dialog reference is kept.
    		if (!context.isFinishing()){
	    		progressDialog.dismiss();
    		}
    	}
    }
    
    /**
     * Null input does nothing; f is overwritten and both streams are closed on success.
     */
    public static void writeFileFromInputStream(InputStream inputStream,File f){

    	if(inputStream!=null){
    	try{
    		
    	OutputStream outputStream = new FileOutputStream(f);
        byte[] buffer = new byte[1024];
        int length = 0;

        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        outputStream.close();
        inputStream.close();
    	    	
    	}catch(IOException e){
			CustomLogger.e("IconceptUtil", "inside writeFileFromInputStream()", e);
		}
    	
    	}
    }

    /**
     * Buffers the whole stream in memory, then writes the same bytes to both files.
     */
    public static void writeFileFromInputStream(InputStream inputStream,File f1,File f2){

    	if(inputStream!=null){
    	try{	    		
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;

        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        f1.createNewFile();
        f2.createNewFile();
        OutputStream o1 = new FileOutputStream(f1);
        OutputStream o2 = new FileOutputStream(f2);
        o1.write(outputStream.toByteArray());
        o1.flush();
        o2.write(outputStream.toByteArray());
        o2.flush();
        o1.close();
        o2.close();
        outputStream.close();
        inputStream.close();
    	    	
    	}catch(IOException e){
			CustomLogger.e("IconceptUtil", "inside writeFileFromInputStream()", e);
		}
    	
    	}
    }
    /**
     * Creates the default data directory if needed and makes it the secondary storage directory.
     */
    public static String createAppInternalDir(){
    	String defaultPath = IconceptModel.context.getExternalFilesDir(null) + "/data";
		 File mydir = new File(defaultPath);
		  if(!mydir.exists()){
			  mydir.mkdirs();
		  }
		 IconceptModel.externalStorageDirSecondary = defaultPath;
		 return defaultPath;
    }
    
	/**
	 * Checks the secondary directory before the primary, e.g. id 42 looks for
	 * "<dir>/subscribablePackage/42.app" in each.
	 */
	public static Boolean isSUFileExists(long subscribableUnitId){
		 
		File suFilePrimaryPath = new File(IconceptModel.externalStorageDirPrimary+"/subscribablePackage/" + subscribableUnitId + ".app");
		
			if(IconceptModel.externalStorageDirSecondary != null){
				File suFileSecondaryPath=new File(IconceptModel.externalStorageDirSecondary+"/subscribablePackage/" + subscribableUnitId + ".app");
				
				if(suFileSecondaryPath.exists()){
					  return true;
				}
			
		}
		
		if(suFilePrimaryPath.exists()){
			  return true;
		}
		else
		{
			  return false;
		}

	}
	
	
/**
 * Returns the secondary file when it exists, otherwise the primary path even if that file is
 * missing.
 */
public static File getSuFilePath(long subscribableUnitId){
		
		File suFilePrimaryPath = new File(IconceptModel.externalStorageDirPrimary+"/subscribablePackage/" + subscribableUnitId + ".app");
		
			if(IconceptModel.externalStorageDirSecondary != null){
					File suFileSecondaryPath=new File(IconceptModel.externalStorageDirSecondary+"/subscribablePackage/" + subscribableUnitId + ".app");
					
					if(suFileSecondaryPath.exists()){
						  return suFileSecondaryPath;
					}
			}
		return suFilePrimaryPath;
		}

	/**
	 * Prefers the primary file and checks the secondary only when the primary is missing.
	 */
	public static File getSchoolInfoFilePath(){
		
		File siFilePrimaryPath = new File(IconceptModel.externalStorageDirPrimary+"/schoolInfo.app");
		
		if(IconceptModel.externalStorageDirSecondary != null 
				&& !siFilePrimaryPath.exists()){
			File siFileSecondaryPath = new File(IconceptModel.externalStorageDirSecondary + "/schoolInfo.app");
			if(siFileSecondaryPath.exists()){
				return siFileSecondaryPath;
			}
		}
		return siFilePrimaryPath;
	}
	
	/**
	 * Both the syllabus and its assessment file must be in the same directory; one on primary and
	 * the other on secondary gives false.
	 */
	public static Boolean isSyllabusFileExists(long syllabusId){
		Boolean exists = false;
		
		File syFilePrimaryPath = new File(IconceptModel.externalStorageDirPrimary + "/syllabus/" + syllabusId + ".app");
		File assementFilePrimaryPath = new File(IconceptModel.externalStorageDirPrimary + "/syllabusassessment/" + syllabusId + ".app");
			
		if(syFilePrimaryPath.exists() && assementFilePrimaryPath.exists()){
			exists = true;
		}else if(IconceptModel.externalStorageDirSecondary != null){
				File syFileSecondaryPath = new File(IconceptModel.externalStorageDirSecondary + "/syllabus/" + syllabusId + ".app");
				File assementFileSecondaryPath = new File(IconceptModel.externalStorageDirSecondary + "/syllabusassessment/" + syllabusId + ".app");
				if(syFileSecondaryPath.exists() && assementFileSecondaryPath.exists()){
					return true;
				}else{
					return false;
				}
		}
		return exists;
	}
	
	/**
	 * Primary unless it is missing and a secondary is set; when neither exists the secondary path
	 * is returned because filePath was already reassigned.
	 */
	public static String getFilePath(long id, String uri){
		String filePath = IconceptModel.externalStorageDirPrimary + uri + id +  ".app";
		File sysPrimaryPath = new File(filePath);
		
		if (!sysPrimaryPath.exists() && IconceptModel.externalStorageDirSecondary != null) {
			filePath = IconceptModel.externalStorageDirSecondary + uri + id + ".app";
			File sysSecondaryPath = new File (filePath);
			if (sysSecondaryPath.exists()) {
				return filePath;
			}
		}
		return filePath;
	}
	
	/**
	 * Same lookup as the long overload, for int ids.
	 */
	public static String getFilePath(int id, String uri){
		String filePath = IconceptModel.externalStorageDirPrimary + uri + id +  ".app";
		File sysPrimaryPath = new File(filePath);
		
		if (!sysPrimaryPath.exists() && IconceptModel.externalStorageDirSecondary != null) {
			filePath = IconceptModel.externalStorageDirSecondary + uri + id + ".app";
			File sysSecondaryPath = new File (filePath);
			if (sysSecondaryPath.exists()) {
				return filePath;
			}
		}
		return filePath;
	}
	
	
	/**
	 * Unlike getFilePath, this returns the primary path when neither file exists.
	 */
	public static String getfilePath(String uri){
		String filePath = IconceptModel.externalStorageDirPrimary + uri ;
		File sysPrimaryPath = new File(filePath);
		
		if (!sysPrimaryPath.exists() && IconceptModel.externalStorageDirSecondary != null) {
			String secFilePath = IconceptModel.externalStorageDirSecondary + uri ;
			File sysSecondaryPath = new File (secFilePath);
			if (sysSecondaryPath.exists()) {
				filePath = secFilePath;
			}
		}
		return filePath;
	}
	
	/**
	 * Creates the primary parent directories first; only if that folder still isn't a directory
	 * does it try the secondary, e.g. "/syllabus/" with id 15 gives "<dir>/syllabus/15.app".
	 */
	public static File getWritableFilePath(long id, String uri){
		File primaryPath = new File(IconceptModel.externalStorageDirPrimary + uri + id +  ".app");
		primaryPath.getParentFile().mkdirs();
		File file;
		if(!new File(IconceptModel.externalStorageDirPrimary + uri).isDirectory() && IconceptModel.externalStorageDirSecondary != null){
			file = new File(IconceptModel.externalStorageDirSecondary + uri + id + ".app");
			file.getParentFile().mkdirs();
			if(new File(IconceptModel.externalStorageDirSecondary + uri).isDirectory()){
				return file;
			}
		}
		return primaryPath;
	}
	
	/**
	 * Inserts the version as a folder, e.g. uri "/syllabus/", version "2", id 15 gives
	 * "<dir>/syllabus/2/15.app", with the same fallback as getFilePath.
	 */
	public static String getVersionFilePath(long id, String uri, String version){
		String filePath = IconceptModel.externalStorageDirPrimary + uri + version + "/" + id +  ".app";
		File primaryPath = new File(filePath);
		if(!primaryPath.exists() && IconceptModel.externalStorageDirSecondary != null){
			filePath = IconceptModel.externalStorageDirSecondary + uri + version + "/" + id +  ".app";
			File secondaryPath = new File(filePath);
			if(secondaryPath.exists()){
				return filePath;
			}
		}
		return filePath;
	}

	public static boolean isStorageWritable(String externalDir){
		File mydir = new File(externalDir);
		// Creates only the parents, so the result is true only when externalDir already exists as
		// a directory.
		mydir.getParentFile().mkdirs();
		return mydir.isDirectory();
	}
	
	public static long getStorageMegAvailable(String externalDir){
		StatFs stat = new StatFs(externalDir);
		@SuppressWarnings("deprecation")
		long megaAvailable = ((long)stat.getBlockSize()*stat.getAvailableBlocks())/(1024 * 1024);
		Log.i("megaAvailable", String.valueOf(megaAvailable));
		return megaAvailable;
	}
	
	/**
	 * Deletes children depth-first, since delete fails on a non-empty directory.
	 */
	public static void deleteDir(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteDir(child);

		fileOrDirectory.delete();
	}
	
	
	/**
	 * Deletes a file or a directory's contents, keeping entries whose names contain ".so" or
	 * "sdstore" anywhere (so "notes.sort" stays); a non-empty directory itself is kept.
	 */
	public static void clearFiles(File file){
		
		  if (file.exists()) {
			    if (file.isFile())
			    	file.delete();
			    else {
			    	   int length = file.listFiles().length;
			    	   
			    	
			    	   if(length==0)
			    		   file.delete();
			    	   else
			    	 for (File f : file.listFiles()) {
			    		 if(!f.getName().contains(".so") && !f.getName().contains("sdstore")){
					    		 if (f.isDirectory()) 
					    			 clearFiles(f);
					    		     // A subdirectory still holding kept files isn't removed;
					    		     // delete just returns false.
					    		     f.delete();
				    	 }
			    	 	}
			    	
			    }
			  }
		
	}


	
/**
 * Removes a directory tree; a non-directory argument is ignored.
 */
public static void rmdir(File folder) 
{
	if(folder.isDirectory()){
    File[] list = folder.listFiles();
    if( list != null ) {
        for (int i = 0; i < list.length; i++) {
            File tmpF = list[i];
            if( tmpF.isDirectory() ) {
                rmdir( tmpF );
            }
            tmpF.delete();
        }
    }
    
    	
    		if (!folder.delete()) {
                System.out.println("can't delete folder : " + folder);
           }
    
	}
   
}
	
	/**
	 * Null or empty paths are ignored.
	 */
	public static void clearFiles(String path){
		if(path != null && !path.equals("")){
			clearFiles(new File(path));
		}
	}
	
	/**
	 * Reads an app-private file as UTF-8; every line gets "\n", so "\r\n" becomes "\n" and output
	 * ends with a newline. Any error gives "".
	 */
	public static String read_file(Context context,String fname){
	    BufferedReader bufferedReader = null;
	    try {
	        FileInputStream fIn=context.openFileInput(fname);
	        InputStreamReader isr = new InputStreamReader(fIn,"UTF-8");
	        bufferedReader = new BufferedReader(isr);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = bufferedReader.readLine()) != null) { 
	            sb.append(line).append("\n"); 
	        } 
	        return sb.toString();
	    } catch (FileNotFoundException e) { 
	    	CustomLogger.e("IconceptUtil.class", "read_file()", e);
	    } catch (UnsupportedEncodingException e) { 
	    	CustomLogger.e("IconceptUtil.class", "read_file()", e);
	    } catch (IOException e) { 
	    	CustomLogger.e("IconceptUtil.class", "read_file()", e);
	    } 
	    return "";
	}
	
	public static String getUserProfileXML(Context context){
		File internalStorageDir = IconceptModel.context.getFilesDir();
		File loginFile = new File(internalStorageDir,"login.app");
		
		try{
			 // If fetchData throws or returns null, the per-user login.app for CurrentUserId is
			 // tried next.
			 String revStr = IconceptModel.fetchData(loginFile);
			 if(revStr!=null){
				 
				return revStr;
			}
		}catch(Exception e){
			
			e.printStackTrace();
		}
		
		SharedPreferences prefs = IconceptModel.context.getSharedPreferences("LNPref", IconceptModel.context.MODE_PRIVATE);
		 String currUserId = prefs.getString("CurrentUserId", null);
		 if(currUserId == null || currUserId == ""){
			 return "";
		 }
		 File userDir = new File(internalStorageDir,currUserId);
		 if(!userDir.exists()){
			 return "";
		 }
		 File userLoginFile = new File(userDir,"login.app");
		 if(userLoginFile.exists()){
			 try{

				 return IconceptModel.fetchData(userLoginFile);
				}catch(Exception e){
					
					e.printStackTrace();
				}
		 }
		return "";
	}
	/**
	 * Same lookup order as getUserProfileXML but returns the file, or null when neither exists.
	 */
	public  static File getUserProfileFile(Context context){
		File internalStorageDir = IconceptModel.context.getFilesDir();
		File profileFile = new File(internalStorageDir,"login.app");
		if(!profileFile.exists()){
			
			
			SharedPreferences prefs = IconceptModel.context.getSharedPreferences("LNPref", IconceptModel.context.MODE_PRIVATE);
			 String currUserId = prefs.getString("CurrentUserId", null);
			 if(currUserId == null || currUserId == ""){
				 return null;
			 }
			 File userDir = new File(internalStorageDir,currUserId);
			 if(!userDir.exists()){
				 return null;
			 }
			 File userLoginFile = new File(userDir,"login.app");
			 if(userLoginFile.exists()){
				 return userLoginFile;
			 }
			return null;
			
			
	    }
		return profileFile;
	}
	
	/**
	 * Reads the named attribute of the first userProfile element; missing attribute, missing
	 * element or a parse error gives "".
	 */
	public static String getLoggedInUserDetail(String xmlStr,String tag){
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlStr.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	Document doc = db.parse(bais);
			NodeList profileNodeList = doc.getElementsByTagName("userProfile");
			if (profileNodeList == null || profileNodeList.getLength() == 0) {
				return "";
			}
			Node profileNode = profileNodeList.item(0);
			Node n = profileNode.getAttributes().getNamedItem(tag);
			if(n!=null){
				return profileNode.getAttributes().getNamedItem(tag).getNodeValue();
			}
		}catch(Exception e){
			CustomLogger.e("IconceptUtil.class", "getLoggedInUserDetail()", e);
		}
		return "";
		
	}
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters; a missing algorithm is rethrown
	 * unchecked.
	 */
	public static String getMD5Signature(byte[] bytes) throws RuntimeException{
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes, 0, bytes.length);
            bytes = md.digest();
            String hex = hexEncode(bytes);
            return(hex);
        } catch(NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae);
        } 
    }
    
        
    public static String hexEncode(byte[] ba) {
        StringBuilder hex = new StringBuilder();

        for (int i = 0; i < ba.length; i++)
        {
            // Values 0 to 15 need a leading zero to keep two digits, e.g. 0x0A gives "0a".
            if (ba[i] >= 0 && ba[i] <= 15)
                hex.append("0");

            // Masking maps negative bytes into 0 to 255, so -1 gives "ff".
            hex.append(Integer.toHexString(ba[i] & 0xFF));
        }

        return hex.toString();
    }
    /**
     * Logs files and folders recursively; Android paths use "/", so lastIndexOf("\\") is -1 and
     * the full path is logged.
     */
    public static void listAllPrivateFiles(File file){
    	if (file.exists()) {
		    if (file.isFile())
		    	CustomLogger.i("File ",file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("\\")+1));
		    else {
		    	   int length = file.listFiles().length;
		    	   if(length!=0)
		    	 for (File f : file.listFiles()) {
			    		 if (f.isDirectory()){
			    			 CustomLogger.i("Dir ",f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("\\")+1));
				    		 listAllPrivateFiles(f);
			    		 }else
			    			 CustomLogger.i("File ",f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("\\")+1));
		    	 }
		    	
		    }
		  }
  }
    
    public static void clearCache(String parent){
    	// String.valueOf turns a null parent into "null", e.g. "/data/x" clears "/data/x/cache"
    	// with the same name exclusions as clearFiles.
    	clearFiles(new StringBuilder(String.valueOf(parent)).append("/").append("cache").toString());
    }

}
