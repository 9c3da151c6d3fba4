/*
 * Lets the user create a group from a name, a motto and, for a private group only, a password,
 * logo URL and message, then hands those values to the shared controller and shows a loading
 * overlay. The controller's answer arrives through the adapter returned by createListener. On
 * success that adapter returns the new group's id as the activity result and finishes. On failure
 * it shows a readable error and hides the overlay. Leaving the screen plays the animations the
 * launching activity put in the intent, or fades when none were given.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListener;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.streakforcash.R;

public class CreateGroupActivity extends BaseActivity
{
    /**
     * Kept as a field so the name watcher, which runs long after onCreate returns, can enable and
     * disable it.
     */
    private Button mSubmitButton;

    /*
     * (non-Javadoc)
     * @see com.solrotix.droid.sftc.app.BaseActivity
     */    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.create_group_activity);
        
        mSubmitButton = (Button)findViewById(R.id.submit_button);
        
        RadioGroup privacyRadioGroup = (RadioGroup)findViewById(R.id.privacy_radio_group);
        // All private-only inputs sit inside one container, so checking any option other than
        // private hides them with GONE and frees their space.
        privacyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                findViewById(R.id.private_view).setVisibility(checkedId == R.id.private_radio_button ? View.VISIBLE : View.GONE);
            }
        });
        
        findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
        
        mSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TextView nameEdit = (TextView)findViewById(R.id.name_edit);
                String groupName = nameEdit.getText().toString();
                TextView mottoEdit = (TextView)findViewById(R.id.motto_edit);
                String motto = mottoEdit.getText().toString();
                
                // For a public group these three stay null rather than empty, because they are
                // read only when private is checked; text typed before switching back to public is
                // ignored.
                String password = null;
                String logoURL = null;
                String message = null;
                
                RadioButton privateRadioButton = (RadioButton)findViewById(R.id.private_radio_button);
                if (privateRadioButton.isChecked())
                {
                    TextView passwordEdit = (TextView)findViewById(R.id.password_edit);
                    password = passwordEdit.getText().toString();
                    TextView logoURLEdit = (TextView)findViewById(R.id.image_url_edit);
                    logoURL = logoURLEdit.getText().toString();
                    TextView messageEdit = (TextView)findViewById(R.id.message_edit);
                    message = messageEdit.getText().toString();
                }
                    
                Controller controller = Program.getInstance().getController();
                // No result comes back from this call; the outcome is reported to
                // createGroupSuccess or createGroupFailure in the adapter below.
                controller.beginCreateGroup(groupName, motto, password, logoURL, message, privateRadioButton.isChecked());
                
                // Stays visible until the failure callback hides it or the success callback
                // finishes the activity.
                findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        EditText nameEdit = (EditText)findViewById(R.id.name_edit);
        nameEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable source)
            {
                // Re-evaluated on every edit of the name: deleting the last character gives length
                // 0 and disables submit, while typing "A" gives length 1 and enables it.
                mSubmitButton.setEnabled(source.length() > 0);
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
	}
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // These extras are set by whoever started this screen (the group search passes a
        // slide-right pair); when they are absent, the platform fade animations are used.
        int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
        int exit= getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
        
        // Called immediately after the super call so the transition applies to this exit rather
        // than to a later one.
        this.overridePendingTransition(enter, exit);        
    }
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
	@Override
	public void finish()
	{
		super.finish();
		
        int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
        int exit= getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
        
        // Repeats the extras lookup so that leaving through finish, including after a successful
        // create, animates the same way as the back key.
        this.overridePendingTransition(enter, exit);        
	}
	
	public void noClick(View target)
	{
	}
	
    /*
     * (non-Javadoc)
     * @see com.solrotix.droid.sftc.app.BaseActivity
     */
    protected ControllerListener createListener()
    {
        // A new adapter is made on each call, and every adapter reports to this activity instance
        // through CreateGroupActivity.this.
        return new ControllerAdapter();
    }

    /**
     * Overrides only the two create-group callbacks; every other callback keeps the behaviour it
     * inherits.
     */
    class ControllerAdapter extends BaseActivity.ControllerAdapter
    {
        public void createGroupSuccess(Controller controller, UserEntry userEntry, Group group)
        {
            Intent returnIntent = new Intent();
            
            Bundle bundle = new Bundle();
            // The new group's id is stored under the key "groupId"; the search screen forwards
            // this result unchanged to its own caller.
            bundle.putInt("groupId", group.getGroupId());
            returnIntent.putExtras(bundle);
            
            // Set before finish so that the caller receives RESULT_OK with the id rather than a
            // cancellation.
            CreateGroupActivity.this.setResult(Activity.RESULT_OK, returnIntent);
            
            CreateGroupActivity.this.finish();
        }
        
        public void createGroupFailure(Controller controller, UserEntry userEntry, Exception error)
        {
            // The server's error code arrives as the exception message. Known codes are mapped to
            // sentences, a null message becomes a generic text, and any other message is shown
            // exactly as received.
            String errorMessage = error.getLocalizedMessage();
            
            if (errorMessage == null)
            {
                errorMessage = "Unknown server error";
            }
            else if (errorMessage.equals("INVALID_PASSWORD") || errorMessage.equals("MISSING_GROUP_PASSWORD"))
            {
                errorMessage = "Invalid Password";
            }
            else if (errorMessage.equals("DUPLICATE_GROUP_NAME"))
            {
                errorMessage = "A group with that name already exists";

            }
            else if (errorMessage.equals("SECURITY_ERROR"))
            {
                errorMessage = "You are not allowed to create this group";
            }
            
            TextView errorLabel = (TextView)CreateGroupActivity.this.findViewById(R.id.error_label);
            errorLabel.setText(errorMessage);
            errorLabel.setVisibility(View.VISIBLE);
            // The submit button is left enabled, so after reading the error the user can correct
            // the input and try again.
            CreateGroupActivity.this.findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
        }
    }	
}
