/*
 * Runs the game's single loop and page switching on a full-screen MIDP canvas. The constructor
 * builds the music player, the overlay and the main menu, shows the splash through setState(-2),
 * and starts a thread whose run method does this about every 65 ms: restore music after a pause,
 * step the current Scene and the overlay, then repaint synchronously. Key events write into
 * currentScreen.keyInput, which the scene reads on its next step. paint draws that scene, an
 * optional progress bar and then the overlay on top. setState maps a fine-grained page id to a
 * screen type and swaps currentScreen only when the type changes.
 */
package screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.MainMenuScreen;
import unnamed.ShopScreen;
import unnamed.SplashScreen;
import unnamed.Context;
import unnamed.MapScreen;
import unnamed.GameScreen;
import unnamed.AboutScreen;

/**
 * 游戏主画布
 */
public final class GameCanvas extends Canvas implements Runnable
{
    //当前页面ID
    public int stateId = -1;
    //声音播放器
    public MusicPlayer music;
    public GameRenderer sounds;
    /**
     * Stepped every frame after the current scene and painted after it, so it draws on top of
     * whichever screen is current.
     */
    public Context overlay;
    
    //开场动画界面
    private SplashScreen splashScreen = null;
    //游戏主菜单界面
    public MainMenuScreen menuScreen;
    //游戏场景界面
    public GameScreen gameScreen;
    /**
     * Screens other than the menu are created by setState the first time their type is needed and
     * are reused after that.
     */
    public MapScreen mapScreen;
    public AboutScreen aboutScreen;
    //游戏商店
    public ShopScreen shopScreen;
    
    //是否暂停
    private boolean paused;
    //线程运行状态
    private boolean running = false; 
    //声音是否开启，默认不开启
    public static boolean soundEnabled = false;
    /**
     * Cleared by every setState call.
     */
    public boolean transitioning = false;
    //当前场景类型
    private int state = -1;
    //恢复播放音乐的倒计时
    private int pauseCountdown;
    //上一帧耗时
    private long elapsed = 0;
    //当前场景
    public Scene currentScreen;
    
    /**
     * 构造函数
     */
    public GameCanvas()
    {
        //内容显示全屏
        setFullScreenMode(true);
        
        music = new MusicPlayer();
        sounds = new GameRenderer(this);
        overlay = new Context(this);
        menuScreen = new MainMenuScreen(this);
            
        // Runs after menuScreen and the other fields are built, so the splash is already
        // currentScreen before the loop thread exists and the first step has a scene.
        setState(-2);
        
        // Must be true before the thread starts, otherwise run would see false and exit the MIDlet
        // at once.
        running = true;
        
        new Thread(this).start();
    }
    
    /**
     * 停止线程和播放器
     */
    public final void stop()
    {
        // Ends the run loop after its current frame; run then calls destroyApp.
        running = false;
        if(music != null)
        {
            music.stopPlayer(); 
            music = null;
        }
    }
    
    /**
     * 线程循环
     */
    public final void run()
    {
        // Either a normal end of the loop or any exception thrown inside it exits the MIDlet.
        try
        {
            while(running)
            {
                // Frame start time, used below to pad the frame to a fixed length.
                long s = System.currentTimeMillis();
                //倒计时结束，恢复背景音乐
                if(pauseCountdown == 1)
                {
                    // Picks the track for the page being resumed: page 3 gets track 6, pages 21,
                    // 32 and 34 get track 5, and the splash (-2) plays nothing. Any other page
                    // gets the music of the game screen's current map.
                    System.out.println("state:"+stateId);
                    if(stateId == 3)
                    {
                        music.playTrack(6);
                    }
                    else if(stateId == 21||stateId == 34||stateId == 32)
                    {
                        music.playTrack(5);
                    }
                    else
                    {
                    	//播放相应背景音乐
                        if(stateId == -2)
                        {
                        	System.out.println("    6666666666665666666666666666666666666666");
                        }
                        else
                        {
                            music.playTrack(GameData.mapMusicIds[gameScreen.currentMap]);
                        }
                    }
                    pauseCountdown = 0;
                }
                else if(!paused && pauseCountdown > 0)
                {
                	// Counting stops while paused, so pausing again during the countdown holds it.
                	// Example: resumed at 30, it reaches 1 after 29 frames and music restarts on
                	// the next frame, roughly two seconds at 65 ms per frame.
                	pauseCountdown--;
                }
                
                //更新界面
                if(currentScreen != null)
                    currentScreen.step();
                if(overlay != null)
                    overlay.update();
                this.repaint();
                // serviceRepaints blocks until paint has run, so drawing finishes before the next
                // step changes state.
                this.serviceRepaints();
                elapsed = System.currentTimeMillis() - s;
                // Pads each frame to at least 65 ms, about 15 frames per second. For example, a 40
                // ms frame sleeps 25 ms, and a 70 ms frame does not sleep at all.
                if(elapsed < 65)
                {
                    Thread.sleep(65 - elapsed);
                }
            }
            //线程循环结束后，游戏退出
            GameMIDlet.getInstance().destroyApp(true);
        }
        catch(Exception err)
        {
            //出错时结束游戏
            GameMIDlet.getInstance().destroyApp(true);
        }
    }
    
