/*
 * Runs a carrier-account purchase as a small state machine on a full-screen canvas. A host calls
 * start2 once to store the MIDlet, read the palnum property and create the singleton. It then
 * calls createResult (blocking) or handleResult to begin one payment. startPayment checks its
 * inputs, starts the render thread, builds an order string and enters state 0. setState builds the
 * page for each state and wires its buttons to listener objects that call back through setStateOf.
 * Meanwhile run polls billingManager every 100 ms to leave the sending states 1 and 3. midlet,
 * sessionKey, channelId and instance are static, so every call shares them.
 */
package unnamed;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * 支付画布
 * 处理通信账户支付流程，包括订单生成、支付验证、结果显示
 * 从BillingCanvas继承，实现完整的支付业务逻辑
 */
public final class PaymentCanvas extends BillingCanvas
{
	/** 订单ID */
	private String orderId = null;

	/** 感谢信息文本 */
	private static final String[] THANK_YOU_TEXTS =
	{ "感谢您使用通信账户支付服务，产品费用为", "$", "元，感谢您的支持！", "客服电话：01055501234" };
	
	/** 通知文本 */
	private static final String[] NOTICE_TEXTS =
	{ "|尊敬的用户", "#", "需要支付", "$", "元（不含通信费），是否确定发送？返回则不扣费。|提示：亲爱的用户为保证您的游戏顺畅开启请在游戏中完成支付（请勿回复系统下发短信，回复短信提示数字会造成扣费未开通现象）。本服务由蓝海科技提供，", "客服电话：01055501234" };
	
	/** 提示文本 */
	private static final String[] PROMPT_TEXTS =
	{ "提示：亲爱的用户，为保证您的游戏顺畅开启请在游戏中完成支付（请勿回复系统下发短信，回复短信提示数字会造成扣费未开通现象）。", "|再次点击确认即同意使用通信账户购买蓝海科技提供的精品服务，费用为", "$", "元，", "客服4005550123" };
	/**
	 * 私有构造：初始化主容器并绑定尺寸
	 */
	private PaymentCanvas()
	{
		// Full-screen mode is switched on before mainPanel is sized from getWidth and getHeight,
		// because those values can change with the mode.
		setFullScreenMode(true);
		mainPanel = new Event(getWidth(), getHeight(), 0, true);
	}

	
	/**
	 * 初始化参数并创建实例
	 * @param context MIDlet
	 * @param channelId channelId  
	 */
	public static void start2(MIDlet context, String channelId){
		// init clears instance, so it must run before the new canvas is assigned. When context is
		// null, init returns early, but the canvas is still created.
		init(context, channelId);
		instance = new PaymentCanvas();
	}
	
	/**
	 * 初始化
	 * @param context MIDlet上下文
	 * @param channelId 渠道号
	 */
	private static void init(MIDlet context, String channelId)
	{
		PaymentCanvas.instance = null;
		PaymentCanvas.midlet = context;
		// midlet has already been stored and instance cleared before this check. A null context
		// therefore leaves sessionKey and channelId as an earlier call set them.
		if (context == null)
		{
			System.out.println("MIDlet参数不能为空!");
			return;
		}
		try
		{
			// 获取JAD文件中的palnum参数
			PaymentCanvas.sessionKey = null;
			// getAppProperty returns null when palnum is absent from the descriptor. No exception
			// is thrown in that case; startPayment rejects the null later.
			sessionKey = context.getAppProperty("palnum");
		}
		catch (Exception e)
		{
			System.out.println("palnum获取失败，请确保jad或MF文件中有palnum项");
			e.printStackTrace();
		}
		// channelId is stored even if reading palnum failed, so the two values are set
		// independently.
		PaymentCanvas.channelId = channelId;
	}

	/**
	 * 获取单例实例
	 * @return PaymentCanvas实例
	 */
	public static PaymentCanvas getInstance()
	{
		// The cast is needed because instance is declared on the parent. After start2 it holds the
		// canvas created there.
		return (PaymentCanvas)instance;
	}

	
	/**
	 * 启动支付流程并等待回调
	 * @param resType 资源类型
	 * @param productId 产品ID
	 * @param isGenuine 是否正版
	 * @param title 页面标题
	 * @return 支付结果
	 */
	public final Toggle createResult(int resType, String productId, boolean isGenuine, String title)
	{
		// startPayment always returns null, so this assignment leaves billingResult null.
		// createResult returns whatever billingResult holds once waitForCallback returns.
		billingEnabled = true;
		billingResult = null;
		billingResult = startPayment(resType, productId, isGenuine, title);
		waitForCallback();
		return billingResult;
	}
	
