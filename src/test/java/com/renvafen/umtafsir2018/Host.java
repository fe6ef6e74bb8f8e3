/*
 * Stands in for Android in Robolectric tests: launch registers binders for the app's service
 * intents and sets up the launcher activity, service keeps one live instance per service class,
 * and pump keeps running started services, AsyncTasks and main-looper work until a round finds
 * none. All state is static, and newProcessForNewTest, called from service and pump, clears it
 * together with the app's static fields whenever Robolectric hands out a new Application.
 */
package com.renvafen.umtafsir2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the launcher and the tests: starts the app from the manifest's launcher
 * intent, binds its services to real instances and runs what it starts.
 */
final class Host {

	/**
	 * An IntentService is removed once its work runs, so its next start builds a new instance.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Every AsyncTask goes through this executor and runs only when pump calls runAll.
	 */
	private static PausedExecutorService asyncTasks;
	static ActivityController<Audio455497> controller;
	/**
	 * Keeps rising across services, so each onStartCommand gets a new start id.
	 */
	private static int startId;
	private static Application application;

	private Host() {
	}

	/** Starts the app as the launcher does: created, started, resumed; its services bound and run. */
	static Audio455497 launch() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService player = service(AudioService.class);
		// Registered before the activity is built, so its binds during setup find these binders.
		bind(new Intent("com.renvafen.umtafsir2018.audio.action.START", null, app, AudioService.class), player);
		bind(new Intent(player.getPlayAction(), null, app, AudioService.class), player);
		bind(new Intent("com.renvafen.umtafsir2018.AudioCache.action.START", null, app, AudioCacheService.class),
				service(AudioCacheService.class));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Audio455497.class, launch).setup();
		// Runs what the activity's start set off, such as service starts and tasks.
		pump();
		return controller.get();
	}

	/** Stops and destroys the launched screen, as leaving the app does. */
	static void close() {
		controller.pause().stop().destroy();
		pump();
	}

	private static void bind(Intent intent, Service service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}

	/** The running instance of a service, created when it isn't running. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		newProcessForNewTest();
		T service = (T) services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			if (service instanceof IntentService) {
				// its worker waits until every start of the round has come in
				shadowOf(workerLooper((IntentService) service)).pause();
			}
			services.put(cls, service);
		}
		return service;
	}

	/** Runs the queued service starts, AsyncTasks and main looper tasks until none is left. */
	static void pump() {
		newProcessForNewTest();
		// Stops at the first round that found no work; 100 busy rounds in a row mean something
		// keeps rescheduling itself.
		for (int round = 0; round < 100; round++) {
			boolean busy = runServices();
			busy |= asyncTasks.runAll() > 0;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			if (!busy) {
				return;
			}
		}
		throw new IllegalStateException("the app does not settle");
	}

	/** Runs the queued service starts and the IntentServices' work; what they send waits. */
	static boolean runServices() {
		boolean busy = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			busy = true;
			try {
				// The intent's component names the class, which goes to the live instance or a
				// newly created one.
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Copied to an array because the loop removes entries from the map.
		for (Service service : services.values().toArray(new Service[0])) {
			if (service instanceof IntentService) {
				shadowOf(workerLooper((IntentService) service)).idle();
				// an IntentService ends once its queue is done
				service.onDestroy();
				services.remove(service.getClass());
				// Busy so pump runs another round for whatever the finished work sent.
				busy = true;
			}
		}
		return busy;
	}

	private static void newProcessForNewTest() {
		// Robolectric gives each test a new Application, so a changed instance marks a new test.
		if (RuntimeEnvironment.getApplication() != application) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
			// what a new process starts without
			for (Class<?> cls : new Class<?>[] { LocalBroadcastManager.class, Audio455497_PlaylistManager.class,
					AudioCacheService.class, AudioService.class }) {
				for (Field field : cls.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& !field.getType().isPrimitive() && !field.getName().equals("mLock")) {
						try {
							field.setAccessible(true);
							field.set(null, null);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
			asyncTasks = new PausedExecutorService();
			// AsyncTasks now queue here and run only on runAll.
			ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			// IntentService's worker looper is private, read by reflection so it can be paused and
			// idled.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

}
