/*
 * Full-screen canvas base for a billing flow: it draws a root Event panel, routes keys and pointer
 * presses into it, and swaps in wait and order panels. A thread calling waitForCallback stays
 * blocked until onBillingCallback stores a Toggle result and notifies. confirmBilling and
 * cancelBilling start an ExitFlowTask, which does that when billingEnabled is set and then returns
 * to the screen kept by rememberDisplay or resumeCanvas. The static midlet and previousDisplay are
 * shared by every instance, and subclasses supply createResult and handleResult.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import unnamed.Event.Handler;

/**
 * 功能：计费Canvas基类
 *       提供标准计费，默认界面功能
 */
public abstract class BillingCanvas extends Canvas implements Runnable{
    //计费界面实例
    protected static BillingCanvas instance;
    //计费状态监听器
    protected BillingCallback billingListener;

    //-------------------------
    //恢复列表时候,要用
    //-------------------------

    //计费画面之前的显示实体
    private static Displayable previousDisplay = null;
    //父级Midlet
    protected static MIDlet midlet;

    //-------------------------

    //UI面板
    protected Event mainPanel;

    //连接必须的内容
    //true 表示可以计费
    protected boolean billingEnabled = false;
    //计费结果
    protected Toggle billingResult;
    //是否有线程在运行
    protected boolean running=false;
    //重试次数
    protected int retryCount=0;

    //计费点
    protected static String sessionKey = null;
    protected static String channelId = null;
    //计费代码
    protected String billingId = null;

    //调试模式, true: 调试模式, false: 生产模式
    protected boolean debugMode = false;
    //描述
    protected String description = null;
    protected byte focusIndex = -1;
   

    //计费实例
    protected BillingManager billingManager = null;

