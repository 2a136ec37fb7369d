/*
 * Keeps one on-screen log form that collects messages as text items and echoes each one to
 * standard output. getInstance has to run before show or the back command, because only the
 * constructor stores the Display and the Canvas to return to, and it is also what attaches the
 * back and clear commands. log works before that, because the form is created statically. The back
 * command switches the display back to the canvas, and the clear command empties the form.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ConsolePanel implements CommandListener{
    /** 
     * 当前显示对象
     */
    private static Display display = null;

    /** 
     * 控制台显示对象
     */
    private static Form consoleForm = new Form("控制台信息");

    /** 
     * 命令 返回
     */
    private static Command backCommand = new Command("返回", Command.BACK, 1);

    /** 
     * 命令 清空
     */
    private static Command clearCommand = new Command("清空", Command.OK, 1);

    
    private static Canvas canvas = null;

    /** 
     * 单例模式
     */
    private static ConsolePanel m_cp = null;

    /**
     * Creates a new instance of ConsolePanel
     */
    private ConsolePanel(Display display, Canvas canvas) {
        this.canvas = canvas;
        this.display = display;
        consoleForm.setCommandListener(this);
        consoleForm.addCommand(backCommand);
        consoleForm.addCommand(clearCommand);
    }
    
    /**
     * 获取控制台实例
     * @param display
     * @param canvas
     * @return
     */
    public static ConsolePanel getInstance(Display display, Canvas canvas){
        // Only the first call builds the panel, so the display and canvas passed in later calls
        // are ignored.
        if (m_cp == null) {
            m_cp = new ConsolePanel(display, canvas);
        }
        return m_cp;
    }
    
    /**
     * 输出日志信息
     * @param message
     */
    public static void log(String message) {
        if (consoleForm != null) {
            // Each message becomes a separate item with an empty label, and the form keeps growing
            // until the clear command is used.
            consoleForm.append(new StringItem("", message));
            System.out.println(message);
        }
    }

    /**
     * 显示控制台对象
     */
    public static void show() {
        if (consoleForm != null) {
            // This needs getInstance to have run first, because display is assigned only in the
            // constructor.
            display.setCurrent(consoleForm);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(backCommand)) {
            display.setCurrent(null);
            display.setCurrent(canvas);
        } else if (c.equals(clearCommand)) {
            if(consoleForm != null){
                // deleteAll removes every logged item, but the commands and the listener stay
                // attached to the form.
                consoleForm.deleteAll();
            }
        }
    }
}
