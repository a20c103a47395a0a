/*
 * Shows a popup clock for one record that can be started, paused and reset, and keeps its state in
 * the record's start-timestamp and duration columns through AppointmentDao. A start timestamp
 * above zero means the clock is counting: a pause adds the elapsed time to the duration and zeroes
 * the timestamp, and a start writes the current time. start builds the popup, wires the buttons,
 * and creates a TimerThread running TimerLoop, which is started once the clock counts. TimerLoop
 * rereads the record about once a second and posts redraws through timerHandler. Dismissing the
 * popup sets the thread's stop flag and sends an empty message to the caller's callback, and reset
 * zeroes both columns only after confirmation.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

public class
TimerDialog {

    /**
     * Content of the popup; every redraw looks up its views by id here.
     */
    View dialogView;
    PopupWindow popup;
    /**
     * Created once per start call; its running flag is what the play button toggles.
     */
    TimerThread timer;

    /**
     * stopRequested ends TimerLoop, and running tells it whether to redraw.
     */
    class TimerThread extends Thread {

        boolean stopRequested = false;

        TimerThread(Runnable runnable) {
            super(runnable);
        }

        private boolean running = false;

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * Handles the reset click; it defers the reset to ResetHandler, so nothing changes until the
     * user confirms.
     */
    class ResetClickListener implements View.OnClickListener {

        Activity a;
        ReservationDbHelper database;
        final long recordId;
        final TimerDialog dialog;

        ResetClickListener(TimerDialog dlg, Activity a, long recordId, ReservationDbHelper database) {
            this.dialog = dlg;
            this.a = a;
            this.recordId = recordId;
            this.database = database;
        }

        class ResetHandler implements Handler.Callback {

            final ResetClickListener click;

            ResetHandler(ResetClickListener click) {
                this.click = click;
            }

            @Override
            public boolean handleMessage(Message msg) {
                // Only the OK button's id in arg1 resets the clock; any other reply leaves the
                // record as it was.
                if (msg.arg1 != R.id.ok_btn)
                    return false;
                try {
                    click.dialog.timer.setRunning(false);
                }
                catch (Exception ex) {

                }

                // A fresh ContentValues holding just the two clock columns, so the update writes
                // only these.
                ContentValues rsvVal = new ContentValues();

                rsvVal.put(a.getString(R.string.tc_rsv_rtc_start_ts), 0);
                rsvVal.put(a.getString(R.string.tc_rsv_rtc_duration_ms), 0);

                AppointmentDao.updateById(this.click.recordId, rsvVal, a, this.click.database);

                // With running now false the play icon shows, and the zero values redraw the clock
                // as " 0 : 00".
                click.dialog.updatePlayButton(click.dialog.dialogView, click.dialog.timer.isRunning());

                click.dialog.updateTimer(click.dialog.dialogView, 0, 0);

                return false;
            }
        }

        @Override
        public void onClick(View view) {

            // The confirmation is anchored on the reset button and reports the pressed button to
            // ResetHandler.
            ConfirmDeleteDialog.showConfirmDelete(dialog.dialogView.findViewById(R.id.reset_btn), "?", "", new ResetHandler(this), false);
        }
    }

    /**
     * The icons come from theme attributes, so each theme supplies its own play and pause images.
     */
    final void updatePlayButton(View dialogView, boolean isRunning) {

        if (!isRunning) {
            ((ImageView) dialogView.findViewById(R.id.startpause_btn)).
                    setImageResource(ThemeUtils.getAttrResourceId(dialogView.getContext(), R.attr.ic_player_play));
        } else {
            ((ImageView) dialogView.findViewById(R.id.startpause_btn)).
                    setImageResource(ThemeUtils.getAttrResourceId(dialogView.getContext(), R.attr.ic_player_pause));
        }
    }

    final void updateTimer(View dialogView, long startTs, long duration) {

        // Elapsed time is the stored duration plus, while counting, the time since the start
        // timestamp.
        long basicDuration = duration;
        if (startTs > 0 ) {
            basicDuration += System.currentTimeMillis() - startTs;
       }

       String timeDisplay = "";
       // Days and hours lead only when needed. Tracing 90,061,000 ms: days are 1, giving "1 : ";
       // hours are 25 % 24 = 1, giving "1 : "; minutes are 1501 % 60 = 1, padded to " 1"; seconds
       // are 90061 % 60 = 1, shown as "01"; the result is "1 : 1 :  1 : 01".
       int days = (int) (basicDuration / (1000*60*60*24));
       if (days > 0)
           timeDisplay = days + " : ";


       int hours = (int) (basicDuration / (1000*60*60));
       if (!timeDisplay.isEmpty() || hours > 0)
           timeDisplay += String.format("%d", hours % 24) + " : ";

       timeDisplay += String.format("%2d", (int) (basicDuration / (60 * 1000)) % 60);
       timeDisplay += " : " + String.format("%02d", (int) (basicDuration / 1000) % 60);

       ((TextView)dialogView.findViewById(R.id.time_tv)).setText(timeDisplay);

       // The fading animation marks a counting clock; a stopped one has it cleared.
       if (startTs > 0) {
           Animation TimerFadingAnimation = AnimationUtils.loadAnimation(dialogView.getContext(), R.anim.rtc_timer_anim_fo);
           ((TextView)dialogView.findViewById(R.id.time_tv)).startAnimation(TimerFadingAnimation);
       }
       else
           ((TextView)dialogView.findViewById(R.id.time_tv)).clearAnimation();


       if (LicenseUtils.isPurchaseRequired(dialogView.getContext()) == false
               && startTs > 0 && basicDuration > (5 * (60 * 1000) )) {
           dialogView.findViewById(R.id.time_tv).clearAnimation();
           dialogView.findViewById(R.id.time_tv).setVisibility(View.GONE);
           dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
           dialogView.findViewById(R.id.startpause_btn).setAlpha(0.7f);
           dialogView.findViewById(R.id.startpause_btn).setEnabled(false);

       } else {
           // Otherwise the time is shown instead of the purchase message, and the button is
           // enabled again at full opacity, undoing any earlier lock.
           dialogView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
           dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
           dialogView.findViewById(R.id.startpause_btn).setAlpha(1);
           dialogView.findViewById(R.id.startpause_btn).setEnabled(true);
       }
    }

    public void start(final Activity a, View anchor, ReservationDbHelper database, final android.os.Handler timerHandler, final android.os.Handler.Callback callback, final long recordId) {

        // No popup opens for a record that cannot be read.
        ContentValues rsvVal = AppointmentDao.getAppointmentValues(recordId, a, database);
        if (rsvVal == null || rsvVal.size() == 0)
            return;

        ActionPopupHelper actionPopupHelper = new ActionPopupHelper();
        actionPopupHelper.init(a, R.layout.rtc_duration_dlg);
        this.dialogView = actionPopupHelper.getContentView();
        popup = actionPopupHelper.getPopupWindow();

        actionPopupHelper.setTitle(a.getString(R.string.text_DurationClock));

        this.dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);

        // The thread is only created here; it starts when the record is already counting or when
        // play is pressed.
        timer = new TimerThread(new TimerLoop(this, recordId, a, database, timerHandler));

        this.dialogView.findViewById(R.id.startpause_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The record is reread on each click, so a reset or any other write since
                        // the popup opened is seen.
                        ContentValues rsvVal = AppointmentDao.getAppointmentValues(recordId, a, database);

                        long ts = 0, duration = 0;
                        if (rsvVal != null) {
                            ts = rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_start_ts));
                            duration = rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_duration_ms));
                        }

                        long basicDuration = duration;
                        if (ts > 0 ) {
                            basicDuration += System.currentTimeMillis() - ts;
                        }


                        // check license validity
                        if (LicenseUtils.isPurchaseRequired(a) == false) {

                            // without it the clock stops at 5 min
                            if (ts > 0 && basicDuration > (5 * (60 * 1000))) {
                                return;
                            }
                        }

                        // A record deleted since the popup opened has nothing to start or pause.
                        if (rsvVal == null)
                            return;

                        // Pausing adds the time since the start to the stored duration and zeroes
                        // the start, e.g. 60,000 ms stored and a start 10 s ago store 70,000 ms.
                        if (timer.isRunning()) {

                            try {
                                timer.setRunning(false);
                            }
                            catch (Exception ex) {

                            }

                            // Clearing first makes the update write only the two clock columns.
                            rsvVal.clear();

                            rsvVal.put(a.getString(R.string.tc_rsv_rtc_start_ts), 0);
                            long durationMs = duration + (System.currentTimeMillis() - ts);
                            rsvVal.put(a.getString(R.string.tc_rsv_rtc_duration_ms), durationMs);
                        } else {
                            // Starting keeps the stored duration and writes the current time as
                            // the start, so the next pause adds only the new stretch; the other
                            // columns read from the record are written back as read.
                            rsvVal.put(a.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis());

                            try {
                                timer.setRunning(true);
                            }
                            catch (Exception ex) {

                            }
                            try {
                                // A thread can be started only once: the isAlive check skips a
                                // live loop, and the catch absorbs the exception from restarting
                                // one that has ended.
                                if (!timer.isAlive())
                                    timer.start();
                            }
                            catch (Exception ex) {

                            }
                        }

                        // Both branches save before redrawing, so the redraw and TimerLoop's next
                        // read agree.
                        AppointmentDao.updateById(recordId, rsvVal, a, database);

                        updatePlayButton(dialogView, timer.isRunning());

                        updateTimer(dialogView, rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_start_ts)),
                                rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_duration_ms)));
                    }
                }
        );

        this.dialogView.findViewById(R.id.reset_btn).setOnClickListener(new ResetClickListener(this, a, recordId, database));


        ((TextView) dialogView.findViewById(R.id.time_tv)).setText("0:00:00 s");



        // Dismissing sets the stop flag, so TimerLoop exits on its next pass, within about a
        // second.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                try {
                    if (timer != null)
                        timer.stopRequested = true;
                } catch (Exception ex) {

                }
                // The Handler is bound to the looper of the thread running onDismiss; the message
                // carries no data, only the fact of dismissal.
                Handler h = new Handler(callback);
                Message msg = new Message();

                h.sendMessage(msg);
            }
        });


        // Reopening a counting record resumes the ticking at once; a stopped record leaves the
        // thread unstarted.
        if (rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {

            try {
                timer.setRunning(true);
            }
            catch (Exception ex) {

            }

            try {
                if (!timer.isAlive())
                    timer.start();
            }
            catch (Exception ex) {

            }
        }

        // The first draw happens here, before any tick, and replaces the placeholder text set
        // above.
        updatePlayButton(dialogView, timer.isRunning());
        updateTimer(dialogView, rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_start_ts)),
                rsvVal.getAsLong(a.getString(R.string.tc_rsv_rtc_duration_ms)));

        // Shown last, after the views are wired and drawn, with the activity's theme.
        actionPopupHelper.show(a, anchor, ThemeUtils.getThemeId(a));

    }

    // refreshes the clock once a second while the popup is shown
    class TimerLoop implements Runnable {

        final TimerDialog dialog;
        final long recordId;
        final Activity a;
        final ReservationDbHelper database;
        final android.os.Handler timerHandler;

        TimerLoop(TimerDialog dialog, long recordId, Activity a, ReservationDbHelper database, final android.os.Handler timerHandler) {

            this.dialog = dialog;
            this.recordId = recordId;
            this.a = a;
            this.database = database;
            this.timerHandler = timerHandler;
        }

        /**
         * Carries a snapshot read on the worker thread; run redraws on the thread of timerHandler.
         */
        class TimerUpdate implements Runnable {

            final TimerLoop loop;
            final ContentValues rsvVal;

            TimerUpdate(TimerLoop loop, ContentValues rsvVal) {
                this.loop = loop;
                this.rsvVal = rsvVal;
            }

            @Override
            public void run() {

                loop.dialog.updateTimer(dialog.dialogView,
                        rsvVal.getAsLong(loop.a.getString(R.string.tc_rsv_rtc_start_ts)),
                        rsvVal.getAsLong(loop.a.getString(R.string.tc_rsv_rtc_duration_ms)));
            }
        }

        @Override
        public void run() {

            while (true) {
                    // The loop ends once the dismiss listener sets the stop flag.
                    if (timer == null || timer.stopRequested)
                        break;
                // It also ends when the popup view is no longer visible.
                if (dialog.popup == null || dialog.dialogView.getVisibility() != View.VISIBLE)
                    break;

                // While paused nothing is read or posted, but the thread keeps polling once a
                // second, so pressing play resumes it without a new thread.
                if (dialog.timer.isRunning()) {
                    ContentValues rsvVal = AppointmentDao.getAppointmentValues(recordId, a, database);
                    // A missing record posts no update; the loop still sleeps below.
                    if (rsvVal != null && rsvVal.size() != 0)
                        timerHandler.post(new TimerUpdate(this, rsvVal));
                }

                try {
                    // The pause between passes is about one second, and an interrupt only shortens
                    // it.
                    Thread.sleep(1000);
                } catch (Exception ex) {

                }
            }
        }
    }
}
