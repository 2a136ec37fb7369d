/*
 * Listener that ignores the event and moves its OrderFlow to state 2 through setStateOf.
 */
package unnamed;

final class CardCode2Callback implements Listener {

    private final OrderFlow owner;

    CardCode2Callback(OrderFlow flow) {
        this.owner = flow;
    }

    @Override
    public final void handle(Event widget) {
        OrderFlow.setStateOf(owner, (byte) 2);
    }
}
