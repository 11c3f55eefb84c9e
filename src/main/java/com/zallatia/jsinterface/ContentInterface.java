/*
 * Connects JavaScript running in a web-hosted player to the Android activity that hosts it. Each
 * @JavascriptInterface method either reads player state or the shared IconceptModel statics, or
 * pushes UI work back to the activity. Most methods dereference contenPlayActivity, so they work
 * only when the constructor was given a ContentPlayerActivity; getPlayerType, getRequestToken,
 * getHostURL and backKeyPressed also handle a SWFHostActivity. WebView runs bridge calls on a
 * background thread, so UI changes go through the activity's Handlers or runOnUiThread. Section
 * navigation rewrites IconceptModel.selectedContentSection and then asks the activity to relaunch.
 */
package com.zallatia.jsinterface;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import com.zallatia.ContentPlayerActivity;
import com.zallatia.CustomLogger;
import com.zallatia.R;
import com.zallatia.SWFHostActivity;
import com.zallatia.bo.Content;
import com.zallatia.bo.ContentSection;
import com.zallatia.bo.Slide;
import com.zallatia.bo.SyllabusNode;
import com.zallatia.model.IconceptModel;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class ContentInterface {
	/**
	 * The one-argument constructor sets at most one of these two fields, and methods use null
	 * checks on them to choose the host.
	 */
	ContentPlayerActivity contenPlayActivity = null; 
	SWFHostActivity swfHostActivity = null;
	/**
	 * An activity of any other type leaves both fields null. getPlayerType then reports nexttools,
	 * getHostURL falls back to port 6666, getRequestToken passes a null token and backKeyPressed
	 * does nothing.
	 */
	public ContentInterface(Activity curr)
	{
		if(curr instanceof ContentPlayerActivity){
			contenPlayActivity = (ContentPlayerActivity)curr;
			CustomLogger.i(this.getClass().toString(), "call from ContentPlayerActivity");
		}
		else if (curr instanceof SWFHostActivity){
			swfHostActivity = (SWFHostActivity) curr;
			CustomLogger.i(this.getClass().toString(), "call from SWFHostActivity");
			
		}
	}
	/**
	 * The cast is unconditional, so curr must be a ContentPlayerActivity; swfHostActivity stays
	 * null.
	 */
	public ContentInterface(Activity curr,ContentSection cs)
	{
		contenPlayActivity = (ContentPlayerActivity)curr; 
	}

	
	/**
	 * For Simulation and Flash_Card sections the incoming value is replaced by the player's
	 * current slide number. Otherwise obj is formatDuration of progressValue/24 with integer
	 * division, e.g. 250 becomes 10. Any exception, such as a null selected section, is only
	 * logged.
	 */
	@JavascriptInterface
	public void changeProgressValue(int progressValue)
	{
		try {
			Message msg = new Message();
			msg.arg1 = progressValue;
			if(contenPlayActivity.selectedContentSection.sectionType==ContentSection.SectionType.Simulation||contenPlayActivity.selectedContentSection.sectionType==ContentSection.SectionType.Flash_Card)
			{
				msg.arg1 = contenPlayActivity.pi.slideNumber;
				msg.obj = String.valueOf(contenPlayActivity.pi.slideNumber);
			}
			else
			{
				msg.obj = IconceptModel.formatDuration(progressValue/24);
			}
			contenPlayActivity.timeHandler.sendMessage(msg);
		}catch(Exception e) {
			CustomLogger.e(this.getClass().toString(), "changing progress value of content", e);
		}
	}

	@JavascriptInterface
	public String getContentIds() {
		
		return contenPlayActivity.contentIds;
	}

	/**
	 * When IconceptModel.isNcert is set this returns the fixed string isTsp without touching the
	 * activity; otherwise it returns the enum constant's name.
	 */
	@JavascriptInterface
	public String getSectionType()
	{
		return (IconceptModel.isNcert)?"isTsp":contenPlayActivity.selectedContentSection.sectionType.name();
	}
	
	
	/**
	 * Reads Settings.Secure.ANDROID_ID through the activity's content resolver.
	 */
	@JavascriptInterface
	public String getDeviceToken()
	{
		return android.provider.Settings.Secure.getString(contenPlayActivity.getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * The dialog must be built on the UI thread, hence runOnUiThread; message is final so the
	 * runnable can capture it.
	 */
	@JavascriptInterface
	public void showAlert(final String message)
	{
		contenPlayActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder localBuilder = new AlertDialog.Builder(contenPlayActivity);
				localBuilder.setTitle("Alert");
				localBuilder.setMessage(message);
				localBuilder.setCancelable(true);
				localBuilder.show();
			}
		});

	}
	
	@JavascriptInterface
	public String getPlayerType() {
		if(contenPlayActivity != null) {
			return "content";
		} else {
			return "nexttools";
		}  
	}
	/**
	 * The width follows from the height for a 4:3 frame, minus 60. Multiplication runs before
	 * division, so height1 720 gives 960 - 60 = 900.
	 */
	@JavascriptInterface
	public int getContentWidth()
	{
		return contenPlayActivity.height1*4/3-60;

	}
	@JavascriptInterface
	public int getContentHeight()
	{
		return contenPlayActivity.height1;

	}
	/**
	 * Selects the first Solved_Problems section among the current section's siblings and then
	 * relaunches. If there is none, the selection stays unchanged and the current section
	 * relaunches.
	 */
	@JavascriptInterface
	public void playSolExampleSection(int currentContentId)
	{
		try
		{
			Message msg = new Message();
			msg.obj=true;
			contenPlayActivity.reachedEndOfSection=true;
			ContentSection cs = IconceptModel.selectedContentSection;
			SyllabusNode lsn = cs.parent;
			List<ContentSection> contentsections = lsn.contentSections;
			Iterator<ContentSection> iterator = contentsections.iterator();

			while (iterator.hasNext()) {
				ContentSection contentSection = iterator.next();
				if (contentSection.sectionType == ContentSection.SectionType.Solved_Problems) {
					IconceptModel.selectedContentSection = contentSection;
					break;
				}
			}
			contenPlayActivity.launchActivity();

		}catch (Exception e) {
			CustomLogger.e(this.getClass().toString(), "play solution example section",e);
		}

	}

	/**
	 * Unless isNcert is set, finds the current section among its siblings by id and selects the
	 * next one. A Simulation in that position is skipped by taking the one after it, so [Concept,
	 * Simulation, Quiz] starting from Concept selects Quiz. When isNcert is set, the selection is
	 * left alone and the activity just relaunches.
	 */
	@JavascriptInterface
	public void playNextSection(int currentContentId)
	{
		try
		{
			Message msg = new Message();
			msg.obj=true;
			contenPlayActivity.reachedEndOfSection=true;
			if (!IconceptModel.isNcert) {
				ContentSection cs = IconceptModel.selectedContentSection;
				SyllabusNode lsn = cs.parent;
				List<ContentSection> contentsections = lsn.contentSections;

				Iterator<ContentSection> iterator = contentsections.iterator();

				while (iterator.hasNext()) {
					ContentSection contentSection = iterator.next();
					if (contentSection.id == cs.id) 
					{
						ContentSection cs1 = iterator.next();
						if (cs1.sectionType == ContentSection.SectionType.Simulation)
							IconceptModel.selectedContentSection = iterator.next();
						else
							IconceptModel.selectedContentSection = cs1;
						break;
					}
				}
				contenPlayActivity.launchActivity();
			} else {

				contenPlayActivity.launchActivity();

			}
		}catch (Exception e) {
			CustomLogger.e(this.getClass().toString(), "playNextSection",e);
		}

	}

	/**
	 * Reports the flag as 1 or 0 rather than as a boolean.
	 */
	@JavascriptInterface
	public int isNcert()
	{
		if(IconceptModel.isNcert)
			return 1;
		else
			return 0;

	}
	

	@JavascriptInterface
	public void setAppready() {
	}
	/**
	 * The flag is set before posting so seekShowHandler already sees it when it handles the
	 * message.
	 */
	@JavascriptInterface
	public void reachedEndOfSlide()
	{

		Message msg = new Message();
		msg.obj=true;
		contenPlayActivity.reachedEndOfSlide=true;
		contenPlayActivity.seekShowHandler.sendMessage(msg);

	}

	/**
	 * Stores the width reported by script rather than returning anything.
	 */
	@JavascriptInterface
	public void getSwfWidth(int width)
	{

		contenPlayActivity.swfWidth=width;

	}
	/**
	 * Each call sends one toggle message to the activity handler and cancels any pending
	 * auto-toggle. With no popup visible, it schedules showOrHideSeekbar 5 s later to toggle back,
	 * so a tap shows the seekbar and it toggles again after 5 s unless tapped again. With a popup
	 * visible, no timer is set.
	 */
	@JavascriptInterface
	public void showHideSeekbar() throws InterruptedException
	{
		try
		{
			Message msg = new Message();
			msg.obj=true;


			if(!contenPlayActivity.isPopupVisible)
			{
				contenPlayActivity.handler.sendMessage(msg);
				timeOutHandler.removeCallbacks(showOrHideSeekbar);
				/**
				 * toggle the seekbar again after 5 seconds
				 */

				timeOutHandler.postDelayed(showOrHideSeekbar, 5000);

			}
			else//here by default it will be hidden. user should click again to show seekbar
			{
				contenPlayActivity.handler.sendMessage(msg);
				timeOutHandler.removeCallbacks(showOrHideSeekbar);
			}

		}catch (Exception e) {
			CustomLogger.e(this.getClass().toString(), "showHideSeekbar",e);
		}
	}

	/**
	 * Sends a toggle and cancels the pending auto-toggle only while isPopupVisible is true;
	 * otherwise it does nothing.
	 */
	@JavascriptInterface
	public void hideSeekbar()
	{
		if(contenPlayActivity.isPopupVisible)
		{
			Message msg = new Message();
			msg.obj=true;
			contenPlayActivity.handler.sendMessage(msg);
			timeOutHandler.removeCallbacks(showOrHideSeekbar);
		}
	}
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this object, and the
	 * delayed toggle runs on that thread.
	 */
	public Handler timeOutHandler = new Handler();
	/**
	 * Sends the same toggle message as a tap; showHideSeekbar posts it with a 5 s delay.
	 */
	public Runnable showOrHideSeekbar = new Runnable() {
		@Override
		public void run() {

			Message msg = new Message();
			msg.obj=true;
			contenPlayActivity.handler.sendMessage(msg);

		}
	};
	/**
	 * Passes the seekbar's current visibility constant as obj so seekHideHandler can act on it.
	 */
	public Runnable hideSeekbar = new Runnable() {
		@Override
		public void run() {

			Message msg = new Message();
			msg.obj=contenPlayActivity.seekbar1.getVisibility();
			contenPlayActivity.seekHideHandler.sendMessage(msg);

		}
	};

	/**
	 * Returns true when currFrame is the end frame of one of the scene's slides.
	 */
	@JavascriptInterface
	public boolean getSlideDetail(int contentId,int currFrame,String currScene)
	{

		try
		{
			// Records the content id in the shared model before looking up the slides.
			IconceptModel.currentFileId=contentId;
			List<Slide> slideList = IconceptModel.getSlidesForSceneContent(currScene,contentId);
			// With several slides, lengths are summed into a running end frame and startFrame is
			// ignored. Lengths 30 and 40 give ends 30 and 70, so currFrame 70 returns true.
			if(slideList.size()>1)
			{
				int lastSlideEndFrame=0;
				Iterator<Slide> iterator = slideList.iterator();
				while (iterator.hasNext()) {
					Slide slide = iterator.next();
					lastSlideEndFrame=lastSlideEndFrame+slide.length;

					if(currFrame==lastSlideEndFrame)
						return true;

				}

			}
			else{
				// A single slide that starts at 0 ends at its length; one that starts elsewhere
				// ends one frame earlier, so start 10 and length 50 match frame 59. An empty list
				// throws here, and the catch returns false.
				if(slideList.get(0).startFrame==0)
				{
					if(currFrame==slideList.get(0).startFrame+slideList.get(0).length)
						return true;
				}
				else
				{
					if(currFrame==slideList.get(0).startFrame+slideList.get(0).length-1)
						return true;
				}
			}
		}catch(Exception e){return false;}
		return false;
	}

	/**
	 * Reads ANDROID_ID from whichever host activity is set; with neither set, the token passed to
	 * getRequestToken is null.
	 */
	@JavascriptInterface
	public String getRequestToken(String url)
	{
		String deviceToken = null;
		if (contenPlayActivity != null) {
			deviceToken = android.provider.Settings.Secure.getString(contenPlayActivity.getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} else if (swfHostActivity != null) {
			deviceToken = android.provider.Settings.Secure.getString(swfHostActivity.getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		System.out.println("URL:"+url+":DEVICETOKEN:"+deviceToken+":");
		ContentDataFunction cdf = new ContentDataFunction();
		return cdf.getRequestToken(url,deviceToken);
	}
	
	/**
	 * Builds a loopback URL whose port comes from the pref_port_value string resource. 6666 is
	 * used only when neither activity is set.
	 */
	@JavascriptInterface
	public String getHostURL() {
		String portDefault = "6666";
		if (contenPlayActivity != null) {
			portDefault = contenPlayActivity.getText(R.string.pref_port_value).toString();
		} else if (swfHostActivity != null) {
			portDefault = swfHostActivity.getText(R.string.pref_port_value).toString();
		}
		String hostURL = "http://" + "127.0.0.1:" + portDefault;
		CustomLogger.i(this.getClass().toString(), "get Host URL");
		return hostURL;
	}
	
	/**
	 * Delegates to the hosting activity's back handling.
	 */
	@JavascriptInterface
	public void backKeyPressed() {
		if (contenPlayActivity != null) {
			contenPlayActivity.onBackPressed();
		} else if(swfHostActivity != null) {
			swfHostActivity.onBackPressed();
		}
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so any other string,
	 * including null, sets onHold to false.
	 */
	@JavascriptInterface
	public void setOnHold(String onHold) {
		
		contenPlayActivity.onHold = Boolean.parseBoolean(onHold);
	}
	
	/**
	 * Returns the flag as a string; an id with no content gives "false".
	 */
	@JavascriptInterface
	public String isScriptBasedFile(int contentId) {
		Content c = IconceptModel.getContentForGivenId(contentId);
		if (c != null) {
			return String.valueOf(c.isScriptBased);
		} else {
			return "false";
		}
	}

	/**
	 * Visibility must change on the UI thread; GONE also removes seekBg1 from the layout instead
	 * of only hiding it.
	 */
	@JavascriptInterface
	public void showNavigator(final boolean showSeekBar) {
		
		contenPlayActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(showSeekBar) {
					contenPlayActivity.seekBg1.setVisibility(View.VISIBLE);
				} else {
					contenPlayActivity.seekBg1.setVisibility(View.GONE);
					
				}
			}
		});
	}
	
	// The button is looked up by its field name on the player activity.
	public void updateScriptBasedOrCYUBtns(String btn_name, boolean enable, boolean visible, boolean blink, String playPauseState) {
		// Without @JavascriptInterface, page script cannot call this method on API 17 and later.
		// getField finds only public fields, including inherited ones, so btn_name must name a
		// public Button field; otherwise the stack trace is printed and nothing changes.
		System.out.println("inside updateScriptBasedOrCYUBtns");
		try {
	        Field field = contenPlayActivity
	                    .getClass()
	                    .getField(btn_name);
	         		Button btn = (Button)field.get(contenPlayActivity);
	         		btn.setClickable(enable);
	         		if(visible) {
	         			// Visibility is encoded in the label as a _V or _G suffix, e.g. next
	         			// becomes next_V; the view's own visibility is not changed.
	         			btn.setText(btn_name+"_V");
	         		} else {
	         			btn.setText(btn_name+"_G");
	         		}
	         		
	         		// blink only sets an orange background; false leaves the current background
	         		// unchanged.
	         		if(blink) {
	         			btn.setBackgroundColor(Color.parseColor("#FFA500"));
	         		}
	         		
	         		// A playPauseState other than pause or play leaves playback and the play/pause
	         		// button untouched. Pause shows the play icon, and play shows the pause icon.
	         		if(playPauseState.equals("pause")) {
	         			contenPlayActivity.isPlaying = false;
	         			contenPlayActivity.callHostFunction("pauseMovie", "");
	         			contenPlayActivity.playPauseBtn.setBackgroundDrawable(contenPlayActivity.getResources().getDrawable(
												R.drawable.play_button_normal));
	         		}
	         		
	         		if(playPauseState.equals("play")) {
	         			contenPlayActivity.isPlaying = true;
	         			contenPlayActivity.callHostFunction("playMovie", "");
	         			contenPlayActivity.playPauseBtn.setBackgroundDrawable(contenPlayActivity.getResources().getDrawable(
												R.drawable.pause_button_normal));
	         		}
	         		
	         		// Replaces any earlier listener; a click forwards the button's tag string to
	         		// the host's clickNavigationButton.
	         		btn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							contenPlayActivity.callHostFunction("clickNavigationButton", v.getTag().toString());
						}
					});
	         		
		} catch(NoSuchFieldException nsfe) {
			nsfe.printStackTrace();
		} catch(IllegalAccessException iae) {
			iae.printStackTrace();
		}
	}
	
}
