package unnamed;

/**
 * 事件监听器：收到事件时将关联 PaymentCanvas 的状态设为 7
 */
final class PayCancelListener implements Listener {
	/** 关联的PaymentCanvas实例 */
	private final PaymentCanvas controller;

	/**
	 * 构造函数
	 *
	 * @param pc 关联的PaymentCanvas实例引用
	 */
	PayCancelListener(PaymentCanvas pc) {
		controller = pc;
	}

	public final void handle(Event event) {
		// State 7 is set on the canvas through its static setter.
		PaymentCanvas.setStateOf(controller, (byte) 7);
	}
}
