/*
 * Base for paged text panels. The constructor adds an optional title label, centred as a child,
 * then wraps the trimmed content into lines no wider than the panel, stored in lines and
 * lineCount. Subclasses page through those lines with currentPage and linesPerPage. A line breaks
 * when the next character would pass the panel width or at a '|' marker, which is dropped.
 * hasTitle ends up false when there is no title or only a blank one.
 */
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
    /**
     * Set by updateTitleVisibility: false for a null or blank title, true otherwise.
     */
    protected boolean hasTitle = true;
    protected TextLabel topButton = null;
    protected TextLabel bottomButton = null;
    protected String topText = null;
    protected String topLastText = null;
    protected String bottomText = null;
    protected String bottomFirstText = null;

    /**
     * content must be non-null because it is trimmed before any null check. An empty text leaves lines
     * null and lineCount 0.
     */
    public BasePanel(String title, String content, int width, int height, int titleColor,
            int titleBackground, int linesPerPage, int color, boolean visible) {
        super(width, height, color, visible);
        if (title == null) {
            updateTitleVisibility(false);
            titleLabel = null;
        } else {
            titleLabel = new Label(title, getWidth(), (byte) 1, titleColor, titleBackground, true);
            // Shift binds looser than minus, so this is (panelWidth - labelWidth) / 2; for
            // example, a width of 240 and a label of 100 give x = 70.
            titleLabel.setBaseX(getWidth() - titleLabel.getWidth() >> 1);
            addChild(titleLabel);
            updateTitleVisibility(true);
        }
        this.linesPerPage = linesPerPage;
        text = content.trim();
        font = Font.getDefaultFont();
        if (text != null && !text.equals("")) {
            lines = null;
            Vector vector = new Vector();
            StringBuffer stringbuffer = new StringBuffer();
            int lineWidth = 0;
            // wrap the text by pixel width; '|' forces a line break
            for (int i = 0; i < text.length(); i++) {
                // Each character is measured on its own, and the running sum of these widths
                // decides where the line wraps.
                String ch = text.substring(i, i + 1);
                if ("|".equals(ch)) {
                    lineWidth = 0;
                    flushLine(vector, stringbuffer);
                    continue;
                }
                int charWidth = font.stringWidth(ch);
                int newWidth = lineWidth + charWidth;
                // Example: width 100, a line at 95 and a character of width 8 give 103 > 100. The
                // line is flushed and the character starts the next line at width 8. A character
                // wider than the panel still gets a line to itself.
                if (newWidth > getWidth()) {
                    flushLine(vector, stringbuffer);
                    stringbuffer.append(ch);
                    lineWidth = charWidth;
                    continue;
                }
                stringbuffer.append(ch);
                lineWidth = newWidth;
            }
            // Flushes the last partial line. flushLine skips an empty buffer, so a leading,
            // trailing or repeated '|' adds no blank line.
            flushLine(vector, stringbuffer);

            lineCount = vector.size();
            lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = (String) vector.elementAt(i);
                System.out.println("allLineString[" + i + "]= " + lines[i]);
            }

        }
        System.out.println("allPageTotleLine= " + lineCount);
    }

    /**
     * Adds the buffer to the vector as one line and clears it for reuse, but only when the buffer
     * holds text.
     */
    private static void flushLine(Vector vector, StringBuffer stringbuffer) {
        if (stringbuffer.length() > 0) {
            vector.addElement(stringbuffer.toString());
            stringbuffer.delete(0, stringbuffer.length());
        }
    }

    /**
     * With true, the result depends on titleLabel, so titleLabel must be set before the call, as
     * the title branch of the constructor does.
     */
    private void updateTitleVisibility(boolean flag) {
        if (flag) {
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
