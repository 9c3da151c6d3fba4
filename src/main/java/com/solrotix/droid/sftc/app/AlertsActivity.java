/*
 * Screen that lets the user turn alerts on or off, choose whether alerts play sound, and see the
 * SWID, alert token and device ID. A tap on the alerts button starts an asynchronous toggle on the
 * shared Controller and sends a tracking event. The Controller reports back through the inner
 * ControllerListener, which shows a loading overlay while the load state is InProgress and
 * relabels the button when the subscription changes. The listener is registered in onStart and
 * removed in onStop, so controller callbacks reach the views only between those calls; onResume
 * asks for the current subscription when a token exists.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

public class AlertsActivity extends Activity {
	/**
	 * One object serves as both the controller listener and the property-change listener, so
	 * onStart and onStop must add and remove it under both roles.
	 */
	private ControllerListener mControllerListener = new ControllerListener();
	
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_activity);
		findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
		findViewById(R.id.spacer_view).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				findViewById(R.id.debug_view).setVisibility(View.VISIBLE);
				// Returning false leaves the long click unconsumed; the debug panel stays visible
				// once shown.
				return false;
			}
		});
		Button button = (Button)findViewById(R.id.alerts_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Controller controller = Program.getInstance().getController();
				((TextView)findViewById(R.id.error_label)).setText("");
				TextView tv = (TextView)findViewById(R.id.loading_label);
				Hashtable<String, String> values = new Hashtable<String, String>();
				values.put("events", "events5");
				values.put("prop9", "ma:espn:sftc:android:alerts");
				// Both the tracking value and the loading text are picked from the state before
				// the toggle, e.g. subscribed true gives the deactivate value and "Deactivating
				// Alerts", then a request for false.
				if ( controller.getAlertsSubscription() ) {
					values.put("eVar6", "ma:espn:sftc:android:alerts:deactivate");
					tv.setText("Deactivating Alerts");
				}
				else {
					values.put("eVar6", "ma:espn:sftc:android:alerts:activate");
					tv.setText("Activating Alerts");
				}
				// The request is asynchronous, so the button label is not changed here; it changes
				// when the controller fires an alertsSubscription property change.
				controller.beginSetAlertsSubscription(!controller.getAlertsSubscription());
				tv = (TextView)findViewById(R.id.token_label);
				tv.setText(controller.getAlertsToken());
				Program.getInstance().getOmnitureClient().trackValues(values);
			}
		});
		CheckBox checkbox = (CheckBox)findViewById(R.id.sound_checkbox);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences("alerts", Program.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sound", isChecked);
				// commit writes synchronously, so onStart of a later visit reads the new value.
				editor.commit();
			}
		});
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	Controller controller = ((Program)getApplication()).getController();
    	controller.addControllerListener(mControllerListener);
    	controller.addPropertyChangeListener(mControllerListener);
    	// A synthetic event with a null old value makes the loading overlay match the current load
    	// state at once, instead of waiting for the next real change.
    	mControllerListener.propertyChange(new PropertyChangeEvent(controller, "alertsLoadState", null, controller.getAlertsLoadState()));
    	Button button = (Button)findViewById(R.id.alerts_button);
		// Same button and checkbox logic as the alertsSubscription branch of propertyChange,
		// applied here because no event may arrive before the screen shows.
		button.setText( (controller.getAlertsSubscription() ? R.string.alerts_deactivate : R.string.alerts_activate));
		CheckBox checkbox = (CheckBox)findViewById(R.id.sound_checkbox);
		checkbox.setVisibility( (controller.getAlertsSubscription() ? View.VISIBLE : View.INVISIBLE));
		SharedPreferences prefs = getSharedPreferences("alerts", Program.MODE_PRIVATE);
		// Sound defaults to on when never saved; setChecked can fire the change listener, which
		// just stores the value it read.
		checkbox.setChecked(prefs.getBoolean("sound", true));
		TextView tv = (TextView)findViewById(R.id.swid_label);
		tv.setText(controller.getSWID());
		tv = (TextView)findViewById(R.id.token_label);
		tv.setText(controller.getAlertsToken());
		tv = (TextView)findViewById(R.id.device_label);
		tv.setText(controller.getDeviceID());
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	Controller controller = ((Program)getApplication()).getController();
    	controller.removeControllerListener(mControllerListener);
    	controller.removePropertyChangeListener(mControllerListener);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	Controller controller = ((Program)getApplication()).getController();
    	// Runs after onStart, so the listener is already registered when the subscription result
    	// arrives.
    	if(controller.getAlertsToken() != null)
    		controller.beginGetAlertsSubscription();
    }

	/**
	 * Called when the back button is pressed
	 */
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or it would not
		// reach the caller.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
	
	/**
	 * Called when finish is called on the activity
	 */
	@Override
	public void finish() {
		super.finish();
		// pull out handoff data for the animations
		int enterAnim = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exitAnim = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		// Animations come from the launching intent's extras, falling back to a fade when absent.
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * Click handler that intentionally does nothing
	 */
	public void noClick(View view) {
	}
	
	class ControllerListener extends ControllerListenerAdapter implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Every event source is assumed to be a Controller; property names other than the two
			// below are ignored.
			Controller controller = (Controller)event.getSource();
			if ( "alertsLoadState".equals(event.getPropertyName()) ) {
				boolean busy = controller.getAlertsLoadState() == LoadingState.InProgress;
				findViewById(R.id.loading_view).setVisibility( (busy ? View.VISIBLE : View.INVISIBLE));
			}
			else if ( "alertsSubscription".equals(event.getPropertyName()) ) {
				Button button = (Button)findViewById(R.id.alerts_button);
				button.setText( (controller.getAlertsSubscription() ? R.string.alerts_deactivate : R.string.alerts_activate));
				CheckBox checkbox = (CheckBox)findViewById(R.id.sound_checkbox);
				checkbox.setVisibility( (controller.getAlertsSubscription() ? View.VISIBLE : View.INVISIBLE));
			}
		}

		@Override
		public void setAlertsSubscriptionFailure(Controller controller, Exception e) {
			TextView tv = (TextView)findViewById(R.id.error_label);
			// A null exception message is appended as the text "null".
			tv.setText("Unable to change alerts at this time, please try again later: " + e.getMessage());
		}

		@Override
		public void setAlertsSubscriptionSuccess(Controller controller, boolean bSubscription) {

		}
	}
}
