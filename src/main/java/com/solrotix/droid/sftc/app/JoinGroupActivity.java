/*
 * Shows one group, passed in the launching intent under "group", and lets the user ask to join it.
 * onCreate reads the group and wires the submit button. The button checks locally for an existing
 * membership or a missing password on a private group before showing the loading overlay and
 * calling the controller's beginJoinGroup. onStart refills the name, logo, description, motto,
 * member count and password box from that group every time the screen starts. The controller's
 * answer arrives through the nested ControllerAdapter that createListener returns: success hands
 * the group id back as the activity result and closes, and failure turns server codes into
 * readable messages.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListener;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.droid.sftc.view.util.DownloadBitmapTask;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;

public class JoinGroupActivity extends BaseActivity {
	
	/**
	 * Set only in onCreate from the intent extra and read without a null check everywhere else, so
	 * the launching code must supply a Group under "group".
	 */
	private Group mGroup;
	
	/**
	 * Groups digits with the default locale's separator, so a size of 12345 formats as "12,345".
	 */
	static final DecimalFormat MEMBER_COUNT_FORMAT = new DecimalFormat("#,###");

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_group_activity);
        mGroup = (Group) getIntent().getSerializableExtra("group");
        findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Controller controller = Program.getInstance().getController();
        		TextView tv = (TextView) findViewById(R.id.password_edit);
        		String password = tv.getText().toString();
        		// Membership is decided by contains on the entry's group list, so it relies on
        		// Group equality; a null entry or group list skips straight to the password check.
        		if (controller.getEntry() != null && controller.getEntry().getGroups() != null &&
        			controller.getEntry().getGroups().contains(mGroup)) {
        			((TextView) findViewById(R.id.error_label)).setText("You are already a member of that group");
        			
        		} else if (mGroup.isPrivateAccess() && password.length() == 0) {
        			((TextView) findViewById(R.id.error_label)).setText("Invalid Password");
        		} else {
        			// The overlay stays up until joinGroupFailure hides it or joinGroupSuccess
        			// finishes the activity.
        			findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
    				// Only private groups require a non-empty password; for public groups whatever
    				// is in the field, possibly empty, is sent.
    				controller.beginJoinGroup(mGroup, password);
        		}
        		// hide keyboard, if showing
        		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		// Runs after every branch, including both local error messages.
        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	}
        });
    }

	@Override
	protected void onStart() {
		super.onStart();
		TextView tv = (TextView) findViewById(R.id.name_label);
        tv.setText(mGroup.getName());
        
        // The description box depends on the logo URL, so a group with a message but no logo shows
        // no description.
        findViewById(R.id.description_box).setVisibility((mGroup.getLogoURL() != null)? View.VISIBLE: View.GONE);
        if (mGroup.getLogoURL() != null) {
        	DownloadBitmapTask task = new DownloadBitmapTask(mGroup.getLogoURL());
    		// Both callbacks hide the progress spinner, so it disappears whether or not the logo
    		// loads.
    		task.execute(new DownloadBitmapTask.Delegate() {
   				public void downloadBitmapSuccess(DownloadBitmapTask task) {
   					ImageView iv = (ImageView) findViewById(R.id.logo_image);
   					iv.setImageBitmap(task.getBitmap());
   					findViewById(R.id.logo_progress).setVisibility(View.INVISIBLE);
   				}
   				public void downloadBitmapFailure(DownloadBitmapTask task) {
   					findViewById(R.id.logo_progress).setVisibility(View.INVISIBLE);
   				}
       		});
    		
    		TextView descriptionLabel = (TextView) findViewById(R.id.description_label);
    		// With a null message the label keeps whatever visibility the layout gave it.
    		if (mGroup.getMessage() != null) {
    			descriptionLabel.setVisibility(View.VISIBLE);
    			descriptionLabel.setText(mGroup.getMessage());
    		}
        }
        
        TextView mottoLabel = (TextView) findViewById(R.id.motto_label);
        mottoLabel.setVisibility((mGroup.getMotto() != null)? View.VISIBLE: View.GONE);
        mottoLabel.setText(mGroup.getMotto());
        
        // Only sizes above 1 get the plural, so 1 gives "1 Member" and 2500 gives "2,500 Members".
        StringBuffer buffer = new StringBuffer(MEMBER_COUNT_FORMAT.format(mGroup.getSize()));
        buffer.append(" Member");
        if (mGroup.getSize() > 1) buffer.append('s');
        TextView sizeLabel = (TextView) findViewById(R.id.size_label);
        sizeLabel.setText(buffer.toString());
        
        findViewById(R.id.password_box).setVisibility((mGroup.isPrivateAccess())? View.VISIBLE: View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The launching intent may supply animation resource ids; without them the transition is a
		// plain fade.
		final int enterAnim = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		final int exitAnim = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	public void finish() {
		super.finish();
		final int enterAnim = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		final int exitAnim = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enterAnim, exitAnim);
	}
	
	/**
	 * dummy to prevent clicking things behind the dialog when it displays
	 * @param v
	 */
	public void noClick(View v) {
		
	}




	class ControllerAdapter extends BaseActivity.ControllerAdapter {		
		public void joinGroupSuccess(Controller controller, UserEntry entry, Group group) {
			// return to my groups page
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			// MainProgramActivity reads this "groupId" extra when the find-group request returns
			// and looks the group up in the signed-in entry's groups.
			bundle.putInt("groupId", group.getGroupId());
			data.putExtras(bundle);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		public void joinGroupFailure(Controller controller, UserEntry entry, Group group,Exception error) {
			// Known server codes become readable text, a null message becomes a generic one, and
			// any other message is shown as it stands.
			String msg = error.getLocalizedMessage();
			if (msg == null) {
				msg = "Unknown server error";
			} else if (msg.equals("INVALID_PASSWORD")) {
				msg = "Invalid Password";
			} else if (msg.equals("SECURITY_ERROR")) {
				msg = "You are not allowed to join this group";
			} else if (msg.equals("GROUP_LOCKED")) {
				msg = "You are not allowed to join a locking group once the tournament reaches the 2nd round";
			}
			TextView tv = (TextView) findViewById(R.id.error_label);
			tv.setText(msg);
			tv.setVisibility(View.VISIBLE);
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected ControllerListener createListener() {
		return new ControllerAdapter();
	}
}
