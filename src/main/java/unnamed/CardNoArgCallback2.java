/*
 * Listener that ignores the event and calls OrderFlow.advanceOf on its owning flow.
 */
package unnamed;

final class CardNoArgCallback2 implements Listener {

    private final OrderFlow owner;

    CardNoArgCallback2(OrderFlow flow) {
        this.owner = flow;
    }

    @Override
    public final void handle(Event widget) {
        OrderFlow.advanceOf(owner);
    }
}
