/*
 * Runnable that, when run, passes the stored delegate event to the listener's handle; the first
 * constructor argument is not kept.
 */
package unnamed;

final class PressNotifier implements Runnable {

    private final Listener callback;
    private final Event target;

    PressNotifier(Event widget, Listener listener, Event delegate) {
        this.callback = listener;
        this.target = delegate;
    }

    @Override
    public final synchronized void run() {
        this.callback.handle(this.target);
    }
}
