/*
 * Lets the user edit a group's name, motto and privacy settings, then submits the edits through
 * the shared Controller. onStart fills the form from the Group passed as the "group" extra. The
 * submit handler reads the fields back, starts an asynchronous update and shows a loading view.
 * The result arrives on the inner ControllerAdapter, which createListener supplies. On success it
 * returns the group id to the caller and finishes; on failure it shows a readable error and hides
 * the loading view. Exit animations come from optional extras and default to a fade.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListener;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.streakforcash.R;

public class UpdateGroupActivity extends BaseActivity {

	private Group mGroup;
	private Button mSubmitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_group_activity);
		
		mSubmitButton = (Button)findViewById(R.id.submit_button);
		RadioGroup privacyGroup = (RadioGroup)findViewById(R.id.privacy_radio_group);
		privacyGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The password, image URL and message fields are shown only while the private
				// button is checked; any other checked id, including -1 when the group is cleared,
				// hides them.
				findViewById(R.id.private_view).setVisibility(checkedId == R.id.private_radio_button ? View.VISIBLE : View.GONE);
			}
		});
		
		findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
		mSubmitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView field = (TextView)findViewById(R.id.name_edit);
				String name = field.getText().toString();
				field = (TextView)findViewById(R.id.motto_edit);
				String motto = field.getText().toString();
				// These stay null for a public group, so the controller receives nulls rather than
				// text still sitting in the hidden fields.
				String password = null;
				String imageURL = null;
				String message = null;
				RadioButton privateButton = (RadioButton)findViewById(R.id.private_radio_button);
				if (privateButton.isChecked()) {
					field = (TextView)findViewById(R.id.password_edit);
					password = field.getText().toString();
					field = (TextView)findViewById(R.id.image_url_edit);
					imageURL = field.getText().toString();
					field = (TextView)findViewById(R.id.message_edit);
					message = field.getText().toString();
				}
				
				Controller controller = Program.getInstance().getController();
				// mGroup is assigned in onStart, which runs before any click on this button can
				// arrive.
				controller.beginUpdateGroup(mGroup.getGroupId(), name, motto, password, imageURL, message, privateButton.isChecked());
				// The loading view stays up until updateGroupFailure hides it or
				// updateGroupSuccess finishes the activity.
				findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		// Disable the submit button if there isn't text in the group name text view
		EditText editText = (EditText)findViewById(R.id.name_edit); 
		// onStart's setText on the name field triggers this watcher, so a group with an empty name
		// starts with the button disabled.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { mSubmitButton.setEnabled(s.length() > 0); }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The form is reloaded from the extra on every start, so edits not yet submitted are reset
		// whenever the activity returns to the foreground.
		mGroup = (Group)getIntent().getSerializableExtra("group");
		
		TextView field = (TextView)findViewById(R.id.name_edit);
		field.setText(mGroup.getName());
		field = (TextView)findViewById(R.id.motto_edit);
		field.setText(mGroup.getMotto());
		RadioGroup privacyGroup = (RadioGroup)findViewById(R.id.privacy_radio_group);
		// Checking a button here also fires the privacy listener set in onCreate, which shows or
		// hides the private fields to match.
		privacyGroup.check(mGroup.isPrivateAccess() ? R.id.private_radio_button : R.id.public_radio_button);
		field = (TextView)findViewById(R.id.password_edit);
		field.setText(mGroup.getPassword());
		field = (TextView)findViewById(R.id.image_url_edit);
		field.setText(mGroup.getLogoURL());
		field = (TextView)findViewById(R.id.message_edit);
		field.setText(mGroup.getMessage());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// If the caller passed no animation extras, getIntExtra falls back to the platform fade
		// animations.
		int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exit = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enter, exit);
	}
	
	@Override
	public void finish() {
		super.finish();
		int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exit = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enter, exit);
	}
	
	// onClick method for the entire view. We don't want clicking the background shutting the dialog
	public void noClick(View v) {
		// Do nothing
	}
	
	/**
	 * Receives controller callbacks for this screen; only the update-group outcomes are
	 * overridden, and all other events keep BaseActivity's adapter behaviour.
	 */
	class ControllerAdapter extends BaseActivity.ControllerAdapter {
		
		@Override public void updateGroupSuccess(Controller controller, UserEntry entry, Group group) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			// The caller gets RESULT_OK and only the group id, under "groupId".
			bundle.putInt("groupId", group.getGroupId());
			data.putExtras(bundle);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		
		@Override public void updateGroupFailure(Controller controller, UserEntry entry, int groupId, Exception error) {
			String msg = error.getLocalizedMessage();
			// Maps server error codes to user text: a null message becomes a generic error, and
			// codes not listed are shown unchanged. For example, "MISSING_GROUP_PASSWORD" becomes
			// "Invalid Password".
			if (msg == null)
				msg = "Unknown server error";
			else if (msg.equals("INVALID_PASSWORD") || msg.equals("MISSING_GROUP_PASSWORD"))
				msg = "Invalid Password";
			else if (msg.equals("DUPLICATE_GROUP_NAME"))
				msg = "A group with that name already exists";
			else if (msg.equals("SECURITY_ERROR"))
				msg = "You are not allowed to update this group";
			
			TextView errorLabel = (TextView)findViewById(R.id.error_label);
			errorLabel.setText(msg);
			errorLabel.setVisibility(View.VISIBLE);
			// Hiding the loading view lets the user correct the fields and submit again.
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected ControllerListener createListener() {
		return new ControllerAdapter();
	}
}
