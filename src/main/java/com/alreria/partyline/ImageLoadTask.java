/*
 * Fetches an image over HTTP on a background thread and then, on the UI thread, puts the decoded
 * bitmap into the given view. doInBackground returns null on any failure, and onPostExecute reads
 * null as leaving the view alone.
 */
package com.alreria.partyline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture in the background and sets it on the view. A failed download leaves the
 * view unchanged.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    String url;
    ImageView imageView;

    public ImageLoadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream gives null when the bytes are not an image, so a download that cannot
            // be decoded also leaves the view unchanged.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            Log.e("ImageLoadTask", "load failed: " + url + " " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) imageView.setImageBitmap(result);
    }
}
