/*
 * Top-button listener that pages a PageScrollPanel forward and, only once its last page is
 * showing, hands the event to the wrapped listener; a null source is ignored.
 */
package unnamed;

final class NextPageListener implements Listener {
    private final Listener listener;
    private final PageScrollPanel panel;
    NextPageListener(PageScrollPanel panel,Listener l) {
        this.panel = panel;
        this.listener = l;
    }
    public final void handle(Event source) {
        if (source != null) {
            if (this.panel.isLastPage()) {
                if (this.listener != null) {
                    this.listener.handle(source);
                }
            }
            else {
                this.panel.nextPage();
            }
        }
    }
}
