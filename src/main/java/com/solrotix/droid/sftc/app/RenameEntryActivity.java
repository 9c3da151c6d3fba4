/*
 * Screen for renaming the user's entry. The field is filled with the current name, and both the
 * keyboard send action and the rename button call sendRenameEntry, which rejects an empty name or
 * asks the controller to rename and shows a loading view. The ControllerListener returned by
 * createListener gets the outcome: success closes the screen, failure shows the error and hides
 * the loading view. Going back and finishing both use transition animations passed as intent
 * extras, falling back to fades.
 */
package com.solrotix.droid.sftc.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.view.BackButtonListener;
import com.solrotix.streakforcash.R;

public class RenameEntryActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		setContentView(R.layout.rename_entry_activity);

		Controller controller = Program.getInstance().getController();
		UserEntry entry = controller.getEntry();
		EditText edit = (EditText) findViewById(R.id.entry_name_edit);
		// With no entry loaded the field stays empty.
		if (entry != null) {
			edit.setText(entry.getName());
		}
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the send action is handled; returning false for any other action leaves it
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendRenameEntry();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					result = true;
				}
				return result;
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new BackButtonListener(this));
		// This path hides the keyboard before sending, the editor path after; both end in the same
		// sendRenameEntry.
		findViewById(R.id.rename_entry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				sendRenameEntry();
			}
		});
	}
	
	@Override
	protected ControllerListener createListener() {
		return new ControllerListener();
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		Program.getInstance().trackPage("settings", "rename");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applied after super so these animations replace the default transition; missing extras
		// fall back to fade in and fade out.
		int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exit = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enter, exit);
	}
	
	@Override
	public void finish() {
		// A successful rename calls finish, so the same animations also apply then.
		super.finish();
		int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exit = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enter, exit);
	}
	
	/** Click handler that ignores the click. */
	public void noClick(View view) {
	}
	
	protected void sendRenameEntry() {
		TextView errorText = (TextView) findViewById(R.id.error_label);
		// Cleared first so an earlier error does not stay visible while a new request runs.
		errorText.setText("");
		EditText edit = (EditText) findViewById(R.id.entry_name_edit);
		String entryName = edit.getText().toString();
		// Only an empty string is rejected; a name made only of spaces still goes to the
		// controller.
		if (entryName.length() == 0) {
			errorText.setText("Invalid Entry Name");
		} else {
			Controller controller = Program.getInstance().getController();
			controller.beginRenameEntry(entryName);
			// Stays visible until a callback arrives: failure hides it, success closes the
			// activity.
			findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		}
	}
	
	class ControllerListener extends BaseActivity.ControllerAdapter {
		
		@Override
		public void renameEntrySuccess(Controller controller, String entryName) {
			RenameEntryActivity.this.finish();
		}
		
		@Override
		public void renameEntryFailure(Controller controller, String entryName, Exception ex) {
			String error = ex.getLocalizedMessage();
			// This one code gets a readable message; any other error text is shown as the
			// exception gives it.
			if ("PROFANE_ENTRY_NICKNAME".equals(error)) {
				error = "Name not allowed";
			}
			TextView errorText = (TextView) RenameEntryActivity.this.findViewById(R.id.error_label);
			errorText.setText(error);
			RenameEntryActivity.this.findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
		}
	}
	
}