    /**
     * 按键释放
     * @param keyCode 按键值
     */
    public final void keyReleased(int keyCode)
    {
        // -100 is the no-key value that Scene also uses, so a released key stops being seen by the
        // scene.
        currentScreen.keyInput = -100;
    }
    
       
    /**
     * Same reset as keyReleased, but it clears the pending key without a release event.
     */
    public final void clearKey()
    {
    	currentScreen.keyInput = -100;
    }
    
    /**
     * 按键按下
     * @param keyCode 按键值
     */
    public final void keyPressed(int keyCode)
    {
        //暂停时只响应0键
        if(paused)
        {
            // While paused, every other key is dropped. 0 unpauses and starts the 30-frame
            // countdown before the music resumes.
            if(keyCode == KEY_NUM0)
            {
                pauseCountdown = 30;
                paused = false;
            }
            return;
        }
        
        // Only the latest key is kept; a second press before the next step overwrites the first.
        currentScreen.keyInput = keyCode;
    }
    
    /**
     * 界面绘制
     */
    public final void paint(Graphics g)
    {
        // Exceptions thrown while drawing are swallowed, and the rest of that frame's drawing is
        // skipped.
        try
        {
            // Drawing assumes a fixed 240×320 area whatever the device size.
            g.setClip(0, 0, 240, 320);
            
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
            // The pause screen replaces both the scene and the overlay for as long as paused is
            // set.
            if(paused)
            {
                //暂停中
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);
                g.drawString("游戏暂停 按0键返回", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            else if(currentScreen != null)
            {
                currentScreen.render(g);
                // The progress bar is drawn over whichever screen is current, as long as
                // gameScreen exists and its showProgress is set.
                if(gameScreen != null && gameScreen.showProgress)
                {
                    MainMenuScreen.drawProgressBar(g, gameScreen.progress, 24, 10, 310);
                }
            }
            
            // Painted last so it sits above the scene and the progress bar.
            if(overlay != null)
            {
            	overlay.paint(g);
            }
        }
        catch(Exception err)
        {
        }
    }
    
    /**
     * 页面切换
     * @param stateId 页面ID
     */
    public final void setState(int stateId)
    {
    	transitioning = false;
        this.stateId = stateId;
        int newType;
        // Maps page id to screen type. Ids 0–5 map to the menu, 8 to about, 9 and 11–19 to the
        // game, 21–82 and 151–153 to the map, 146 to the shop, and -2 to the splash. Any other id
        // keeps the current type, so only stateId changes.
        switch (this.stateId)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                newType = 0;
                break;
            case 8:
                newType = 3;
                break;
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                newType = 4;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 151:
            case 152:
            case 153:
                newType = 5;
                break;
            case 146:
                newType = 10;
                break;
            case -2:
                newType = -2;
                break;
            default:
                newType = state;
                break;
        }
        // With the same type there is no screen swap. For example, going from page 21 to page 40
        // keeps mapScreen as it is, and only stateId differs.
        if(newType != state)
        {
            // Shows this canvas again in case another Displayable was made current.
            GameMIDlet.getInstance().setDisplay(this);
            
            state = newType;
            switch (state)
            {
            	case -2:
            		// Created once and reused on later visits to the splash type.
            		if(splashScreen == null)
                    {
                    	splashScreen = new SplashScreen(this, 2, new int[] {0xff9000, 0});
                    }
                    currentScreen = splashScreen;
            		
					break;
                case 0:
                    currentScreen = menuScreen;
                    break;
                case 3:
                    if(aboutScreen == null)
                    {
                        aboutScreen = new AboutScreen(this);
                    }
                    currentScreen = aboutScreen;
                    break;
                case 4:
                    if(gameScreen == null)
                    {
                        gameScreen = new GameScreen(this);
                    }
                    currentScreen = gameScreen;
                    break;
                case 5:
                    if(mapScreen == null)
                    {
                        mapScreen = new MapScreen(this);
                    }
                    currentScreen = mapScreen;
                    break;
                case 10:
                    if(this.shopScreen == null)
                    {
                        this.shopScreen = new ShopScreen(this);
                    }
                    this.currentScreen = this.shopScreen;
                    break;
            }
        }
    }
    
