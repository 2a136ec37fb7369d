/*
 * Bottom-button listener that pages a PageScrollPanel back and, only while its first page is
 * showing, hands the event to the wrapped listener; a null source is ignored.
 */
package unnamed;

final class PrevPageListener implements Listener {
    private final Listener listener;
    private final PageScrollPanel panel;

    PrevPageListener(PageScrollPanel panel,Listener l) {
        this.panel = panel;
        this.listener = l;
    }
    public final void handle(Event source) {
        if (source != null) {
            if (this.panel.isFirstPage()) {
                if (this.listener != null) {
                    this.listener.handle(source);
                }
            }
            else {
                this.panel.prevPage();
            }
        }
    }
}
