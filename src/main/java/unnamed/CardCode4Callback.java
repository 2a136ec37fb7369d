/*
 * Listener that ignores the event and moves its OrderFlow to state 4 through setStateOf.
 */
package unnamed;

final class CardCode4Callback implements Listener {

    private final OrderFlow owner;

    CardCode4Callback(OrderFlow flow) {
        this.owner = flow;
    }

    @Override
    public final void handle(Event widget) {
        OrderFlow.setStateOf(owner, (byte) 4);
    }
}
