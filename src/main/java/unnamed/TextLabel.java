/*
 * Single-line label: an Event sized to its text in the default font. It paints the text in its own
 * colour, centred horizontally and one pixel below the top, over the parent's painting. setText
 * re-measures and resizes it so the centring stays right.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Event
{
	
	private String text = null;
	
	// 颜色
	private int textColor = 0;
	
	// 字体
	private Font font = null;
	
	private int textWidth = 0;
	
	public TextLabel(String text, int textColor, int backgroundColor, boolean visible)
	{
		// A null text gives width 0. This size has no margin, whereas setText adds 2 pixels in
		// each direction.
		super(
		text == null ? 0 : Font.getDefaultFont().stringWidth(text),
				Font.getDefaultFont().getHeight(),
				backgroundColor, visible);
		this.text = text;
		this.textColor = textColor;
		this.font = Font.getDefaultFont();
		measureText();
	}
	
	private void measureText()
	{
		if (text == null)
		{
			textWidth = 0;
		}
		else
		{
			textWidth = font.stringWidth(text);
		}
	}
	
	
	
	public void paint(Graphics g)
	{
		
		super.paint(g);
		
		
		
		if(text == null)
		{
			return;
		}
		
		saveColor(g);
		g.setColor(textColor);
		// Subtraction binds before >>, so the offset is half the spare width. For example, a width
		// of 50 and text of 40 gives 5.
		g.drawString(text, absX + (this.getWidth() - textWidth >> 1), absY + 1, Graphics.LEFT|Graphics.TOP);
		// 恢复颜色
		restoreColor(g);
	}
	
	public final void setText(String text)
	{
		// The same text returns early, skipping the re-measure and resize.
		if (this.text != null && this.text.equals(text))
		{
			return;
		}
		this.text = null;
		this.text = text;
		// A null text keeps the old size and textWidth; paint then draws nothing over the
		// background.
		if (text == null)
			return;
		measureText();
		setSize(this.textWidth + 2, this.font.getHeight() + 2);
	}
	
}
