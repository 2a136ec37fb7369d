package unnamed;

/**
 * 组件监听器：组件被按键或点中时，PressNotifier/FocusNotifier 把组件交给 handle
 */
public interface Listener
{
	/**
	 * Receives the component that was pressed or focused; implementations decide what follows.
	 */
	public void handle(Event widget);
}
