/*
 * On any event, selects type 0 on its SimTypeCanvas, then calls stopRunning on it with false.
 */
package unnamed;

final class SimTypeZeroAction implements Listener {
   private final SimTypeCanvas owner;

   SimTypeZeroAction(SimTypeCanvas owner) {
      this.owner = owner;
   }

   public final void handle(Event widget) {
      SimTypeCanvas.setSelectedType(this.owner, (byte)0);
      SimTypeCanvas.stopRunning(this.owner, false);
   }
}
