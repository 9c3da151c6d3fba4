/*
 * A RelativeLayout that draws one matchup, and optionally the user's entry, into child views
 * looked up by id. Each call to update stores its arguments, then rewrites the views in a fixed
 * order: background, header and time, pick status, checkboxes, alert, broadcast, result banner,
 * heat meter, team labels, percentages or scores, and the progress link. Many views are reset on
 * every call, so a recycled cell does not keep an earlier matchup's markers. The child views must
 * already exist, because every findViewById result is used without a null check.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class MatchupCell extends RelativeLayout {

    /**
     * With a percent suffix DecimalFormat multiplies by 100, so a fraction of 0.425 shows as
     * "42.5%" and 0.5 shows as "50%", with at most one decimal place; the instance is static and
     * shared by all cells.
     */
    final static DecimalFormat PERCENT_FORMAT = new DecimalFormat("##.#%");
    /**
     * Shows up to three decimals with no trailing zeros, so 21.0 gives "21" and 3.14159 gives
     * "3.142".
     */
    final static DecimalFormat SCORE_FORMAT = new DecimalFormat("#.###");

    /**
     * Holds the matchup and entry from the last update call; the getters return these even when
     * that call stopped early on a null matchup.
     */
    private Matchup mMatchup;
    private UserEntry mEntry;

    public MatchupCell(Context context) {
        super(context);
    }

    public MatchupCell(Context context, AttributeSet attribSet) {
        super(context, attribSet);
    }

    public Matchup getMatchup() {
        return mMatchup;
    }

    public UserEntry getEntry() {
        return mEntry;
    }

    /**
     * Deprecation is suppressed for the theme-less Resources.getColor and getDrawable calls below;
     * pickInProgress only decides whether the submitter row and the concede button can appear.
     */
    @SuppressWarnings("deprecation")
    public void update(Matchup matchup, UserEntry entry, boolean pickInProgress) {

        mMatchup = matchup;
        mEntry = entry;

        // A null matchup leaves every child view showing whatever it showed before.
        if (mMatchup == null)
            return;

        // show who submitted the matchup
        findViewById(R.id.user_submitted_view).setVisibility(
                (pickInProgress && mMatchup.getCreatedBy() != null) ? View.VISIBLE : View.GONE);
        // The submitter name is set even when its row is hidden, so the text is ready if a later
        // call shows the row.
        TextView submittedBy = (TextView) findViewById(R.id.user_submitted_name);
        submittedBy.setText(mMatchup.getCreatedBy());

        // are we forfeiting this user's pick?
        boolean concedePick = Matchup.SelectionStatus.CONCEDE
                .equals(mMatchup.getSelectionStatus());

        // is this matchup locked, does it show up as "in progress"?
        boolean showLocked = mMatchup.isLocked()
                || (mEntry != null && mEntry.getCurrentSelection() != null && mEntry
                        .getCurrentSelection().isLocked());

        // showLocked is true if the matchup itself is locked or the entry's current selection is
        // locked; only unpicked matchups get the disabled look here, because picked ones have
        // their background replaced in the pick-status branch below.
        if (showLocked && !mMatchup.isPicked()) {
            findViewById(R.id.matchup_interior_layout).setBackgroundResource(
                    R.drawable.question_interior_locked);
            setBackgroundResource(R.drawable.matchup_bg_disabled);
        } else {
            findViewById(R.id.matchup_interior_layout)
                    .setBackgroundResource(R.drawable.question_interior);
            setBackgroundResource(R.drawable.matchup_bg_default);
        }

        // set sport header
        TextView sportHeading = (TextView) findViewById(R.id.matchup_sport);
        // The heading uses opponent 1's sport as the sport for the whole matchup.
        sportHeading.setText(mMatchup.getOpponent1().getSport());

        // set game start time
        TextView startTime = (TextView) findViewById(R.id.matchup_time);
        // If the start date is present it is shown as, e.g., "7:05 PM"; a NullPointerException
        // while formatting clears the time text.
        try {
            if (mMatchup.getStartDate() != null) {
                startTime.setText(new SimpleDateFormat("h:mm a").format(mMatchup.getStartDate()));
            }
        } catch (NullPointerException e) {
            startTime.setText("");
        }

        // Text stays black for unpicked matchups, and every picked state switches it to white to
        // stand out on that state's coloured background.
        int textColor = Color.BLACK;
        boolean enableCheckboxes = false;

        // for submitted picks, show the pick status
        if (mMatchup.isPicked()) {

            // update game status
            findViewById(R.id.matchup_separator2).setVisibility(View.VISIBLE);

            String gameDescription;
            // A conceded pick is reported as settled even when the game is not final.
            if (mMatchup.isFinal() || concedePick) {

                // A settled pick that is neither correct nor incorrect counts as a PUSH.
                if (mMatchup.isCorrect()) {
                    gameDescription = "WIN";
                    setBackgroundResource(R.drawable.matchup_bg_correct);
                    textColor = Color.WHITE;
                } else if (mMatchup.isIncorrect()) {
                    gameDescription = "LOSS";
                    textColor = Color.WHITE;
                    setBackgroundResource(R.drawable.matchup_bg_incorrect);
                } else {
                    gameDescription = "PUSH";
                    textColor = Color.WHITE;
                    setBackgroundResource(R.drawable.matchup_bg_locked);
                }

            } else {

                if (mMatchup.isLocked()) {
                    gameDescription = "LOCKED";
                    textColor = Color.WHITE;
                    setBackgroundResource(R.drawable.matchup_bg_locked);
                } else {
                    // Among picked matchups, only an unlocked, unsettled one enables the
                    // checkboxes, so the user can change that pick.
                    enableCheckboxes = true;
                    gameDescription = "YOUR PICK";
                    textColor = Color.WHITE;
                    setBackgroundResource(R.drawable.matchup_bg_active);
                }
            }

            TextView status = (TextView) findViewById(R.id.matchup_status);
            status.setVisibility(View.VISIBLE);
            status.setText(gameDescription);

        } else {

            // handle the display of the game state
            if (!mMatchup.isFinal() && !mMatchup.isLocked())
                enableCheckboxes = true;
            findViewById(R.id.matchup_separator2).setVisibility(View.GONE);
            findViewById(R.id.matchup_status).setVisibility(View.GONE);

        }

        // update colors
        ((TextView) findViewById(R.id.matchup_sport)).setTextColor(textColor);
        ((TextView) findViewById(R.id.matchup_time)).setTextColor(textColor);
        ((TextView) findViewById(R.id.matchup_status)).setTextColor(textColor);
        ((TextView) findViewById(R.id.matchup_tv_label)).setTextColor(textColor);

        // The entry-level lock overrides everything: an open matchup whose entry selection is
        // locked sets showLocked, so both checkboxes are disabled even when enableCheckboxes is
        // true.
        findViewById(R.id.matchup_checkbox1).setEnabled(enableCheckboxes && !showLocked);
        findViewById(R.id.matchup_checkbox2).setEnabled(enableCheckboxes && !showLocked);

        // game status alert
        findViewById(R.id.matchup_alert).setVisibility(
                (mMatchup.getStatusAlert() != null && mMatchup.getStatusAlert().length() > 4) ? View.VISIBLE
                        : View.GONE);

        // set broadcast logo
        ImageView broadcast = (ImageView) findViewById(R.id.matchup_tv_logo);
        TextView broadcastText = (TextView) findViewById(R.id.matchup_tv_label);
        // A resource id of 0 means there is no logo; a logo wins over the broadcast name, and with
        // neither one both views are hidden.
        if (mMatchup.getBroadcastResourceId() != 0) {
            broadcast.setImageResource(mMatchup.getBroadcastResourceId());
            broadcast.setVisibility(View.VISIBLE);
            broadcastText.setVisibility(View.GONE);
        } else if (mMatchup.getBroadcastName() != null) {
            broadcast.setVisibility(View.GONE);
            broadcastText.setVisibility(View.VISIBLE);
            broadcastText.setText(mMatchup.getBroadcastName());
        } else {
            broadcast.setVisibility(View.GONE);
            broadcastText.setVisibility(View.GONE);
        }

        // update result widgets
        TextView result = (TextView) findViewById(R.id.matchup_result);
        // The result banner appears only for a picked matchup that is final or conceded, which is
        // the same rule the pick-status branch uses to show WIN, LOSS or PUSH.
        if (!mMatchup.isPicked() || !(concedePick || mMatchup.isFinal())) {
            result.setVisibility(View.GONE);
        } else {
            if (mMatchup.isCorrect()) {
                result.setText("YOU CHOSE CORRECTLY");
                result.setBackgroundColor(getContext().getResources().getColor(
                        R.color.matchup_result_bg_correct));
                result.setTextColor(getContext()
                        .getResources()
                        .getColor(R.color.matchup_result_fg_correct));
            } else if (mMatchup.isIncorrect()) {
                String resultMsg = "YOU CHOSE INCORRECTLY";
                // The forfeit note is added only to an incorrect result; a conceded pick that is
                // correct or a push gets no suffix.
                if (concedePick) {
                    resultMsg += " (FORFEIT)";
                }
                result.setText(resultMsg);
                result.setBackgroundColor(getContext().getResources().getColor(
                        R.color.matchup_result_bg_incorrect));
                result.setTextColor(getContext().getResources().getColor(
                        R.color.matchup_result_fg_incorrect));
            } else {
                result.setText("This MATCHUP was a PUSH");
                result.setBackgroundColor(getContext().getResources().getColor(
                        R.color.matchup_result_bg_push));
                result.setTextColor(getContext().getResources().getColor(
                        R.color.matchup_result_fg_push));
            }
            result.setVisibility(View.VISIBLE);
        }

        // update heat meter
        if (!mMatchup.isFinal()) {

            findViewById(R.id.matchup_heat).setVisibility(View.VISIBLE);

            // The locked colours and the locked bar image apply only to unpicked matchups in a
            // locked state, matching the disabled background chosen earlier.
            boolean locked = showLocked && !mMatchup.isPicked();

            // update label and progress color
            int level;
            int color;
            String label;

            // Bands are checked from the lowest: below 15 is COLD, below 30 is WARM, below 50 is
            // WARMER, otherwise HOT; for example 42.0 gives WARMER, level 7500 and the warmer
            // colour.
            double percent = mMatchup.getHeatIndexPercent();
            if (percent < 15.0) {
                label = "COLD";
                // Each band's level is a quarter step of the 0 to 10000 Drawable level range, so
                // the bar is set to 2500, 5000, 7500 or 10000.
                level = 2500;
                color = getContext().getResources().getColor(
                        locked ? R.color.cold_locked_end : R.color.cold_end);
            } else if (percent < 30.0) {
                label = "WARM";
                level = 5000;
                color = getContext().getResources().getColor(
                        locked ? R.color.warm_locked_end : R.color.warm_end);
            } else if (percent < 50.0) {
                label = "WARMER";
                level = 7500;
                color = getContext().getResources().getColor(
                        locked ? R.color.warmer_locked_end : R.color.warmer_end);
            } else {
                label = "HOT";
                level = 10000;
                color = getContext().getResources().getColor(
                        locked ? R.color.hot_locked_end : R.color.hot_end);
            }

            // set text
            TextView heatText = (TextView) findViewById(R.id.matchup_heat_label);
            heatText.setText(label);
            heatText.setTextColor(color);

            // clip image
            ImageView heatClip = (ImageView) findViewById(R.id.matchup_heat_box);
            Drawable clip = getContext().getResources().getDrawable(
                    locked ? R.drawable.heat_fg_locked : R.drawable.heat_fg);
            heatClip.setImageDrawable(clip);
            // The level is set on the drawable just placed in the view, so it affects the image
            // currently shown rather than one from an earlier call.
            heatClip.getDrawable().setLevel(level);

        } else {
            // A final game hides the heat meter completely, since the percentage widgets show
            // scores instead.
            findViewById(R.id.matchup_heat).setVisibility(View.GONE);
        }

        // update title
        ((TextView) findViewById(R.id.matchup_title)).setText(mMatchup.getTitle());

        // show check boxes as we have either an existing pick or we're selecting
        // a new one
        int checkboxResource1 = R.drawable.checkmark_off;
        // Both checkboxes start as off; at most one is then marked, chosen by whether opponent 1
        // is picked, and otherwise opponent 2's box is marked.
        int checkboxResource2 = R.drawable.checkmark_off;
        Button concedeButton = (Button) findViewById(R.id.concede_button);
        // The concede button is hidden on every call, so only the locked-pick case below can show
        // it.
        concedeButton.setVisibility(View.GONE);

        // Settled picks are marked green if correct, red if incorrect, and black for a push.
        if (mMatchup.isPicked() && (mMatchup.isFinal() || concedePick)) {
            if (mMatchup.isCorrect()) {
                if (mMatchup.getOpponent1().isPicked()) {
                    checkboxResource1 = R.drawable.checkmark_on_green;
                } else {
                    checkboxResource2 = R.drawable.checkmark_on_green;
                }
            } else if (mMatchup.isIncorrect()) {
                if (mMatchup.getOpponent1().isPicked()) {
                    checkboxResource1 = R.drawable.checkmark_on_red;
                } else {
                    checkboxResource2 = R.drawable.checkmark_on_red;
                }
            } else {
                if (mMatchup.getOpponent1().isPicked()) {
                    checkboxResource1 = R.drawable.checkmark_on_black;
                } else {
                    checkboxResource2 = R.drawable.checkmark_on_black;
                }
            }
        } else if (mMatchup.isPicked()) {
            // A locked but unsettled pick is marked black, while an open pick is marked yellow.
            if (mMatchup.isLocked()) {
                if (mMatchup.getOpponent1().isPicked()) {
                    checkboxResource1 = R.drawable.checkmark_on_black;
                } else {
                    checkboxResource2 = R.drawable.checkmark_on_black;
                }
                // Conceding is offered only for a locked, unsettled pick while a pick is in
                // progress.
                if (pickInProgress) {
                    concedeButton.setVisibility(View.VISIBLE);
                }
            } else if (mMatchup.getOpponent1().isPicked()) {
                checkboxResource1 = R.drawable.checkmark_on_yellow;
            } else {
                checkboxResource2 = R.drawable.checkmark_on_yellow;
            }
        } else if (showLocked || mMatchup.isLocked()) {
            // An unpicked matchup that is locked by itself or through the entry shows the
            // locked-off image on both boxes.
            checkboxResource1 = R.drawable.checkmark_off_locked;
            checkboxResource2 = R.drawable.checkmark_off_locked;
        }

        // update images
        ImageButton imageButton = (ImageButton) findViewById(R.id.matchup_checkbox1);
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.matchup_checkbox2);

        // Both images are set on every call, so an earlier mark is always replaced.
        imageButton.setImageDrawable(getResources().getDrawable(checkboxResource1));
        imageButton2.setImageDrawable(getResources().getDrawable(checkboxResource2));

        // add the opponent records to the labels
        StringBuffer buff = new StringBuffer(mMatchup.getOpponent1().getName());
        // The record is added after a space only when it is non-empty, so "Hawks" with "10-4"
        // gives "Hawks 10-4", and an empty record leaves just "Hawks".
        if (mMatchup.getOpponent1().getRecord() != null
                && mMatchup.getOpponent1().getRecord().length() > 0) {
            buff.append(' ').append(mMatchup.getOpponent1().getRecord());
        }
        TextView text = (TextView) findViewById(R.id.matchup_team1);
        text.setText(buff.toString());

        // set win/loss markers
        Drawable leftDrawable = null;
        if (mMatchup.isFinal() && mMatchup.getOpponent1().isWinner()) {
            leftDrawable = getResources().getDrawable(R.drawable.arrow_right);
        }
        // This is called even when no arrow applies, so passing null clears an arrow left by an
        // earlier matchup; team 1's arrow sits on its left, and team 2's arrow sits on its right.
        text.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

        buff = new StringBuffer(mMatchup.getOpponent2().getName());
        if (mMatchup.getOpponent2().getRecord() != null
                && mMatchup.getOpponent2().getRecord().length() > 0) {
            buff.append(' ').append(mMatchup.getOpponent2().getRecord());
        }
        text = (TextView) findViewById(R.id.matchup_team2);
        text.setText(buff.toString());

        // set win/loss markers
        Drawable rightDrawable = null;
        if (mMatchup.isFinal() && mMatchup.getOpponent2().isWinner()) {
            rightDrawable = getResources().getDrawable(R.drawable.arrow_left);
        }
        text.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);

        // update percent widgets to show score instead, if final
        if (mMatchup.isFinal()) {
            // Final games show each opponent's score through SCORE_FORMAT; otherwise the share of
            // users who picked each side is shown through PERCENT_FORMAT.
            text = (TextView) findViewById(R.id.matchup_percent1);
            text.setText(SCORE_FORMAT.format(mMatchup.getOpponent1().getFinalScore()));
            text = (TextView) findViewById(R.id.matchup_percent2);
            text.setText(SCORE_FORMAT.format(mMatchup.getOpponent2().getFinalScore()));
        } else {
            text = (TextView) findViewById(R.id.matchup_percent1);
            text.setText(PERCENT_FORMAT.format(mMatchup.getOpponent1().getPercentageUsersPicked()));
            text = (TextView) findViewById(R.id.matchup_percent2);
            text.setText(PERCENT_FORMAT.format(mMatchup.getOpponent2().getPercentageUsersPicked()));
        }

        // update the progress status widget
        String status = null;
        int statusColor = Color.BLACK;
        // Final takes priority over In Progress, and Preview appears only when the game is neither
        // final nor locked but has a mobile URL.
        if (mMatchup.isFinal()) {
            status = "Final";
        } else if (mMatchup.isLocked()) {
            status = "In Progress";
        } else if (mMatchup.getMobileURL() != null) {
            status = "Preview";
            // This fixed ARGB colour is used only for the Preview label.
            statusColor = 0xFF1F4305;
        }

        text = (TextView) findViewById(R.id.matchup_progress);
        if (status != null) {

            // Any status is underlined and clickable when a mobile URL exists, including Final and
            // In Progress, but those two keep black text because statusColor changes only for
            // Preview.
            if (mMatchup.getMobileURL() != null) {

                SpannableString ss = new SpannableString(status);
                ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);

                text.setText(ss);
                text.setClickable(true);
                text.setTextColor(statusColor);

            } else {
                text.setText(status);
                text.setClickable(false);
                text.setTextColor(Color.BLACK);
            }

            text.setVisibility(View.VISIBLE);

        } else {
            // With no status, for example an open game with no mobile URL, the progress label is
            // hidden.
            text.setVisibility(View.GONE);
        }
    }
}
