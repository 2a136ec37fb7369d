/*
 * Event listener that sets its owning PaymentCanvas to state 7 whenever handled.
 */
package unnamed;

final class ErrorAction implements Listener{
	
	private final PaymentCanvas owner;
	
	ErrorAction(PaymentCanvas x) {
		this.owner = x;
	}
	

	public void handle(Event w) {
		PaymentCanvas.setStateOf(owner, (byte)7);
	}

}
