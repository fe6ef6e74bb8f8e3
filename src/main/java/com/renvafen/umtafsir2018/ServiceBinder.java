/*
 * Binder that refers to its service only weakly, so holding the binder does not keep the service
 * alive.
 */
package com.renvafen.umtafsir2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it holds the service.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected.
	 */
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
