/*
 * Button listener that moves its PaymentCanvas to state 8, the retry page, through setStateOf.
 */
package unnamed;

final class StateEightAction implements Listener {
    private final PaymentCanvas owner;

    StateEightAction(PaymentCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(Event btn) {
    	PaymentCanvas.setStateOf(this.owner, (byte) 8);
    }
}
