/*
 * Shows an image from a URL in an ImageView, first trying a cache file named by the URL's MD5
 * digest in the app cache directory and otherwise downloading it on an AsyncTask. Downloaded bytes
 * are written to the cache only after they decode to a bitmap. currentWorker records the newest
 * download: loadUrl clears it, the new task claims it in onPreExecute, and onPostExecute delivers
 * only if it still holds it, so a later loadUrl call drops older results. imageView, url and
 * currentBitmap are overwritten on each call.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import filesystem.LocalStorage;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import utility.Digest;
import utility.ImageAsyncLoader;

public class LoadURL {

	private LoadingWorker currentWorker;
	ImageView imageView;
	Bitmap currentBitmap;
	public void loadUrl(String url, ImageView imageView, Context context) {
		this.imageView = imageView;
		this.url = url;
		// A download still pending for an earlier URL no longer reaches the view.
		currentWorker = null;
		imageView.setImageBitmap(null);
		// The view stays hidden and empty until some bytes decode; if every attempt fails it
		// remains invisible.
		imageView.setVisibility(View.INVISIBLE);
				
		final File cacheFile = genCacheFile(url, context);
		if (cacheFile.exists()) {
			byte[] buf = LocalStorage.read(cacheFile.toString());
			if (onLoadResult(buf)) {
				return;
			}
			// Cached data could not be decoded; drop it and download again.
			LocalStorage.delete(cacheFile.toString());
		}
		
		LoadingWorker worker = new LoadingWorker(url, new ImageAsyncLoader.OnLoadingResultListener() {
			
			@Override
			public void onLoadingResult(byte[] buf) {
				// Runs on the UI thread. Caching only decodable bytes keeps a failed or non-image
				// reply out of the cache.
				if (onLoadResult(buf)) {
					LocalStorage.write(cacheFile.toString(), buf);
				}
			}
		});
		
		worker.execute();
	}
	
	// Return null if urlString is null.
	private static File genCacheFile(String urlString, Context context) {
		if (urlString == null) {
			return null;
		}
		
		String filename = Digest.md5(urlString);
		return new File(context.getCacheDir().getPath() + '/' + filename);
	}

	String url;
	/**
	 * A failed download passes null, whose length access throws; the catch turns that into false.
	 */
	private boolean onLoadResult(byte[] buf) {
		try {			
			currentBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			// Bytes that are no image (an error page) decode to null: a failure too.
			if (currentBitmap == null) return false;
			imageView.setImageBitmap(currentBitmap);
			imageView.setVisibility(View.VISIBLE);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Any exception, such as a network error, yields null. The response status is not checked, so
	 * whatever body arrives is returned.
	 */
	private static byte[] downloadFromUrl(String url) {
		byte[] buf = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			
			HttpEntity entity = response.getEntity();
			buf = EntityUtils.toByteArray(entity);
		} catch (Exception ex) {
			buf = null;
		}

		return buf;
	}
	private class LoadingWorker extends AsyncTask<Void, Integer, Void> {
		public LoadingWorker(String url, ImageAsyncLoader.OnLoadingResultListener onLoadingResult) {
			this.url = url;
			this.onLoadingResult = onLoadingResult;
		}
		
		private String 										url;
		private byte[] 										result;
		private ImageAsyncLoader.OnLoadingResultListener 	onLoadingResult;
		
		@Override
		protected Void doInBackground(Void... params) {
			result = downloadFromUrl(url);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			currentWorker = this;
		}
		
		@Override
		protected void onPostExecute(Void empty) {
			if (currentWorker == this) {
				currentWorker = null;
				onLoadingResult.onLoadingResult(result);
			}
		}
	}
	
}
