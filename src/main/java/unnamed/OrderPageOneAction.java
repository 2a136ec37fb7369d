/*
 * Button listener that moves its PaymentCanvas to state 1 through setStateOf when it fires.
 */
package unnamed;

final class OrderPageOneAction implements Listener {
    private final PaymentCanvas owner;

    OrderPageOneAction(PaymentCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(Event btn){
    	PaymentCanvas.setStateOf(this.owner, (byte) 1);
    }
}