    //用来统计时间的标准：500毫秒
    private long startTime = 0;

/*
 * 构造函数
 */
    protected BillingCanvas() {
        //以最大的宽度来进行相关配置
        this.setFullScreenMode(true);
        //实例化父层面板
        this.mainPanel = new Event(getWidth(), getHeight(), 0, true);

        billingManager = null;
        // Each canvas owns its own BillingManager; its debug flag decides whether paint, key and
        // pointer handling expose the console.
        billingManager = new BillingManager();
    }
/**
 * 记住调用者的display, 退出计费时用来恢复
 */
    public static void rememberDisplay(Displayable dis){
        previousDisplay = null;
        previousDisplay=dis;
    }

/**
 * 绘制UI
 */
    protected void paint(Graphics g){
        if(mainPanel!=null){
            mainPanel.paint(g);
        }

        // The hint is drawn after the panel, with the clip reset to the whole screen so that a
        // clip left by a child cannot hide it.
        if(billingManager!=null && billingManager.isDebug()){
            //将整个屏幕作为clip
            g.setClip(0, 0, getWidth(), getHeight());
            //设置字体颜色
            g.setColor(0xffffff);
            //调试模式下显示控制台入口提示
            g.drawString("#,点我", 0, 0, 0);
        }
    }
/**
 * 显示等待画面，不提供选择权，用来在网络请求时使用
 */
    protected final void showWaitPanel(){
        //清除先前的内容
        mainPanel.removeAllChildren();
        //配置等待画面
        //配置文字
        TextLabel desc = null;
        desc = new TextLabel("请您稍后", 0xFFFFFF, 0, false);

        //添加到面板,并配置位置
        mainPanel.addChild(desc);
        // Centered by halving the spare space; e.g. an 80x20 label on a 240x320 panel lands at
        // (80, 150).
        desc.setBasePosition((mainPanel.getWidth() - desc.getWidth()) >> 1,
                (mainPanel.getHeight2() - desc.getHeight2()) >> 1);
        if (billingManager.isDebug()){
            ConsolePanel.log("载入请稍后界面");
        }
    }
    /**
     * 订购服务 (发送短信)
     *
     * @param sn 短信服务号码
     * @param sms 短信内容
     */
    protected final void showOrderPanel(String sn, String sms) {
        //订购面板
        mainPanel.removeAllChildren();
        PageScrollPanel desc = new PageScrollPanel("订购服务", "发送中，请不要退出游戏，以免重复扣费！", this.mainPanel.getWidth(), this.mainPanel.getHeight2(), 0xffffff, 255, 0xffffff, 0, false, true);
        // No listeners are passed, so the top button stops doing anything once the last page shows
        // and the bottom button does nothing on the first page.
        configurePanel(desc, "下一页", null, "上一页", null, null, null);
        //添加到面板,并配置位置
        mainPanel.addChild(desc);
        //发送短信代码
        this.billingManager.sendOrder(sn, sms);
    }
    //付费说明画面的内容和按钮
    protected final void configurePanel(PageScrollPanel scroll, String text, String lastText, String firstText, String firstFirstText, Listener l, Listener listener) {
        // Clearing here as well means the scroll panel ends up as the root's only child whatever
        // the caller added before.
        this.mainPanel.removeAllChildren();
        scroll.setTopButton(text, lastText,l);
        scroll.setBottomButton(firstText, firstFirstText,listener);
        this.mainPanel.addChild(scroll);
    }
/**
 * 恢复原来的界面
 */
    protected final void restoreDisplay(){
        //重置Canvas参数
        if(previousDisplay!=null && midlet!=null){
            Display.getDisplay(midlet).setCurrent(null);
            Display.getDisplay(midlet).setCurrent(previousDisplay);
        }
        //休眠0.5秒
        try {
            // This pause runs on the calling thread; running is cleared only after it, so the flow
            // still reads as active until the old screen has been shown for half a second.
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        running=false;
    }
    /**
     * 定时器触发时，调用此方法,计时器来处理所有的设置
     */
    protected final void tickPanel() {
        //从根节点开始循环
        if (mainPanel != null) {
            // tick() is the per-tick step that Label uses for scrolling; it is called on the root
            // for every timer tick.
            mainPanel.tick();
        }
    }

    /**
     * 按键处理
     */
    protected void keyPressed(int keyCode) {
        //如果是测试模式,输出按键
        if (billingManager.isDebug()) {
            //切换到Console
             if (keyCode == Canvas.KEY_POUND) {
                 ConsolePanel.show();
             }
        }
        if (mainPanel != null) {
            
            // Raw key codes are turned into the panel's flag values before the tree handles them.
            mainPanel.handleKey(Event.keyToFlag(keyCode));
        }
    }

    protected void pointerPressed(int x, int y){
        // In debug mode a press in the 50x50 top-left corner, where paint draws the hint, opens
        // the console; the press is still passed on to the panel afterwards.
        if (billingManager.isDebug()) {
            //切换到Console
            if (x<50 && y<50) {
                    ConsolePanel.show();
            }
        }
        System.out.println("pointerPressed");
        //将事件传递到root
        if(mainPanel!=null){
            mainPanel.handlePointer(x, y);
        }else{
            System.out.println("mainPanel==null");
        }
    }

    /**
     * The result is stored before notifying, so a thread woken from waitForCallback can read
     * billingResult at once; exceptions are logged to the console rather than thrown to the exit
     * thread.
     */
    protected final void onBillingCallback(boolean isSuccess,String billKey){
        try {
            System.out.println("callBack isSuccess= "+isSuccess+" billingID= "+billKey);
            //	true: 计费成功，需要获得道具
            //	false：取消计费，按钮返回操作，比如返回商店，返回游戏。
            //	保存结果，感应线程拿取结果，但一般都是转场景
            this.billingResult = new Toggle(isSuccess, billKey);
            //唤起之前等待的线程
            this.notifyWaiters();
        }
        catch (Exception e) {
            ConsolePanel.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 计费触发线程暂停执行方法，直到面板按钮触发此方法的执行
     */
    protected final synchronized void waitForCallback() {
        try{
            System.out.println("myWait start");
            // The caller holds this canvas's monitor through synchronized; it returns after
            // notifyWaiters runs or on an interruption, which is only printed.
            this.wait();
        }catch(Exception e){
            System.out.println("myWait error");
            e.printStackTrace();
        }
        System.out.println("myWait over");
    }
    /**
     * 唤醒所有等待计费结果的线程
     */
    private synchronized void notifyWaiters(){
        System.out.println("myNotify start");
        // notifyAll wakes every thread waiting on this canvas, not just one.
        this.notifyAll();
        System.out.println("myNotify over");
    }
/**
 * 释放等待，允许计费
 */
    protected final void confirmBilling(){
        runExitFlow(true);
    }
/**
 * 释放等待，放弃计费
 */
    protected final void cancelBilling(){
        runExitFlow(false);
    }
    /**
     * 重新开启线程，来处理退出时所操作的内容，避免线程锁定。
     *
     * @param b 是否成功，true成功，false失败
     */
    protected synchronized void runExitFlow(boolean b) {
        try {
            // A separate thread keeps the caller, such as a key or pointer event, from being held
            // by the sleeps and display switches in ExitFlowTask.
            new Thread(new ExitFlowTask(this, b)).start();
        }
        catch (Exception e) {
            ConsolePanel.log(e.toString());
            e.printStackTrace();
        }
    }
    public interface BillingCallback {} //计费监听器类型: 只被保存, 只传入null
    /**
     * 设置计费事件监听器
     */
    public final void setBillingListener(BillingCallback callback) {
        this.billingListener = null;
        this.billingListener = callback;
    }

    /**
     * 将处理器交给主面板
     */
    public final void addComponent(Handler scene){
        if (this.mainPanel != null)
            this.mainPanel.setHandler(scene);
    }

/**
 * 重新将这个类添加到display当中去，这个时候，务必不要重新保存原来的画面
 */
    public final void resumeCanvas(){
        // Without a midlet nothing happens; a screen already remembered is kept, so resuming again
        // does not overwrite it with whatever is current.
        if(midlet!=null){
            if(previousDisplay==null){
                //提前抓住原来的画面
                previousDisplay=Display.getDisplay(midlet).getCurrent();
            }
            //提交给系统，显示
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * 记录计费开始时间
     */
    protected final void markStartTime(){
        startTime = System.currentTimeMillis();
    }

    /**
     * 保证从开始计时起至少经过0.5秒
     */
    protected final void enforceMinDuration(){
        //清理内存
		System.gc();
		
        long useTime = System.currentTimeMillis()-startTime;
        if (this.billingManager.isDebug()) {
            ConsolePanel.log("useTime= " + useTime);
        }
        System.out.println("useTime= " + useTime);
        // Pads the flow to at least 500 ms: 120 ms elapsed sleeps 380 ms, while 700 ms elapsed
        // gives -200, clamped to 0.
        int time = (int)(500L-useTime);
        if (time < 0) {
            time = 0;
        }
        try {
            System.out.println("sleep");
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * 检测计费代码是否合法
     * @param billKey 计费代码
     * @return 如果合法则返回true
     */
    protected static boolean isValidBillingId(String billKey){
        if(billKey ==null){
            System.out.println("billingID为空了");
            return false;
        }
        // Valid only when non-null and exactly two characters long; e.g. "01" passes, while "1"
        // and "001" fail.
        if(2 != billKey.length()){
            System.out.println("billingID不合法，不是2位");
            return false;
        }
        return true;
    }

    //-----------------------------
    //实现这两个方面,处理连接和计费回调
    //-----------------------------
    /**
     * 生成计费结果
     */
    public abstract Toggle createResult(int payState,String payId,boolean debugMode,String desc);


    /**
     * 处理计费结果
     */
    public abstract void handleResult(int payState,String payId,boolean debugMode,String desc);

}
