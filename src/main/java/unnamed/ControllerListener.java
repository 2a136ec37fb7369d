/*
 * Listener that, on any event, sets the wrapped PaymentCanvas state to 7 through
 * PaymentCanvas.setStateOf.
 */
package unnamed;

final class ControllerListener implements Listener {
    private final PaymentCanvas controller;

    ControllerListener(final PaymentCanvas controller) {
        this.controller = controller;
    }

    public final void handle(final Event widget) {
        PaymentCanvas.setStateOf(controller, (byte) 7);
    }
}