	/**
	 * 启动支付流程
	 * @param resType 资源类型
	 * @param productId 产品ID
	 * @param isGenuine 是否正版
	 * @param title 页面标题
	 */
	public final void handleResult(int resType, String productId, boolean isGenuine, String title)
	{
		// This is the non-blocking variant. It clears billingEnabled and returns as soon as
		// startPayment has set up the flow.
		billingEnabled = false;
		startPayment(resType, productId, isGenuine, title);
	}
	
	/**
	 * 启动支付流程
	 * 
	 * @param resType 资源类型
	 * @param productId 产品ID
	 * @param isGenuine 是否正版
	 * @param title 页面标题
	 * @return null
	 */
	private Toggle startPayment(int resType, String productId, boolean isGenuine, String title)
	{
		// Paired with the enforceMinDuration call made just before state 0 is entered, bracketing
		// order generation.
		markStartTime();
		
		// 设置参数
		retryCount = resType;              // 资源类型
		billingId = productId;             // 支付代码
		debugMode = isGenuine;             // 是否正版（true=正版，false=道具）
		description = title;               // 页面标题
		
		// billingManager is reset here, and again by run after each transition, so each payment
		// starts polling it afresh.
		billingManager.reset();

		// Each failed check goes to state 7, which calls cancelBilling. It returns before the
		// render thread is started.
		if (midlet == null)
		{
			System.out.println("MIDlet参数没有设置!");
			setState((byte)7);
			return null;
		}
		if (!isValidBillingId(productId))
		{
			setState((byte)7);
			return null;
		}
		// 检查palnum、渠道号与产品ID
		if (sessionKey == null || channelId == null || productId == null)
		{
			if (sessionKey == null)
			{
				System.out.println("palnum不能为null");
			}
			else if (channelId == null)
			{
				System.out.println("gameID不能为null");
			}
			setState((byte)7);
			return null;
		}
		// 设置为正在初始化状态
		setState((byte)-1);
		
		// 显示并激活画布
	   resumeCanvas();
		
		// 启动渲染循环线程
		running = true;
		Thread rThread = new Thread(this);
		rThread.start();

		// 生成订单号
		orderId = null;
		StringBuffer orderBuffer = new StringBuffer();
		// The order string has the form "0<resType>0#" + 11-char time + 6-char random + "_" +
		// palnum + channelId + productId + "_45_0". For example, resType 5 gives the prefix
		// "050#".
		orderBuffer.append(new StringBuffer().append("0").append(retryCount).append("0").toString());
		orderBuffer.append("#");
		
		long currentTime = System.currentTimeMillis();
		// encodeLong always yields exactly 11 characters: a long magnitude needs at most 11
		// base-62 digits (62^11 exceeds Long.MAX_VALUE), and shorter results are padded.
		String timeStr = encodeLong(currentTime);
		System.out.println(new StringBuffer().append("time= ").append(timeStr).append(" length= ").append(timeStr.length()).toString());
		orderBuffer.append(timeStr);
		
		Random random = new Random();
		// nextInt may be negative; encodeInt folds the sign. Any int magnitude needs at most 6
		// base-62 digits (62^6 is about 5.7e10), so this part is always exactly 6 characters.
		int randomNum = random.nextInt();
		String rndStr = encodeInt(randomNum);
		System.out.println(new StringBuffer().append("randomNumber= ").append(rndStr).append(" length= ").append(rndStr.length()).toString());
		orderBuffer.append(rndStr);
		
		orderBuffer.append("_");
		orderBuffer.append(sessionKey);
		orderBuffer.append(channelId);
		orderBuffer.append(billingId);
		orderBuffer.append("_");
		orderBuffer.append("45");
		orderBuffer.append("_");
		orderBuffer.append("0");
		
		String orderNum = orderBuffer.toString();
		System.out.println(new StringBuffer().append("returnString= ").append(orderNum).append(" length= ").append(orderNum.length()).toString());
		// orderId is shown by the order panels of states 1 and 3.
		orderId = orderNum;
		enforceMinDuration();
		// State 0 is entered only after orderId is set, so the confirm path into state 1 always
		// has an order string.
		setState((byte)0);
		return null;
	}

