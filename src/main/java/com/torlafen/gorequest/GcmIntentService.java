package com.torlafen.gorequest;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM pushes passed on by GcmBroadcastReceiver. Only regular messages become
 * notifications.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
 
    private NotificationManager mNotificationManager;
 
    public GcmIntentService() {
        super("GcmIntentService");
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
 
        if ((!extras.isEmpty())) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages
             * are handled, anything else is ignored.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Received error
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                GORequestApp ad = (GORequestApp) getApplication();
                ad.getSiteForLocation();
                ad.GOLog("Received push notification:" + extras.toString());
                // Payload keys read: message, site, requestNum, tag, status and url. Any of them
                // may be null.
                sendNotification(ad.getAppName(), 
                                 extras.getString("message"),
                                 extras.getString("site"),
                                 extras.getString("requestNum"),
                                 extras.getString("tag"), 
                				 extras.getString("status"),
                				 extras.getString("url"));
            }
        }
        // Release the wake lock held by the broadcast receiver
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        
    }
 
    // Put the message into a notification and post it.
    private void sendNotification(String title, String msg, String site, String requestNum, String tag, String newStatus, String url) {
        // Without message text or a site there is nothing to show or match, so the push is dropped
        // silently.
        if ((msg == null) || (site == null) ){
        	return;
        }
    	
        // A null tag becomes "" so that equals and the notification tag below never see null.
        if (tag == null) {
        	tag = "";
        }
        
		mNotificationManager = (NotificationManager)
        	this.getSystemService(Context.NOTIFICATION_SERVICE);
 
		Intent in;
		
		// "notify" pushes open ViewIssue on the pushed url with curId 0. They skip the local
		// lookup and status update.
		if (tag.equals("notify")) {
			// Special type of push, go to the notify request
			in = new Intent(this, ViewIssue.class);
			in.putExtra("curId", 0);
			in.putExtra("URL", url);
			in.putExtra("topic", "");
		} else {
		    	// Normal push notification.  See what the update is before bothering the user
		    ExistingIssues issues = new ExistingIssues(this);
		    String URL;
		    String topic;
		    long curId;
		    Cursor curIssue = issues.getRecord(site, requestNum);
		    // A known issue gets its new status recorded, which flags it if the status changed,
		    // and ViewIssue opens on it. An unknown issue opens the tracking list instead.
		    if (curIssue.moveToFirst()) {
		    	in = new Intent(this, ViewIssue.class);
		    	URL = issues.getURL(curIssue);
		    	topic = issues.getTopic(curIssue);
		    	curId = issues.getId(curIssue);
		    	curIssue.close();
		    	
		    	issues.updateStatus(site, requestNum, newStatus);
		    	
		    	in.putExtra("curId", curId);
		    	in.putExtra("URL", URL);
		    	in.putExtra("topic", topic);
		    } else {
		       curIssue.close();
		       in = new Intent(this, TrackIssues.class);
		    }
		}
		// The request code follows the notification's tag, so each notification keeps its own
		// pending intent; a later push with the same tag updates the extras of the one it replaces.
		PendingIntent contentIntent = PendingIntent.getActivity(this, tag.hashCode(), in, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setSound(alarmSound)
				.setContentTitle(title)
				.setTicker(msg)
				.setContentText(msg);
		
		mBuilder.setContentIntent(contentIntent);
		// The tag is the literal "requestNum" joined with tag, and the id is fixed. A new push
		// with the same tag therefore replaces the earlier notification instead of adding another.
		mNotificationManager.notify("requestNum"+tag,  NOTIFICATION_ID, mBuilder.build());
    }

}
