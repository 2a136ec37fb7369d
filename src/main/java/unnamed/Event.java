/*
 * Holds a tree of rectangular screen nodes in which each node keeps a base offset relative to its
 * parent and an absolute position derived from it. Setting a base offset, attaching a child or
 * detaching one pushes new absolute positions down through every descendant. paint draws a node
 * and then its children in insertion order, so later children cover earlier ones. handleKey and
 * handlePointer offer input to children from last to first; once one accepts, the remaining
 * siblings are unfocused and the parent does not take the input itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Event {

	//variables
	private Event parent = null;
	/**
	 * Set through setListener; when a node accepts a key or pointer press, it hands this listener
	 * and itself to a new thread.
	 */
	private Listener listener = null;
	private Handler handler = null;
	
	private int baseX = 0;
	private int baseY = 0;
	/**
	 * Absolute screen position, kept equal to the parent's absolute position plus baseX/baseY, or
	 * to the base offset alone when there is no parent.
	 */
	protected int absX = 0;
	protected int absY = 0;
	/**
	 * Zero means untagged, and matchesTag never matches an untagged node.
	 */
	private int tag = 0;
	private Vector children = null;
	private int width = 0;
	private int height = 0;
	private int color = 0;
	/**
	 * Static, so one saved color and clip are shared by all nodes; paint restores the color before
	 * it paints any child, so save/restore pairs never overlap.
	 */
	private static int savedColor = 0;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 0;
	private static int clipHeight = 0;

	private boolean visible = false;
	private boolean focused = false;
	private boolean enabled = true;


	//constructor
	public Event(int width, int height, int color, boolean visible) {
		super();
		this.width = width;
		this.height = height;
		this.color = color;
		this.visible = visible;
	}

	public final void setBasePosition(int x, int y){
		setBaseX(x);
		setBaseY(y);
	}
	public final void setBaseX(int x){
		baseX = x;
		updateAbsX(x);
	}

	public final void setBaseY(int y){
		baseY = y;
		updateAbsY(y);
	}

	public final int getAbsX() {
		return absX;
	}

	//Recursively update the absolute x value
	private synchronized void updateAbsX(int x) {
		if (parent == null) {
			absX = x;
		} else {
			// Example: parent absX 10 and base offset 5 give 15, and a grandchild with baseX 3
			// then gets 18.
			absX = parent.absX + x;
		}

		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				// Each child is recomputed from its own base offset, not from x, so only this
				// node's offset changes.
				e.updateAbsX(e.baseX);
			}
		}
	}

	public final int getAbsY() {
		return absY;
	}

	//recursively update the absolute y value
	private void updateAbsY(int y) {
		if (parent == null) {
			absY = y;
		} else {
			absY = parent.absY + y;
		}

		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				e.updateAbsY(e.baseY);
			}
		}
	}



	//recursively update both absolute coordinates
	private synchronized void updateAbsolute(int x, int y) {
		if (parent == null) {
			absX = x;
			absY = y;
		} else {
			absX = parent.absX + x;
			absY = parent.absY + y;
		}

		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				e.updateAbsolute(e.baseX, e.baseY);
			}
		}
	}


	//detach the parent and update
	private synchronized void detach() {
		parent = null;
		// With no parent, the absolute position falls back to the base offset itself.
		updateAbsolute(baseX, baseY);
	}



	public final int getColor() {
		return color;
	}
	public final int getHeight2() {
		return height;
	}
	public final int getWidth() {
		return width;
	}

	//paint this event if visible, then its children
	public synchronized void paint(Graphics g) {
		if (visible) {
			if (handler == null) {
				saveColor(g);
				g.setColor(color);

				// Fills the node's own width and height at its absolute position, using its own
				// color.
				g.fillRect(absX, absY, width, height);

				restoreColor(g);
			} else {
				saveClip(g);
				saveColor(g);
				restoreClip(g);
				restoreColor(g);
			}
		}

		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				e.paint(g);
			}
		}
	}

	public final void setFocused(boolean focused) {
		// A disabled node can never hold focus; the request is turned into false.
		if (enabled) {
			this.focused = focused;
		} else {
			this.focused = false;
		}
	}


	//recursively unfocus children
	private synchronized void unfocus() {
		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				// Descendants are cleared before this node, so the whole subtree loses focus.
				e.unfocus();
			}
		}
		setFocused(false);
	}


	/**
	 * Clears enabled and focus; after this, setFocused keeps focused false.
	 */
	public final void disable(boolean bool) {
		enabled = false;
		focused = false;
	}


	
	public final synchronized void addChild(Event e) {
		if (children == null) {
			children = new Vector();
		}
		// Adding a node that is already a child does nothing, so no node is listed twice.
		if (children.indexOf(e) == -1) {
			children.addElement(e);
			e.parent = null;
			e.parent = this;
			// Recomputes the child's subtree against this node's absolute position.
			e.updateAbsolute(e.baseX, e.baseY);
		}
	}

	//removes all children and detach
	public final synchronized void removeAllChildren() {
		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				// Each detached child's absolute position becomes its own base offset again.
				e.detach();
			}
			children.removeAllElements();
		}
	}

	//recursively calls tick on this event's children
	public synchronized void tick() {
		if (children != null) {
			int p = -1;
			while (++p < children.size()) {
				Event e = (Event) children.elementAt(p);
				e.tick();
			}
		}
	}



	public synchronized boolean handleKey(int key) {
		boolean childKeyed = false;
		if (children != null) {
			// Dispatch walks a copy of the child list, so its length is fixed when the walk
			// starts.
			Event[] children2 = new Event[children.size()];
			for (int p = 0; p < children2.length; p++) {
				children2[p] = (Event)children.elementAt(p);
			}
			// Last-added children, painted on top, get the input first.
			for (int p2 = children2.length - 1; p2 >= 0; p2--) {
				Event e = children2[p2];
				if (childKeyed) {
					// Once a later child has accepted, every earlier sibling and its subtree lose
					// focus without seeing the key.
					e.unfocus();
				} else {
					childKeyed = e.handleKey(key);
				}
			}
		}
		if (childKeyed) {
			// The parent drops focus when a descendant took the key.
			setFocused(false);
			return true;
		} else {
			if (matchesTag(key)) {
				setFocused(true);
				if (listener != null) {
					 Listener listener2 = listener;
					if (listener2 != null) {
						 // handleKey returns true without waiting for the started thread.
						 Thread t = new Thread(new PressNotifier(this,listener2,this));
						t.start();
					}
				}
				return true;
			} else {
				setFocused(false);
				return false;
			}
		}
	}

	public synchronized boolean handlePointer(int x, int y) {
		boolean childKeyed = false;
		if (children != null) {
			Event[] children2 = new Event[children.size()];
			for (int p = 0; p < children2.length; p++) {
				children2[p] = (Event)children.elementAt(p);
			}
			for (int p2 = children2.length - 1; p2 >= 0; p2--) {
				Event e = children2[p2];
				if (childKeyed) {
					e.unfocus();
				} else {
					childKeyed = e.handlePointer(x, y);
					
				}
			}
		}
		if (childKeyed) {
			return true;
		} else {
			
			// Reached only if no child accepted the point; the node then tests its own bounds.
			if (containsPoint(x, y)) {
				
				setFocused(true);
				System.out.println("pointerPressed setFocus=true;");
				System.out.println("isFocus= " + focused);
			
				
				if (listener != null) {
										
					final Listener listener2 = listener;
					if (listener2 != null) {
						Thread t = new Thread(new FocusNotifier(this,listener2,this));
						t.start();
					}
				}
				return true;
			} else {
				setFocused(false);
				return false;
			}
		}
	}

	/**
	 * Digit keys 0 to 9 map to single bits 1 to 512, star to 1024 and pound to 2048, and codes -1
	 * to -7 to the next seven bits; -21 and -22 share the bits of -6 and -7, and any other code
	 * gives 0.
	 */
	public static int keyToFlag(int n) {
		switch (n) {
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_STAR:
			return 1024;
		case Canvas.KEY_POUND:
			return 2048;
		case -1:
			return 4096;
		case -2:
			return 8192;
		case -3:
			return 16384;
		case -4:
			return 32768;
		case -5:
			return 65536;
		case -6:
			return 131072;
		case -7:
			return 262144;
		case -21:
			return 131072;
		case -22:
			return 262144;
		default:
			return 0;
		}
	}

	public final void setListener(Listener listener2) {
		listener = null;
		listener = listener2;
	}


	public interface Handler {} //only stored, and only ever given null
	public final void setHandler(Handler handler) {
		this.handler = null;
		this.handler = handler;
	
	}

	/**
	 * Comparisons are strict, so edges are outside: with absX 10 and width 20, only x from 11 to
	 * 29 hits.
	 */
	public final boolean containsPoint(int x, int y) {
		return 
			x > absX 
			&& x < absX + width
			&& y > absY 
			&& y < absY + height;
	}

	public final boolean matchesTag(int tag2) {
		// The key is compared with the tag as is, so a tag of 0 never matches, not even key 0.
		return tag != 0 && tag == tag2;
	}

	/**
	 * Changes only the size; absolute positions are left as they are.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	protected static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	protected static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	protected static void saveColor(Graphics g) {
		savedColor = g.getColor();
	}

	protected static void restoreColor(Graphics g) {
		g.setColor(savedColor);
	}

	public final void setTag(int tag2) {
		tag = tag2;
	}
}
