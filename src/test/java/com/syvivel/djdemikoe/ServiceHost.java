package com.syvivel.djdemikoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the app's services under Robolectric: one instance of each service,
 * created when it is first started or bound, receives the intents that the app started, in order.
 */
final class ServiceHost
{
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Robolectric lists the intents of bindService calls among the started ones; these are not
	 * delivered to onStartCommand
	 */
	private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
	private static Application servicesApp;
	private static int startId;

	private ServiceHost()
	{
	}

	/**
	 * @return The running instance of the service, created on first use
	 */
	@SuppressWarnings("unchecked")
	static <T extends Service> T get(Class<T> serviceClass)
	{
		freshProcess();
		Service service = services.get(serviceClass);

		if (service == null)
		{
			service = IntentService.class.isAssignableFrom(serviceClass)
					? Robolectric.buildIntentService((Class<? extends IntentService>)serviceClass).create().get()
					: Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}

		return (T)service;
	}

	/**
	 * Each test has an application of its own: its services, and what the app keeps in static
	 * fields, start afresh, as in a new process
	 */
	private static void freshProcess()
	{
		if (servicesApp == RuntimeEnvironment.getApplication())
			return;

		services.clear();
		bindIntents.clear();
		servicesApp = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
		Audio539895_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * @return The app's LocalBroadcastManager of this test
	 */
	static LocalBroadcastManager broadcasts()
	{
		freshProcess();
		return LocalBroadcastManager.getInstance(servicesApp);
	}

	/**
	 * Lets bindService calls with this intent's action and component reach the service
	 */
	static <T extends Service> T bindable(Intent intent)
	{
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		Class<? extends Service> serviceClass = classOf(intent);
		T service = (T)get(serviceClass);
		bindIntents.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
		return service;
	}

	/**
	 * Delivers the intents started so far, and those they start in turn, running each IntentService's
	 * work to its end
	 */
	static void runStartedServices()
	{
		Application app = RuntimeEnvironment.getApplication();

		for (int ii = 0; ii < 200; ii++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();

			if (intent == null)
				return;

			if (!bindIntents.contains(new Intent.FilterComparison(intent)))
				deliver(intent);
		}
	}

	/**
	 * Hands one intent to its service and, for an IntentService, waits until its work is done
	 */
	static void deliver(Intent intent)
	{
		Service service = get(classOf(intent));
		service.onStartCommand(intent, 0, ++startId);

		if (service instanceof IntentService)
		{
			Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(looper).idle();
		}

		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> classOf(Intent intent)
	{
		try
		{
			return (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
