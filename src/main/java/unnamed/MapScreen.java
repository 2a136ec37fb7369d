package unnamed;

import javax.microedition.lcdui.Graphics;

import screen.GameCanvas;
import screen.Scene;

/**
 * 战斗界面
 */
public final class MapScreen extends Scene
{
    public boolean active = false;
    public byte enemyCount = 0;
    public boolean locked = false;

    public MapScreen(GameCanvas owner)
    {
        canvas = owner;
    }

    public void reset()
    {
    }

    public void tick()
    {
    }

    public void render(Graphics g)
    {
    }

    public void update()
    {
    }
}
