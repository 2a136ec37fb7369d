/*
 * Keeps one unit's battle state on top of UnitStats: timed modifiers in the effects vector,
 * level-based stat scaling, a turn gauge, and two animation drivers. The draw methods step
 * animState through animTable rows of (frame or marker code, duration) pairs. Marker codes raise
 * flags such as triggerA, hitFlag, poisoned, slowed and buffed, and finishing a row chains
 * actionId to another row depending on rank and mode. advanceFrame steps the inherited cellMap
 * rows the same way and picks the next row through count, phase and the hp ratio. addEffect and
 * tickEffects manage the modifiers that adjustAttack, adjustDefense and fillGauge apply, and
 * fillGauge readies the turn near 198, which endTurn rearms. initAnim creates animState and
 * initFrames creates slotIds, and the draw and frame methods index both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads inherited UnitStats fields such as rank, count, growth, cellMap, slotIds, posX, homeX,
 * hpFinal and currentHp directly, so their values steer most of the branching below.
 */
public final class Player2 extends UnitStats {

    /**
     * Second image set, which only drawFrame draws from; drawBase, drawAction, drawFixed and
     * drawStatic use the inherited images array.
     */
    public Image[] images2;
    /**
     * frames and frameTable are passed unchanged to ImageDrawer.drawSpriteFrames by every
     * animTable-based draw method.
     */
    public short[] frames;
    public short[][] frameTable;
    /**
     * Each row is a run of (code, duration) pairs: even slots hold a frame id or marker code and
     * odd slots hold a tick count, so a row of length 8 has four steps and length/2 is the step
     * count.
     */
    public short[][] animTable;
    /**
     * Three entries: the step index into the current animTable row, the ticks left on that step,
     * and a flag passed as the last drawing argument, which initAnim sets to 1 only for rank 33
     * when mirrored.
     */
    public short[] animState;
    /**
     * One three-entry state per drawPart slot, laid out like animState, so up to three parts can
     * loop independently of the main sequence.
     */
    private short[][] animStates;
    public byte facing;
    public boolean active;
    public byte speedLevel;
    public byte weaponType;
    /**
     * Advanced by fillGauge and set back to 4 by endTurn; 198 is the level at which fillGauge
     * readies the turn.
     */
    public short actionGauge;
    public short speed;
    public short timer;
    public short hp;
    /**
     * Scratch target for fillGauge's stepping loop; it equals actionGauge whenever fillGauge
     * returns.
     */
    private short targetGauge;
    /**
     * 0 arms the stop at 198 in fillGauge; fillGauge and one endTurn path set it to -1, and the
     * other endTurn paths put it back to 0.
     */
    public short gaugeState;
    public boolean turnReady;
    public byte attackCount;
    /**
     * Set true by marker code 0 (in drawAnimated and drawAnimatedAlt only for kind 4) and by ranks
     * 10 and 25 at the end of cellMap row 7; nothing in this class sets it back to false.
     */
    public boolean triggerA;
    /**
     * Raised by many sequence transitions; the only place in this class that clears it is action
     * 30 in mode 0 for ranks 4 and below.
     */
    public boolean needsRedraw;
    /**
     * advanceFrame moves it through 0 to 5, and one death path sets 6; the transition tables also
     * set 2 when they chain into a follow-up action.
     */
    public byte phase;
    public boolean dashing;
    /**
     * Set by setStartPosition, then shifted at some sequence transitions: 40 (30 in one case) is
     * subtracted in drawAnimated and in the rank 4-and-below tables, and 40 is added for ranks 33,
     * 34 and 35.
     */
    public int startX;
    public int startY;
    /**
     * Set true by marker code 1 in a sequence, under the same kind 4 rule as triggerA in
     * drawAnimated and drawAnimatedAlt; nothing here clears it.
     */
    public boolean hitFlag;
    public boolean grounded;
    /**
     * Row of animTable currently playing; advanceState and drawAnimated replace it when a row
     * finishes, and setActionId sets it directly.
     */
    public int actionId;
    /**
     * Set by the ending transitions of advanceState and by several rows of advanceFrame; nothing
     * in this class clears it.
     */
    public boolean dead;
    /**
     * Compared with 2, 3, 4 and 7 here; kind 4 gates the triggerA and hitFlag markers in
     * drawAnimated and drawAnimatedAlt and changes rows 4 and 8 of advanceFrame.
     */
    public byte kind;
    /**
     * Set true whenever advanceFrame moves a unit into its zero-hp rows 6 or 7; nothing here
     * clears it.
     */
    public boolean invincible;
    public byte lifeStage;
    public short bulletDelay;
    public short cooldown;
    public boolean shooting;
    public byte comboCount;
    public boolean jumping;
    public byte fireMode;
    public boolean paused;
    public boolean reversed;
    public byte energy;
    public int score;
    public short level2;
    public int[] stats;
    public byte hitStreak;
    public boolean charged;
    /**
     * Timed modifiers: thrust and brake shift fillGauge's step, boost and drag shift adjustAttack,
     * and bonus shifts adjustDefense; tickEffects zeroes each once its key (6, 7, 4, 5 or 12) is
     * gone from effects.
     */
    public int thrust;
    public int brake;
    public int boost;
    public int drag;
    public int bonus;
    /**
     * Zeroed by reset and by tickEffects once key 13 is absent.
     */
    private int pendingCount;
    /**
     * Holds int[] entries whose slot 0 is the key, slot 1 the value and slot 2 the count that
     * addEffect sets to 100; addEffect alone never grows it past three entries.
     */
    public Vector effects;
    public byte shield;
    public int target;
    public int combo;
    public boolean buffed;
    public byte buffAmount;
    /**
     * slowed, poisoned and buffed are set by marker codes 4, 2 and 5, whose duration slot is read
     * as the amount; the pair (4, 12) sets slowed with slowAmount 12.
     */
    public boolean slowed;
    public byte slowAmount;
    public boolean poisoned;
    public byte poisonAmount;
    public byte stunTimer;
    public boolean stunned;
    public byte bleed;
    /**
     * Read at indices 22, 66 and 76, so it must be set for ranks 1 and 33 before tickEffects runs
     * on a non-empty effects, for rank 1 before computeResist, for growth 0 or 2 before
     * advanceFrame reaches row 1 in phase 1, and for ranks below 5 before endTurn.
     */
    public short[] config;
    /**
     * Seven shorts rebuilt from scratch by every computeResist call.
     */
    public short[] resist;
    /**
     * lastAttack and lastDefense keep the raw input of the most recent adjustAttack and
     * adjustDefense calls, before any modifier is added.
     */
    public int lastAttack;
    public int lastDefense;
    /**
     * Seven values in snapshotStats order, which tickEffects copies back; the constructor leaves
     * it null.
     */
    public int[] savedStats;
    /**
     * Source for computeResist, which reads indices 0 through 6; tickEffects overwrites it from
     * savedStats before recomputing resist.
     */
    public int[] baseStats;
    /**
     * offsetA and offsetB are added to baseHp and baseMp in applyLevel, which fixes them at 5 and
     * 15.
     */
    private short offsetA;
    private short offsetB;

