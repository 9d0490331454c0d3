/*
 * Settings screen offering two ways to share a prepared text: an SMS with the text as its body, or
 * an email draft with a fixed subject. Each row starts an external app through an implicit intent.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.util.FlurryUtils;

public class SettingsShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_share);
        
        ((RoyalApplication) getApplication()).getTracker(
        		RoyalApplication.TrackerName.APP_TRACKER);
        
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtils.stop(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry and Google Analytics sessions start here and stop in onStop, so they cover only
        // the span when the screen is visible.
        FlurryUtils.start(this);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Zero animation ids remove the exit transition when this screen is left.
        overridePendingTransition(0, 0);
        AppEventsLogger.deactivateApp(this);
    }

    private void initView() {
        View shareSmsView = findViewById(R.id.settings_share_sms_view);
        shareSmsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String text = getString(R.string.settings_share_text_template);
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // An "sms:" URI with no number opens the messaging app with no recipient, and the
                // "sms_body" extra pre-fills the message.
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", text);
                // With no SMS app, as on a tablet, the tap does nothing.
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        View shareEmailView = findViewById(R.id.settings_share_email_view);
        shareEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String text = getString(R.string.settings_share_text_template);
                String subject = "Royal Race";
                // ACTION_SENDTO with an empty mailto address limits the choice to email apps and
                // leaves the recipient for the user to fill in.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // As with SMS, if no email app is installed the exception is swallowed and the tap
                // does nothing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }
    
}
