/*
 * Runs the game's startup and main menu as one scene, with canvas.stateId choosing the phase and
 * menuState choosing the sub-screen within the menu phase. tick advances the loading steps in
 * state 1 and builds the menu in state 3, render draws whatever the current state and sub-screen
 * call for, and update consumes keyInput to move between sub-screens or hand off to other canvas
 * states. The three methods share the canvas fields stateId, transitioning, sounds and overlay,
 * plus static GameRenderer arrays that several branches set to null when they leave. update does
 * nothing until tick has set canvas.transitioning to true, so tick must run first in each phase.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import screen.GameCanvas;
import screen.GameData;
import screen.GameMIDlet;
import screen.GameRenderer;
import screen.SaveData;
import screen.Scene;

public final class MainMenuScreen extends Scene {
  private SaveData saveManager;
  /**
   * Indexes into GameRenderer.spriteSteps for the three animated menu layers; advancePhase and the
   * left and right keys rewrite these entries to chain one animation into the next.
   */
  private byte[] phaseSteps;
  private String[] menuItems = null;
  /**
   * Sub-screen of state 3: 0 is the main menu, 1 the new-game confirm, 3 help, 5 the link page, 6
   * the promo pages and 7 the exit confirm.
   */
  private int menuState;
  /**
   * First byte of save record 2, read during loading; state 2 treats -1 as no save present.
   */
  public byte saveResult;
  private Image[] bonusImages;
  /**
   * Number of bonus images, loaded from /tuijian/3.png onward. render indexes them with at most 1,
   * so this value must stay at least 2.
   */
  private int bonusCount;
  private Image[] bannerImages = null;
  private Image[] buttonImages = null;
  private String[][] pageTexts = null;
  private int pageIndex;
  /**
   * Paging keys on the promo screen are honoured only while this equals the label that
   * loadPromoPages assigns.
   */
  private String backLabel;
  /**
   * Width of the red timer bar on the promo screen. It grows 3 pixels per frame and turns the page
   * when full.
   */
  private int progressWidth;

  /**
   * Cycles from -3 to 3, one step per drawn frame. It drives the bonus-image blink and the sway of
   * the promo arrows.
   */
  private int animTick;
  private int screenWidth;
  private int screenHeight;
  private int centerX;

  public byte pageCount;
  public byte helpPage;
  /**
   * Wrapped help text, built when help opens and cleared when it closes. drawHelp reads it without
   * a null check, so it must be set while menuState is 3.
   */
  public static StringBuffer[] helpLines = null;
  
  /**
   * Fixes the screen at 240x320, so centerX is 120, and sets phaseSteps to {0,2,5}. Layer 0 then
   * plays its intro while the other two layers wait.
   */
  public MainMenuScreen(GameCanvas owner) {
    phaseSteps = new byte[]{0, 2, 5};
    menuState = 0;
    saveResult = 0;
    bonusCount = 2;
    pageIndex = 0;
    progressWidth = 0;
    animTick = 0;
    screenWidth = 240;
    screenHeight = 320;
    centerX = screenWidth >> 1;
    pageCount = 0;
    helpPage = 0;
    canvas = owner;
    saveManager = new SaveData();
  }

  /**
   * Integer order matters: with total 8 and value 4, 16400/8 is 2050, times 4 is 8200, and divided
   * by 100 gives 82, which is half of the 164-pixel track; value 8 fills it. A total of zero or
   * less draws nothing.
   */
  public static void drawProgressBar(Graphics g, int value, int total, int x, int y) {
    if(total > 0) {
      int progWidth = 16400/total*value/100;
      g.setColor(0x4457);
      g.fillRoundRect(32, 294, 164, 5, 2, 2);
      g.setColor(0x6BFFF3);
      g.fillRoundRect(32, 294, progWidth, 5, 2, 2);
    }
  }

  public final void tick() {  
    // Runs at most once per hand-off. Setting transitioning stops repeat runs, except where a case
    // clears it again.
    if(canvas.currentScreen != this || canvas.transitioning) {
      return;
    }
    canvas.transitioning = true;
    switch(canvas.stateId) {
      case 0: {
        return;
      }
      case 1: {
        // Clears transitioning so that tick runs again next frame, which makes the loading steps
        // advance one per frame.
        canvas.transitioning = false;
        canvas.sounds.progressTotal = 8;
        // A progressValue of 0 skips the step table. Values 3, 4, 6 and 7 only spend a frame, so
        // the bar moves between the real steps.
        if(canvas.sounds.progressValue != 0) {
          switch(canvas.sounds.progressValue) {
          default: {
            break;
          }
          case 1: {
            canvas.sounds.advance();
            break;
          }

          case 2: {
            canvas.sounds.openMenu();
            break;
          }

          case 5: {
            // Keeps the first byte of record 2 as saveResult, which state 2 later tests for -1.
            saveResult = saveManager.accessRecord(2, null, 1)[0];
            saveManager.accessRecord(0, null, 4);
            //买过的剧情开启
            canvas.sounds.counters[2] = saveManager.accessSettings(2, null, 1)[0] == 1 ? 1 : 0;
            saveManager.accessSettings(0, null, 4);
            break;
          }

          // Last loading step. It moves to state 2 and puts up a prompt overlay. The increment
          // after the switch turns the reset 0 into 1.
          case 8: {
            canvas.sounds.progressValue = 0;
            canvas.sounds.progressTotal = 8;
            canvas.stateId = 2;
            canvas.overlay = new Context(canvas, (byte)3, "<1           \u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f>");
            break;        
          }
          }
        }
        canvas.sounds.progressValue++;
        break;
      }         
      case 3: {
        canvas.sounds.resetState();
        canvas.sounds.prepareMenu();
        menuItems = new String[]{
          "\u65b0 \u6e38 \u620f", 
          "\u7ee7\u7eed\u6e38\u620f", 
          "\u6e38\u620f\u5e2e\u52a9", 
          "\u58f0    \u97f3", 
          "\u9000\u51fa\u6e38\u620f"
        };
        // Bonus images load here and are released by releaseBonusImages when the menu hands off to
        // a game state.
        loadBonusImages();
        menuState = 0;
        // Sets transitioning so that update starts handling keys; update returns at once while
        // this is false.
        canvas.transitioning = true;
        return;
      }
      case 5: {
        canvas.transitioning = true;
        return;
      }
      default:{
        return;
      }
    }
  }

  public final void render(Graphics g) {    
    switch(canvas.stateId) {
      case 0: {
        // State 0 only moves to state 1, which starts the loading sequence in tick.
        System.out.println("state:" + canvas.stateId + "999999999999999999999999999");
        canvas.setState(1);
        System.out.println("state:" + canvas.stateId + "999999999999999999999999999");
        return;
      }
      case 1: {
        System.out.println("state:" + canvas.stateId + "999999999999999999999999999");
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The two trailing position arguments are not read by drawProgressBar; the bar is always
        // drawn at y 294.
        MainMenuScreen.drawProgressBar(g, canvas.sounds.progressValue, canvas.sounds.progressTotal, 10, 310);
        return;
      }
      case 3: {
        switch(menuState) {
          case 0:
            g.setColor(9, 13, 21);
            g.fillRect(0, 0, 240, 320);
            
            // Layer 0 draws once both sprite sheets exist. The other layers and the item icon wait
            // until layer 0 has finished its intro and advancePhase has switched phaseSteps[0] to
            // 4.
            if (GameRenderer.spriteSheets != null && null != GameRenderer.spriteSheets[0] && null != GameRenderer.spriteSheets[1])
            {
              // Even entries of a spriteSteps row are frame ids, so state[0] << 1 picks the
              // current frame. For example, frame 2 reads entry 4.
              ImageDrawer.drawSpriteFrames(g, GameRenderer.spriteSheets, GameRenderer.spriteOrder, GameRenderer.spriteLayout, GameRenderer.spriteSteps[phaseSteps[0]][canvas.sounds.phaseStates[0][0] << 1], 120, 155, canvas.sounds.phaseStates[0][2]);
              advancePhase(canvas.sounds.phaseStates[0], phaseSteps[0]);                                
              if (phaseSteps[0]==4)
              {
                ImageDrawer.drawSpriteFrames(g, GameRenderer.spriteSheets, GameRenderer.spriteOrder, GameRenderer.spriteLayout, GameRenderer.spriteSteps[phaseSteps[1]][canvas.sounds.phaseStates[1][0] << 1], 120, 160, canvas.sounds.phaseStates[1][2]);
                advancePhase(canvas.sounds.phaseStates[1], phaseSteps[1]);                                
                ImageDrawer.drawSpriteFrames(g, GameRenderer.spriteSheets, GameRenderer.spriteOrder, GameRenderer.spriteLayout, GameRenderer.spriteSteps[phaseSteps[2]][canvas.sounds.phaseStates[2][0] << 1], 120, 164, canvas.sounds.phaseStates[2][2]);
                advancePhase(canvas.sounds.phaseStates[2], phaseSteps[2]);
                // Each menuIndex maps to an icon slot: 0 to 0, 1 to 1, 3 to 3 and 4 to 6. Index 2
                // picks slot 7 or 8 depending on whether sound is on.
                if (canvas.sounds.menuIndex==2)
                {
                  if ( GameCanvas.soundEnabled )  g.drawImage(GameRenderer.icons[7], 120, 209, 1|16);  
                  else  g.drawImage(GameRenderer.icons[8], 120, 210, 1|16);    
                }                        
                if (canvas.sounds.menuIndex==0)  g.drawImage(GameRenderer.icons[0], 120, 210, 1|16);
                if (canvas.sounds.menuIndex==1)  g.drawImage(GameRenderer.icons[1], 120, 210, 1|16);
                if (canvas.sounds.menuIndex==3)  g.drawImage(GameRenderer.icons[3], 120, 210, 1|16);
                if (canvas.sounds.menuIndex==4)  g.drawImage(GameRenderer.icons[6], 120, 210, 1|16);
              }
            }
            // abs(animTick)/2 runs 1,1,0,0,0,1,1 for ticks -3 to 3, so the image alternates
            // between the two bonus images. Anchor 32|8 pins it to the bottom-right corner.
            if (++animTick > 3)  animTick = -3;
            if (bonusImages != null) g.drawImage(bonusImages[Math.abs(animTick)/2], screenWidth-1, screenHeight-1, 32|8);
            return;
          case 5:
            System.out.println("  menu_state " + menuState);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            // The two lines share one point, but anchors BOTTOM and TOP stack them just above and
            // just below y 160.
            g.drawString("\u66f4\u591a\u7cbe\u5f69\u5c3d\u5728", 120, 160, 1|32);
            g.drawString(GameData.gameCenterName, 120, 160, 1|16);
            // The two labels sit in the bottom-left and bottom-right corners, over the left and
            // right soft keys that update case 5 handles.
            g.drawString("\u662f", 0, screenHeight, 4|32);
            g.drawString("\u5426", screenWidth, screenHeight, 8|32);
            return;
          case 7:
            System.out.println("  menu_state " + menuState);
            ImageDrawer.drawSpriteFrames(g, GameRenderer.bigImages, GameRenderer.statSizes, GameRenderer.statFrames, GameRenderer.bigOffsets[9][0], 120, 200, canvas.sounds.animState[2]);
            g.setColor(0);
            g.drawString("\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417",  120, 192, 17);
            ImageDrawer.drawSpriteFrames(g, canvas.sounds.images, GameRenderer.spriteSheet, GameRenderer.spriteOffsets, 83, 120, 160, 0);
            return;
          case 3:
            System.out.println("  menu_state " + menuState);
            drawHelp(g);
            return;
          case 6:
            drawPromoPage(g);
            return;
          case 2:
            System.out.println("  menu_state " + menuState);
            return;
          case 1:
            System.out.println("  menu_state " + menuState);
            // New-game confirm: a panel, then two lines of warning text, then the shared overlay
            // sprite drawn from canvas.sounds.images.
            ImageDrawer.drawSpriteFrames(g, GameRenderer.bigImages, GameRenderer.statSizes, GameRenderer.statFrames, GameRenderer.bigOffsets[9][0], 120, 160, canvas.sounds.animState[2]);
            g.setColor(0);
            g.drawString("\u786e\u5b9a\u8981\u65b0\u6e38\u620f\u5417\uff1f\u5982\u679c\u65b0",  30, 140, 20);
            g.drawString("\u6e38\u620f\u5c06\u6e05\u9664\u5b58\u6863\uff01",  30, 160, 20);
            ImageDrawer.drawSpriteFrames(g, canvas.sounds.images, GameRenderer.spriteSheet, GameRenderer.spriteOffsets, 83, 120, 160, 0);
            return;
          default: 
            return;
        }
      }
      case 5: {
        System.out.println("state:" + canvas.stateId + "999999999999999999999999999");
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return;
      }
      case 2: {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // State 2 shows the overlay sprite on black while the prompt from loading waits for a key.
        ImageDrawer.drawSpriteFrames(g, canvas.sounds.images, GameRenderer.spriteSheet, GameRenderer.spriteOffsets, 83, 120, 160, 0);
        return;
      }
      case 4: {
        return;
      }
      default: {
        return;
      }
    }
  }

  public final void update() {
    // Keys are ignored until tick has armed transitioning for the current state.
    if (!canvas.transitioning)  return;
    switch(canvas.stateId) {
      case 0: {
        return;
      }
      case 1: 
        return;
      case 3:
        switch(menuState) {
          case 0:
            // Cursor movement is blocked while an overlay message has text. Each move restarts
            // layers 1 and 2 on steps 3 and 1, which advancePhase later turns into 2 and 5.
            if (GameCanvas.isLeftKey(keyInput) && canvas.overlay.text == null)
            {
              phaseSteps[1] = 3;
              phaseSteps[2] = 1;
              // Wraps the cursor: left from 0 goes to menuItems.length - 1, which is 4.
              if (canvas.sounds.menuIndex-- == 0)  canvas.sounds.menuIndex = (byte)(menuItems.length - 1);        
            }
            else
            if (GameCanvas.isRightKey(keyInput) && canvas.overlay.text == null)
            {
              phaseSteps[1] = 3;
              phaseSteps[2] = 1;
              // Right from the last item, index 4, wraps back to 0.
              if (canvas.sounds.menuIndex++ == menuItems.length - 1)  canvas.sounds.menuIndex = 0;        
            }
            else  //check if key is an accept
            if (GameCanvas.isFireKey(keyInput))
            {
              switch(canvas.sounds.menuIndex)
              {
                case 0: 
                  // Without a save the game starts at once in state 14. With a save, the confirm
                  // screen (menuState 1) is shown first, because starting a new game erases the
                  // save.
                  if(canvas.sounds.noSave)
                  {
                    canvas.setState(14);
                    // noSave is set here as the state hands over to the game; the saved assets
                    // and bonus images are released before the new state takes over.
                    canvas.sounds.noSave = true;
                    canvas.sounds.dirty = true;
                    canvas.sounds.progressValue = -1;
                    canvas.sounds.progressTotal = 0;
                    canvas.sounds.images = null;
                    GameRenderer.spriteSheet = null;
                    GameRenderer.spriteOffsets = null;
                    canvas.overlay.text = null;
                    canvas.sounds.resetState();
                    releaseBonusImages();
                  }
                  else
                  {
                    canvas.sounds.openMenu();
                    menuState = 1;
                  }
                  break;
                            
                case 1: 
                  if(!canvas.sounds.noSave)
                  {
                    // This branch runs when noSave is false; when it is true a "no save" message
                    // box is shown instead.
                    canvas.setState(15);
                    canvas.sounds.resetState();
                    releaseBonusImages();
                  }
                  else
                  {
                    // Overlay type 10 shows statusText as a message; the cursor stays where it is.
                    canvas.overlay = new Context(canvas, (byte)10);                   
                    canvas.sounds.statusText = "\u6ca1\u6709\u5b58\u6863";
                  }
                  break;
                            
                case 2: 
                  canvas.sounds.toggleSound(0);
                  break;
                            
                case 3: 
                  // pageCount starts at 1 and is recomputed by drawHelp on the first draw, so left
                  // and right do nothing until the help page has been drawn once.
                  canvas.sounds.startHelp();
                  menuState = 3;
                  helpPage = 0;
                  pageCount = 1;
                  // The help text is wrapped to a width of 202 pixels. drawHelp lays the result
                  // out 13 lines per page.
                  helpLines = canvas.wrapText("\u64cd\u4f5c\u8bf4\u660e\uff1a#n\u30102\uff0c4\uff0c6\uff0c8\u3011\u6216\u5bfc\u822a\u952e\u63a7\u5236\u79fb\u52a8#n\u30105\u3011\u952e\u6216\u4e2d\u952e\u786e\u8ba4\u548c\u5bf9\u8bdd#n\u30100\u3011\u952e\u6253\u5f00\u4e16\u754c\u5730\u56fe#n\u30101\u3011\u952e\u6253\u5f00\u4efb\u52a1\u83dc\u5355#n\u30103\u3011\u952e\u6253\u5f00\u9053\u5177\u83dc\u5355#n\u30107\u3011\u952e\u6253\u5f00\u5929\u8d4b\u83dc\u5355#n\u30109\u3011\u952e\u6253\u5f00\u953b\u9020\u83dc\u5355#n\u72b6\u6001\u8bf4\u660e\uff1a#n-0-\u6bd2:\u4e09\u56de\u5408\u5185\u6301\u7eed\u6389\u8840#n-1-\u63d0\u901f:\u589e\u52a0\u884c\u52a8\u901f\u5ea6#n-2-\u964d\u901f:\u964d\u4f4e\u884c\u52a8\u901f\u5ea6#n-3-\u52a0\u653b:\u589e\u52a0\u653b\u51fb\u529b#n-4-\u964d\u653b:\u964d\u4f4e\u653b\u51fb\u529b#n-5-\u5929\u795e\u4e0b\u51e1:\u5927\u5e45\u5ea6\u589e\u52a0\u653b\u51fb\u529b#n-6-\u5c01\u5370:\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd#n-7-\u65cb\u98ce:\u4e09\u56de\u5408\u5185\u6301\u7eed\u6389\u8840#n-8-\u6df7\u4e71:\u4e0d\u80fd\u8fdb\u884c\u4efb\u4f55\u52a8\u4f5c#n-9-\u56de\u8840:\u6bcf\u56de\u5408\u6301\u7eed\u6062\u590d\u751f\u547d#n-10-\u56de\u84dd:\u6bcf\u56de\u5408\u6301\u7eed\u6062\u590d\u9b54\u6cd5#n-11-\u51a5\u98ce:\u4e09\u56de\u5408\u5185\u6301\u7eed\u6389\u8840#n-12-\u80cc\u523a:\u4e09\u56de\u5408\u5185\u6301\u7eed\u6389\u8840#n"
                    ,202);
                  break;
                            
                case 4:	
                  canvas.sounds.openMenu();
                  menuState = 7;
                  break;
                            
                case 5:
                default:
                  break;
                            
                case 6: 
                  GameMIDlet.getInstance().wap(0, null, "QQ\u6e38\u620f\u4e2d\u5fc3");
                  break;
              }
            }
            else if (GameCanvas.isClearKey(keyInput)) {
              // The clear key on the main menu opens the promo pages.
              loadPromoPages(0,false);
              menuState = 6;
            }
            // Each branch ends by clearing the key on the canvas so it is not acted on twice.
            canvas.clearKey();
            break;

          case 1:
            if (GameCanvas.isClearKey(keyInput))
            {
              // Backing out drops the overlay sprite data and text that the confirm screen drew.
              canvas.sounds.images = null;
              GameRenderer.spriteSheet = null;
              GameRenderer.spriteOffsets = null;
              canvas.overlay.text = null;
              menuState = 0;
            }
            else
              if ( GameCanvas.isLeftSoftKey( keyInput ) || GameCanvas.isFireKey(keyInput) )
              {
                // Confirming goes to state 14 with noSave set. The progress fields are reset for
                // the loader of the next state.
                canvas.setState(14);
                canvas.sounds.noSave = true;
                // Starting a new game deletes the save store and re-initialises the settings records
                // (all but record 2) before switching to the game state.
                saveManager.accessRecord(0, null, 3);
                saveManager.accessSettings(0, null, 3);
                canvas.sounds.dirty = true;
                canvas.sounds.progressValue = -1;
                canvas.sounds.progressTotal = 0;
                canvas.sounds.resetState();
                releaseBonusImages();
                canvas.sounds.images = null;
                GameRenderer.spriteSheet = null;
                GameRenderer.spriteOffsets = null;
              }
            canvas.clearKey();
            break;
              
          case 7: 
            if (GameCanvas.isClearKey(keyInput))
            {
              canvas.sounds.images = null;
              GameRenderer.spriteSheet = null;
              GameRenderer.spriteOffsets = null;
              canvas.overlay.text = null;
              menuState = 0;
            }
            else
              if ( GameCanvas.isLeftSoftKey( keyInput ) || GameCanvas.isFireKey(keyInput) )
              {
                // Confirming exit stops the canvas before destroying the MIDlet.
                canvas.stop();
                GameMIDlet.getInstance().destroyApp(true);
              }
            canvas.clearKey();
            break;

          case 6:
            // previous page
            if ((keyInput == -3 || keyInput == -1 || keyInput == Canvas.KEY_NUM4) && backLabel.equals("\u8fd4\u56de")) {
              progressWidth = 0;
              if (pageIndex > 0) {
                pageIndex--;
              } else {
                pageIndex = 2;
              }
            // next page
            } else if ((keyInput == -4 || keyInput == -2 || keyInput == Canvas.KEY_NUM6 || keyInput == Canvas.KEY_NUM8 || keyInput == Canvas.KEY_NUM7
                    || keyInput == Canvas.KEY_NUM9 || keyInput == Canvas.KEY_STAR || keyInput == Canvas.KEY_POUND || keyInput == Canvas.KEY_NUM0) && backLabel.equals("\u8fd4\u56de")) {
              progressWidth = 0;
              if (pageIndex < 2) {
                pageIndex++;
              } else {
                pageIndex = 0;
              }
            } else if (keyInput == Canvas.KEY_NUM1) {
              progressWidth = 0;
              pageIndex = 0;
            } else if (keyInput == Canvas.KEY_NUM2) {
              progressWidth = 0;
              pageIndex = 1;
            } else if  (keyInput == Canvas.KEY_NUM3) {
              progressWidth = 0;
              pageIndex = 2;
            // download the shown game
            } else if  (keyInput == -6 || keyInput == Canvas.KEY_NUM5 || keyInput == -5) {
              String[] appIds = new String[] {"YOUR_RES_ID_1", "YOUR_RES_ID_2", "YOUR_RES_ID_3"};
              String [] urlKeys = new String[] {"Tj1Url","Tj2Url","Tj3Url"};
              String brand = "Nokia";
              if (canvas.sounds.noSave)                          
              {
                saveManager.accessRecord(0, null, 3);
              }
              else
              {
                saveManager.accessRecord(0, null, 4);
              }
              String term = GameMIDlet.getInstance().getAppProperty("Term");
              String url = GameMIDlet.getInstance().getAppProperty(urlKeys[pageIndex]);
              if (url == null || url.equals("") ) url = "http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="+
                      appIds[pageIndex] + "&chargeMethod=S&feeType=F&brand="+brand+"&series="+term;
              GameMIDlet.getInstance().wap(2, url, "\u672c\u6708\u4e3b\u6253");
            } else if (keyInput == -7) {
              if (backLabel.equals("\u8fd4\u56de")) {
                bannerImages = null;
                pageTexts = null;
                buttonImages = null;
                pageIndex = 0;
                menuState = 0;
              } else {
                bannerImages = null;
                pageTexts = null;
                buttonImages = null;
                if (canvas.sounds.noSave)                          
                {
                  saveManager.accessRecord(0, null, 3);
                }
                else
                {
                  saveManager.accessRecord(0, null, 4);
                }
                canvas.stop();
                GameMIDlet.getInstance().destroyApp(true);
              }
            }
            canvas.clearKey();
            break;

          // Link page: the left soft key opens the link and the clear key returns to the main
          // menu.
          case 5:
            if (GameCanvas.isLeftSoftKey(keyInput)) {
              GameMIDlet.getInstance().wap(0, null, "QQ\u6e38\u620f\u4e2d\u5fc3");
            } 
            else if (GameCanvas.isClearKey(keyInput)) {
              menuState = 0;
            }
            canvas.clearKey();
            break;                 
            
          case 3:
            // Leaving help frees the wrapped lines and puts the cursor back on item 3, the help
            // entry.
            if ( GameCanvas.isClearKey( keyInput ) )
            {                
              canvas.sounds.endHelp();
              helpLines = null;
              menuState = 0;
              canvas.sounds.menuIndex = 3;
              helpPage = 0;
            } else
            if ( GameCanvas.isLeftKey( keyInput ) || GameCanvas.isRightKey( keyInput ) )
            {
              helpPage = wrapIndex( helpPage, 0, pageCount - 1, keyInput );
            }
            canvas.clearKey();
            break;

          case 2:
          case 4:
          default:
            break;
        }
        // Marks the key as consumed so the next frame does not act on it again.
        keyInput = -100; 
        return;   
      case 5: 
        return;
      case 2: {
        // The fire key turns sound on and the -7 key turns it off; any other key keeps the prompt
        // up.
        if (GameCanvas.isFireKey(keyInput) || keyInput == -7) {
          GameCanvas.soundEnabled = GameCanvas.isFireKey(keyInput);
          // With no save (saveResult -1) the cursor starts on item 0 and noSave is set. Otherwise
          // it starts on item 1.
          if (saveResult == -1) {
            canvas.sounds.menuIndex = 0;
            canvas.sounds.noSave = true;
          } else {
            canvas.sounds.menuIndex = 1;
            canvas.sounds.noSave = false;
          }
          canvas.sounds.dirty = true;
          canvas.setState(3);
          // Drops the prompt's sprite data and text before the menu state draws.
          canvas.sounds.images = null;
          GameRenderer.spriteSheet = null;
          GameRenderer.spriteOffsets = null;
          canvas.overlay.text = null;
          if (GameCanvas.soundEnabled) {
            canvas.music.playTrack(6);
          }
        }
        keyInput = -100;
        return;
      }
      case 4: 
        return;
      default: 
        return;
    }
  }

  /**
   * state holds the frame index, the ticks left on that frame, and a draw parameter. Each
   * spriteSteps row is flattened (frame, duration) pairs. With 3 pairs (length 6), once the ticks
   * reach 0 the index moves on, and at 3 it wraps to 0.
   */
  private void advancePhase(short[] state, int index) {
    if (state[1] <= 0)
    {
      state[0]++;
      if (state[0] >= GameRenderer.spriteSteps[index].length / 2)
      {
        // Finished steps 0, 1 and 3 hand their layer over to steps 4, 5 and 2. This swap is what
        // ends the intro and the key-press animations.
        switch(index)
        {
          case 0:
            phaseSteps[0] = 4;
            break;
          case 1:
            phaseSteps[2] = 5;
            break;
          case 3:
            phaseSteps[1] = 2;
            break;
        }
        state[0] = 0;
        // After a wrap the duration of frame 0 is reloaded from the row just finished, then
        // counted down once for the current tick.
        state[1] = GameRenderer.spriteSteps[index][(state[0] << 1) + 1];
        state[1]--;
        return;
      }
      state[1] = GameRenderer.spriteSteps[index][(state[0] << 1) + 1];
    }
    state[1]--;
  }

  /**
   * A file that fails to load leaves a null slot, and the loop goes on. render checks only that
   * the array exists.
   */
  private void loadBonusImages() {
    bonusImages = new Image[bonusCount];
    for(int i = 0; i < bonusImages.length; i++) {
      try {
        bonusImages[i] = Image.createImage("/tuijian/" + (i+3) + ".png");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Expects loadBonusImages to have run; the array is dereferenced without a null check.
   */
  private void releaseBonusImages() {
    for(byte i = 0; i < bonusImages.length; i++) {
      bonusImages[i] = null;
    }

    bonusImages = null;
  }
  
  /**
   * By use in drawPromoPage, buttonImages 0 to 2 are page buttons, 3 to 5 their highlighted forms,
   * 6 and 7 the arrows, and 8 the timer frame. pageIndex is reset to 0.
   */
  private void loadPromoPages(int startType, boolean memClean) {
    pageIndex = 0;
    backLabel = "\u8fd4\u56de";
    bannerImages = new Image[3];
    buttonImages = new Image[9];

    for(int i = 0; i < bannerImages.length; i++) {
      try {
        bannerImages[i] = Image.createImage("/tuijian/" + i + ".png");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    for(int i = 0; i < 9; i++) {
      try {
        buttonImages[i] = Image.createImage("/tuijian/" + (i+5) + ".png");
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    // One text block per page, indexed like bannerImages. The third page has four lines and the
    // other two have five.
    pageTexts = new String[][]{
      new String[]{
        "\u4f60\u524d\u6240\u672a\u89c1\u7684\u683c\u6597\u6e38\u620f\uff01", 
        "\u6a2a\u626b\u5343\u519b\u594f\u54cd\u65f7\u53e4\u6218\u6b4c\uff01", 
        "\u770b\u6c99\u573a\u70b9\u5175\uff0c\u5251\u6307\u5929\u4e0b\uff01", 
        "\u8bba\u53e4\u4eca\u82f1\u96c4\uff0c\u8c01\u4e0e\u4e89\u950b\uff01", 
        "\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)"
      }, new String[]{
        "\u9b3c\u738b\u89c9\u9192\uff0c\u4e16\u754c\u5371\u673a", 
        "\u5371\u673a\u6765\u4e34\uff0c\u8c01\u6765\u6551\u4e16", 
        "\u5929\u624d\u8d35\u516c\u5b50\u7684\u5192\u9669\u4e4b\u65c5", 
        "\u53ec\u96c6\u4f19\u4f34\u4eec\u5373\u523b\u51fa\u53d1\uff01", 
        "\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)"
      }, new String[]{
        "\u53cd\u6050\u7279\u8b663", 
        "\u770b\u5c3d\u8b66\u532a\u6069\u6028", 
        "\u6fc0\u4eab\u706b\u7206\u67aa\u6218", 
        "\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)"
      }
    };
  }
  
  private void drawPromoPage(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Text starts just below the banner, one font height per line.
    g.drawImage(bannerImages[pageIndex], screenWidth >> 1, 10, 17);
    g.setColor(0xffffff);
    for(int i = 0; i < pageTexts[pageIndex].length; i++) {
      drawText(g, pageTexts[pageIndex][i], screenWidth >> 1, 10 + bannerImages[pageIndex].getHeight() + i * Context.fontHeight, 17);
    }
    if(++animTick > 3) {
        animTick = -3;
    }
    // The arrows move in and out by animTick, in opposite directions on the two sides.
    g.drawImage(buttonImages[6], 15 - animTick, screenHeight - 95,  20);
    g.drawImage(buttonImages[7], screenWidth - 15 + animTick, screenHeight - 95, 24);
    for(int i = 0; i < 3; i++) {
      // Page buttons sit at x 58, 106 and 154. The highlighted copy of the current page is drawn
      // over its plain button.
      g.drawImage(buttonImages[i], 58 + i * 48, screenHeight - 97, 20);
    }
    g.drawImage(buttonImages[pageIndex + 3], 58 + pageIndex * 48, screenHeight - 97, 20);
    g.drawImage(buttonImages[8], centerX, screenHeight - 55, 17);
    g.setColor(0xdf0024);
    // (240 - 111)/2 + 4 is 68 in integer math, which starts the red bar just inside the frame.
    g.fillRect((screenWidth - 111) / 2 + 4, screenHeight - 55 + 3, progressWidth, 3);
    if(backLabel.equals("\u8fd4\u56de")) {
      drawText(g, (pageIndex + 1) + "/" + 3, centerX, screenHeight - 20, 20);
    }
    drawText(g, "\u514d\u8d39\u4e0b\u8f7d", 3, screenHeight - 1, 36);
    drawText(g, backLabel, screenWidth - 3, screenHeight - 1, 40);
    progressWidth = progressWidth + 3;
    // For a 111-pixel frame the limit is 107, so after 36 frames (108 pixels) the page turns and
    // wraps from 2 back to 0.
    if(progressWidth >= buttonImages[8].getWidth() - 4) {
        progressWidth = 0;
        pageIndex++;
        if(pageIndex > 2)
            pageIndex = 0;
    }
  }

  /**
   * Thin wrapper over drawString that keeps the anchor as given.
   */
  private static void drawText(Graphics g, String text, int x, int y, int anchor) {
    g.drawString(text, x, y, anchor);
  }
  
  /**
   * Odd |keyCode| steps back and even steps forward, wrapping within 0 to max. For example, page 0
   * with keyCode -3 goes to max. A max of 0 returns the page unchanged.
   */
  public static byte wrapIndex(int page, int min, int max, int keyCode) {
    if ( max == 0 ) return (byte)page;
    if ( absValue(keyCode) % 2 == 1 && --page < 0 ) page = max;
    else if ( absValue(keyCode) % 2 == 0 && ++page > max ) page = 0;
    return (byte)page;

  }

  /**
   * Integer.MIN_VALUE stays negative here, and its % 2 is 0, so wrapIndex treats it as a forward
   * step.
   */
  private static int absValue(int a) {
    return (a > 0 ? a : -a);
  }

  public final void drawHelp( Graphics g )  
  {
    g.setColor( 0xd8c7b6 );
    g.fillRect(0, 0, 240, 320);
    
    int leftMargin = 19;
    int topMargin = 21;
    int lineHeight = 19;
    int helpPageSize = 13;
    StringBuffer[] lines = helpLines;
    byte start;
    int end;
    for(start = (byte)(helpPageSize * helpPage), end = start + helpPageSize; start < end && start < lines.length; start++) {
      String line = lines[start].toString();
      GameRenderer.drawLine(g, line, leftMargin, topMargin + (start - end + helpPageSize) * lineHeight, 0, 15, 2);
    }

    if(lines.length > helpPageSize) {
      // Rounds up: 30 lines give 2 full pages plus 1 partial, so 3 pages. update uses this value
      // for wrapping.
      pageCount = (byte)((lines.length / helpPageSize) + (lines.length % helpPageSize != 0 ? 1 : 0));
      g.drawString((helpPage + 1) + "/" + pageCount, 120, screenHeight - 2, 1|32);
      canvas.sounds.drawIndicator(g, 92, screenHeight - 15, 57, true, true);
    } else {
      pageCount = 1;
    }
    // The soft-key bar is drawn on every help page, whether or not there is a page indicator.
    canvas.sounds.drawSoftKeys(g, false, true);
  }
}