    /**
     * Sets each flag and counter to its start value and creates the image arrays, effects and the
     * drawPart states; animState is not created here, since initAnim does that, and config,
     * resist, savedStats and baseStats start null.
     */
    public Player2() {
        this.active = true;
        this.hp = 0;
        this.images = new Image[6];
        this.images2 = new Image[1];
        this.attackCount = 0;
        this.triggerA = false;
        this.needsRedraw = false;
        this.phase = 0;
        this.dashing = false;
        this.startX = 0;
        this.startY = 0;
        this.hitFlag = false;
        this.grounded = false;
        this.dead = false;
        this.invincible = false;
        this.lifeStage = 0;
        this.bulletDelay = 0;
        this.cooldown = 0;
        this.shooting = false;
        this.comboCount = 0;
        this.jumping = false;
        this.fireMode = 0;
        this.paused = false;
        this.reversed = false;
        this.energy = 0;
        this.score = 0;
        // level2 starts at 1 until applyLevel replaces it with the id.
        this.level2 = 1;
        this.hitStreak = 0;
        this.charged = false;
        this.pendingCount = 0;
        this.effects = new Vector();
        this.shield = 0;
        this.target = -1;
        this.combo = 0;
        this.buffed = false;
        this.slowed = false;
        this.poisoned = false;
        this.stunned = false;
        this.bleed = 0;
        this.turnReady = false;
        this.config = null;
        this.resist = null;
        this.lastAttack = 0;
        this.lastDefense = 0;
        this.savedStats = null;
        this.baseStats = null;
        this.offsetA = 0;
        this.offsetB = 0;
		this.stats = new int[2];
        // Assignments chain from right to left, so timer is set to 0 first and gaugeState then
        // takes the same 0.
        gaugeState = timer = 0;
        // reset() needs effects to exist already; it calls removeAllElements on it, so this call
        // must stay after the Vector is created.
        reset();
		
        // Per-slot animation counters used by drawPart
        animStates = new short[3][3];
        // With every tick counter at 0, the first drawPart call for a slot advances at once, so
        // the first frame it shows is step 1, unless the row has a single step and wraps back to
        // 0.
        for (int i = 0; i < animStates.length; i++) {
            for (int j = 0; j < 3; j++) {
                animStates[i][j] = 0;
            }
        }
    }

    /**
     * Clears every timed modifier and drops all tracked entries, so adjustAttack and adjustDefense
     * return their input unchanged until addEffect and the modifier fields are set again.
     */
    public final void reset() {
        thrust = brake = boost = drag = bonus = pendingCount = 0;
        effects.removeAllElements();
    }

    /**
     * Records the raw attack, then shifts it by boost minus drag. For example, boost 3 and drag 1
     * turn 10 into 12.
     */
    public final int adjustAttack(int value) {
        lastAttack = value;
        return value + (boost - drag);
    }

    /**
     * Records the raw defense, then shifts it by bonus alone.
     */
    public final int adjustDefense(int value) {
        lastDefense = value;
        return value + bonus;
    }

    /**
     * Inserts or refreshes a timed entry keyed by key, choosing the path by the current size; a
     * non-zero getValue(effects, key) is the test for an existing entry, and indexOfKey finds its
     * position.
     */
    public final void addEffect(int key, int value) {
        if (effects.size() > 0) {
            if (effects.size() < 3) {
                // Fewer than three entries: a match gets the new value and its count restored to
                // 100, and a miss is appended, so the vector grows to at most three.
                if (ImageDrawer.getValue(effects, key) != 0) {
                    ((int[])effects.elementAt(ImageDrawer.indexOfKey(effects, key)))[1] = value;
                    ((int[])effects.elementAt(ImageDrawer.indexOfKey(effects, key)))[2] = 100;
                } else {
                    ImageDrawer.addTimedEntry(effects, key, value, 100);
                }
            } else if (effects.size() == 3) {
                // Exactly three entries: a miss drops index 0, the earliest entry added, before
                // appending, so the size stays three; keys [4, 6, 12] plus key 5 become [6, 12,
                // 5].
                if (ImageDrawer.getValue(effects, key) != 0) {
                    ((int[])effects.elementAt(ImageDrawer.indexOfKey(effects, key)))[1] = value;
                    ((int[])effects.elementAt(ImageDrawer.indexOfKey(effects, key)))[2] = 100;
                } else {
                    effects.removeElementAt(0);
                    ImageDrawer.addTimedEntry(effects, key, value, 100);
                }
            } else if (effects.size() > 3) {
                // More than three entries and no match: the entry at index 3 is rewritten in place
                // with key, value and count 100, then index 0 is removed, so the rewritten entry
                // ends at index 2 and the size is unchanged.
                if (ImageDrawer.getValue(effects, key) == 0) {
                    ((int[])effects.elementAt(3))[0] = key;
                    ((int[])effects.elementAt(3))[1] = value;
                    ((int[])effects.elementAt(3))[2] = 100;
                    effects.removeElementAt(0);
                } else if (ImageDrawer.indexOfKey(effects, key) <= 2) {
                    ((int[])effects.elementAt(ImageDrawer.indexOfKey(effects, key)))[1] = value;
                } else {
                    ((int[])effects.elementAt(3))[0] = key;
                    ((int[])effects.elementAt(3))[1] = value;
                    ((int[])effects.elementAt(3))[2] = 100;
                    // A key found at index 3 or later takes the same path as a miss; a key found
                    // at index 0 to 2 only has its value replaced and keeps its current count.
                    effects.removeElementAt(0);
                }
            }
        } else {
            // Empty vector: the entry is added with count 100.
            ImageDrawer.addTimedEntry(effects, key, value, 100);
        }
    }

    /**
     * Runs one tick of the timed modifiers: counts down keys 0 to 13, zeroes each modifier whose
     * key no longer appears, and for ranks 1 and 33 restores the savedStats copy once key 8 is
     * absent. With an empty vector it does nothing, so the modifiers keep whatever values they
     * hold.
     */
    public final void tickEffects() {
        if (effects.size() > 0) {
            // Counts down keys 0 through 13; addEffect with a key outside this range would never
            // be counted down here.
            for  (int i = 0; i < 14; i++) {
                ImageDrawer.subtractValue(effects, i, 1);
            }
            // Keys 0..3, 9, 10 and 11 have no modifier to clear.
            // Key 4 keeps boost in effect; once it is gone, boost goes back to 0.
            if (ImageDrawer.indexOfKey(effects, 4) == -1) {
                boost = 0;
            }
            if (ImageDrawer.indexOfKey(effects, 5) == -1) {
                drag = 0;
            }
            // Key 6 keeps thrust, which fillGauge adds to its step.
            if (ImageDrawer.indexOfKey(effects, 6) == -1) {
                thrust = 0;
            }
            // Key 7 keeps brake, which fillGauge subtracts from its step.
            if (ImageDrawer.indexOfKey(effects, 7) == -1) {
                brake = 0;
            }
            // This restore runs on every tick in which effects is non-empty and key 8 is absent,
            // so savedStats is copied back again each time. config[22] is read before the key
            // test, savedStats needs at least baseStats.length entries, and baseStats needs at
            // least seven for computeResist.
            if ((rank == 33 || rank == 1) && 0 != config[22] && ImageDrawer.indexOfKey(effects, 8) == -1) {
                hpFinal = savedStats[0];
                currentHp = savedStats[1];
                mpFinal = savedStats[2];
                currentMp = savedStats[3];
                attack = savedStats[4];
                defense = savedStats[5];
                spdFinal = savedStats[6];
                // baseStats takes the same values so that computeResist, called next, works from
                // the restored numbers.
                System.arraycopy(savedStats, 0, baseStats, 0, baseStats.length);
                computeResist();
            }
            if (ImageDrawer.indexOfKey(effects, 12) == -1) {
                bonus = 0;
            }
            if (ImageDrawer.indexOfKey(effects, 13) == -1) {
                pendingCount = 0;
            }
        }
    }

