/*
 * Shows a popup of search options at the bottom of a dimmed activity and reports each choice to a
 * Handler.Callback. When hasOptions is true, three checkboxes are loaded from the app's shared
 * preferences, and each change is saved at once and then reported. The delete and save buttons
 * report their own view id. Every report also closes the popup.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

public class SearchOptionsDialog{
	 	
	/**
	 * Posts resId as msg.arg1 through a Handler on the calling thread's Looper, so the callback
	 * runs after this click handler returns, when the popup is already dismissed.
	 */
	private void sendAndDismiss(int resId, final PopupWindow dialog,Handler.Callback cb){
		Handler handler=new Handler(cb);
		Message msg=new Message();
		msg.arg1=resId;
		handler.sendMessage(msg);
		dialog.dismiss();
	}
	
	public void show(final Activity activity, final Handler.Callback callback, Calendar fromDate, Calendar toDate, boolean hasOptions ){
		final View fakeView=LayoutInflater.from(activity).inflate(R.layout.search_options_dialog, null,false);
		// The last argument makes the popup focusable, so it takes input focus from the activity.
		final PopupWindow dialog=new PopupWindow(fakeView, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		if (!hasOptions){
			fakeView.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.GONE);
		} else {
			fakeView.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);
			// Each option is checked when no preference has been saved yet. The states are set
			// before the listeners are attached, so loading them sends no message.
			SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			((CheckBox)fakeView.findViewById(R.id.opt_title_cb)).setChecked( prefs.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true) );
			((CheckBox)fakeView.findViewById(R.id.opt_descr_cb)).setChecked( prefs.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true) );
			((CheckBox)fakeView.findViewById(R.id.opt_highlight_cb)).setChecked( prefs.getBoolean(activity.getString(R.string.appShPref_highlightText), true) );
			
			((CheckBox)fakeView.findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton cbox, boolean checked) {
					// commit() writes synchronously, so the preference is stored before the
					// callback is told.
					SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean(activity.getString(R.string.appShPref_searchInTitle), checked);
					editor.commit();
					sendAndDismiss(R.id.opt_title_cb, dialog, callback);
				}
			});
			((CheckBox)fakeView.findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton cbox, boolean checked) {
					SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean(activity.getString(R.string.appShPref_searchInDescr), checked);
					editor.commit();
					sendAndDismiss(R.id.opt_title_cb, dialog, callback);
					
				}
			});
			((CheckBox)fakeView.findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton cbox, boolean checked) {
					SharedPreferences prefs=activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean(activity.getString(R.string.appShPref_highlightText), checked);
					editor.commit();
					sendAndDismiss(R.id.opt_title_cb, dialog, callback);
					
				}
			});
		}
		
		// resId is captured per iteration, so each button reports its own id.
		int buttonIds[]=new int[]{R.id.srch_opt_del,R.id.srch_opt_save 
				};
		for (final int resId: buttonIds){
			fakeView.findViewById(resId).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendAndDismiss(resId, dialog, callback);
				}
			});
		}
		
		dialog.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
		// The popup is placed at the screen's bottom with no offset, using menu_btn only to reach
		// the activity's window. That view must exist in the activity's layout.
		dialog.showAtLocation((View) activity.findViewById(R.id.menu_btn), Gravity.BOTTOM, 0, 0);
		
		// dim the window behind the popup
	    View container = (View) dialog.getContentView().getParent();
	    // The parent of the content view is the popup's window root, which has window layout
	    // params only after showAtLocation, so this step must follow it. A dimAmount of 0.4
	    // darkens the activity by 40 percent.
	    if (container != null) {
	    	WindowManager wm = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
	    	WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
	    	p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    	p.dimAmount = 0.4f;
	    	wm.updateViewLayout(container, p); 
	    }
	}
}