	/**
	 * 设置当前支付流程状态
	 * 
	 * 状态说明：
	 * -1: 等待初始化
	 * 0: 显示详情页1（用户确认）
	 * 1: 发送订单信息
	 * 2: 显示详情页2（等待支付）
	 * 3: 再次发送支付信息
	 * 4: 显示成功页
	 * 5: 处理确认
	 * 6: 错误页
	 * 7: 初始化错误
	 * 8: 再次确认页
	 * 9: 再次确认页2
	 * 
	 * @param state 新状态
	 */
	private void setState(byte state)
	{
		// focusIndex is read by run on the render thread to choose what to poll. setState itself
		// is called both from that thread and from the button listeners.
		focusIndex = state;
		System.out.println(new StringBuffer().append("setState state= ").append(state).toString());
		
		// 建议虚拟机进行垃圾回收
		System.gc();
		
		// A value outside -1..9 only updates focusIndex and builds no page.
		switch (state)
		{
			case -1:
				// 等待初始化
				showWaitPanel();
				break;

			case 0:
				// 确认页面1
				String title1 = description;
				StringBuffer buffer1 = new StringBuffer(title1);
				// description is prefixed to the notice, where "#" becomes the item-type word and
				// "$" becomes retryCount.
				String content1 = buildText(this.retryCount, this.debugMode, NOTICE_TEXTS);
				buffer1.append(content1);
				String content2 = buffer1.toString();
				PageScrollPanel panel1 = new PageScrollPanel("订购服务", content2, mainPanel.getWidth(), mainPanel.getHeight2(), 0xFFFFFF, 255, 0xFFFFFF, 0, false, true);
				// Confirm moves to state 1 through OrderPageOneAction; back moves to state 8
				// through StateEightAction.
				configurePanel(panel1, "下一页", "确定", "上一页", "返回", new OrderPageOneAction(this), new StateEightAction(this));
				break;

			case 1:
				// 显示订单信息
				showOrderPanel("1069000000000001", this.orderId);
				break;

			case 2:
				// 显示提示
				String content3 = buildText(this.retryCount, this.debugMode, PROMPT_TEXTS);
				PageScrollPanel panel2 = new PageScrollPanel("订购服务", content3, mainPanel.getWidth(), mainPanel.getHeight2(), 0xFFFFFF, 255, 0xFFFFFF, 0, false, true);
				// Confirm moves to state 3, which sends again; back moves to state 9.
				configurePanel(panel2, "下一页", "确定", "上一页", "返回", new StateThreeAction(this), new StateNineAction(this));
				break;

			case 3:
				// 再次发送订单
				showOrderPanel("1069000000000002", this.orderId);
				break;

			case 4:
				// 显示成功
				String content4 = buildText(this.retryCount, this.debugMode, THANK_YOU_TEXTS);
				PageScrollPanel panel3 = new PageScrollPanel("订购服务", content4, mainPanel.getWidth(), mainPanel.getHeight2(), 0xFFFFFF, 255, 0xFFFFFF, 0, false, true);
				// Only the back button gets a listener here; it moves to state 5, which calls
				// confirmBilling.
				configurePanel(panel3, "下一页", null, "上一页", "返回", null, new StateFiveAction(this));
				break;

			case 5:
				// 发送确认
				confirmBilling();
				break;

			case 6:
				// 错误处理
				String baitiao;
				String kefudianhua;
				String chehui;
				String callback;
				baitiao = "用户您好！此手机号码暂时无法完成通信账户支付，请稍后再试，感谢您的支持！";
				String str1 = "客服电话：";
				kefudianhua = "01055501234";
				kefudianhua = new StringBuffer().append(str1).append(kefudianhua).toString();
				baitiao = new StringBuffer().append(baitiao).append(kefudianhua).toString();
				chehui = "下一页";
				callback = "上一页";
				PageScrollPanel panel4 = new PageScrollPanel("订购服务", baitiao, mainPanel.getWidth(), mainPanel.getHeight2(), 0xFFFFFF, 255, 0xFFFFFF, 0, false, true);
				// The error page also has only a back action, handled by ErrorAction.
				configurePanel(panel4, chehui, null, callback, "返回", null, new ErrorAction(this));
				break;

			case 7:
				// 初始化错误
				cancelBilling();
				break;

			case 8:
				// 取消页
				String content5 = "您还未完成付费，建议您继续付费。";
				PageScrollPanel panel5 = new PageScrollPanel("订购服务", content5, mainPanel.getWidth(), mainPanel.getHeight2(), 0xFFFFFF, 255, 0xFFFFFF, 0, false, true);
				// The retry page for a back from state 0: confirm goes to ResetAction, exit to
				// PayCancelListener.
				configurePanel(panel5, "下一页", "确定", "上一页", "退出", new ResetAction(this), new PayCancelListener(this));
				break;

			case 9:
				// 未完成付款
				String content6 = "您还未完成付费，建议您继续付费。";
				PageScrollPanel panel6 = new PageScrollPanel("订购服务", content6, mainPanel.getWidth(), mainPanel.getHeight2(), 0xFFFFFF, 255, 0xFFFFFF, 0, false, true);
				// Same text as state 8, but reached as a back from state 2 and wired to different
				// listeners.
				configurePanel(panel6, "下一页", "确定", "上一页", "退出", new PayResultListener(this), new ControllerListener(this));
				break;
		}
		
		// 建议虚拟机进行垃圾回收
		System.gc();
	}

