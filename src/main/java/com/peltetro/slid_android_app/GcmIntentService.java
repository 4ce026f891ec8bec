package com.peltetro.slid_android_app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;

/**
 * IntentService handles each push intent on a worker thread, one at a time.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final String TAG = "SLID GCM";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras skip all processing, but the wake lock below is still released.
        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            //Recibe los datos del mensaje
            UserDataSource user = new UserDataSource(getApplicationContext());
            String logged_user = user.getUserAccount().getUserId();
            String recipient_id = extras.getString("i_recipient");

            // A push is shown only when its i_recipient equals the logged-in user id; a null on
            // either side drops it.
            if (recipient_id != null && logged_user != null && logged_user.equals(recipient_id)) {

                    // Solo se procesan los mensajes regulares de GCM
                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        //Avisa por broadcast local que llego una notificacion
                        Intent myintent = new Intent("new_push_notification");
                        // The local broadcast is sent before the notification is posted.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(myintent);
                        sendNotification(extras.getString("message"));

                    }
            }

        }



        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        //Abre el activity Main
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FROM_PUSH", "yes");
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("SLID Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true) //Hace que se borre la notificación despues de abrirla
                        .setDefaults(Notification.DEFAULT_ALL) //Usa el sonido, la vibracion y el LED por defecto
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // The fixed NOTIFICATION_ID means each new push replaces the previous notification rather
        // than adding another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
