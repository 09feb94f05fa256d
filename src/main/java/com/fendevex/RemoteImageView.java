package com.fendevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * An ImageView that shows a picture fetched from a URL.
 */
public class RemoteImageView extends ImageView {
    /**
     * Hashtable because download threads put while the UI thread reads; shared by every view,
     * keyed by URL.
     */
    private static final Hashtable<String, Bitmap> CACHE = new Hashtable<String, Bitmap>();

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches the picture on a plain thread and shows it on the UI thread. With cache, the picture
     * is kept, and shown at once the next time the same URL is set, as rows are made anew.
     */
    public void setImageUrl(final String url, final boolean cache) {
        if(cache && CACHE.containsKey(url)){
            setImageBitmap(CACHE.get(url));
            return;
        }
        new Thread(){
            @Override
            public void run(){
                try {
                    InputStream input = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // A body that is not an image gives null: nothing is cached or shown.
                    if(bitmap == null) return;
                    if(cache) CACHE.put(url, bitmap);
                    // setImageBitmap must run on the UI thread, so the result is posted to it.
                    post(new Runnable(){
                        @Override
                        public void run(){
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // On a failed fetch the view keeps whatever it showed.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
