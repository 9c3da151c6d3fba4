/*
 * A header bar that shows the app controller's current user entry: the streak as W or L in green,
 * red or white, the win-loss-push totals, the stash prize and the stash leader. The constructor
 * inflates the layout, fills it by passing a made-up "entry" event with the current entry to its
 * listener, and then registers that listener with the controller. onDetachedFromWindow removes the
 * listener again. A null entry blanks all four fields.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class HeaderView extends RelativeLayout {
	static final NumberFormat STASH_FORMAT;
	static final DecimalFormat STREAK_FORMAT;
	
	static {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setCurrencySymbol("$");
		// The grouping separator comes from the default locale's symbols; where that separator is
		// a comma, 12500 prints as "$12,500".
		STASH_FORMAT = new DecimalFormat( "$#,###", symbols );

		STREAK_FORMAT = new DecimalFormat( "#" );
		STREAK_FORMAT.setNegativePrefix("L");
		STREAK_FORMAT.setPositivePrefix("W");
	}
	
	private final ControllerAdapter mControllerListener = new ControllerAdapter();
	
	public HeaderView( Context con, AttributeSet attrs ) {
		super( con, attrs );
		
		LayoutInflater inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.header_view, this);
		
		Controller controller = Program.getInstance().getController();
		// The initial fill runs before registration, so the header shows data even if no change
		// event ever fires. The old value is null because nothing was shown before.
		mControllerListener.propertyChange( new PropertyChangeEvent( 
				controller, 
				"entry", 
				null, 
				controller.getEntry() ) );
		controller.addPropertyChangeListener(mControllerListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detached with its activity: the app-wide controller lets go of this view.
		Program.getInstance().getController().removePropertyChangeListener(mControllerListener);
		super.onDetachedFromWindow();
	}
	
	class ControllerAdapter implements PropertyChangeListener {
		@Override
		public void propertyChange( PropertyChangeEvent evt ) {
			String propName = evt.getPropertyName();
			
			if( "entry".equals(propName) ) { 
				UserEntry entry = (UserEntry)evt.getNewValue();
				if( entry != null ) {
					TextView tv = (TextView)findViewById( R.id.header_streak_text );
					tv.setText( STREAK_FORMAT.format(entry.getCurrentStreak()) + " " );
					// A positive streak shows in green, a negative one in red, and zero in white.
					if( entry.getCurrentStreak() > 0 ) tv.setTextColor( 0xff00ff00 );
					else if( entry.getCurrentStreak() < 0 ) tv.setTextColor( 0xffff0000 );
					else tv.setTextColor( 0xffffffff );
	
					tv = (TextView)findViewById( R.id.header_totals_text );
					// 10 wins, 4 losses and 1 push show as "10-4-1 ".
					tv.setText( entry.getTotalWins() + "-" + entry.getTotalLosses() + "-" + entry.getTotalPushes() + " " );
					
					tv = (TextView)findViewById( R.id.stash_prize_text );
					if( entry.getStashTotal() != null )
						tv.setText( STASH_FORMAT.format( entry.getStashTotal().intValue() ) );
					else tv.setText( "" );

					tv = (TextView)findViewById( R.id.stash_leader_text );
					if( entry.getTopStashStreak() != null )
						tv.setText( entry.getTopStashStreak().toString() );
					else tv.setText( "" );
				}
				else {
					((TextView)findViewById( R.id.header_streak_text )).setText( "" );
					((TextView)findViewById( R.id.header_totals_text )).setText( "" );
					((TextView)findViewById( R.id.stash_prize_text )).setText( "" );
					((TextView)findViewById( R.id.stash_leader_text )).setText( "" );
				}
			}
		}
	}
}
