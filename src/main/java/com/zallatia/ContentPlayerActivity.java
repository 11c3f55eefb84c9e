/*
 * Runs one content section and passes commands between its navigator and the host that draws the
 * content. onCreate sizes a 4:3 box from the screen height, builds either the WebView or the frame
 * for the embedded activity, wires the navigator and calls launchActivity. On the UI thread,
 * launchActivity reads the model's selected section, resets the flags, sizes the seek bar and
 * slide list, and shows the content. Every command goes through callHostFunction, which picks its
 * path with the same isAIRHost check that onCreate used, so the host built and the path taken must
 * agree. The handlers run their view changes on the thread that created the activity.
 */
package com.zallatia;

import air.extensions.ContentDataFunction;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallatia.bo.Content;
import com.zallatia.bo.ContentSection;
import com.zallatia.bo.ProgressInfo;
import com.zallatia.bo.Slide;
import com.zallatia.jsinterface.ContentInterface;
import com.zallatia.listener.SlideNameListener;
import com.zallatia.model.IconceptModel;

import java.util.List;

/**
 * Plays IconceptModel.selectedContentSection. Like SWFHostActivity it hosts the AIR content
 * (ContentActivity through lncontent://swfhost) or, without AIR, a WebView on the local server's
 * ShowContent.html. ContentInterface talks back through the public fields and handlers below.
 * The navigator (seek bar, play/pause, slide list) is shown and hidden by the content.
 */
public class ContentPlayerActivity extends ActivityGroup implements SlideNameListener {

	/**
	 * Key of the embedded content activity in the local activity manager; starting, finding and
	 * destroying it all use this one id.
	 */
	private static final String HOLDER_ID = "SWFHolder";

	/**
	 * Set only when isAIRHost is false, and null again after destroySubActivity.
	 */
	public WebView webview;

	public LinearLayout playerContainer;

	/**
	 * Set only when isAIRHost is true; the embedded activity's window is added to it.
	 */
	public ViewGroup activityHost;

	public int height1;

	public int width1;

	public int swfWidth;

	/**
	 * Built in onCreate before either host, since configureWebView registers it and
	 * addActivityToActivityHost hands it to the embedded activity; destroySubActivity sets it to
	 * null.
	 */
	public ContentInterface ci;

	public ContentSection selectedContentSection;

	/**
	 * The last jump target; trackChanged sends it, and nothing is sent while it is null.
	 */
	public ProgressInfo pi;

	/**
	 * Built by playSelectedSection and also copied into IconceptModel.contentIds.
	 */
	public String contentIds;

	public boolean reachedEndOfSection = false;

	public boolean reachedEndOfSlide = false;

	/**
	 * Mirrors the navigator's visibility; only showNavigator sets it, and handler toggles from it.
	 */
	public boolean isPopupVisible = false;

	public boolean onHold = false;

	/**
	 * Chooses what the play/pause button sends next and which image it shows.
	 */
	public boolean isPlaying = false;

	public SeekBar seekbar1;

	public View seekBg1;

	public Button playPauseBtn;

	public TextView timeText;

	public Button slideListBtn;

	public ListView slideList;

	/**
	 * The slide list adapter is built from this same list, so a clicked position indexes it
	 * directly.
	 */
	public List<String> slideTitles;

