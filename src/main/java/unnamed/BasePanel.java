package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public abstract class BasePanel extends Event {

    protected Font font = null;
    private String text = null;
    protected int lineCount = 0;
    protected int currentPage = 0;
    protected int linesPerPage = 0;
    protected String[] lines = null;
    protected Label titleLabel = null;
    protected boolean hasTitle = true;
    protected TextLabel topButton = null;
    protected TextLabel bottomButton = null;
    protected String topText = null;
    protected String topLastText = null;
    protected String bottomText = null;
    protected String bottomFirstText = null;

    /**
     * s1 must be non-null because it is trimmed before any null check. An empty text leaves lines
     * null and lineCount 0.
     */
    public BasePanel(String s, String s1, int i, int j, int k, int l, int i1, int k1, boolean flag) {
        super(i, j, k1, flag);
        if (s == null) {
            updateTitleVisibility(false);
            titleLabel = null;
        } else {
            titleLabel = new Label(s, getWidth(), (byte) 1, k, l, true);
            // Subtraction binds tighter than the shift, so this centres the title: width 176 and
            // title 60 give x 58.
            titleLabel.setBaseX(getWidth() - titleLabel.getWidth() >> 1);
            addChild(titleLabel);
            updateTitleVisibility(true);
        }
        linesPerPage = i1;
        text = s1.trim();
        font = Font.getDefaultFont();
        if (text != null && !text.equals("")) {
            lines = null;
            Vector vector = new Vector();
            StringBuffer stringbuffer = new StringBuffer();
            int j1 = 0;
            // wrap the text by pixel width; '|' forces a line break
            for (int l1 = 0; l1 < text.length(); l1++) {
                String s2 = text.substring(l1, l1 + 1);
                if ("|".equals(s2)) {
                    j1 = 0;
                    // Consecutive '|' produce no empty line, because flushLine skips an empty
                    // buffer.
                    flushLine(vector, stringbuffer);
                    continue;
                }
                int i2 = font.stringWidth(s2);
                int j2 = j1 + i2;
                // A character wider than the panel on its own still gets a line of its own, since
                // the buffer is flushed first.
                if (j2 > getWidth()) {
                    flushLine(vector, stringbuffer);
                    stringbuffer.append(s2);
                    j1 = i2;
                    continue;
                }
                stringbuffer.append(s2);
                j1 = j2;
            }
            flushLine(vector, stringbuffer);

            lineCount = vector.size();
            lines = new String[lineCount];
            for (int k2 = 0; k2 < lineCount; k2++) {
                lines[k2] = (String) vector.elementAt(k2);
                System.out.println((new StringBuffer()).append("allLineString[").append(k2).append("]= ").append(lines[k2]).toString());
            }

        }
        System.out.println((new StringBuffer()).append("allPageTotleLine= ").append(lineCount).toString());
    }

    private static void flushLine(Vector vector, StringBuffer stringbuffer) {
        if (stringbuffer.length() > 0) {
            vector.addElement(stringbuffer.toString());
            stringbuffer.delete(0, stringbuffer.length());
        }
    }

    private void updateTitleVisibility(boolean flag) {
        if (flag) {
            // A blank title counts as no title.
            if (titleLabel == null || titleLabel.getText().trim().equals("")) {
                hasTitle = false;
            } else {
                hasTitle = true;
            }
        } else {
            hasTitle = false;
        }
    }
}
