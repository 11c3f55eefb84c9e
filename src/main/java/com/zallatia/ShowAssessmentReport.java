/*
 * Shows the result of one assessment attempt held in IconceptModel's static fields and lets the
 * user share a message on Facebook. onCreate picks a layout and then takes one of two paths. It
 * either renders a short self-evaluation screen and stops, or it grades the attempt into one of
 * five bands by difficulty and percent, fills a RelativeLayout grid of marks, counts and
 * percentile, and wires the Facebook and keyboard handlers. Each Facebook action builds a fresh
 * FacebookManager, which reports back through the FBInteractClient callbacks near the end. Those
 * callbacks refresh the status row from the static FacebookManager.fbUser and queue text on
 * alertHandler, which showAlert turns into a dialog.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallatia.bo.Assessment;
import com.zallatia.bo.AssessmentAttempt;
import com.zallatia.fb.FBInteractClient;
import com.zallatia.fb.FBUser;
import com.zallatia.fb.FacebookManager;
import com.zallatia.model.IconceptModel;
import com.zallatia.util.IconceptUtil;

public class ShowAssessmentReport extends MenuActivity implements
	FBInteractClient {
	
	/**
	 * Copies the model's current attempt and assessment references when the activity object is
	 * built, so a later reassignment of the IconceptModel fields is not seen here; onCreate's
	 * first check reads the model directly instead.
	 */
	private AssessmentAttempt assessAttempt = IconceptModel.assessAttempt;
	private Assessment assessment = IconceptModel.assessment;

	/**
	 * Every alert in this class goes through this handler rather than calling showAlert directly.
	 * A Handler built with no arguments is bound to the looper of the thread constructing the
	 * activity, so a caller on any thread can post a message and the dialog is still built on that
	 * thread. msg.obj must hold a String, or the cast throws.
	 */
	public Handler alertHandler = new Handler() {
		public void handleMessage(Message msg) {
			String value = (String) msg.obj;
			showAlert(value);
		}
	};

	@Override
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LearnNext");
		builder.setPositiveButton("Ok", null);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Posts user entered message to facebook. If user is not logged in it
	 * launches login.
	 */
	public void postToFacebook() {
		if (!isOnline()) {
			Message m = new Message();
			m.obj = "Unable to connect to facebook because of connectivity. Please check the internet connection and try again";
			alertHandler.sendMessage(m);
			return;
		}
		// FacebookManager.fbUser is static state shared across screens; null means no logged-in
		// user, and it is also what updateFBStatus reads.
		FBUser fbUser = FacebookManager.fbUser;
		TextView postView = (TextView) findViewById(R.id.fbPost);
		String postMessage = postView.getText().toString();

		if (postMessage != null && postMessage.length() > 0) {
			if (fbUser == null) {
				connect(postMessage);
			} else {
				post(postMessage);
			}
		}
	}

	/**
	 * Posts a message to logged/connected facebook
	 */
	public void post(String postMessage) {
		// Each call uses a new manager that carries this activity as its callback target, the POST
		// action and the text; the outcome arrives through facebookInteractSucceeded or
		// facebookInteractFailed.
		FacebookManager facebookManager = new FacebookManager();
		facebookManager.activity = this;
		facebookManager.fbActivity = FacebookManager.FBActivity.POST;
		facebookManager.postMessage = postMessage;
		facebookManager.postToFacebook();
	}

	/**
	 * Logs out of facebook
	 */
	public void loginBtnClicked() {
		logout();
	}
	/**
	 * Connects to Facebook and posts the post message
	 */
	public void connect(String postMessage) {
		// Same setup as post, but it calls connect() so that the pending POST action and message
		// travel with the login request.
		FacebookManager facebookManager = new FacebookManager();
		facebookManager.activity = this;
		facebookManager.fbActivity = FacebookManager.FBActivity.POST;
		facebookManager.postMessage = postMessage;
		facebookManager.connect();
	}

	/**
	 * Logs out of facebook
	 */
	public void logout() {
		// Only the activity is set; the result comes back through facebookLoggedout or
		// facebookLogoutFailed.
		FacebookManager facebookManager = new FacebookManager();
		facebookManager.activity = this;
		facebookManager.disconnect();
	}

	/**
	 * Alerts user about the posting failure.
	 */
	public void facebookInteractFailed(String message) {
		// Logs the failure, then routes the message text to the user through alertHandler.
		CustomLogger.i(getClass().toString(), "post failed:" + message);
		Message m = new Message();
		m.obj = message;
		alertHandler.sendMessage(m);
	}

	/**
	 * Mirrors the Facebook block at the end of onCreate. With a user held, the first name is shown
	 * and the logout control and divider are made visible; without one, the name is cleared and
	 * both are removed from layout with GONE. The post button is looked up but left unchanged.
	 */
	public void updateFBStatus() {
		FBUser fbUser = FacebookManager.fbUser;
		TextView fbLogin = (TextView) findViewById(R.id.fbLoginBtn);
		TextView fbDivider = (TextView) findViewById(R.id.fbdivider);
		Button button = (Button) findViewById(R.id.fbPostBtn);
		TextView statusView = (TextView) findViewById(R.id.fbStatus);
		if (fbUser != null) {
			statusView.setText(fbUser.getFirstName());
			fbDivider.setVisibility(View.VISIBLE);
			fbLogin.setVisibility(View.VISIBLE);
		} else {
			statusView.setText("");
			fbLogin.setVisibility(View.GONE);
			fbDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Alerts user about the post success. Also updates the facebook status
	 * button.
	 */
	public void facebookInteractSucceeded() {
		// The status row is refreshed first because connect() may have just logged the user in.
		// The post box is then emptied so the same text is not posted twice by accident.
		CustomLogger.i(getClass().toString(), "post succeeded");
		updateFBStatus();
		Message m = new Message();
		m.obj = "Message has been successfully posted to your wall";
		alertHandler.sendMessage(m);
		EditText message = (EditText) findViewById(R.id.fbPost);
		message.setText("");
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An attempt on an assessment that is not system-evaluated gets the reduced
		// self-evaluation screen, and the early return skips the graded report and all Facebook
		// wiring.
		if (IconceptModel.assessAttempt != null && !IconceptModel.assessment.isSystemEvaluated()) {
			showSelfEvaluedInstructions();
			return;
		}
		// The 1.25 checks below match only that exact density value; any other density keeps the
		// layout's own params for the right-hand column.
		float scaledDensity =  getResources().getDisplayMetrics().scaledDensity;
		// The brand string is lower-cased before comparing, so this branch matches regardless of
		// case and picks a brand-specific layout.
		if (IconceptUtil.getBrand().toLowerCase().equals("samsung")) {
			setContentView(R.layout.assessreport_samsung);
			if (scaledDensity == 1.25f) {
				LinearLayout imageLayout = (LinearLayout) findViewById(R.id.studyclass_right_layout);
				LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,50.0f);
				imageLayout.setLayoutParams(imgLayoutParams);
			} 
		} else {
			setContentView(R.layout.assessreport);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.ln_cobrand_img);
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// For two specific brand values the co-brand image gets a brand drawable and a 37-pixel
		// right margin; layout-param margins are in pixels. Any other brand leaves the image as
		// the layout declares it.
		if (IconceptUtil.getBrand().toLowerCase().equals("eaft")) {
			imgParams.rightMargin = 37;
			imageView.setLayoutParams(imgParams);
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.co_brand_eaft));
			if (scaledDensity == 1.25f) {
				LinearLayout imageLayout = (LinearLayout) findViewById(R.id.studyclass_right_layout);
				LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,50.0f);
				imageLayout.setLayoutParams(imgLayoutParams);
			} 
		} else if (IconceptUtil.getBrand().toLowerCase().equals("wishtel")) {
			imgParams.rightMargin = 37;
			imageView.setLayoutParams(imgParams);
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.co_brand));
			if (scaledDensity == 1.25f) { 
				LinearLayout imageLayout = (LinearLayout) findViewById(R.id.studyclass_right_layout);
				LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,50.0f);
				imageLayout.setLayoutParams(imgLayoutParams);
			} 
		}
		
		String excellent = "Your performance is Excellent";
		String good = "Your performance is Good";
		String avg = "Your performance is Average";
		String bavg = "Your performance is Below Average";
		String poor = "Your performance is Poor";
		RelativeLayout fbLayout = (RelativeLayout) findViewById(R.id.fbLayout);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.perfbg);
		TextView perf = (TextView) findViewById(R.id.perf);
		perf.setTextColor(0xffffffff);
		// The fixed 18 is passed through IconceptUtil.pixelsToSp before being applied as an SP
		// size.
		perf.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this,
				Float.valueOf(18.0f)));
		
		// With either object missing, the whole report body, including setCommonValues, is
		// skipped, but the Facebook section below still runs.
		if (assessAttempt != null && assessment != null) {
			
			// The grade comes from strict greater-than thresholds that depend on difficulty. For
			// Excellent, Easy needs more than 96, Medium more than 91 and Hard more than 85. For
			// example, Medium at 75.5 fails 91, passes 70 and is graded Good. Easy at exactly 60
			// fails 60, passes 50 and is graded Below Average. A difficulty other than Easy,
			// Medium or Hard (case-insensitive) fails every test and lands on Poor. The total
			// percent must parse as a float.
			if( (("Easy").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
					Float.parseFloat(assessAttempt.getTotalPercent()) > 96.0f)  ||
					(("Medium").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
							Float.parseFloat(assessAttempt.getTotalPercent()) > 91.0f) ||
							(("Hard").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
									Float.parseFloat(assessAttempt.getTotalPercent()) > 85.0f)

			) {
				rl.setBackgroundResource(R.drawable.greentopbar);
				perf.setText(excellent);
				// Only the two top bands make the Facebook share area visible; the lower bands
				// leave it as the layout declares.
				fbLayout.setVisibility(LinearLayout.VISIBLE);
			} else if(	(("Easy").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
						Float.parseFloat(assessAttempt.getTotalPercent()) > 80.0f)  ||
						(("Medium").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
								Float.parseFloat(assessAttempt.getTotalPercent()) > 70.0f) ||
								(("Hard").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
										Float.parseFloat(assessAttempt.getTotalPercent()) > 60.0f) 
	
					)  {
				rl.setBackgroundResource(R.drawable.greentopbar);
				perf.setText(good);
				fbLayout.setVisibility(LinearLayout.VISIBLE);
			} else if(	(("Easy").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
						Float.parseFloat(assessAttempt.getTotalPercent()) > 60.0f)  ||
						(("Medium").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
								Float.parseFloat(assessAttempt.getTotalPercent()) > 50.0f)  ||
								(("Hard").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
										Float.parseFloat(assessAttempt.getTotalPercent()) > 40.0f) 
						) {
				rl.setBackgroundResource(R.drawable.orangetopbar);
				perf.setText(avg);
			} else if(	(("Easy").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
						Float.parseFloat(assessAttempt.getTotalPercent()) > 50.0f)  ||
						(("Medium").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
								Float.parseFloat(assessAttempt.getTotalPercent()) > 40.0f)  ||
								(("Hard").equalsIgnoreCase(assessment.getDifficultyLevel()) && 
										Float.parseFloat(assessAttempt.getTotalPercent()) > 30.0f) 
					) 
			{
				rl.setBackgroundResource(R.drawable.orangetopbar);
				perf.setText(bavg);
			} else {
				rl.setBackgroundResource(R.drawable.redtopbar);
				perf.setText(poor);
			}
			
			// This fills the header, date and time, and the review and retake buttons; it reads
			// assessAttempt and assessment, so it must run inside this null check.
			setCommonValues();
			
			float textWidth = IconceptUtil.pixelsToSp(this, 150.0f);
			float textHeight = IconceptUtil.pixelsToSp(this, 33.0f);
			float quesWidth = IconceptUtil.pixelsToSp(this, 70.0f);
			float textSize = IconceptUtil.pixelsToSp(this, 15.0f);
			// increase the size for tablets
			if(IconceptModel.screenSize > 7) {
				 textWidth = IconceptUtil.pixelsToSpAs(this, 167.0f);
				 textHeight = IconceptUtil.pixelsToSpAs(this, 40.0f);
				 quesWidth = IconceptUtil.pixelsToSpAs(this, 80.0f);
			}
			
			// The labels form a left column, each placed BELOW the previous one and aligned to its
			// left edge. Each value then sits RIGHT_OF its label with baseline and bottom aligned.
			// Moving one anchor shifts every view chained to it.
			TextView tmtext = (TextView) findViewById(R.id.tmtext);
			tmtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rltmtext = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rltmtext.leftMargin = (int)IconceptUtil.pixelsToSp(this, 15.0f);
			rltmtext.topMargin = (int)IconceptUtil.pixelsToSp(this, 4.0f);
			tmtext.setLayoutParams(rltmtext);
			
			TextView marksscored = (TextView) findViewById(R.id.marksscored);
			marksscored.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlmarksscored = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlmarksscored.addRule(RelativeLayout.ALIGN_LEFT, tmtext.getId());
			rlmarksscored.addRule(RelativeLayout.BELOW, tmtext.getId()); 
			rlmarksscored.topMargin = (int)IconceptUtil.pixelsToSp(this, 1.0f);
			marksscored.setLayoutParams(rlmarksscored);
			
			TextView percentagetext = (TextView) findViewById(R.id.percentagetext);
			percentagetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlpercentagetext = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlpercentagetext.addRule(RelativeLayout.ALIGN_LEFT, marksscored.getId());
			rlpercentagetext.addRule(RelativeLayout.BELOW, marksscored.getId()); 
			rlpercentagetext.topMargin = (int)IconceptUtil.pixelsToSp(this, 1.0f);
			percentagetext.setLayoutParams(rlpercentagetext);
			
			
			TextView num1 = (TextView) findViewById(R.id.num1);
			num1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			// Drops a fractional part for display: "50.0" splits into "50" and "0" and shows "50".
			// A value without a dot is shown unchanged.
			String[] marksStr = assessAttempt.getTotalMarks().split("\\.");
			if(marksStr.length > 1) {
				num1.setText(marksStr[0]);
			} else {
				num1.setText(assessAttempt.getTotalMarks());
			}
			RelativeLayout.LayoutParams rlnum1 = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlnum1.addRule(RelativeLayout.ALIGN_BASELINE, tmtext.getId());
			rlnum1.addRule(RelativeLayout.ALIGN_BOTTOM, tmtext.getId());
			rlnum1.addRule(RelativeLayout.RIGHT_OF, tmtext.getId());
			num1.setLayoutParams(rlnum1);
			
			TextView num2 = (TextView) findViewById(R.id.num2);
			num2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			num2.setText(assessAttempt.getMarksScored());
			RelativeLayout.LayoutParams rlnum2 = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlnum2.addRule(RelativeLayout.ALIGN_BASELINE, marksscored.getId());
			rlnum2.addRule(RelativeLayout.ALIGN_BOTTOM, marksscored.getId());
			rlnum2.addRule(RelativeLayout.RIGHT_OF, marksscored.getId());
			num2.setLayoutParams(rlnum2);
			
			TextView num3 = (TextView) findViewById(R.id.num3);
			num3.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			num3.setText(assessAttempt.getTotalPercent());
			RelativeLayout.LayoutParams rlnum3 = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlnum3.addRule(RelativeLayout.ALIGN_BASELINE, percentagetext.getId());
			rlnum3.addRule(RelativeLayout.ALIGN_BOTTOM, percentagetext.getId());
			rlnum3.addRule(RelativeLayout.RIGHT_OF, percentagetext.getId());
			num3.setLayoutParams(rlnum3);
			
			TextView percentiletext = (TextView) findViewById(R.id.percentiletext);
			percentiletext.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlpercentiletext = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			// This starts a second label column to the right of num1; the as-on-date and update
			// labels then stack under it.
			rlpercentiletext.addRule(RelativeLayout.ALIGN_BASELINE, num1.getId());
			rlpercentiletext.addRule(RelativeLayout.ALIGN_BOTTOM, num1.getId());
			rlpercentiletext.addRule(RelativeLayout.RIGHT_OF, num1.getId());
			rlpercentiletext.leftMargin = (int)IconceptUtil.pixelsToSp(this, 15.0f);
			percentiletext.setLayoutParams(rlpercentiletext);		
			
			TextView asondatetext = (TextView) findViewById(R.id.asondatetext);
			asondatetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlasondatetext = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlasondatetext.addRule(RelativeLayout.ALIGN_LEFT, percentiletext.getId());
			rlasondatetext.addRule(RelativeLayout.BELOW, percentiletext.getId()); 
			rlasondatetext.topMargin = (int)IconceptUtil.pixelsToSp(this, 1.0f);
			asondatetext.setLayoutParams(rlasondatetext);
			
			TextView udpatetext = (TextView) findViewById(R.id.udpatetext);
			udpatetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rludpatetext = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rludpatetext.addRule(RelativeLayout.ALIGN_LEFT, asondatetext.getId());
			rludpatetext.addRule(RelativeLayout.BELOW, asondatetext.getId()); 
			rludpatetext.topMargin = (int)IconceptUtil.pixelsToSp(this, 1.0f);
			udpatetext.setLayoutParams(rludpatetext);
			// set the date and time
			TextView num5 = (TextView) findViewById(R.id.num5);
			// Shows only the text before the first space of the time-taken value, the same first
			// token that setCommonValues puts in dateval.
			num5.setText(assessAttempt.getTimeTaken().split(" ")[0]);
			num5.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlnum5 = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlnum5.addRule(RelativeLayout.ALIGN_BASELINE, asondatetext.getId());
			rlnum5.addRule(RelativeLayout.ALIGN_BOTTOM, asondatetext.getId());
			rlnum5.addRule(RelativeLayout.RIGHT_OF, asondatetext.getId());
			num5.setLayoutParams(rlnum5);
			
			TextView num6 = (TextView) findViewById(R.id.num6);
			// The update value is always shown as N/A.
			num6.setText("N/A");
			num6.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlnum6 = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlnum6.addRule(RelativeLayout.ALIGN_BASELINE, udpatetext.getId());
			rlnum6.addRule(RelativeLayout.ALIGN_BOTTOM, udpatetext.getId());
			rlnum6.addRule(RelativeLayout.RIGHT_OF, udpatetext.getId());
			num6.setLayoutParams(rlnum6);
			
			// The four icon and count pairs sit under the label columns with a larger gap of 8
			// converted units. The two pairs anchored to value views get an extra 3.5 left margin.
			ImageView tqimage = (ImageView) findViewById(R.id.tqimage);
			RelativeLayout.LayoutParams rltqimage = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltqimage.addRule(RelativeLayout.ALIGN_LEFT, percentagetext.getId());
			rltqimage.addRule(RelativeLayout.BELOW, percentagetext.getId()); 
			rltqimage.topMargin = (int)IconceptUtil.pixelsToSp(this, 8.0f);
			tqimage.setLayoutParams(rltqimage);
			
			TextView tq = (TextView) findViewById(R.id.tq);
			tq.setText(assessAttempt.getTotalQuestions());
			tq.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rltq = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltq.addRule(RelativeLayout.ALIGN_BASELINE, tqimage.getId());
			rltq.addRule(RelativeLayout.ALIGN_BOTTOM, tqimage.getId());
			rltq.addRule(RelativeLayout.RIGHT_OF, tqimage.getId());
			tq.setLayoutParams(rltq);
						
			ImageView tcimage = (ImageView) findViewById(R.id.tcimage);
			RelativeLayout.LayoutParams rltcimage = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltcimage.addRule(RelativeLayout.ALIGN_LEFT, num3.getId());
			rltcimage.addRule(RelativeLayout.BELOW, num3.getId()); 
			rltcimage.topMargin = (int)IconceptUtil.pixelsToSp(this, 8.0f);
			rltcimage.leftMargin = (int)IconceptUtil.pixelsToSp(this, 3.5f);
			tcimage.setLayoutParams(rltcimage);
			
			TextView tc = (TextView) findViewById(R.id.tc);
			tc.setText(assessAttempt.getTotalCorrectAns());
			tc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rltc = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltc.addRule(RelativeLayout.ALIGN_BASELINE, tcimage.getId());
			rltc.addRule(RelativeLayout.ALIGN_BOTTOM, tcimage.getId());
			rltc.addRule(RelativeLayout.RIGHT_OF, tcimage.getId());
			tc.setLayoutParams(rltc);
			
			ImageView twimage = (ImageView) findViewById(R.id.twimage);
			RelativeLayout.LayoutParams rltwimage = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltwimage.addRule(RelativeLayout.ALIGN_LEFT, udpatetext.getId());
			rltwimage.addRule(RelativeLayout.BELOW, udpatetext.getId()); 
			rltwimage.topMargin = (int)IconceptUtil.pixelsToSp(this, 8.0f);
			twimage.setLayoutParams(rltwimage);
			
			TextView tw = (TextView) findViewById(R.id.tw);
			tw.setText(assessAttempt.getTotalWrongAns());
			tw.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rltw = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltw.addRule(RelativeLayout.ALIGN_BASELINE, twimage.getId());
			rltw.addRule(RelativeLayout.ALIGN_BOTTOM, twimage.getId());
			rltw.addRule(RelativeLayout.RIGHT_OF, twimage.getId());
			tw.setLayoutParams(rltw);
			
			
			ImageView tuimage = (ImageView) findViewById(R.id.tuimage);
			RelativeLayout.LayoutParams rltuimage = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltuimage.addRule(RelativeLayout.ALIGN_LEFT, num6.getId());
			rltuimage.addRule(RelativeLayout.BELOW, num6.getId()); 
			rltuimage.topMargin = (int)IconceptUtil.pixelsToSp(this, 8.0f);
			rltuimage.leftMargin = (int)IconceptUtil.pixelsToSp(this, 3.5f);
			tuimage.setLayoutParams(rltuimage);
			
			TextView tu = (TextView) findViewById(R.id.tu);
			tu.setText(assessAttempt.getTotalUnAttempted());
			tu.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rltu = new RelativeLayout.LayoutParams((int) quesWidth, (int) textHeight);
			rltu.addRule(RelativeLayout.ALIGN_BASELINE, tuimage.getId());
			rltu.addRule(RelativeLayout.ALIGN_BOTTOM, tuimage.getId());
			rltu.addRule(RelativeLayout.RIGHT_OF, tuimage.getId());
			tu.setLayoutParams(rltu);	
			
			// set the percentile header description
			TextView percentileText = (TextView) findViewById(R.id.percentile);
			// setTextSize without a unit argument uses SP, so this matches the explicit SP calls
			// around it.
			percentileText.setTextSize(textSize);

			String percentile = assessAttempt.getPercentile();
			// A percentile above 50 is reported as a top share and anything else as a bottom
			// share. For "72", 100 - 72 gives "upper 28.0%"; "30" gives "lower 30.0%", and exactly
			// 50 also counts as lower. Null, "N/A" in any case, or unparsable text all show N/A;
			// parse failures are also logged.
			if(percentile != null && !percentile.equalsIgnoreCase("N/A")) {
				try {
					float percentFloat = Float.parseFloat(percentile);
					if(percentFloat > 50.0) {
						percentileText.setText("Percentile: You are in upper "+ (100.0f - percentFloat)+"%");
					} else {
						percentileText.setText("Percentile: You are in lower "+ percentFloat +"%");	
					}
				} catch (Exception e) {
					CustomLogger.i("ShowAssessmentReport:", "Exception during percentile computation:"+percentile);
					percentileText.setText("Percentile: N/A");
				}
			} else {
				percentileText.setText("Percentile: N/A");
			}

			TextView num4 = (TextView) findViewById(R.id.num4);
			// Unlike the header above, this box shows the raw percentile string, substituting N/A
			// only for null.
			if(assessAttempt.getPercentile() == null) {
				num4.setText("N/A");
			} else {
				num4.setText(assessAttempt.getPercentile());
			}
			
			num4.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			RelativeLayout.LayoutParams rlnum4 = new RelativeLayout.LayoutParams((int) textWidth, (int) textHeight);
			rlnum4.addRule(RelativeLayout.ALIGN_BASELINE, percentiletext.getId());
			rlnum4.addRule(RelativeLayout.ALIGN_BOTTOM, percentiletext.getId());
			rlnum4.addRule(RelativeLayout.RIGHT_OF, percentiletext.getId());
			num4.setLayoutParams(rlnum4);
		}
		
		// set the facebook status
		FBUser fbUser = FacebookManager.fbUser;
		TextView fbLogin = (TextView) findViewById(R.id.fbLoginBtn);
		TextView fbDivider = (TextView) findViewById(R.id.fbdivider);
		Button fbPost = (Button) findViewById(R.id.fbPostBtn);
		TextView statusView = (TextView) findViewById(R.id.fbStatus);
		
		if (fbUser != null) {
			statusView.setText(fbUser.getFirstName());
			fbDivider.setVisibility(View.VISIBLE);
			fbLogin.setVisibility(View.VISIBLE);
		} else {
			statusView.setText("");
			fbLogin.setVisibility(View.GONE);
			fbDivider.setVisibility(View.GONE);
		}
		// setup the facebook post, login, logout functions
		fbLogin.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				loginBtnClicked();
			}
		});
		fbPost.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				postToFacebook();
			}
		});
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.assessReportMain);

		// hide the soft keyboard when the content area is tapped
		contentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    if (getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    else
                        imm.hideSoftInputFromWindow(null, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

        });
	}
	
	/**
	 * Checks network connectivity
	 */
	public boolean isOnline() {

		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline just like a network that is present but not connected.
		ConnectivityManager cm = (ConnectivityManager) 
		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Called from both the graded report and the self-evaluation screen, so both layouts must
	 * define every view id looked up here. It reads assessAttempt and assessment without null
	 * checks.
	 */
	private void setCommonValues() {
		TextView board_name = (TextView) findViewById(R.id.board_name);
		board_name.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		
		TextView arrow1 = (TextView) findViewById(R.id.arrow1);
		arrow1.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		
		

		TextView className = (TextView) findViewById(R.id.class_name);
		className.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		// The class and subject labels keep their layout text when no syllabus is selected.
		if(IconceptModel.selectedSyllabus != null) {
			className.setText(IconceptModel.selectedSyllabus.studyClass.name);
		}
		
		
		TextView arrow2 = (TextView) findViewById(R.id.arrow2);
		arrow2.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));

		TextView subjectName = (TextView) findViewById(R.id.subject_name);
		subjectName.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		if(IconceptModel.selectedSyllabus != null) {
			subjectName.setText(IconceptModel.selectedSyllabus.subject.name);
		}
		
		TextView report = (TextView) findViewById(R.id.blue_txt);
		report.setTextSize(IconceptUtil.pixelsToSp(this, Float.valueOf(18.0f)));
		// Padding and margins pass through pixelsToSp like the text sizes, so the report title
		// scales with them.
		int lrpadding = (int)IconceptUtil.pixelsToSp(this, 16.0f);
		report.setPadding(lrpadding, 0, lrpadding, 0);
		LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.topMargin = (int)IconceptUtil.pixelsToSp(this, 2.0f);
		lp.leftMargin = (int)IconceptUtil.pixelsToSp(this, 10.0f);
		report.setLayoutParams(lp);
		
		TextView datetext = (TextView) findViewById(R.id.datetext);
		datetext.setTextColor(0xffffff00);
		datetext.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		TextView tttext = (TextView) findViewById(R.id.tttext);
		tttext.setTextColor(0xffffff00);
		tttext.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		
		TextView dateval = (TextView) findViewById(R.id.dateval);
		dateval.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		// The time-taken value is split on spaces: the first token becomes the date, and the
		// second becomes the time on the next view. The value must contain at least one space, or
		// index 1 is out of range.
		dateval.setText(assessAttempt.getTimeTaken().split(" ")[0]);
		
		TextView ttval = (TextView) findViewById(R.id.ttval);
		ttval.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this, Float.valueOf(15.0f)));
		ttval.setText(assessAttempt.getTimeTaken().split(" ")[1]);
		
		
		TextView reanstext = (TextView) findViewById(R.id.reanstext);
		reanstext.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));
		TextView retaketesttext = (TextView) findViewById(R.id.retaketesttext);
		retaketesttext.setTextSize(TypedValue.COMPLEX_UNIT_SP, IconceptUtil.pixelsToSp(this, Float.valueOf(16.0f)));
		ImageButton ib1 = (ImageButton) findViewById(R.id.reviewans);
		// Review opens over this screen without finishing it, so going back returns to the report.
		ib1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(),
						ShowReviewAnswers.class));
			}
		});	
		// Retake test
		ImageButton ib2 = (ImageButton) findViewById(R.id.retaketest);
		// Retake stays disabled, with no listener, when IconceptModel.isViewableAssessment rejects
		// the assessment for its syllabus. When enabled, it opens the instructions screen and
		// finishes this one, removing the report from the back stack.
		if( !IconceptModel.isViewableAssessment(assessment.getSyllabusID(), assessment )) {
			ib2.setEnabled(false);
		} else {	
			ib2.setEnabled(true);		
			ib2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(v.getContext(),
							ShowAssessmentIns.class));
					finish();
				}
			});	
		}
	}
	
	
	private void showSelfEvaluedInstructions() {
		// Unlike onCreate, this brand check compares without lower-casing, so only the exact
		// lower-case string selects the alternate layout.
		if (IconceptUtil.getBrand().equals("samsung")) {
			this.setContentView(R.layout.selfassessreport_samsung);
		} else {
			this.setContentView(R.layout.selfassessreport);
		}
		setCommonValues();
		TextView syllName = (TextView) findViewById(R.id.syllName);
		// IconceptModel.selectedSyllabus is dereferenced directly here, so this path requires a
		// selected syllabus.
		syllName.setText(IconceptModel.selectedSyllabus.name);
		
		
		TextView testName = (TextView) findViewById(R.id.testName);
		testName.setText(assessment.getName());
		
		
		TextView marksval = (TextView) findViewById(R.id.markstext);
		// The variable first colours the marks label, then is reused for the value view that
		// receives the total marks.
		marksval.setTextColor(0xffffff00);
		marksval = (TextView) findViewById(R.id.marksval);
		marksval.setText(assessAttempt.getTotalMarks());
	}

	@Override
	public void facebookLoggedout() {
		// Logout success refreshes the status row, which hides the logout control, and queues a
		// confirmation dialog.
		updateFBStatus();
		Message m = new Message();
		m.obj = "You logged out of facebook successfully";
		alertHandler.sendMessage(m);
	}

	@Override
	public void facebookLogoutFailed(String message) {
		// The failure text is shown as is, through the same handler as every other alert.
		Message m = new Message();
		m.obj = message;
		alertHandler.sendMessage(m);
	}

	@Override
	public void facebookLoginFailed(String message) {
	}

	@Override
	public void facebookLoginSuccess() {
		// A successful login only refreshes the name and logout control; any pending post is
		// reported through facebookInteractSucceeded or facebookInteractFailed.
		updateFBStatus();
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Passes this class and the lifecycle step name to IconceptUtil.showMemoryStats as labels,
		// here and in onStop.
		IconceptUtil.showMemoryStats(this,ShowAssessmentReport.class,"onStart()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		IconceptUtil.showMemoryStats(this,ShowAssessmentReport.class,"onStop()");
	}
	
}
