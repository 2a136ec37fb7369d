/*
 * Shows the page position as "<current/count>" text, tracked from 1 and kept between 1 and the
 * page count. advance and retreat move by one page and report whether the position changed, and
 * every call rewrites the label text through showPage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PageIndicator extends TextLabel {
    private int currentPage = 1;
    private int pageCount = 1;
    private boolean changed;
    public PageIndicator(int color, int backgroundColor, boolean autoWrap) {
        super("<1/1>", color, backgroundColor, false);
        this.currentPage = 1;
    }
    public final void setPageCount(int count) {
        // A count of zero or less becomes 1, and a current page beyond the new count is pulled
        // back; e.g. page 3 after setPageCount(2) shows "<2/2>".
        if (count <= 0) {
            count = 1;
        }
        this.pageCount = count;
        if (this.currentPage > this.pageCount) {
            this.currentPage = this.pageCount;
        }
        showPage(this.currentPage);
    }
    public final boolean advance() {
        if (this.currentPage < this.pageCount) {
            this.currentPage ++;
            this.changed = true;
        }
        else
        {
            // At the last page the text is still rewritten, but false tells the caller nothing
            // moved.
            this.changed = false;
        }
        showPage(this.currentPage);
        return this.changed;
    }

    private void showPage(int pageNum) {
        this.setText("<" + pageNum + "/" + this.pageCount + ">");
    }

    public final boolean retreat() {
        if (this.currentPage > 1)
        {
            this.currentPage--;
            this.changed = true;
        }
        else {
            // Page 1 is the floor, so retreat there returns false and leaves the text as it was.
            this.changed = false;
        }
        showPage(this.currentPage);
        return this.changed;
    }

    /**
     * 绘制组件，
     *
     * @param g Graphics
     */
    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final boolean isLastPage()
    {
        if (this.currentPage == this.pageCount) {
            return true;
        }
        return false;
    }

    public final boolean isFirstPage()
    {
        if (this.currentPage == 1) {
            return true;
        }
        return false;
    }


}
