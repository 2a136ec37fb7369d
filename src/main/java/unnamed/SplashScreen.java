/*
 * Splash scene that shows two timed full-screen phases and then returns the GameCanvas to state 0.
 * Images are loaded by tick while frame is 0, and render draws a background colour from colors
 * plus the centred image for the current phase. Each render advances the frame counter, which
 * selects the next phase.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import screen.GameCanvas;
import screen.Scene;

public final class SplashScreen extends Scene {
	
	private Image[] images = null;
	private int[] colors;
	private byte state;
	private GameCanvas callback = null;
	private byte frame=0;
	
	public SplashScreen (GameCanvas callback, int state, int[] colors){
		
		images = new Image[2];
		
		this.colors = colors;
		this.callback = callback;
	}

	@Override
	public void update() {
		
	}
	
	@Override
	public void tick() {
		
		if(frame==0){
		
			try {
			
                              for(int b=0; b<this.images.length; b++){
			                
                                      images[0] = Image.createImage("/img/logo/logo04.png");
                                      images[1] = Image.createImage("/img/logo/logo04.png");
                              }
			
		} catch (Exception e) {
			
			
		}
		}
	}

	@Override
	public void render(Graphics g) {
		
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		
		if(state == 2){
			
			callback.setState(0);
			state = 0;
			frame = 0;
			
			if(this.images != null){
				
				for(int b=0; b<images.length; b++){
					
					images[b] = null;
				}
				
				images = null;
			}
			
			return;
		}
		
		// colors and images are indexed by state, so each needs at least two entries.
		g.setColor(colors[state]);
		g.fillRect(0, 0, 240, 320);
		
		if(images != null)
			g.drawImage(images[state], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		
		// Drawing happens before the counter advances: phase 0 shows on renders 1 to 15, phase 1
		// on renders 16 to 30. Render 30 sets state 2, and render 31 hands control back.
		frame++;
		if(frame >= 0 && frame < 15){
			
			state = 0;
			
		}else if(frame >= 15 && frame < 30){
			
			state = 1;
			
		}else{
			
			state = 2;
		}
	}
}
