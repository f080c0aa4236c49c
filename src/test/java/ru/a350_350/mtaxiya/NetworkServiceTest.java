/*
 * Tests NetworkService in two ways: by running one poll of its GetTimerTask, or by calling
 * newNotify directly, against answers set on the recording server. Each test then checks the
 * requests the server saw, the statics the service changes, and the activity or notification it
 * produces. Whether a dialog activity opens or a tray notification is posted depends on
 * MainActivity.isShow, which the tests set by hand.
 */
package ru.a350_350.mtaxiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NetworkServiceTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service as the system makes it; its timers are not started, the tests run its tasks. */
    private final NetworkService service = Robolectric.buildService(NetworkService.class).get();
    /**
     * An inner task bound to this service; poll.run() performs one whole polling cycle on the test
     * thread, so the checks after it see its results.
     */
    private final NetworkService.GetTimerTask poll = service.new GetTimerTask();

    private Notification lastNotification() {
        // Returns the notification posted last; it fails on an empty list, so call it only after a
        // post.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        return notifications.get(notifications.size() - 1);
    }

    @Test
    public void notifyFlagBringsTheNotificationToTheDialogOrTheTray() throws Exception {
        // The flag reply notify makes the poll fetch a notification, whose JSON follows in the
        // relaxed form org.json accepts: unquoted keys and single quotes.
        answer("flag/T", 200, "notify");
        answer("BK/getNotifyNew.php", 200, "{id:5, type:1, sound:2, text:'Ленина 1', timeout:30, title:'Заказ',"
                + " proc_id1:7, proc_id2:8, proc_name1:'Принять', proc_name2:'Отказ'}");
        MainActivity.isShow = true;
        poll.run();

        List<String> requests = requests();
        // The expected order is the flag request, delren with the id, the notification fetch, and
        // setDelivered naming notifyId 5.
        assertEquals("/flag/T ", requests.get(0));
        assertEquals("/BK/delren.php id=T", requests.get(1));
        assertTrue(requests.get(2).startsWith("/BK/getNotifyNew.php"));
        assertTrue(requests.get(3).startsWith("/BK/setDelivered.php") && requests.get(3).contains("notifyId=5"));
        // With isShow true, the service starts NotifyDialog itself and passes the fields as
        // n-prefixed extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifyDialog.class.getName(), intent.getComponent().getClassName());
        assertEquals("Заказ", intent.getStringExtra("nTitle"));
        assertEquals(8, intent.getIntExtra("nProc_id2", 0));

        // With isShow false, the same flag gives no activity; it gives an insistent notification
        // on notify_order, whose sound repeats and whose tap opens NotifyDialog.
        MainActivity.isShow = false;
        poll.run();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("notify_order", lastNotification().getChannelId());
        assertTrue((lastNotification().flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(NotifyDialog.class.getName(),
                shadowOf(lastNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceMessagesSetTheLogLevelAndAutoOrderAndAreAcknowledged() throws Exception {
        // Types 201, 202 and 150 open nothing: 201 sets the log level from its text, 202 stores
        // autoGetOrder from its text, and each is still acknowledged.
        service.newNotify(new JSONObject("{id:9, type:201, sound:0, text:'2', timeout:0, title:''}"));
        service.newNotify(new JSONObject("{id:10, type:202, sound:0, text:'1', timeout:0, title:''}"));
        service.newNotify(new JSONObject("{id:11, type:150, sound:0, text:'', timeout:0, title:''}"));

        assertEquals(2, MyFileManager.TypeLog);
        assertEquals(1, app.getSharedPreferences("m_settings", 0).getInt("autoGetOrder", 0));
        List<String> requests = requests();
        // Exactly one setDelivered for each message, in call order, for ids 9, 10 and 11.
        assertEquals(3, requests.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(requests.get(i).startsWith("/BK/setDelivered.php") && requests.get(i).contains("notifyId=" + (9 + i)));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gpsTimerFlagSetsTheUploadInterval() throws Exception {
        // The reply gps_timer15 sets intervalGPS to 15, and the flag still gets its delren
        // request.
        answer("flag/T", 200, "gps_timer15");
        poll.run();

        assertEquals(15, service.intervalGPS);
        assertTrue(requests().contains("/BK/delren.php id=T"));
        // Destroyed so that nothing the service set up outlives this test.
        service.onDestroy();
    }

    @Test
    public void aDestroyedServicePollsNoMore() throws Exception {
        // A real create starts the timers; an immediate destroy must cancel them, checked by 1.5 s
        // passing with no request reaching the server.
        Robolectric.buildService(NetworkService.class).create().destroy();
        Thread.sleep(1500);
        assertTrue(requests().isEmpty());
    }

    @Test
    public void aChangedChatCountOpensTheChatDialogOrATrayNotification() throws Exception {
        // Reset because the count is static and outlives earlier tests; 0 makes chat3 a change.
        ChatManager.lastCountMessages = 0;
        answer("flag/T", 200, "chat3");
        MainActivity.isShow = true;
        poll.run();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatManager.class.getName(), intent.getComponent().getClassName());
        // Building the activity runs ChatManager.onCreate, which stores 3 and shows the dialog
        // checked below.
        Robolectric.buildActivity(ChatManager.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Новое сообщение в чате", shadowOf(dialog).getTitle());
        assertEquals("3 сообщ.", shadowOf(dialog).getMessage());

        // The same chat3 now equals lastCountMessages, so the second poll opens nothing.
        poll.run();
        assertNull(shadowOf(app).getNextStartedActivity());

        // chat4 while hidden gives a tray notification with the new count, and the count is
        // recorded without any ChatManager.
        answer("flag/T", 200, "chat4");
        MainActivity.isShow = false;
        poll.run();
        assertEquals("4 сообщ.", lastNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(4, ChatManager.lastCountMessages);
    }
}
