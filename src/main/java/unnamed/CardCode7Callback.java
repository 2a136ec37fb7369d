/*
 * Listener that ignores the event and moves its OrderFlow to state 7 through setStateOf.
 */
package unnamed;

final class CardCode7Callback implements Listener {

    private final OrderFlow owner;

    CardCode7Callback(OrderFlow flow) {
        this.owner = flow;
    }

    @Override
    public final void handle(Event widget) {
        OrderFlow.setStateOf(owner, (byte) 7);
    }
}
