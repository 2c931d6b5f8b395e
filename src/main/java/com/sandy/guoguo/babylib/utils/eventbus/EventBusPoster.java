package com.sandy.guoguo.babylib.utils.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts app events on the default EventBus and (un)registers their receivers.
 */
public class EventBusPoster {
    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(MdlEventBus event) {
        EventBus.getDefault().post(event);
    }
}