    /**
     * Rebuilds resist as a fresh seven-entry array from baseStats by rank: rank 33 gets 30 percent
     * of each base value, rank 1 gets only the part of base*config[22]/100 above the base, and
     * every other rank gets all zeros.
     */
    public final void computeResist() {
        int i;
        resist = new short[7];
        if (33 == rank) {
            for (i = 0; i < resist.length; i++) {
                // Integer division truncates: base 7 gives 7*30/100 = 2, and base 250 gives 75.
                resist[i] = (short)(baseStats[i] * 30 / 100);
            }
        } else if (1 == rank) {
            for (i = 0; i < resist.length; i++) {
                // Base 200 with config[22] 150 gives 300, and subtracting 200 leaves 100;
                // config[22] of 100 gives 0, and anything lower gives a negative that the clamp
                // below turns into 0.
                resist[i] = (short)(baseStats[i] * config[22] / 100);
                // Both steps are cast to short, so a product above 32767 wraps before the
                // subtraction and clamp are applied.
                resist[i] = (short)(resist[i] - baseStats[i]);
                if (resist[i] < 0) {
                    resist[i] = 0;
                }
            }
        }
    }

    /**
     * The index order here (hpFinal, currentHp, mpFinal, currentMp, attack, defense, spdFinal) is
     * the order tickEffects reads back from savedStats.
     */
    public final int[] snapshotStats() {
        // A new array is made on each call, so a stored snapshot is not changed by later stat
        // updates.
        int[] snapshot = new int[7];
        snapshot[0] = hpFinal;
        snapshot[1] = currentHp;
        snapshot[2] = mpFinal;
        snapshot[3] = currentMp;
        snapshot[4] = attack;
        snapshot[5] = defense;
        snapshot[6] = spdFinal;
        return snapshot;
    }

    /**
     * Sets base values by id band; an id above 60 leaves the previous baseHp and baseMp in place.
     * Both currentHp and hpFinal become id*(baseHp+5)*scaleA, for example id 12 with scaleA 2 gives
     * 12*45*2 = 1080.
     */
    public final void applyLevel(int id, int scaleA, int scaleB) {
        // An id of 10 or less, including 0 and negatives, takes the lowest band.
        if (id <= 10) {
            baseHp = 30;
            baseMp = 5;
        } else if (id >= 11 && id <= 20) {
            baseHp = 40;
            baseMp = 6;
        } else if (id >= 21 && id <= 25) {
            baseHp = 50;
            baseMp = 7;
        } else if (id >= 26 && id <= 30) {
            baseHp = 60;
            baseMp = 7;
        } else if (id >= 31 && id <= 35) {
            baseHp = 120;
            baseMp = 9;
        } else if (id >= 36 && id <= 40) {
            baseHp = 160;
            baseMp = 9;
        } else if (id >= 41 && id <= 50) {
            baseHp = 220;
            baseMp = 11;
        } else if (id >= 51 && id <= 60) {
            baseHp = 240;
            baseMp = 12;
        }
        // Offsets are set on every call, so hp always comes from baseHp+5 and attack from
        // baseMp+15.
        offsetA = 5;
        offsetB = 15;
        currentHp = id * (baseHp + offsetA) * scaleA;
        hpFinal = currentHp;
        // scaleB 1 is treated as 10, so the /10 below leaves a factor of one: id 12 gives
        // 12*(6+15)*10/10 = 252, the same as passing 10, while scaleB 15 gives 12*21*15/10 = 378.
        if (scaleB == 1) {
            scaleB = 10;
        }
        // Division comes last, so truncation happens once: id 3 with scaleB 5 gives 3*20*5 = 300,
        // then 30.
        attack = id * (baseMp + offsetB) * scaleB / 10;
        level2 = (short)id;
    }

    /**
     * Advances animState for the current actionId, then draws that step from images2. If
     * advanceState finished the row and switched actionId, the draw already uses step 0 of the new
     * row.
     */
    public final void drawFrame(Graphics g, int x, int y, int mode) {
        advanceState(animState, actionId, mode);
        ImageDrawer.drawSpriteFrames(g, images2, frames, frameTable, animTable[actionId][animState[0] << 1], x, y, animState[2]);
    }

    /**
     * Same as drawFrame but draws from the inherited images array.
     */
    public final void drawBase(Graphics g, int x, int y, int mode) {
        advanceState(animState, actionId, mode);
        ImageDrawer.drawSpriteFrames(g, images, frames, frameTable, animTable[actionId][animState[0] << 1], x, y, animState[2]);
    }

    /**
     * The actionId parameter shadows the field: the row is advanced and drawn from the parameter,
     * while any follow-up that advanceState picks is written to the field and takes effect only
     * when later calls use the field.
     */
    public final void drawAction(Graphics g, int actionId, int x, int y, int mode) {
        advanceState(animState, actionId, mode);
        ImageDrawer.drawSpriteFrames(g, images, frames, frameTable, animTable[actionId][animState[0] << 1], x, y, animState[2]);
    }

