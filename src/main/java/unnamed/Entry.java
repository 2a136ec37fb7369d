/*
 * Plain holder for one line of colored text at a row and a horizontal offset; the context argument
 * is not kept.
 */
package unnamed;

final class Entry {
    public int offset;
    public int row = 0;
    public String text = "";
    public int color = 0;
    Entry(Context context, int row, int offset, int color, String text) {
        this.row = row;
        this.offset = offset;
        this.color = color;
        this.text = text;
    }
}
