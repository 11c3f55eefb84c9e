/*
 * Runs a two-stage welcome screen: the first stage shows fixed welcome text and a continue button,
 * and the second shows a logo and a status message chosen by connectivity and the isFirstTime
 * argument. onCreateView inflates the layout and keeps it in a field. onActivityCreated then looks
 * up the child views, styles them and attaches the click listeners, so the view fields stay null
 * until then. The login button goes to registration when the device is online, or otherwise opens
 * a blocking dialog that offers offline registration or exit.
 */
package com.zallatia.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallatia.CustomLogger;
import com.zallatia.OfflineRegistrationActivity;
import com.zallatia.R;
import com.zallatia.RegisterActivity;
import com.zallatia.util.IconceptUtil;

public class WelcomeFragment extends Fragment {
	private TextView infoLbl ;
	private TextView infoLbl1 ;
	private TextView infoLbl2 ;
	private TextView infoLbl3 ;
	private Button continueBtn ;
	private View view ;
	private Button retryBtn ;
	private Button loginBtn ;
	private View firstScreen ;
	private View secondScreen ;
	private LinearLayout buttonContainer ;
	private ImageView welcome_Logo ; 
	/**
	 * Stays false unless the arguments bundle carries an "isFirstTime" entry.
	 */
	boolean isFirstTime=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept in a field because getViewsFromLayout finds every child through it. The false flag
		// leaves attaching the view to the fragment manager.
		view = inflater.inflate(R.layout.welcome_screen, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be found before setViewResources styles them and before the listeners below
		// use them. Both steps need getActivity() for assets, which is why they run here.
		getViewsFromLayout();
		setViewResources();
		Bundle bundle=getArguments();
		// With no bundle the default of false is kept. Bundle.getBoolean also returns false for a
		// missing key.
		if(bundle !=null)
		{
			isFirstTime=bundle.getBoolean("isFirstTime");
		}
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// hide the first screen and show the second one
					firstScreen.setVisibility(View.GONE);
					buttonContainer.setVisibility(View.GONE);
					secondScreen.setVisibility(View.VISIBLE);
					// Connectivity is read at the moment of the click. isFirstTime then picks
					// between the two online messages.
					showStatus(IconceptUtil.isOnline(), isFirstTime);
				} catch (Exception e) {
					CustomLogger.e("WelcomeFragment", "onCreate()", e);
				}
			}
		});

		retryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Retry always passes true. Coming online through retry therefore shows the
				// "connection now available" text, not the installed message.
				showStatus(IconceptUtil.isOnline(), true);

			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showLogin();

			}
		});
	}
	private void getViewsFromLayout() {
		infoLbl = (TextView) view.findViewById(R.id.infoLbl);
		infoLbl1 = (TextView) view.findViewById(R.id.infoLbl1);
		infoLbl2 = (TextView) view.findViewById(R.id.infoLbl2);
		continueBtn = (Button) view.findViewById(R.id.continueBtn);
		firstScreen = view.findViewById(R.id.firstScreenlayout);
		secondScreen = view.findViewById(R.id.secondScreenLayout);
		retryBtn = (Button) view.findViewById(R.id.retryBtn);
		loginBtn = (Button) view.findViewById(R.id.loginButton);
		// The status line on the second screen, whose text showStatus replaces.
		infoLbl3 = (TextView) view.findViewById(R.id.text1);

		welcome_Logo = (ImageView) view.findViewById(R.id.welcome_logo);

		buttonContainer = (LinearLayout) view.findViewById(R.id.buttonContainer);
	}

	private void setViewResources() {
		infoLbl.setText("Welcome to the world of ");
		infoLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Light.otf"));

		infoLbl1.setText("'i' Learning");
		infoLbl1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Bold.otf"));

		infoLbl2.setText("(Interactive, learning and Independent learning)");
		infoLbl2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Medium.otf"));

		// continue button states
		@SuppressWarnings("deprecation")
		StateListDrawable drawable = new StateListDrawable();
		// The pressed entry must come before the empty state set. StateListDrawable uses the first
		// entry that matches, and an empty set matches every state, so reversing the order would
		// never show the hover image.
		drawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.continue_hover_btn));
		drawable.addState(new int[] {}, getResources().getDrawable(R.drawable.continue_btn));
		continueBtn.setBackgroundDrawable(drawable);

		// login button states
		@SuppressWarnings("deprecation")
		StateListDrawable drawableLogin = new StateListDrawable();
		drawableLogin.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.login_hover_btn));
		drawableLogin.addState(new int[] {}, getResources().getDrawable(R.drawable.login_btn));
		loginBtn.setBackgroundDrawable(drawableLogin);

		// retry button states
		@SuppressWarnings("deprecation")
		StateListDrawable drawableRetry = new StateListDrawable();
		drawableRetry.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.retry_hover_btn));
		drawableRetry.addState(new int[] {}, getResources().getDrawable(R.drawable.retry_btn));
		retryBtn.setBackgroundDrawable(drawableRetry);

		// Replaces the light typeface set above, so infoLbl ends up with the medium font.
		infoLbl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Medium.otf"));
		infoLbl3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINPro-Medium.otf"));
	}

	/**
	 * Online sets the online logo, hides retry and chooses the text from isFirstTime. Offline sets
	 * the offline logo and a message offering register/login or offline login, and leaves retry's
	 * visibility as it was.
	 */
	@SuppressWarnings("deprecation")
	public void showStatus(boolean isOnline, boolean isFirstTime) {
		// check for internet connectivity
		if(isOnline){
			welcome_Logo.setBackgroundResource(R.drawable.welcome_online);
			retryBtn.setVisibility(View.GONE);

			if(isFirstTime){
				infoLbl3.setText("The internet connection is now available. You can click on login to proceed");
			}else{
				infoLbl3.setText("Congratulations! LearnNext is installed! ");
			}
		}else{
			welcome_Logo.setBackgroundResource(R.drawable.welcome_offline);
			infoLbl3.setText("Congratulations! LearnNext is installed! You may connect to internet to Register/Login, or proceed with Offline mode login.");
		}
	}

	/**
	 * Connectivity is checked again here rather than reusing what showStatus saw. The online path
	 * finishes the host activity, so Back does not return to this screen.
	 */
	public void showLogin() {
		// check for internet connectivity
		if(IconceptUtil.isOnline()){
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
			getActivity().finish();
		}else{

			showOfflinePopUp();
		}
	}

	/*
	 * shows pop up with message device does not seem to have internet connection. continue offline, exit 
	 */
	private void showOfflinePopUp() {
		// The dialog cannot be cancelled (see setCancelable), so the user must choose either
		// Offline or Exit.
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
		localBuilder.setTitle("LearnNext");
		localBuilder.setMessage("Device does not seem to have internet connection. In order to login online, enable internet connection and relaunch the application. Otherwise, click on 'Offline' to proceed with offline mode.");
		localBuilder.setPositiveButton("Offline", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Unlike the online path, the host activity is not finished here, so it stays on
				// the back stack.
				Intent intent = new Intent(getActivity(), OfflineRegistrationActivity.class);
				startActivity(intent);
			}
		});
		localBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		localBuilder.setCancelable(false);
		localBuilder.show();
	}
}
