/*
 * Downloads a PDF from the "url" extra, writes it to the app cache and displays it. loadUrl serves
 * a URL already downloaded by this activity from an in-memory map. Otherwise it starts an HTTP
 * query, and the result is written to disk on the UI thread and then shown. Any error closes the
 * activity.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.joanzapata.pdfview.PDFView;
import com.zalvafen.isalehall.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import filesystem.LocalStorage;

import java.io.File;
import java.util.HashMap;

import network.HttpQuery;
import network.HttpQueryResultReceiver;

public class PDFViewerActivity extends Activity {
	View progressLoading;
	PDFView pdfView;
	
	/**
	 * Maps each URL to its local file path, and lasts only as long as this activity instance.
	 */
	HashMap<String, String> cache = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pdf_viewer);
		
		PushAgent.getInstance(this).onAppStart();
		
		pdfView = (PDFView)findViewById(R.id.pdf_content);
		progressLoading = findViewById(R.id.progress_loading);
		
		try{
			String url = getIntent().getStringExtra("url");
			loadUrl(url);
		}catch(Exception ex){
			finish();
		}
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	String cacheFile(String filename, byte[] data){
		// Keeps the text after the last slash, so "a/b/c.pdf" gives "c.pdf". Files are stored flat
		// under the cache's receipts folder, so two URLs ending in the same name write to the same
		// path.
		String name = filename.split("/")[filename.split("/").length - 1];
		
		File receiptDir = new File(getCacheDir(), "receipts");
		if(!receiptDir.exists()) receiptDir.mkdirs();
		
		String filePath = new File(receiptDir, name).getAbsolutePath();
		LocalStorage.write(filePath, data);
		
		return filePath;
	}
	
	void loadUrl(final String url){
		String file;
		if(cache.containsKey(url)){
			file = cache.get(url);
			onLoadUrlResult(file, null);
		}else{
			progressLoading.setVisibility(View.VISIBLE);
			pdfView.setVisibility(View.GONE);
			
			HttpQuery query = new HttpQuery();
			query.url = url;
			query.callback = new HttpQueryResultReceiver() {
				@Override
				public void onResult(final byte[] responseBody, final Exception error) {
					// Views must be touched on the UI thread, so hiding the spinner, writing the
					// file and updating the cache are all posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressLoading.setVisibility(View.GONE);
							String file = cacheFile(url, responseBody);
							cache.put(url, file);
							onLoadUrlResult(file, error);
						}
					});
				}
			};
			query.start();
		}
	}
	
	void onLoadUrlResult(String file, Exception error){
		if(error != null)
			finish();
		else{			
			try{
				pdfView.setVisibility(View.VISIBLE);
				// If the viewer throws while opening the file, the trace is logged and the
				// activity closes.
				pdfView.fromFile(new File(file)).load();
			}catch(Exception ex){
				ex.printStackTrace();
				finish();
			}
		}
	}

	@Override
	public void onResume() {
	 	super.onResume();
	 	MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
