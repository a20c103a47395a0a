/*
 * Shows a record's running clock in a supplied text view, with a play or pause icon, by reading
 * the record's start timestamp and stored duration through AppointmentDao. A start timestamp above
 * zero means the clock is counting, and the shown time is the stored duration plus the time since
 * that start. The constructor and refresh draw the current state at once and create a
 * TickerThread, which they start only when the record is counting. Its TickLoop rereads the record
 * about once a second and posts each redraw to timerHandler. The loop and its owner share the
 * ticker field and its flags, and stopTicker ends a live loop by setting its stop flag and
 * clearing that field.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

public class CallTimerView {

    /**
     * Worker that drives the once-a-second redraw; TickLoop reads this field on every pass and
     * ends when it is null or its stop flag is set.
     */
    TickerThread ticker;
    /**
     * Record whose clock is shown; refresh may replace it, and the loop picks up the new id on its
     * next read.
     */
    long recordId;
    /**
     * When true, a record with zero start and zero duration shows a dash placeholder instead of
     * hiding the time view.
     */
    boolean showEmptyTime;

    /**
     * Only builds the thread; refresh starts it, and only when the record is counting.
     */
    private void startTicker(Activity activity, ReservationDbHelper database, final android.os.Handler timerHandler, ImageView button, TextView timeView) {
        ticker = new TickerThread(new TickLoop(this, activity, database, timerHandler, timeView, button));
    }

    /**
     * Gray text with a play icon marks a stopped clock, and white text with a pause icon a running
     * one; a null button leaves even the text color unchanged.
     */
    final void updateButton(Activity activity, ImageView button, TextView timeView, boolean isRunning) {

        if (button == null)
            return;

        if (!isRunning) {

            timeView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            button.setImageResource(R.drawable.ic_play_g );

        } else {

            timeView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            button.setImageResource(R.drawable.ic_pause_y);
        }
    }

    final void updateTime(Activity a, TextView timeView, long startTs, long duration) {

        // A running clock adds the time since its start to the stored total, e.g. 120,000 ms
        // stored and a start 30 s ago give 150,000 ms.
        long basicDuration = duration;
        if (startTs > 0) {
            basicDuration += System.currentTimeMillis() - startTs;
        }

        String timeDisplay = "";
        // Days and hours lead only when nonzero, and hours show even at zero once days are shown.
        // Tracing 3,725,000 ms: days are 0 and hours are 1, giving "1 : "; minutes are 62 % 60 =
        // 2, padded to " 2"; seconds are 3725 % 60 = 5, shown as "05"; the result is "1 :  2 :
        // 05".
        int days = (int) (basicDuration / (1000 * 60 * 60 * 24));
        if (days > 0)
            timeDisplay = days + " : ";

        int hours = (int) (basicDuration / (1000 * 60 * 60));
        if (!timeDisplay.isEmpty() || hours > 0)
            timeDisplay += String.format("%d", hours % 24) + " : ";

        timeDisplay += String.format("%2d", (int) (basicDuration / (60 * 1000)) % 60);
        timeDisplay += " : " + String.format("%02d", (int) (basicDuration / 1000) % 60);

        // Zero start and zero duration mean the clock was never used or was reset, so the
        // formatted text is not shown.
        if (startTs == 0 && duration == 0)  {
            if (!showEmptyTime) {
                timeView.setVisibility(View.GONE);
            }
            else {
                timeView.setText("- : -");
                timeView.setVisibility(View.VISIBLE);
            }
        }
        else {
            timeView.setText(timeDisplay);
            timeView.setVisibility(View.VISIBLE);
        }

        // The fading animation marks a running clock; a stopped clock has any earlier animation
        // cleared.
        if (startTs > 0) {
            Animation TimerFadingAnimation = AnimationUtils.loadAnimation(a, R.anim.rtc_timer_anim_fo);
            timeView.startAnimation(TimerFadingAnimation);
        }
        else
            timeView.clearAnimation();


        if (LicenseUtils.isPurchaseRequired(a) == false) {
            if (startTs > 0 && basicDuration > (5 * (60 * 1000) )) {
                timeView.clearAnimation();
                timeView.setText(a.getString(R.string.text_PurchaseRenewalRquiredEx));
            }
        }
    }

    public void stopTicker() {

        // A ticker that was never started, or has already ended, is left in place, so refresh
        // reuses it.
        if (ticker == null || !ticker.isAlive())
            return;
        // The flag lets the loop exit on its next check, and interrupt cuts short its one-second
        // sleep, whose exception the loop swallows.
        ticker.setStopRequested(true);
        ticker.interrupt();

        // Clearing the field makes the next refresh build a fresh thread, since a Thread cannot be
        // started twice.
        ticker = null;
    }

    public CallTimerView(final Activity activity, final ReservationDbHelper database, final android.os.Handler timerHandler,
                         ImageView button, TextView timeView, final long recordId, boolean showEmptyTime) {

        this.recordId = recordId;
        this.showEmptyTime = showEmptyTime;
        // A missing or empty record leaves the view untouched and creates no ticker.
        ContentValues rsvVal = AppointmentDao.getAppointmentValues(recordId, activity, database);
        if (rsvVal == null || rsvVal.size() == 0)
            return;

        // The ticker exists before refresh runs, so refresh starts this thread instead of building
        // a second one.
        startTicker(activity, database, timerHandler, button, timeView);

        refresh(activity, database, timerHandler, button, timeView, recordId, showEmptyTime);
    }

    public void refresh(final Activity activity, final ReservationDbHelper database, final android.os.Handler timerHandler,
                         ImageView button, TextView timeView, final long recordId, boolean showEmptyTime) {

        this.recordId = recordId;
        this.showEmptyTime = showEmptyTime;

        ContentValues rsvVal = AppointmentDao.getAppointmentValues(recordId, activity, database);
        if (rsvVal == null || rsvVal.size() == 0)
            return;

        updateTime(activity, timeView,
                rsvVal.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)),
                rsvVal.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));

        // A ticker cleared by stopTicker is rebuilt here.
        if (ticker == null)
            startTicker(activity, database, timerHandler, button, timeView);

        // Calling start on a thread that was already started throws IllegalThreadStateException,
        // which the empty catch absorbs, so repeated refreshes of a counting record keep one loop.
        // A stopped record only clears the running flag, and a live thread keeps looping and posts
        // the stopped-button redraw.
        if (rsvVal.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            ticker.setRunning(true);
            try {
                ticker.start();
            }
            catch (Exception ex) {

            }

        }
        else
            ticker.setRunning(false);

        // The icon follows the flag just set, not whether the thread is alive.
        updateButton(activity, button, timeView, ticker.isRunning());
    }

    /**
     * Holds the two flags TickLoop polls: stopRequested ends the loop, and running chooses between
     * a time redraw and a stopped-button redraw.
     */
    class TickerThread extends Thread {

        boolean stopRequested = false;

        TickerThread(Runnable runnable) {
            super(runnable);
        }

        private boolean running = false;

        public boolean isRunning() {
            return running;
        }

        public void setStopRequested(boolean stopRequested) {this.stopRequested = stopRequested;}

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Body of the ticker thread; it touches views only through runnables posted to timerHandler.
     */
    class TickLoop implements Runnable {

        final Activity activity;
        final ReservationDbHelper database;
        final android.os.Handler timerHandler;
        final TextView timeView;
        final ImageView button;
        final CallTimerView callTimer;

        TickLoop(CallTimerView callTimer, Activity activity, ReservationDbHelper database, final android.os.Handler timerHandler, TextView timeView, ImageView button) {

            this.callTimer = callTimer;
            this.activity = activity;
            this.database = database;
            this.timerHandler = timerHandler;
            this.timeView = timeView;
            this.button = button;
        }

        /**
         * Posted on each pass while the clock is stopped, to redraw the stopped look on the
         * handler's thread.
         */
        class ButtonRunnable implements Runnable {

            final TickLoop tickLoop;

            ButtonRunnable(TickLoop tickLoop) {

                this.tickLoop = tickLoop;
            }

            @Override
            public void run() {
                tickLoop.callTimer.updateButton(tickLoop.activity, tickLoop.button, tickLoop.timeView, false);
            }
        }

        /**
         * Posted when the record can no longer be read, to hide the time view.
         */
        class HideRunnable implements Runnable {

            final TickLoop tickLoop;

            HideRunnable(TickLoop tickLoop) {

                this.tickLoop = tickLoop;
            }

            @Override
            public void run() {
                timeView.setVisibility(View.GONE);
            }
        }


        /**
         * Carries the values read on the worker thread, so the redraw uses that snapshot instead
         * of reading the record again.
         */
        class UpdateRunnable implements Runnable {

            final TickLoop tickLoop;
            final ContentValues rsvVal;

            UpdateRunnable(TickLoop tickLoop, ContentValues rsvVal) {

                this.tickLoop = tickLoop;
                this.rsvVal = rsvVal;
            }

            @Override
            public void run() {

                    tickLoop.callTimer.updateTime(activity, timeView,
                            rsvVal.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)),
                            rsvVal.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));

            }
        }

        @Override
        public void run() {

            Calendar cal = Calendar.getInstance();

            while (true) {

                // callTimer.ticker is read fresh on each pass, so stopTicker clearing the field
                // also ends the loop.
                if (callTimer.ticker == null || callTimer.ticker.stopRequested)
                    break;

                if (callTimer.ticker.isRunning()) {
                    // The record is read by the current recordId on each pass, so a refresh with
                    // another id switches what is shown.
                    ContentValues rsvVal = AppointmentDao.getAppointmentValues(callTimer.recordId, activity, database);
                    if (rsvVal == null || rsvVal.size() == 0) {

                        timerHandler.post(new HideRunnable(this));
                        continue;
                    }

                    timerHandler.post(new UpdateRunnable(this, rsvVal));
                }
                else {

                    timerHandler.post(new ButtonRunnable(this));
                }

                try {
                    // The pause lasts about a second; an interrupt from stopTicker ends it early,
                    // and the next pass then sees the stop flag.
                    Thread.sleep(1000);
                } catch (Exception ex) {

                }
            }
        }
    }

}
