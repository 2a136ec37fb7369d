/*
 * Creates the game canvas and starts the card session at construction, and keeps itself as a
 * static instance for the canvas to reach. It also offers display switching, exit, and opening web
 * pages through the platform.
 */
package screen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CardSessionManager;

/**
 * 游戏入口类
 */
public class GameMIDlet extends MIDlet
{
    private static GameMIDlet instance;
    
    public GameMIDlet()
    {
        // Set before the canvas is built, because the canvas constructor reaches getInstance
        // through setState; without this, a second MIDlet would be created.
        instance = this;
        new GameCanvas();
        CardSessionManager.start(this, "05");
    }
    
    public static GameMIDlet getInstance()
    {
        if(null == instance)
        {
            instance = new GameMIDlet();
        }
        return instance;
    }
    
    /**
     * 开始游戏
     */
    public void startApp() {
    }

    /**
     * 暂停游戏
     */
    public void pauseApp() {
    }

    /**
     * 退出游戏
     */
    public void destroyApp(boolean unconditional)
    {
        // Only notifies the platform; it does not stop the canvas thread or the music itself.
        notifyDestroyed();
    }
    
    /**
     * 界面切换到指定对象
     */
    public void setDisplay(Displayable displayable)
    {
        //已是当前界面时不再切换，免得模拟器触发hideNotify而暂停
        if(Display.getDisplay(this).getCurrent() != displayable)
        {
            Display.getDisplay(this).setCurrent(displayable);
        }
    }
    
    /**
     * 打开网络链接
     * @param type 链接类型
     * @param link 链接地址
     */
    public void wap(int type, String link, String title)
    {
        try
        {
            String adLink;
            // Type 0 appends a fixed brand and the "Term" application property, as series, to a
            // base link. Type 1 opens a fixed link and type 2 opens link. Other types do nothing,
            // and failures are only printed.
            switch(type)
            {
                case 0://打开广告页面
                	adLink = "http://g.portal.example/g/s?aid=g_cp_adver&brand=";
                
                    String brand = "Nokia";
                    
                    String tp = this.getAppProperty("Term");
                    
                    String url = adLink+brand+"&series="+tp;
                    
                	this.platformRequest(url);
                	
                    break;
                case 1://打开Arena
                	adLink = "http://g.portal.example/g/s?aid=g_arenaIndex&cid=gamefile";
                	
                	platformRequest(adLink);
                	
                    break;
                case 2://打开指定链接网址
                	platformRequest(link);
                	
                    break;
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }
}
