/*
 * Foreground service that waits for network connectivity so pending web calendar updates can be
 * queued. onStartCommand posts each intent action as a string message to a background
 * HandlerThread. There, ServiceHandler registers a default network callback on a start action, or
 * tears everything down on a stop action. When a network becomes available, the callback calls
 * ReminderScheduler.scheduleCheck, unregisters itself and stops the service, whose onDestroy runs
 * shutdown(). The ongoing notification offers a cancel button whose pending intent broadcasts the
 * stop action string to NotyficationReceiver.
 */
package gmin.app.reservations.hr.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import util.NotificationChannelHelper;
import app.reminder.ReminderScheduler;
import power.BatteryOptimiser;

public class ConnMonitorSrvc extends Service
    {
    @Override
    public IBinder onBind(Intent intent)
        {
        return null;
        }

    private final String TAG = "XXX_ConnMonSrvc";
    /**
     * Shared id for notify() and startForeground(), so each start replaces the same status bar
     * entry; Android rejects id 0 for startForeground.
     */
    private final int SRVC_ID = 1;

    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    /**
     * Null until the first start action registers it, and a non-null value keeps later start
     * actions from registering a second callback. shutdown() reads it to unregister.
     */
    ConnectivityManager.NetworkCallback networkCallback = null;


    @Override
    public void onCreate()
        {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  The thread runs at a
        // reduced priority so its work does not disrupt the UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",5);
        // The looper exists only after start(), so getLooper() must follow it. ServiceHandler then
        // handles messages one at a time, in arrival order, on that thread.
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        }


    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
        {
        // A null intent, or one without an action, posts nothing and shows no notification.
        if (intent != null && intent.getAction() != null)
            {
            // The notification is posted and foreground is entered before the action is queued, so
            // even a stop action first shows it; shutdown() then removes it.
            showUpdateNotification(getApplicationContext());

            Message msg = serviceHandler.obtainMessage();
            // Each message carries its own action, so a newer intent does not change the action of
            // a message not yet handled.
            msg.obj = intent.getAction();
            serviceHandler.sendMessage(msg);
            }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so monitoring ends until another start intent arrives.
        return START_NOT_STICKY;
        }

    @Override
    public void onDestroy()
        {
        shutdown();
        }



    private void showUpdateNotification(Context context)
    {
    String channelId = getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);

    // Notification channels exist from API 26; below that no channel is created and the builder's
    // channel id is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        NotificationChannel channel = new NotificationChannel
               (
               channelId,
               getString(R.string.text_NCname_WebCalendarUpdate_stbar),
               NotificationManager.IMPORTANCE_LOW
               );

        channel.setShowBadge(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                NotificationChannelHelper.applyFlag(channel, false);
                }
        channel.setSound(null,new AudioAttributes.Builder()
                                      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                      .build());

        NotificationManagerCompat.from(context).createNotificationChannel(channel);
        }

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);


    Intent stopIntent = new Intent(context,NotyficationReceiver.class);
    stopIntent.setAction("ConnMonitorSrvc:stop");

    // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
    // receiver and code, so only the latest one fires. The same PendingIntent serves both the
    // cancel button and a tap on the notification.
    PendingIntent pendingIntentStop = PendingIntent.getBroadcast
        (
        context.getApplicationContext(),
        1,
        stopIntent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

    NotificationCompat.Builder notificationBuilder =
    new NotificationCompat.Builder(context,channelId)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.app_ico))
        .setSmallIcon(R.drawable.stbar_webcalerr_blink)
        .addAction
            (
            new NotificationCompat.Action
                (
                R.drawable.ic_delete,
                getString(R.string.text_cancel),
                pendingIntentStop
                )
            )
        .setContentTitle(context.getString(R.string.text_WebCalNotUpToDate))
        .setContentIntent(pendingIntentStop)
        .setSound(null,AudioManager.STREAM_NOTIFICATION);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        notificationBuilder.setChannelId(channelId);

    Notification notification = notificationBuilder.build();
    // Posting first and then calling startForeground() with the same id makes this one
    // notification the foreground notification instead of adding a second one.
    notificationManager.notify(SRVC_ID,notification);

    try
        {
        // If startForeground() throws, the stack trace is printed and the service keeps running as
        // a plain started service, with the notification already posted.
        startForeground(SRVC_ID,notification);
        }
    catch (Exception ex)
        {
        ex.printStackTrace();
        }
    }


    /**
     * Reached from onDestroy() and from the stop action. It leaves the foreground, cancels the
     * notification, frees the wake lock, drops the network callback and quits the looper thread.
     */
    private void shutdown()
        {
        stopForeground(true);

        try
            {NotificationManagerCompat.from(getApplicationContext()).deleteNotificationChannel(getString(R.string.text_NC_ID_BgProcessing));}
        catch (Exception e)
            {}

        releaseWakeLock(getApplicationContext());

        // A stopped monitor no longer waits for the network; the callback may be gone already.
        try
            {((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);}
        catch (Exception e)
            {}

        // Quitting the looper drops messages still queued on the handler thread, so a start action
        // posted after a stop is not handled by this instance.
        if (serviceLooper != null) serviceLooper.quit();
        // stopSelf() leads to onDestroy(), which runs shutdown() again. The cleared wake lock
        // field and the try blocks let that second pass go through without failing.
        stopSelf();
        }

    /**
     * Only released in releaseWakeLock(); a null or unheld lock makes that method do nothing.
     */
    private PowerManager.WakeLock wakeLock = null;

    public void releaseWakeLock(Context context)
        {
        if (wakeLock != null && wakeLock.isHeld())
            {
            BatteryOptimiser optimiser = new BatteryOptimiser();

            optimiser.release(context,wakeLock);

            wakeLock = null;
            }
        }


    private final class ServiceHandler extends Handler
        {
        public ServiceHandler(Looper looper)
            {
            super(looper);
            }

        @Override
        public void handleMessage(Message msg)
            {
            String action = (String)msg.obj;
            if (action.equals("ConnMonitorSrvc:start"))
                {

                if (networkCallback == null)
                    {

                    networkCallback = new ConnectivityManager.NetworkCallback()
                        {
                        @Override
                        public void onAvailable(Network network)
                            {
                            super.onAvailable(network);

                            // Network is back: queue the pending web calendar updates, then stop monitoring
                            ReminderScheduler.scheduleCheck(getApplicationContext());

                            ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                             .unregisterNetworkCallback(networkCallback);

                            // stopSelf() ends the service through onDestroy(), so shutdown() still
                            // runs its cleanup; the second unregister there lands in its catch
                            // block.
                            stopSelf();
                            }

                        @Override
                        public void onLost(Network network)
                            {
                            super.onLost(network);
                            }

                        @Override
                        public void onUnavailable()
                            {
                            super.onUnavailable();
                            }
                        };

                    ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .registerDefaultNetworkCallback(networkCallback);
                    }
                }
            else if (action.equals("ConnMonitorSrvc:stop"))
                {
                // A stop action tears down this instance from its own handler thread; quitting the
                // looper there ends the thread once this message returns.
                shutdown();
                }
            }
        }
    }
