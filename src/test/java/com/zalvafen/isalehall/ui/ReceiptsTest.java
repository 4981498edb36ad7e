/*
 * Robolectric tests on the pad layout that open an order's first receipt in DocumentViewerActivity
 * and drive it against the stub server. openReceipt brings the viewer up with its PDF loaded. Each
 * test then pages, prints or signs, and checks both the screen and the server's stored receipt,
 * which it reads through receipt(). The alert helper polls the newest alert dialog for an exact
 * message and is also called from WebCommandsTest.
 */
package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.joanzapata.pdfview.PDFView;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.OrderPages;

@Config(qualifiers = OrdersTest.PAD)
public class ReceiptsTest extends AppTestBase {

	/** From the launcher to the viewer of the rejected order's first receipt (a PDF). */
	DocumentViewerActivity openReceipt() throws Exception {
		MainActivity main = OrdersTest.loginPad();
		OrderActivity order = OrdersTest.open(main, OrdersTest.padOrders(main), 1, 3);
		((ViewGroup) order.findViewById(R.id.linear_receipt_content)).getChildAt(0).findViewById(R.id.btn_showReceipt).performClick();
		// The viewer is the activity the receipt button starts. Polling until the PDF reports one
		// page waits for the file to load, so callers get a viewer with its first page ready.
		final DocumentViewerActivity viewer = next(order);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((PDFView) viewer.findViewById(R.id.pdf_content)).getPageCount() == 1;
			}
		});
		return viewer;
	}

	/**
	 * Blocks until the newest alert dialog is showing with exactly this message. String.valueOf
	 * turns a missing message into "null", so that case never matches a real text.
	 */
	static void alert(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
						&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
	}

	/**
	 * The stub server's order 1001 and its first receipt, looked up on each call so a test sees
	 * what the app has sent since.
	 */
	static JSONObject receipt() throws Exception {
		return server.orders.find(1001).getJSONArray("Receipt").getJSONObject(0);
	}

	@Test
	public void receiptsArePagedPrintedAndSigned() throws Exception {
		final DocumentViewerActivity viewer = openReceipt();
		// The viewer counts two pages while the PDF has one; the second page is the receipt's
		// HTML, shown in the WebView.
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.text_pages)).getText().toString());
		screenshot(viewer, "receipt_pdf");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		viewer.findViewById(R.id.btn_next_page).performClick();
		WebView web = (WebView) viewer.findViewById(R.id.web_content);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/receipts/2026120100001-10012.html"));
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.text_pages)).getText().toString());
		viewer.findViewById(R.id.btn_prev_page).performClick();

		viewer.findViewById(R.id.btn_print).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null;
			}
		});
		// The first choice in the print dialog is the printer name that the queued job must carry.
		assertEquals("前台打印机", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		alert("成功");
		// Choosing the printer queues a job on the server for the receipt being viewed, under that
		// printer name.
		JSONObject job = server.orders.printQueue.getJSONObject(0);
		assertEquals(10011, job.getIntValue("ReceiptID"));
		assertEquals("前台打印机", job.getString("PrintName"));

		viewer.findViewById(R.id.btn_sign).performClick();
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll takes the next started-for-result intent off the queue, so an earlier
				// one without the signing action is passed over.
				started[0] = shadowOf(viewer).getNextStartedActivityForResult();
				return started[0] != null && "gzSignature".equals(started[0].intent.getAction());
			}
		});
		ShadowActivity.IntentForResult signing = started[0];
		assertEquals(123, signing.requestCode);
		// The signing app's answer is simulated as the URL of a signed PDF on the stub server,
		// built from the id the viewer put in its intent.
		String signed = server.address() + "/signa/signed/" + signing.intent.getStringExtra("id") + ".pdf";
		shadowOf(viewer).receiveResult(signing.intent, Activity.RESULT_OK, new Intent().putExtra("img_url", signed));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				PDFView pdf = (PDFView) viewer.findViewById(R.id.pdf_content);
				// After signing, the viewer stores the URL as the receipt's SignPath and drops to
				// the single signed page. It shows that page from a local file named by the MD5 of
				// the URL.
				return signed.equals(receipt().getString("SignPath")) && "1/1".equals(((TextView) viewer.findViewById(R.id.text_pages)).getText().toString())
						&& pdf.getVisibility() == View.VISIBLE && pdf.getFile().getName().equals(utility.Digest.md5(signed) + ".pdf");
			}
		});
		assertEquals(View.GONE, viewer.findViewById(R.id.btn_sign).getVisibility());
		screenshot(viewer, "receipt_signed");
	}

	@Test
	public void missingSigningAppIsOfferedForInstall() throws Exception {
		final DocumentViewerActivity viewer = openReceipt();
		// With activity checks on, starting an intent that no activity handles fails, as on a
		// device without the signing app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		viewer.findViewById(R.id.btn_sign).performClick();
		alert("你没有安装签名应用，是否去安装？");
		// Turned off again so the install intent behind the button can be started even though
		// nothing resolves it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] install = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				install[0] = shadowOf(viewer).getNextStartedActivity();
				return install[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent points at a local file whose bytes must equal the APK the stub server
		// serves.
		byte[] apk = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
		assertTrue(java.util.Arrays.equals(server.files.get(OrderPages.SIGNATURE_APK), apk));
		// Without signing, SignPath stays empty.
		assertEquals("", receipt().getString("SignPath"));
	}
}
