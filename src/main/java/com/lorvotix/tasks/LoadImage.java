/*
 * Fetches and decodes a bitmap from the first URL on a background thread. Then, on the main
 * thread, it shows the bitmap in the given ImageView and hides the loading view whether or not the
 * load worked.
 */
package com.lorvotix.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at a URL off the main thread into the ImageView, then hides the loading view.
 */
public class LoadImage extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	private View loadingView;

	public LoadImage(ImageView imageView, View loadingView) {
		this.imageView = imageView;
		this.loadingView = loadingView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d("Lorvotix", "Can't load image " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A failed fetch returns null from the catch block, and so does undecodable data from
		// decodeStream, so in both cases the old image stays in place.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		loadingView.setVisibility(View.GONE);
	}
}
