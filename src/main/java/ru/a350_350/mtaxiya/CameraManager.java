/*
 * Opens the camera app as soon as the activity is created. When a photo comes back, it compresses
 * the photo to JPEG and sends it as a multipart form field to the Url extra of the intent that
 * started this activity. The upload is queued asynchronously, so the activity finishes right after
 * queueing it; a failure only reaches the log, and the response is closed unread. Any other
 * result, such as a cancelled capture, finishes the activity without a request.
 */
package ru.a350_350.mtaxiya;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Takes a photo with the camera app for a cam: link and posts it to the link's Url.
 */
public class CameraManager extends AppCompatActivity {

    /**
     * Ties the camera result back to the launch in onCreate; onActivityResult ignores results with
     * any other request code.
     */
    private static final int REQUEST_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture gives RESULT_CANCELED and may give no intent, so either case skips
        // the upload but still reaches finish below.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            // Without an output file in the capture intent, the camera app returns a small
            // thumbnail Bitmap under the extra data.
            Bitmap photo = data.getParcelableExtra("data");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality 90 of 100; the whole JPEG stays in memory as the bytes of this stream.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("photo", "photo.jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                    .build();
            // The target is the Url extra set by whoever started this activity, so each link can
            // post to its own address.
            Request request = new Request.Builder().url(getIntent().getStringExtra("Url")).post(requestBody).build();
            // enqueue posts it on OkHttp's own thread.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    MyFileManager.writeLog(call.request().url() + " " + e);
                }

                public void onResponse(Call call, Response response) {
                    // Closing the response releases the connection, since the server's answer is
                    // never read.
                    response.close();
                }
            });
        }
        // Reached on every result, so the activity never stays open after the camera returns; the
        // queued upload goes on without it.
        finish();
    }
}
