/*
 * Background service that polls the server for notifications and uploads location and log data on
 * two timers started in onCreate. On each poll the get timer reads a flag; a notify flag or an
 * expired slow interval fetches the pending notification JSON, which newNotify opens as
 * NotifyDialog when MainActivity is showing or else posts as a system notification, reporting it
 * delivered. A chat flag carries an unread count passed to setCountChatMessages, and a gps_timer
 * flag reschedules the send task with a new period. The send timer first retries XML batches saved
 * after failed uploads, then posts the latest fix and batches stored GPS point files and log files
 * older than ten seconds, saving each batch to disk again when the server does not answer 201.
 * Both tasks run on their own Timer threads and share intervalGPS, sendTimer, sendTimerTask and
 * getTimerTask with the service.
 */
package ru.a350_350.mtaxiya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService extends Service {

    /**
     * Runs SendTimerTask; when the GPS period changes, the task is replaced while this Timer is
     * kept.
     */
    private Timer sendTimer = new Timer();
    private SendTimerTask sendTimerTask = new SendTimerTask();

    /**
     * Runs GetTimerTask, which calls back into newNotify and reschedules the send timer.
     */
    private Timer getTimer = new Timer();
    private GetTimerTask getTimerTask = new GetTimerTask();

    /**
     * Seconds between flag polls.
     */
    private int intervalNotify = 3;
    /**
     * Seconds after which a fetch runs even without a flag; with polls every 3 s it falls due on
     * the first poll more than 40 s after the last fetch, i.e. at 42 s, about every 14th poll.
     */
    private int intervalNotifySlow = 40;
    /**
     * Seconds between send runs, 30 by default; changed by the get task from a gps_timer flag.
     */
    public int intervalGPS = 30;

    /**
     * Channel ids for sound kinds 1 to 4; showNotify picks channel importance and sound by
     * matching the chosen id against these fields.
     */
    private final String ch_id_order = "notify_order";
    private final String ch_id_auto_order = "notify_auto_order";
    private final String ch_id_notify = "notify_simple";
    private final String ch_id_state_driver = "notify_state_driver";

    public NetworkService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // First send after 3 s, then every intervalGPS seconds; the first flag poll after 1 s,
        // then every intervalNotify seconds.
        sendTimer.schedule(sendTimerTask, 3000, intervalGPS * 1000);

        getTimer.schedule(getTimerTask, 1000, intervalNotify * 1000);

    }

    @Override
    public void onDestroy() {
        // Both timers end with the service. A new start makes a new service and new timers.
        sendTimer.cancel();
        getTimer.cancel();
        super.onDestroy();
    }

    /**
     * Reads the fields every notification carries. A missing key makes getInt or getString throw
     * JSONException, which getNotify swallows, so such a notification is neither shown nor marked
     * delivered.
     */
    public void newNotify(JSONObject object) throws JSONException {

        int nId = object.getInt("id");
        int nType = object.getInt("type");
        int nSound = object.getInt("sound");
        String nText = object.getString("text");
        int nTimeout = object.getInt("timeout");
        String nTitle = object.getString("title");

        // Types above 200 are commands applied by serviceNotify and types 101 to 200 are only
        // acknowledged; neither reaches the user or needs the proc fields.
        if (nType > 200) {
            // служебное сообщение
            serviceNotify(nType, nText);
            getTimerTask.setDelivered(nId);
            return;
        }
        else if (nType > 100) {
            // служебное сообщение
            getTimerTask.setDelivered(nId);
            return;
        }

        // The two proc ids and names become the dialog's button actions and labels.
        int nProc_id1 = object.getInt("proc_id1");
        int nProc_id2 = object.getInt("proc_id2");
        String nProc_name1 = object.getString("proc_name1");
        String nProc_name2 = object.getString("proc_name2");

        // пытаемся показать уведомление самостоятельно
        Intent intent = new Intent(this, NotifyDialog.class);

        intent.putExtra("nSound", nSound);
        intent.putExtra("nId", nId);
        intent.putExtra("nText", nText);
        intent.putExtra("nType", nType);
        intent.putExtra("nTimeout", nTimeout);
        intent.putExtra("nProc_id1", nProc_id1);
        intent.putExtra("nProc_name1", nProc_name1);
        intent.putExtra("nProc_id2", nProc_id2);
        intent.putExtra("nProc_name2", nProc_name2);
        intent.putExtra("nTitle", nTitle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Delivery is reported before the dialog or notification is shown, so it is acknowledged
        // even if showing fails.
        getTimerTask.setDelivered(nId);

        // With the main screen visible the dialog opens at once; otherwise a system notification
        // carries the same intent and opens it on tap.
        if (MainActivity.isShow) {
            startActivity(intent);
        }
        else {
            showNotify(intent, nTitle, nText, nType, nTimeout, nSound);
        }
    }

    /**
     * nSound picks the channel: 1 plain, 2 order, 3 driver state, 4 auto order, and any other
     * value the "notify_001" channel. nType picks the sound, light and vibration defaults.
     */
    private void showNotify(Intent intent, String nTitle, String nText, int nType, int nTimeout, int nSound) {

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String ch_id = "notify_001";
        if (nSound == 1)
        {
            ch_id = ch_id_notify;
        }
        else if (nSound == 2)
        {
            ch_id = ch_id_order;
        }
        else if (nSound == 3)
        {
            ch_id = ch_id_state_driver;
        }
        else if (nSound == 4)
        {
            ch_id = ch_id_auto_order;
        }

        try {
            // Stamps the posting time, so NotifyDialog can subtract the time spent waiting in the
            // shade from its countdown.
            intent.putExtra("nStartTime", new Date().getTime());
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), ch_id);
            // FLAG_ONE_SHOT allows one tap, and FLAG_UPDATE_CURRENT replaces the extras of an
            // earlier pending intent with request code 0, so only the latest data reaches the
            // dialog.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
            mBuilder.setContentTitle(nTitle);
            mBuilder.setContentText(nText);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setAutoCancel(true);
            // nTimeout is in seconds; e.g. 60 removes the notification after 60000 ms.
            mBuilder.setTimeoutAfter(nTimeout * 1000);
            // Type 1 uses all defaults, type 2 sound and lights without vibration, and any other
            // type vibration only.
            if (nType == 1) {
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            else if (nType == 2) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
            else {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                // A channel is created only the first time its id is seen. Importance and sound
                // are fixed at creation, so changing the values below does not alter a channel
                // that already exists.
                NotificationChannel mChannel = mNotificationManager.getNotificationChannel(ch_id);

                int soundId = 0;
                // The fallback id matches no branch and keeps IMPORTANCE_DEFAULT with no custom
                // sound; the driver-state channel also has no custom sound.
                if (ch_id == ch_id_notify) {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    soundId = R.raw.oou;
                } else if (ch_id == ch_id_order) {
                    importance = NotificationManager.IMPORTANCE_MAX;
                    soundId = R.raw.dzzzzzyn;
                } else if (ch_id == ch_id_auto_order) {
                    importance = NotificationManager.IMPORTANCE_MAX;
                    soundId = R.raw.tren_tren;
                } else if (ch_id == ch_id_state_driver) {
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    soundId = 0;
                }

                if (null == mChannel) {

                    mChannel = new NotificationChannel(ch_id, ch_id, importance);
                    if (soundId > 0) {
                        // Points the channel at a raw resource by its id through an
                        // android.resource URI.
                        mChannel.setSound(Uri.parse("android.resource://"
                                        + getPackageName() + "/" + soundId),
                                new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build());
                    }
                    mChannel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                mBuilder.setChannelId(ch_id);
            }

            Notification notify = mBuilder.build();

            // Through FLAG_INSISTENT, order and auto-order notifications repeat their sound until
            // the user acts.
            if (nSound == 2 || nSound == 4) {
                notify.flags = notify.flags | Notification.FLAG_INSISTENT;
            }
            // Every notification uses id 0, so a new one replaces any still shown.
            mNotificationManager.notify(0, notify);
        }
        catch (Exception ex)
        {
        }

    }

    /**
     * Shows an unread chat count: ChatManager opens directly when the main screen is visible, else
     * a chat notification is posted with sound kind 1 and a 60 s timeout.
     */
    public void setCountChatMessages(int lastCountMessages) {

        // пытаемся показать уведомление самостоятельно
        Intent intent = new Intent(this, ChatManager.class);

        intent.putExtra("countMessages", lastCountMessages);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (MainActivity.isShow) {
            startActivity(intent);
        }
        else {
            showNotify(intent, "Новое сообщение в чате", lastCountMessages + " сообщ.", 0, 60, 1);
            // getNotify compares new counts against this field, so storing it stops the next poll
            // from posting the same count again.
            ChatManager.lastCountMessages = lastCountMessages;
        }
    }

    /**
     * Type 201 sets the log level from the text, and type 202 saves the auto-accept setting. A
     * non-numeric text throws NumberFormatException up to the poll's catch before the notification
     * is marked delivered.
     */
    private void serviceNotify(int nType, String nText) {

        if (nType == 201) {
            // текущие уровни журналирования
            MyFileManager.TypeLog = Integer.parseInt(nText);
        }
        else if (nType == 202) {
            // состояние "авто принятие заказов"
            SharedPreferences settings = getSharedPreferences("m_settings", Context.MODE_PRIVATE);

            int nAutoGetOrder = Integer.parseInt(nText);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("autoGetOrder", nAutoGetOrder);
            editor.apply();
        }
    }

    private void managerTaximeter(int nType, int nId) {

        Intent serviceIntent = new Intent(this, YaTaximeterService.class);

        serviceIntent.putExtra("nType", nType);
        serviceIntent.putExtra("nId", nId);

        startService(serviceIntent);
    }

    /**
     * Runs on sendTimer's thread, so each network call below blocks only that thread.
     */
    class SendTimerTask extends TimerTask {

        /**
         * Time of the last fix sent, so an unchanged fix is not sent twice.
         */
        private long lastTimeGps = 0;

        @Override
        public void run() {

            // Saved batches are retried before new data is gathered, so older data goes first.
            checkNonSendData("BK/saveGpsData.php", "gpsXml");
            checkGpsData();

            checkNonSendData("BK/log.php", "logXml");
            checkLog();
        }

        /**
         * Each saved file is posted whole and deleted only after a 201 reply; a failed file stays
         * for the next run.
         */
        private void checkNonSendData(String nUrl, String nDir) {

            ArrayList<String> sFiles = MyFileManager.getFiles(MyFileManager.filePath + "/" + nDir + "/");
            for (String sFile : sFiles) {
                String xml = MyFileManager.readAll(sFile);
                boolean status = httpRequestXml(xml, nUrl);
                if (status) MyFileManager.delete(sFile);
            }
        }

        private void checkGpsData() {

            // пытаемся отправить данные о последней точке
            if (GpsService.LastLocation != null) {
                long gpsTime = GpsService.LastLocation.getTime();
                // Sends only when the fix is newer than the last one sent; lastTimeGps starts at
                // 0, so the first fix always goes.
                if (lastTimeGps < gpsTime) {
                    sendLastLocation(GpsService.LastLocation);
                    lastTimeGps = gpsTime;
                }
            }

            String sXml = "";
            ArrayList<String> sFiles = MyFileManager.getFiles(MyFileManager.filePath + "/gpsData/");
            String sBegin = "<root>";
            sBegin = sBegin + "<token>" + MainActivity.Token + "</token>";
            String sEnd = "</root>";
            String sOutXml = sBegin;
            // Each point file is read as one line, appended, and deleted at once, so the points
            // then live only in sOutXml; a failed upload saves them under gpsXml for
            // checkNonSendData.
            for (String sFile : sFiles) {
                sXml = MyFileManager.readLine(sFile);
                sOutXml += sXml;
                MyFileManager.delete(sFile);
            }

            sOutXml += sEnd;
            String sNameFile = MyFileManager.getFileNameMs("gpsXml");
            // The batch is sent when the files held any points. With no files nothing is sent.
            if (sOutXml.length() > sBegin.length() + sEnd.length()) {
                boolean status = httpRequestXml(sOutXml, "BK/saveGpsData.php");
                if (!status) {
                    MyFileManager.write(sNameFile, sOutXml, false);
                }
            }
        }

        /**
         * Posts the latest fix with its position, speed, altitude, bearing and accuracy; the reply
         * is only closed, not checked, so a lost fix is not retried.
         */
        private void sendLastLocation(Location location)
        {
            String url = MainActivity.Path + "BK/sendLastLocation.php";
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("id", MainActivity.Token);
            param.put("time", location.getTime());
            param.put("lat", location.getLatitude());
            param.put("lon", location.getLongitude());
            param.put("speed", location.getSpeed());
            param.put("height", location.getAltitude());
            param.put("azimuth", location.getBearing());
            param.put("hdop", location.getAccuracy());
            Response response = NetworkQuery.httpRequest(url, param, 5);
            if (response != null) response.close();
        }

        private void checkLog() {

            ArrayList<String> sFiles = MyFileManager.getFiles(MyFileManager.filePath + "/logs/");
            // With no log files the method returns before building a batch.
            if (sFiles.size() == 0) return;

            String sBegin = "<root>";
            sBegin = sBegin + "<token>" + MainActivity.Token + "</token>";
            String sEnd = "</root>";
            String sOutXml = sBegin;
            // Log file names are read as creation times in milliseconds. A file joins the batch
            // only when it is more than 10 s old; e.g. at t = 12000 a file named 1000 is taken,
            // while one named 5000 waits.
            long t = new Date().getTime();
            String sXml = "";
            for (String sFile : sFiles) {
                String sm = MyFileManager.getFileName(sFile);
                long ms = Long.parseLong(sm);
                long minus = t - ms;
                if (minus > 10000) {
                    sXml = MyFileManager.readAll(sFile);
                    String sTime = "<ms>" + sm + "</ms>";
                    sOutXml = sOutXml + sTime + "<log>" + sXml + "</log>";
                    MyFileManager.delete(sFile);
                }
            }

            sOutXml += sEnd;

            String sNameFile = MyFileManager.getFileNameMs("logXml");
            // The batch goes out only when at least one file was old enough; a failed upload is
            // saved under logXml for retry.
            if (sOutXml.length() > sBegin.length() + sEnd.length()) {
                boolean status = httpRequestXml(sOutXml, "BK/log.php");
                if (!status) {
                    MyFileManager.write(sNameFile, sOutXml, false);
                }
            }
        }

        /**
         * Posts the XML as the multipart form field "xml", with the token in the query string.
         * Returns true only on HTTP 201, and false on any other code or exception.
         */
        private boolean httpRequestXml(String nXML, String nPath) {

            try {
                String host = MainActivity.Path + nPath + "?token=" + MainActivity.Token;

                OkHttpClient client = new OkHttpClient();
                RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("xml", nXML)
                        .build();
                final Request request = new Request.Builder().url(host).post(requestBody).build();
                Response response = client.newCall(request).execute();
                // The status code stays readable after close, since closing releases only the
                // body.
                response.close();
                if (response.code() == 201) return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Runs on getTimer's thread; it owns LastQueryNotify and calls back into the service through
     * newNotify.
     */
    class GetTimerTask extends TimerTask {

        /**
         * Time of the last fetch in ms; starting at 0 makes the first poll fetch at once.
         */
        long LastQueryNotify = 0;

        @Override
        public void run() {

            getNotify();
        }

        private void getNotify() {

            // Flag codes: 0 is none or an error, 1 is notify, 100+n is chat with n messages, and
            // 200+n is a new GPS period of n seconds.
            int nType = getNotifyType(MainActivity.Token);
            // Any flag is cleared on the server before it is acted on.
            if (nType > 0) {
                delFlag();
            }

            boolean bTimeRequest;
            long currentMs = new Date().getTime();
            if (currentMs -  LastQueryNotify > 1000 * intervalNotifySlow) {
                bTimeRequest = true;
            }
            else {
                bTimeRequest = false;
            }

            // A fetch happens on a notify flag or once intervalNotifySlow has passed since the
            // last fetch; getNotifyJSON updates LastQueryNotify.
            if (nType == 1 || bTimeRequest) {
                // есть новое уведомление на сервере

                JSONObject notifyData = getNotifyJSON(MainActivity.Token);
                // Set after every fetch attempt, even one that returned null.
                MainActivity.LastTimeInternet = new Date();

                if (notifyData != null) {
                    int id = 0;

                    try {
                        id = notifyData.getInt("id");

                        // An id of 0 or less means nothing is pending; a JSON error raised in
                        // newNotify is swallowed here.
                        if (id > 0) {
                            newNotify(notifyData);
                        }

                    } catch (Exception e) {
                    }
                }
            }

            // E.g. the flag "gps_timer15" gives nType 215, so data is sent every 15 s, starting 15
            // s from now; the chat count is not checked on this poll.
            if (nType > 200) {
                // обновить интервал посыла координат
                intervalGPS = nType - 200;
                // a TimerTask can be scheduled only once, so replace it
                sendTimerTask.cancel();
                sendTimerTask = new SendTimerTask();
                sendTimer.schedule(sendTimerTask, intervalGPS * 1000, intervalGPS * 1000);
            }
            else {
                int lastCountMessages = -1;
                // E.g. "chat3" gives 103 and a count of 3. Without a chat flag, the count is
                // queried only on a slow-interval poll, and -1 from a failed query is ignored.
                if (nType >= 100) {
                    lastCountMessages = nType - 100;
                }
                else if (bTimeRequest) {
                    lastCountMessages = getCountChatMessages(MainActivity.Token);
                }

                if (lastCountMessages >= 0) {
                    // Only a change from the last known count opens the chat screen or posts a
                    // notification.
                    if (ChatManager.lastCountMessages != lastCountMessages) {
                        setCountChatMessages(lastCountMessages);
                    }
                }
            }
        }

        /**
         * Clears this token's flag on the server; the response is closed unread.
         */
        private void delFlag() {
            String url = MainActivity.Path + "BK/delren.php";
            HashMap<String, Object>
                    param = new HashMap<String, Object>();
            param.put("id", MainActivity.Token);
            Response response = NetworkQuery.httpRequest(url, param);
            if (response != null) response.close();
        }

        /**
         * Acknowledges notification nId for this token; the reply is not checked.
         */
        private void setDelivered(int nId) {
            String url = MainActivity.Path + "BK/setDelivered.php";
            HashMap<String, Object>
                    param = new HashMap<String, Object>();
            param.put("id", MainActivity.Token);
            param.put("notifyId", Integer.toString(nId));
            Response response = NetworkQuery.httpRequest(url, param);
            if (response != null) response.close();
        }

        /**
         * Reads the flag text from Path + "flag/" + token; e.g. "chat5" gives 105 and
         * "gps_timer20" gives 220. Keywords are found with indexOf, but the number is cut at fixed
         * offsets 4 and 9, so the keyword must start the text. Empty text, an unknown word, a
         * failed request or a bad number all give 0.
         */
        private int getNotifyType(String nToken) {
            String url = MainActivity.Path + "flag/" + nToken;

            try {
                Response response = NetworkQuery.httpRequest(url, null);
                String sType = response.body().string();

                if (sType.length() == 0) {
                    return 0;
                } else if (sType.indexOf("notify") >= 0) {
                    return 1;
                } else if (sType.indexOf("chat") >= 0) {
                    return 100 + Integer.parseInt(sType.substring(4));
                } else if (sType.indexOf("gps_timer") >= 0) {
                    return 200 + Integer.parseInt(sType.substring(9));
                } else {
                    return 0;
                }
            }
            catch (Exception ex)
            {
                return 0;
            }
        }

        /**
         * The fetch time is recorded before the request, so a failed fetch still restarts the slow
         * interval. Returns null on an empty body or any failure.
         */
        private JSONObject getNotifyJSON (String nToken) {

            try {

                LastQueryNotify = new Date().getTime();
                String url = MainActivity.Path + "BK/getNotifyNew.php";
                HashMap<String, Object>
                        param = new HashMap<String, Object>();
                param.put("id", nToken);
                param.put("noDel", 1);

                Response response = NetworkQuery.httpRequest(url, param);
                String json = response.body().string();

                if (json.length() == 0) return null;

                return new JSONObject(json);
            }
            catch (Exception ex) {
                return null;
            }
        }

        /**
         * Returns the server's unread chat count, or -1 on an empty body, a non-numeric reply or
         * any failure.
         */
        private int getCountChatMessages(String nToken) {

            try {

                String url = MainActivity.Path + "BK/getCountChatMessages.php";
                HashMap<String, Object>
                        param = new HashMap<String, Object>();
                param.put("id", nToken);
                param.put("noDel", 1);

                Response response = NetworkQuery.httpRequest(url, param);
                String sCount = response.body().string();

                if (sCount.length() == 0) return -1;

                return Integer.parseInt(sCount);
            }
            catch (Exception ex) {
                return -1;
            }


        }
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
