/*
 * Button listener that moves its PaymentCanvas to state 3, which sends again, through setStateOf.
 */
package unnamed;

final class StateThreeAction implements Listener {
    private final PaymentCanvas owner;

    StateThreeAction(PaymentCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(Event btn) {
    	PaymentCanvas.setStateOf(this.owner, (byte) 3);
    }
}
