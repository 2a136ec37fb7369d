/*
 * Event listener that sets its owning PaymentCanvas back to state 0 whenever handled.
 */
package unnamed;

final class ResetAction implements Listener{
	
	private final PaymentCanvas owner;
	
	ResetAction(PaymentCanvas x) {
		this.owner = x;
	}
	

	public void handle(Event w) {
		PaymentCanvas.setStateOf(owner, (byte)0);
	}

}
