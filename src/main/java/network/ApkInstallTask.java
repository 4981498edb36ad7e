package network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at a URL and hands it to the package installer. With showProgress a progress
 * dialog follows the download.
 */
public class ApkInstallTask extends AsyncTask<Void, Integer, File> {

	Activity activity;
	String apkUrl;
	boolean showProgress;
	ProgressDialog progress;

	public ApkInstallTask(Activity activity, String apkUrl, boolean showProgress) {
		this.activity = activity;
		this.apkUrl = apkUrl;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progress = new ProgressDialog(activity);
			progress.setMessage("正在下载安装包…");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.show();
		}
	}

	@Override
	protected File doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			int total = conn.getContentLength();
			File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
			File apk = new File(dir, "update.apk");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int n, done = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				if (total > 0)
					publishProgress(done * 100 / total);
			}
			out.close();
			in.close();
			apk.setReadable(true, false);
			return apk;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progress != null)
			progress.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File apk) {
		if (progress != null)
			progress.dismiss();
		if (apk == null) {
			Toast.makeText(activity, "安装包下载失败", Toast.LENGTH_LONG).show();
			return;
		}
		Intent itnt = new Intent(Intent.ACTION_VIEW);
		itnt.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		itnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(itnt);
	}
}
