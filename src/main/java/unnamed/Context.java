/*
 * Lays out a block of text as rows of coloured Entry pieces and draws it with a typewriter reveal,
 * page turns and an optional slow vertical scroll, inside the mode-specific boxes and portraits of
 * dialog, prompt and animation screens. Each constructor picks a mode, anchor, width and row
 * count, wraps the text with wrapLines or wrapText, places the reveal cursor with showAllLines and
 * turns the anchor into a top-left corner with layoutPosition. Every frame, paint draws the box
 * for the mode and calls drawText, which advances charIndex and currentLine while drawing.
 * nextPage and scrollDown move the window of rows. update watches finished, ended, ready and frame
 * counters, and for most modes calls commit on the owner's sounds object and sets mode to -1. The
 * flags ended, ready, sceneDone and exitPending live on owner.sounds and are shared with the
 * owning canvas, gating both drawing and ending.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import screen.GameCanvas;
import screen.GameRenderer;

public final class Context {
   private GameCanvas owner;
   /**
    * Chooses the branch taken in paint and update; -1 falls to the empty default in both, so
    * nothing is drawn or ended.
    */
   public byte mode = -1;
   /**
    * Top-left corner of the text area, set by layoutPosition from the anchor, width and
    * viewHeight; drawText insets it by 10 and 4 pixels.
    */
   private int x = 0;
   private int y = 0;
   /**
    * Wrapped pieces in reading order, each with a row, an x offset within that row, a palette
    * index and its text; several pieces share a row when a colour tag splits it.
    */
   public Entry[] lines;
   public String text;
   private int width = 0;
   private int viewHeight = 0;
   private int lineHeight;
   /**
    * Row number of the last piece plus one; it stays 0 if the text produced no pieces.
    */
   private int totalRows = 0;
   /**
    * Index of the piece being typed: pieces before it are drawn whole and later ones not at all,
    * and lines.length means every piece is revealed.
    */
   private int currentLine = 0;
   /**
    * Set when the next piece to reveal lies below the visible window, so typing waits for nextPage
    * or scrollDown to turn the page.
    */
   private boolean scrollPending = false;
   /**
    * When true, the cursor jumps to the first piece below the window, so a whole page appears at
    * once instead of being typed.
    */
   private boolean scrolling = false;
   /**
    * For mode 5, the row of GameRenderer.bigOffsets whose animation is played; paint moves stages
    * 1 to 5 on to 6 to 10 when their sequence ends.
    */
   private byte stage = 0;
   /**
    * A Graphics anchor value; 20 is LEFT|TOP, which makes x and y equal to the anchor point in
    * layoutPosition.
    */
   private int alignment = 20;
   private int anchorX;
   private int anchorY;
   /**
    * Count of characters of the current piece drawn so far; it restarts at 1 for each new piece.
    */
   private int charIndex = 1;
   /**
    * First row shown in the window; page turns add visibleRows to it.
    */
   private int scrollRow = 0;
   private int visibleRows = 3;
   /**
    * Indexed by the single digit after '<' in the text, so digits 0 to 9 pick these ten colours
    * and untagged text uses index 0.
    */
   private static int[] palette = new int[]{16777215, 0, 16724736, 255, 16711680, 65280, 16776960, 353051, 16708868, 2882553};
   public static int fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Set by drawScrolling when short text has been drawn or a full scroll cycle has wrapped round.
    */
   public boolean redrawn = false;
   /**
    * Set when the last piece has been typed or a page turn finds no rows left; update and the mode
    * 3 prompt read it.
    */
   public boolean finished = false;
   /**
    * When true, drawText anchors each piece at HCENTER|TOP half the width to the right instead of
    * at LEFT|TOP.
    */
   private boolean centered = false;
   /**
    * Counts update calls after finished or ready; each box ends once it passes its threshold.
    */
   public short timer = 0;
   private short frameCounter = 0;
   private short scrollOffset = 0;
   /**
    * Side of the name panel and portrait: 0 puts the name on the left and the portrait on the
    * right, 140 the other way round.
    */
   private short offsetX = 0;
   /**
    * Remaining slide distance of the portrait, cut by 50 on each paint until it reaches 0.
    */
   private short slideOffset = 0;
   private byte kind = 0;

   /**
    * Leaves mode at -1, so paint and update do nothing for this object.
    */
   public Context(GameCanvas owner) {
      this.owner = owner;
   }

   /**
    * Used for modes that only draw a prompt or animation; no text is wrapped and lines stays
    * unset, while the sounds flags are cleared so paint shows the box again.
    */
   public Context(GameCanvas owner, byte mode) {
      this.owner = owner;
      this.mode = mode;
      this.owner.sounds.setTint(1996488704);
      this.owner.sounds.ended = false;
      this.owner.sounds.ready = false;
      this.scrolling = true;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.owner.sounds.sceneDone = false;
      this.timer = 0;
   }

   /**
    * Mode 2 dialog box at (6,140), wrapped to 220 - 18 = 202 pixels and showing 2 rows; with
    * scrolling false the text is typed from its first character.
    */
   public Context(GameCanvas owner, String text, byte flag) {
      this.owner = owner;
      this.owner.sounds.ended = false;
      this.mode = 2;
      this.text = text;
      this.anchorX = 6;
      this.anchorY = 140;
      this.width = 220;
      this.scrolling = false;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.wrapLines(this.text, this.width - 18);
      this.showAllLines(2);
      this.layoutPosition();
      this.owner.sounds.setTint(-1728053248);
      this.timer = 0;
   }

   /**
    * Mode 5 animation screen; stages 4 and 7 put the text at (6,136), stage 3 at (6,146), and the
    * stage picks the row count below.
    */
   public Context(GameCanvas owner, byte stage, String text) {
      GameRenderer.renderState = 1;
      this.owner = owner;
      this.owner.sounds.ended = false;
      this.owner.sounds.ready = false;
      this.mode = 5;
      this.text = text;
      if (stage != 4 && stage != 7) {
         if (stage == 3) {
            this.anchorX = 6;
            this.anchorY = 146;
            this.width = 220;
         }
      } else {
         this.anchorX = 6;
         this.anchorY = 136;
         this.width = 220;
      }

      // Because scrolling is on, showAllLines puts the cursor past the visible rows, so the
      // caption appears whole once ready is set.
      this.scrolling = true;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.wrapLines(this.text, this.width - 18);
      // Stage 4 shows 2 rows and stages 3 and 7 show 1; any other stage keeps the default of 3
      // rows.
      if (stage == 4) {
         this.showAllLines(2);
      } else if (stage == 3 || stage == 7) {
         this.showAllLines(1);
      }

      this.layoutPosition();
      // Stored after wrapping and layout; paint uses it to index GameRenderer.bigOffsets.
      this.stage = stage;
      this.owner.sounds.sceneDone = false;
      this.timer = 0;
   }

   /**
    * Mode 3 text page: kind 1 is left-aligned with 4 rows, and kind 2 is centered, wrapped to 200
    * pixels and shows 5 rows.
    */
   public Context(GameCanvas owner, byte flag, String text, byte kind) {
      this.owner = owner;
      this.owner.sounds.ended = false;
      this.mode = 3;
      this.kind = kind;
      this.text = text;
      if (this.kind == 1) {
         this.scrolling = false;
         this.anchorX = 6;
         this.anchorY = 140;
         this.width = 220;
         this.wrapLines(this.text, this.width - 18);
         this.showAllLines(4);
      } else if (this.kind == 2) {
         this.scrolling = true;
         this.centered = true;
         this.anchorX = 0;
         this.anchorY = 140;
         this.width = 220;
         this.wrapLines(this.text, this.width - 20);
         this.showAllLines(5);
      }

      // These resets undo the cursor and pending page that wrapLines and showAllLines set, so both
      // kinds start typing from the first character of the first piece.
      this.scrollPending = false;
      this.finished = false;
      this.scrollRow = 0;
      this.currentLine = 0;
      this.charIndex = 1;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.layoutPosition();
   }

   /**
    * Mode 9 box at (6,140) showing 3 rows, typed from the start because scrolling is off.
    */
   public Context(GameCanvas owner, String text) {
      this.owner = owner;
      this.mode = 9;
      this.text = text;
      this.anchorX = 6;
      this.anchorY = 140;
      this.width = 220;
      this.scrolling = false;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.wrapLines(this.text, this.width - 18);
      this.showAllLines(3);
      this.layoutPosition();
      this.owner.sounds.setTint(-1728053248);
      this.timer = 0;
   }

   /**
    * Dialog for modes 4 and 8 with the text at (3,260) in 2 rows; sceneId is compared with the one
    * stored on owner.sounds to decide whether the portrait slides in.
    */
   public Context(GameCanvas owner, byte mode, byte sceneId, String text) {
      this.owner = owner;
      this.mode = mode;
      this.text = text;
      this.anchorX = 3;
      this.anchorY = 260;
      this.width = 220;
      this.scrolling = false;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.wrapLines(this.text, this.width - 18);
      this.showAllLines(2);
      this.layoutPosition();
      // Only a change of sceneId starts the slide and flips offsetX. offsetX is 0 in a new object,
      // so the flip gives 140.
      if (this.owner.sounds.sceneId != sceneId) {
         this.slideOffset = 100;
         if (this.offsetX == 0) {
            this.offsetX = 140;
         } else if (this.offsetX == 140) {
            this.offsetX = 0;
         }
      }

      this.owner.sounds.setTint(-1728053248);
      // Stored so that a following dialog with the same sceneId keeps offsetX at 0 and does not
      // slide.
      this.owner.sounds.sceneId = sceneId;
   }

   /**
    * Uses the given anchor, width and row count, wrapping to width - 60; with mode -1, paint and
    * update ignore it, so its text appears only through a direct drawText or drawScrolling call.
    */
   public Context(GameCanvas owner, String text, int anchorX, int anchorY, int width, int rows) {
      this.owner = owner;
      this.mode = -1;
      this.text = text;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.width = width;
      this.scrolling = true;
      this.x = 2;
      this.y = 0;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.wrapLines(this.text, this.width - 60);
      this.showAllLines(rows);
      this.layoutPosition();
   }

   /**
    * Mode 7 with fixed anchorX 10 and width 109, so text wraps at 91 pixels through wrapText and
    * keeps the default 3 rows; paint and update have no branch for mode 7.
    */
   public Context(GameCanvas owner, String text, boolean flag, int left, int anchorY, int boxWidth, int rows) {
      this.owner = owner;
      this.anchorX = 10;
      this.anchorY = anchorY;
      this.x = 2;
      this.y = 0;
      this.width = 109;
      this.lineHeight = 20;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.scrolling = true;
      this.text = text;
      this.mode = 7;
      this.wrapText(this.text, this.width - 18);
      this.layoutPosition();
   }

   /**
    * Draws one frame for the current mode; because drawText also advances the typewriter, each
    * call to paint reveals at most one more character.
    */
   public final void paint(Graphics graphics) {
      switch(this.mode) {
      case 0:
         // Modes 0 and 1 differ only in the third argument passed to drawPromptBox, and both stop
         // drawing once ended is set.
         if (!this.owner.sounds.ended) {
            this.owner.sounds.drawPromptBox(graphics, 0, 140, 0, 0, 0);
         }
         break;
      case 1:
         if (!this.owner.sounds.ended) {
            this.owner.sounds.drawPromptBox(graphics, 0, 140, 1, 0, 0);
         }
         break;
      case 2:
         // In stateCode 2 only subStates 2 and 3 draw; the box height is totalRows * 26, e.g. 52
         // pixels for 2 rows, and the text gets a full outline here instead of none.
         if (this.owner.sounds.stateCode == 2) {
            if ((this.owner.sounds.subState != 2 && this.owner.sounds.subState != 3) || this.owner.sounds.ended) {
               break;
            }

            this.owner.sounds.drawTintBox(graphics, 0, 135, 240, this.totalRows * 26);
            if (this.owner.sounds.ready) {
               this.drawText(graphics, 0, 0);
            }
         } else {
            if (!this.owner.sounds.ended) {
               this.owner.sounds.drawTintBox(graphics, 0, 135, 240, this.totalRows * 26);
               if (this.owner.sounds.ready) {
                  this.drawText(graphics, 0, 2);
               }
            }
         }
         break;
      case 3:
         if (this.text != null) {
            this.drawText(graphics, 0, 2);
            // Once every piece is typed, the continue prompt is drawn centred at the bottom with
            // anchor 17 (HCENTER|TOP).
            if (this.finished) {
               graphics.setColor(-1);
               graphics.drawString("按0键继续", 120, 300, 17);
            }
         }
         break;
      case 4:
      case 8:
         // slideOffset slides the sprite in: its x is 190 + slideOffset on the right and
         // 50 - slideOffset on the left.
         if (this.slideOffset != 0) {
            // From 100 the slide goes 100, 50, 0 over two paints, so a right-hand portrait is
            // drawn at x 240 and then 190.
            this.slideOffset = (short)(this.slideOffset - 50);
         }

         if (!this.owner.sounds.ended) {
            this.owner.sounds.drawPanel(graphics, 2, 256, 236, 60, 4, 4);
            if (this.owner.sounds.ready) {
               this.drawText(graphics, 0, 0);
               // The name panel is 124 pixels wide: offsetX 140 places it at x 114, and offsetX 0
               // places it at x 2, with the name centred near each panel's middle (63 or 177).
               if (this.offsetX != 0) {
                  this.owner.sounds.drawPanel(graphics, this.offsetX - 26, 234, 124, 20, 4, 4);
               } else {
                  this.owner.sounds.drawPanel(graphics, this.offsetX + 2, 234, 124, 20, 4, 4);
               }

               if (null != this.owner.gameScreen.speakerName) {
                  if (this.offsetX == 0) {
                     drawOutlinedString(graphics, this.owner.gameScreen.speakerName, this.offsetX + 63, 235, 17, 0, 2882553, 0);
                  } else {
                     drawOutlinedString(graphics, this.owner.gameScreen.speakerName, 177, 235, 17, 0, 2882553, 0);
                  }
               }
            }

            // The portrait goes on the side opposite the name; frame offsets are read in pairs,
            // hence the index portraitState[0][0] << 1.
            if (GameRenderer.spriteImages != null && GameRenderer.spriteImages[0] != null) {
               if (this.offsetX == 0) {
                  ImageDrawer.drawSpriteFrames(graphics, GameRenderer.spriteImages, GameRenderer.spriteSizes, GameRenderer.spriteFrames, GameRenderer.frameOffsets[this.owner.sounds.frameIndex][this.owner.sounds.portraitState[0][0] << 1], 190 + this.slideOffset, 213, this.owner.sounds.portraitState[0][2]);
               } else {
                  ImageDrawer.drawSpriteFrames(graphics, GameRenderer.spriteImages, GameRenderer.spriteSizes, GameRenderer.spriteFrames, GameRenderer.frameOffsets[this.owner.sounds.frameIndex][this.owner.sounds.portraitState[0][0] << 1], 50 - this.slideOffset, 213, 1);
               }
            }
         }
         break;
      case 5:
         if (!this.owner.sounds.ended) {
            ImageDrawer.drawSpriteFrames(graphics, GameRenderer.bigImages, GameRenderer.statSizes, GameRenderer.statFrames, GameRenderer.bigOffsets[this.stage][this.owner.sounds.animState[0] << 1], 120, 160, this.owner.sounds.animState[2]);
            short[] animState = this.owner.sounds.animState;
            byte currentStage = this.stage;
            // animState holds frame index, remaining ticks of that frame, and the draw flag
            if (animState[1] <= 0) {
               // When the current frame's ticks run out, the next frame starts; at the end of the
               // sequence stages 1 to 5 switch to 6 to 10 and set ready, so text appears only
               // after the opening animation, while later stages loop back to frame 0.
               animState[0]++;
               if (animState[0] >= GameRenderer.bigOffsets[currentStage].length / 2) {
                  switch(currentStage) {
                  case 1:
                     this.stage = 6;
                     this.owner.sounds.ready = true;
                     break;
                  case 2:
                     this.stage = 7;
                     this.owner.sounds.ready = true;
                     break;
                  case 3:
                     this.stage = 8;
                     this.owner.sounds.ready = true;
                     break;
                  case 4:
                     this.stage = 9;
                     this.owner.sounds.ready = true;
                     break;
                  case 5:
                     this.stage = 10;
                     this.owner.sounds.ready = true;
                  }

                  animState[0] = 0;
               }

               // Each frame is a pair (frame, ticks) and this reads the tick count; it uses the
               // stage captured before any switch, so the new stage's table is used from the next
               // paint.
               animState[1] = GameRenderer.bigOffsets[currentStage][(animState[0] << 1) + 1];
            }

            // Ticks count paint calls, so a frame with a tick value of 3 stays on screen for about
            // four paints, because the reload at 0 is followed by this decrement.
            animState[1]--;
            if (this.owner.sounds.ready) {
               this.drawText(graphics, 0, 2);
            }
         }
         break;
      case 6:
         if (null != this.owner.overlay) {
            this.drawText(graphics, 0, 2);
         }
      case 7:
      default:
         break;
      case 9:
         if (!this.owner.sounds.ended) {
            this.owner.sounds.drawTintBox(graphics, 0, 135, 240, this.totalRows * 26);
            if (this.owner.sounds.ready) {
               this.drawText(graphics, 0, 2);
            }
         }
         break;
      case 10:
         if (this.owner.sounds.stateCode == 2) {
            if ((this.owner.sounds.subState != 2 && this.owner.sounds.subState != 3) || this.owner.sounds.exitPending) {
               break;
            }

            this.owner.sounds.drawPromptBox(graphics, 0, 134, 2, 0, 0);
         } else if (!this.owner.sounds.ended) {
            this.owner.sounds.drawPromptBox(graphics, 0, 140, 2, 0, 0);
         }
      }

   }

   /**
    * Runs once per frame to close boxes: it waits for the mode's condition, then calls commit and
    * sets mode to -1 so later paint and update calls do nothing.
    */
   public final void update() {
      switch(this.mode) {
      case 0:
      case 1:
         if (this.owner.sounds.ended) {
            this.owner.sounds.commit();
            this.mode = -1;
         }
         break;
      case 2:
         if (this.owner.sounds.stateCode == 1) {
            // timer only counts while finished, and the post-increment makes the test true when
            // timer already holds 40, i.e. on the 41st call after the last piece is typed.
            if (this.finished && this.timer++ >= 40) {
               this.finished = false;
               this.owner.sounds.ready = false;
               this.owner.sounds.exitPending = true;
               this.owner.sounds.ended = true;
               this.owner.sounds.commit();
               this.mode = -1;
            }
         } else if (this.owner.sounds.stateCode == 4) {
            // stateCode 4 closes after 11 calls instead of 41 and, like stateCode 1, also sets
            // exitPending.
            if (this.finished && this.timer++ >= 10) {
               this.finished = false;
               this.owner.sounds.ready = false;
               this.owner.sounds.exitPending = true;
               this.owner.sounds.ended = true;
               this.owner.sounds.commit();
               this.mode = -1;
            }
         } else if (this.finished && this.timer++ >= 10) {
            this.finished = false;
            this.owner.sounds.ready = false;
            this.owner.sounds.ended = true;
            this.owner.sounds.commit();
            this.mode = -1;
         }
         break;
      case 4:
         // Counts with holdTicks on owner.sounds rather than timer; it is only incremented once
         // finished is set and stateCode is positive, and this method never resets it.
         if (this.finished && this.owner.sounds.stateCode > 0 && this.owner.sounds.holdTicks++ >= 40) {
            this.finished = false;
            this.owner.sounds.exitPending = true;
            this.owner.sounds.commit();
            this.mode = -1;
         }
         break;
      case 5:
         // Sets sceneDone on every call from the 11th after ready, and mode stays 5, so the caller
         // decides when to leave.
         if (this.owner.sounds.ready && this.timer++ >= 10) {
            this.owner.sounds.sceneDone = true;
         }
         break;
      case 9:
         if (this.finished && this.timer++ >= 10) {
            this.owner.sounds.commit();
            this.mode = -1;
         }
         break;
      case 10:
         // Under stateCode 1 the box closes 41 calls after ended, using holdTicks; under
         // stateCodes 2 and 4 ended changes nothing here.
         if (this.owner.sounds.stateCode == 1) {
            if (this.owner.sounds.ended && this.owner.sounds.holdTicks++ >= 40) {
               this.owner.sounds.exitPending = true;
               this.owner.sounds.commit();
               this.mode = -1;
            }
         } else if (this.owner.sounds.stateCode != 2 && this.owner.sounds.stateCode != 4) {
            if (this.owner.sounds.ended) {
               this.owner.sounds.commit();
               this.mode = -1;
            }
         } else if (this.owner.sounds.ended) {
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Sets the window height and, for scrolling boxes, moves the cursor to the first piece below
    * the window, so the whole first page is drawn without typing; lines must already be filled.
    * For example, with rows 2, scrollRow 0 and pieces on rows 0, 0, 1, 2, currentLine becomes 3.
    */
   private void showAllLines(int rows) {
      this.visibleRows = rows;
      this.viewHeight = this.visibleRows * this.lineHeight;
      if (this.scrolling) {
         boolean found = false;

         for(int i = 0; i < this.lines.length; ++i) {
            if (this.scrolling && !found && this.lines[i].row >= this.scrollRow + this.visibleRows) {
               this.currentLine = i;
               found = true;
            }
         }

         if (!found) {
            this.currentLine = this.lines.length;
         }
      }

   }

   private void addLine(Vector entries, int row, int offset, int color, String text) {
      entries.addElement(new Entry(this, row, offset, color, text));
   }

   // Splits text into rows that fit maxWidth; "<d" selects a palette colour, ">" ends it.
   private void wrapLines(String source, int maxWidth) {
      Vector entries = new Vector();
      int lineWidth = 0;
      int row = 0;
      int offset = 0;
      StringBuffer buffer = new StringBuffer();
      int color = 0;

      for(int index = 0; index < source.length(); ++index) {
         char ch;
         if ((ch = source.charAt(index)) == '<') {
            // A tag in the middle of a row flushes the text so far as its own piece, and offset =
            // lineWidth makes the next piece start where that one ended on the same row.
            if (index != 0 && buffer.length() != 0) {
               this.addLine(entries, row, offset, color, buffer.toString());
               buffer.delete(0, buffer.length());
               offset = lineWidth;
            }

            try {
               // Exactly one character after '<' is read: a non-digit, or a tag at the end of the
               // string whose substring throws, falls back to colour 0.
               color = Integer.parseInt(source.substring(index + 1, index + 2));
            } catch (Exception e) {
               color = 0;
            }

            // Skips the digit, so it is neither drawn nor measured.
            ++index;
         } else if (ch == '>') {
            // A '>' that is the last character does not flush here; the end-of-text branch below
            // flushes the buffer with the tag's colour still applied.
            if (index != source.length() - 1 && buffer.length() != 0) {
               this.addLine(entries, row, offset, color, buffer.toString());
               buffer.delete(0, buffer.length());
               color = 0;
               offset = lineWidth;
            }
         } else {
            // A newline is also measured and appended here; the newline branch below strips it
            // again.
            lineWidth += this.font.charWidth(ch);
            buffer.append(ch);
         }

         // Ends the row at a newline, dropping its trailing '\n'; a newline on an empty row yields
         // a piece with empty text.
         if (ch == '\n' && buffer.length() != 0) {
            lineWidth = 0;
            this.addLine(entries, row, offset, color, buffer.toString().substring(0, buffer.length() - 1));
            offset = 0;
            buffer.delete(0, buffer.length());
            ++row;
         } else if (lineWidth >= maxWidth) {
            lineWidth = 0;
            this.addLine(entries, row, offset, color, buffer.toString());
            offset = 0;
            buffer.delete(0, buffer.length());
            ++row;
         } else if (index == source.length() - 1 && buffer.length() != 0) {
            this.addLine(entries, row, offset, color, buffer.toString());
            buffer.delete(0, buffer.length());
         }
      }

      this.lines = new Entry[entries.size()];
      boolean found = false;

      for(int i = 0; i < entries.size(); ++i) {
         this.lines[i] = (Entry)entries.elementAt(i);
         // Uses the current visibleRows, which is still the default of 3 when constructors call
         // this before showAllLines, to find the first piece of the next page and mark a page turn
         // as pending.
         if (this.scrolling && !found && this.lines[i].row >= this.scrollRow + this.visibleRows) {
            this.currentLine = i;
            this.scrollPending = true;
            found = true;
         }

         // Empty text leaves lines empty and totalRows unchanged.
         if (i == entries.size() - 1) {
            this.totalRows = this.lines[i].row + 1;
         }
      }

      if (this.scrolling && !found) {
         this.currentLine = this.lines.length;
      }

   }

   /**
    * Splits the text the same way as wrapLines, step for step, so any change to the tag or wrap
    * rules has to be made in both.
    */
   private void wrapText(String source, int maxWidth) {
      Vector entries = new Vector();
      int lineWidth = 0;
      int row = 0;
      int offset = 0;
      StringBuffer buffer = new StringBuffer();
      int color = 0;

      for(int index = 0; index < source.length(); ++index) {
         char ch;
         if ((ch = source.charAt(index)) == '<') {
            if (index != 0 && buffer.length() != 0) {
               this.addLine(entries, row, offset, color, buffer.toString());
               buffer.delete(0, buffer.length());
               offset = lineWidth;
            }

            try {
               color = Integer.parseInt(source.substring(index + 1, index + 2));
            } catch (Exception e) {
               color = 0;
            }

            ++index;
         } else if (ch == '>') {
            if (index != source.length() - 1 && buffer.length() != 0) {
               this.addLine(entries, row, offset, color, buffer.toString());
               buffer.delete(0, buffer.length());
               color = 0;
               offset = lineWidth;
            }
         } else {
            lineWidth += this.font.charWidth(ch);
            buffer.append(ch);
         }

         if (ch == '\n' && buffer.length() != 0) {
            lineWidth = 0;
            this.addLine(entries, row, offset, color, buffer.toString().substring(0, buffer.length() - 1));
            offset = 0;
            buffer.delete(0, buffer.length());
            ++row;
         } else if (lineWidth >= maxWidth) {
            lineWidth = 0;
            this.addLine(entries, row, offset, color, buffer.toString());
            offset = 0;
            buffer.delete(0, buffer.length());
            ++row;
         } else if (index == source.length() - 1 && buffer.length() != 0) {
            this.addLine(entries, row, offset, color, buffer.toString());
            buffer.delete(0, buffer.length());
         }
      }

      this.lines = new Entry[entries.size()];
      boolean found = false;

      for(int i = 0; i < entries.size(); ++i) {
         this.lines[i] = (Entry)entries.elementAt(i);
         if (this.scrolling && !found && this.lines[i].row >= this.scrollRow + this.visibleRows) {
            this.currentLine = i;
            this.scrollPending = true;
            found = true;
         }

         if (i == entries.size() - 1) {
            this.totalRows = this.lines[i].row + 1;
         }
      }

      if (this.scrolling && !found) {
         this.currentLine = this.lines.length;
      }

   }

   // outlineMode 0 draws a full outline, 1 only the lower-right half, 2 none.
   private static void drawOutlinedString(Graphics graphics, String str, int x, int y, int anchor, int outlineColor, int color, int outlineMode) {
      // The outline is drawn first and the text last, so the main colour covers the centre of the
      // offset copies.
      graphics.setColor(outlineColor);
      if (outlineMode <= 0) {
         graphics.drawString(str, x - 1, y, anchor);
         graphics.drawString(str, x, y - 1, anchor);
      }

      if (outlineMode < 2) {
         graphics.drawString(str, x + 1, y, anchor);
         graphics.drawString(str, x, y + 1, anchor);
      }

      graphics.setColor(color);
      graphics.drawString(str, x, y, anchor);
   }

   // Typewriter effect: finished lines are drawn whole, the current one up to charIndex.
   public final void drawText(Graphics graphics, int left, int outlineMode) {
      graphics.setFont(this.font);
      // Text starts 10 pixels right of and 4 pixels below the corner set by layoutPosition.
      int baseX = this.x + 10;
      int baseY = this.y + 4;

      for(int i = 0; i < this.lines.length; ++i) {
         // Only rows inside the window are drawn, at lineHeight steps from its top; for example,
         // row 4 with scrollRow 3 lands at baseY + 20.
         if (this.lines[i].row >= this.scrollRow && this.lines[i].row < this.scrollRow + this.visibleRows) {
            if (i < this.currentLine) {
               if (this.centered) {
                  drawOutlinedString(graphics, this.lines[i].text, baseX + this.lines[i].offset + this.width / 2, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight, 17, 0, palette[this.lines[i].color], outlineMode);
               } else {
                  drawOutlinedString(graphics, this.lines[i].text, baseX + this.lines[i].offset, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight, 20, 0, palette[this.lines[i].color], outlineMode);
               }
            } else if (i == this.currentLine) {
               String visible;
               if (this.lines[i].text.length() != 0) {
                  // Caps charIndex at length - 1 to keep substring in range. For "abc", successive
                  // frames show "a", then "ab", then the cursor moves on, and from the next frame
                  // the line is drawn whole as an earlier piece.
                  if (this.charIndex > this.lines[i].text.length() - 1) {
                     this.charIndex = this.lines[i].text.length() - 1;
                  }

                  visible = this.lines[i].text.substring(0, this.charIndex);
                  if (this.centered) {
                     drawOutlinedString(graphics, visible, baseX + this.lines[i].offset + this.width / 2, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight, 17, 0, palette[this.lines[i].color], outlineMode);
                  } else {
                     drawOutlinedString(graphics, visible, baseX + this.lines[i].offset, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight, 20, 0, palette[this.lines[i].color], outlineMode);
                  }
               }

               ++this.charIndex;
               if (this.charIndex > this.lines[i].text.length() - 1) {
                  this.charIndex = 1;
                  ++this.currentLine;
                  if (this.currentLine < this.lines.length) {
                     // If the next piece is below the window, typing stops, because no visible
                     // piece matches currentLine until a page turn moves scrollRow.
                     if (this.lines[this.currentLine].row >= this.scrollRow + this.visibleRows) {
                        this.scrollPending = true;
                     }
                  } else {
                     // Passing the last piece marks the text as fully revealed.
                     this.finished = true;
                  }
               }
               // Only one piece is typed per call, and pieces after it stay hidden.
               break;
            }
         }
      }

   }

   /**
    * Turns the page only while one is pending: scrollRow moves down a whole window, and for
    * scrolling boxes the cursor jumps past the new page. When no rows are left it sets finished
    * instead; for example, with totalRows 5 and 2 visible rows, scrollRow goes 0, 2, 4, and the
    * next call finishes. Returns finished.
    */
   public final boolean scrollDown() {
      if (this.scrollPending) {
         if (this.scrollRow + this.visibleRows < this.totalRows) {
            this.scrollRow += this.visibleRows;
            this.scrollPending = false;
            if (this.scrolling) {
               boolean found = false;

               for(int i = 0; i < this.lines.length; ++i) {
                  if (this.scrolling && !found && this.lines[i].row >= this.scrollRow + this.visibleRows) {
                     this.currentLine = i;
                     found = true;
                  }
               }

               if (!found) {
                  this.currentLine = this.lines.length;
               }
            }
         } else {
            this.finished = true;
         }

         // Scrolling boxes stay pending, so each call turns another page right away; typed boxes
         // wait until drawText reaches the bottom again.
         if (this.scrolling) {
            this.scrollPending = true;
         }
      }

      return this.finished;
   }

   /**
    * Handles a key press in two steps: if no page is pending, it completes the visible page by
    * moving the cursor past it and marks a page as pending. Otherwise it turns the page exactly as
    * scrollDown does. Returns finished.
    */
   public final boolean nextPage() {
      if (!this.scrollPending) {
         boolean found = false;

         for(int i = 0; i < this.lines.length; ++i) {
            if (this.lines[i].row >= this.scrollRow + this.visibleRows) {
               this.currentLine = i;
               this.charIndex = 1;
               this.scrollPending = true;
               found = true;
               break;
            }
         }

         if (!found) {
            this.currentLine = this.lines.length;
            this.scrollPending = true;
            this.charIndex = 1;
         }
      } else {
         if (this.scrollRow + this.visibleRows < this.totalRows) {
            this.scrollRow += this.visibleRows;
            this.scrollPending = false;
            if (this.scrolling) {
               boolean found = false;

               for(int i = 0; i < this.lines.length; ++i) {
                  if (this.scrolling && !found && this.lines[i].row >= this.scrollRow + this.visibleRows) {
                     this.currentLine = i;
                     found = true;
                  }
               }

               if (!found) {
                  this.currentLine = this.lines.length;
               }
            }
         } else {
            this.finished = true;
         }

         if (this.scrolling) {
            this.scrollPending = true;
         }
      }

      return this.finished;
   }

   /**
    * Converts the anchor point into the top-left corner according to the Graphics anchor in
    * alignment. For example, 33 (HCENTER|BOTTOM) with anchorX 120, width 220 and viewHeight 60
    * gives x = 10 and y = anchorY - 60.
    */
   private void layoutPosition() {
      switch(this.alignment) {
      case 17:
         this.x = this.anchorX - (this.width >> 1);
         this.y = this.anchorY;
         break;
      case 20:
         this.x = this.anchorX;
         this.y = this.anchorY;
         break;
      case 24:
         this.x = this.anchorX - this.width;
         this.y = this.anchorY;
         break;
      case 33:
         this.x = this.anchorX - (this.width >> 1);
         this.y = this.anchorY - this.viewHeight;
         break;
      case 36:
         this.x = this.anchorX;
         this.y = this.anchorY - this.viewHeight;
         break;
      case 40:
         this.x = this.anchorX - this.width;
         this.y = this.anchorY - this.viewHeight;
      }

   }

   /**
    * Draws every piece whole from the next frame onward by moving the cursor to the end; finished
    * is not set.
    */
   public final void revealAllLines(int rows) {
      this.visibleRows = rows;
      this.viewHeight = this.visibleRows * this.lineHeight;
      this.currentLine = this.lines.length;
   }

   /**
    * For text taller than the window, the text holds still and then creeps upward inside a clip,
    * wrapping round when it has moved past its own height; shorter text is drawn in place without
    * a clip.
    */
   public final void drawScrolling(Graphics graphics, int left, int outlineMode) {
      graphics.setFont(this.font);
      int baseX = this.x + 10;
      int baseY = this.y + 9;

      for(int i = 0; i < this.lines.length; ++i) {
         graphics.setColor(palette[this.lines[i].color]);
         if (this.totalRows <= this.visibleRows) {
            drawOutlinedString(graphics, this.lines[i].text, baseX + this.lines[i].offset, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight, 20, 0, palette[this.lines[i].color], 2);
            this.redrawn = true;
         } else {
            graphics.setClip(0, this.y + 8, 240, this.visibleRows * this.lineHeight);
            // The counter moves once a frame, at the first line.
            this.frameCounter = (short)(this.frameCounter + (i == 0 ? 1 : 0));
            // scrollOffset grows once every 5 calls, so the text holds for 50 × 5 = 250 calls and
            // then rises 1 pixel per 5 calls.
            if (this.frameCounter >= 5) {
               this.scrollOffset = (short)(this.scrollOffset + 1);
               this.frameCounter = 0;
            }

            if (this.scrollOffset < 50) {
               drawOutlinedString(graphics, this.lines[i].text, baseX + this.lines[i].offset, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight, 20, 0, palette[this.lines[i].color], 2);
            } else {
               drawOutlinedString(graphics, this.lines[i].text, baseX + this.lines[i].offset, baseY + (this.lines[i].row - this.scrollRow) * this.lineHeight - (this.scrollOffset - 50), 20, 0, palette[this.lines[i].color], 2);
            }

            // The cycle restarts once the shift exceeds totalRows * 21 pixels; for example, 4 rows
            // wrap when scrollOffset reaches 135.
            if (this.scrollOffset - 50 > this.totalRows * 21) {
               this.scrollOffset = 0;
               this.redrawn = true;
            }

            // Resets the clip to the full 240 × 320 area after each piece so drawing outside this
            // method is not clipped.
            graphics.setClip(0, 0, 240, 320);
         }
      }

   }
}
