package com.calvifen.marmitondeals.model.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the entries loaded from the app settings: a tag, a title and an icon.
 */
public class Item {

    protected String tag;
    protected String title;
    protected Bitmap icon;

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * Downloads and decodes the image at url on the calling thread, so it must not run on the main
     * thread. Returns null when the download or the decoding fails.
     */
    protected Bitmap getBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
