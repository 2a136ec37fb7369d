package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label extends Event {

    //显示的字符串
    private String text = null;
    //字符串的颜色
    private int textColor = 0;
    //文本的字体
    private Font font = null;
    //水平方向,对齐方式
    private byte alignment = 0;
    //滚屏步长：每次移动的像素个数
    private int scrollStep = 3;
    //文字长度是否超过面板长度
    private boolean scrolling = false;
    //文字第一位绘制时 初始x坐标
    private int startX = 0;
    //文字绘制时 当前x坐标
    private int scrollX = 0;
    //文字绘制时 滚屏过程中 中间暂停时间
    private int pauseMillis = 2000;
    //文字绘制时 滚屏过程中 暂停开始时间
    private long pauseStart = 0L;
    //文字长度的像素值
    private int textWidth = 0;
    //滚屏阶段,在滚屏中，当前的状态：0=无暂停,1=暂停时间，2=移动动作
    private byte scrollPhase = 0;
    
    /**
     *
     * @param text 文字
     * @param width 宽度
     * @param alignment 未使用，固定居中
     * @param color 颜色
     * @param backgroundAlpha 背景透明度
     * @param backgroundColor 未使用
     */
    public Label(String text, int width, byte alignment, int color,
                 int backgroundAlpha,
                 boolean backgroundColor) {
        // A width of zero or less means fit to the text, plus a one pixel margin on each side.
        super(width > 0 ? width : Font.getDefaultFont().stringWidth(text) + 2, Font.getDefaultFont().getHeight(),  backgroundAlpha, true);
        this.text = text;
        // The alignment argument is ignored; text is always centred.
        this.alignment = 1;
        this.textColor = color;
        this.font = Font.getDefaultFont();

        // 当文字的宽比面板的还要宽，那么设置为滚屏。
        this.textWidth = this.font.stringWidth(this.text);
        // Text wider than the label inside its one pixel border scrolls; otherwise it stays still.
        if (this.getWidth() - 2 < this.textWidth) {
            scrolling = true; //滚动
        }
        else {
            scrolling = false; //不滚动
        }

        if (this.alignment != 0) { //居右,居中
            if (this.alignment == 1) { //居中
                if (!this.scrolling) { //不滚动
                    // Centres the text inside the one pixel border. For example, width 100 and
                    // text 60 gives startX 1 + 19 = 20.
                    startX = 1 + ( (getWidth() - textWidth - 2) >>1 );
                }
                else {
                    startX = 1; //头保持在头
                }
            }
            else if (this.alignment == 2) { //居右
                if (!this.scrolling) { //不滚动
                    startX = 1 + getWidth() - textWidth;
                }
                else {
                    startX = 1;
                }
            }
            else {
                startX = 1;
            }
        }
        else {
            startX = 1;
        }

        //开始x坐标,赋值给当前x坐标
        scrollX = startX;
        //当前相位状态为0=无暂停
        scrollPhase = 0;
    }

/**
 * 由定时器调用, 文字过长时处理滚屏
 */
    public final void tick() {
        // Each tick moves one step through a cycle: start a pause, wait 2000 ms, then move left 3
        // pixels per tick.
        if (!scrolling) {
            return;
        }
        if (scrollPhase == 0) { //暂停相位,刚进入
            pauseStart = System.currentTimeMillis();
            scrollPhase = 1;
        }
        else if (scrollPhase == 1) { //已经进入暂停相位
            if (System.currentTimeMillis() - pauseStart >= pauseMillis) {
                scrollPhase = 2; //暂停时间完成,进入运动相位
            }
        }
        else if (scrollPhase == 2) { //移动相位
            scrollX = scrollX - this.scrollStep; //每次移动3个像素
            // Once the text has fully passed the start point, it re-enters from the right edge.
            // The cycle never returns to the pause phase.
            if ( (scrollX + textWidth) < startX) { //文字完全移出开始位置后，从右侧重新进入
                scrollX = startX + getWidth();
            }
        }
    }

    public final void paint(Graphics g) {
        //------------------------
        //绘制背景Alpha
        //------------------------
        super.paint(g);

        //------------------------
        //绘制文字
        //------------------------
        this.saveColor(g); //保存颜色
        this.saveClip(g);
   
  
        //绘制文字信息
        g.setColor(textColor);
        int drawX = this.absX + this.scrollX; //绘制区域起始位置
        // The clip keeps scrolled text inside the one pixel border.
        g.setClip(this.absX + 1 , this.absY + 1 , this.getWidth() - 2, this.getHeight2());
        //文字绘制
       
        g.drawString(text, drawX, this.absY + 1, Graphics.LEFT | Graphics.TOP);

        this.restoreColor(g);
           this.restoreClip(g);
    }

    public final String getText(){
        return text;
    }
     public final String toString() {
        return "Label";
    }
}
