/*
 * Broadcasts socket events to java.util.Observable observers as Event objects of type FAILURE or
 * MESSAGE, carrying the Response or the message text. getInstance() creates one shared instance
 * lazily. The volatile field and the second null check inside the lock stop two threads from each
 * creating an instance.
 */
package app.net.socket;

import java.util.Observable;

import okhttp3.Response;

public class SocketNotifier extends Observable {
    public static volatile SocketNotifier instance;

    public static SocketNotifier getInstance() {
        if (instance == null) {
            synchronized (SocketNotifier.class) {
                if (instance == null) {
                    instance = new SocketNotifier();
                }
            }
        }
        return instance;
    }

    public void notifyFailure(Throwable t, Response response) {
        // Needed before every broadcast: notifyObservers does nothing unless the changed flag is
        // set, and it clears the flag again.
        setChanged();
        Event event = new Event();
        event.type = EventType.FAILURE;
        event.payload = response;
        notifyObservers(event);
    }

    public void notifyMessage(String text) {
        setChanged();
        Event event = new Event();
        event.type = EventType.MESSAGE;
        event.payload = text;
        notifyObservers(event);

    }

    public class Event {
        public int type;
        public Object payload;
    }

    public class EventType {
        public static final int FAILURE = 0;
        public static final int MESSAGE = 1;
    }
}
