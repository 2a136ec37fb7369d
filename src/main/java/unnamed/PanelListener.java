/*
 * On any event, sets the panel's selected type to 1, then calls SimTypeCanvas.stopRunning with
 * false.
 */
package unnamed;

final class PanelListener implements Listener {
    private final SimTypeCanvas panel;

    PanelListener(final SimTypeCanvas panel) {
        this.panel = panel;
    }

    public final void handle(final Event widget) {
        SimTypeCanvas.setSelectedType(panel, (byte) 1);
        SimTypeCanvas.stopRunning(panel, false);
    }
}
