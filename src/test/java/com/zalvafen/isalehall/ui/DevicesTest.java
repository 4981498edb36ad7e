/*
 * Robolectric tests that drive the app's device dialogs on a landscape pad-sized screen: the ID
 * card list, the Bluetooth ID card reader, the camera and the barcode scanner. Each test signs in
 * a pad user and shows a dialog through the activity's fragment manager. It then feeds fake
 * hardware input through shadows, such as bonded Bluetooth devices with pre-written socket input,
 * a fake surface holder and camera preview frames. Finally it waits for the dialog's callback and
 * checks that the dialog dismissed itself. Uploaded images are fetched back from the stub server
 * by their savePath, and screenshots go to target/screenshots.
 */
package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReaderDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Devices;

// Run as the pad user.
@Config(qualifiers = "w1024dp-h768dp-land")
public class DevicesTest extends AppTestBase {

	@Test
	public void centralScannerCardIsPickedAndDrawnAndUploaded() throws Exception {
		MainActivity pad = padUser();
		// One-element arrays let the callback lambdas store results that the test reads later,
		// since lambdas can only capture effectively final locals.
		final IDCardInfo[] card = new IDCardInfo[1];
		final IDCardImage[] image = new IDCardImage[1];
		final List<Pair<String, String>> uploaded = new ArrayList<Pair<String, String>>();
		// as the web page's app://idcard does: the card is drawn and both sides uploaded
		IDCardListDialog dlg = new IDCardListDialog(c -> {
			card[0] = c;
			image[0] = IDCardImage.create(pad, c);
			image[0].upload((ok, message, urls) -> uploaded.add(urls));
		});
		show(dlg, pad);
		ListView list = dlg.getView().findViewById(R.id.list);
		// The stub server's central store gives this shop two cards before anything is read.
		waitUntil(() -> list.getCount() == 2);
		shot(dlg, "idcard_list");
		// Picking the first row runs the callback above: the card is drawn into front and back
		// images, and both are uploaded.
		shadowOf(list).performItemClick(0);
		// The upload is asynchronous, so the asserts below wait for its callback to deliver the
		// pair of server responses.
		waitUntil(() -> uploaded.size() == 1);
		assertEquals("刘婷", card[0].name);
		assertEquals("330108199506182028", card[0].idNumber);
		assertTrue(card[0].photo.length > 0);
		// Picking a card also closes the list dialog.
		assertFalse(dlg.isAdded());
		save(image[0].getFront(), "idcard_front");
		save(image[0].getBack(), "idcard_back");
		// Each side's upload answers with a JSON object whose savePath is a server-relative path,
		// and the two must differ.
		String front = JSON.parseObject(uploaded.get(0).first).getString("savePath");
		String back = JSON.parseObject(uploaded.get(0).second).getString("savePath");
		assertNotEquals(front, back);
		// The served files are decoded to check that the drawn bitmaps arrived whole; fetch runs
		// once for the data and once more for its length.
		assertEquals(856, BitmapFactory.decodeByteArray(fetch(front), 0, fetch(front).length).getWidth());
		assertEquals(540, BitmapFactory.decodeByteArray(fetch(back), 0, fetch(back).length).getHeight());
	}

