/*
 * Picks and starts the billing handler for the SIM. When an SMS center number exists, start uses
 * PaymentCanvas if detectCardType returns 0 and OrderFlow otherwise, then registers the handler
 * with ConsolePanel. Without a number, start only stores the MIDlet and title. A later requestCard
 * then shows a SimTypeCanvas and blocks on this object's monitor until accept starts a handler for
 * the given card type, builds the result and wakes the waiting thread. Most state is in static
 * fields shared with the single instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import unnamed.BillingCanvas.BillingCallback;
import unnamed.Event.Handler;

public final class CardSessionManager
        implements ByteListener {

    private static CardSessionManager instance = null;
    private static BillingCanvas handler = null;
    private static boolean busy = false;
    private static MIDlet midlet = null;
    private static String appTitle = null;
    private static int retryCount = 0;
    private static int sessionId = 0;
    private static BillingCallback selection = null;
    private static Handler callbacks = null;
    private static String statusText = null;
    private static Displayable previousScreen = null;
    private boolean pending = false;
    private boolean requested = false;
    private Toggle result = null;
    private int requestType = 0;
    private String requestText = null;
    private boolean requestFlag = false;
    private String requestExtra = null;

    /**
     * The instance is created once and reused on later calls; busy is cleared on every call.
     */
    public static void start(MIDlet midletRef, String title) {
        busy = false;
        if (instance == null) {
            instance = new CardSessionManager();
        }

        String smsCenterNumber = ByteCodec.getSmsCenter();
        if (smsCenterNumber != null) {
            int cardType = ByteCodec.detectCardType();
            if (cardType == 0) {
                PaymentCanvas.start2(midletRef, title);
                handler = PaymentCanvas.getInstance();
            } else {
                OrderFlow.start3(midletRef, title);
                handler = OrderFlow.getInstance();
            }
            Display display = Display.getDisplay(midletRef);
            ConsolePanel.getInstance(display, handler);
        } else {
            // card type unknown: remember the MIDlet and ask the user later
            midlet = midletRef;
            appTitle = title;
        }
    }

    public static CardSessionManager getInstance() {
        return instance;
    }

    /**
     * With a handler already chosen, it delegates at once. Otherwise it saves the arguments for
     * accept and blocks, so accept must be called from another thread. Any exception is logged and
     * gives Toggle(false, extraData).
     */
    public final Toggle requestCard(int cardType, String extraData, boolean requestFlag, String requestExtra) {
        try {
            // Set before branching so accept knows a caller is waiting, and builds result instead
            // of calling handleResult.
            this.requested = true;
            if (handler != null) {
                return handler.createResult(cardType, extraData, requestFlag, requestExtra);
            } else {
                requestType = cardType;
                requestText = extraData;
                this.requestFlag = requestFlag;
                this.requestExtra = requestExtra;
                SimTypeCanvas simTypeCanvas = new SimTypeCanvas(this);
                MIDlet dlet = midlet;
                SimTypeCanvas simTypeRef = simTypeCanvas;
                if (midlet != null) {
                    // The current screen is saved so accept can pass it to
                    // BillingCanvas.rememberDisplay after the SIM choice.
                    previousScreen = Display.getDisplay(dlet).getCurrent();
                    Display.getDisplay(dlet).setCurrent(simTypeRef);
                }
                // blocks until accept() delivers the result
                waitForCallback();
                return result;
            }
        } catch (Exception e) {
            Exception exception = e;
            unnamed.ConsolePanel.log(e.toString());
            exception.printStackTrace();
            return new Toggle(false, extraData);
        }
    }

    /**
     * wait needs this object's monitor, which is why the method is synchronized. notifyWaiters
     * locks the same monitor.
     */
    private synchronized void waitForCallback() {
        try {
            System.out.println("LdysTools myWait start");
            this.wait();
        } catch (Exception exception) {
            System.out.println("LdysTools myWait error");
            exception.printStackTrace();
        }
        System.out.println("LdysTools myWait over");
    }

    private synchronized void notifyWaiters() {
        System.out.println("LdysTools myNotify start");
        notifyAll();
        System.out.println("LdysTools myNotify over");
    }

    /**
     * Uses the midlet and appTitle stored by start: 0 starts PaymentCanvas, and any other value
     * starts OrderFlow. The new handler is given the saved previous screen, and its listener and
     * component are cleared.
     */
    public final void accept(byte cardType) {
        System.out.println((new StringBuffer()).append("selectCardTypeCallback cardType= ").append(cardType).toString());
        if (cardType == 0) {
            PaymentCanvas.start2(midlet, appTitle);
            handler = PaymentCanvas.getInstance();
        } else {
            OrderFlow.start3(midlet, appTitle);
            handler = OrderFlow.getInstance();
        }
        Display display = Display.getDisplay(midlet);
        ConsolePanel.getInstance(display, handler);
        BillingCanvas.rememberDisplay(previousScreen);
        handler.setBillingListener((BillingCallback) null);
        handler.addComponent((Handler) null);
        // requested means requestCard is blocked in waitForCallback. result must be set before
        // notifyWaiters so the woken thread returns it.
        if (requested) {
            result = handler.createResult(requestType, requestText, requestFlag, requestExtra);
            notifyWaiters();
        } else {
            handler.handleResult(requestType, requestText, requestFlag, requestExtra);
        }
    }
}