    /**
     * Steps and draws like advanceState and drawBase, but the sequence, frames and images come
     * from the arguments, markers 0 and 1 raise their flags only for kind 4, and the end-of-row
     * tables depend on mode alone, with no rank check.
     */
    public final void drawAnimated(Graphics g, Image[] imgs, short[] frms, short[][] frdefs, short[][] anims, int x, int y, int mode) {
        // The sequence that was running when this frame started
        int currentAction = actionId;
        // animState[1] counts ticks left on the current step; at 0 or below the index moves on, so
        // a step with duration d is shown for d calls.
        if (animState[1] <= 0) {
            (animState[0])++;
            // Marker pairs right after a frame are consumed in ascending code order, 0 through 5,
            // each at most once per advance, and a lower code placed after a higher one is drawn
            // as a frame. Pairs (7,3),(0,0),(4,12),(9,2) go from frame 7 straight to frame 9,
            // raising triggerA for kind 4 and setting slowAmount 12.
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 0) {
                if (kind == 4) {
                    this.triggerA = true;
                }
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 1) {
                if (kind == 4) {
                    this.hitFlag = true;
                }
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 2) {
                // The marker's duration slot carries the amount, so the pair (2, 6) sets
                // poisonAmount 6.
                poisonAmount = (byte)anims[currentAction][(animState[0] << 1) + 1];
                poisoned = true;
                (animState[0])++;
            }
            // Code 3 is skipped with no effect.
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 3) {
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 4) {
                slowAmount = (byte)anims[currentAction][(animState[0] << 1) + 1];
                slowed = true;
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 5) {
                buffed = true;
                buffAmount = (byte)anims[currentAction][(animState[0] << 1) + 1];
                (animState[0])++;
            }
            // Reached once the index passes the last pair, including when markers end the row.
            // Actions without a case keep actionId and replay, and every path then restarts at
            // step 0.
            if (animState[0] >= anims[currentAction].length / 2) {
                if (mode == 0) {
                    switch (currentAction) {
                        // Actions 3, 8 and 13 return to 39, and 4, 9 and uncharged 14 do the same
                        // while raising shooting.
                        case 3:
                            actionId = 39;
                            animState[0] = 0;
                            break;
                        case 4:
                            shooting = true;
                            actionId = 39;
                            break;
                        // Actions 6 and uncharged 11 reactivate the unit, chain into 7 or 12 and
                        // pull startX back by 40.
                        case 6:
                            active = true;
                            actionId = 7;
                            startX -= 40;
                            needsRedraw = true;
                            break;
                        case 8:
                            actionId = 39;
                            animState[0] = 0;
                            break;
                        case 9:
                            shooting = true;
                            actionId = 39;
                            break;
                        case 11:
                            // A charged 11, 18 or 19 goes to 38 and uses up the charge; a charged
                            // 14 only raises needsRedraw instead of shooting.
                            if (charged) {
                                needsRedraw = true;
                                actionId = 38;
                                charged = false;
                            } else {
                                active = true;
                                actionId = 12;
                                startX -= 40;
                                needsRedraw = true;
                            }
                            break;
                        case 13:
                            actionId = 39;
                            animState[0] = 0;
                            break;
                        case 14:
                            if (charged) {
                                needsRedraw = true;
                                actionId = 39;
                            } else {
                                shooting = true;
                                actionId = 39;
                            }
                            break;
                        case 16:
                            needsRedraw = true;
                            actionId = 39;
                            break;
                        case 18:
                            needsRedraw = true;
                            actionId = 38;
                            charged = false;
                            break;
                        case 19:
                            if (charged) {
                                needsRedraw = true;
                                actionId = 38;
                                charged = false;
                            } else {
                                needsRedraw = true;
                                actionId = 39;
                            }
                            break;
                        // Action 20 moves to 36 and sets phase 2 without raising needsRedraw.
                        case 20:
                            actionId = 36;
                            phase = 2;
                            break;
                        case 22:
                            needsRedraw = true;
                            actionId = 39;
                            break;
                        case 25:
                            needsRedraw = true;
                            actionId = 39;
                            break;
                        case 36:
                            needsRedraw = true;
                            actionId = 39;
                            break;
                        default:
                            break;
                    }
                } else if (mode == 1) {
                    // Most actions return to 36 or 37 with needsRedraw; 4 and 12 chain into 5 and
                    // 13 with startX pulled back by 40, and 7 and 15 raise shooting instead.
                    switch (currentAction) {
                        case 0:
                            actionId = 36;
                            needsRedraw = true;
                            break;
                        case 1:
                        case 9:
                            needsRedraw = true;
                            actionId = 36;
                            break;
                        case 2:
                        case 10:
                            actionId = 37;
                            needsRedraw = true;
                            break;
                        case 3:
                        case 8:
                            actionId = 36;
                            needsRedraw = true;
                            break;
                        case 4:
                            active = true;
                            actionId = 5;
                            startX -= 40;
                            needsRedraw = true;
                            break;
                        case 7:
                            shooting = true;
                            actionId = 36;
                            animState[0] = 0;
                            break;
                        case 11:
                            actionId = 36;
                            needsRedraw = true;
                            break;
                        case 12:
                            active = true;
                            actionId = 13;
                            startX -= 40;
                            needsRedraw = true;
                            break;
                        case 15:
                            shooting = true;
                            actionId = 36;
                            animState[0] = 0;
                            break;
                        case 16:
                        case 19:
                            actionId = 36;
                            needsRedraw = true;
                            break;
                        case 17:
                        case 24:
                            needsRedraw = true;
                            actionId = 36;
                            break;
                        case 18:
                            actionId = 37;
                            needsRedraw = true;
                            break;
                        case 21:
                            active = true;
                            needsRedraw = true;
                            actionId = 36;
                            break;
                        case 22:
                            needsRedraw = true;
                            actionId = 36;
                            break;
                        case 23:
                            actionId = 36;
                            needsRedraw = true;
                            break;
                        case 25:
                            actionId = 37;
                            needsRedraw = true;
                            break;
                        case 30:
                            actionId = 36;
                            needsRedraw = true;
                            break;
                        case 31:
                            needsRedraw = true;
                            actionId = 36;
                            break;
                        case 32:
                            actionId = 37;
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                } else if (mode == 2) {
                    // Only actions 3, 6, 8 and 11 have a transition, all into 15, and only 3
                    // leaves needsRedraw alone.
                    switch (currentAction) {
                        case 3:
                            actionId = 15;
                            animState[0] = 0;
                            break;
                        case 6:
                            needsRedraw = true;
                            actionId = 15;
                            break;
                        case 8:
                            needsRedraw = true;
                            actionId = 15;
                            break;
                        case 11:
                            needsRedraw = true;
                            actionId = 15;
                            break;
                        default:
                            break;
                    }
                } else if (mode == 3) {
                    // Actions 1, 12, 16 and 20 chain into 2, 13, 17 and 21 with active set and
                    // phase 2; many others go to 29 with needsRedraw, while 0, 4, 5, 11, 15 and 19
                    // only raise needsRedraw and replay.
                    switch (currentAction) {
                        case 0:
                            needsRedraw = true;
                            break;
                        case 1:
                            active = true;
                            actionId = 2;
                            phase = 2;
                            break;
                        case 3:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 4:
                            needsRedraw = true;
                            break;
                        case 5:
                            needsRedraw = true;
                            break;
                        case 6:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 7:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 8:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 9:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 11:
                            needsRedraw = true;
                            break;
                        case 12:
                            active = true;
                            actionId = 13;
                            phase = 2;
                            break;
                        case 14:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 15:
                            needsRedraw = true;
                            break;
                        case 16:
                            active = true;
                            actionId = 17;
                            phase = 2;
                            break;
                        case 18:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 19:
                            needsRedraw = true;
                            break;
                        case 20:
                            active = true;
                            actionId = 21;
                            phase = 2;
                            break;
                        case 22:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 23:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 24:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        case 25:
                            actionId = 29;
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                } else if (mode == 4) {
                    // Action 0 goes to 12 with needsRedraw only, and actions 1 to 11 also set
                    // active.
                    switch (currentAction) {
                        case 0:
                            actionId = 12;
                            needsRedraw = true;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            needsRedraw = true;
                            actionId = 12;
                            animState[0] = 0;
                            active = true;
                            break;
                        default:
                            break;
                    }
                }
                // The index reset follows every transition, so a chained action always starts from
                // step 0, even where the case did not reset it.
                animState[0] = 0;
            }
            // The tick count is read from currentAction's row, the one just finished, so after a
            // transition the first step of the new action lasts as long as the old row's step 0.
            animState[1] = anims[currentAction][(animState[0] << 1) + 1];
        }

        (animState[1])--;
        // Draws from anims[actionId], which may already be the chained action.
        ImageDrawer.drawSpriteFrames(
            g,
            imgs,
            frms,
            frdefs,
            anims[actionId][animState[0] << 1],
            x,
            y,
            animState[2]
        );
    }

