/*
 * Lazily created singleton that registers itself with the default EventBus when it is created. It
 * reacts to one sticky Message event by logging the user in. Calling init again reuses the
 * existing instance.
 */
package com.pelsatra.reader.catalog;

import android.os.Message;

import com.pelsatra.reader.entity.UserAccount;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EventSubscriber  {

    private static volatile EventSubscriber instance = null;

    public static void init(){
        getInstance();
    }

    private static EventSubscriber getInstance(){
        if(instance == null){
            // Double-checked locking on a volatile field ensures only one instance is created and
            // registered across threads.
            synchronized (EventSubscriber.class){
                if(instance == null){
                    instance = new EventSubscriber();
                    instance.register();

                }
            }
        }
        return instance;
    }

    private EventSubscriber() {
    }

    /**
     * Because the subscription is sticky, a matching Message posted before init is still delivered
     * on registration; the handler runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventBus(Message msg){
        if (msg.what == 2147483616) {
            UserAccount.getInstance().login(true);
        }
    }

    private void syncBookshelf(boolean initLogin){
    }

    private void register(){

        EventBus.getDefault().register(this);

    }

    private void unregister(){

        EventBus.getDefault().unregister(this);

    }

    public static void prepare() {
    }
}
