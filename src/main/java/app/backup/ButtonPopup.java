/*
 * Shows an action popup whose listed buttons each close it and report their view id to a
 * Handler.Callback.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import app.popup.ActionPopupHelper;

public class ButtonPopup{
	/**
	 * The message goes through a Handler on the calling thread's Looper, so the callback runs
	 * after the click handler returns. The method always returns true.
	 */
	public static boolean sendClick(View v, Handler.Callback callback){
		Handler handler=new Handler(callback);
		Message msg=new Message();
		msg.arg1=v.getId();
		handler.sendMessage(msg);
		
		return true;
	}
	public static void showPopup(final Activity activity, final Handler.Callback callback, int layout, int resIds[], String title, View parentView){
		final ActionPopupHelper apopup=new ActionPopupHelper();
    	apopup.init(activity, layout);
    	View contentView=apopup.getContentView();
    	
    	final PopupWindow dialog=apopup.getPopupWindow();
    	
    	apopup.setTitle(title);
    	// Each id in resIds must exist in the layout, or setting its listener throws.
    	for (int resId: resIds){
    		contentView.findViewById(resId).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					sendClick(v, callback);
				}
			});
    	}
    	
    	
    	apopup.show(activity, parentView, ThemeUtils.getThemeId(activity));
	}
}
