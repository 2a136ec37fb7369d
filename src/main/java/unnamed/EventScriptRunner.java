/*
 * Runs the byte-coded event scripts of the current map, which drive dialogue, item and money
 * gifts, battles, map changes, NPC and hero moves and camera pans on the field screen. loadEvent
 * reads the map's event resource into one byte array per script and binds positions to that map's
 * saved cursor array in mapPositions, so progress survives leaving and re-entering a map. run is
 * then called repeatedly. For each unfinished script it decodes the opcode at the cursor, acts on
 * the shared GameScreen, and either advances the cursor or leaves it to retry on the next call.
 * Finished scripts are recorded as bits in their map's mapEvents slot, and setFlag and clearFlag
 * let a script mark or reopen scripts of any map.
 */
package unnamed;

import screen.GameData;
import screen.GameRenderer;

/**
 * One instance serves whichever map is current. Its temporaries and phase are single fields shared
 * by every script, so a value one step leaves can be read by the next step run in the same call.
 */
public final class EventScriptRunner {

    /**
     * Shared game state that every opcode reads and writes. It is set once in the constructor.
     */
    private GameScreen game;
    /**
     * Set to 1 by finishStep or resetState and cleared at the top of each loop pass in run. It
     * decides whether run chains to the script's next step within the same call.
     */
    private byte advanced = 0;
    /**
     * Number of scripts on the current map, read from the first byte of the event resource. It is
     * 0 when the resource is a single byte.
     */
    private int scriptCount;
    /**
     * One byte array per script. A slot becomes null once its cursor runs past the end inside run,
     * and null slots are skipped.
     */
    private byte[][] scripts;
    /**
     * Byte cursor into each script of the current map. After loadEvent it is the same array object
     * as mapPositions[currentMap], so advancing a cursor also updates the saved progress for that
     * map.
     */
    private short[] positions;
    /**
     * Saved cursor arrays indexed by map number, where a null entry means that map's cursors were
     * never created. The outer array must exist before loadEvent runs, because loadEvent writes
     * into it.
     */
    public short[][] mapPositions;

    // Temporary variables
    private byte npcGroup, npcIndex, actor, amount, offset;
    /**
     * In opcode 34, tileX doubles as the loop counter over pendingMoves. In opcodes 45 and 55,
     * both fields hold tile coordinates or camera gaps.
     */
    private int tileX, tileY;
    /**
     * Batch of NPC moves queued by opcode 37 and run together by opcode 34. Each row holds group,
     * index and three move arguments, and a group of -2 marks a move that has already arrived.
     */
    private byte[][] pendingMoves;
    /**
     * Next free row in pendingMoves. It is reset to 0 when a batch starts and when it completes.
     */
    private byte pendingCount = 0;
    /**
     * Is 0 on a step's first call. Multi-call opcodes set it to 1 after their setup, and
     * finishStep returns it to 0.
     */
    private byte phase;

    /**
     * Only stores the game reference. run has nothing to execute until loadEvent has filled
     * scripts.
     */
    public EventScriptRunner(GameScreen gamestate) {
        game = gamestate;
    }

    // Load event script
    public final void loadEvent() {
        // The resource is looked up by the current map number, so this must be called after
        // currentMap is set for the map being entered.
        byte[] data = new GameRenderer().loadResource("event", game.currentMap);
        // Clears any half-done multi-call step left over from the previous map.
        phase = 0;

        // A one-byte resource means the map has no scripts. scripts is nulled so run's loop does
        // nothing.
        if (data.length == 1) {
            scriptCount = 0;
            scripts = null;
            return;
        }

        int pos = 0;
        // Resource layout: a count byte, then for each script a two-byte big-endian length
        // followed by that many bytes.
        scriptCount = data[pos++];

        // The even mapEvents slot of map m (index 2m) decides whether saved cursors are reused. At
        // zero or below, fresh zeroed cursors are made and the finished mask in slot 2m + 1 is
        // cleared.
        if (game.mapEvents[game.currentMap << 1] <= 0) {
            positions = new short[scriptCount];
            // Storing the new array here is what lets later loads, setFlag and clearFlag reach
            // this map's cursors.
            mapPositions[game.currentMap] = positions;
            game.mapEvents[(game.currentMap << 1) + 1] = 0;
        } else {
            // Bit i of the mask in slot 2m + 1 marks script i as finished, and its saved cursor is
            // overwritten with 24224 before run compares it against the script length. Example:
            // mask 0b101 rewrites cursors 0 and 2.
            for (int i = 0; i < mapPositions[game.currentMap].length; i++) {
                if ((game.mapEvents[(game.currentMap << 1) + 1] & 1 << i) != 0) {
                    mapPositions[game.currentMap][i] = 24224;
                }
            }

            positions = mapPositions[game.currentMap];
        }

        // Script bytes are reread from the resource on every load; only the cursors persist.
        scripts = new byte[scriptCount][];

        for (int i = 0; i < scriptCount; i++) {
            // Java evaluates the two post-increments left to right, so the high byte is read
            // first: bytes 0x01 and 0x2C give a length of 300. The low byte is masked so its sign
            // bit does not spread into the high bits.
            short length = (short) (data[pos++] << 8 | data[pos++] & 0xff);
            scripts[i] = new byte[length];
            // Copies exactly length bytes starting after the length field, then moves pos on to
            // the next script's length field.
            System.arraycopy(data, pos, scripts[i], 0, scripts[i].length);
            pos += length;
        }
    }