    /**
     * Uses the same stepping and markers as drawAnimated, but one transition rule that ignores
     * mode: actions 8 to 13 return to 2 with needsRedraw, and every other action loops.
     */
    public final void drawAnimatedAlt(Graphics g, Image[] imgs, short[] frms, short[][] frdefs, short[][] anims, int x, int y, int mode) {
        // The sequence that was running when this frame started
        int currentAction = actionId;
        if (animState[1] <= 0) {
            (animState[0])++;
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 0) {
                if (kind == 4) {
                    this.triggerA = true;
                }
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 1) {
                if (kind == 4) {
                    this.hitFlag = true;
                }
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 2) {
                poisonAmount = (byte)anims[currentAction][(animState[0] << 1) + 1];
                poisoned = true;
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 3) {
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 4) {
                slowAmount = (byte)anims[currentAction][(animState[0] << 1) + 1];
                slowed = true;
                (animState[0])++;
            }
            if (animState[0] < anims[currentAction].length / 2 && anims[currentAction][animState[0] << 1] == 5) {
                buffed = true;
                buffAmount = (byte)anims[currentAction][(animState[0] << 1) + 1];
                (animState[0])++;
            }
            if (animState[0] >= anims[currentAction].length / 2) {
                switch (currentAction) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        actionId = 2;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                animState[0] = 0;
            }
            // As in drawAnimated, the tick count comes from the row that just finished.
            animState[1] = anims[currentAction][(animState[0] << 1) + 1];
        }

