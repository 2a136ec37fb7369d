/*
 * Button listener that moves its PaymentCanvas to state 9, the second retry page, through
 * setStateOf.
 */
package unnamed;

final class StateNineAction implements Listener {
    private final PaymentCanvas owner;

    StateNineAction(PaymentCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(Event btn) {
    	PaymentCanvas.setStateOf(this.owner, (byte) 9);
    }
}
