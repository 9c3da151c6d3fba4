/*
 * Shows one group passed as the serializable extra "group": its name, motto, logo, message,
 * password and a line with its access type and member count. The group is read in onCreate and the
 * views are filled in onStart, so they are filled again each time the screen becomes visible,
 * which also starts the logo download again. A label whose value is null is hidden. Leaving the
 * screen plays the animations named in the intent extras, or fades when none were given.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.droid.sftc.view.util.DownloadBitmapTask;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;

public class GroupDetailsActivity extends Activity
{
    /**
     * Adds grouping separators to the member count, e.g. 12345 becomes "12,345" in an English
     * locale.
     */
    final static DecimalFormat MEMBER_COUNT_FORMAT = new DecimalFormat("#,###");

    private Group mGroup;
    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.group_details_activity);
        
        // The launching activity must put a Group under the key "group"; onStart uses it without
        // checking.
        mGroup = (Group)getIntent().getSerializableExtra("group");
        
        findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity
     */    
    @Override
    public void onStart()
    {
        super.onStart();

        TextView nameLabel = (TextView)findViewById(R.id.name_label);
        nameLabel.setText(mGroup.getName());
        
        TextView mottoLabel = (TextView)findViewById(R.id.motto_label);
        // Only a null motto hides the label; an empty motto keeps it visible but blank.
        mottoLabel.setVisibility(mGroup.getMotto() != null ? View.VISIBLE : View.GONE);
        mottoLabel.setText(mGroup.getMotto());

        View logoBox = findViewById(R.id.logo_box);
        // The logo box is shown only for a non-empty URL, and the same test decides whether the
        // download starts.
        logoBox.setVisibility((mGroup.getLogoURL() != null && mGroup.getLogoURL().length() > 0) ? View.VISIBLE : View.GONE);
        
        if (mGroup.getLogoURL() != null && mGroup.getLogoURL().length() > 0)
        {
            // The spinner is hidden on either outcome; on failure the image view is left without a
            // bitmap.
            DownloadBitmapTask task = new DownloadBitmapTask(mGroup.getLogoURL());
            task.execute(new DownloadBitmapTask.Delegate()
            {
                public void downloadBitmapSuccess(DownloadBitmapTask task)
                {
                    ImageView logoImage = (ImageView)findViewById(R.id.logo_image);
                    logoImage.setImageBitmap(task.getBitmap());
                    findViewById(R.id.logo_progress).setVisibility(View.INVISIBLE);
                }
    
                public void downloadBitmapFailure(DownloadBitmapTask task)
                {
                    findViewById(R.id.logo_progress).setVisibility(View.INVISIBLE);
                }
            });
        }
        
        TextView messageLabel = (TextView)findViewById(R.id.message_label);
        messageLabel.setVisibility(mGroup.getMessage() != null ? View.VISIBLE : View.GONE);
        messageLabel.setText(mGroup.getMessage());
        
        TextView passwordLabel = (TextView)findViewById(R.id.password_label);
        passwordLabel.setVisibility(mGroup.getPassword() != null ? View.VISIBLE : View.GONE);
        // The label is hidden when the password is null, so only text built from a real password
        // is ever shown.
        passwordLabel.setText("Password: " + mGroup.getPassword());
        
        TextView sizeLabel = (TextView)findViewById(R.id.size_label);
        StringBuffer buffer = new StringBuffer();
        // A private group's line gets a prefix, e.g. "Private Group - 1,234 Members".
        if (mGroup.isPrivateAccess())
        {
        	buffer.append("Private Group - ");
        }
        
        buffer.append(MEMBER_COUNT_FORMAT.format(mGroup.getSize()));
        buffer.append(" Member");
        // Only sizes above one add the plural "s": 2 gives "2 Members", while 1 and 0 give "1
        // Member" and "0 Member".
        if (mGroup.getSize() > 1)
        {
        	buffer.append('s');
        }
        
        sizeLabel.setText(buffer.toString());
    }
	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
        int exit= getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
        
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
        
        this.overridePendingTransition(enter, exit);        
	}
	
	public void noClick(View target)
	{
	}
}