	@Test
	public void bluetoothReadCardIsHandedBackThenListed() throws Exception {
		MainActivity pad = padUser();
		BluetoothDevice reader = device("IDCReader");
		// A second bonded device with another name shows that the dialog picks the reader out of
		// the bonded set.
		bond(device("JBL Go"), reader);
		// The dialog reads these bytes once it connects: a card record written as Key=value lines
		// and closed by an empty line.
		shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(
				("Name=孙悦\nGender=女\nNation=汉\nBirthday=1992-04-05\nAddress=浙江省杭州市滨江区网商路599号\n"
						+ "Number=330108199204050021\nIssuingAuthority=杭州市公安局滨江分局\nValidityPeriod=2016.05.01-2026.05.01\n\n").getBytes("UTF-8"));
		final IDCardInfo[] card = new IDCardInfo[1];
		IDCardReaderDialog dlg = new IDCardReaderDialog(c -> card[0] = c);
		show(dlg, pad);
		View scan = dlg.getView().findViewById(R.id.btn_scan);
		assertTrue(scan.isEnabled());
		shot(dlg, "idcard_reader");
		scan.performClick();
		waitUntil(() -> card[0] != null);
		assertEquals("孙悦", card[0].name);
		// Date.getYear counts from 1900, so adding 1900 gives the expiry year taken from the end
		// of ValidityPeriod.
		assertEquals(2026, 1900 + card[0].expiryDate.getYear());
		assertFalse(dlg.isAdded());
		// the read card went to the central store and now heads the shop's list
		waitUntil(() -> Devices.idcards.size() == 4);
		IDCardListDialog list = new IDCardListDialog(c -> card[0] = c);
		show(list, pad);
		ListView view = list.getView().findViewById(R.id.list);
		waitUntil(() -> view.getCount() == 3);
		assertEquals("孙悦", ((com.zalvafen.isalehall.net.People.IDCardIndexItem) view.getItemAtPosition(0)).Name);
	}

	@Test
	public void readButtonFollowsPairedReadersAndAFailedReadLetsTheUserRetry() throws Exception {
		MainActivity pad = padUser();
		// no Bluetooth at all: the central list still works
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		IDCardListDialog dlg = open(pad);
		waitUntil(() -> ((ListView) dlg.getView().findViewById(R.id.list)).getCount() == 2);
		assertFalse(dlg.getView().findViewById(R.id.btn_scan).isEnabled());
		dlg.dismiss();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		// a nameless paired device and a reader model createReaderForDevice does not know
		bond(device(null), device("CVR-200"));
		IDCardListDialog none = open(pad);
		assertFalse(none.getView().findViewById(R.id.btn_scan).isEnabled());
		none.dismiss();
		BluetoothDevice reader = device("SS-628");
		// setBondedDevices replaces the whole bonded set, so the earlier devices are passed again
		// together with the known reader model.
		bond(device(null), device("CVR-200"), reader);
		// the reader answers with no card on it
		shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write("\n".getBytes());
		IDCardListDialog fail = open(pad);
		View scan = fail.getView().findViewById(R.id.btn_scan);
		assertTrue(scan.isEnabled());
		scan.performClick();
		TextView status = fail.getView().findViewById(R.id.bluetooth_status);
		// Only the status text reports the failure, so the test waits for that exact message.
		waitUntil(() -> status.getText().toString().equals("读卡失败，请将身份证放在读卡器上重试"));
		// After a failed read the dialog stays open, with both scan and back shown so the user can
		// retry.
		assertEquals(View.VISIBLE, scan.getVisibility());
		assertEquals(View.VISIBLE, fail.getView().findViewById(R.id.btn_back).getVisibility());
		assertTrue(fail.isAdded());
	}