	/**
	 * 使用占位符和文本内容进行组装，替换其中的占位符，形成最终的字符串。
	 * 例：
	 * 	原始数组textUnits:	{"尊敬的用户","#","需要支付","$","元",...}
	 *      占位符#：以'正版验证'或'道具'替换； 占位符$：用paymentCost替换
	 *      
	 * @param paymentCost 支付金额
	 * @param isGenuine 是否正版
	 * @param textUnits 文本片段数组
	 * @return 组装好的文本
	 */
	private static String buildText(int paymentCost, boolean isGenuine, String[] textUnits)
	{
		// Each element is matched whole, so a "$" inside a longer string stays literal. For
		// example, {"a","$","b"} with cost 3 gives "a3b". A null element throws
		// NullPointerException.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < textUnits.length; i++)
		{
			if (textUnits[i].equals("$"))  // 金额占位符
			{
				sb.append(paymentCost);
			}
			else if (textUnits[i].equals("#"))  // 对象类型占位符
			{
				if (isGenuine)
					sb.append("正版验证");
				else 
					sb.append("道具");
			}
			else
			{
				// 普通文本，直接追加
				sb.append(textUnits[i]);
			}
		}
		String s = sb.toString();
		return s;
	}

	/**
	 * 退出方法
	 * 
	 * @param needConfirm 是否需要确认
	 */
	protected final void runExitFlow(boolean needConfirm)
	{
		// Going back to state -1 shows the waiting panel before the parent exit flow runs.
		setState((byte)-1);
		super.runExitFlow(needConfirm);
	}
	
	/**
	 * 编码 long 值为 62 进制字符串
	 * 
	 * 处理逻辑：
	 * - 负数：转换为 (-value - 1)
	 * - 非负数：直接使用
	 * - 循环：不断进行除法，将余数添加到结果字符串中
	 *   - 余数 < 10：添加数字
	 *   - 余数 >= 10 且 < 36：添加小写字母 (a-z)
	 *   - 余数 >= 36：添加大写字母 (A-Z)
	 * - 补齐：长度 < 11 时，末尾补 "a"
	 * 
	 * @param value 要编码的 long 值
	 * @return 编码后的字符串
	 */

	private static String encodeLong(long value)
	{
		System.out.println(new StringBuffer().append("longValue= ").append(value).toString());
		StringBuffer buffer = new StringBuffer();
		// -(value + 1) cannot overflow even for Long.MIN_VALUE, but it maps v and -v-1 to the same
		// digits. Digits are emitted least-significant first, so 62 gives "01" padded to
		// "01aaaaaaaaa".
		long num = value >= 0L ? value : -(value + 1L);
		System.out.println(new StringBuffer().append("shang= ").append(num).toString());
		do
		{
			int remainder = (int)(num % 62L);

			num /= 62L;

			if (remainder < 10)
			{
				buffer.append(remainder);
			}
			else if ((remainder >= 10) && (remainder < 36))
			{
				// Adding 87 maps 10..35 onto 'a'..'z': 10+87 is 97 ('a') and 35+87 is 122 ('z').
				char letter = (char)(remainder + 87);
				buffer.append(letter);
			}
			else
			{
				// Adding 29 maps 36..61 onto 'A'..'Z': 36+29 is 65 and 61+29 is 90.
				char letter = (char)(remainder + 29);
				buffer.append(letter);
			}
		}
		while (num != 0L);
		while (buffer.length() < 11)
		{
			buffer.append("a");
		}
		String result = buffer.toString();
		buffer.delete(0, buffer.length());
		return result;
	}
	
