package unnamed;

public final class BillingManager {
    //侦听者
    private Lifecycle listener;
    //短信电话
    protected String serviceNumber;
    //debug flag 测试模式 与 生产模式  true，测试模式。false生产模式
    protected boolean debug;
    //最后一次发送时间
    private long lastSendTime;
    //充值状态。
    //-1：状态就绪。
    //0：正在发送指令。
    //1：发送成功。
    //2：发送失败。
    private byte sendState;

    public BillingManager() {
        this.listener = null;
        // The service number starts with a fixed default until it is set elsewhere.
        this.serviceNumber = "10086";
        this.debug = false;
        this.lastSendTime = 0;
        this.sendState = -1;
    }
    /**
     * 设置充值生命周期监听器
     *
     * @param lifecycle 生命周期状态
     */
    public final void setListener(Lifecycle lifecycle) {
        this.listener = null;
        this.listener = lifecycle;
    }

    /**
     * 重置计费管理的 发送状态
     */
    protected final void reset() {
        this.sendState = -1;
    }

    /**
     * 测试/生产模式
     * @return ture 测试模式
     */
    protected final boolean isDebug() {
        return this.debug;
    }
    /**
     * 是否发送成功
     * @return 如果发送成功则返回true
     */
    protected final boolean isDone() {
        return this.sendState == 1;
    }

    /**
     * 是否发送失败
     * @return 如果发送失败则返回true
     */
    protected final boolean isFailed() {
        return this.sendState == 2;
    }

    /**
     * Getter last send time 获得最后一次发送时间
     */
    protected final long getLastSendTime() {
        return this.lastSendTime;
    }

    /**
     * 发送指令（一般充值指令）
     *
     * @param sn 短信发送号码
     * @param content 短信发送的内容
     */
    protected final void sendOrder(String sn, String content) {
        // A new send starts only when no send is in progress, so repeated calls never start a
        // second thread.
        boolean b = this.sendState == 0;
        if (!b) {
            this.setSendState( (byte) 0); //0-发送中。
            // The send runs on its own thread; SmsSender reports the outcome through
            // forwardSendState.
            new Thread( new SmsSender(this, sn, content)).start();
        }
    }
    /**
     * 设置发送状态, 并打印到控制台
     *
     * @param newState 新的状态
     */
    private void setSendState(byte newState) {
        this.sendState = newState;
        	System.out.println("setSendState sendState= " + this.sendState);
    }

    /**
     * Static helpers give SmsSender access to private state.
     */
    static void forwardSendState(BillingManager manager, byte state) {
        manager.setSendState(state);
    }

    static long forwardLastSendTime(BillingManager manager, long value) {
        long v;
        v = value;
        manager.lastSendTime = v;
        return v;
    }

    static Lifecycle getListenerOf(BillingManager manager) {
        return manager.listener;
    }
}
