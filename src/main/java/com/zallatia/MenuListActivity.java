/*
 * Builds a list screen whose options menu either opens a report tab screen or shows a popup
 * inflated from the upgrade-version layout. The popup is created once in onCreate, shown through a
 * main-thread Handler when the menu asks for it, and dismissed in onDestroy. isPopUpShowing tracks
 * whether the handler last showed or hid it.
 */
package com.zallatia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zallatia.fb.FBInteractClient;

/**
 * List activity with an options menu; one menu entry shows the upgrade version popup.
 */
public class MenuListActivity extends ListActivity implements FBInteractClient { 
	private PopupWindow popupWindow;
	private View layout;
	protected boolean isPopUpShowing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The popup and its content view must exist before any menu selection, because the handler
		// uses popupWindow without a null check.
		popupWindow = new PopupWindow(this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(this);
		layout = inflater.inflate(R.layout.upgrade_version_popup, null);
		popupWindow.setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		isPopUpShowing = false;
		// Dismissing before super.onDestroy() keeps the popup from outliving the activity window
		// it is anchored to.
		popupWindow.dismiss();
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.assessreports:
	    	startActivity(new Intent(this, TestReportTabActivity.class));
	        break;
	    case R.id.test_menu_report:
	    	// The popup is not shown here directly; a message is queued and handled later on the
	    	// handler's thread.
	    	openPopUpWindow();
	        break;
	    default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private void openPopUpWindow() {
		Message msg = new Message();
		// The handler compares obj as a String, so any message sent to it needs a String payload.
		msg.obj = "true";
		handler.sendMessage(msg);
	}
	
	// Shows the popup for "true", dismisses it otherwise
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			if(((String) msg.obj).equals("true")){
				isPopUpShowing = true;
				popupWindow.showAtLocation(getListView(), Gravity.CENTER, 400, 400);
				// Gravity.CENTER makes x and y offsets from the center, so update(0, 0, 550, 300)
				// recentres the popup and sizes it to 550 by 300.
				popupWindow.update(0, 0, 550 , 300);
			} else { 
				isPopUpShowing = false;
				popupWindow.dismiss();
			}
		}
	};

	@Override
	public void facebookLoginSuccess() {
		
	}

	@Override
	public void facebookLoginFailed(String errMessage) {
		
	}
	
	@Override
	public void facebookLoggedout() {
		
	}

	@Override
	public void facebookInteractSucceeded() {
		
	}

	@Override
	public void facebookInteractFailed(String errMessage) {
		
	}

	@Override
	public void facebookLogoutFailed(String errMessage) {
		
	}

}
