/*
 * Title-less dialog with SMS and email share actions, the same as the share settings screen, plus
 * a cancel row. Every row closes the dialog after acting, whether or not an app was found to
 * handle the share.
 */
package com.cyvalia.race;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

public class ShareDialog extends Dialog {
    public ShareDialog(Context context) {
        super(context);

        // The no-title feature has to be requested before setContentView(), or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog);
        
        findViewById(R.id.settings_share_sms_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String text = getContext().getString(R.string.settings_share_text_template);
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", text);
                try {
                	// With no SMS app installed the exception is ignored and the dialog still
                	// closes.
                	getContext().startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                }

                dismiss();
            }
        });

        findViewById(R.id.settings_share_email_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String text = getContext().getString(R.string.settings_share_text_template);
                String subject = "Royal Race";
                // An empty mailto address restricts handlers to email apps and leaves the
                // recipient blank.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                try {
                	getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }

                dismiss();
            }
        });

        findViewById(R.id.settings_share_cancel_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Only the first constructor inflates the layout and wires the rows; this one and the next
     * give a bare dialog.
     */
    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ShareDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

}