    /**
     * Called once per update. Scripts are handled in index order, script 0 first, and each one
     * runs its chain of steps before the next script starts. Each step reads operands at fixed
     * offsets from its cursor and, on completion, adds its own byte size to that cursor.
     */
    public final void run() {
        // For each event script
        for (int s = 0; scripts != null && s < scripts.length; s++) {
            // A cursor already at or past the end, such as one set by setFlag, skips the script
            // entirely. Only a cursor that reaches the end inside the loop below nulls the slot
            // and records the finished bit.
            if (null != scripts[s] && positions[s] < scripts[s].length) {

                // Steps that complete call finishStep, which sets advanced to 1, so instant steps
                // chain within one call. A step that waits leaves advanced at 0 and is retried on
                // the next call. An opcode with no case here never advances, so its script stalls
                // on that step. A step that leaves the field (battle, map change, menus) ends the
                // chain, so the script goes on only when the field is back.
                do {
                    // Cleared on each pass, so only a step that calls finishStep or resetState
                    // lets the loop continue.
                    advanced = 0;

                    // Reached on the pass after a step moves the cursor past the end. The script
                    // is dropped and bit s is set in its map's finished mask, so loadEvent skips
                    // it after a reload.
                    if (positions[s] >= scripts[s].length) {
                        scripts[s] = null;
                        game.mapEvents[(game.currentMap << 1) + 1] |= 1 << s;
                        break;
                    }

                    // The opcode is the byte at the cursor. Most opcodes read their operands from
                    // cursor + 2 onward.
                    switch (scripts[s][positions[s]]) {
                        case 1:
                            // Waits until the hero is talking to a given NPC. Actor numbers in
                            // scripts are 1-based indexes into npcRefs. An actor past the end of
                            // npcRefs makes run return at once, which also skips every later
                            // script for this call.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            if (actor >= game.npcRefs.length) {
                                return;
                            }
                            // An npcRefs byte packs the NPC group in its top two bits and the
                            // index in its low six, so 0x85 gives group 2, index 5. The & 0xff
                            // keeps the byte's sign from being shifted in.
                            npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                            npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                            // Mode byte at +3. Mode 2 skips the check, 0 waits for it, and 1
                            // restarts the script from its start whenever the check fails. Any
                            // other mode leaves the script stalled here.
                            if (scripts[s][positions[s] + 3] != 0 && scripts[s][positions[s] + 3] != 1) {
                                if (scripts[s][positions[s] + 3] == 2) {
                                    positions[s] += 4;
                                    finishStep();
                                }
                            } else if (game.heroes[0].state == 4 && game.talkTarget == npcIndex) {
                                positions[s] += 4;
                                finishStep();
                            } else if (scripts[s][positions[s] + 3] == 1) {
                                restartScript(s, true);
                            }
                            break;

                        case 2:
                            // Waits until a given script of another map has finished. Here
                            // npcGroup holds a map number and npcIndex a script number, both
                            // tested against that map's mask in slot 2m + 1. The map must also
                            // have saved cursors. Mode rules are the same as opcode 1, with the
                            // mode at +4.
                            npcGroup = scripts[s][positions[s] + 2];
                            npcIndex = scripts[s][positions[s] + 3];
                            actor = scripts[s][positions[s] + 4];
                            if (actor != 0 && actor != 1) {
                                if (actor == 2) {
                                    positions[s] += 5;
                                    finishStep();
                                }
                            } else if ((game.mapEvents[(npcGroup << 1) + 1] & 1 << npcIndex) != 0 && mapPositions[npcGroup] != null) {
                                positions[s] += 5;
                                finishStep();
                            } else if (actor == 1) {
                                restartScript(s, true);
                            }
                            break;

                        case 3:
                            // Waits until balances[0] reaches the byte at +2 times 100, so byte 5
                            // needs 500. The mode at +3 follows the opcode 1 rules.
                            actor = scripts[s][positions[s] + 3];
                            if (actor != 0 && actor != 1) {
                                if (actor == 2) {
                                    positions[s] += 4;
                                    finishStep();
                                }
                            } else if (game.canvas.sounds.balances[0] >= scripts[s][positions[s] + 2] * 100) {
                                positions[s] += 4;
                                finishStep();
                            } else if (actor == 1) {
                                restartScript(s, true);
                            }
                            break;

                        case 6:
                            // Area trigger. The hero's pixel position becomes a tile by dividing
                            // by 20, so posX 65 is tile 3; npcGroup and npcIndex hold the tile x
                            // and y here. The inclusive rectangle is x1 at +2, y1 at +3, x2 at +4
                            // and y2 at +5, with the mode at +6.
                            npcGroup = (byte) (game.heroes[0].posX / 20);
                            npcIndex = (byte) (game.heroes[0].posY / 20);
                            actor = scripts[s][positions[s] + 6];
                            if (actor != 0 && actor != 1) {
                                // Mode 2 never waits. It sets hero state 2 only when the hero is
                                // inside, then moves on either way.
                                if (actor == 2) {
                                    if (npcGroup >= scripts[s][positions[s] + 2] && npcGroup <= scripts[s][positions[s] + 4] && npcIndex >= scripts[s][positions[s] + 3] && npcIndex <= scripts[s][positions[s] + 5]) {
                                        game.heroes[0].state = 2;
                                    }
                                    positions[s] += 7;
                                    finishStep();
                                }
                            } else if (npcGroup >= scripts[s][positions[s] + 2] && npcGroup <= scripts[s][positions[s] + 4] && npcIndex >= scripts[s][positions[s] + 3] && npcIndex <= scripts[s][positions[s] + 5]) {
                                // Inside the area with mode 0 or 1, triggerDelay is also set to
                                // -100 before the step completes.
                                game.heroes[0].state = 2;
                                game.triggerDelay = -100;
                                positions[s] += 7;
                                finishStep();
                            } else if (actor == 1) {
                                restartScript(s, true);
                            }
                            break;

                        // game event flow
                        case 12:
                            // Choice menu. Byte +1 is the option count, and each option is a
                            // length byte followed by that many two-byte characters, so it takes
                            // 2L + 1 bytes. offset and amount are fields, so they survive until
                            // the answer arrives on a later call.
                            if (phase == 0) {
                                // number of dialogue options
                                amount = scripts[s][positions[s] + 1];
                                offset = 0;
                                game.choices = null;
                                game.choices = new String[amount];
                                // get dialogue options
                                for (int opt = 0; opt < amount; opt++) {
                                    game.choices[opt] = ImageDrawer.readString(scripts[s], positions[s] + 2 + offset + 1, scripts[s][positions[s] + 2 + offset]);
                                    // offset accumulates the option sizes: options of lengths 1
                                    // and 2 give 3 + 5 = 8.
                                    offset += (scripts[s][positions[s] + 2 + offset] << 1) + 1;
                                }

                                phase = 1;
                                // Hero state 5 shows the menu. The answer is read once the hero
                                // state returns to 0.
                                game.heroes[0].state = 5;
                                game.canvas.sounds.selectedIndex = 0;
                                game.canvas.sounds.showChoices();
                            } else {
                                // wait for dialogue result
                                if (game.heroes[0].state == 0) {
                                    // step to next event script step
                                    offset += 2;
                                    // After the options comes a table holding one signed 16-bit
                                    // big-endian jump per option, at cursor + offset + 2. The new
                                    // cursor is the byte after the table plus the chosen jump.
                                    // With offset 8, two options and choice 1 jumping 5, the table
                                    // sits at cursor + 10 and the cursor moves by 10 + 4 + 5 = 19.
                                    int jump = (short) ((scripts[s][positions[s] + offset + (game.canvas.sounds.selectedIndex << 1)] & 0xff) << 8 | scripts[s][positions[s] + offset + (game.canvas.sounds.selectedIndex << 1) + 1] & 0xff);
                                    positions[s] += offset + (amount << 1) + jump;
                                    game.choices = null;
                                    finishStep();
                                }
                            }
                            break;

                        case 13:
                            // Quest update notice. The quest id at +2 is stored on every call.
                            // Phase 0 shows the notice, and phase 1 waits for confirmed before
                            // skipping 4 bytes.
                            game.canvas.sounds.questId = scripts[s][positions[s] + 2];

                            if (phase == 0) {
                                game.canvas.overlay = new Context(game.canvas, "            <9\u4efb\u52a1\u5df2\u7ecf\u66f4\u65b0>", (byte) 2);
                                phase = 1;
                            } else {
                                if (game.canvas.sounds.confirmed) {
                                    positions[s] += 4;
                                    finishStep();
                                }
                            }
                            break;

                        case 14:
                            // End mode at +2. Modes 3 and 4 switch to state 8, start a fade and
                            // wait. Any other mode only rearms the fade and moves on at once, and
                            // mode 2 also sets progress[0] to 1.
                            game.canvas.sounds.endMode = scripts[s][positions[s] + 2];

                            if (game.canvas.sounds.endMode == 3) {
                                if (phase == 0) {
                                    game.canvas.setState(8);
                                    game.canvas.sounds.page = 1;
                                    game.canvas.sounds.selectedIndex = 0;
                                    game.canvas.sounds.waitTicks = 0;
                                    game.heroes[0].state = 2;
                                    game.canvas.sounds.progress[0] = 0;
                                    game.canvas.sounds.fadeState = 1;
                                    game.canvas.sounds.fadeDone = false;
                                    phase = 1;
                                } else if (phase == 1) {
                                    if (game.canvas.sounds.fadeDone) {
                                        game.canvas.overlay.mode = -1;
                                        game.canvas.sounds.confirmed = true;
                                        game.canvas.sounds.closeDialog();
                                    }
                                    // waitTicks is compared before it is incremented. Once the
                                    // fade is done, the step therefore ends on the eleventh call,
                                    // when the old value is 10.
                                    if (game.canvas.sounds.fadeDone && game.canvas.sounds.waitTicks++ >= 10) {
                                        game.canvas.sounds.waitTicks = 0;
                                        game.canvas.sounds.endMode = -1;
                                        positions[s] += 3;
                                        finishStep();
                                    }
                                }
                            } else if (game.canvas.sounds.endMode == 4) {
                                if (phase == 0) {
                                    // Mode 4 also installs a mode-10 overlay and a status text,
                                    // leaves progress[0] alone, and rearms the fade after it
                                    // finishes.
                                    game.canvas.overlay = new Context(game.canvas, (byte) 10);
                                    game.canvas.sounds.statusText = "\u53f3\u8f6f\u952e\u8fdb\u5165\u4e3b\u754c\u9762";
                                    game.canvas.setState(8);
                                    game.canvas.sounds.page = 1;
                                    game.canvas.sounds.selectedIndex = 0;
                                    game.canvas.sounds.waitTicks = 0;
                                    game.heroes[0].state = 2;
                                    game.canvas.sounds.fadeState = 1;
                                    game.canvas.sounds.fadeDone = false;
                                    phase = 1;
                                } else if (phase == 1) {
                                    if (game.canvas.sounds.fadeDone) {
                                        game.canvas.overlay.mode = -1;
                                        game.canvas.sounds.confirmed = true;
                                        game.canvas.sounds.closeDialog();
                                    }
                                    if (game.canvas.sounds.fadeDone && game.canvas.sounds.waitTicks++ >= 10) {
                                        game.canvas.sounds.waitTicks = 0;
                                        game.canvas.sounds.endMode = -1;
                                        game.canvas.sounds.fadeState = 1;
                                        game.canvas.sounds.fadeDone = false;
                                        positions[s] += 3;
                                        finishStep();
                                    }
                                }
                            } else {
                                game.canvas.sounds.fadeState = 1;
                                game.canvas.sounds.fadeDone = false;
                                if (game.canvas.sounds.endMode == 2) {
                                    game.canvas.sounds.progress[0] = 1;
                                }
                                positions[s] += 3;
                                finishStep();
                            }
                            break;

                        case 15:
                            // Sends the script back to its start. The hero state is reset only
                            // when the byte at +2 is 0. advanced stays 0, so the script resumes
                            // from its start on the next call.
                            restartScript(s, scripts[s][positions[s] + 2] == 0);
                            break;

                        case 16:
                            // Opens menu page 11 with a sub-index taken from +2. Values 0 and 1
                            // are used as they are, 2 stays 2, 3 maps to 4, and 6 or 7 map to 3.
                            // Any other value leaves subIndex unchanged.
                            if (scripts[s][positions[s] + 2] != 0 && scripts[s][positions[s] + 2] != 1) {
                                if (scripts[s][positions[s] + 2] == 2) {
                                    game.canvas.sounds.page = 11;
                                    game.canvas.sounds.subIndex = 2;
                                } else if (scripts[s][positions[s] + 2] == 3) {
                                    game.canvas.sounds.page = 11;
                                    game.canvas.sounds.subIndex = 4;
                                } else if (scripts[s][positions[s] + 2] == 6 || scripts[s][positions[s] + 2] == 7) {
                                    game.canvas.sounds.page = 11;
                                    game.canvas.sounds.subIndex = 3;
                                }
                            } else {
                                game.canvas.sounds.page = 11;
                                game.canvas.sounds.subIndex = scripts[s][positions[s] + 2];
                            }
                            // Switching stateId away from 9 ends the step chain after this step.
                            game.canvas.setState(8);
                            game.canvas.sounds.selectedIndex = 0;
                            game.canvas.sounds.cursor = 0;
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 17:
                            // Marks a script of some map as finished. The cursor is moved first
                            // because setFlag may overwrite positions for the current map. If the
                            // target is this very script, setFlag's value wins and the script
                            // ends.
                            npcGroup = scripts[s][positions[s] + 2];
                            npcIndex = scripts[s][positions[s] + 3];
                            positions[s] += 4;
                            setFlag(npcGroup, npcIndex);
                            finishStep();
                            break;

                        case 18:
                            // Item gift, with the id at +2 and the count at +3. Ids 14 and up add
                            // item 58 to list 2, or remove it when the count is -1. Ids 8 to 13
                            // add count of material id - 8 to list 1, and ids below 7 add count of
                            // potion id to list 0. Id 7 adds count times 100 to balances[0]. Phase
                            // 1 waits for the message to be confirmed.
                            if (phase == 0) {
                                phase = 1;
                                game.heroes[0].state = 3;
                                if (scripts[s][positions[s] + 2] >= 14) {
                                    if (scripts[s][positions[s] + 3] == -1) {
                                        ImageDrawer.subtractValue(game.canvas.sounds.itemLists[2], 58, 1);
                                        game.canvas.overlay = new Context(game.canvas, "          <9\u5931\u53bb\u5bbf\u547d\u4e4b\u5251>", (byte) 2);
                                    } else {
                                        ImageDrawer.addEntry(game.canvas.sounds.itemLists[2], 58);
                                        game.canvas.overlay = new Context(game.canvas, "          <9\u83b7\u5f97\u5bbf\u547d\u4e4b\u5251>", (byte) 2);
                                    }
                                } else if (scripts[s][positions[s] + 2] > 7 && scripts[s][positions[s] + 2] < 14) {
                                    ImageDrawer.accumulateValue(game.canvas.sounds.itemLists[1], scripts[s][positions[s] + 2] - 8, scripts[s][positions[s] + 3]);
                                    // The message joins the name from the GameData table with the
                                    // count.
                                    game.canvas.overlay = new Context(game.canvas, "         <9\u83b7\u5f97" + GameData.materialNames[scripts[s][positions[s] + 2] - 8] + scripts[s][positions[s] + 3] + "\u4e2a>", (byte) 2);
                                } else if (scripts[s][positions[s] + 2] < 7) {
                                    ImageDrawer.accumulateValue(game.canvas.sounds.itemLists[0], scripts[s][positions[s] + 2], scripts[s][positions[s] + 3]);
                                    game.canvas.overlay = new Context(game.canvas, "        <9\u83b7\u5f97" + GameData.potionNames[scripts[s][positions[s] + 2]] + scripts[s][positions[s] + 3] + "\u4e2a>", (byte) 2);
                                } else {
                                    game.canvas.sounds.balances[0] += scripts[s][positions[s] + 3] * 100;
                                    game.canvas.overlay = new Context(game.canvas, "        <9\u83b7\u5f97" + scripts[s][positions[s] + 3] * 100 + "\u91d1>", (byte) 2);
                                }
                            } else if (game.canvas.sounds.confirmed) {
                                positions[s] += 4;
                                finishStep();
                            }
                            break;

                        case 19:
                            // Starts a type 2 battle by switching to state 79. The state change
                            // ends the chain, so later steps run only after state 9 returns.
                            game.canvas.setState(79);
                            game.canvas.mapScreen.active = true;
                            game.canvas.sounds.battleType = 2;
                            game.canvas.sounds.menuState = 0;
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 20:
                            game.canvas.setState(45);
                            // Encounter built from GameData.monsterStatTable[id], with one enemy
                            // record per row. Row fields 1 and 0 fill the first two slots in
                            // swapped order, the third slot is 0, and fields 2 to 5 follow.
                            game.canvas.mapScreen.enemyCount = (byte) GameData.monsterStatTable[scripts[s][positions[s] + 2]].length;
                            game.canvas.sounds.enemies.removeAllElements();
                            byte enemyCount = game.canvas.mapScreen.enemyCount;
                            for (int n = 0; n < enemyCount; n++) {
                                game.canvas.sounds.enemies.addElement(new int[]{GameData.monsterStatTable[scripts[s][positions[s] + 2]][n][1], GameData.monsterStatTable[scripts[s][positions[s] + 2]][n][0], 0, GameData.monsterStatTable[scripts[s][positions[s] + 2]][n][2], GameData.monsterStatTable[scripts[s][positions[s] + 2]][n][3], GameData.monsterStatTable[scripts[s][positions[s] + 2]][n][4], GameData.monsterStatTable[scripts[s][positions[s] + 2]][n][5]});
                            }
                            // The hero's pixel position is kept so the field can be restored after
                            // the battle.
                            game.savedX = game.heroes[0].posX;
                            game.savedY = game.heroes[0].posY;
                            game.canvas.mapScreen.active = true;
                            game.canvas.sounds.battleType = 1;
                            game.canvas.sounds.menuState = 0;
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 21:
                            if (phase == 0) {
                                phase = 1;
                                game.heroes[0].state = 3;
                                // Money change of the byte at +2 times 100, which may be negative.
                                // Byte -3 takes 300, and the message shows Math.abs of the change,
                                // 300.
                                if (scripts[s][positions[s] + 2] >= 0) {
                                    game.canvas.sounds.balances[0] += 100 * scripts[s][positions[s] + 2];
                                    game.canvas.overlay = new Context(game.canvas, "        <9\u83b7\u5f97" + scripts[s][positions[s] + 2] * 100 + "\u91d1>", (byte) 2);
                                } else {
                                    game.canvas.sounds.balances[0] += scripts[s][positions[s] + 2] * 100;
                                    game.canvas.overlay = new Context(game.canvas, "        <9\u5931\u53bb" + Math.abs(scripts[s][positions[s] + 2] * 100) + "\u91d1>", (byte) 2);
                                }
                            } else {
                                if (game.canvas.sounds.confirmed) {
                                    positions[s] += 3;
                                    finishStep();
                                }
                            }
                            break;

                        case 22:
                            // Map change. The destination map, tile x, tile y and facing come from
                            // +2 to +5. finishStep runs before setState(19), so the cursor is
                            // saved first and the state change then ends the chain.
                            game.heroes[0].state = 2;
                            game.nextMap = scripts[s][positions[s] + 2];
                            game.nextX = scripts[s][positions[s] + 3];
                            game.nextY = scripts[s][positions[s] + 4];
                            game.nextDirection = scripts[s][positions[s] + 5];
                            positions[s] += 6;
                            finishStep();
                            game.canvas.sounds.menuState = -1;
                            game.canvas.setState(19);
                            break;

                        case 23:
                            npcGroup = scripts[s][positions[s] + 2];
                            npcIndex = scripts[s][positions[s] + 3];
                            positions[s] += 4;
                            clearFlag(npcGroup, npcIndex);
                            finishStep();
                            break;

                        case 24:
                            // Plays the effect only when the byte at +2 is 1. The step always
                            // takes 3 bytes.
                            if (scripts[s][positions[s] + 2] == 1) {
                                game.playEffect();
                            }
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 26:
                            // Raises a hero's two levels. The hero is at +2 and the kind at +3;
                            // the target levels at +4 and +5 are held in actor and amount. Phase 0
                            // sets stateId to 9 directly and applies the change, and phase 1
                            // refreshes and moves on.
                            game.upgradeHero = scripts[s][positions[s] + 2];
                            game.upgradeKind = scripts[s][positions[s] + 3];
                            actor = scripts[s][positions[s] + 4];
                            amount = scripts[s][positions[s] + 5];
                            if (phase == 0) {
                                game.canvas.stateId = 9;
                                phase = 1;
                                if (game.upgradeHero == 0) {
                                    // A level is only ever raised. The points gained equal the
                                    // rise. Hero h uses scores[2h] and scores[2h + 1] and level
                                    // slots near h * 5. Example: hero 1 with actor 5 and levels[7]
                                    // at 3 adds 2 to scores[2] and sets levels[7] to 5.
                                    if (game.canvas.sounds.levels[0] < actor) {
                                        game.canvas.sounds.scores[0] += actor - game.canvas.sounds.levels[0];
                                        game.canvas.sounds.levels[0] = actor;
                                    }
                                    if (game.canvas.sounds.levels[1] < amount) {
                                        game.canvas.sounds.scores[1] += amount - game.canvas.sounds.levels[1];
                                        game.canvas.sounds.levels[1] = amount;
                                    }
                                } else if (game.upgradeHero == 1) {
                                    // Each hero uses its own two level slots: hero 0 uses levels 0
                                    // and 1, hero 1 levels 7 and 8, hero 2 levels 11 and 12, hero
                                    // 3 levels 18 and 19, and hero 4 levels 24 and 20.
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 2] < actor) {
                                        game.canvas.sounds.scores[game.upgradeHero << 1] += actor - game.canvas.sounds.levels[game.upgradeHero * 5 + 2];
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 2] = actor;
                                    }
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 3] < amount) {
                                        game.canvas.sounds.scores[(game.upgradeHero << 1) + 1] += amount - game.canvas.sounds.levels[game.upgradeHero * 5 + 3];
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 3] = amount;
                                    }
                                } else if (game.upgradeHero == 2) {
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 1] < actor) {
                                        game.canvas.sounds.scores[game.upgradeHero << 1] += actor - game.canvas.sounds.levels[game.upgradeHero * 5 + 1];
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 1] = actor;
                                    }
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 2] < amount) {
                                        game.canvas.sounds.scores[(game.upgradeHero << 1) + 1] += amount - game.canvas.sounds.levels[game.upgradeHero * 5 + 2];
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 2] = amount;
                                    }
                                } else if (game.upgradeHero == 3) {
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 3] < actor) {
                                        game.canvas.sounds.scores[game.upgradeHero << 1] += actor - game.canvas.sounds.levels[game.upgradeHero * 5 + 3];
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 3] = actor;
                                    }
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 4] < amount) {
                                        game.canvas.sounds.scores[(game.upgradeHero << 1) + 1] += amount - game.canvas.sounds.levels[game.upgradeHero * 5 + 4];
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 4] = amount;
                                    }
                                } else if (game.upgradeHero == 4) {
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5 + 4] < actor) {
                                        game.canvas.sounds.scores[game.upgradeHero << 1] += actor - game.canvas.sounds.levels[game.upgradeHero * 5 + 4];
                                        // For hero 4, when the old level in slot 24 was 1,
                                        // progress slots 64 (4 << 4) and 66 are set to 5. The
                                        // raise then nets 10 points less than its size.
                                        if (game.canvas.sounds.levels[game.upgradeHero * 5 + 4] == 1) {
                                            game.canvas.sounds.progress[game.upgradeHero << 4] = 5;
                                            game.canvas.sounds.progress[(game.upgradeHero << 4) + 2] = 5;
                                            game.canvas.sounds.scores[game.upgradeHero << 1] -= 10;
                                        }
                                        game.canvas.sounds.levels[game.upgradeHero * 5 + 4] = actor;
                                    }
                                    if (game.canvas.sounds.levels[game.upgradeHero * 5] < amount) {
                                        game.canvas.sounds.scores[(game.upgradeHero << 1) + 1] += amount - game.canvas.sounds.levels[game.upgradeHero * 5];
                                        game.canvas.sounds.levels[game.upgradeHero * 5] = amount;
                                    }
                                }
                            } else {
                                // Phase 0 sets phase to 1 without finishing, so this branch runs
                                // on the next call.
                                game.canvas.sounds.refreshAll();
                                phase = 0;
                                positions[s] += 6;
                                finishStep();
                            }
                            break;

                        case 28:
                            if (phase == 0) {
                                // Spoken line. The speaker is at +2 (a 1-based actor, 0 for the
                                // hero), the portrait at +3 and the side at +4. The text length L
                                // is at +5 and the text starts at +6, in two-byte characters. The
                                // step takes 6 + 2L bytes, so 10 characters take 26.
                                game.canvas.sounds.setPortrait(scripts[s][positions[s] + 3]);
                                game.canvas.sounds.portraitSide = scripts[s][positions[s] + 4];
                                game.heroes[0].state = 1;
                                phase = 1;
                                actor = (byte) (scripts[s][positions[s] + 2] - 1);
                                // Speaker 0 gives actor -1. The overlay then receives -1 where an
                                // NPC line passes the NPC index, and the speaker name is a fixed
                                // string.
                                if (actor == -1) {
                                    game.speakerName = "\u7f57\u5170\u5fb7";
                                    game.canvas.overlay = new Context(game.canvas, (byte) 4, actor, ImageDrawer.readString(scripts[s], positions[s] + 6, scripts[s][positions[s] + 5]));
                                } else {
                                    npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                    npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                    game.speakerName = game.npcNames[npcIndex];
                                    game.canvas.overlay = new Context(game.canvas, (byte) 4, npcIndex, ImageDrawer.readString(scripts[s], positions[s] + 6, scripts[s][positions[s] + 5]));
                                }
                            } else {
                                if (phase == 1 && game.canvas.sounds.confirmed) {
                                    game.canvas.overlay.lines = null;
                                    game.canvas.overlay.mode = -1;
                                    game.canvas.sounds.closeDialog();
                                    positions[s] += 6 + (scripts[s][positions[s] + 5] << 1);
                                    finishStep();
                                }
                            }
                            break;

                        case 29:
                            // Starts an action (+3) lasting a time (+4) on the hero or an NPC,
                            // then waits exactly one call. Phase 1 moves on at the next call
                            // without checking the animation.
                            game.heroes[0].state = 2;
                            if (phase == 0) {
                                actor = (byte) (scripts[s][positions[s] + 2] - 1);
                                if (actor == -1) {
                                    game.heroes[0].animating = true;
                                    game.heroes[0].resetFrame();
                                    game.heroes[0].action = scripts[s][positions[s] + 3];
                                    game.heroes[0].actionTime = scripts[s][positions[s] + 4];
                                } else {
                                    npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                    npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                    game.npcs[npcGroup][npcIndex].animating = true;
                                    game.npcs[npcGroup][npcIndex].resetFrame();
                                    game.npcs[npcGroup][npcIndex].action = scripts[s][positions[s] + 3];
                                    game.npcs[npcGroup][npcIndex].actionTime = scripts[s][positions[s] + 4];
                                }
                                phase = 1;
                            } else if (phase == 1) {
                                phase = 0;
                                positions[s] += 5;
                                finishStep();
                            }
                            break;

                        case 30:
                            game.heroes[0].state = 2;
                            // Walks an actor to the tile at +3, +4, using the argument at +6. Byte
                            // +5 is skipped, and the step takes 7 bytes. It is retried on each
                            // call until moveHero or moveNpc returns true.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            if (actor == -1) {
                                // move main character
                                if (game.moveHero(scripts[s][positions[s] + 3], scripts[s][positions[s] + 4], scripts[s][positions[s] + 6])) {
                                    positions[s] += 7;
                                    finishStep();
                                }
                            } else {
                                // move npc
                                npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                // The value -5 in movingNpcIndex and movingNpcGroup means no NPC
                                // is being moved. The first moving NPC is recorded here, and the
                                // marker is restored when it arrives.
                                if (game.movingNpcIndex == -5) {
                                    game.movingNpcGroup = npcGroup;
                                    game.movingNpcIndex = npcIndex;
                                }
                                if (game.moveNpc(npcGroup, npcIndex, scripts[s][positions[s] + 3], scripts[s][positions[s] + 4], scripts[s][positions[s] + 6])) {
                                    game.movingNpcIndex = -5;
                                    game.movingNpcGroup = -5;
                                    positions[s] += 7;
                                    finishStep();
                                }
                            }
                            break;

                        case 34:
                            game.heroes[0].state = 2;
                            // Batch move. With +2 at 0, it starts a batch sized by +3 for opcode
                            // 37 to fill. With any other value, it moves every queued NPC on each
                            // call and moves on once all have arrived.
                            if (scripts[s][positions[s] + 2] == 0) {
                                pendingMoves = null;
                                pendingMoves = new byte[scripts[s][positions[s] + 3]][6];
                                pendingCount = 0;
                                positions[s] += 4;
                                finishStep();
                            } else {
                                tileX = 0;
                                boolean allDone = true;
                                // Each queued move whose moveNpc returns true is marked with group
                                // -2 so it is not moved again. Any move still in progress clears
                                // allDone.
                                while (tileX < pendingMoves.length) {
                                    actor = pendingMoves[tileX][0];
                                    if (actor != -2) {
                                        if (game.moveNpc(pendingMoves[tileX][0], pendingMoves[tileX][1], pendingMoves[tileX][2], pendingMoves[tileX][3], pendingMoves[tileX][4])) {
                                            pendingMoves[tileX][0] = -2;
                                        } else {
                                            allDone = false;
                                        }
                                    }
                                    tileX++;
                                }
                                if (allDone) {
                                    pendingMoves = null;
                                    pendingCount = 0;
                                    game.movingNpcIndex = -5;
                                    game.movingNpcGroup = -5;
                                    positions[s] += 4;
                                    finishStep();
                                }
                            }
                            break;

                        case 37:
                            game.heroes[0].state = 2;
                            // Queues one NPC move into the next pendingMoves row, with the target
                            // at +3, +4 and the argument at +5, and sets that NPC's buffer2[4] to
                            // 2. This needs an earlier opcode 34 with +2 at 0 to have sized
                            // pendingMoves with room for pendingCount.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                            npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                            pendingMoves[pendingCount][0] = npcGroup;
                            pendingMoves[pendingCount][1] = npcIndex;
                            if (game.movingNpcIndex == -5) {
                                game.movingNpcGroup = npcGroup;
                                game.movingNpcIndex = npcIndex;
                            }
                            game.npcs[npcGroup][npcIndex].buffer2[4] = 2;
                            pendingMoves[pendingCount][2] = scripts[s][positions[s] + 3];
                            pendingMoves[pendingCount][3] = scripts[s][positions[s] + 4];
                            pendingMoves[pendingCount][4] = scripts[s][positions[s] + 5];
                            pendingCount++;
                            positions[s] += 6;
                            finishStep();
                            break;

                        case 35:
                            // Visibility and control. For the hero, +3 picks shown or hidden
                            // together with hero state 0 or 2: 0 is shown with 0, 1 is hidden with
                            // 2, 2 is hidden with 0, and 3 is shown with 2. For an NPC, the byte
                            // goes into buffer2[4].
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            if (actor == -1) {
                                // set main character
                                switch (scripts[s][positions[s] + 3]) {
                                    case 0:
                                        game.heroHidden = false;
                                        game.heroes[0].state = 0;
                                        break;
                                    case 1:
                                        game.heroHidden = true;
                                        game.heroes[0].state = 2;
                                        break;
                                    case 2:
                                        game.heroHidden = true;
                                        game.heroes[0].state = 0;
                                        break;
                                    case 3:
                                        game.heroHidden = false;
                                        game.heroes[0].state = 2;
                                        break;
                                }
                            } else {
                                npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                game.npcs[npcGroup][npcIndex].buffer2[4] = scripts[s][positions[s] + 3];
                            }
                            positions[s] += 4;
                            finishStep();
                            break;

                        case 38:
                            // Sets moveSpeed (+3) and moveDelay (+4) for every hero when the actor
                            // byte is 0, otherwise for one NPC.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            if (actor == -1) {
                                int heroCount = game.heroes.length;
                                for (int i = 0; i < heroCount; i++) {
                                    game.heroes[i].moveSpeed = scripts[s][positions[s] + 3];
                                    game.heroes[i].moveDelay = scripts[s][positions[s] + 4];
                                }
                            } else {
                                npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                game.npcs[npcGroup][npcIndex].moveSpeed = scripts[s][positions[s] + 3];
                                game.npcs[npcGroup][npcIndex].moveDelay = scripts[s][positions[s] + 4];
                            }
                            positions[s] += 5;
                            finishStep();
                            break;

                        case 40:
                            game.heroes[0].state = 2;
                            // Sets a facing sequence from +3. For the hero, -2 means sequence 2
                            // mirrored. For an NPC, any negative value means its absolute value
                            // mirrored, so -3 gives sequence 3 mirrored.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            npcIndex = scripts[s][positions[s] + 3];
                            if (actor == -1) {
                                if (npcIndex == -2) {
                                    game.heroes[0].setSequence(2);
                                    game.heroes[0].setMirror(1);
                                } else {
                                    game.heroes[0].setSequence(npcIndex);
                                    game.heroes[0].setMirror(0);
                                }
                            } else {
                                npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                if (scripts[s][positions[s] + 3] < 0) {
                                    game.npcs[npcGroup][npcIndex].setSequence(ImageDrawer.absValue(scripts[s][positions[s] + 3]));
                                    game.npcs[npcGroup][npcIndex].setMirror(1);
                                } else {
                                    game.npcs[npcGroup][npcIndex].setSequence(scripts[s][positions[s] + 3]);
                                    game.npcs[npcGroup][npcIndex].setMirror(0);
                                }
                            }
                            positions[s] += 4;
                            finishStep();
                            break;

                        case 43:
                            // Writes +3 into the NPC's buffer2[8]. Only NPC actors are handled
                            // here.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                            npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                            game.npcs[npcGroup][npcIndex].buffer2[8] = scripts[s][positions[s] + 3];
                            positions[s] += 4;
                            finishStep();
                            break;

                        case 41:
                            game.heroes[0].state = 2;
                            // Teleport to the tile at +3, +4, with 20 pixels per tile. For the
                            // hero, every party member is placed and its path cleared. For an NPC,
                            // the tile is also stored in buffer2[0] and buffer2[1]. A 0 at +5
                            // moves the camera to the target.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            if (actor == -1) {
                                int heroCount = game.heroes.length;
                                for (int i = 0; i < heroCount; i++) {
                                    game.heroes[i].setPosition(scripts[s][positions[s] + 3] * 20, scripts[s][positions[s] + 4] * 20);
                                    game.heroes[i].moving = false;
                                    game.heroes[i].path.removeAllElements();
                                }
                                if (scripts[s][positions[s] + 5] == 0) {
                                    game.centerCamera();
                                }
                            } else {
                                npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                game.npcs[npcGroup][npcIndex].setPosition(scripts[s][positions[s] + 3] * 20, scripts[s][positions[s] + 4] * 20);
                                game.npcs[npcGroup][npcIndex].buffer2[0] = scripts[s][positions[s] + 3];
                                game.npcs[npcGroup][npcIndex].buffer2[1] = scripts[s][positions[s] + 4];
                                if (scripts[s][positions[s] + 5] == 0) {
                                    game.cameraX = GameScreen.cameraOffset(scripts[s][positions[s] + 3], game.mapWidth, 12, 6, 240, 20);
                                    game.cameraY = GameScreen.cameraOffset(scripts[s][positions[s] + 4], game.mapHeight, 16, 8, 320, 20);
                                }
                            }
                            positions[s] += 6;
                            finishStep();
                            break;

                        case 42:
                            // When counters[2] is not 1, opens screen 146 with a return to the
                            // current state. Otherwise it sets bit 14 in mapEvents[17], the
                            // finished mask of map 8, and writes 24224 into that map's cursor 14,
                            // the same writes setFlag(8, 14) makes to those two arrays.
                            if (game.canvas.sounds.counters[2] != 1) {
                                game.heroes[0].state = 2;
                                game.canvas.sounds.setReturnScreen(game.canvas.stateId);
                                game.canvas.setState(146);
                                game.canvas.shopScreen.saveState();
                                game.canvas.sounds.page = 6;
                                game.canvas.sounds.needsReload = 1;
                            } else {
                                game.canvas.gameScreen.mapEvents[17] |= 0x4000;
                                if (game.canvas.gameScreen.eventRunner.mapPositions[8] != null) {
                                    game.canvas.gameScreen.eventRunner.mapPositions[8][14] = 24224;
                                }
                            }
                            positions[s] += 4;
                            finishStep();
                            break;

                        case 45:
                            game.heroes[0].state = 2;
                            // Pans the camera toward the actor's tile by 20 pixels per axis per
                            // call, until both gaps are under 20. A gap of 65 goes to 45, 25, then
                            // 5, and the step ends on the fourth call.
                            actor = (byte) (scripts[s][positions[s] + 2] - 1);
                            tileX = 0;
                            tileY = 0;
                            if (actor == -1) {
                                tileX = game.heroes[0].posX / 20;
                                tileY = game.heroes[0].posY / 20;
                            } else {
                                npcGroup = (byte) ((game.npcRefs[actor] & 0xff) >> 6);
                                npcIndex = (byte) (game.npcRefs[actor] & 0x3f);
                                tileX = game.npcs[npcGroup][npcIndex].buffer2[0];
                                tileY = game.npcs[npcGroup][npcIndex].buffer2[1];
                            }
                            int dx = GameScreen.cameraOffset(tileX, game.mapWidth, 12, 6, 240, 20) - game.cameraX;
                            int dy = GameScreen.cameraOffset(tileY, game.mapHeight, 16, 8, 320, 20) - game.cameraY;
                            if (ImageDrawer.absValue(dx) < 20 && ImageDrawer.absValue(dy) < 20) {
                                positions[s] += 3;
                                finishStep();
                                break;
                            }
                            if (ImageDrawer.absValue(dx) >= 20) {
                                // dx / |dx| is the sign of the gap, so each call moves exactly 20
                                // toward the target.
                                game.cameraX += dx / ImageDrawer.absValue(dx) * 20;
                            }
                            if (ImageDrawer.absValue(dy) >= 20) {
                                game.cameraY += dy / ImageDrawer.absValue(dy) * 20;
                            }
                            break;

                        case 47:
                            game.heroes[0].state = 2;
                            // Wait. frameCount rises once per call, and the step ends when it
                            // equals the byte at +2, so a byte of 3 waits three calls. The counter
                            // is then reset for the next wait.
                            game.canvas.sounds.frameCount++;
                            if (game.canvas.sounds.frameCount == scripts[s][positions[s] + 2]) {
                                game.canvas.sounds.frameCount = 0;
                                positions[s] += 3;
                                finishStep();
                            }
                            break;

                        case 46:
                            // A byte of 0 sets regularView and 1 clears it. Other values leave it
                            // as it is.
                            if (scripts[s][positions[s] + 2] == 0) {
                                game.regularView = true;
                            } else if (scripts[s][positions[s] + 2] == 1) {
                                game.regularView = false;
                            }
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 48:
                            game.heroes[0].state = 2;
                            // The shake time is twice the byte at +2.
                            game.shakeTime = (byte) (scripts[s][positions[s] + 2] << 1);
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 50:
                            // Save point. With +2 at 0, the game is saved right away. Otherwise
                            // hero state 7 marks the open prompt: a later state 8 saves after
                            // storing progress, and state 9 moves on without saving.
                            if (scripts[s][positions[s] + 2] == 0) {
                                positions[s] += 3;
                                finishStep();
                                game.saveGame();
                                game.canvas.overlay = new Context(game.canvas, "            <9游戏保存成功>", (byte) 2);
                            } else {
                                if (game.heroes[0].state == 8 || game.heroes[0].state == 9) {
                                    positions[s] += 3;
                                    // resetState advances like finishStep but leaves the hero
                                    // state alone. That state is set to 0 below, only after the
                                    // save check.
                                    resetState();
                                    if (game.heroes[0].state == 8) {
                                        game.canvas.sounds.storeProgress();
                                        game.saveGame();
                                        game.canvas.overlay = new Context(game.canvas, "            <9游戏保存成功>", (byte) 2);
                                    }
                                    game.heroes[0].state = 0;
                                } else if (game.heroes[0].state != 7) {
                                    game.canvas.sounds.showSavePrompt();
                                    game.heroes[0].state = 7;
                                }
                            }
                            break;

                        case 51:
                            // Text box whose length L is at +3 and whose text starts at +4. With
                            // +2 at 0, a plain box is shown, and the step ends once the box has
                            // finished and its timer passes 10, setting confirmed. Otherwise a
                            // mode 3 box built with that byte waits for confirmed. Both forms take
                            // 4 + 2L bytes.
                            if (phase == 0) {
                                phase = 1;
                                game.heroes[0].state = 3;
                                if (scripts[s][positions[s] + 2] == 0) {
                                    game.canvas.overlay.lines = null;
                                    game.canvas.overlay = new Context(game.canvas, "<9" + ImageDrawer.readString(scripts[s], positions[s] + 4, scripts[s][positions[s] + 3]) + ">");
                                } else {
                                    game.canvas.overlay = new Context(game.canvas, (byte) 3, ImageDrawer.readString(scripts[s], positions[s] + 4, scripts[s][positions[s] + 3]), scripts[s][positions[s] + 2]);
                                }
                            } else if (phase == 1) {
                                if (scripts[s][positions[s] + 2] == 0) {
                                    if (game.canvas.overlay.finished && game.canvas.overlay.timer > 10) {
                                        if (!game.canvas.sounds.confirmed) {
                                            game.canvas.sounds.confirmed = true;
                                        }
                                        game.canvas.overlay.finished = false;
                                        game.canvas.overlay.lines = null;
                                        positions[s] += 4 + (scripts[s][positions[s] + 3] << 1);
                                        finishStep();
                                    }
                                } else {
                                    if (game.canvas.sounds.confirmed) {
                                        game.canvas.overlay.lines = null;
                                        positions[s] += 4 + (scripts[s][positions[s] + 3] << 1);
                                        finishStep();
                                    }
                                }
                            }
                            break;

                        case 52:
                            // Skips its 3 bytes with no other effect.
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 53:
                            game.heroes[0].state = 2;
                            // Holds the hero and waits until checkTrigger accepts the id at +2.
                            if (game.checkTrigger(scripts[s][positions[s] + 2])) {
                                positions[s] += 3;
                                finishStep();
                            }
                            break;

                        case 55:
                            game.heroes[0].state = 2;
                            // Same camera pan as opcode 45, but toward the fixed tile at +2, +3.
                            // tileX and tileY are reused to hold the gaps.
                            tileX = scripts[s][positions[s] + 2];
                            tileY = scripts[s][positions[s] + 3];
                            tileX = GameScreen.cameraOffset(tileX, game.mapWidth, 12, 6, 240, 20) - game.cameraX;
                            tileY = GameScreen.cameraOffset(tileY, game.mapHeight, 16, 8, 320, 20) - game.cameraY;
                            if (ImageDrawer.absValue(tileY) < 20 && ImageDrawer.absValue(tileX) < 20) {
                                positions[s] += 4;
                                finishStep();
                                break;
                            }
                            if (ImageDrawer.absValue(tileX) >= 20) {
                                game.cameraX += tileX / ImageDrawer.absValue(tileX) * 20;
                            }
                            if (ImageDrawer.absValue(tileY) >= 20) {
                                game.cameraY += tileY / ImageDrawer.absValue(tileY) * 20;
                            }
                            break;

                        case 59:
                            // overlayEnabled is true only for a byte of 1.
                            if (scripts[s][positions[s] + 2] == 1) {
                                game.overlayEnabled = true;
                            } else {
                                game.overlayEnabled = false;
                            }
                            positions[s] += 3;
                            finishStep();
                            break;

                        case 70:
                            game.canvas.setState(45);
                            // Custom battle. Byte +1 is L, the number of bytes after it. The
                            // monster id is made from the two bytes at +2 and +3, and the L - 2
                            // bytes from +4 give one enemy each. L of 5 gives three enemies and a
                            // step of 7 bytes.
                            game.canvas.mapScreen.enemyCount = scripts[s][positions[s] + 1];
                            game.canvas.mapScreen.enemyCount -= 2;
                            game.canvas.sounds.enemies.removeAllElements();
                            byte count = game.canvas.mapScreen.enemyCount;
                            for (int n = 0; n < count; n++) {
                                game.canvas.sounds.enemies.addElement(new int[]{scripts[s][(positions[s] + 4) + n], ImageDrawer.combineBytes(scripts[s][positions[s] + 2], scripts[s][positions[s] + 3]), 0, 0, 1, 1, 1});
                            }
                            game.savedX = game.heroes[0].posX;
                            game.savedY = game.heroes[0].posY;
                            game.canvas.mapScreen.active = true;
                            game.canvas.sounds.battleType = 3;
                            game.canvas.sounds.menuState = 0;
                            positions[s] += scripts[s][positions[s] + 1] + 2;
                            finishStep();
                            break;

                        case 60:
                            // The cursor is advanced before leaving, so the step is not repeated.
                            // Mode 1, or mode 0 when menuScreen.saveResult is -1, goes to the
                            // title. Anything else sends the hero to map 8 at tile 19, 28.
                            byte mode = scripts[s][positions[s] + 2];
                            positions[s] += 3;
                            finishStep();

                            if (mode == 0 && game.canvas.menuScreen.saveResult == -1 || mode == 1) {
                                game.toTitle();
                            } else {
                                game.canvas.gameScreen.nextMap = 8;
                                game.canvas.gameScreen.nextX = 19;
                                game.canvas.gameScreen.nextY = 28;
                                game.canvas.gameScreen.nextDirection = 0;
                                game.canvas.sounds.menuState = -1;
                                game.canvas.setState(19);
                            }
                            break;
                    }
                } while (advanced == 1 && game.canvas.stateId == 9);
            }
        }
    }

    // Go to next event
    private void finishStep() {
        // Completes the current step. It clears the shared temporaries and phase, sets advanced so
        // run chains to the next step, and returns the hero to state 0.
        npcGroup = 0;
        npcIndex = 0;
        actor = 0;
        phase = 0;
        advanced = 1;
        game.heroes[0].state = 0;
    }

    /**
     * Same as finishStep, except that the hero state is left as it is.
     */
    private void resetState() {
        npcGroup = 0;
        npcIndex = 0;
        actor = 0;
        phase = 0;
        advanced = 1;
    }

    /**
     * Moves script i back to its first byte. advanced is not set, so run stops this script's chain
     * and restarts the script on the next call.
     */
    private void restartScript(int i, boolean resetHero) {
        if (resetHero) {
            game.heroes[0].state = 0;
        }
        positions[i] = 0;
    }

    /**
     * Marks one script of map area as finished in mapEvents[2 * area + 1]. When that map has saved
     * cursors, the script's cursor is set to 24224, and for the current map the value is also
     * placed in positions. Area 3 with bit 4 sets bit 4 of mapEvents[7].
     */
    private void setFlag(int area, int bit) {
        if ((game.mapEvents[(area << 1) + 1] & 1 << bit) == 0) {
            game.mapEvents[(area << 1) + 1] |= 1 << bit;
        }
        if (mapPositions[area] != null) {
            mapPositions[area][bit] = 24224;
            if (area == game.currentMap) {
                positions[bit] = mapPositions[area][bit];
            }
        }
    }

    /**
     * Reverses setFlag by clearing the finished bit and putting the cursor back to 0, so the
     * script runs again from its start. The XOR runs only when the bit is set, so the bit always
     * ends up clear. A script already nulled in scripts stays skipped until loadEvent runs again.
     */
    private void clearFlag(int area, int bit) {
        if ((game.mapEvents[(area << 1) + 1] & 1 << bit) != 0) {
            game.mapEvents[(area << 1) + 1] ^= 1 << bit;
        }
        if (mapPositions[area] != null) {
            mapPositions[area][bit] = 0;
            if (area == game.currentMap) {
                positions[bit] = mapPositions[area][bit];
            }
        }
    }
}
