/*
 * Button listener that moves its PaymentCanvas to state 5, which confirms billing, through
 * setStateOf.
 */
package unnamed;

final class StateFiveAction implements Listener {
    private final PaymentCanvas owner;

    StateFiveAction(PaymentCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(Event btn){
    	PaymentCanvas.setStateOf(this.owner, (byte) 5);
    }
}
