/*
 * Shows a one-page choice between two SIM carriers on a full-screen canvas and reports the chosen
 * byte to a ByteListener. The constructor builds the panel and starts a thread that ticks and
 * repaints once a second. The static hooks setSelectedType and stopRunning let package code record
 * a choice and end that loop. run then passes simType to the callback, or -1 if no choice was
 * stored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 卡类型选择画布
 * 
 * 功能：
 * - 让用户选择 SIM 卡所属的运营商（中国移动/中国电信）
 * - 显示运营商选择面板
 * - 通过回调接口将选择结果传递给外部
 */
public final class SimTypeCanvas extends Canvas implements Runnable
{
	/** 用户选择结果的回调接口 */
	private ByteListener callbackouter = null;
	
	/** 主面板，包含运营商选择面板 */
	private Event mainPanel = null;
	
	/** 运营商选择状态：-1=未选择 */
	private byte simType = -1;
	
	/** 线程是否还在运行 */
	private boolean running = false;
	
	/**
	 * 构造函数
	 * 
	 * @param callbackouter 用户选择结果的回调接口
	 */
	protected SimTypeCanvas(ByteListener callbackouter)
	{
		this.callbackouter = callbackouter;
		
		// 设置全屏模式
		setFullScreenMode(true);
		
		// mainPanel must exist before build, which reads its size and adds the choice panel to it.
		mainPanel = new Event(getWidth(), getHeight(), 0, true); 
		build();
	}
	
	/**
	 * 构建用户界面
	 * 
	 * 创建一个运营商选择对话框，包含标题、描述和两个运营商选项。
	 */
	private void build()
	{
		// 创建运营商选择面板
		PageScrollPanel panel = new PageScrollPanel(
				"SIM卡类型选择",
				"请根据您使用的SIM卡运营商选择SIM卡类型",
				mainPanel.getWidth(),
				mainPanel.getHeight2(),
				0xffffff,
				255,
				0xffffff,
				0,
				false, false);
		
 		// 创建选择动作
		SimTypeZeroAction homeAction = new SimTypeZeroAction(this);
		// SimTypeZeroAction and PanelListener both receive this canvas, so they can reach the
		// static hooks below.
		PanelListener tzhAction = new PanelListener(this);
		
		// 按钮文本定义
 		String TZH = "中国电信";
		String NEXT_PAGE = "上一页";
		String HOME_TEXT = "中国移动";
		String PREV_PAGE = "下一页";
		
		// 初始化并绑定
		mainPanel.removeAllChildren();
		
		// 设置按钮
		panel.setTopButton(PREV_PAGE, HOME_TEXT, homeAction);
		panel.setBottomButton(NEXT_PAGE, TZH, tzhAction);
		
		mainPanel.addChild(panel);
		
		// 启动线程
		running = true;
		// The thread is started from inside the constructor, so run may begin before construction
		// returns.
		Thread gameThread = new Thread(this);
		gameThread.start();
	}
	
	
	/**
	 * 画布绘制函数
	 * 
	 * @param g 图形上下文
	 */
	protected final void paint(Graphics g)
	{
		if(mainPanel != null)
			mainPanel.paint(g);
	}
	
	/**
	 * 主循环
	 * 
	 * 在线程中循环更新面板并刷新显示，
	 * 结束后调用回调接口通知用户的选择。
	 */
	public final void run()
	{
		while (running)
		{
			try
			{
				if(mainPanel!= null)
					mainPanel.tick();
				repaint();
				
				// 主循环周期：1000ms
				Thread.sleep((1000));
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// The callback runs on the loop thread, once, after the loop ends.
		if (callbackouter != null)
		{
			callbackouter.accept(simType);
		}
		else
		{
			System.out.println("SelectCardTypeCallbackInterface 接口没有注册监听");
		}
	}
	
	/**
	 * 按键事件处理
	 * 
	 * @param keyCode 按键码
	 */
	protected final void keyPressed(int keyCode)
	{
		if(this.mainPanel != null)
			this.mainPanel.handleKey(Event.keyToFlag(keyCode));
	}
	
	/**
	 * 指针事件处理
	 * 
	 * @param x X坐标
	 * @param y Y坐标
	 */
	protected final void pointerPressed(int x, int y)
	{
		if(mainPanel != null)
			mainPanel.handlePointer(x, y);
	}

	static byte setSelectedType(SimTypeCanvas target, byte selectedType) {
		target.simType = selectedType;
		return selectedType;
	}

	/**
	 * The argument is ignored: running is always set false. The loop then ends after its current
	 * sleep, up to a second later.
	 */
	static boolean stopRunning(SimTypeCanvas target, boolean running) {
		target.running = false;
		return false;
	}
}
