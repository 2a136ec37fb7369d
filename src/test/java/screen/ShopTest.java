/*
 * Drives the paid shop and the billing screens that replace the game canvas. buy confirms an
 * offer, in and go wait for a billing page by focusIndex, and unpaid checks the way back to the
 * game. The emulator cannot send messages, so paid tests fake success: hold sets the send state so
 * nothing is sent, and sent reports a send as done. call and slot reach private members through
 * the class hierarchy. The card session handler is static and is cleared before the first purchase
 * of each path.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import unnamed.BillingCanvas;
import unnamed.BillingManager;
import unnamed.CardSessionManager;
import unnamed.Event;
import unnamed.Lifecycle;
import unnamed.PageScrollPanel;
import unnamed.SimTypeCanvas;

/**
 * 付费商店：选择商品后由计费模块（SIM卡类型、运营商页面、短信发送）处理；模拟器里发送总是失败
 */
public class ShopTest
{
    @Test
    public void scriptOfferEndsUnpaidOnBothOperatorsAndGrantsNothing() throws Exception
    {
        GameCanvas c = field();
        // Resets the story unlock an earlier paid test may have set; counters[4] is read as the
        // amount spent, to check nothing is charged.
        c.sounds.counters[2] = 0; //剧情没有开启（本次运行里可能买过）
        c.gameScreen.nextMap = 60; //地图60的脚本：[42 商店]
        c.setState(19);
        // Map 60's script opens the shop on page 6.
        Phone.await(g -> g.stateId == 146 && g.transitioning && g.sounds.page == 6);
        int spent = c.sounds.counters[4];
        set(CardSessionManager.class, "handler", null); //本次运行还没选过卡类型
        // With the handler cleared, buying first shows the SIM type canvas, and purchaseState is 1
        // while a send is pending.
        buy();
        assertEquals((byte) 1, get(c.shopScreen, "purchaseState")); //信息发送中...
        // A tap at 5,310 picks the first operator.
        tap(5, 310); //中国移动
        // Page walk: 0 is the confirmation, -7 leads to unpaid page 8, -6 goes back to 0, and
        // another -6 reaches send-failed page 6.
        in(0); go(-7, 8); go(-6, 0); go(-6, 6); //确认页 返回→未付费页 确定→确认页 确定→发送失败页
        // A tap at 230,310 presses the return button.
        tap(230, 310); //返回
        unpaid(c, -6);
        // The handler is kept now, so the next buy goes straight to the confirmation page, and
        // unpaid is closed with -7 this time.
        buy(); //已选过卡类型，直接到确认页
        in(0); go(-7, 8); Phone.press(-7); //未付费页 退出
        unpaid(c, -7);
        set(CardSessionManager.class, "handler", null);
        // After clearing the handler again, -7 on the type canvas picks the other operator, whose
        // retry and unpaid pages are 5 and 7.
        buy(); Phone.press(-7); //中国电信
        in(0); go(-6, 5); go(-6, 0); go(-7, 7); go(-6, 0); go(-6, 5); Phone.press(-7); //重试页 重试/返回，未付费页 确定
        unpaid(c, -6);
        buy(); in(0); go(-7, 7); Phone.press(-7); //未付费页 退出
        unpaid(c, -7);
        // No path granted the unlock or changed the amount spent.
        assertEquals(0, c.sounds.counters[2]); //剧情没有开启
        assertEquals(spent, c.sounds.counters[4]);
        Phone.press(-7);
        Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes[0].state == 0);
    }

    @Test
    public void offerPaidByTheTestIsGrantedAndBillStoreCountsItsSends() throws Exception
    {
        GameCanvas c = shop();
        // There are four offers: up from 0 wraps to 3, down from 3 wraps to 0.
        Phone.press(-1); //0上移绕到3
        assertEquals(3, c.sounds.selectedIndex);
        // -5 on offer 3 opens page 4; -7 goes back to page 0 with selection 3 kept.
        Phone.press(-2, -1, -5); //3下移绕到0，再回3，进入快速升级页
        assertEquals(4, c.sounds.page);
        Phone.press(-7);
        assertEquals(0, c.sounds.page);
        assertEquals(3, c.sounds.selectedIndex);
        Phone.press(-5);
        int level = c.sounds.levels[0];
        int spent = c.sounds.counters[4];
        set(CardSessionManager.class, "handler", null); //本次运行还没选过卡类型
        // This offer takes two sends. After the first faked send page 1 shows progress, and after
        // the second page 3 shows success.
        buy(); Phone.press(-7); //中国电信：2元，发2条
        in(0); hold(); go(-6, 2); sent(); in(1); //"您已发送1条"
        // BillStore keeps a record for code 02 with one send, then drops it once all sends are
        // done.
        assertEquals(1, sentCount("02"));
        hold(); go(-6, 2); sent(); in(3); //成功页
        assertEquals(0, sentCount("02")); //全部发完的记录不再保存
        // Leaving billing returns to the paused game; 0 resumes it, and the grant raises level 0
        // by 5, resets purchaseState to -1 and adds 2 to the amount spent.
        Phone.press(-7);
        Phone.await(g -> Phone.current() == g);
        Phone.press(48);
        Phone.await(g -> g.sounds.levels[0] == level + 5 && (byte) get(g.shopScreen, "purchaseState") == -1);
        assertEquals(spent + 2, c.sounds.counters[4]);
        // Setting each hero's level entry, index h*5+col, to 50 makes the next purchase refused
        // with the level cap message.
        for (int h = 0; h < 5; h++)
            c.sounds.levels[h * 5 + c.gameScreen.heroes[h].col] = 50;
        Phone.press(-6);
        assertTrue(c.overlay.text.indexOf("等级已到上限") > 0);
        Phone.await(g -> g.overlay.mode == -1);
        Phone.press(-7, -7); //回首页，再回到游戏菜单
        Phone.await(g -> g.stateId == 8 && (byte) get(g.shopScreen, "purchaseState") == -1);
        Phone.press(-7);
        Phone.await(g -> g.stateId == 9);
    }

    @Test
    public void weaponsPaidByTheTestThroughChinaMobileAreGrantedOnce() throws Exception
    {
        GameCanvas c = shop();
        Phone.press(-2, -5); //绝世神兵页
        Vector bag = c.sounds.itemLists[2];
        int items = bag.size();
        // Fills the bag to 115 entries so the weapon offer is refused as full, then restores the
        // original size.
        while (bag.size() < 115)
            bag.addElement(new int[] {0, 0, 0, 0});
        Phone.press(-6);
        assertTrue(c.overlay.text.indexOf("背包已满") > 0);
        bag.setSize(items);
        Phone.await(g -> g.overlay.mode == -1);
        set(CardSessionManager.class, "handler", null); //本次运行还没选过卡类型
        buy(); Phone.press(-6); //中国移动
        // One faked send leads to page 2, a second confirmation. -7 goes to page 9 and -6 back to
        // 2, and a second send reaches success page 4.
        in(0); hold(); go(-6, 1); sent(); in(2); //发送成功5秒后：再次确认页
        go(-7, 9); go(-6, 2); hold(); go(-6, 3); sent(); in(4); //返回→未付费页 确定→再次确认页 确定→成功页
        Phone.press(-7);
        Phone.await(g -> Phone.current() == g);
        Phone.press(48);
        // The grant adds five weapons and sets balances[1] to 1; buying again is refused as
        // already bought.
        Phone.await(g -> bag.size() == items + 5 && (byte) get(g.shopScreen, "purchaseState") == -1);
        assertEquals(1, c.sounds.balances[1]);
        Phone.press(-6);
        assertTrue(c.overlay.text.indexOf("已经购买") > 0);
        Phone.await(g -> g.overlay.mode == -1);
        Phone.press(-7, -7, -7);
        Phone.await(g -> g.stateId == 9);
        // The purchase saved the game, so after restart continue still has the five weapons and
        // the flag.
        c = Phone.restart(); //购买后自动存档：重启后继续游戏，神兵还在
        TitleTest.title(-7);
        Phone.press(-5);
        c = Phone.await(g -> g.stateId == 9);
        assertEquals(items + 5, c.sounds.itemLists[2].size());
        assertEquals(1, c.sounds.balances[1]);
    }

    @Test
    public void storyUnlockPaidByTheTestLastsThroughARestartAndNewGame() throws Exception
    {
        GameCanvas c = field();
        c.gameScreen.nextMap = 60; //地图60的脚本：[42 商店]
        c.setState(19);
        Phone.await(g -> g.stateId == 146 && g.transitioning && g.sounds.page == 6);
        set(CardSessionManager.class, "handler", null);
        // The story unlock takes four faked sends: page 1 after each of the first three, page 3
        // after the last.
        buy(); Phone.press(-7); //中国电信：4元，发4条
        in(0);
        for (int i = 1; i <= 4; i++)
        {
            hold(); go(-6, 2); sent(); in(i < 4 ? 1 : 3);
        }
        Phone.press(-7);
        Phone.await(g -> Phone.current() == g);
        Phone.press(48);
        // Resuming with 0 sets counters[2] to 1 and returns to the field.
        Phone.await(g -> g.sounds.counters[2] == 1 && g.stateId == 9);
        c = Phone.restart();
        c = TitleTest.title(-7);
        TitleTest.select(c, 0);
        // The new game clears the autosave, yet map 61 must now stay on the field and set bit
        // 0x4000 of mapEvents[17].
        Phone.press(-5, -5); //新游戏，清除自动存的档
        c = Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes != null);
        c.gameScreen.nextMap = 61; //与地图60相同的脚本
        c.setState(19);
        Phone.await(g -> g.stateId == 9 && g.gameScreen.currentMap == 61 && (g.gameScreen.mapEvents[17] & 0x4000) != 0);
        assertEquals(9, c.stateId);
    }

    /** 计费页面的文字超过一页时，左右键和点指示标签两侧翻页；确定/返回键在最后/第一页交给页面的监听 */
    @Test
    public void billingPanelTurnsPagesByKeysAndPointer() throws Exception
    {
        Phone.start();
        final String[] got = new String[1];
        StringBuffer text = new StringBuffer();
        // Forty lines make the text run past one page.
        for (int i = 0; i < 40; i++)
            text.append("第" + i + "行|");
        PageScrollPanel p = new PageScrollPanel("订购服务", text.toString(), 240, 320, 0, 0, 0, 0, false, true);
        p.setTopButton("下一页", "确定", w -> got[0] = "确定");
        p.setBottomButton("上一页", "返回", w -> got[0] = "返回");
        Event root = new Event(240, 320, 0, true);
        root.addChild(p);
        // keyToFlag turns the key code into the flag handleKey takes; -4 and a tap at 135,310
        // reach the last page.
        root.handleKey(Event.keyToFlag(-4));
        root.handlePointer(135, 310);
        assertTrue(p.isLastPage());
        // On the last page -6 runs the top button's listener.
        root.handleKey(Event.keyToFlag(-6));
        Phone.await(g -> "确定".equals(got[0]));
        // A tap at 105,310 and -3 go back to the first page, where a tap at 230,310 runs the
        // bottom button's listener.
        root.handlePointer(105, 310);
        root.handleKey(Event.keyToFlag(-3));
        assertTrue(p.isFirstPage());
        root.handlePointer(230, 310);
        Phone.await(g -> "返回".equals(got[0]));
    }

    /** 从开始到场景（状态9） */
    private static GameCanvas field()
    {
        // Starts from the opening or the field; nextX and nextY are set for tests that change map
        // through nextMap alone.
        GameCanvas c = Phone.await(g -> g.stateId == 9 || g.stateId == 2 && g.sounds.ready);
        if (c.stateId == 2)
        {
            Phone.press(-7);
            Phone.await(g -> g.stateId == 3);
            Phone.press(-5);
            Phone.await(g -> g.stateId == 9);
        }
        c.gameScreen.nextX = 5;
        c.gameScreen.nextY = 8;
        return c;
    }

    /** 场景里按0打开游戏菜单，左软键进入商店首页 */
    private static GameCanvas shop()
    {
        // Key 0 opens the menu, and -6 enters the shop's front page (page 0).
        field();
        Phone.press(48);
        Phone.await(g -> g.stateId == 8);
        Phone.press(-6);
        return Phone.await(g -> g.stateId == 146 && g.transitioning && g.sounds.page == 0);
    }

    /** 确认购买：费用说明显示完后才进入计费画面 */
    private static void buy()
    {
        Phone.press(-6);
        // Waits until the billing module has replaced the game canvas with the SIM type or the
        // billing canvas.
        Phone.await(g -> Phone.current() instanceof SimTypeCanvas || Phone.current() instanceof BillingCanvas);
    }

    /** 计费画面回到游戏（暂停，按0继续），商店显示"信息发送失败！"，确定或清除键关闭 */
    private static void unpaid(GameCanvas c, int key) throws Exception
    {
        // Keeps the billing canvas before it goes, then waits for the game canvas and for that
        // billing canvas's running flag to be false. 0 resumes the game, the shop shows failed
        // state 3, and the key closes it to -1.
        Object b = Phone.current();
        Phone.await(g -> Phone.current() == g && !(boolean) get(b, "running"));
        Phone.press(48);
        Phone.await(g -> (byte) get(g.shopScreen, "purchaseState") == 3);
        Phone.press(key);
        assertEquals((byte) -1, get(c.shopScreen, "purchaseState"));
    }

    /** 当前计费页面（BillingCanvas.focusIndex），页面建好后 */
    private static void in(int page)
    {
        // Polls focusIndex of the shown canvas, then waits 100 ms so the page is built before the
        // next press.
        Phone.await(g -> (byte) get(Phone.current(), "focusIndex") == page);
        Phone.sleep(100);
    }

    private static void go(int key, int page)
    {
        Phone.press(key);
        in(page);
    }

    private static void tap(int x, int y) throws Exception
    {
        call(Phone.current(), "pointerPressed", x, y);
    }

    /** 测试自己让发送成功：先把发送状态置为"发送中"，模块就不去真的发送（模拟器里必定失败）... */
    private static void hold() throws Exception
    {
        // Send state 0 marks a send in progress, so the module does not start a real send.
        call(BillingManager.class, "forwardSendState", get(Phone.current(), "billingManager"), (byte) 0);
    }

    /** ...再像SmsSender发送成功那样回报 */
    private static void sent() throws Exception
    {
        // Records the send time, starts the listener if one is set, then sets send state 1, which
        // the module takes as a finished send.
        Object m = get(Phone.current(), "billingManager");
        call(BillingManager.class, "forwardLastSendTime", m, System.currentTimeMillis());
        Lifecycle l = (Lifecycle) call(BillingManager.class, "getListenerOf", m);
        if (l != null)
            l.onStart();
        call(BillingManager.class, "forwardSendState", m, (byte) 1);
    }

    /** RMS "bill" 中计费代码已发送的条数（重新读入BillStore） */
    private static int sentCount(String code) throws Exception
    {
        // Replaces the store's records with an empty Vector so load reads RMS again; a missing
        // record counts as 0 sent.
        Object store = call(Class.forName("unnamed.BillStore"), "getInstance");
        set(store, "records", new Vector());
        call(store, "load");
        Object e = call(store, "findRecord", code);
        return e == null ? 0 : (Integer) call(e, "getLevel");
    }

    private static Object call(Object o, String name, Object... args) throws Exception
    {
        // Walks the class and its superclasses for the first declared method with this name and
        // argument count; a Class argument means a static call with a null target.
        for (Class k = o instanceof Class ? (Class) o : o.getClass(); k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
        throw new NoSuchMethodException(name);
    }

    private static Field slot(Object o, String name) throws Exception
    {
        // Walks the hierarchy the same way for a declared field and makes it accessible.
        for (Class k = o instanceof Class ? (Class) o : o.getClass(); ; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
    }

    private static Object get(Object o, String name) throws Exception
    {
        // A Class argument reads a static field, anything else reads the instance's field.
        return slot(o, name).get(o instanceof Class ? null : o);
    }

    private static void set(Object o, String name, Object v) throws Exception
    {
        slot(o, name).set(o instanceof Class ? null : o, v);
    }
}