        (animState[1])--;
        ImageDrawer.drawSpriteFrames(
            g,
            imgs,
            frms,
            frdefs,
            anims[actionId][animState[0] << 1],
            x,
            y,
            animState[2]
        );
    }

    /**
     * Draws step 0 of cellMap row index with the inherited images, tileIds and tileTable; no state
     * is advanced and the drawing flag is fixed at 0.
     */
    public final void drawStatic(Graphics g, int index, int x, int y) {
        ImageDrawer.drawSpriteFrames(g, images, tileIds, tileTable, cellMap[index][0], x, y, 0);
    }

    /**
     * Draws the first frame of an animTable row without advancing animState; the actionId
     * parameter shadows the field, which stays untouched.
     */
    public final void drawFixed(Graphics g, int actionId, int x, int y) {
        ImageDrawer.drawSpriteFrames(g, images, frames, frameTable, animTable[actionId][0], x, y, 0);
    }

    /**
     * Steps the slot's own state in animStates and draws one frame from a single image through
     * drawSpriteFrame; rows loop with no markers or transitions, and slot must be 0, 1 or 2.
     */
    public final void drawPart(Graphics g, Image img, short[] frms, short[][] frdefs, short[][] anims, int x, int y, int aid, int slot) {
        if (animStates[slot][1] <= 0) {
            (animStates[slot][0])++;
            // A row of length 2 has one step, so the index wraps straight back to 0 and that frame
            // repeats.
            if (animStates[slot][0] >= anims[aid].length / 2) {
                animStates[slot][0] = 0;
            }
            animStates[slot][1] = anims[aid][(animStates[slot][0] << 1) + 1];
        }

        (animStates[slot][1])--;
        // The counters persist across calls, so if aid changes while ticks remain, the stored
        // index can lie past the new row's end; nothing is drawn until the ticks run out and the
        // wrap above resets the index.
        if (animStates[slot][0] << 1 >= anims[aid].length) {
            return;
        }
        ImageDrawer.drawSpriteFrame(g, img, frms, frdefs, anims[aid][animStates[slot][0] << 1], x, y, animStates[slot][2]);
    }

    /**
     * Steps animState through animTable[action] and picks the next actionId when that row ends;
     * drawFrame, drawBase and drawAction call it before drawing. Markers 0 and 1 raise their flags
     * for every kind, and transitions depend on rank first, then mode.
     */
    private void advanceState(short[] animState, int action, int mode) {
        // The animState parameter shadows the field; each caller here passes the field, so both
        // names refer to the same array.
        if (animState[1] <= 0) {
            (animState[0])++;
            if (animState[0] < animTable[action].length / 2 && animTable[action][animState[0] << 1] == 0) {
                this.triggerA = true;
                (animState[0])++;
            }
            if (animState[0] < animTable[action].length / 2 && animTable[action][animState[0] << 1] == 1) {
                this.hitFlag = true;
                (animState[0])++;
            }
            if (animState[0] < animTable[action].length / 2 && animTable[action][animState[0] << 1] == 2) {
                this.poisonAmount = (byte)animTable[action][(animState[0] << 1) + 1];
                this.poisoned = true;
                (animState[0])++;
            }
            if (animState[0] < animTable[action].length / 2 && animTable[action][animState[0] << 1] == 3) {
                (animState[0])++;
            }
            if (animState[0] < animTable[action].length / 2 && animTable[action][animState[0] << 1] == 4) {
                this.slowAmount = (byte)animTable[action][(animState[0] << 1) + 1];
                this.slowed = true;
                (animState[0])++;
            }
            if (animState[0] < animTable[action].length / 2 && animTable[action][animState[0] << 1] == 5) {
                this.buffAmount = (byte)animTable[action][(animState[0] << 1) + 1];
                this.buffed = true;
                (animState[0])++;
            }
            if (animState[0] >= animTable[action].length / 2) {
                // Ranks 4 and below use per-mode tables like drawAnimated's with more cases. In
                // mode 0, most attacks end in 39 or 40 with shooting or needsRedraw, and 1, 6, 11
                // and 28 chain to a follow-up with active set and startX pulled back (by 30 for
                // 28).
                if (rank <= 4) {
                    if (mode == 0) {
                        switch (action) {
                            case 0:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 1:
                                active = true;
                                actionId = 2;
                                startX -= 40;
                                needsRedraw = true;
                                break;
                            case 3:
                                actionId = 39;
                                animState[0] = 0;
                                break;
                            case 4:
                                shooting = true;
                                actionId = 40;
                                break;
                            case 5:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 6:
                                active = true;
                                actionId = 7;
                                startX -= 40;
                                needsRedraw = true;
                                break;
                            case 8:
                                actionId = 39;
                                animState[0] = 0;
                                break;
                            case 9:
                                shooting = true;
                                actionId = 40;
                                break;
                            case 10:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 11:
                                active = true;
                                actionId = 12;
                                startX -= 40;
                                needsRedraw = true;
                                break;
                            case 13:
                                actionId = 39;
                                animState[0] = 0;
                                break;
                            case 14:
                                shooting = true;
                                actionId = 40;
                                break;
                            case 15:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 17:
                                needsRedraw = true;
                                actionId = 40;
                                break;
                            case 18:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 20:
                                needsRedraw = true;
                                actionId = 40;
                                break;
                            case 21:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 23:
                                needsRedraw = true;
                                actionId = 40;
                                break;
                            case 24:
                                needsRedraw = true;
                                actionId = 39;
                                break;
                            case 26:
                                needsRedraw = true;
                                actionId = 40;
                                break;
                            // Actions 27 and 33 chain straight into 32 and 34 with no flag
                            // changes, so the next row plays at once.
                            case 27:
                                actionId = 32;
                                break;
                            case 28:
                                active = true;
                                actionId = 29;
                                startX -= 30;
                                needsRedraw = true;
                                break;
                            // The only transition in this class that clears needsRedraw.
                            case 30:
                                actionId = 39;
                                needsRedraw = false;
                                break;
                            case 31:
                                active = true;
                                actionId = 40;
                                needsRedraw = true;
                                break;
                            case 33:
                                actionId = 34;
                                break;
                            case 34:
                                active = true;
                                actionId = 39;
                                needsRedraw = true;
                                break;
                            case 35:
                                actionId = 39;
                                needsRedraw = true;
                                break;
                            case 37:
                                needsRedraw = true;
                                actionId = 40;
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 1) {
                        switch (action) {
                            case 0:
                                actionId = 36;
                                needsRedraw = true;
                                break;
                            case 1:
                            case 9:
                                needsRedraw = true;
                                actionId = 36;
                                break;
                            case 2:
                            case 10:
                                actionId = 37;
                                needsRedraw = true;
                                break;
                            case 3:
                            case 8:
                                actionId = 36;
                                needsRedraw = true;
                                break;
                            case 4:
                                active = true;
                                actionId = 5;
                                startX -= 40;
                                needsRedraw = true;
                                break;
                            case 7:
                                shooting = true;
                                actionId = 36;
                                animState[0] = 0;
                                break;
                            case 11:
                                actionId = 36;
                                needsRedraw = true;
                                break;
                            case 12:
                                active = true;
                                actionId = 13;
                                startX -= 40;
                                needsRedraw = true;
                                break;
                            case 15:
                                shooting = true;
                                actionId = 36;
                                animState[0] = 0;
                                break;
                            case 16:
                            case 19:
                                actionId = 36;
                                needsRedraw = true;
                                break;
                            case 17:
                            case 24:
                                needsRedraw = true;
                                actionId = 36;
                                break;
                            case 18:
                                actionId = 37;
                                needsRedraw = true;
                                break;
                            case 20:
                                actionId = 36;
                                phase = 2;
                                break;
                            case 21:
                                active = true;
                                needsRedraw = true;
                                actionId = 36;
                                break;
                            case 22:
                                needsRedraw = true;
                                actionId = 36;
                                break;
                            case 23:
                                actionId = 36;
                                needsRedraw = true;
                                break;
                            case 25:
                                actionId = 37;
                                needsRedraw = true;
                                break;
                            case 30:
                                actionId = 36;
                                needsRedraw = true;
                                break;
                            case 31:
                                needsRedraw = true;
                                actionId = 36;
                                break;
                            case 32:
                                actionId = 37;
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 2) {
                        // Mode 2 sends most actions to 15 or 16, while action 1 chains into 2 as
                        // it does in mode 0.
                        switch (action) {
                            case 0:
                                actionId = 15;
                                needsRedraw = true;
                                break;
                            case 1:
                                active = true;
                                actionId = 2;
                                startX -= 40;
                                needsRedraw = true;
                                break;
                            case 3:
                                actionId = 15;
                                animState[0] = 0;
                                break;
                            case 4:
                                actionId = 16;
                                break;
                            case 5:
                                actionId = 15;
                                needsRedraw = true;
                                break;
                            case 7:
                                actionId = 15;
                                needsRedraw = true;
                                break;
                            case 9:
                            case 12:
                                actionId = 16;
                                needsRedraw = true;
                                break;
                            case 10:
                                actionId = 15;
                                needsRedraw = true;
                                break;
                            case 13:
                            case 14:
                                actionId = 15;
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 3) {
                        // Mode 3 matches drawAnimated's mode 3 table, plus 27 into 28 with active
                        // set and 28 into 29.
                        switch (action) {
                            case 0:
                                needsRedraw = true;
                                break;
                            case 1:
                                active = true;
                                actionId = 2;
                                phase = 2;
                                break;
                            case 3:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 4:
                                needsRedraw = true;
                                break;
                            case 5:
                                needsRedraw = true;
                                break;
                            case 6:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 7:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 8:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 9:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 11:
                                needsRedraw = true;
                                break;
                            case 12:
                                active = true;
                                actionId = 13;
                                phase = 2;
                                break;
                            case 14:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 15:
                                needsRedraw = true;
                                break;
                            case 16:
                                active = true;
                                actionId = 17;
                                phase = 2;
                                break;
                            case 18:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 19:
                                needsRedraw = true;
                                break;
                            case 20:
                                active = true;
                                actionId = 21;
                                phase = 2;
                                break;
                            case 22:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 23:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 24:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 25:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            case 27:
                                actionId = 28;
                                active = true;
                                break;
                            case 28:
                                actionId = 29;
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 4) {
                        // Mode 4 never changes actionId here: actions 0 to 4 replay with
                        // needsRedraw, and 0 also sets active.
                        switch (action) {
                            case 0:
                                animState[0] = 0;
                                needsRedraw = true;
                                active = true;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                animState[0] = 0;
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (rank == 33) {
                    // Rank 33: actions 5, 6, 10, 13 and 17 have their own outcomes, here startX
                    // grows by 40 and 10 clears active, and 38 and 39 loop; finishing any other
                    // row ends the unit with actionId 0, phase 2 and dead set.
                    switch (action) {
                        case 5:
                            needsRedraw = true;
                            actionId = 39;
                            break;
                        case 6:
                            needsRedraw = true;
                            active = true;
                            actionId = 7;
                            startX += 40;
                            break;
                        case 10:
                            needsRedraw = true;
                            actionId = 38;
                            active = false;
                            break;
                        case 13:
                            needsRedraw = true;
                            active = true;
                            break;
                        case 17:
                            needsRedraw = true;
                            break;
                        case 38:
                            break;
                        case 39:
                            break;
                        default:
                            actionId = 0;
                            grounded = false;
                            phase = 2;
                            dead = true;
                            break;
                    }
                } else if (rank != 34 && rank != 35) {
                    // Ranks above 4 other than 33, 34 and 35 end the unit when any row finishes,
                    // whatever the action or mode; rank 16 of kind 7 takes phase 6 instead of 2.
                    actionId = 0;
                    grounded = false;
                    if (rank == 16 && kind == 7) {
                        phase = 6;
                    } else {
                        phase = 2;
                    }
                    dead = true;
                } else {
                    // Ranks 34 and 35 follow the rank 33 table, plus action 7, which only raises
                    // needsRedraw and replays.
                    switch (action) {
                        case 5:
                            needsRedraw = true;
                            actionId = 39;
                            break;
                        case 6:
                            needsRedraw = true;
                            active = true;
                            actionId = 7;
                            startX += 40;
                            break;
                        case 7:
                            needsRedraw = true;
                            break;
                        case 10:
                            needsRedraw = true;
                            actionId = 38;
                            active = false;
                            break;
                        case 13:
                            needsRedraw = true;
                            active = true;
                            break;
                        case 17:
                            needsRedraw = true;
                            break;
                        case 38:
                            break;
                        case 39:
                            break;
                        default:
                            actionId = 0;
                            grounded = false;
                            phase = 2;
                            dead = true;
                            break;
                    }
                }
                animState[0] = 0;
            }
            // The tick count comes from the finished row, as in drawAnimated; the calling draw
            // method then shows step 0 of the possibly new actionId.
            animState[1] = animTable[action][(animState[0] << 1) + 1];
        }

        (animState[1])--;
    }

    /**
     * Steps a cellMap row with seq as (index, ticks left). At the row's end it picks the next row
     * by writing count from rank, kind, growth, phase and the hp ratio. Only markers 0 and 1 are
     * recognised here.
     */
    public final void advanceFrame(short[] seq, int idx) {
        // Post-decrement tests the old value, so a step given duration d is held for d+1 calls:
        // d=2 holds through three calls, while the first step after a wrap, decremented once more
        // below, lasts exactly d.
        if (seq[1]-- <= 0) {
            (seq[0])++;
            if (seq[0] < cellMap[idx].length / 2 && cellMap[idx][seq[0] << 1] == 0) {
                this.triggerA = true;
                (seq[0])++;
            }
            if (seq[0] < cellMap[idx].length / 2 && cellMap[idx][seq[0] << 1] == 1) {
                this.hitFlag = true;
                (seq[0])++;
            }
            if (seq[0] >= cellMap[idx].length / 2) {
                // Cases follow idx, the row that just ended; count selects the next cellMap row,
                // the same field clampFrame checks and setSequence writes.
                switch (idx) {
                    case 0:
						if (rank <= 4) {
							// An currentHp of exactly 1 or of 0 and below is checked; values above
							// 1 keep the current sequence.
							if (currentHp == 1) {
								count = 5;
							} else if (currentHp <= 0) {
								count = 7;
								this.invincible = true;
							}
						}
                        break;
                    case 1:
                        // Row 1 drives the phase sequence: phase 0 picks the next row by rank and
                        // kind, 1 moves to 2 with a chance of row 10, 3 moves to 4, and 4 moves to
                        // 5.
                        if (phase == 0) {
                            if (rank <= 4) {
                                // For ranks 4 and below, growth 0 to 2 enters row 8 and phase 1,
                                // and any other growth goes to row 2.
                                if (growth == 0 || growth == 1 || growth == 2) {
                                    count = 8;
                                    phase = 1;
                                } else {
                                    count = 2;
                                }
                            } else if (kind == 2) {
                                // These twelve ranks clear active, raise needsRedraw and enter
                                // phase 1 on row 0; other ranks of kind 2 go to row 2.
                                switch (rank) {
                                    case 8:
                                    case 9:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 19:
                                    case 22:
                                    case 24:
                                    case 26:
                                    case 33:
                                        active = false;
                                        needsRedraw = true;
                                        phase = 1;
                                        count = 0;
                                        break;
                                    default:
                                        count = 2;
                                        break;
                                }
                            } else if (kind == 3) {
                                // Above rank 4, kinds other than 2, 3 and 7 leave count as it was.
                                count = 3;
                            } else if (kind == 7) {
                                count = 7;
                            }
                        } else if (phase == 1) {
                            phase = 2;
							if (growth == 0 || growth == 2) {
                            	// randomInRange(0, 99) is compared with config[66] the way endTurn
                            	// uses config[76]; a draw below it picks row 10, otherwise row 2.
                            	if (ImageDrawer.randomInRange(0, 99) < config[66]) {
                                	count = 10;
								} else {
                                	count = 2;
                            	}
							} else {
								count = 2;
							}
                        } else if (phase == 3) {
                            phase = 4;
                        } else if (phase == 4) {
                            if (kind == 4) {
                                count = 8;
                                phase = 5;
                            } else {
                                phase = 5;
                                // 20 percent of hpFinal is the low threshold. For example, with
                                // hpFinal 1080, an currentHp of 216 or less picks sequence 5.
                                if (currentHp <= hpFinal * 20 / 100) {
                                    count = 5;
                                } else {
                                    count = 0;
                                }
                            }
                        }
                        // slotIds[0] is cleared after every phase branch of row 1, including
                        // phases that chose no new row.
                        slotIds[0] = 0;
                        break;
                    case 2:
                        // Growth 3 chooses between rows 5 and 0 by the 20 percent hp test and sets
                        // dashing; growth values outside 0 to 4 leave count and phase unchanged.
                        if (rank <= 4) {
							if (growth == 0 || growth == 1 || growth == 2) {
								count = 8;
								phase = 2;
							} else if (growth == 4) {
								count = 0;
								needsRedraw = true;
								phase = 1;
							} else if (growth == 3) {
                            	if (currentHp <= hpFinal * 20 / 100) {
                                	count = 5;
                            	} else {
                                	count = 0;
                            	}
                            	dashing = true;
                            	phase = 1;
                        	} 
                        } else {
                            // The same twelve ranks as in row 1 return to row 0 in phase 2, and
                            // the others to row 0 in phase 1 with a redraw.
                            switch (rank) {
                                case 8:
                                case 9:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 19:
                                case 22:
                                case 24:
                                case 26:
                                case 33:
                                    count = 0;
                                    phase = 2;
                                    break;
                                default:
                                    count = 0;
                                    phase = 1;
                                    needsRedraw = true;
                                    break;
                            }
                        }
                        slotIds[0] = 0;
                        break;
                    case 3:
                        // Rank 4 and below and rank 33 clear jumping, the others go to phase 1
                        // with a redraw, and all restart on row 0.
                        if (rank <= 4 || rank == 33) {
                            count = 0;
                            jumping = false;
                        } else {
                            count = 0;
                            phase = 1;
                            needsRedraw = true;
                        }
                        break;
                    case 4:
                        if (rank <= 4 || rank == 33) {
                            // currentHp at 0 or below counts as not low here, so it takes row 0
                            // like a healthy unit; with hpFinal 1080, currentHp 100 gives row 5
                            // and currentHp 0 gives row 0.
                            if (currentHp <= 0 || currentHp > hpFinal * 20 / 100) {
                                count = 0;
                            } else {
                                count = 5;
                            }
                        } else {
                            // The final else cannot be reached, because the two tests before it
                            // cover every value of currentHp.
                            if (currentHp > 0) {
                                count = 0;
                            } else if (currentHp <= 0) {
                                // At zero hp: row 6, invincible, inactive, and reset() drops every
                                // effect and zeroes the modifiers.
                                count = 6;
                                this.invincible = true;
                                active = false;
                                reset();
                            } else {
                                count = 5;
                            }
                        }
                        slotIds[0] = 0;
                        break;
                    case 5:
                        // Ranks above 4 except 33 go to row 6 here exactly as a zero-hp result of
                        // row 4 does; ranks 4 and below and 33 leave count unchanged.
                        if (rank > 4 && rank != 33) {
                            count = 6;
                            this.invincible = true;
                            active = false;
                            reset();
                        }
                        break;
                    case 6:
                        // Above rank 4 (not 33), row 6 only clears active; the others move on to
                        // row 7, turn invincible and reset their effects.
                        if (rank > 4 && rank != 33) {
                            active = false;
                        } else {
                            count = 7;
                            this.invincible = true;
                            reset();
                        }
                        break;
                    case 7:
                        // Ranks 10 and 25 raise triggerA, ranks 16, 17, 34 and 35 return to row 0
                        // in phase 1, and ranks 4 and below and 33 do nothing.
                        if (rank > 4 && rank != 33) {
                            switch (rank) {
                                case 10:
                                case 25:
                                    triggerA = true;
                                    break;
				case 16:
				case 17:
				case 34:
				case 35:
                                    count = 0;
                                    needsRedraw = true;
                                    phase = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 8:
                        // For ranks 4 and below and 33, kinds other than 4 always raise
                        // needsRedraw and move phase 2 on to 3 (4 for growth 2); growth 4 also
                        // picks row 5 or 0 by the 20 percent test, while kind 4 does nothing.
                        if (rank <= 4 || rank == 33) {
                            if (kind != 4) {
                                needsRedraw = true;
                                if (phase == 2) {
                                    phase = 3;
                                    if (growth == 2) {
                                        phase = 4;
                                    }
                                }
                                if (growth == 4) {
                                    if (currentHp <= hpFinal * 20 / 100) {
                                        count = 5;
                                    } else {
                                        count = 0;
                                    }
                                    slotIds[0] = 0;
                                }
                            }
                        } else {
                            // Other ranks: 16, 34 and 35 snap back to home and are dead; 18, 20
                            // and 21 take row 6 and are dead; 27 and 28 go on to row 9; the rest
                            // take row 0 and are dead.
                            switch (rank) {
				case 16:
				case 34:
				case 35:
                                    posX = homeX;
                                    posY = homeY;
                                    dead = true;
                                    break;
                                case 18:
				case 20:
				case 21:
                                    count = 6;
                                    dead = true;
                                    break;
                                case 27:
				case 28:
                                    count = 9;
                                    break;
                                default:
                                    count = 0;
                                    dead = true;
                                    break;
                            }
                        }
                        break;
                    case 9:
                        // Ranks 27 and 28 are marked dead here; the others act only for growth 4,
                        // returning home and entering row 8 in phase 2.
                        if (rank != 27 && rank != 28) {
                            if (growth == 4) {
                                posX = homeX;
                                posY = homeY;
                                count = 8;
                                slotIds[0] = 0;
                                phase = 2;
                            }
                        } else {
                            dead = true;
                        }
                        break;
                    case 10:
                        // Row 10 always continues with row 8 in phase 2 and a cleared frame index.
                        count = 8;
                        phase = 2;
                        slotIds[0] = 0;
                        break;
                    default:
                        break;
                }
                // The tick count comes from idx's row even when count now names another row, and
                // the extra decrement makes this first step last d calls instead of d+1.
                seq[0] = 0;
                seq[1] = cellMap[idx][(seq[0] << 1) + 1];
                seq[1]--;
                return;
            }
            // A normal advance sets the new step's duration with no extra decrement, giving d+1
            // calls.
            seq[1] = cellMap[idx][(seq[0] << 1) + 1];
        }
    }

    /**
     * Only count changes; slotIds is untouched, so the old frame index may exceed the new row
     * until clampFrame or resetFrameIndex runs.
     */
    public final void setSequence(int seq) {
        count = seq;
    }

    /**
     * Only the field changes; animState keeps its index and ticks, which may point past the new
     * row until resetAnimIndex runs, and a stale index past the end makes the next advance treat
     * the new row as finished.
     */
    public final void setActionId(int id) {
        actionId = id;
    }

    public final void resetFrameIndex() {
        slotIds[0] = 0;
    }

    public final void resetAnimIndex() {
        animState[0] = 0;
    }

    /**
     * The y argument is not used; drawY is taken from posY alone.
     */
    public final void syncPosition(int x, int y) {
        drawX = posX + x;
        drawY = posY;
    }

    /**
     * Brings slotIds back inside cellMap[count]: an index past the last step returns to 0, and a
     * tick count above the step's duration minus one drops to 0, so with duration 4 a stored 5
     * becomes 0 while 3 is kept.
     */
    public final void clampFrame() {
        if (slotIds[0] >= cellMap[count].length / 2) {
            slotIds[0] = 0;
        }
        if (slotIds[1] > cellMap[count][(slotIds[0] << 1) + 1] - 1) {
            slotIds[1] = 0;
        }
    }

    /**
     * Puts the start, home, current and drawn coordinates on one point; startX then shifts at
     * sequence transitions, while homeX and homeY stay as the point advanceFrame sends ranks back
     * to.
     */
    public final void setStartPosition(int x, int y) {
        startX = x;
        posX = homeX = drawX = x;
        startY = y;
        posY = homeY = drawY = y;
    }

    /**
     * Creates animState fresh, so earlier progress is lost; animState[0] << 1 is 0 here, so the
     * tick count is always animTable[0][1], whatever actionId is.
     */
    public final void initAnim(boolean mirrored) {
        animState = new short[3];
        animState[0] = 0;
        animState[1] = animTable[animState[0] << 1][1];
        // The flag is 1 only when rank is 33 and mirrored is true; every other rank ignores
        // mirrored.
        if (rank != 33 || !mirrored) {
            animState[2] = 0;
        } else {
            animState[2] = 1;
        }
    }

    /**
     * Sets up slotIds against cellMap row 0 in the same way, with the same rank 33 rule for the
     * flag.
     */
    public final void initFrames(boolean mirrored) {
        slotIds = new short[3];
        slotIds[0] = 0;
        slotIds[1] = cellMap[slotIds[0] << 1][1];
        if (rank != 33 || !mirrored) {
            slotIds[2] = 0;
        } else {
            slotIds[2] = 1;
        }
    }

    /**
     * Adds one step of tier plus thrust minus brake, plus slotB[0], to actionGauge, stopping at
     * 198 the first time the gauge would pass it while gaugeState is 0.
     */
    public final void fillGauge() {
        // The byte cast wraps large sums: 130 becomes -126, which the clamp below then raises to
        // 1.
        slotA[0] = (byte)(tier + thrust - brake);

        // Step is at least 1
        if (slotA[0] <= 0) {
            slotA[0] = 1;
        }
        // Steps one unit at a time so it can stop just below the point where actionGauge passes
        // 198. With gaugeState 0, actionGauge ends up at the last value at or below 198.
        targetGauge = actionGauge;
        // slotB[0] is added unclamped, so a negative value can make the total step negative, and
        // the loop then walks the gauge down instead.
        targetGauge += slotA[0] + slotB[0];
        // With actionGauge 190 and a total step of 10, the target is 200: the loop reaches 198,
        // restores 198 on 199, sets turnReady and gaugeState -1, and actionGauge ends at 198. With
        // gaugeState already -1, the same call ends at 200.
        while (actionGauge != targetGauge) {
            short oldGauge = actionGauge;
            if (actionGauge < targetGauge) {
                actionGauge++;
            } else if (actionGauge > targetGauge) {
                actionGauge--;
            }
            // Crossing 198 only readies the turn when gaugeState is 0; once it is -1, later calls
            // pass the limit without this check.
            if (actionGauge > 198 && gaugeState == 0) {
                targetGauge = actionGauge = oldGauge;
                turnReady = true;
                gaugeState = -1;
                break;
            }
        }
        // The stop above also moves the target back, so actionGauge stays at 198.
        actionGauge = targetGauge;
        targetGauge = actionGauge;
    }

    /**
     * Every path sets phase 0 and active true; the paths differ only in whether the gauge and the
     * turn flags are rearmed.
     */
    public final void endTurn() {
        // Only ranks below 5 with a non-zero config[76] can keep their turn ready, with a chance of
        // config[76] percent. In that case actionGauge is kept as it was, while every other path
        // sets it back to 4.
        if (rank < 5 && config[76] != 0) {
            if (ImageDrawer.randomInRange(0, 99) < config[76]) {
                turnReady = true;
                gaugeState = -1;
                phase = 0;
                active = true;
            } else {
                actionGauge = 4;
                turnReady = false;
                gaugeState = 0;
                phase = 0;
                active = true;
            }
        } else {
            actionGauge = 4;
            turnReady = false;
            gaugeState = 0;
            phase = 0;
            active = true;
        }
    }

}
