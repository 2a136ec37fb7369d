package unnamed;

/**
 * 事件监听器：收到事件时将关联 PaymentCanvas 的状态设为 2
 */
final class PayResultListener implements Listener {
	/** 关联的PaymentCanvas实例 */
	private final PaymentCanvas canvas;

	/**
	 * 构造函数
	 *
	 * @param canvas 关联的PaymentCanvas实例
	 */
	PayResultListener(PaymentCanvas canvas) {
		this.canvas = canvas;
	}

	public final void handle(Event event) {
		// State 2 is set on the canvas through its static setter.
		PaymentCanvas.setStateOf(canvas, (byte) 2);
	}
}
