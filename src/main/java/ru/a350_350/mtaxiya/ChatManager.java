/*
 * Shows a one-button dialog with the chat message count from the countMessages extra and keeps
 * that count in lastCountMessages for the next comparison. Dismissing the dialog finishes the
 * activity.
 */
package ru.a350_350.mtaxiya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells of new chat messages. NetworkService compares each new count with lastCountMessages.
 */
public class ChatManager extends AppCompatActivity {

    public static int lastCountMessages = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A missing extra gives 0.
        lastCountMessages = getIntent().getIntExtra("countMessages", 0);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Новое сообщение в чате")
                .setMessage(lastCountMessages + " сообщ.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Finishing on dismiss, whether by OK or by back, keeps an empty activity from staying
        // behind the closed dialog.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }
}
