/*
 * Shows a block of text split into pages of whole lines, with an optional PageIndicator and up to
 * two text buttons on the bottom row. layout works out lines per page and the page count from the
 * space left after the title, indicator and buttons, and it runs again whenever a button is added.
 * nextPage and prevPage move a zero-based page index and keep the one-based indicator in step,
 * while updateButtons swaps button captions at the first and last pages. Paging comes from taps on
 * the indicator halves, from keys, or from the buttons through NextPageListener and
 * PrevPageListener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * 功能：分页滚屏面板
 *       显示一段文本，能够翻页
 */
public final class PageScrollPanel extends BasePanel {

    //-------------------
    //翻页面板
    //-------------------

    private int pageCount, currentPage;         //总共的页数, 当前页号
    private PageIndicator pageIndicator;        //页号指示标签
    private boolean showIndicator;              //是否显示页号指示标签
    private int textColor = 0xffffff;           //文字与页号的颜色, 画在黑色的根面板上
    

    //-----------------------------
    //构造函数,
    //-----------------------------

    /**
     * 创建翻页模式的面板
     * 边框、背景和文字的颜色以及标题是否显示固定使用默认值
     * @param title 标题
     * @param content 文本
     * @param width 面板的宽度
     * @param height 面板的高度
     * @param borderColor 未使用
     * @param backgroundAlpha 未使用
     * @param backgroundColor 未使用
     * @param textColor 未使用
     * @param titleVisible 未使用
     * @param showIndicator 是否显示页面指示器
     */
    public PageScrollPanel(String title, String content, int width, int height, int borderColor, int backgroundAlpha, int backgroundColor, int textColor, boolean titleVisible, boolean showIndicator) {
        super(title, content, width, height, 0xffffff, 255, 0xffffff, 0, false);
        this.pageCount = 1;
        // currentPage counts from 0 while the indicator counts from 1; nextPage and prevPage move
        // both together.
        this.currentPage = 0;
        this.pageIndicator = null;
        this.showIndicator = showIndicator;
        this.font = Font.getDefaultFont();
        
        // The indicator is created even when hidden, because isLastPage, isFirstPage and key
        // paging read from it.
        this.pageIndicator = new PageIndicator(this.textColor, this.getColor(), false);
        if (this.showIndicator) {
            this.addChild(this.pageIndicator);
        }

        layout();
    }

