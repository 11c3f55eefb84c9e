/*
 * Runs an offline activation in two screens: the user types a numeric product key, a package id is
 * read from fixed digit positions of that key, and the activity then shows a request code built
 * from the device id, user id and package id. The user enters the confirmation code returned for
 * that request; it is decoded into a user id, an expiry day count and a signature, and the
 * signature is checked against a string rebuilt from the request. When it matches, a new offline
 * subscription is appended to the current user profile XML, which is wrapped with a signature
 * element, validated, written to the user directory, and the study class screen opens. Instance
 * fields carry productKey, pkgId, isUserSelectPkg, deviceId and activationRequestCode from the
 * first screen to the second, so setRequestConfirmLayout must only run after the product key step
 * has set them.
 */
package com.zallatia;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.bo.SubscribableUnit;
import com.zallatia.bo.UserProfile;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.ActivationUtil;
import com.zallatia.util.DU;
import com.zallatia.util.IconceptUtil;
import com.zallatia.util.RegisterUtil;
import com.zallatia.util.SubscribableUnitAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OfflineActivationActivity extends Activity{

	private  static int index = 0;
	/**
	 * Key with spaces, dashes and line breaks removed; set on a successful first-screen submit and
	 * shown on the second screen.
	 */
	private String productKey = null;
	/**
	 * Stays -1 when no user profile is loaded, which selects the device-hash branch of the
	 * confirmation check.
	 */
	private long userId = -1;
	/**
	 * Package id read from the product key, or the spinner's selected item id when the package
	 * list is shown; -1 until a key is submitted.
	 */
	private long pkgId = -1;
	private String deviceId = null;
	/**
	 * Request code shown to the user; it is also appended to the string whose signature is checked
	 * and stored in the new subscription entry.
	 */
	private String activationRequestCode = null;
	private String confirmationCode = null;
	/**
	 * True once the package came from the spinner; passed to ActivationUtil.generateUserARC
	 * together with the ids.
	 */
	private boolean isUserSelectPkg = false;
	
	public String getProductKey()
	{
		return productKey;
	}

	public void setProductKey(String productKey)
	{
		this.productKey = productKey;
	}
	
	/**
	 * Collects subscribable units from the subscribablePackage folders on primary and, if set,
	 * secondary external storage that the current user cannot already use. Only names with leading
	 * digits and a dot count, and the digits before the first dot are the unit id, e.g. "42.xml"
	 * gives "42". A unit is skipped when any of the user's subscriptions with that id has not
	 * expired, except for the demo email account, whose subscriptions never count. Units come from
	 * the model cache or are parsed from their file, and duplicates are dropped. When neither
	 * folder can be listed, a toast is shown and the list is empty.
	 */
	public List<SubscribableUnit> getAvailableSUInSdcard()
	{
		List<SubscribableUnit> availableSus = new ArrayList<SubscribableUnit>();
		String[] childrenPri = null;
		String[] childrenSec = null;
		File dirPri = new File(IconceptModel.externalStorageDirPrimary + "/subscribablePackage/");
		List totalSUList = null;
		if(dirPri.exists())
			childrenPri = dirPri.list();
		
		if(IconceptModel.externalStorageDirSecondary!=null){
			File dirSec = new File(IconceptModel.externalStorageDirSecondary + "/subscribablePackage/");
			if(dirSec.exists())
				childrenSec = dirSec.list();
		}
		
		if(childrenPri == null && childrenSec == null){
			Toast t  = Toast.makeText(this, "There is no Subscription file ,first Login/Register in Online mode.Then Proceed in offline mode" , Toast.LENGTH_LONG);
			t.show();	
		}else{
			Message m = new Message();
			m.obj = new Boolean(true);
			SubscribableUnit su = null;
			
			// The primary list is created first so secondary names can be appended to it; when
			// only the secondary folder was listed, it is used alone.
			if(childrenPri!=null){
				totalSUList = new ArrayList<Object>(Arrays.asList(childrenPri));
			}
			
			if(childrenPri!=null && childrenSec!=null){
				totalSUList.addAll(Arrays.asList(childrenSec));
			}
			
			if(childrenPri==null && childrenSec !=null){
				totalSUList = new ArrayList<Object>(Arrays.asList(childrenSec));
			}
			
			Object[] children = totalSUList.toArray();
			if(children != null){
				for (int i=0; i<children.length; i++) {
					if (!((String) children[i]).matches("^\\d+\\..*")) {
						continue;
					}
					// The pattern above guarantees a dot after the digits, so indexOf never
					// returns -1 here.
					String suId = ((String) children[i]).substring(0,((String) children[i]).indexOf("."));
					boolean accessible = false;
					if(IconceptModel.getUserProfile() !=null) {
						List<SubscribableUnit> subscribableUnits = IconceptModel.getUserProfile().getSubscriptionsOfId(suId);
						if(!(IconceptModel.guestEmailId.equalsIgnoreCase("demo@vendor.example"))) {
							for(SubscribableUnit subscribableUnit : subscribableUnits) {
								// A difference of 0 or more is taken as not yet expired; one such
								// subscription is enough to skip the unit.
								if(DU.getDifferenceDays(subscribableUnit.expiryDate,new Date()) >= 0) {
									accessible = true;
									break;
								}
							}
						}
					}
					if(!accessible) {
						su =  IconceptModel.getAvailableSubscribableUnit(suId);
						
						// Falls back to reading the unit's XML from its file and building it with
						// setAvailableSubscribableUnit.
						if(su == null && IconceptUtil.isSUFileExists(Long.parseLong(suId)))
						{
							File suFilePath = IconceptUtil.getSuFilePath(Long.parseLong(suId));
							String subscribableUnitXML;
							
							try {
								subscribableUnitXML = IconceptModel.fetchData(suFilePath);
								su = IconceptModel.setAvailableSubscribableUnit(subscribableUnitXML,Long.parseLong(suId));
							} catch (Exception e) {
								// A read or parse failure is only logged; su is still null, so the
								// unit is left out.
								CustomLogger.e(getClass().toString(), null, e);
							}
						}
						if(su!=null && (!availableSus.contains(su)))
							availableSus.add(su);
					}
				}
			}
		}
		return availableSus;
	}

	/**
	 * Sets up the product key screen; the spinner lists the units found by getAvailableSUInSdcard,
	 * and the list is kept final because the submit handler also looks package ids up in it.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
				
		IconceptModel.context = this;
		setContentView(R.layout.product_key);	
		Spinner pkgDropDown = (Spinner)findViewById(R.id.pkgChooser);
		final List<SubscribableUnit> availableSUInSdcardList = getAvailableSUInSdcard();
		ArrayAdapter<SubscribableUnit> subsAdapter = new SubscribableUnitAdapter(this,android.R.layout.simple_spinner_item, availableSUInSdcardList);
		subsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pkgDropDown.setAdapter(subsAdapter);
		
		Button submitButton = (Button)findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(
			new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					try {
						EditText pkTextEl = (EditText)findViewById(R.id.productKeyTxt);
						String pk = pkTextEl.getText().toString();
						// Only digits and dashes pass here, so a key containing spaces is rejected
						// even though spaces are stripped next.
						if(!isValidProductKey(pk)){
							Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter a valid product key" , Toast.LENGTH_LONG);
							t.show();
							return;
						}
						
						// Separators are removed before the length check, e.g.
						// "1234-5678-9012-3456" becomes 16 digits and passes.
						pk = pk.replaceAll(" ", "").replaceAll("-", "").replaceAll("\n", "").replaceAll("\r", "");
						// getPackageFromScratchCard needs at least 15 digits; a shorter key throws
						// there and is caught and logged below.
						if(pk.length() > 16){
							System.out.println("product key12 :" + pk.length());
							Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter a proper product key" , Toast.LENGTH_LONG);
							System.out.println("product key13 :");
							t.show();
						}else{
							LinearLayout pkgLayout = (LinearLayout)findViewById(R.id.pkgLayout);
							productKey = pk;
							
							pkgId = -1;
							int pkg = getPackageFromScratchCard(pk);
							
							// package 519 lets the user pick the package from the list
							if(pkg == 519 && (pkgLayout.getVisibility()!=View.VISIBLE)){
								pkgId = pkg;
								pkgLayout.setVisibility(View.VISIBLE);
								Toast.makeText(OfflineActivationActivity.this, "Please select a package", Toast.LENGTH_LONG).show();
							}else{
								pkgId = pkg;
								
								// A package taken straight from the key must be known from the
								// model cache, the user's subscriptions or the storage scan;
								// otherwise activation stops with a toast.
								if(pkgId!=519){
									SubscribableUnit suTemp =  null;
									suTemp =  IconceptModel.getAvailableSubscribableUnit(pkgId+"");
									if(suTemp==null){
										suTemp =  IconceptModel.getSubscriptionOfId(pkgId+"");
									}
									if(suTemp == null){
										SubscribableUnit suTemp1 =  IconceptModel.getAvailableSubscribableUnitSdcard(availableSUInSdcardList,pkgId+"");
										if(suTemp1==null){
											Toast.makeText(OfflineActivationActivity.this, "The product key entered does not have valid package installed in the device", Toast.LENGTH_LONG).show();
											return;
										}
									}
								}								
								
								// Whenever the package list is visible, the spinner's selected
								// item id replaces the key's package; Spinner takes that id from
								// the adapter's getItemId.
								if(pkgLayout.getVisibility() == View.VISIBLE){
									Spinner pkgIdDropDown = (Spinner)findViewById(R.id.pkgChooser);
									pkgId = pkgIdDropDown.getSelectedItemId();
									isUserSelectPkg = true;
								}
								
								setRequestConfirmLayout();
							}
							
						}
					} catch(Exception e) {
						CustomLogger.e(getClass().toString(), null, e);
					}
				}
			});
		
		Button cancelButton = (Button)findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(
			new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					exit();
				}
			});
	}
	
	/**
	 * Returns true only for a non-empty string made entirely of digits and dashes, e.g.
	 * "1234-5678" passes while "1234 5678" and "" fail.
	 */
	public boolean isValidProductKey(String pk){
		boolean isValid = false;
		
		if((pk == null) || (pk.equals("")))
			return false;
		
		String regex = "^[0-9\\-]*$";
		Pattern pattern = Pattern.compile(regex);		
		Matcher matcher = pattern.matcher(pk);
	    if (matcher.matches()) {
	    	isValid = true;
	    }
				
		return isValid;
	}
	
	/**
	 * Switches to the request/confirm screen, shows the product key and the request code, and
	 * wires the confirmation submit; it relies on productKey and pkgId from the first screen and
	 * keeps the request code for the signature check.
	 */
	public void setRequestConfirmLayout()
	{
		setContentView(R.layout.req_confirm);

		Button submitButton = (Button)findViewById(R.id.submitBtn);

		TextView productKeyTxt = (TextView)findViewById(R.id.pkTxt);
		productKeyTxt.setText(productKey);

		TextView reqCodeTxt = (TextView)findViewById(R.id.reqCodeTxt);
			
		userId = IconceptModel.getUserProfile()!=null?Long.parseLong((IconceptModel.getUserProfile().userId)):(-1);		
		// The Android ID goes into the request code, the device hash in the signature check and
		// the stored profile.
		deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		String arc = ActivationUtil.generateUserARC(deviceId, Long.parseLong(IconceptModel.getUserProfile().userId), this.pkgId,isUserSelectPkg);
		
		CustomLogger.i(getClass().toString(), "DEVICE ID : " + deviceId + "USER ID :" + Long.parseLong((IconceptModel.getUserProfile().userId)) + "PKG ID : " + this.pkgId+ "  " + isUserSelectPkg);
		
		activationRequestCode = arc;
		
		reqCodeTxt.setText(arc);
			
		submitButton.setOnClickListener(
			new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					EditText ccTextEl = (EditText)findViewById(R.id.confCodeTxt);
					String confCode = ccTextEl.getText().toString().trim();
					confirmationCode = confCode;
					CustomLogger.i(getClass().toString(), "confCode" + confCode+"confCodeLen:" +confCode.length());
					confirmationCode = confirmationCode.replaceAll("\n", "");
					confirmationCode = confirmationCode.replaceAll("\r", "");
					// Checks run in order: at least 17 characters, then hexadecimal characters
					// only, then decoding, each with its own toast.
					if(confCode.length() < 17) {
						Toast.makeText(OfflineActivationActivity.this,"Please enter the proper confirmation code",Toast.LENGTH_LONG).show();
					}else if(!(confCode.matches("^[abcdefABCDEF0-9]*$"))){
						Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter the valid confirmation code" , Toast.LENGTH_LONG);
						t.show();
					}else{
						// Supplies userId, expiry and serverSign entries, or null when the code
						// cannot be decoded.
						HashMap<String,Integer> decodeMap = ActivationUtil.decodeConfirmationCode(confCode);
						if(decodeMap == null) {
							Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter the valid confirmation code. Error code: -1" , Toast.LENGTH_LONG);
							t.show();
						}else{
							int serverUserId = ((Integer)decodeMap.get("userId")).intValue();
							int serverExpiry = ((Integer)decodeMap.get("expiry")).intValue();
							int serverSign = ((Integer)decodeMap.get("serverSign")).intValue();
							String str;
							ContentDataFunction cdf = new ContentDataFunction();
							// The checked string concatenates decimal values with no separators,
							// e.g. user 7, package 12, expiry 300 and request code "AB" give
							// "712300AB"; without a local user, the decoded user id and a hash of
							// the device id are used instead.
							if(userId != -1){
								str = "" + (userId) + pkgId+ serverExpiry + activationRequestCode;
								CustomLogger.i(getClass().toString(), "final str " + str );
							}else{
								int hash = cdf.getHashForString(deviceId, 0xffff);
								str = "" + serverUserId + pkgId + serverExpiry + hash+ activationRequestCode;
								CustomLogger.i(getClass().toString(), "final str2 " + str );
							}
							
							// The signature becomes 8 lowercase zero-padded hex digits, e.g. 255
							// gives "000000ff"; a negative int prints as its two's-complement hex.
							String hexStr = String.format("%08x", serverSign);
							int validity = cdf.isValidSignature(str,hexStr);
							CustomLogger.i(getClass().toString(), "offline activation : " + validity);
							// Only a result of 0 counts as a matching signature; anything else
							// shows error code -2.
							if(validity != 0)
							{
								CustomLogger.i(getClass().toString(), "valid id");
								Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter the valid confirmation code. Error code: -2" , Toast.LENGTH_LONG);
								t.show();
							}else{
								try {
									Date refDate = DU.parse("01/01/2009-23:59:59");
									// The expiry arrives as a day count added to the fixed
									// reference date above, e.g. 30 gives a date 30 days after it.
									Date expiryDate = DU.addDays(refDate,serverExpiry,true);
									
									// False means the rebuilt profile failed validation (code -4);
									// thrown errors fall to the catch below with code -3.
									boolean stored = storeProfile(serverUserId, pkgId,deviceId,activationRequestCode,confCode,expiryDate);
									if(!stored){
										Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter the valid confirmation code. Error code: -4" , Toast.LENGTH_LONG);
										t.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									CustomLogger.e(getClass().toString(), null, e);
									Toast t  = Toast.makeText(OfflineActivationActivity.this, "Please enter the valid confirmation code. Error code: -3" , Toast.LENGTH_LONG);
									t.show();
								}
								
							}
							
						}
					}

				}
			});
		
		Button cancelButton = (Button)findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(
			new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					exit();
				}
			});
	}
	
	/**
	 * Builds the signed profile and, only when RegisterUtil.isValidAppProfile returns 0, writes it
	 * to the user directory and opens the study classes; any other status returns false and
	 * nothing is written.
	 */
	public boolean storeProfile(long userId, long pkgId, String deviceId, String arc,String confirmationCode,Date expiryDate) throws Exception{
		String offlineProfile = createSignedProfile(userId, pkgId, deviceId, arc, confirmationCode, expiryDate);
		int validityStat = RegisterUtil.isValidAppProfile(this, offlineProfile, deviceId);
		System.out.println("validityStat " + validityStat);
		if(validityStat!= 0)
		{
			return false;
		}else{
			IconceptUtil.writeUserDirectory(this,offlineProfile);
			showStudyClasses();
		}
		return true;
	}
	
	/**
	 * Produces <signedDocument>profile<signature value="..."/></signedDocument>, where the value
	 * is getAppEncoding of the exact profile text, so that text must not change after encoding.
	 */
	public String createSignedProfile(long userId, long pkgId, String deviceId, String arc,String confirmationCode,Date expiryDate) throws Exception{
		final String signedDocumentStrPrefix = "<signedDocument>";
		final String signedDocumentStrSuffix = "</signedDocument>";
		final String signaturePrefix = "<signature value=\"";
		String signedDocumentStr;
		String profile = createOfflineProfile(userId, pkgId, deviceId, arc,confirmationCode,expiryDate);
		ContentDataFunction cdf = new ContentDataFunction();
		String encoding = cdf.getAppEncoding(profile);
		signedDocumentStr = signedDocumentStrPrefix + profile + signaturePrefix + encoding + "\"/>" + signedDocumentStrSuffix;
		return signedDocumentStr;

	}
	
	
	/**
	 * Serializes the current user profile: user attributes, one subscribableUnit child per
	 * existing subscription, then a new child for pkgId with today's start date and the given
	 * expiry, request code and confirmation code. The new unit is looked up in the model cache,
	 * then among the user's subscriptions, so both the profile and that unit must be present.
	 */
	public String createOfflineProfile(long userId, long pkgId,	String deviceId, String arc,String confirmationCode,Date expiryDate) throws Exception{
		UserProfile userProfile = IconceptModel.getUserProfile();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = documentBuilderFactory
				.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element userProfileEl = doc.createElement("userProfile");
		if (userProfile.userId != null) {
			userProfileEl.setAttribute("id", userProfile.userId);
		}
		if (userProfile.userName != null) {
			userProfileEl.setAttribute("userName", userProfile.userName);
		}
		if (userProfile.emailId != null) {
			userProfileEl.setAttribute("emailId", userProfile.emailId);
		}
		if (userProfile.password != null) {
			userProfileEl.setAttribute("password", userProfile.password);
		}
		if (userProfile.deviceId != null) {
			userProfileEl.setAttribute("deviceId", deviceId);
		}
		
		// Existing subscriptions are copied with only their non-null attributes, and
		// offline="true" is written only where isOffline is set.
		List<SubscribableUnit> subscribableUnits = userProfile.userSubscriptions;
		for (SubscribableUnit su : subscribableUnits) {
            Element suEl = doc.createElement("subscribableUnit");
            suEl.setAttribute("id", "" + su.id);
            if (su.name != null) {
                suEl.setAttribute("name", su.name);
            }
            if (su.type != null) {
                suEl.setAttribute("type", su.type.name());
            }
            if (su.startDate != null) {
                suEl.setAttribute("startDate", DU.format(su.startDate));
            }
            if (su.expiryDate != null) {
                suEl.setAttribute("endDate", DU.format(su.expiryDate));
            }
            if (su.requestCode != null) {
                suEl.setAttribute("requestCode", su.requestCode);
            }
            if (su.confirmationCode != null) {
                suEl.setAttribute("confirmationCode", su.confirmationCode);
            }
            if(su.isOffline){
            	suEl.setAttribute("offline", "true");
            }
            userProfileEl.appendChild(suEl);
        }
		SubscribableUnit newSU =	IconceptModel.getAvailableSubscribableUnit(pkgId+"");
		if(newSU==null){
			newSU =	IconceptModel.getSubscriptionOfId(pkgId+"");
		}

		// Unlike the copied entries, the new unit always gets offline="true" and a start date of
		// now.
		Element suEl = doc.createElement("subscribableUnit");
        suEl.setAttribute("id", "" + newSU.id);
        if (newSU.name != null) {
            suEl.setAttribute("name", newSU.name);
        }
        if (newSU.type != null) {
            suEl.setAttribute("type", newSU.type.name());
        }
        	suEl.setAttribute("startDate", DU.format(new Date()));
        if (expiryDate != null) {
            suEl.setAttribute("endDate", DU.format(expiryDate));
        }
        if (arc != null) {
            suEl.setAttribute("requestCode", arc);
        }
        if (confirmationCode != null) {
            suEl.setAttribute("confirmationCode", confirmationCode);
        }
        suEl.setAttribute("offline", "true");
        userProfileEl.appendChild(suEl);
        String userProfileXML = IconceptUtil.xmlToString(userProfileEl);
        return userProfileXML;
	}
	
	/**
	 * Opens StudyClassActivity and finishes this one, so back, cancel and a stored profile all
	 * leave the activation screens.
	 */
	public void showStudyClasses(){
		Intent intent = new Intent(OfflineActivationActivity.this,StudyClassActivity.class);
        startActivity(intent);
        finish();
	}
	
	/**
	 * Back leaves activation the same way as cancel instead of returning to the previous screen.
	 */
	@Override
	public void onBackPressed() {
		showStudyClasses();
	}

	/**
	 * Joins the characters at indexes 4, 9 and 14 of the stripped key, e.g. "1234567890123456"
	 * gives "5", "0", "5" and so 505; parseInt drops a leading zero, so digits 0, 1, 9 give 19.
	 */
	public int getPackageFromScratchCard(String productKey){
		String pkgIdStr = productKey.substring(4,5)+productKey.substring(9,10) +productKey.substring(14,15);
		return Integer.parseInt(pkgIdStr);
	}


	/**
	 * Used by the cancel button on both screens.
	 */
	public void exit()
	{
		showStudyClasses();
	}
}
