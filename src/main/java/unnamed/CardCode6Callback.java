/*
 * Listener that ignores the event and moves its OrderFlow to state 6 through setStateOf.
 */
package unnamed;

final class CardCode6Callback implements Listener {

    private final OrderFlow owner;

    CardCode6Callback(OrderFlow flow) {
        this.owner = flow;
    }

    @Override
    public final void handle(Event widget) {
        OrderFlow.setStateOf(owner, (byte) 6);
    }
}