    /**
     * 是否下键
     * @param keyCode 按键值
     */
    public static boolean isDownKey(int keyCode)
    {
        // Accepts keypad 8 or the negative device code -2.
        switch(keyCode)
        {         
            case KEY_NUM8:
            case -2:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 是否确定键
     */
    public static boolean isFireKey(int keyCode)
    {
        // Accepts keypad 5 or the device codes -5 and -6; -6 is also what isLeftSoftKey and
        // isConfirmKey accept.
        switch(keyCode)
        {         
            case KEY_NUM5:
            case -5:
            case -6:
                return true;
            default:
                return false;
        }
    }   
    
    /**
     * 是否确认键（空格、回车或左软键）
     * @param keyCode 按键值
     */
    public static boolean isConfirmKey(int keyCode)
    {
        // 32 is the space character and '\n' is 10.
        switch(keyCode)
        {         
            case 32:
            case -6:
            case '\n':
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 是否左键
     * @param keyCode 按键值
     */
    public static boolean isLeftKey(int keyCode)
    {
        switch(keyCode)
        {         
            case KEY_NUM4:
            case -3:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Accepts keypad 6 or device code -4.
     */
    public static boolean isRightKey(int keyCode)
    {
        switch(keyCode)
        {     
            case KEY_NUM6:
            case -4:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Accepts keypad 2 or device code -1.
     */
    public static boolean isUpKey(int keyCode)
    {
        switch(keyCode)
        {
        case KEY_NUM2:
        case -1:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * 软键-6
     * @param keyCode 按键值
     */
    public static boolean isLeftSoftKey(int keyCode)
    {
        switch(keyCode)
        {     
            case -6:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 删除键
     * @param keyCode 按键值
     */
    public static boolean isClearKey(int keyCode)
    {
        switch(keyCode)
        {     
            case -7:
                return true;
            default:
                return false;
            
        }
    }
    
    /**
     * 手机收回事件
     */
    protected final void hideNotify()
    {
		// Only pages with an id above 2 pause; on the splash and on ids 0–2 nothing changes when
		// hidden. Music stopped here is restarted by the countdown after the player presses 0.
		if(stateId > 2)
		{
			paused = true;
            music.stopPlayer();
		}
    }
    
    /**
     * 手机返回事件
     */
    protected final void showNotify()
    {
    }
    
	/**
	 * 由字符串得到换行的字符串数组
	 */
    public final StringBuffer[] wrapText(String oldStr, int width)
    {
        // Sized to the input length as an upper bound on the line count, then trimmed to the lines
        // actually produced.
        StringBuffer[] out = new StringBuffer[oldStr.length()];
        StringBuffer line = new StringBuffer();
        StringBuffer old = new StringBuffer(oldStr);
        short size = (short)oldStr.length();
        int newLine = 0;
        int index = -1;
        int wrapWidth;
        String mark = "";
        byte markCount = 0;
        // Width of one two-character '#' marker; each marker counted on a line raises that line's
        // width limit by this much.
        byte markWidth = (byte)textWidth("#0");
        for(int i = 0;i < size; i++)
        {
            // '#' starts a two-character token: '#n' forces a line break, and any other '#x' is
            // copied into the line as a marker. A '#' must be followed by a character. Example:
            // "ab#ncd" yields "ab" and "cd".
            if(old.charAt(0) == '#')
            {   
                // 换行符
                if(old.charAt(1) == 'n')
                {
                    newLine = 1;
                }
                else
                {
                    mark = "#" + old.charAt(1);
                    line.append(mark);
                    markCount++;
                }
                old.deleteCharAt(0);
                old.deleteCharAt(0);
                // Accounts for the token's second character, since two characters left old.
                i += 1;
            }
            else
            {
                // old is consumed from its front, so charAt(0) is always the next unread
                // character.
                line.append(old.charAt(0));
                wrapWidth = textWidth(line.toString());
                // The limit is 202 pixels plus markWidth for each counted marker, so markers take
                // no room. With two markers and a markWidth of 12, the limit would be 226.
                if(wrapWidth > 190 + 12 + markWidth * markCount)
                {
                    // The overflowing character stays in old and i is stepped back, so the same
                    // character is retried at the start of the next line.
                    i -= 1;
                    line.deleteCharAt(line.length()-1);
                    newLine = 1;
                }
                else
                {
                    old.deleteCharAt(0);
                }
                // Flushes the last line once the final character has been appended.
                if(i == size-1 && newLine == 0)
                {
                    newLine = 1;
                }
            }
            if(newLine != 0)
            {
                index++;
                // The latest marker is repeated at the start of the next line, so it is counted
                // once there.
                markCount = (byte)(mark.length() == 0?0:1);
                newLine = 0;
                out[index] = line;
                line = new StringBuffer();
                line.append(mark);
            }
        }
        // Copies only the index+1 lines filled; unused slots of out are dropped.
        StringBuffer[] result = new StringBuffer[index+1];
        System.arraycopy(out, 0, result, 0, index+1);
        return result;
    }
    
	/**
	 * 字符显示宽度
     * @param str 字符串
     * @return 显示宽度
	 */
    private static int textWidth(String str)
    {
        // Uses the same small system font that paint sets, so measured widths match what is drawn.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(str);
    }
}