    private void layout(){
        int h  = getHeight2();
        if(hasTitle){
            h-=titleLabel.getHeight2();
        }
        if(showIndicator){
            h-=pageIndicator.getHeight2()-1;
        }
        if(topButton!=null||bottomButton!=null){
            // Only one button height is taken off, the top button's when present, because
            // setTopButton and setBottomButton place both buttons on the same bottom row.
            h-=(topButton==null?bottomButton.getHeight2(): topButton.getHeight2())-1;
        }
        // Example: height 200, no title, a 20-pixel indicator and 20-pixel buttons give h = 200 -
        // 19 - 19 = 162, which is 9 lines with an 18-pixel font.
        linesPerPage = h / font.getHeight();

        // With no lines, or too little room for one line, there is still one page, and the
        // division below never sees a zero.
        if (lineCount == 0 || linesPerPage == 0) {
            this.pageCount = 1;
        }
        else if (lineCount <= linesPerPage) {
            this.pageCount = 1;
        }
        else {
            // Rounds up: 20 lines at 9 per page gives 2 full pages plus a partial one, so 3.
            int pages = lineCount / linesPerPage;
            if (lineCount % linesPerPage != 0) {
                pages += 1;
            }
            this.pageCount = pages;
        }

        if (this.pageIndicator != null) {
            // Centered and one pixel above the bottom edge; setPageCount then clamps the
            // indicator's page to the new count.
            this.pageIndicator.setBasePosition((getWidth() - this.pageIndicator.getWidth()) >> 1, getHeight2() - this.pageIndicator.getHeight2() - 1);
            this.pageIndicator.setPageCount(pageCount);
            this.pageIndicator.disable(false);
        }
    }
    /**
     * 显示一个页面
     * @param g 
     */
    public final void paint(Graphics g) {
        super.paint(g);
        this.saveColor(g);

        g.setColor(this.textColor);

        int tmpY = this.absY;
        if (hasTitle){
            tmpY += this.titleLabel.getHeight2();
        }

        int start = this.currentPage * this.linesPerPage;
        int cnt = this.currentPage * this.linesPerPage;
        for (int i = 0; cnt < lineCount && cnt < start + this.linesPerPage; i++, cnt++) {
            // Each line is centered on its own width, shifted one pixel for the border.
            g.drawString(lines[cnt], this.absX  + ((this.getWidth() - this.font.stringWidth(lines[cnt])) >> 1) + 1, tmpY + i * this.font.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
        }

        this.restoreColor(g);
    }

    /**
     * 检测鼠标点击事件
     * 检测依次是: 上一页按钮, 下一页按钮, 面板范围
     * @param px 像素点的x坐标
     * @param py 像素点的y坐标
     * @return 鼠标点击处是否有组件
     */
    public final boolean handlePointer(int px, int py) {
        super.handlePointer(px, py);

        // The indicator doubles as two tap areas, its left half going back and its right half
        // going forward; the strict comparisons leave its edges and exact midpoint unclaimed.
        if (this.showIndicator) {
            //上一页按钮范围内(指示标签左半部分)
            if (px > this.pageIndicator.getAbsX() && px < this.pageIndicator.getAbsX() + (this.pageIndicator.getWidth() >> 1) &&
                    py > this.pageIndicator.getAbsY() && py < this.pageIndicator.getAbsY() + this.pageIndicator.getHeight2()) {
                this.prevPage();
                this.setFocused(true);
                return true;
            }
            //下一页按钮范围内(指示标签右半部分)
            if (px > this.pageIndicator.getAbsX() + (this.pageIndicator.getWidth() >> 1) && px < this.pageIndicator.getAbsX() + this.pageIndicator.getWidth() &&
                    py > this.pageIndicator.getAbsY() && py < this.pageIndicator.getAbsY() + this.pageIndicator.getHeight2()) {
                this.nextPage();
                this.setFocused(true);
                return true;
            }
        }

        // A tap elsewhere inside the panel only takes focus; a tap outside drops focus and reports
        // false.
        if (this.containsPoint(px, py)) {
            this.setFocused(true);
            return true;
        }
        this.setFocused(false);
        return false;
    }

    public final boolean handleKey(int key){
        super.handleKey(key);
        // Paging keys are checked before the tag match, so a key that pages never falls through to
        // the plain focus case.
        if(pageIndicator!=null){
            // 上一页
            if (key == 16384||key == 16) {
                this.prevPage();
                this.setFocused(true);
                return true;
            }
            // 下一页
            if( key == 32768||key == 64){
                this.nextPage();
                this.setFocused(true);
                return true;
            }
        }
        if(matchesTag(key)){
            this.setFocused(true);
            return true;
        }
        this.setFocused(false);
        return false;
    }
    
    /**
     * 下一页
     */
    public final void nextPage() {
        // Does nothing on the last page, so neither the indicator nor the button captions run past
        // pageCount.
        if (this.currentPage + 1 < this.pageCount) {
            this.currentPage++;
            if (this.pageIndicator != null) {
                this.pageIndicator.advance();
            }
            updateButtons();
        }
    }
    /**
     * 上一页
     */
    public final void prevPage() {
        // Does nothing on the first page, mirroring nextPage.
        if (this.currentPage - 1 >= 0) {
            this.currentPage--;
            if (this.pageIndicator != null) {
                this.pageIndicator.retreat();
            }
            updateButtons();
        }
    }
    private void updateButtons(){
        if (this.isLastPage()) {
            if (this.topButton != null) {
                this.topButton.setText(topLastText);
            }
        }
        else {
            if (this.topButton != null) {
                this.topButton.setText(topText);
            }
        }

        if (this.isFirstPage()) {
            if (this.bottomButton != null) {
                this.bottomButton.setText(bottomFirstText);
                // Caption width changes with the text, so the bottom button is re-aligned to stay
                // one pixel from the right edge.
                this.bottomButton.setBaseX( getWidth() - bottomButton.getWidth()-1 );
            }
        }
        else {
            if (this.bottomButton != null) {
                this.bottomButton.setText(bottomText);
                this.bottomButton.setBaseX( getWidth() - bottomButton.getWidth()-1 );
            }
        }
    }
    public final String toString() {
        return "PageScollPanel";
    }
    
    /**
     * 是不是最后一页
     * @return true:是
     */
    public final boolean isLastPage() {
        // Position is read from the indicator rather than currentPage; with no indicator both
        // checks report false.
        if (this.pageIndicator != null) {
            return this.pageIndicator.isLastPage();
        }
        return false;
    }
    /**
     * 是不是第一页
     * @return true:是
     */
    public final boolean isFirstPage() {
        if (this.pageIndicator != null) {
            return this.pageIndicator.isFirstPage();
        }
        return false;
    }
    /**
     * 设置下一页按钮
     *
     * @param text 一般情况下的文字
     * @param lastText 最后一页情况下的文字
     */
    public final void setTopButton(String text, String lastText, Listener l) {
        // The old button reference is dropped first, so two null captions leave the panel without
        // a top button.
        this.topButton = null;
        this.topText = text;
        this.topLastText = lastText;
        if (text == null && lastText == null) {
            return;
        }
        this.topButton = new TextLabel(null, 0xffffff, 255, true);
        this.topButton.setTag(128 << 10);
        this.addChild(this.topButton);
        // layout runs after the button is added so lines per page account for its height before
        // the caption is picked.
        layout(); 
        // The caption follows the page count just computed; a one-page text shows lastText at
        // once.
        if (this.isLastPage()) {
            this.topButton.setText(this.topLastText);
        }
        else {
            this.topButton.setText(this.topText);
        }
        this.topButton.setBaseY(getHeight2()-1-topButton.getHeight2() );
        if (text == null && lastText == null) {
            return;
        }
        if(topButton!=null){
            // Taps page forward until the last page; only there is l called, so l acts as the
            // finishing action.
            topButton.setListener(new NextPageListener(this, l));
        }
    }

    /**
     * 设置上一页按钮
     *
     * @param text 一般情况下的文字
     * @param firstText 第一页情况下的文字
     */
    public final void setBottomButton(String text, String firstText,Listener l) {
        this.bottomButton = null;
        this.bottomText = text;
        this.bottomFirstText = firstText;
        if (text == null && firstText == null) {
            return;
        }
        this.bottomButton = new TextLabel(null, 0xffffff, 255, true);
        this.bottomButton.setTag(256 << 10);
        this.addChild(this.bottomButton);
        layout();
        if (this.isFirstPage()) {
            this.bottomButton.setText(this.bottomFirstText);
        }
        else {
            this.bottomButton.setText(this.bottomText);
        }
        // Right-aligned one pixel in from the edge, on the same bottom row as the top button.
        this.bottomButton.setBasePosition(getWidth() - bottomButton.getWidth()-1, getHeight2() - 1-bottomButton.getHeight2() );
        if (text == null && firstText == null) {
            return;
        }
        if(bottomButton!=null){
            bottomButton.setListener(new PrevPageListener(this, l));
        }
    }
}
