/*
 * Shows a popup with a slider over the music stream's volume steps. It applies each new position
 * at once through ReminderNotifier for the given target, and on dismiss it reports the final value
 * to a Handler.Callback. Its state sits in static fields shared with the static seek listener, so
 * a second show replaces the first dialog's state, and dismissing clears the object references.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import gmin.app.reservations.hr.free.R;

import app.popup.ActionPopupHelper;

import app.reminder.ReminderNotifier;

public class VolumeDialog {
	/**
	 * One listener instance serves every dialog and reads the static fields set by show.
	 */
	static VolumeSeekListener seekListener=new VolumeSeekListener();
	static Activity activity;
	static ReservationDbHelper database;
	static int volume;
	static ReminderNotifier volumeController;
	private static ActionPopupHelper dialog;
	static String target;
	/** Sends the selected volume to the callback; invoked when the dialog is dismissed.
	 */
	public static boolean notifyVolume(Handler.Callback callback){
		Handler handler=new Handler(callback);
		Message msg=new Message();
		msg.arg1=volume;
		handler.sendMessage(msg);
		
		return true;
	}
	private static View view;
	public static void show(Activity caller, View parentView, ReservationDbHelper db, int vol, String targ, final Handler.Callback callback){
    	activity=caller;
    	database=db;
    	volume=vol;
    	target=targ;
    	volumeController=new ReminderNotifier(activity);
    	
    	dialog=new ActionPopupHelper();
		dialog.init(activity, R.layout.audio_cfg_dlg);
		view=dialog.getContentView();
    	final PopupWindow popup = dialog.getPopupWindow();
    	AudioManager audioManager = ((AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
    	SeekBar sb=view.findViewById(R.id.vol_sb);
        sb.setMax( audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) );
		sb.setProgress(vol);
		sb.setOnSeekBarChangeListener(seekListener);
		// The title shows the share of the maximum using integer division: vol 5 with max 15 gives
		// 500/15 = 33 %.
		dialog.setTitle(activity.getString(R.string.text_audioVolume)+"   "+vol*100/sb.getMax()+" %");
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				notifyVolume(callback);
				// Clears the references so the activity can be collected; volume and target keep
				// their values.
				activity = null; database = null; volumeController = null; dialog = null; view = null;
			}
		});
		dialog.show(caller, parentView, ThemeUtils.getThemeId(caller));
		
	}
	static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The level is applied on every change, not only when the drag ends, so it takes
			// effect at once.
			volume=progress;
			volumeController.applyVolume(volume, target);
			dialog.setTitle(activity.getString(R.string.text_audioVolume)+"   "+volume*100/seekBar.getMax()+" %");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	};
}
