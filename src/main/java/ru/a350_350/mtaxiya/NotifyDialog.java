/*
 * Shows one server notification passed in intent extras. Type 1 opens a non-cancelable AlertDialog
 * whose buttons run the chosen proc in MainActivity's WebView through JavaScript, with a countdown
 * on the positive button that dismisses the dialog when it ends. Other types pass the id and type
 * to the page's newNotify function and close at once. DialogTimeoutListener holds the countdown
 * and, on dismissal, stops it and the sound and finishes the activity it reads from the static
 * lastActivity. The countdown length comes from the static AUTO_DISMISS_MILLIS, so onCreate must
 * set it before the dialog is shown.
 */
package ru.a350_350.mtaxiya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NotifyDialog extends AppCompatActivity {

    /**
     * Set in onCreate and read in onShow; the static listener has no other link to its activity.
     */
    static AppCompatActivity lastActivity;

    /**
     * Shared by all instances; each type 1 dialog overwrites it before show.
     */
    private static int AUTO_DISMISS_MILLIS = 30000;

    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lastActivity = this;

        Intent intent = getIntent();

        DialogTimeoutListener listener = new DialogTimeoutListener();

        int nId = intent.getIntExtra("nId", 0);
        int nType = intent.getIntExtra("nType", 1);
        int nSound = intent.getIntExtra("nSound", 1);
        String nText = intent.getStringExtra("nText");
        String nTitle = intent.getStringExtra("nTitle");
        int nProc_id1 = intent.getIntExtra("nProc_id1", 0);
        int nProc_id2 = intent.getIntExtra("nProc_id2", 0);
        String nProc_name1 = intent.getStringExtra("nProc_name1");
        String nProc_name2 = intent.getStringExtra("nProc_name2");
        long nStartTime = intent.getLongExtra("nStartTime", 0);

        if (nType == 1) {
            // отображаем диалог

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(nTitle);
            builder.setMessage(nText);
            builder.setCancelable(false);

            // Timeout in seconds, 30 when the extra is absent.
            int nDefaultTimeout = intent.getIntExtra("nTimeout", 30);

            int nTimeOut = nDefaultTimeout * 1000;
            // When opened from a notification, the time since posting is subtracted with a 1 s
            // floor; e.g. 30 s posted 12 s ago leaves 18000 ms, and posted 40 s ago leaves 1000
            // ms.
            if (nStartTime > 0) {
                long minusTime = new Date().getTime() - nStartTime;
                nTimeOut = nTimeOut - (int)minusTime;
                if (nTimeOut <= 1000) {
                    nTimeOut = 1000;
                }
            }

            AUTO_DISMISS_MILLIS = nTimeOut;

            // The positive button is always present and runs proc 1; the countdown rewrites its
            // label.
            builder.setPositiveButton(nProc_name1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    execNotify(nId, nProc_id1);
                    finish();
                }
            });

            // A second button is added only when a second proc id is given.
            if (nProc_id2 > 0) {
                builder.setNegativeButton(nProc_name2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        execNotify(nId, nProc_id2);
                        finish();
                    }
                });
            }

            // If building or showing the dialog throws, the exception is swallowed, no sound
            // plays, and the activity stays open without a dialog.
            try {

                alertDialog = builder.create();
                alertDialog.setOnShowListener(listener);
                alertDialog.setOnDismissListener(listener);
                alertDialog.show();

                // The sound starts after show, and onDismiss stops it.
                SoundManager.playNotifySound(nSound);

            }
            catch (Exception ex)
            {
            }
        }
        else {
            // открываем страничку
            sendNotify(nId, nType);
            SoundManager.playNotifySound(nSound);
            finish();
        }
    }

    /**
     * Does nothing when the main WebView is not set.
     */
    private void sendNotify(int nId, int nType) {

        if (MainActivity.mWebView != null) {
            // E.g. nId 7 and nType 2 run javascript:newNotify(7, 2) in the page.
            MainActivity.mWebView.loadUrl("javascript:newNotify(" + nId + ", " + nType + ")");
        }
    }

    private void execNotify(int nId, int nProc) {

        try {
            // Calls execNotify(proc, id, 1) in the page; with no WebView the exception is
            // swallowed, and the click only closes the dialog.
            MainActivity.mWebView.loadUrl("javascript:execNotify(" + nProc + ", " + nId + ", 1)");
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing runs onDismiss, which stops the countdown and the sound.
        if (alertDialog != null) alertDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Static, so it holds no implicit reference to an activity; it keeps the activity captured at
     * show time in sActivity instead.
     */
    private static class DialogTimeoutListener implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

        private CountDownTimer mCountDownTimer;

        private AppCompatActivity sActivity;

        @Override
        public void onShow(final DialogInterface dialog) {
            sActivity = lastActivity;
            final Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            final CharSequence positiveButtonText = positiveButton.getText();
            // Counts down from AUTO_DISMISS_MILLIS with a tick every 100 ms.
            mCountDownTimer = new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {

                @Override public void onTick(long millisUntilFinished) {
                    // Over a minute the label shows minutes and seconds, e.g. 95000 ms gives
                    // "(1:35)"; otherwise it shows whole seconds plus one, e.g. 4300 ms gives
                    // "(5)".
                    if (millisUntilFinished > 60*1000) {
                        positiveButton.setText(String.format(
                                Locale.getDefault(), "%s (%d:%02d)",
                                positiveButtonText,
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60));
                    }
                    else {
                        positiveButton.setText(String.format(
                                Locale.getDefault(), "%s (%d)", positiveButtonText,
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    }
                }

                // Dismissing here runs onDismiss, which finishes the activity without running any
                // proc.
                @Override public void onFinish() {
                    if (dialog != null && ((AlertDialog) dialog).isShowing()) {
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal ends here, whether by button, countdown or onDestroy.
            mCountDownTimer.cancel();

            SoundManager.stopSound();

            sActivity.finish();
        }
    }
}
