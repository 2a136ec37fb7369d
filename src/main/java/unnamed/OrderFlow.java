/*
 * Runs an SMS purchase flow on a billing canvas. start3 reads the palnum property, loads BillStore
 * and registers the new instance as the billing listener. startSend validates that setup and
 * starts the run loop on its own thread. It then uses the saved record for the item to show either
 * a first confirmation or a prompt to continue. setState turns a byte code into a panel or action,
 * and formatText fills the prompt templates from the current counters. onStart advances the
 * counters and persists them, and run polls the billing manager to choose the next state.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class OrderFlow extends BillingCanvas implements Lifecycle {
    private static BillStore manager = null;
    /**
     * Placeholder strings in these templates are replaced by formatText: | with sentCount, * with
     * sendRound, = with planCount, $ with retryCount, and # with one of two fixed words.
     */
    private String[] sentTemplate = { "您已发送", "|",
            "条，请点击确定发送第", "*", "条。" };

    private String[] confirmTemplate = {
            "|尊敬的用户，点击确定即同意向",
            "10660000",
            "发送短信以确认购买",
            "示例互动",
            "单机游戏",
            "#",
            "，",
            "由示例计费公司提供的示例业务提供计费服务，",
            "费用共为", "$",
            "元，需发", "=",
            "条扣费信息请点击确定发送第一条，信息费",
            String.valueOf(1),
            "元/条（不含通信费），继续点播开始享受服务，", "客服电话：010-55550123"};
    private String[] successTemplate = {
            "您已成功发送", "=", "条，感谢购买", "示例互动", "单机游戏", "#", "，费用共为", "$", "元（不含通信费）。", "由示例计费公司提供的示例业务提供计费服务，", "客服电话：010-55550123" };
    
    private int sentCount = 0;
    private int sendRound = 0;
    /**
     * planCount is the number of messages required, sentCount is how many have been sent, and
     * sendRound is the number of the next one. sendRound stays one more than sentCount.
     */
    private int planCount = 1;

    private OrderFlow() {
        // 注册回调
        billingManager.setListener(this);
    }

    public static void start3(MIDlet midlet, String channelId) {
        init(midlet, channelId);
        instance = new OrderFlow();
    }

    private static void init(MIDlet midlet, String channelId) {
        // If midlet is null the method only prints a message, so sessionKey, channelId and manager
        // keep their earlier values.
        instance = null;
        OrderFlow.midlet = midlet;
        if (OrderFlow.midlet == null) {
            System.out.println("MIDlet参数不能为空!");
        } else {
            try {
                sessionKey = null;
                // sessionKey stays null when the property is missing or the read throws, and
                // startSend then refuses to bill.
                sessionKey = OrderFlow.midlet.getAppProperty("palnum");
            } catch (Exception e) {
                System.out.println("palnum获取失败，请确保jad或MF文件中有palnum项");
                e.printStackTrace();
            }
            OrderFlow.channelId = channelId;

            // 创建存储管理对象
            manager = BillStore.getInstance();
            // 加载存储管理对象
            manager.load();
        }
    }


    public static OrderFlow getInstance() {
        return (OrderFlow) instance;
    }

    private void setState(byte newState) {
        // focusIndex records the last state requested, including the action-only codes 4 and 6.
        focusIndex = newState;
        String prompt2 = null;
        String inputPrompt = null;
        StringBuffer strbuf = null;
        System.out.println("setState state= " + newState);
        System.gc();
        switch (newState) {
            case -1: // 显示等待面板
                showWaitPanel();
                break;
            case 0: // 生成得到当前计费提示信息 
            {
                prompt2 = formatText(confirmTemplate);
                // The caller's description is placed in front of the filled confirmation template
                // to form one prompt.
                strbuf = new StringBuffer(description);
                strbuf.append(prompt2);
                prompt2 = strbuf.toString();
                // 调用提示信息面板 
                showConfirm(prompt2);
                break;
            }
            case 1: // 生成得到计费正发送 
            {
                prompt2 = formatText(sentTemplate);
                // 调用提示信息面板 
                showConfirm(prompt2);
                break;
            }
            case 2: // 进行计费提交 
            {
                // This builds the order panel's number and body by joining a fixed prefix, the
                // palnum property and the channel id.
                prompt2 = "10660000";
                strbuf = new StringBuffer();
                strbuf.append("A08#");
                strbuf.append(OrderFlow.sessionKey);
                strbuf.append(OrderFlow.channelId);
                inputPrompt = strbuf.toString();

                showOrderPanel(prompt2, inputPrompt);

                break;
            }
            case 3: // 生成得到计费完成 
            {
                prompt2 = formatText(successTemplate);
                // 调用提示信息面板 
                configurePanel(
                        new PageScrollPanel("订购服务", prompt2, mainPanel
                                .getWidth(), this.mainPanel.getHeight2(),
                                0XFFFFFF, 255, 0XFFFFFF, 0X00, false, true),
                        "下一页", null, "上一页", "返回", null,
                        new CardCode4Callback(this));
                break;
            }
            case 4: // 生成得到返回当前游戏 
            {
                // 返回当前游戏 
                confirmBilling();
                break;
            }
            case 5: // while get result fail;
            {
                prompt2 = "用户您好！感谢您的支持！此手机号码暂时无法完成通信账户支付，是否重试？客服电话：010-55550123";
                // 调用提示信息面板 
                configurePanel(new PageScrollPanel("订购服务", prompt2,
                                mainPanel.getWidth(), this.mainPanel
                                        .getHeight2(), 0XFFFFFF, 255, 0XFFFFFF,
                                0X00, false, true), "下一页", "重试",
                        "上一页", "返回", new CardNoArgCallback(this),
                        new CardCode6Callback(this));
                break;
            }
            case 6: // 生成得到计费失败 
                cancelBilling();
                break;
            case 7: // 生成得到计费尚未完成 
            {
                // 调用提示信息面板 
                configurePanel(
                        new PageScrollPanel("订购服务", "您还未完成付费，建议您继续付费。",
                                mainPanel.getWidth(), this.mainPanel
                                        .getHeight2(), 0XFFFFFF, 255, 0XFFFFFF,
                                0X00, false, true), "下一页", "确定",
                        "上一页", "退出", new CardNoArgCallback2(this),
                        new CardCode6Callback2(this));
                break;
            }
            default:
        }
        System.gc();
    }
    
    /**
     * With sentCount 1 and sendRound 2, sentTemplate becomes its text with 1 in place of | and 2
     * in place of *. Any string without a placeholder is copied unchanged.
     */
    private String formatText(String[] template){
        StringBuffer strbuf = new StringBuffer();
        for(int i=0; i < template.length; i++){
            if(template[i].equals("$"))
                strbuf.append(retryCount);
            else if(template[i].equals("#")){
                // The # placeholder becomes one fixed word when debugMode is set and another
                // otherwise.
                if(debugMode)
                    strbuf.append("正版验证");
            else strbuf.append("道具");
            }
            else if(template[i].equals("|"))
                strbuf.append(sentCount);
            else if(template[i].equals("*"))
                strbuf.append(sendRound);
            else if(template[i].equals("="))
                strbuf.append(planCount);
            else strbuf.append(template[i]);
        }
        String prompt = strbuf.toString();
        return prompt;
    }
    
    private void showConfirm(String message){
        configurePanel(
                new PageScrollPanel("订购服务", message, mainPanel.getWidth(),
                        mainPanel.getHeight2(), 0XFFFFFF, 255, 0XFFFFFF, 0X00,
                        false, true), "下一页", "确定", "上一页", "返回",
                new CardCode2Callback(this), new CardCode7Callback(this));
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();

            // 界面的执行
            tickPanel();

            if (billingManager.isDone())// 是否在计费中，只有收到状态回报才可以继续。
            {
                // The manager is acted on only after a result arrives and 5000 ms have passed
                // since the last send. Example: with planCount 2 and sentCount 1, the flow goes
                // back to a send prompt rather than the success panel.
                if ((System.currentTimeMillis() - billingManager.getLastSendTime()) >= 5000L) {// 超时
                    billingManager.reset();
                    if (sentCount >= planCount) {
                        setState((byte)3);
                    } else {
                        notifyWaiters();
                    }
                }
            }
            else  if (billingManager.isFailed()) {
                // A failed send clears the manager and shows the retry panel, state 5.
                billingManager.reset();
                setState((byte) 5);
            }

            // 屏幕重绘
            repaint();

            // 控制帧数
            long end = System.currentTimeMillis();
            try {
                // This aims for one pass every 100 ms with a floor of 10 ms. Example: 30 ms of
                // work sleeps 70 ms, while 95 ms of work sleeps 10 ms.
                long sleep = 100 - (end - start);
                // 用于填补速度过快带来的帧间空隙
                sleep = sleep < 10 ? 10 : sleep;
                Thread.sleep(sleep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final Toggle createResult(int returnIndex, String itemId, boolean debugMode,
            String description) {
        // startSend returns null on every path, so the value returned is whatever billingResult
        // holds after waitForCallback.
        billingEnabled = true;
        billingResult = null;
        billingResult = startSend(returnIndex, itemId, debugMode,
                description);
        waitForCallback();

        return billingResult;
    }

    public final void handleResult(int returnIndex, String itemId, boolean debugMode,
            String description){
        // This is the same as createResult without blocking: it clears billingEnabled and discards
        // the return value.
        billingEnabled = false;
        startSend(returnIndex, itemId, debugMode, description);
    }
    
    
    /**
     * The second argument is used as the billing id and record key, and the fourth is stored as
     * the description shown before the confirmation.
     */
    private Toggle startSend(int returnIndex, String comment, boolean debugMode,
            String itemId) {
        enforceMinDuration();
        // 发送前清除原有数据
        billingManager.reset();
        // A missing MIDlet goes straight to cancelBilling, without the palnum or channel checks.
        if (OrderFlow.midlet == null) {
            System.out.println("MIDlet参数没有设置!");
            // 发送短信失败
            setState((byte) 6);
            return null;
        } 
        
        // A missing palnum, a missing channel id and a null id all end in state 6 below, after the
        // message here.
        if (OrderFlow.sessionKey == null){
            System.out.println("palnum不能为null");
        }else if(channelId == null){
            System.out.println("gameID不能为null");
        }else if(comment != null){ //参数有值 开始计费
            setState((byte) -1); //显示等待面板
            
            // run loops while running is true, and the thread is started before the counters are
            // set.
            running = true;
            new Thread(this).start();
            
            resumeCanvas();
            // 保存参数
            this.retryCount = returnIndex;
            this.billingId = comment;
            this.debugMode = debugMode;
            this.description = itemId;
            
            // 查询计费记录
            RecordEntry entry = manager.findRecord(comment);
            markStartTime();
            if (entry == null) {
                // 第一次点击购买
                planCount = retryCount;
                sentCount = 0;
                sendRound = sentCount + 1;
                setState((byte) 0);
            } else {
                // For a resumed purchase the saved level becomes sentCount. Example: level 1 with
                // retryCount 3 gives planCount 3, sentCount 1 and sendRound 2, and state 1 asks
                // for message 2.
                int onLevel = entry.getLevel();
                planCount = retryCount;
                sentCount = onLevel;
                sendRound = sentCount + 1;
                setState((byte) 1);
            }
            return null;
        }
        
        // Reached when palnum, channelId or the id is missing, and it cancels the billing.
        setState((byte) 6);
        return null;
    }

    private void notifyWaiters() {
        // If sendRound is 1, nothing has been sent yet, so the first confirmation is shown again.
        // Otherwise the continue prompt is shown.
        if (sendRound == 1) {
            // 首次发送失败
            setState((byte) 0);
        } else {
            // 重发失败
            setState((byte) 1);
        }

    }

    /**
     * Each confirmed send advances both counters and saves the record under billingId, with
     * retryCount as the score and sentCount as the level. A later startSend for the same id then
     * resumes from there.
     */
    public final void onStart() {
        sendRound += 1;
        sentCount += 1;
        // 保存计费记录
        RecordEntry reEntry = new RecordEntry();
        // 设置计费地记录
        reEntry.setName(billingId);
        // 设置最大值
        reEntry.setScore(retryCount);
        // 设置当前等级
        reEntry.setLevel(sentCount);
        // 保存记录
        manager.saveRecord(reEntry);
        // 保存计费记录
        manager.persist();
    }

    public final void onStop() {
        System.out.println("sendFail");
    }

    /**
     * This is a package-level bridge that lets other classes in the package drive the private
     * setState.
     */
    static void setStateOf(OrderFlow flow, byte state) {
        flow.setState(state);
    }

    static void advanceOf(OrderFlow flow) {
        flow.notifyWaiters();
    }
}
