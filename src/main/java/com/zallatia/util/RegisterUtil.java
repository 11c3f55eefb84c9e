/*
 * Checks whether a signed user-profile XML text belongs to this device and carries a valid
 * signature, returning 0 for valid and a negative code for each structural failure. isValidProfile
 * reads a profile file into memory and hands its text to isValidProfileData. That method parses
 * the text, finds the single userProfile element, compares its device or SD-card id with the
 * caller's, then checks the signature through IconceptUtil. isValidAppProfile runs the same steps
 * but uses only the app-document check, and decides from IconceptModel.guestEmailId whether to
 * compare ids.
 */
package com.zallatia.util;

import android.app.AlertDialog;
import android.content.Context;

import com.zallatia.CustomLogger;
import com.zallatia.model.IconceptModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterUtil {
	
	/**
	 * Shows a cancelable alert with the fixed title RUS and the given text.
	 */
	public static void showAlert(Context context, String message){
		
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);       
	    localBuilder.setTitle("RUS");    
	    localBuilder.setMessage(message);
	    localBuilder.setCancelable(true);		
	    localBuilder.show(); 
		
	}
	
	/**
	 * Returns true only when reading succeeds and isValidProfileData returns 0. Any IOException is
	 * logged and gives false.
	 */
	public static boolean isValidProfile(Context context,File profile,String deviceId, boolean sdCard){
		boolean read = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try{
		FileInputStream fi = new FileInputStream(profile);
			byte[] tmpBuf = new byte[1024];
			int len = 0;
			while(fi.available()>0){
				len=fi.read(tmpBuf);
				baos.write(tmpBuf,0,len);
	}
			fi.close();
			baos.flush();
			baos.close();
				}catch(IOException e){
					read = false;
					CustomLogger.e("RegisterUtil.class", "User Profile is not valid", e);
				}
		
		if(read){
			byte bytes[]=baos.toByteArray();
			// new String(bytes) decodes the file with the platform default charset.
			int validityStat = isValidProfileData( context, new String(bytes), deviceId, sdCard);
			CustomLogger.i("RegisterUtil.class", "User Profile is not valid " + validityStat);
			return (validityStat == 0);
		}
		return false;
		
	}
	
	public static int isValidAppProfile( Context context, String profile, String deviceId){
		return isValidAppProfile( context, profile, deviceId , false);		
		
	}
	
	public static int isValidAppProfile( Context context, String profile, String deviceId, boolean sdCard){
		
		int validityStat=0;
		// Result codes are -1 for null or empty text, -2 for unparseable XML, -3 when there is not
		// exactly one userProfile element, and -4 for a device id mismatch. Otherwise the method
		// returns the signature check's result.
		if((profile==null)||(profile.length()==0)){
			return -1;			
		}

		byte[] bytes = profile.getBytes();
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc=null;		
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(bis);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if(doc==null){
			return -2;
		}
		NodeList nl = doc.getElementsByTagName("userProfile");
		if(nl.getLength()!=1){
			return -3;
		}
		
		Node userProfile = (Node)nl.item(0);
		String devId=null;
		if(sdCard==true){
			// The chosen attribute must be present: getNamedItem returns null for a missing one,
			// and getNodeValue would then throw.
			devId = userProfile.getAttributes().getNamedItem("sdcardId").getNodeValue();			
		}else{
			devId = userProfile.getAttributes().getNamedItem("deviceId").getNodeValue();
		}
		// The id comparison runs only when the stored guest email is the fixed demo address.
		if(IconceptModel.guestEmailId.equalsIgnoreCase("demo@vendor.example"))
		{
			if((devId==null)||( (devId.equals(deviceId)==false)) ){
				return -4;
			}
		}
		
		//profile is a valid one
		//let us verify the validity of sign.
		//get the signed document part.
		String signedDoc=(profile.substring("<signedDocument>".length() , profile.indexOf("<signature value=")));	
		// The signed part is the text between the leading <signedDocument> tag and "<signature
		// value=". For "<signedDocument><userProfile .../><signature value=..." that is
		// "<userProfile .../>". If the marker is absent, indexOf gives -1 and substring throws.
		validityStat = IconceptUtil.isValidAppDocument(doc, signedDoc);
		
System.out.println("RegisterUtil.class " + validityStat);
		
		return validityStat;
		
	}
	
	public static int isValidProfileData( Context context, String profile, String deviceId, boolean sdCard){
		
		int validityStat=0;
		if((profile==null)||(profile.length()==0)){
			return -1;			
		}

		byte[] bytes = profile.getBytes();
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document doc=null;		
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(bis);
		} catch (Exception e) {
			CustomLogger.e("RegisterUtil.class", "User Profile Parse Error", e);
		} 
		
		if(doc==null)
			return -2;
		
		NodeList nl = doc.getElementsByTagName("userProfile");
		if(nl.getLength()!=1){
			return -3;
		}
		
		Node userProfile = (Node)nl.item(0);
		String devId=null;
		if(sdCard==true)
		{
			devId = userProfile.getAttributes().getNamedItem("sdcardId").getNodeValue();			
		}
		else
		{
			devId = userProfile.getAttributes().getNamedItem("deviceId").getNodeValue();
		}
		
		String emailId = userProfile.getAttributes().getNamedItem("emailId").getNodeValue();
		
		// Here the rule is the reverse: the id comparison is skipped for the demo address and
		// applies to every other email.
		if(!emailId.equalsIgnoreCase("demo@vendor.example"))
		{
			if((devId==null)||( (devId.equals(deviceId)==false)) ){
				return -4;
			}
		}
		
		//profile is a valid one
		//let us verify the validity of sign.
		//get the signed document part.
		String signedDoc=(profile.substring("<signedDocument>".length() , profile.indexOf("<signature value=")));	
		validityStat = IconceptUtil.isValidDocument(doc, signedDoc);
		CustomLogger.i("RegisterUtil.class", "User Profile is a valid Document , valid state " + validityStat);
		//fall back to validating it as an app document
		if(validityStat != 0)
			validityStat = IconceptUtil.isValidAppDocument(doc, signedDoc);
		
		
		// When the first check fails, the app-document result is returned, so 0 means either check
		// passed.
		return validityStat;
		
	}
}