	@Test
	public void cameraPhotoIsScaledHandedBackAndUploaded() throws Exception {
		MainActivity pad = padUser();
		final Bitmap[] photo = new Bitmap[1];
		final JSONObject[] saved = new JSONObject[1];
		// as the web page's app://camera does
		CameraDialog dlg = new CameraDialog(pic -> {
			photo[0] = pic;
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			pic.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
			Server.upload(jpeg.toByteArray(), "myfile", "myfile.jpg", "image/jpeg", (ok, message, data) -> saved[0] = data);
		});
		// startPreview brings the surface up so the dialog opens the camera, then returns that
		// camera.
		Camera camera = startPreview(show(dlg, pad));
		View shoot = dlg.getView().findViewById(R.id.btn_shoot);
		assertTrue(shoot.isEnabled());
		shot(dlg, "camera");
		shoot.performClick();
		// A plain 1600x1200 colour image stands in for the sensor's shot.
		Bitmap taken = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		taken.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// the camera delivers the JPEG to the callback takePicture was given
		((Camera.PictureCallback) ReflectionHelpers.getField(camera, "mJpegCallback")).onPictureTaken(jpeg.toByteArray(), camera);
		waitUntil(() -> saved[0] != null);
		// 1600x1200 comes back as 800x600, which is half on each side.
		assertEquals(800, photo[0].getWidth());
		assertEquals(600, photo[0].getHeight());
		assertFalse(dlg.isAdded());
		byte[] served = fetch(saved[0].getString("savePath"));
		assertEquals(800, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
	}

	@Test
	public void barcodeInPreviewFrameIsHandedBackOnce() throws Exception {
		MainActivity pad = padUser();
		final List<String> results = new ArrayList<String>();
		BarcodeScannerDialog dlg = new BarcodeScannerDialog(results::add);
		Camera camera = startPreview(show(dlg, pad));
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 preview frame holds width*height luma bytes followed by half as many chroma
		// bytes, hence the factor 3/2.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < size.width * size.height; i++)
			frame[i] = (byte) (i % size.width * 255 / size.width);
		shadowOf(camera).invokePreviewCallback(frame);
		// A gradient holds no barcode, so nothing is handed back yet.
		assertTrue(results.isEmpty());
		Bitmap preview = ((BitmapDrawable) ((ImageView) dlg.getView().findViewById(R.id.image_preview)).getDrawable()).getBitmap();
		int pixel = preview.getPixel(preview.getWidth() / 2, preview.getHeight() - 1);
		// The bottom-centre preview pixel must be a bright gray. The gradient only gives that near
		// the frame's right edge, so the preview shows the frame turned.
		assertTrue(Color.red(pixel) > 150 && Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
		shot(dlg, "barcode_scanner");
		// an IMEI barcode, upright on the portrait screen: across the landscape sensor frame
		BitMatrix code = new Code128Writer().encode("860012345678901", BarcodeFormat.CODE_128, 260, 100);
		// A white luma background, so only the code's bars are dark.
		for (int i = 0; i < size.width * size.height; i++)
			frame[i] = (byte) 255;
		// Code column j goes to frame row 110+j and code row i goes to frame column 270+i. The
		// bars therefore lie turned in the frame, over rows 110 to 369 and columns 270 to 369.
		for (int j = 0; j < 260; j++)
			for (int i = 0; i < 100; i++)
				frame[(110 + j) * size.width + 270 + i] = (byte) (code.get(j, i) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		// The decoded result is delivered through the main looper, so it is run before checking.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one entry: the code is handed back once and the dialog closes.
		assertEquals(Arrays.asList("860012345678901"), results);
		assertFalse(dlg.isAdded());
	}

	/**
	 * Stores the pad account's login and launches, which starts the pad's MainActivity.
	 */
	MainActivity padUser() throws Exception {
		storeLogin("wangfang", "pad123");
		return launch();
	}

	IDCardListDialog open(MainActivity pad) {
		return show(new IDCardListDialog(c -> {
		}), pad);
	}

	/**
	 * Idling the main looper commits the show transaction, so getView returns the dialog's view
	 * afterwards.
	 */
	static <T extends DialogFragment> T show(T dlg, MainActivity pad) {
		dlg.show(pad.getFragmentManager(), null);
		shadowOf(Looper.getMainLooper()).idle();
		return dlg;
	}

	/**
	 * A counter shared by every test, so each fake device gets its own address.
	 */
	static int paired;

	static BluetoothDevice device(String name) {
		// The pre-increment gives a fresh last address byte on every call.
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++paired));
		shadowOf(dev).setName(name);
		return dev;
	}

	static void bond(BluetoothDevice... devices) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	/** The surface comes up as on a device; returns the camera the dialog opened. */
	static Camera startPreview(DialogFragment dlg) {
		SurfaceView surface = dlg.getView().findViewById(R.id.surface_scanner);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Reproduces a device's order: surfaceCreated on every registered callback first, then
		// surfaceChanged with the view's size.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
		// The dialog keeps its opened camera in a private field named camera.
		return ReflectionHelpers.getField(dlg, "camera");
	}

	static byte[] fetch(String path) throws Exception {
		// The stub server serves uploaded files under the savePath that was returned, relative to
		// its address.
		try (InputStream in = new URL(server.address() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	static void shot(DialogFragment dlg, String name) throws Exception {
		// Pending layout and drawing run first, so the decor view has a size and its current
		// content.
		shadowOf(Looper.getMainLooper()).idle();
		View root = dlg.getDialog().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		save(bitmap, name);
	}

	static void save(Bitmap bitmap, String name) throws Exception {
		// The path is relative to the test run's working directory, and any missing parent folders
		// are created.
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void cameraScannerAndCardReadersSurviveTheScreenTurning() throws Exception {
		MainActivity pad = padUser();
		// Each dialog in turn is shown, the screen is turned, and the recreated copy of that
		// dialog is dismissed.
		for (DialogFragment dlg : new DialogFragment[] { new CameraDialog(pic -> {
		}), new BarcodeScannerDialog(code -> {
		}), new IDCardListDialog(c -> {
		}), new IDCardReaderDialog(c -> {
		}) }) {
			show(dlg, pad);
			// turn returns the recreated activity, and pad is reassigned so the next dialog is
			// shown on it.
			pad = ActionOrderTest.turn(pad);
			// Finding the dialog by class after the turn shows that the fragment manager restored
			// it.
			ActionOrderTest.shown(pad, dlg.getClass()).dismiss();
		}
	}

	@Test
	public void aBluetoothReadEndingWhileTheScreenIsOffIsHandedBackWhenItComesOn() throws Exception {
		MainActivity pad = padUser();
		final IDCardInfo[] card = new IDCardInfo[2];
		// the list dialog and the reader dialog alike
		DialogFragment[] dialogs = { new IDCardListDialog(c -> card[0] = c), new IDCardReaderDialog(c -> card[1] = c) };
		for (int i = 0; i < dialogs.length; i++) {
			BluetoothDevice reader = device("IDCReader");
			bond(reader);
			// each reader its own socket (Robolectric's devices share one)
			ShadowBluetoothDevice.reset();
			BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.randomUUID());
			DialogFragment dlg = show(dialogs[i], pad);
			// Both dialogs have a list, and waiting for entries lets the initial load finish
			// before the read starts.
			waitUntil(() -> ((ListView) dlg.getView().findViewById(R.id.list)).getCount() > 0);
			dlg.getView().findViewById(R.id.btn_scan).performClick();
			// Waiting for the connection makes sure the read is in progress before the activity
			// pauses.
			waitUntil(socket::isConnected);
			// performPause, called by reflection, pauses the activity the way the screen going off
			// does.
			ReflectionHelpers.callInstanceMethod(Activity.class, pad, "performPause");
			shadowOf(socket).getInputStreamFeeder().write(
					("Name=孙悦\nGender=女\nNation=汉\nBirthday=1992-04-05\nAddress=浙江省杭州市滨江区网商路599号\n"
							+ "Number=330108199204050021\nIssuingAuthority=杭州市公安局滨江分局\nValidityPeriod=2016.05.01-2026.05.01\n\n").getBytes("UTF-8"));
			// the read ends and its result comes back while the screen is off
			long end = System.currentTimeMillis() + 60000;
			// Waits until the socket closes and the main looper has posted work (the read's
			// result), with a 60 second limit.
			while ((socket.isConnected() || shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end)
				Thread.sleep(10);
			// The posted result is run while the activity is still paused, so it must hold the
			// result until resume.
			shadowOf(Looper.getMainLooper()).idle();
			// performResume is called by reflection with these two arguments to bring the activity
			// back.
			ReflectionHelpers.callInstanceMethod(Activity.class, pad, "performResume",
					ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "on"));
			// The lambda below needs an effectively final copy of the loop index.
			final int read = i;
			// The card arrives and the dialog closes only after the resume.
			waitUntil(() -> card[read] != null && !dlg.isAdded());
			assertEquals("孙悦", card[i].name);
		}
	}
}
