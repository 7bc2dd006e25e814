/*
 * Wraps the default EventBus instance with register and unregister calls that are safe to repeat,
 * plus posting of app Event objects.
 */
package com.nornenix.photograph.gxyxy.util;

import com.nornenix.photograph.gxyxy.base.Event;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus 注册、注销与发送
 */
public class EventBusUtil {

    public static void register(Object subscriber) {
        // The isRegistered check turns a repeated register into a no-op instead of an EventBus
        // error.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void sendEvent(Event event) {
        EventBus.getDefault().post(event);
    }

    public static void sendStickyEvent(Event event) {
        // EventBus also keeps a sticky event and delivers it to subscribers that register later.
        EventBus.getDefault().postSticky(event);
    }
}
