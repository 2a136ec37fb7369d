/*
 * Draws two clouds drifting right across the game view. The first draw loads the image and picks
 * random speeds (1 to 3 px per frame) and vertical positions; if the image fails to load, the next
 * draw repeats this setup. Positions are offset by the camera, and a cloud past width + 50
 * restarts at x 0 with a new y and speed. release drops the image and both arrays.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CloudLayer {
    private Image cloudImage = null;
    private int[] speeds = null;
    private int[][] positions = null;
    private static Random random = new Random();
    private boolean loaded = false;
    private int drawX;
    private int drawY = 0;
    private screen.GameCanvas screen;
    
    public CloudLayer(screen.GameCanvas scr) {
        this.screen = scr;
    }
    
    public final void draw(Graphics gfx) {
        if (!loaded) {
            loaded = true;
            try {
                cloudImage = Image.createImage("/other/cloud.png");
            } catch (IOException ex) {
                // ignore asset loading failure
            }
            
            speeds = new int[2];
            for (int i = 0; i < 2; i++) {
                speeds[i] = randomRange(1, 3);
            }
            
            positions = new int[2][2];
            for (int i = 0; i < 2; i++) {
                positions[i][1] = randomRange(0, screen.gameScreen.height);
            }
            
            // Clearing loaded makes the next draw retry the load and pick new speeds and
            // positions.
            if (cloudImage == null) {
                loaded = false;
                return;
            }
        }
        
        for (int i = 0; i < 2; i++) {
            drawX = positions[i][0] + screen.gameScreen.cameraX;
            drawY = positions[i][1] + screen.gameScreen.cameraY;

            // Drawn only when its centre point is on screen; HCENTER | VCENTER puts the image
            // centre at that point.
            if (drawX >= 0 && drawX <= screen.gameScreen.width && drawY >= 0 && drawY <= screen.gameScreen.height) {
                gfx.drawImage(cloudImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            // Moves every frame, even while off screen.
            positions[i][0] += speeds[i];

            // With a width of 240, a cloud whose x passes 290 goes back to 0.
            if (positions[i][0] > screen.gameScreen.width + 50) {
                positions[i][1] = randomRange(0, screen.gameScreen.height);
                positions[i][0] = 0;
                speeds[i] = randomRange(1, 3);
            }
        }
    }
    
    public final void release() {
        cloudImage = null;
        speeds = null;
        positions = null;
    }
    
    /**
     * Both bounds are inclusive: randomRange(1, 3) gives range 3 and abs(n) % 3 + 1, so a value
     * from 1 to 3.
     */
    private static short randomRange(int min, int max) {
        int range = max - min + 1;
        int randomValue = Math.abs(random.nextInt()) % range + min;
        return (short) randomValue;
    }
}
