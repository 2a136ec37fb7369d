/*
 * Runnable that, when run, calls the stored listener's handle with the stored target event; the
 * first constructor argument is not kept.
 */
package unnamed;

final class FocusNotifier implements Runnable {

    private final Listener callback;
    private final Event target;

    FocusNotifier(Event widget, Listener listener, Event newTarget) {
        this.callback = listener;
        this.target = newTarget;
    }

    @Override
    public final synchronized void run() {
        this.callback.handle(this.target);
    }
}
