package unnamed;

import javax.microedition.lcdui.Graphics;

import screen.GameCanvas;
import screen.Scene;

/**
 * 游戏内菜单界面
 */
public final class AboutScreen extends Scene
{
    public AboutScreen(GameCanvas owner)
    {
        canvas = owner;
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