	/**
	 * Progress of the content: arg1 is the seek bar position, obj the text shown beside it.
	 */
	public Handler timeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// arg1 must lie within the seek bar's max, which playSelectedSection sets.
			seekbar1.setProgress(msg.arg1);
			// A message without obj moves the bar but leaves the time text as it was.
			if (msg.obj != null) {
				timeText.setText(msg.obj.toString());
			}
		}

	};

	/**
	 * Toggles the navigator.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showNavigator(!isPopupVisible);
		}

	};

	/**
	 * The content waits at the end of a slide, so the navigator is shown with the play button.
	 */
	public Handler seekShowHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			isPlaying = false;
			playPauseBtn.setBackgroundResource(R.drawable.play_button_normal);
			showNavigator(true);
		}

	};

	/**
	 * msg.obj is the seek bar's visibility; a visible navigator is hidden.
	 */
	public Handler seekHideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only an Integer equal to View.VISIBLE hides the navigator; any other obj, null
			// included, is ignored.
			if (msg.obj instanceof Integer && ((Integer) msg.obj).intValue() == View.VISIBLE) {
				showNavigator(false);
			}
		}

	};

	public ContentPlayerActivity() {
		// false turns off the group's single-activity mode.
		super(false);
	}

	public void callHostFunction(final String fn, String param) {
		if (!isAIRHost()) {
			// Every pipe becomes a comma in a JavaScript call: fn onTrackchanged with
			// 3|120|"Intro" loads javascript:onTrackchanged(3,120,"Intro"), and an empty param
			// gives fn().
			String param1 = param.replaceAll("\\|", ",");
			String url = "javascript:" + fn + "(" + param1 + ")";
			// After destroySubActivity the WebView is gone, so calls are dropped.
			if (this.webview != null) {
				this.webview.loadUrl(url);
			}
		} else {
			// The extension gets the pipes unchanged, with quotes stripped for this call only,
			// e.g. 3|120|Intro.
			if (fn.equals("onTrackchanged")) {
				param = param.replaceAll("\"", "");
			}
			// With no extension context the call is dropped.
			if(IconceptModel.contentExtensionContext != null) {
				IconceptModel.contentExtensionContext.callFlashFunction(fn,
						param);
			}
		}
	}

	public boolean isAIRHost() {
		// Logs on every call, and this runs before each command.
		CustomLogger.i(this.getClass().toString(),
				"is AIR supported version :" + SWFHostActivity.isAIRSupportedVersion());
		return SWFHostActivity.isAIRSupportedVersion();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IconceptModel.context = this;
		setContentView(R.layout.content_player);
		playerContainer = (LinearLayout) findViewById(R.id.content_player_container);
		seekBg1 = findViewById(R.id.seek_bg);
		seekbar1 = (SeekBar) findViewById(R.id.seekbar1);
		playPauseBtn = (Button) findViewById(R.id.play_pause_btn);
		timeText = (TextView) findViewById(R.id.time_text);
		slideListBtn = (Button) findViewById(R.id.slide_list_btn);
		slideList = (ListView) findViewById(R.id.slide_list);
		ci = new ContentInterface(this, IconceptModel.selectedContentSection);
		width1 = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		height1 = getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels;
		// The host box is 4:3 plus two pixels, from the full screen height: a height of 720 gives
		// 962 by 720.
		LinearLayout.LayoutParams hostLP = new LinearLayout.LayoutParams(
				(height1 * 4 / 3) + 2, height1);
		if (!isAIRHost()) {
			webview = new WebView(this);
			webview.setBackgroundColor(Color.WHITE);
			playerContainer.addView(webview, hostLP);
			// Runs after the WebView is added; the page itself is loaded later by showContent.
			configureWebView();
		} else {
			activityHost = new FrameLayout(this);
			playerContainer.addView(activityHost, hostLP);
		}
		setNavigatorListeners();
		launchActivity();
	}

	public void configureWebView() {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(false);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from following any link the page opens; loadUrl
				// calls made from this class still load.
				return true;
			}
		});
		webview.setWebChromeClient(new WebChromeClient());
		// The page reaches the interface as ContObj.
		webview.addJavascriptInterface(ci, "ContObj");
	}

	private void setNavigatorListeners() {
		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before the command goes out, so the button image always
				// matches what was last sent.
				if (isPlaying) {
					isPlaying = false;
					callHostFunction("pauseMovie", "");
					playPauseBtn.setBackgroundResource(R.drawable.play_button_normal);
				} else {
					isPlaying = true;
					callHostFunction("playMovie", "");
					playPauseBtn.setBackgroundResource(R.drawable.pause_button_normal);
				}
			}
		});
		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Frames, or slide numbers for Simulation and Flash_Card, as the model counts them.
				pi = IconceptModel.getProgressDetail(seekBar.getProgress());
				// The jump happens only when the finger lifts; dragging itself sends nothing.
				trackChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		slideListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles the list; hiding the navigator also closes it.
				slideList.setVisibility(slideList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		slideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				slidePostion(position);
			}
		});
	}

	/**
	 * Jumps to the slide at the given index of the slide list.
	 */
	@Override
	public void slidePostion(int position) {
		// Positions match slideTitles because the adapter was built from that list.
		pi = IconceptModel.getSlideDetail(slideTitles.get(position));
		trackChanged();
		// The list closes after a jump, and the redraw lets the highlight follow the new slide.
		slideList.setVisibility(View.GONE);
		((CustomAdapter) slideList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Tells the content to go to pi: file id, frame and scene.
	 */
	private void trackChanged() {
		// Nothing is sent when the model gave no detail.
		if (pi != null) {
			// fileId 3, frame 120 and scene Intro give 3|120|"Intro"; the quotes keep the scene a
			// string in the JavaScript call.
			callHostFunction("onTrackchanged", pi.fileId + "|" + pi.frameNo + "|\"" + pi.sceneName + "\"");
		}
	}

	public void showNavigator(boolean visible) {
		// Hiding also closes the slide list; showing leaves the list as it was.
		isPopupVisible = visible;
		seekBg1.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			slideList.setVisibility(View.GONE);
		}
	}

	/**
	 * (Re)plays IconceptModel.selectedContentSection. The content calls it from its own thread
	 * to go on to the next section.
	 */
	public void launchActivity() {
		// Runs at once when already on the UI thread, as from onCreate; otherwise it is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playSelectedSection();
			}
		});
	}

	private void playSelectedSection() {
		// Read fresh on each call, so a new selection in the model replaces the section being
		// played.
		selectedContentSection = IconceptModel.selectedContentSection;
		// Without a section or contents there is nothing to play, and the screen closes.
		if (selectedContentSection == null || selectedContentSection.contents == null) {
			CustomLogger.i(this.getClass().toString(), "no content section to play");
			finish();
			return;
		}
		contentIds = getContentIds(selectedContentSection);
		IconceptModel.contentIds = contentIds;
		reachedEndOfSection = false;
		reachedEndOfSlide = false;
		isPlaying = true;
		playPauseBtn.setBackgroundResource(R.drawable.pause_button_normal);
		// Also sets IconceptModel.currentSlideName, which the slide list highlights.
		pi = IconceptModel.getProgressDetail(0);
		// These two types step by slide, the others by frame.
		boolean slideCount = selectedContentSection.sectionType == ContentSection.SectionType.Simulation
				|| selectedContentSection.sectionType == ContentSection.SectionType.Flash_Card;
		int max = 0;
		for (Content content : selectedContentSection.contents) {
			for (Slide slide : content.slides) {
				// Slides of 30 and 45 give a max of 75 for frame-based sections, or 2 for
				// Simulation and Flash_Card.
				max += slideCount ? 1 : slide.length;
			}
		}
		seekbar1.setMax(max);
		seekbar1.setProgress(0);
		timeText.setText("");
		slideTitles = IconceptModel.getSlideTitleList();
		slideList.setAdapter(new CustomAdapter(this, R.layout.custom_list,
				slideTitles.toArray(new String[slideTitles.size()])));
		// Each section starts with the navigator hidden; the content shows it.
		showNavigator(false);
		showContent();
	}

	/**
	 * The file ids of the section's contents, comma separated. A copy plays its original's file.
	 */
	private static String getContentIds(ContentSection cs) {
		// Contents 7 (a copy of 4) and 9 (copy id -1) give "4,9"; empty contents give an empty
		// string.
		StringBuilder ids = new StringBuilder();
		for (Content content : cs.contents) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append((content.isCopyOf_id != -1) ? content.isCopyOf_id : content.id);
		}
		return ids.toString();
	}

	public void showContent() {
		if (!isAIRHost()) {
			CustomLogger.i(this.getClass().toString(), "show content");
			// The port and the SSL flag come from string resources; the flag counts only when its
			// trimmed text is exactly "true".
			String port = getText(R.string.pref_port_value).toString();
			ContentDataFunction cdf = new ContentDataFunction();
			// The token is made for the page path and goes in the URL in front of that path.
			String requestToken = cdf.getRequestToken("/client/ShowContent.html", IconceptModel.deviceToken);
			String url = "http://127.0.0.1:" + port + "/" + requestToken + "/client/ShowContent.html";
			boolean useSSL = getText(R.string.pref_ssl_value).toString().trim().equals("true");
			if (useSSL) {
				port = getText(R.string.pref_ssl_port_value).toString();
				url = "https://127.0.0.1:" + port + "/" + requestToken + "/client/ShowContent.html";
			}
			webview.loadUrl(url);
		} else if (getSWFHolderActivity() != null) {
			// The runtime is up: it gets the next section as on appReady.
			callHostFunction("loadContent", contentIds + "|" + ci.getSectionType() + "|swf");
		} else {
			// Reached only when no embedded activity is running yet, which is the first show on
			// this path.
			try {
				addActivityToActivityHost(activityHost);
			} catch (Exception e) {
				CustomLogger.e(this.getClass().toString(), "unable to open AIR 3.0", e);
				// A holder that did not start must not be started again on resume.
				getLocalActivityManager().destroyActivity(HOLDER_ID, true);
				showAlert("Unable to open the Content Player in AIR 3.0");
			}
		}
	}

	/**
	 * Null when nothing is started under HOLDER_ID or the activity there is of another type.
	 */
	public ContentActivity getSWFHolderActivity() {
		Activity activity = getLocalActivityManager().getActivity(HOLDER_ID);
		return (activity instanceof ContentActivity) ? (ContentActivity) activity : null;
	}

	private void addActivityToActivityHost(ViewGroup activityHost)
			throws Exception {
		Intent i = Intent.parseUri("lncontent://swfhost", Intent.URI_INTENT_SCHEME);
		LocalActivityManager localActivityManager = getLocalActivityManager();
		// Starts the activity inside this group and returns its window, whose view is added to the
		// host below.
		Window window = localActivityManager.startActivity(HOLDER_ID, i);
		ContentActivity activity = getSWFHolderActivity();
		// The interface is handed over before the view is shown.
		activity.contentInterface = this.ci;
		View localView = window.getDecorView();
		window.setSoftInputMode(3);
		localView.setVisibility(View.VISIBLE);
		localView.setFocusableInTouchMode(false);
		activityHost.addView(localView);
	}

	/**
	 * OK only closes the dialog, and a tap outside does too.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setTitle("Alert");
		localBuilder.setPositiveButton("Ok", null);
		localBuilder.setMessage(message);
		localBuilder.setCancelable(true);
		localBuilder.show();
	}

	public void destroySubActivity() {
		// Safe to call twice on this path, since the WebView is nulled after it is destroyed.
		if (!isAIRHost()) {
			if (webview != null) {
				webview.setVisibility(View.GONE);
				webview.destroy();
				webview = null;
			}
		} else {
			ContentActivity contentActivity = getSWFHolderActivity();
			if (contentActivity != null) {
				// The embedded activity is sent back first, then the runtime is told to close
				// through the extension.
				contentActivity.onBackPressed();
				callHostFunction("closeApplication", "");
			}
		}
		if (ci != null) {
			// Stops a pending show or hide of the seek bar from running after the player is gone.
			ci.timeOutHandler.removeCallbacks(ci.showOrHideSeekbar);
		}
		ci = null;
	}

	@Override
	protected void onDestroy() {
		// The host is torn down first, then the toggle handler's pending messages are cleared.
		destroySubActivity();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
