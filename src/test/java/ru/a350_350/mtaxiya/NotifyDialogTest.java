/*
 * Opens NotifyDialog with a full set of notification extras, then checks the dialog, its sound and
 * what it sends to the page. open collects each MediaPlayer created, so a test can check looping
 * and release. It also runs the main looper's pending tasks, so the dialog is up before the
 * checks.
 */
package ru.a350_350.mtaxiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class NotifyDialogTest extends ServerTest {

    private final List<MediaPlayer> players = new ArrayList<>();

    private NotifyDialog open(int nType, int nSound, int nProc_id2, int nTimeout) {
        startApp();
        // Media info for any source lets the shadow player play the raw sounds; the listener keeps
        // the players in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyDialog.class)
                .putExtra("nId", 5).putExtra("nType", nType).putExtra("nSound", nSound)
                .putExtra("nTitle", "Заказ").putExtra("nText", "Ленина 1").putExtra("nTimeout", nTimeout)
                .putExtra("nProc_id1", 7).putExtra("nProc_name1", "Принять")
                .putExtra("nProc_id2", nProc_id2).putExtra("nProc_name2", "Отказ");
        NotifyDialog activity = Robolectric.buildActivity(NotifyDialog.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void type1ShowsButtonsAndCountdownAndAButtonRunsItsProc() {
        // Type 1 with sound 2 loops the sound, and timeout 30 is shown as a countdown on the
        // positive button: Принять (30).
        NotifyDialog activity = open(1, 2, 8, 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Заказ", shadowOf(dialog).getTitle());
        assertEquals("Ленина 1", shadowOf(dialog).getMessage());
        assertEquals("Принять (30)", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Отказ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying() && player.isLooping());

        // The negative button runs proc 8: the page gets execNotify with proc 8 and notification
        // id 5, the activity finishes, and the player is released to END.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:execNotify(8, 5, 1)", shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void type1ClosesAtItsTimeout() {
        // Proc id 2 of 0 hides the negative button, and sound 1 plays once.
        NotifyDialog activity = open(1, 1, 0, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(players.get(0).isLooping());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        // Idling 3100 ms passes the 3 s timeout with 100 ms to spare, so the dialog closes and the
        // activity finishes.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherTypesGoToThePage() {
        // Type 3 shows no dialog: the page gets newNotify with id 5 and type 3, and sound code 3
        // is silent, so no player is made.
        NotifyDialog activity = open(3, 3, 0, 30);
        assertEquals("javascript:newNotify(5, 3)", shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
        assertTrue(players.isEmpty());
    }
}
