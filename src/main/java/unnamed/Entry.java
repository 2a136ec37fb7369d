package unnamed;

final class Entry {
    public int row;
    public int column = 0;
    public String text = "";
    public int width = 0;
    /**
     * The context argument is not stored.
     */
    Entry(Context context, int column, int row, int width, String text) {
        this.column = column;
        this.row = row;
        this.width = width;
        this.text = text;
    }
}
