/*
 * Displays an image passed by intent: a local file path is decoded at once on the UI thread, while
 * a url is fetched on a background thread and the result is handed back through runOnUiThread. The
 * file extra wins when both are given; with neither, the view stays empty.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows one image: the local file of the extra "file", or the one the extra "url" names on the
 * server.
 */
public class ImageViewActivity extends Activity {

    private final String LOG_TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);

        String file = getIntent().getStringExtra("file");
        final String url = getIntent().getStringExtra("url");
        if (file != null) {
            // decodeFile gives null for a file it cannot read or decode, which leaves the view
            // empty and shows no toast.
            imageView.setImageBitmap(BitmapFactory.decodeFile(file));
        } else if (url != null) {
            // The network read stays off the UI thread; only the view update goes back to it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        InputStream in = new URL(url).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not load image: " + e.getLocalizedMessage());
                    }
                    // A final copy for the inner runnable to capture; null means the load failed,
                    // which shows the file_not_found toast instead.
                    final Bitmap image = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (image != null) {
                                imageView.setImageBitmap(image);
                            } else {
                                Toast.makeText(ImageViewActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }, "imageView").start();
        }
    }
}
