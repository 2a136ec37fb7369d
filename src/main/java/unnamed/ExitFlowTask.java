/*
 * Finishes a billing flow on its own thread. When billing is enabled it first records the result
 * and wakes threads in waitForCallback. It then shows the wait panel for half a second, restores
 * the remembered screen, and finally empties the canvas panel, logging each stage in debug mode.
 */
package unnamed;

final class ExitFlowTask implements Runnable {
    private final BillingCanvas owner;
    private final boolean paySuccess;
    ExitFlowTask(BillingCanvas owner,boolean paySuccess) {
        this.owner = owner;
        this.paySuccess = paySuccess;
    }
    public final void run() {
        //告诉线程应该，放弃等待，或者继续等待
        if(owner.billingEnabled){
            // The result is delivered before any sleeping, so the waiting thread resumes while the
            // wait panel is still on screen.
            this.owner.onBillingCallback(this.paySuccess, this.owner.billingId);
        }
        if (this.owner.billingManager.isDebug()) {
            ConsolePanel.log("退出计费插件 开始");
        }
        this.owner.showWaitPanel();
        //显示0.5秒后再退出, 让用户能看到等待界面
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        //返回上一个显示
        this.owner.restoreDisplay();
        if (this.owner.billingManager.isDebug()) {
            ConsolePanel.log("退出计费插件 结束");
        }
        //释放自己的内容
        this.owner.mainPanel.removeAllChildren();
        if (this.owner.billingManager.isDebug()) {
            ConsolePanel.log("清空计费界面");
        }
    }
}
