/*
 * Collects a phone number, asks the server to send a one-time code to it, and moves on to
 * OTPActivity when a code comes back. The click handler checks the country picker, the text field
 * and connectivity, shows a blocking progress dialog and calls ServerRequests.sendOtpAPI, passing
 * this activity. Replies arrive in responseListener, which either shows an error bar or starts the
 * next screen. The dialog field is shared by the click handler, responseListener and onPause. A
 * non-empty stored number in the default preferences sends the user straight to HomeActivity.
 */
package gov.pp.fio.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.ImageView;

import com.rilixtech.CountryCodePicker;

import gov.pp.fio.R;
import gov.pp.fio.server_utils.ResponseListener;
import gov.pp.fio.server_utils.ServerRequests;
import gov.pp.fio.utils.NetworkUtil;

import org.aviran.cookiebar2.CookieBar;

import java.security.SecureRandom;

/**
 * The server helper reports back through responseListener on this same instance; only the payload
 * argument is examined, never the response type.
 */
public class PhoneNumberActivity extends AppCompatActivity implements ResponseListener{

    CountryCodePicker ccp;
    ImageView nextButton;
    /**
     * Created anew on each valid submission and null until the first one, which is why every
     * dismissal checks it for null first.
     */
    ProgressDialog dialog;
    AppCompatEditText phoneNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonenumber);
        ccp = findViewById(R.id.ccp);
        // A non-empty value under this key means a number is already stored, so the user goes on
        // to HomeActivity; an absent key yields the empty default and keeps this screen.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PhoneNumberActivity.this);
        String mobileNumber = preferences.getString("0000000000","");
        if(!mobileNumber.equals("")){
            startActivity(new Intent(this,HomeActivity.class));
            finish();
        }
        phoneNumber = findViewById(R.id.phoneNumber);
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Covers a layout without the picker view, where findViewById leaves ccp null
                    // and no full number can be built.
                    if (ccp == null){
                        CookieBar.build(PhoneNumberActivity.this)
                                .setTitle(getString(R.string.failed))
                                .setIcon(R.mipmap.ic_launcher)
                                .setBackgroundColor(R.color.colorPrimary)
                                .setIconAnimation(R.animator.icon_spin)
                                .setMessage(getString(R.string.select_country_code_error))
                                .setDuration(3000)
                                .show();
                    }else{
                        // An empty field puts an inline error on the input instead of sending;
                        // text made only of spaces counts as non-empty and is sent.
                        if(!phoneNumber.getText().toString().equals("")){
                            if(NetworkUtil.isNetworkAvailable(PhoneNumberActivity.this)){
                                dialog = new ProgressDialog(PhoneNumberActivity.this);
                                // Not cancelable, so it stays on screen until responseListener or
                                // onPause dismisses it.
                                dialog.setCancelable(false);
                                dialog.setMessage("Sending ..");
                                dialog.show();
                                String otp = generateOTP();
                                // The number sent is the country code digits joined directly to
                                // the typed text, with no plus sign or separator: code 971 and
                                // 501234567 give 971501234567.
                                ServerRequests.sendOtpAPI(PhoneNumberActivity.this,ccp.getSelectedCountryCode()+phoneNumber.getText().toString(),PhoneNumberActivity.this,otp);
                            }
                            else{
                                CookieBar.build(PhoneNumberActivity.this)
                                        .setTitle(getString(R.string.failed))
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setBackgroundColor(R.color.colorPrimary)
                                        .setIconAnimation(R.animator.icon_spin)
                                        .setMessage(getString(R.string.check_internet))
                                        .setDuration(3000)
                                        .show();
                            }
                        }else{
                            phoneNumber.setError(getResources().getString(R.string.enter_mobile));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Starting point for notification ids before Android O; it is static, so the running count is
     * shared by every instance of this activity.
     */
    public static int MESSAGE_NOTIFICATION_ID = 435345;

    @Override
    public void responseListener(String responseType, Object response) {
        // The payload is compared against three sentinel strings, each of which dismisses the
        // dialog and shows an error bar; any other value is treated as the code. The payload must
        // not be null, since equals is called on it.
        if (response.equals("ERROR")) {
            if(dialog != null){
                dialog.dismiss();
            }

            CookieBar.build(PhoneNumberActivity.this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setIconAnimation(R.animator.icon_spin)
                    .setMessage(getString(R.string.server_request_failed))
                    .setDuration(3000)
                    .show();
        } else if (response.equals("wrong")){
            if(dialog != null){
                dialog.dismiss();
            }
            // This error bar sets no background colour, unlike the other two branches.
            CookieBar.build(PhoneNumberActivity.this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setIconAnimation(R.animator.icon_spin)
                    .setMessage(getString(R.string.wrong))
                    .setDuration(3000)
                    .show();
        }
        else if (response.equals("failed")){
            if(dialog != null){
                dialog.dismiss();
            }
            CookieBar.build(PhoneNumberActivity.this)
                    .setTitle(getString(R.string.failed))
                    .setIcon(R.mipmap.ic_launcher)
                    .setBackgroundColor(R.color.colorPrimary)
                    .setIconAnimation(R.animator.icon_spin)
                    .setMessage("Phone number is blank")
                    .setDuration(3000)
                    .show();
        } else {
            // Any payload other than the three sentinels becomes the code through toString and is
            // handed to OTPActivity as the "otp" extra.
            final String otp = response.toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The three-second pause runs on a new thread, so responseListener returns
                        // at once; the dialog stays up until onPause dismisses it as OTPActivity
                        // covers this screen.
                        Thread.sleep(3000);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(PhoneNumberActivity.this, OTPActivity.class);
                    // This copy carries a leading plus, e.g. +971501234567, while the number sent
                    // to the server had none.
                    intent.putExtra("number", ccp.getSelectedCountryCodeWithPlus()+phoneNumber.getText().toString());
                    intent.putExtra("otp", otp);
                    startActivity(intent);
                }
            }).start();
        }
    }

    /**
     * Posts msg, prefixed by the otp_helper_string text, as a notification that opens
     * SplashScreenActivity when tapped. On Android O and later it registers a high-importance
     * channel whose id is the app name and always posts with id 1, so each new notification
     * replaces the last. On older versions it plays the default notification sound and raises
     * MESSAGE_NOTIFICATION_ID first, so each call adds a separate entry.
     */
    private void createNotification(String msg) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = this.getString(R.string.app_name);


            // Registering an id that already exists only updates its name and description, so this
            // step can run on every call.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Product", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("Notifications regarding our products");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            mNotificationManager.createNotificationChannel(notificationChannel);
            Intent i = new Intent(getApplicationContext(), SplashScreenActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The "id_product" passed here is overridden by setChannelId below, so the
            // notification goes to the channel registered above.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                    "id_product")
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setBadgeIconType(R.mipmap.ic_launcher_round)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.otp_helper_string)+ " " +msg))
                    .setChannelId(channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setNumber(1)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentText(msg)
                    .setWhen(System.currentTimeMillis())
                    .build();

            mNotificationManager.notify(1, notification);
        } else {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PhoneNumberActivity.this)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle(getString(R.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(PhoneNumberActivity.this.getResources(), R.mipmap.ic_launcher))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.otp_helper_string) + " " + msg))
                    .setTicker(getString(R.string.app_name))
                    .setSound(alarmSound)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentText(msg);
            // Unlike the Android O branch, this notification stays in the shade after it is
            // tapped.
            mBuilder.setAutoCancel(false);
            mBuilder.setContentIntent(PendingIntent.getActivity(PhoneNumberActivity.this, 0, new Intent(PhoneNumberActivity.this, SplashScreenActivity.class), 0));
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Raised before notify, so each call gets a new id: 435346 on the first call, then
            // 435347.
            MESSAGE_NOTIFICATION_ID++;
            mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Runs whenever the screen leaves the foreground, including when OTPActivity opens, so the
        // dialog is not left attached to a hidden activity.
        if(dialog != null){
            dialog.dismiss();
        }
    }

    // Four-digit code in the range 1000-9999
    private static String generateOTP() {
        // nextInt(9000) yields 0 to 8999, and adding 1000 keeps every result at exactly four
        // digits: 0 gives "1000", 8999 gives "9999". A new SecureRandom is created on each call.
        return String.valueOf(new SecureRandom().nextInt(9000) + 1000);
    }
}
