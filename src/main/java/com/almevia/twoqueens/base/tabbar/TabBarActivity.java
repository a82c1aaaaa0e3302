/*
 * Abstract screen that puts a subclass's layout inside a shared frame with six navigation buttons.
 * onCreate sets the frame layout, inflates the body layout, attaches this class as the listener of
 * every button, and highlights the button whose activity matches getActivityClassName. A tap first
 * goes to an overridable hook. If the hook does not consume it and the target is not the current
 * screen, the button is marked selected and IntentManagerUtils opens that screen. onResume clears
 * those selected states.
 */
package com.almevia.twoqueens.base.tabbar;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.activity.browse.BrowseActivity;
import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.forum.ForumActivity;
import com.almevia.twoqueens.activity.messenger.MessengerActivity;
import com.almevia.twoqueens.activity.radar.RadarActivity;
import com.almevia.twoqueens.activity.settings.SettingsActivity;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.utilities.IntentManagerUtils;

public abstract class TabBarActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Stays null until onCreate runs, which is why showTabbar and hideTabbar check it first.
	 */
	private View tabbarContainer;
	
	/**
	 * setBodyLayout casts this view to ViewGroup, so the layout must declare a ViewGroup under
	 * this id.
	 */
	private View bodyContentContainer;
	
	//Buttons in Navigation bar
	private ImageButton ibMessenger;
	private ImageButton ibForum;
	private ImageButton ibDashboard;
	private ImageButton ibRadar;
	private ImageButton ibSettings;
	private ImageButton ibBrowse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before getReferencesToView, since every findViewById there searches this
		// layout.
		setContentView(R.layout.activity_tabbar);
		 // Order matters: setListener and setTabbarButtonSelected dereference the button fields
		 // filled here.
		 getReferencesToView();
		 setListener();
		 setTabbarButtonSelected();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the selected state set in onClick, so a tab tapped to leave this screen no longer
		// shows selected on return; the bg_active background set in onCreate is left in place.
		removeSelectedAllTabbarButton();
	}
	
	private void getReferencesToView() {
		tabbarContainer = findViewById(R.id.activity_tabbar_tabContainer);
		
		// Has to be found before setBodyLayout inflates into it.
		bodyContentContainer = findViewById(R.id.activity_tabbar_bodyContainer);
		//add LayoutView to bodyContentContainer by using inflate
		setBodyLayout();
		
		ibMessenger = (ImageButton) findViewById(R.id.tabbar_ibMessenger);
		ibForum = (ImageButton) findViewById(R.id.tabbar_ibForum);
		ibDashboard = (ImageButton) findViewById(R.id.tabbar_ibDashboard);
		ibRadar = (ImageButton) findViewById(R.id.tabbar_ibRadar);
		ibSettings = (ImageButton) findViewById(R.id.tabbar_ibSettings);
		ibBrowse = (ImageButton) findViewById(R.id.tabbar_ibBrowse);
	}
	
	private void setListener() {
		ibMessenger.setOnClickListener(this);
		ibForum.setOnClickListener(this);
		ibDashboard.setOnClickListener(this);
		ibRadar.setOnClickListener(this);
		ibSettings.setOnClickListener(this);
		ibBrowse.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// A new empty Bundle on each tap, so no extras reach the target screen.
		Bundle extras = new Bundle();
		switch (v.getId()) {
		case R.id.tabbar_ibDashboard:
			// Navigation runs only when the hook returns false and this is not already the target
			// screen. For example, when getActivityClassName returns "DashboardActivity", a
			// Dashboard tap does nothing.
			if (!onTabbarButtonDashboardClick(v) && !isActivityClassNameEqualsWith(DashboardActivity.class.getSimpleName())) {
				getTabbarButtonDashboard().setSelected(true);
				IntentManagerUtils.goToDashboardActivity(this, extras);
			}
			break;
		case R.id.tabbar_ibMessenger:
			// The Messenger button's hook is onTabbarButtonPostMessageClick.
			if (!onTabbarButtonPostMessageClick(v) && !isActivityClassNameEqualsWith(MessengerActivity.class.getSimpleName())) {
				getTabbarButtonMessenger().setSelected(true);
				IntentManagerUtils.goToMessengerActivity(this, extras);
			}
			break;
		case R.id.tabbar_ibForum:
			if (!onTabbarButtonForumClick(v) && !isActivityClassNameEqualsWith(ForumActivity.class.getSimpleName())) {
				getTabbarButtonForum().setSelected(true);
				IntentManagerUtils.goToForumActivity(this, extras);
			}
			break;
		case R.id.tabbar_ibBrowse:
			if (!onTabbarButtonBrowseClick(v) && !isActivityClassNameEqualsWith(BrowseActivity.class.getSimpleName())) {
				getTabbarButtonBrowse().setSelected(true);
				IntentManagerUtils.goToBrowseActivity(this, extras);
			}
			break;
		case R.id.tabbar_ibRadar:
			if (!onTabbarButtonRadarClick(v) && !isActivityClassNameEqualsWith(RadarActivity.class.getSimpleName())) {
				getTabbarButtonRadar().setSelected(true);
				IntentManagerUtils.goToRadarActivity(this, extras);
			}
			break;
		case R.id.tabbar_ibSettings:
			if (!onTabbarButtonSettingsClick(v) && !isActivityClassNameEqualsWith(SettingsActivity.class.getSimpleName())) {
				getTabbarButtonSettings().setSelected(true);
				IntentManagerUtils.goToSettingsActivity(this, extras);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Calls equals on the result of getActivityClassName, so that method must not return null.
	 * Callers pass getSimpleName values, so it must return exactly the activity's simple name to
	 * match.
	 */
	private boolean isActivityClassNameEqualsWith(String activityClassName) {
		return getActivityClassName().equals(activityClassName);
	}
	

	
	
	public View	getTabbarContainer() {
		return tabbarContainer;
	}

	public void showTabbar(){
		if (getTabbarContainer() != null){
			getTabbarContainer().setVisibility(View.VISIBLE);
		}
	}

	public void hideTabbar(){
		if (getTabbarContainer() != null){
			getTabbarContainer().setVisibility(View.GONE);
		}
	}

	public ImageButton getTabbarButtonMessenger() {
		return ibMessenger;
	}
	
	public ImageButton getTabbarButtonForum() {
		return ibForum;
	}
	
	public ImageButton getTabbarButtonDashboard() {
		return ibDashboard;
	}
	
	public ImageButton getTabbarButtonRadar() {
		return ibRadar;
	}
	
	public ImageButton getTabbarButtonSettings() {
		return ibSettings;
	}
	
	public ImageButton getTabbarButtonBrowse() {
		return ibBrowse;
	}
	
	/**
	 * At most one branch runs. If the name matches none of the six activities, no button gets the
	 * bg_active background.
	 */
	public void setTabbarButtonSelected(){
		if(isActivityClassNameEqualsWith(DashboardActivity.class.getSimpleName())){
			getTabbarButtonDashboard().setBackgroundResource(R.drawable.bg_active);
		}else if(isActivityClassNameEqualsWith(ForumActivity.class.getSimpleName())){
			getTabbarButtonForum().setBackgroundResource(R.drawable.bg_active);
		}else if(isActivityClassNameEqualsWith(MessengerActivity.class.getSimpleName())){
			getTabbarButtonMessenger().setBackgroundResource(R.drawable.bg_active);
		}else if(isActivityClassNameEqualsWith(RadarActivity.class.getSimpleName())){
			getTabbarButtonRadar().setBackgroundResource(R.drawable.bg_active);
		}else if(isActivityClassNameEqualsWith(SettingsActivity.class.getSimpleName())){
			getTabbarButtonSettings().setBackgroundResource(R.drawable.bg_active);
		}else if(isActivityClassNameEqualsWith(BrowseActivity.class.getSimpleName())){
			getTabbarButtonBrowse().setBackgroundResource(R.drawable.bg_active);
		}
	}

	/**
	 * A button id missing from the layout leaves its field null, and the call here then throws.
	 */
	public void removeSelectedAllTabbarButton() {
		getTabbarButtonDashboard().setSelected(false);
		getTabbarButtonForum().setSelected(false);
		getTabbarButtonMessenger().setSelected(false);
		getTabbarButtonRadar().setSelected(false);
		getTabbarButtonSettings().setSelected(false);
		getTabbarButtonBrowse().setSelected(false);
	}

	/**
	 * Each hook returns false by default so onClick navigates; a subclass returns true to consume
	 * the tap.
	 */
	public boolean onTabbarButtonPostMessageClick(View v) {
		return false;
	}

	public boolean onTabbarButtonForumClick(View v) {
		return false;
	}

	public boolean onTabbarButtonDashboardClick(View v) {
		return false;
	}

	public boolean onTabbarButtonRadarClick(View v) {
		return false;
	}

	public boolean onTabbarButtonSettingsClick(View v) {
		return false;
	}

	public boolean onTabbarButtonBrowseClick(View v) {
		return false;
	}
	
	//--------------------------------------------------//
	
	public View getBodyContentContainer() {
		return bodyContentContainer;
	}

	public void showBodyContent(){
		if (getBodyContentContainer() != null){
			getBodyContentContainer().setVisibility(View.VISIBLE);
		}
	}
	
	private void setBodyLayout() {
		try{
			// Runs inside the base onCreate, so getLayoutResourceForBodyContent must not depend on
			// state the subclass sets after calling super.onCreate. Any exception, such as an
			// invalid layout id, is printed and leaves the body empty.
			View.inflate(this, getLayoutResourceForBodyContent(), (ViewGroup) getBodyContentContainer());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Compared with the simple names of the six tab activities, both to pick the highlighted
	 * button and to skip navigating to the current screen.
	 */
	public abstract String getActivityClassName();
	
	/**
	 * Subclass should override this for adding its content view to the body container.
	* @return the layout id of the view to inflate into the body container
	*/
	public abstract int getLayoutResourceForBodyContent();
}
