/*
 * Static wrappers over EventBus.getDefault(), so every register, unregister and post uses one
 * process-wide bus.
 */
package com.dormefen.videoclip.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Everything goes through the default bus, so a POSTING subscriber may cancel delivery there.
 */
public class EventBusUtils {

	public static void register(Object subscriber) {
		EventBus.getDefault().register(subscriber);
	}

	public static void unregister(Object subscriber) {
		EventBus.getDefault().unregister(subscriber);
	}

	/**
	 * May be called from any thread; MAIN subscribers get the event on the main thread.
	 */
	public static void post(Object event) {
		EventBus.getDefault().post(event);
	}
}
