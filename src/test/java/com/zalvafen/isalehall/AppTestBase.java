package com.zalvafen.isalehall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.service.CustomPushMessageService;
import com.zalvafen.isalehall.ui.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import network.HttpQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.OrderPages;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the backend stand-in, started in-process on a free port and
 * reset to its seed data before each test; the settings of the server and signature service addresses
 * point the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	protected static StubServer server;
	/** The push service, bound by the activities as Android would bind it. */
	protected CustomPushMessageService pushService;

	@Before
	public void setUpServer() throws Exception {
		if (server == null)
			server = StubServer.start(0);
		else
			server.reset();
		HttpQuery.cookies.getCookieStore().removeAll();
		setStatic(Account.class, "currentAccount", null);
		Constants.isDevMode = false;
		Server.ServerAddress = server.address();
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("server_address", server.address())
				.putString("signature_address", server.address())
				.putString("signature_app_url", server.address() + OrderPages.SIGNATURE_APK).commit();
		pushService = Robolectric.buildService(CustomPushMessageService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CustomPushMessageService.class), pushService.onBind(null));
	}

	/** The activities the test started through launch() and next(). */
	static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<ActivityController<?>>();

	/** Ends the test's activities as Android would, so their timers and polls stop with the test. */
	@After
	public void endActivities() {
		for (int i = started.size() - 1; i >= 0; i--) {
			try {
				started.get(i).pause().stop().destroy();
			} catch (Exception alreadyEnded) {
				// finished or destroyed by the app itself
			}
		}
		started.clear();
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds (the app's network answers come back there). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out waiting");
	}

	/** Waits for the activity to start another one, then starts that one and returns it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(final Activity from) throws Exception {
		final Intent[] intent = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				intent[0] = shadowOf(from).getNextStartedActivity();
				return intent[0] != null;
			}
		});
		Class<T> cls = (Class<T>) Class.forName(intent[0].getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent[0]).setup();
		AppTestBase.started.add(controller);
		T activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the app from its launcher and returns the screen the start leads to. */
	protected static <T extends Activity> T launch() throws Exception {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		started.add(start);
		return next(start.get());
	}

	/** Stores the credentials as a login does, so the next launch logs in by itself. */
	protected static void storeLogin(String account, String password) throws Exception {
		Account.Cer cer = new Account.Cer();
		cer.account = account;
		cer.password = password;
		filesystem.LocalStorage.writeObject(filesystem.LocalStorage.getSavePath(RuntimeEnvironment.getApplication(), "server.account"), cer.encrypt());
	}

	/**
	 * Holds the stand-in's answers to the endpoint's calls whose parameter has the value (every call when
	 * param is null) until the returned latch is released, as a slow network would hold them.
	 */
	@SuppressWarnings("unchecked")
	protected static CountDownLatch hold(String api, final String param, final String value) throws Exception {
		Field f = StubServer.class.getDeclaredField("apis");
		f.setAccessible(true);
		final StubServer.Api answer = ((java.util.Map<String, StubServer.Api>) f.get(server)).get(api);
		final CountDownLatch latch = new CountDownLatch(1);
		server.api(api, new StubServer.Api() {
			public Object handle(stubserver.Request r) throws Exception {
				if (param == null || value.equals(r.get(param)))
					latch.await(60, TimeUnit.SECONDS);
				return answer.handle(r);
			}
		});
		return latch;
	}

	/** Draws the activity's window into target/screenshots/name.png. */
	protected static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertNotNull(file);
		return file;
	}
}
