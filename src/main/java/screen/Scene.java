/*
 * Base class for each screen the canvas drives. The canvas writes the pressed key into keyInput
 * (-100 means none), calls step every frame, and calls render when painting.
 */
package screen;

import javax.microedition.lcdui.Graphics;

/**
 * 场景基类
 */
public abstract class Scene
{
    public int keyInput = -100;
    public GameCanvas canvas = null;
    
    public Scene()
    {
    }

    public final void resetKey()
    {
    	keyInput = -100;
    }
    
    public abstract void tick();
    
    public abstract void render(Graphics g);

	public abstract void update();

	/**
	 * 每帧调用：先update再tick
	 */
	public void step()
	{
		update();
		tick();
	}
}