	/**
	 * 编码 int 值为 62 进制字符串
	 * 
	 * 处理逻辑与 encodeLong 相同，
	 * 长度 < 6 时末尾补 "a"
	 * 
	 * @param value 要编码的 int 值
	 * @return 编码后的字符串
	 */
	private static String encodeInt(int value)
	{
		System.out.println(new StringBuffer().append("longValue= ").append(value).toString());
		StringBuffer buffer = new StringBuffer();
		// This is computed in int first; Integer.MIN_VALUE becomes Integer.MAX_VALUE, so nothing
		// overflows before widening to long.
		long num = value >= 0 ? value : -(value + 1);
		System.out.println(new StringBuffer().append("shang= ").append(num).toString());
		do
		{
			int remainder = (int)(num % 62L);

			num /= 62L;

			if (remainder < 10)
			{
				buffer.append(remainder);
			}
			else if ((remainder >= 10) && (remainder < 36))
			{
				char letter = (char)(remainder + 87);
				buffer.append(letter);
			}
			else
			{
				char letter = (char)(remainder + 29);
				buffer.append(letter);
			}
		}
		while (num != 0L);
		while (buffer.length() < 6)
		{
			buffer.append("a");
		}
		String result = buffer.toString();
		buffer.delete(0, buffer.length());
		return result;
	}
	
	/**
	 * 主循环方法
	 * 
	 * 核心职责：
	 * - 维持渲染循环，目标为每秒 10 帧（100ms 间隔）
	 * - 处理计费状态变化
	 * - 根据状态刷新渲染结果
	 * 
	 * 处理逻辑（根据当前状态 focusIndex）：
	 * - focusIndex == 1：检查订单发送是否完成
	 *   - 完成且距开始已满 5 秒：状态转为 2（显示提示）
	 *   - 失败：状态转为 6（显示错误）
	 * - focusIndex == 3：检查确认是否完成
	 *   - 成功：状态转为 4（显示感谢）
	 *   - 失败：状态转为 6（显示错误）
	 */
	public final void run()
	{
		// The loop ends only when running is cleared elsewhere. Until then, states other than 1
		// and 3 just tick and repaint.
		while (this.running)
		{
			long startTime = System.currentTimeMillis();
			
			tickPanel();
			if (focusIndex == 1)
			{
				// 订单发送状态
				if (billingManager.isDone())
				{
					// 成功
					if ((System.currentTimeMillis() - billingManager.getLastSendTime()) >= 5000L)
					{
						// 已满足时长，转到提示状态
						billingManager.reset();
						// billingManager is reset before the state changes, so its finished flag
						// does not carry into the next sending state.
						setState((byte)2);
					}
				}
				else if (billingManager.isFailed())
				{
					// 失败，转到错误状态
					billingManager.reset();
					setState((byte)6);
				}
			}
			else if (focusIndex == 3)
			{
				// 确认状态
				if (billingManager.isDone())
				{
					// 成功，转到感谢状态
					billingManager.reset();
					setState((byte)4);
				}
				else if (billingManager.isFailed())
				{
					// 失败，转到错误状态
					billingManager.reset();
					setState((byte)6);
				}
			}
			
			repaint();
			
			// 计算实际耗时，保持 100ms 周期
			long endTime = System.currentTimeMillis();
			try
			{
				// This keeps the loop near a 100 ms period. With 30 ms of work it sleeps 70 ms.
				// With 95 ms the computed 5 ms is raised to 10, so the loop always yields.
				long sleepTime = 100L - (endTime - startTime);
				if (sleepTime < 10L)
				{
					sleepTime = 10L;
				}
				Thread.sleep(sleepTime);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Package-level bridge that lets the listener classes reach the private setState. It runs on
	 * the caller's thread.
	 */
	static void setStateOf(PaymentCanvas target, byte state) {
		target.setState(state);
	}

}
