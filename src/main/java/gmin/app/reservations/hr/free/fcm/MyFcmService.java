/*
 * Receives Firebase Cloud Messaging messages and turns their notification part into a local
 * notification whose text is chosen from language-tagged groups. handleIntent rebuilds a
 * RemoteMessage from the intent extras and hands it to onMessageReceived. On Android O and later,
 * onMessageReceived first clears the message's channel and all shown notifications, then passes
 * the title and body to showLocalizedNotification. That method reads an options tag and a title
 * text from the title's <...> groups, checks the required companion packages and license, takes
 * the body text from the content's groups, and shows the result through NotificationHelper.
 */
package gmin.app.reservations.hr.free.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gmin.app.reservations.hr.free.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.backup.LicenseUtils;
import app.backup.NotificationHelper;

import app.reminder.SmsReminderSender;

public class MyFcmService extends FirebaseMessagingService{
        private final String logTag = "XXX_SrvcFCM";

        /**
         * Resolves an explicit intent for the call-log companion service named by two string
         * resources; if the package manager returns no matching service, the service counts as not
         * installed.
         */
        private boolean isCallLogServiceInstalled(Context ctx){
            boolean result=true;

            Intent intent=new Intent();
            intent.setClassName(ctx.getString(R.string.libcalllog_pkg), ctx.getString(R.string.libcalllog_clist_srvc));

            PackageManager packageManager = ctx.getPackageManager();
            List<ResolveInfo> services = packageManager.queryIntentServices(intent,0);

            if(services.size()<=0) result=false;

            return result;
        }

        /**
         * Returns true unconditionally, so the check in onMessageReceived never stops a
         * notification.
         */
        private boolean isNotificationEnabled(){
            return true;
        }

        @Override
        public void handleIntent(Intent intent){
            try {
                if (intent.getExtras() != null) {
                    RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                    for (String key : intent.getExtras().keySet()) {
                        builder.addData(key, intent.getExtras().get(key).toString());
                    }
                    onMessageReceived(builder.build());
                } else {
                    super.handleIntent(intent);
                }
            }
            catch(Exception ex){
                super.handleIntent(intent);
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public void onRebind(Intent intent) {
            super.onRebind(intent);
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            // A data-only message has no notification part, so there is nothing to show.
            if (remoteMessage.getNotification() == null) return;
            String channelId = remoteMessage.getNotification().getChannelId();

            // On API 26 and later, the channel named by the message is deleted and every
            // notification of this app is cancelled before the new one is built.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel(channelId);
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            }

            if(!isNotificationEnabled()) return;

            if (remoteMessage.getNotification() != null) {
                // Check if message contains a notification payload.
                showLocalizedNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            }

        }



    public void showLocalizedNotification(String title,String content){
        String lang=Locale.getDefault().getLanguage();
        // Language codes other than the eight listed collapse to EN, so the prefix searched below
        // is always one of nine; for example, "de" gives DE and "nl" gives EN.
        if(!lang.toUpperCase().equals("ES") && !lang.toUpperCase().equals("DE") && !lang.toUpperCase().equals("FR") && !lang.toUpperCase().equals("IT") && !lang.toUpperCase().equals("PT") && !lang.toUpperCase().equals("PL") && !lang.toUpperCase().equals("RU") && !lang.toUpperCase().equals("JA")) lang="EN";
        String displayTitle=null;
        String displayContent=null;

        // Any <...> group is scanned.
        String tagPattern="<(.*?)>";
        // This flag stays true unless an NTO option is present, and in that state nothing is
        // shown. A TH tag with NTO is therefore required.
        boolean ntoOptionMissing=true;
        boolean needCallLogService=false;
        boolean needSmsService=false;
        boolean needPro=false;



        {
            Pattern pattern = Pattern.compile(tagPattern,  Pattern.DOTALL);
            Matcher matcher = pattern.matcher(title);


            // Tags are read left to right, and the loop stops at the first DF or language tag with
            // text after its colon, so a TH tag placed after it is never read. Example in a German
            // locale: the title "<TH:NTO:CL><DF:Hi><DE:Hallo>" clears ntoOptionMissing, sets
            // needCallLogService and shows "Hi", because DF comes before DE. A tag without a colon
            // yields its whole text, since indexOf returns -1 and the substring starts at 0.
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    if (matcher.group(1).toUpperCase().startsWith("TH:")) {
                        if(matcher.group(1).length()>matcher.group(1).indexOf(":")+1){
                            // Options follow "TH:", are separated by colons and are compared
                            // case-insensitively; unknown options are ignored.
                            String optionsRaw=matcher.group(1).substring(matcher.group(1).indexOf(":")+1);
                            String[] options=optionsRaw.split(":");
                            for(String count:options){
                                if(count.toUpperCase().equals("NTO")) ntoOptionMissing=false;
                                if(count.toUpperCase().equals("CL")) needCallLogService=true;
                                if(count.toUpperCase().equals("SL")) needSmsService=true;
                                if(count.toUpperCase().equals("WC")) needPro=true;
                            }
                        }
                    } else if (matcher.group(1).toUpperCase().startsWith("DF") || matcher.group(1).toUpperCase().startsWith(lang.toUpperCase())) {
                        if(matcher.group(1).length()>matcher.group(1).indexOf(":")+1) {
                            displayTitle=matcher.group(1).substring(matcher.group(1).indexOf(":")+1);
                            break;
                        }
                    }
                }
            }
        }

        // Each gate drops the message silently: a missing NTO option, CL without the call-log
        // service, SL without the SMS library, WC while LicenseUtils.isWebcalActive is false, or
        // no title text found.
        if(ntoOptionMissing) return;
        if(!isCallLogServiceInstalled(getApplicationContext()) && needCallLogService) return;
        SmsReminderSender smsReminderSender=new SmsReminderSender();
        if(!smsReminderSender.isSmsLibInstalled(getApplicationContext()) && needSmsService) return;
        if(!LicenseUtils.isWebcalActive(getApplicationContext()) && needPro) return;
        if(displayTitle==null) return;


        {
            Pattern pattern = Pattern.compile(tagPattern, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(content);

            // The body is scanned the same way but only for DF or language tags, so TH tags in it
            // have no effect.
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    if (matcher.group(1).toUpperCase().startsWith("DF") || matcher.group(1).toUpperCase().startsWith(lang.toUpperCase())) {
                        if(matcher.group(1).length()>matcher.group(1).indexOf(":")+1) {
                            displayContent=matcher.group(1).substring(matcher.group(1).indexOf(":")+1);
                            break;
                        }
                    }
                }
            }

        }

        if(displayContent==null) return;


        // Both texts come from tags, so the raw title and body strings are never shown unchanged.
        NotificationHelper.showFcmNotification(getApplicationContext(),displayTitle,displayContent,R.drawable.ic_stbar_fcm,3);
    }


}
