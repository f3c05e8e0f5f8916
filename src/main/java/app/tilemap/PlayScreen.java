/*
 * Runs the player sprite of a tile-map level and draws its HUD, reading and writing shared state
 * in the static fields of GameCanvas (map, effects, objects, bullets, npcs) and Game (musicTrack,
 * score). Each game tick, update calls updateGame on frame 0. updateGame scrolls the camera, keeps
 * the sprite inside the view, turns the latched command into sprite actions through updateCommand,
 * and resolves tile collisions in chaseTarget. paint then draws the score, counters, stamina and
 * power bars and the hazard countdown. It also draws the letterbox bars and the tiled fade, whose
 * end restarts the track, moves to the next track or returns to the menu. While ending is set,
 * updateGame only runs alignToTarget, which pans the camera to a spot chosen by track and
 * endReason and then either pans back or runs a timed sequence driven by phaseTimer.
 */
package app.tilemap;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScreen
extends Sprite {
    /**
     * Damage pool: drainStamina subtracts from it and calls loseLife once it reaches 0 or below.
     * paint clamps it to 100 and draws it as a bar of stamina/10*4 pixels, so a full pool is 40 px
     * wide.
     */
    public short stamina = 100;
    /**
     * Drawn as one digit by paint. 100 is a sentinel set by loseLife and the hazard countdown when
     * a life is lost at 0; once the closing fade is full, paintTransition checks for it to leave
     * for the menu instead of restarting.
     */
    public byte lives;
    /**
     * Action energy: short actions cost 3 and charged actions cost 10. updateGame adds 2 every 26
     * ticks, and paint clamps it to maxPower*10.
     */
    public short power;
    /**
     * Capped at 5 by paint, so power never shows more than 50 (five 10-point blocks).
     */
    public byte maxPower;
    /**
     * Latched input code written by setCommand and consumed by updateCommand. Codes 3, 4, 5 and 12
     * survive the end of a tick and every other code is cleared. While 5 is latched, only 16 can
     * replace it.
     */
    public byte command;
    public byte pendingPhase;
    /**
     * Hold counter for a charge. It only grows while power is at least 10, and any value above 15
     * makes the release resolve as a charged action costing 10.
     */
    public int waitTicks;
    /**
     * -1 means none. chaseTarget sets it back to -1 every call. updateGame and chaseTarget skip
     * camera nudges and the unsupported-fall check while it holds an index.
     */
    public int targetIndex;
    /**
     * Index into GameCanvas.objects, -1 for none. updateGame resets it after each tick, so only a
     * value set since the previous tick is seen by updateCommand.
     */
    public int otherIndex;
    /**
     * Index into GameCanvas.effects, -1 for none. It is cleared at the end of each updateGame
     * tick, like otherIndex.
     */
    public int cellIndex;
    /**
     * Items held: it rises when a zid-91 effect is picked up on track 3 and falls when one is
     * placed on a zid-9 effect. paint shows it as a single digit.
     */
    public byte carriedCount;
    /**
     * Consumed one at a time when the sprite interacts with an object of id 101 and zid 5.
     */
    public byte spareCount;
    public byte coins;
    public byte blinkTimer;
    /**
     * Progress step within the current track. Many branches in updateCommand, updateGame and
     * alignToTarget depend on the pair (Game.musicTrack, stage).
     */
    public byte stage;
    /**
     * Counts ticks toward the next +2 power refill and wraps to 0 after passing 25.
     */
    public short idleTicks;
    /**
     * Hazard countdown for tracks 2 and 4, decremented once per painted frame of hazard contact.
     * It is shown as timer/15, so 2700 reads 180 and 1800 reads 120.
     */
    public short timer;
    public Image pauseImage;
    public Image pauseSelectedImage;
    public Image barImage;
    public Image thisImage;
    public Image arrowImage;
    public Image headImage;
    public Image lifeImage;
    public Image cardImage;
    public Image numberImage;
    /**
     * Ranges 0 to 15. It rises during hazard contact and falls without it, and it pushes the
     * countdown digits down by that many pixels.
     */
    public byte alarmLevel;
    /**
     * Set by isPassable whenever a probed point is on collision value 2. updateGame clears it
     * after updateCommand, so what paint reads comes from the probes made by chaseTarget and by
     * paint itself.
     */
    public boolean hazardHit;
    public boolean finished;
    public boolean ending;
    /**
     * Chooses the camera target table in alignToTarget. It is fixed by the first startEnding call
     * until the ending finishes.
     */
    public byte endReason;
    /**
     * savedX and savedY hold the camera offset from before an ending pan. A value of (0,0) in both
     * counts as not yet captured.
     */
    public int savedX;
    public int savedY;
    public int targetX;
    public int targetY;
    /**
     * Pan phase of alignToTarget. At 0 the camera moves toward the target. Values from 1 to 30 are
     * a hold, and once the count passes 30 it is pinned at 30 while the camera pans back.
     */
    public int lockCount;
    /**
     * Height in pixels of the black bars drawn at the top and bottom of the view by paintBorders.
     */
    public int shakeLevel;
    /**
     * A nonzero value suspends regen, scrolling and input in updateGame and makes alignToTarget
     * run its timed sequence instead of panning back.
     */
    public int phaseTimer;
    public Random random;
    /**
     * Height of each fade tile, from 0 (open) to 26 (fully covered). paintTransition changes it by
     * one per frame.
     */
    private int fadeHeight;
    /**
     * Set when a life is lost, and it blocks further losses until the closing fade has run reset
     * and paint clears it. Its value also decides whether reset re-covers the screen.
     */
    public boolean revived;
    /**
     * Posture code from 0 to 3 that, together with command, picks the action number in
     * updateCommand. Landing in chaseTarget returns it to 0.
     */
    public byte subState;

    /**
     * Sets starting values, loads the HUD images and finally calls reset(true), which scrolls
     * GameCanvas.map. The map therefore has to exist before this sprite is built.
     */
    public PlayScreen(boolean animated) {
        super(animated);
        this.lives = 3;
        this.power = 30;
        this.maxPower = 3;
        this.command = 0;
        this.pendingPhase = 0;
        this.waitTicks = 0;
        this.targetIndex = -1;
        this.otherIndex = -1;
        this.cellIndex = -1;
        this.carriedCount = 0;
        this.spareCount = 0;
        this.blinkTimer = 0;
        this.stage = 0;
        this.idleTicks = 0;
        this.fadeHeight = 0;
        this.revived = false;
        this.timer = 2700;
        this.alarmLevel = 0;
        this.hazardHit = false;
        this.finished = false;
        this.ending = false;
        this.endReason = 0;
        this.savedX = 0;
        this.savedY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.lockCount = 0;
        this.shakeLevel = 0;
        this.phaseTimer = 0;
        this.subState = 0;
        this.setCapacity(5);
        // Creates the entry at index 0 that every later call with index 0 on this sprite refers
        // to.
        this.spawn(50, 100, (short)0, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
        // Each loadImage call must sit between the openPack and closePack of the pack that holds
        // the file, so the two groups are loaded in separate passes.
        Assets.openPack("puse.MID");
        this.pauseImage = Assets.loadImage("puse.png");
        this.pauseSelectedImage = Assets.loadImage("puseP.png");
        this.arrowImage = Assets.loadImage("jiantou.png");
        this.headImage = Assets.loadImage("head.png");
        this.lifeImage = Assets.loadImage("life.png");
        this.cardImage = Assets.loadImage("ka.png");
        Assets.closePack();
        Assets.openPack("menu.MID");
        this.barImage = Assets.loadImage("tiao.png");
        this.thisImage = Assets.loadImage("this.png");
        this.numberImage = Assets.loadImage("number.png");
        Assets.closePack();
        // Places the camera and sprite for the current Game.musicTrack and sets fadeHeight to 26
        // so that the first frames uncover the screen.
        this.reset(true);
    }

    /**
     * Restores per-attempt state and places the camera and sprite for Game.musicTrack. full
     * also refills stamina, power and maxPower.
     */
    public void reset(boolean full) {
        // Action 0 facing right with subState 0 is the resting posture every attempt starts from.
        this.setAction(0, 0, 0);
        this.setFacingLeft(0, false);
        this.subState = 0;
        if (full) {
            this.stamina = 100;
            this.power = 30;
            this.maxPower = 3;
        }
        this.command = 0;
        this.pendingPhase = 0;
        this.waitTicks = 0;
        this.targetIndex = -1;
        this.otherIndex = -1;
        this.cellIndex = -1;
        this.carriedCount = 0;
        this.spareCount = 0;
        this.blinkTimer = 0;
        this.stage = 0;
        this.idleTicks = 0;
        this.finished = false;
        this.endReason = 0;
        this.savedX = 0;
        this.savedY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.lockCount = 0;
        this.shakeLevel = 0;
        this.phaseTimer = 0;
        this.ending = false;
        // After a lost life, the closing fade has already filled fadeHeight to 26 and
        // paintTransition calls this with revived still set. Skipping the assignment leaves the
        // height as it is, and the opening fade starts once paint clears revived.
        if (!this.revived) {
            this.fadeHeight = 26;
        }
        // Level counters kept on GameCanvas start again from zero on every attempt.
        GameCanvas.levelTimer = 0;
        GameCanvas.levelProgress = 0;
        GameCanvas.levelEvents = 0;
        // Each track has its own start camera offset and sprite position. Tracks 2 and 4 also
        // restore their hazard countdown, and any track number outside 1 to 5 leaves the camera
        // and sprite where they are.
        switch (Game.musicTrack) {
            case 1: {
                GameCanvas.map.scrollTo(16, 260);
                this.setPosition(0, 65, 396);
                break;
            }
            case 2: {
                this.timer = 2700;
                GameCanvas.map.scrollTo(0, 110);
                this.setPosition(0, 24, 220);
                break;
            }
            case 3: {
                GameCanvas.map.scrollTo(0, 180);
                this.setPosition(0, 39, 348);
                break;
            }
            case 4: {
                this.timer = 1800;
                GameCanvas.map.scrollTo(0, 20);
                this.setPosition(0, 32, 204);
                break;
            }
            case 5: {
                GameCanvas.map.scrollTo(2, 20);
                this.setPosition(0, 32, 204);
            }
        }
    }

    /**
     * Stores a new input code unless the sprite is in an ending, in the locked state of track 2
     * stage 4, or holding command 5.
     */
    public void setCommand(int newCommand) {
        // During an ending or after finishing, input is dropped, any hold counter is cleared and
        // the sprite is returned to action 0 (or left in 3) facing right.
        if (this.finished || this.ending) {
            this.command = 0;
            this.waitTicks = 0;
            if (this.getAct(0) != 3 && this.getAct(0) != 0) {
                this.setAction(0, 0, 0);
            }
            if (this.isFacingLeft(0)) {
                this.setFacingLeft(0, false);
            }
            return;
        }
        // On track 2 at stage 4 all input is ignored, and a sprite in action 9 or 0 is switched to
        // action 3.
        if (Game.musicTrack == 2 && this.stage == 4) {
            if ((this.getAct(0) == 9 || this.getAct(0) == 0) && this.getAct(0) != 3) {
                this.setAction(0, 3, 0);
            }
            return;
        }
        // Command 5 stays latched until 16 arrives. For example, with 5 latched a new 3 is
        // ignored, while a 16 replaces it.
        if (this.command != 5 || this.command == 5 && newCommand == 16) {
            this.command = (byte)newCommand;
        }
    }

    /**
     * Turns the latched command into sprite actions for one tick and spends power. Most branches
     * act only when isGrounded(0) returns false. Commands 5 and 12 first try an interaction with
     * the indexed effect or object and, if none applies, build up a charge in waitTicks. Command
     * 16 releases that charge, and any other command arriving during a charge resolves it in the
     * tail block.
     */
    public void updateCommand() {
        // Command 10 stops the music and switches GameCanvas to state 5. The rest of the method
        // still runs with command 0.
        if (this.command == 10) {
            Game.stopMusic();
            GameCanvas.gameState = 5;
            this.command = 0;
        }
        // Command 2 moves posture 0 to posture 1 with action 17.
        if (this.command == 2) {
            if (!this.isGrounded(0) && this.subState == 0) {
                this.subState = 1;
                this.setAction(0, 17, 0);
            }
        } else if (this.command == 1) {
            switch (this.subState) {
                case 0: {
                    if (this.isGrounded(0)) break;
                    this.subState = 3;
                    if (this.getAct(0) == 4) break;
                    this.setAction(0, 4, 0);
                    break;
                }
                case 1: {
                    if (this.isGrounded(0)) break;
                    this.subState = 0;
                    this.setAction(0, 0, 0);
                }
            }
        } else if (this.command == 3) {
            if (!this.isGrounded(0)) {
                if (this.getAct(0) != 9 && this.subState == 0) {
                    this.setAction(0, 9, 0);
                }
                this.setFacingLeft(0, true);
            } else if (this.getAct(0) == 4) {
                this.setFacingLeft(0, true);
            }
        } else if (this.command == 4) {
            if (!this.isGrounded(0)) {
                if (this.getAct(0) != 9 && this.subState == 0) {
                    this.setAction(0, 9, 0);
                }
                this.setFacingLeft(0, false);
            } else if (this.getAct(0) == 4) {
                this.setFacingLeft(0, false);
            }
        } else if (this.command == 6) {
            if (!this.isGrounded(0)) {
                if (this.subState == 0) {
                    this.setAction(0, 1, 0);
                    this.subState = 2;
                } else if (this.subState == 2) {
                    this.setAction(0, 2, 0);
                    this.subState = 0;
                }
            }
        } else if (this.command != 5 && this.command != 12) {
            if (this.command == 8) {
                if (!this.isGrounded(0) && this.getAct(0) != 0 && this.subState == 0) {
                    this.setAction(0, 0, 0);
                }
            } else if (this.command == 9) {
                if (!this.isGrounded(0) && this.getAct(0) != 0 && this.subState == 0) {
                    this.setAction(0, 0, 0);
                }
            } else if (this.command != 11 && this.command != 7 && this.command != 13 && this.command != 14 && this.command == 16) {
                if (!this.isGrounded(0)) {
                    // A hold longer than 15 ticks gives the charged action and costs 10. For
                    // example, with power 12, waitTicks 20 and posture 0, action 6 or 7 plays and
                    // power drops to 2.
                    if (this.waitTicks > 15) {
                        if (this.subState == 0) {
                            // Action 7 is chosen when hasWallAhead reports a blocked or off-screen
                            // probe on the side given by isFacingLeft(0), and action 6 otherwise.
                            if (this.hasWallAhead(this.isFacingLeft(0))) {
                                this.setAction(0, 7, 0);
                            } else {
                                this.setAction(0, 6, 0);
                            }
                        }
                        if (this.subState == 1) {
                            this.setAction(0, 8, 0);
                            this.subState = 3;
                        }
                        if (this.subState == 2) {
                            this.setAction(0, 11, 0);
                            this.subState = 0;
                        }
                        this.power = (short)(this.power - 10);
                    } else {
                        if (this.subState == 0) {
                            if (this.power >= 3) {
                                this.setAction(0, 5, 0);
                                this.power = (short)(this.power - 3);
                            } else {
                                this.setAction(0, 0, 0);
                            }
                        }
                        if (this.subState == 1) {
                            this.setAction(0, 17, 0);
                        }
                        if (this.subState == 2) {
                            if (this.power >= 3) {
                                this.setAction(0, 10, 0);
                                this.power = (short)(this.power - 3);
                            } else {
                                this.setAction(0, 19, 0);
                            }
                        }
                    }
                    this.command = 0;
                }
                // The release always clears the hold and the command, and the early return skips
                // the generic tail so the charge is not resolved twice.
                this.waitTicks = 0;
                this.command = 0;
                return;
            }
        } else {
            // Interactions start only from posture 0 when isGrounded(0) is false, and not while
            // action 13 or 18 (a charge in progress) is playing.
            if (this.subState == 0 && !this.isGrounded(0) && this.getAct(0) != 13 && this.getAct(0) != 18) {
                // These track, stage and variant pairs decide whether the effect at cellIndex
                // accepts the carry, place or trigger interactions below. Tracks 3, 4 and 5 accept
                // any stage.
                if (this.cellIndex != -1 && (Game.musicTrack == 1 && this.stage == 1 && GameCanvas.effects.getVariant(this.cellIndex) == 0
                        || Game.musicTrack == 1 && this.stage == 2 && GameCanvas.effects.getVariant(this.cellIndex) != 0
                        || Game.musicTrack == 2 && this.stage == 1 || Game.musicTrack == 3
                        || Game.musicTrack == 4 || Game.musicTrack == 5)) {
                    // A zid-9 effect is a drop spot: it either takes a carried item or, when
                    // nothing qualifies, starts an ending.
                    if (GameCanvas.effects.getZid(this.cellIndex) == 9) {
                        // Because && binds tighter than ||, track 2 qualifies even with nothing
                        // carried. The other tracks need carriedCount above zero, and track 3 also
                        // needs variant 1 with stage below 2, or variant 2 with stage above 0.
                        if (this.carriedCount != 0 && Game.musicTrack == 1 || Game.musicTrack == 2
                                || this.carriedCount != 0 && Game.musicTrack == 3 && GameCanvas.effects.getVariant(this.cellIndex) == 1 && this.stage < 2
                                || this.carriedCount != 0 && Game.musicTrack == 3 && GameCanvas.effects.getVariant(this.cellIndex) == 2 && this.stage > 0
                                || this.carriedCount != 0 && Game.musicTrack == 4
                                || this.carriedCount != 0 && Game.musicTrack == 5) {
                            // Swaps the spot for a zid-91 effect at the same place with the same
                            // variant and kind, marks its partner object with 1, removes the old
                            // effect and uses up one carried item.
                            GameCanvas.effects.spawn(GameCanvas.effects.getX(this.cellIndex), GameCanvas.effects.getY(this.cellIndex), (short)601, (byte)91, (byte)0, false, (byte)0, (byte)0, GameCanvas.effects.getVariant(this.cellIndex), GameCanvas.effects.getKind(this.cellIndex));
                            GameCanvas.objects.setPartner(GameCanvas.effects.getPartner(this.cellIndex), (short)1);
                            GameCanvas.effects.setDead(this.cellIndex, true);
                            --this.carriedCount;
                            this.setAction(0, 26, 0);
                            this.command = 0;
                            return;
                        }
                        // With nothing to place, the interaction triggers an ending. Track 2 never
                        // gets here, because it always takes the branch above.
                        this.setAction(0, 26, 0);
                        switch (Game.musicTrack) {
                            case 1: {
                                // On track 1, type 604 is spawned 30 px above the spot, and
                                // variant 0 ends with reason 2 while any other variant ends with
                                // reason 4.
                                GameCanvas.bullets.spawn(GameCanvas.effects.getX(this.cellIndex), GameCanvas.effects.getY(this.cellIndex) - 30, (short)604, (byte)3, (byte)0, false, (byte)0, (byte)0, (byte)1, (byte)0);
                                if (GameCanvas.effects.getVariant(this.cellIndex) == 0) {
                                    this.startEnding((byte)2);
                                }
                                if (GameCanvas.effects.getVariant(this.cellIndex) != 0) {
                                    this.startEnding((byte)4);
                                }
                                break;
                            }
                            case 3: {
                                // On track 3, variant 1 ends with reason 1 only when nothing is
                                // carried at stage 0, and variant 2 ends with reason 0 at stage 0
                                // and reason 2 after that.
                                if (this.carriedCount == 0 && this.stage == 0 && GameCanvas.effects.getVariant(this.cellIndex) == 1) {
                                    this.startEnding((byte)1);
                                }
                                if (GameCanvas.effects.getVariant(this.cellIndex) == 2) {
                                    if (this.stage == 0) {
                                        this.startEnding((byte)0);
                                        break;
                                    }
                                    this.startEnding((byte)2);
                                }
                                break;
                            }
                            case 4: {
                                // Tracks 4 and 5 map the variant straight to the reason: for
                                // example, variant 2 gives reason 1.
                                this.startEnding((byte)(GameCanvas.effects.getVariant(this.cellIndex) - 1));
                                break;
                            }
                            case 5: {
                                this.startEnding((byte)(GameCanvas.effects.getVariant(this.cellIndex) - 1));
                            }
                        }
                        this.command = 0;
                        return;
                    }
                    // Track 3 pickup: a variant-1 zid-91 effect turns back into a zid-9 spot and
                    // carriedCount rises by one. The partner object's mark is only cleared to 0
                    // while stage is below 2.
                    if (Game.musicTrack == 3 && GameCanvas.effects.getVariant(this.cellIndex) == 1 && GameCanvas.effects.getZid(this.cellIndex) == 91) {
                        GameCanvas.effects.spawn(GameCanvas.effects.getX(this.cellIndex), GameCanvas.effects.getY(this.cellIndex), (short)601, (byte)9, (byte)0, false, (byte)0, (byte)0, GameCanvas.effects.getVariant(this.cellIndex), GameCanvas.effects.getKind(this.cellIndex));
                        if (this.stage < 2) {
                            GameCanvas.objects.setPartner(GameCanvas.effects.getPartner(this.cellIndex), (short)0);
                        }
                        GameCanvas.effects.setDead(this.cellIndex, true);
                        ++this.carriedCount;
                        this.setAction(0, 26, 0);
                        this.command = 0;
                        return;
                    }
                }
                // A second set of trigger spots, checked for different stages than the first. Each
                // spawns type 604 with subtype 2 above the spot and starts an ending.
                if (this.cellIndex != -1 && (Game.musicTrack == 1 && this.stage == 0 && GameCanvas.effects.getVariant(this.cellIndex) == 0
                        || Game.musicTrack == 1 && this.stage == 1 && GameCanvas.effects.getVariant(this.cellIndex) != 0
                        || Game.musicTrack == 2 && this.stage == 0 && GameCanvas.effects.getVariant(this.cellIndex) != 0)) {
                    this.setAction(0, 26, 0);
                    GameCanvas.bullets.spawn(GameCanvas.effects.getX(this.cellIndex), GameCanvas.effects.getY(this.cellIndex) - 30, (short)604, (byte)2, (byte)0, false, (byte)0, (byte)0, (byte)1, (byte)0);
                    switch (Game.musicTrack) {
                        case 1: {
                            // Track 1 ends with reason 1 for variant 0 and reason 3 otherwise, and
                            // track 2 always ends with reason 0.
                            if (GameCanvas.effects.getVariant(this.cellIndex) == 0) {
                                this.startEnding((byte)1);
                            }
                            if (GameCanvas.effects.getVariant(this.cellIndex) != 0) {
                                this.startEnding((byte)3);
                            }
                            break;
                        }
                        case 2: {
                            this.startEnding((byte)0);
                        }
                    }
                    this.command = 0;
                    return;
                }
                // An unused id-101, zid-5 object (partner 0) can be activated with a spare. Doing
                // so marks the linked effect and the object with 1 and moves stage to 1.
                if (this.otherIndex != -1 && GameCanvas.objects.getId(this.otherIndex) == 101 && GameCanvas.objects.getZid(this.otherIndex) == 5 && GameCanvas.objects.getPartner(this.otherIndex) == 0) {
                    if (this.spareCount != 0) {
                        GameCanvas.effects.setPartner(GameCanvas.objects.getPartner(this.otherIndex), (short)1);
                        --this.spareCount;
                        this.command = 0;
                        this.stage = 1;
                        GameCanvas.objects.setPartner(this.otherIndex, (short)1);
                        this.setAction(0, 26, 0);
                        return;
                    }
                    // Without a spare, stage 0 triggers ending 0 and any later stage simply drops
                    // the command.
                    if (this.stage != 0) {
                        this.command = 0;
                        return;
                    }
                    this.startEnding((byte)0);
                    this.command = 0;
                    return;
                }
            }
            // Charge build-up for commands 5 and 12, skipped in posture 3 and cancelled outright
            // when power is below 3.
            if (!this.isGrounded(0) && this.subState != 3) {
                if (this.power < 3) {
                    this.command = 0;
                    return;
                }
                if (this.subState == 0) {
                    // On the first held tick, power of 10 or more starts charge action 13. With 3
                    // to 9 power the quick action 5 fires at once, costs 3 and drops the command,
                    // so no charge builds.
                    if (this.waitTicks == 0) {
                        if (this.power >= 10 && this.getAct(0) != 13) {
                            this.setAction(0, 13, 0);
                        } else if (this.power >= 3 && this.power < 10 && this.getAct(0) != 5) {
                            this.setAction(0, 5, 0);
                            this.command = 0;
                            this.power = (short)(this.power - 3);
                        }
                    }
                    // Past 15 ticks the sprite shows the fully charged hold, action 18.
                    if (this.waitTicks > 15 && this.getAct(0) != 18) {
                        this.setAction(0, 18, 0);
                    }
                } else if (this.subState == 1) {
                    if (this.getAct(0) != 25 && this.power >= 10) {
                        this.setAction(0, 25, 0);
                    }
                } else if (this.subState == 2) {
                    // Posture 2 mirrors posture 0 with actions 15, 10 and 16.
                    if (this.waitTicks == 0) {
                        if (this.power >= 10 && this.getAct(0) != 15) {
                            this.setAction(0, 15, 0);
                        } else if (this.power >= 3 && this.getAct(0) != 10) {
                            this.setAction(0, 10, 0);
                            this.power = (short)(this.power - 3);
                            this.command = 0;
                        }
                    }
                    if (this.waitTicks > 15 && this.getAct(0) != 16) {
                        this.setAction(0, 16, 0);
                    }
                }
                // The hold counter only grows with enough power for a charged release. With 9
                // power, for example, waitTicks stays 0 and the release can never be charged.
                if (this.power >= 10) {
                    ++this.waitTicks;
                }
            }
        }
        // A running charge interrupted by a different command (not 0, 5, 12 or 16) resolves here
        // exactly as a release would, then the counter resets.
        if (this.waitTicks != 0 && this.command != 5 && this.command != 12 && this.command != 0 && this.command != 16) {
            if (this.waitTicks > 15) {
                if (this.subState == 0) {
                    if (this.hasWallAhead(this.isFacingLeft(0))) {
                        this.setAction(0, 7, 0);
                    } else {
                        this.setAction(0, 6, 0);
                    }
                }
                if (this.subState == 1) {
                    this.setAction(0, 8, 0);
                    this.subState = 3;
                }
                if (this.subState == 2) {
                    this.setAction(0, 11, 0);
                    this.subState = 0;
                }
                this.power = (short)(this.power - 10);
            } else {
                if (this.subState == 0) {
                    if (this.power >= 3) {
                        this.setAction(0, 5, 0);
                        this.power = (short)(this.power - 3);
                    } else {
                        this.setAction(0, 0, 0);
                    }
                }
                if (this.subState == 1) {
                    this.setAction(0, 17, 0);
                }
                if (this.subState == 2) {
                    if (this.power >= 3) {
                        this.setAction(0, 10, 0);
                        this.power = (short)(this.power - 3);
                    } else {
                        this.setAction(0, 19, 0);
                    }
                }
            }
            this.waitTicks = 0;
        }
        // Movement commands 3 and 4 and held commands 5 and 12 persist to the next tick, and every
        // other code is single-shot.
        if (this.command != 3 && this.command != 4 && this.command != 5 && this.command != 12) {
            this.command = 0;
        }
    }

    /**
     * Game logic for one tick, called from update on frame 0. The order matters: scroll decisions
     * use the direction before collisions, clamping happens before updateCommand, and hazardHit is
     * cleared before chaseTarget probes again.
     */
    public void updateGame() {
        // During an ending only the camera script runs. No input, regen or collision is processed.
        if (this.ending) {
            this.alignToTarget();
            return;
        }
        if (this.finished) {
            return;
        }
        // Track 2, stage 1: once the camera offset is past (2115, 255) and the sprite is idle or
        // in action 9, ending 1 starts with phaseTimer nonzero, so alignToTarget runs the timed
        // sequence.
        if (Game.musicTrack == 2 && this.stage == 1 && GameCanvas.map.getOffsetX() > 2115 && GameCanvas.map.getOffsetY() > 255 && (this.getAct(0) == 9 || this.getAct(0) == 0) && !this.ending) {
            this.setAction(0, 0, 0);
            ++this.phaseTimer;
            this.startEnding((byte)1);
        }
        // Track 5, stage 0: past x 2872 every live npc with id below 4 still left of 2872 is
        // removed before ending 1 starts.
        if (Game.musicTrack == 5 && this.stage == 0 && this.getX(0) > 2872 && (this.getAct(0) == 9 || this.getAct(0) == 0)) {
            ++this.phaseTimer;
            for (int i = 0; i < GameCanvas.npcs.size(); ++i) {
                if (GameCanvas.npcs.getId(i) >= 4 || GameCanvas.npcs.getX(i) >= 2872 || GameCanvas.npcs.isDead(i)) continue;
                GameCanvas.npcs.setDead(i, true);
            }
            this.setAction(0, 0, 0);
            this.startEnding((byte)1);
        }
        // Track 3 ends with reason 3 once the sprite is past x 2257 and at or above y 156.
        if (Game.musicTrack == 3 && this.getX(0) > 2257 && this.getY(0) <= 156) {
            this.phaseTimer = 1;
            this.startEnding((byte)3);
        }
        // While a timed sequence is pending, the rest of the tick is skipped.
        if (this.phaseTimer != 0) {
            return;
        }
        ++this.idleTicks;
        // Regen: with idleTicks counting 1 to 26, power gains 2 on the 26th tick. For example, 30
        // becomes 32 after 26 ticks.
        if (this.idleTicks > 25) {
            this.power = (short)(this.power + 2);
            this.idleTicks = 0;
        }
        // A nonzero blinkTimer follows a hit: it runs 1 to 20 and then drops back to 0, flipping
        // the sprite every tick in between. drainStamina ignores further hits until it is 0 again.
        if (this.blinkTimer != 0) {
            ++this.blinkTimer;
        }
        if (this.blinkTimer > 20) {
            this.blinkTimer = 0;
        }
        // A blinkTimer of 0 is even, so the resting state is setFlipped(0, true).
        if (this.blinkTimer % 2 != 0) {
            this.setFlipped(0, false);
        } else {
            this.setFlipped(0, true);
        }
        // On track 4, while action 10 plays against the targeted id-401, zid-4 object, x is
        // shifted back by getDirX(0).
        if (Game.musicTrack == 4 && this.targetIndex != -1 && GameCanvas.objects.getId(this.targetIndex) == 401 && GameCanvas.objects.getZid(this.targetIndex) == 4 && this.getAct(0) == 10) {
            this.setPosition(0, this.getX(0) - this.getDirX(0), this.getY(0));
        }
        // horizontal scrolling follows the player inside a screen band
        if (this.getDirX(0) < 0 && GameCanvas.map.relativeX(this.getX(0)) < 120) {
            GameCanvas.map.setScrollDX(this.getDirX(0));
        } else if (this.getDirX(0) > 0 && GameCanvas.map.relativeX(this.getX(0)) > 50) {
            GameCanvas.map.setScrollDX(this.getDirX(0));
        } else {
            GameCanvas.map.setScrollDX(0);
            // When the sprite is not moving horizontally, the camera keeps drifting 4 px per tick
            // toward the side it faces while the same thresholds hold.
            if (this.getDirX(0) == 0) {
                if (this.isFacingLeft(0) && GameCanvas.map.relativeX(this.getX(0)) < 120) {
                    GameCanvas.map.setScrollDX(-4);
                } else if (!this.isFacingLeft(0) && GameCanvas.map.relativeX(this.getX(0)) > 50) {
                    GameCanvas.map.setScrollDX(4);
                }
            }
        }
        // vertical scrolling
        if (this.getDirY(0) < 0 && GameCanvas.map.relativeY(this.getY(0)) < 90 || this.getDirY(0) > 0 && GameCanvas.map.relativeY(this.getY(0)) > 120) {
            GameCanvas.map.setScrollDY(this.getDirY(0));
            if (this.getDirY(0) == 0) {
                if (GameCanvas.map.relativeY(this.getY(0)) > 120) {
                    if (this.targetIndex == -1) {
                        GameCanvas.map.setScrollDY(4);
                    }
                } else if (GameCanvas.map.relativeY(this.getY(0)) < 90 && this.targetIndex == -1) {
                    GameCanvas.map.setScrollDY(-4);
                }
            }
        } else {
            GameCanvas.map.setScrollDY(0);
        }
        // Keeps the next horizontal position inside the 176-px view. For example, if relativeX(x +
        // velX) is -3 the sprite is moved 3 px right, and a right edge 5 px past 176 moves it 5 px
        // left.
        if (GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0)) < 0) {
            this.setPosition(0, this.getX(0) + Math.abs(GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0))), this.getY(0));
        }
        if (GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0)) > 176) {
            this.setPosition(0, this.getX(0) - (GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0)) - 176), this.getY(0));
        }
        // A box top above the view is pushed back down to the view's top edge.
        if (GameCanvas.map.relativeY(this.getY(0) + this.getBoundY(0)) < 0) {
            this.setPosition(0, this.getX(0), this.getY(0) + Math.abs(GameCanvas.map.relativeY(this.getY(0) + this.getBoundY(0))));
        }
        // A box bottom reaching 220 px or more below the top of the view costs a life, and the
        // rest of the tick is skipped.
        if (GameCanvas.map.relativeY(this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0)) >= 220) {
            this.loseLife();
            return;
        }
        this.updateCommand();
        this.hazardHit = false;
        // When a horizontal collision snapped the sprite, horizontal scrolling stops for this tick
        // so the camera does not run past the wall.
        if (this.chaseTarget()) {
            GameCanvas.map.setScrollDX(0);
        }
        // The interaction indices are valid for one tick only.
        this.cellIndex = -1;
        this.otherIndex = -1;
    }

    /**
     * The probe helpers test points of the sprite's box at its next horizontal position (x +
     * velX). Despite their names, this one tests the top-left corner, isFreeRight the top-right,
     * isFreeBelow the bottom-left and isFreeBelowRight the bottom-right. The corner code only
     * changes how isPassable treats collision value 3.
     */
    private boolean isFreeLeft() {
        return this.isPassable(this.getX(0) + this.getVelX(0), this.getY(0) + this.getBoundY(0), (byte)0);
    }

    private boolean isFreeBelow() {
        return this.isPassable(this.getX(0) + this.getVelX(0), this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0), (byte)2);
    }

    private boolean isFreeRight() {
        return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0), this.getY(0) + this.getBoundY(0), (byte)1);
    }

    private boolean isFreeBelowRight() {
        return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0), this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0), (byte)3);
    }

    /**
     * The two Far probes test one pixel below the bottom corners and are used to detect missing
     * support.
     */
    private boolean isFreeBelowFar() {
        return this.isPassable(this.getX(0) + this.getVelX(0), this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) + 1, (byte)4);
    }

    private boolean isFreeBelowRightFar() {
        return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0), this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) + 1, (byte)5);
    }

    /**
     * Codes 1 to 6 select top-middle, bottom-middle, left-middle, right-middle, centre and one
     * pixel below bottom-middle. Every code passes corner 6, so value-3 tiles never count, and any
     * other code returns false.
     */
    private boolean checkMidpoint(byte point) {
        if (point == 1) {
            return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) / 2, this.getY(0) + this.getBoundY(0), (byte)6);
        }
        if (point == 2) {
            return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) / 2, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0), (byte)6);
        }
        if (point == 3) {
            return this.isPassable(this.getX(0) + this.getVelX(0), this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2, (byte)6);
        }
        if (point == 4) {
            return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0), this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2, (byte)6);
        }
        if (point == 5) {
            return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) / 2, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2, (byte)6);
        }
        if (point == 6) {
            return this.isPassable(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) / 2, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) + 1, (byte)6);
        }
        return false;
    }

    /**
     * Probes 15, 31 and 35 px beyond the box edge at mid-height, to the right when the argument is
     * true and to the left when it is false. The result is false only when all three points lie
     * inside the view and none is collision value 1. A probe past the view edge counts as a wall.
     */
    private boolean hasWallAhead(boolean facingRight) {
        if (facingRight) {
            if (GameCanvas.map.relativeX(this.getX(0) + this.getBoundWidth(0) + this.getVelX(0) + 35) <= 176 && (GameCanvas.map.relativeX(this.getX(0) + this.getBoundWidth(0) + this.getVelX(0) + 15) <= 176 && GameCanvas.map.relativeX(this.getX(0) + this.getBoundWidth(0) + this.getVelX(0) + 31) <= 176) && GameCanvas.map.getCollision(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) + 35, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2) != 1 && GameCanvas.map.getCollision(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) + 15, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2) != 1 && GameCanvas.map.getCollision(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0) + 31, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2) != 1) {
                return false;
            }
        } else if (GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0) - 35) >= 0 && GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0) - 15) >= 0 && GameCanvas.map.relativeX(this.getX(0) + this.getVelX(0) - 31) >= 0 && GameCanvas.map.getCollision(this.getX(0) + this.getVelX(0) - 35, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2) != 1 && GameCanvas.map.getCollision(this.getX(0) + this.getVelX(0) - 15, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2) != 1 && GameCanvas.map.getCollision(this.getX(0) + this.getVelX(0) - 31, this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0) / 2) != 1) {
            return false;
        }
        return true;
    }

    /**
     * Loses at most one life per revive cycle: revived stays set until the closing fade finishes.
     * For example, with 1 life a fall leaves 0, and the next death sets the sentinel 100.
     */
    private void loseLife() {
        if (this.lives > 0) {
            if (!this.revived) {
                this.revived = true;
                this.lives = (byte)(this.lives - 1);
            }
        } else {
            // 100 lives marks the game as over
            this.lives = 100;
            this.revived = true;
        }
    }

    /**
     * Returns true when the point counts as solid: left of, above or at or past the right of the
     * view, collision value 1, or, on lower corners 2 to 5 while not rising, value 3. That makes
     * value-3 tiles floors that can be jumped through from below.
     */
    private boolean isPassable(int px, int py, byte corner) {
        try {
            if (GameCanvas.map.relativeX(px) < 0) {
                return true;
            }
            if (GameCanvas.map.relativeY(py) < 0) {
                return true;
            }
            if (GameCanvas.map.relativeX(px) >= 176) {
                return true;
            }
            int count = 0;
            if (GameCanvas.map.relativeX(px) < 0) {
                return false;
            }
            if (GameCanvas.map.relativeX(px) > 176) {
                return false;
            }
            if (GameCanvas.map.relativeY(py) < 0) {
                return false;
            }
            // Points below the view are never solid, which lets the sprite fall until updateGame's
            // bottom check takes a life.
            if (GameCanvas.map.relativeY(py) > 220) {
                return false;
            }
            // Value 2 is not solid, but touching it sets hazardHit, which paint uses for the
            // countdown.
            if (GameCanvas.map.getCollision(px, py) == 1 || GameCanvas.map.getCollision(px, py) == 2) {
                if (GameCanvas.map.getCollision(px, py) == 2) {
                    this.hazardHit = true;
                }
                if (GameCanvas.map.getCollision(px, py) == 1) {
                    return true;
                }
            }
            // For example, a bottom corner on a value-3 tile returns true while falling, but false
            // while getDirY(0) is negative.
            if (!(this.getDirY(0) < 0 || corner <= 1 || corner >= 6)) {
                if (GameCanvas.map.getCollision(px, py) != 3) {
                    return false;
                }
                return true;
            }
            return false;
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("playisWith:").append(exception.toString()).toString());
            return false;
        }
    }

    /**
     * Resolves the box against 16-px tiles for this tick and returns whether a horizontal snap
     * happened. It snaps x to just inside the column edge it would cross and y to just inside the
     * row edge, and sets landing and wall-hit actions. It also clears targetIndex on every call.
     */
    private boolean chaseTarget() {
        boolean blocked = false;
        if (this.getDirY(0) < 0) {
            // While rising into a wall on the right with the head clear, x is snapped so the right
            // edge stops one pixel left of the column. For example, with velX 4, width 12 and x 84
            // the right edge is 100; if pixelToCol(100) is 6, x becomes 95 - 4 - 12 = 79.
            if (this.getDirX(0) > 0 && (this.checkMidpoint((byte)4) || this.isFreeBelowRight()) && !this.checkMidpoint((byte)1) && !this.isFreeLeft()) {
                blocked = true;
                this.setPosition(0, GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0)) * 16 - 1 - this.getVelX(0) - this.getBoundWidth(0), this.getY(0));
            }
            if (this.getDirX(0) < 0 && (this.checkMidpoint((byte)3) || this.isFreeBelow()) && !this.checkMidpoint((byte)1) && !this.isFreeRight()) {
                blocked = true;
                this.setPosition(0, (GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0)) + 1) * 16 + 1 - this.getVelX(0), this.getY(0));
            }
            // Head contact while rising puts the box top one pixel below the row boundary and
            // switches action 4 to 20 and action 8 to 24.
            if (this.isFreeLeft() || this.checkMidpoint((byte)1) || this.isFreeRight()) {
                if (this.getAct(0) == 4) {
                    this.setAction(0, 20, 0);
                }
                if (this.getAct(0) == 8) {
                    this.setAction(0, 24, 0);
                }
                this.setPosition(0, this.getX(0), (GameCanvas.map.pixelToRow(this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0)) + 1) * 16 + 1 - this.getBoundHeight(0) - this.getBoundY(0));
            }
        } else if (this.getDirY(0) > 0) {
            if (this.getDirX(0) > 0 && (this.checkMidpoint((byte)4) || this.isFreeRight()) && !this.checkMidpoint((byte)2) && !this.isFreeBelow()) {
                blocked = true;
                this.setPosition(0, GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0)) * 16 - 1 - this.getVelX(0) - this.getBoundWidth(0), this.getY(0));
            }
            if (this.getDirX(0) < 0 && (this.checkMidpoint((byte)3) || this.isFreeLeft()) && !this.checkMidpoint((byte)2) && !this.isFreeBelowRight()) {
                blocked = true;
                this.setPosition(0, (GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0)) + 1) * 16 + 1 - this.getVelX(0), this.getY(0));
            }
            // Landing while falling sets action 21 and posture 0 and puts the box bottom one pixel
            // above the row boundary.
            if (this.isFreeBelow() || this.checkMidpoint((byte)2) || this.isFreeBelowRight()) {
                if (this.getAct(0) != 21) {
                    this.setAction(0, 21, 0);
                    this.subState = 0;
                }
                this.setPosition(0, this.getX(0), GameCanvas.map.pixelToRow(this.getY(0) + this.getBoundY(0) + this.getBoundHeight(0)) * 16 - 1 - this.getBoundHeight(0) - this.getBoundY(0));
            }
        }
        // Standing with nothing solid one pixel under either bottom corner or the bottom middle
        // starts action 20 in posture 3. This is skipped in posture 1, during action 7, or while a
        // target index is set.
        if (this.getDirY(0) == 0 && this.subState != 1 && this.getAct(0) != 7 && this.targetIndex == -1 && !this.isFreeBelowFar() && !this.isFreeBelowRightFar() && !this.checkMidpoint((byte)6)) {
            this.subState = 3;
            if (this.getAct(0) != 20) {
                this.setAction(0, 20, 0);
            }
        }
        // Horizontal contact snaps x to the column edge. A wall hit during action 11, or during
        // action 7 with fall speed above 20, switches to action 23.
        if (this.getDirX(0) > 0) {
            if (this.checkMidpoint((byte)4) || this.isFreeBelowRight() || this.isFreeRight()) {
                blocked = true;
                if (this.getAct(0) == 11 || this.getAct(0) == 7 && this.getFallSpeed(0) > 20) {
                    this.setAction(0, 23, 0);
                }
                this.setPosition(0, GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0)) * 16 - 1 - this.getVelX(0) - this.getBoundWidth(0), this.getY(0));
            }
        } else if (this.getDirX(0) < 0 && (this.checkMidpoint((byte)3) || this.isFreeBelow() || this.isFreeLeft())) {
            blocked = true;
            if (this.getAct(0) == 11 || this.getAct(0) == 7 && this.getFallSpeed(0) > 20) {
                this.setAction(0, 23, 0);
            }
            this.setPosition(0, (GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0)) + 1) * 16 + 1 - this.getVelX(0), this.getY(0));
        }
        this.targetIndex = -1;
        return blocked;
    }

    /**
     * Applies damage only when no blink is running, then starts the blink so later hits within 20
     * ticks are ignored. For example, stamina 100 with amount 30 becomes 70. Endings and actions
     * 7, 8 and 11 take no damage.
     */
    public void drainStamina(byte amount) {
        if (!this.ending && this.getAct(0) != 7 && this.getAct(0) != 8 && this.getAct(0) != 11) {
            if (this.blinkTimer == 0) {
                if (this.getAct(0) == 20) {
                    this.setAction(0, 24, 0);
                }
                ++this.blinkTimer;
                this.stamina -= amount;
            }
            // This check runs even during a blink, but loseLife itself removes at most one life
            // per revive cycle.
            if (this.stamina <= 0) {
                this.loseLife();
            }
        }
    }

    /**
     * Frame animation advances on every call, while game logic runs only when frame is 0.
     */
    public void update(int frame) {
        this.updateFrame(frame);
        if (frame == 0) {
            this.updateGame();
        }
    }

    /**
     * Drops the HUD image references. Only the constructor loads them, and paint draws them.
     */
    public void releaseImages() {
        this.pauseImage = null;
        this.pauseSelectedImage = null;
        this.barImage = null;
        this.thisImage = null;
        this.arrowImage = null;
        this.headImage = null;
        this.lifeImage = null;
        this.cardImage = null;
        this.numberImage = null;
    }

    public void paint(Graphics graphics) {
        // The score is left-padded with zeros to six digits, for example 4071 becomes "004071".
        // Each digit is drawn through a 7x7 clip over numberImage shifted left by digit*7.
        String digits = String.valueOf(Game.score);
        int length = digits.length();
        for (int j = 0; j < 6 - length; ++j) {
            digits = new StringBuffer().append("0").append(digits).toString();
        }
        for (int i = 0; i < 6; ++i) {
            graphics.setClip(20 + i * 8, GameCanvas.map.getViewHeight() - 10, 7, 7);
            graphics.drawImage(this.numberImage, 20 + i * 8 - Integer.parseInt(digits.substring(i, i + 1)) * 7, GameCanvas.map.getViewHeight() - 10, 0);
        }
        int viewWidth = GameCanvas.map.getViewWidth();
        graphics.setClip(0, 0, viewWidth, GameCanvas.map.getViewHeight());
        graphics.drawImage(this.headImage, 0, 5, 0);
        graphics.drawImage(this.cardImage, 155, 8, 0);
        graphics.drawImage(this.lifeImage, 155, GameCanvas.map.getViewHeight() - 20, 0);
        // Each HUD counter pairs the strip cell at offset 70 with one digit cell, so carriedCount
        // and lives show one glyph each.
        graphics.setClip(147, 10, 7, 7);
        graphics.drawImage(this.numberImage, 77, 10, 0);
        graphics.setClip(139, 10, 7, 7);
        graphics.drawImage(this.numberImage, 139 - this.carriedCount * 7, 10, 0);
        graphics.setClip(147, GameCanvas.map.getViewHeight() - 20 + 7, 7, 7);
        graphics.drawImage(this.numberImage, 77, GameCanvas.map.getViewHeight() - 20 + 7, 0);
        graphics.setClip(139, GameCanvas.map.getViewHeight() - 20 + 7, 7, 7);
        graphics.drawImage(this.numberImage, 139 - this.lives * 7, GameCanvas.map.getViewHeight() - 20 + 7, 0);
        // Clamping here keeps the bar at most 40 px, since stamina/10*4 gives 28 px for 75 and 40
        // for 100.
        if (this.stamina > 100) {
            this.stamina = 100;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(230, 224, 32);
        graphics.fillRect(31, 13, this.stamina / 10 * 4, 4);
        graphics.setColor(57, 113, 229);
        if (this.maxPower > 5) {
            this.maxPower = 5;
        }
        if (this.power > this.maxPower * 10) {
            this.power = (short)(this.maxPower * 10);
        }
        // One 6-px block per full 10 power, then a partial block of 3 px for a remainder of 1 to 7
        // or 5 px for 8 or 9. For example, 27 draws blocks at 31 and 38 and a 3-px stub at 45.
        for (int k = 0; k < this.power / 10; ++k) {
            graphics.fillRect(31 + k * 7, 19, 6, 4);
        }
        if (this.power % 10 < 8 && this.power % 10 != 0) {
            graphics.fillRect(31 + this.power / 10 * 7, 19, 3, 4);
        } else if (this.power % 10 != 0 && this.power % 10 >= 8) {
            graphics.fillRect(31 + this.power / 10 * 7, 19, 5, 4);
        }
        // probing these points refreshes the hazard flag
        this.isFreeLeft();
        this.isFreeRight();
        this.isFreeBelow();
        this.isFreeBelowRight();
        this.checkMidpoint((byte)5);
        // Only tracks 2 and 4 run the hazard countdown, and on track 4 being past x 2970 counts as
        // contact. The timer drops by one per painted frame of contact, and at 0 a life is lost
        // once per revive cycle. Any frame without contact restores the track's start value (2700,
        // or 1800 on track 4), and alarmLevel moves one step per frame within 0 to 15.
        if (Game.musicTrack == 2 || Game.musicTrack == 4) {
            if (Game.musicTrack == 4 && this.getX(0) > 2970) {
                this.hazardHit = true;
            }
            if (this.hazardHit) {
                --this.timer;
                if (this.timer <= 0 && !this.revived) {
                    if (this.lives > 0) {
                        this.lives = (byte)(this.lives - 1);
                    } else {
                        this.lives = 100;
                    }
                    this.revived = true;
                }
                if (this.alarmLevel < 15) {
                    ++this.alarmLevel;
                }
            } else {
                this.timer = (short)(Game.musicTrack == 4 ? 1800 : 2700);
                if (this.alarmLevel > 0) {
                    --this.alarmLevel;
                }
            }
            if (this.alarmLevel > 0 && this.hazardHit) {
                graphics.setClip(70, 70 + this.alarmLevel, 7, 7);
                // Shows timer/15 as three digits (hundreds, tens, ones), so 2700 reads 180 and
                // 2699 reads 179, and lowers them by alarmLevel pixels.
                graphics.drawImage(this.numberImage, 70 - this.timer / 15 / 100 * 7, 70 + this.alarmLevel, 0);
                graphics.setClip(78, 70 + this.alarmLevel, 7, 7);
                graphics.drawImage(this.numberImage, 78 - this.timer / 15 % 100 / 10 * 7, 70 + this.alarmLevel, 0);
                graphics.setClip(86, 70 + this.alarmLevel, 7, 7);
                graphics.drawImage(this.numberImage, 86 - this.timer / 15 % 100 % 10 * 7, 70 + this.alarmLevel, 0);
            }
        }
        this.paintBorders(graphics);
        // A finished level keeps closing, a lost life closes then clears revived once reset has
        // run, and otherwise the screen opens. digits is never empty, so the last branch runs
        // whenever neither flag is set.
        if (this.finished) {
            this.paintTransition(graphics, true);
        } else if (this.revived) {
            if (this.paintTransition(graphics, true)) {
                this.revived = false;
            }
        } else if (length != 0) {
            this.paintTransition(graphics, false);
        }
    }

    /**
     * Advances the fade one step and draws it, returning true only on the frame a lost life
     * restarts the track. When closing, the covered screen leads to a restart, to the menu when
     * lives is 100, to the next track, or after track 5 back to the menu with track 1. The drawing
     * is a checkerboard of 26-px tiles offset by -15: alternate cells grow down from the top or up
     * from the bottom, and the colour shifts per row.
     */
    public boolean paintTransition(Graphics graphics, boolean closing) {
        boolean restarted = false;
        int shade = 0;
        int tile = 26;
        graphics.setColor(0, 0, 0);
        if (closing) {
            // Closing adds one pixel per frame, so 26 frames cover the screen before any of the
            // branches below run.
            if (this.fadeHeight < tile) {
                ++this.fadeHeight;
            } else if (!this.finished) {
                if (this.lives != 100) {
                    // A lost life with lives left restarts the track: reset(true) plus
                    // GameCanvas.initObjects, and the true result lets paint clear revived.
                    this.reset(true);
                    GameCanvas.initObjects();
                    restarted = true;
                } else {
                    // When lives holds the sentinel 100, the menu takes over at scene 6 with
                    // saveState 0.
                    GameCanvas.menu.checkCompetition();
                    GameCanvas.gameState = 2;
                    GameCanvas.menu.scene = 6;
                    GameCanvas.loading = true;
                    Game.saveState = 0;
                }
            } else if (Game.musicTrack < 5) {
                ++Game.musicTrack;
                GameCanvas.loading = true;
            } else {
                GameCanvas.menu.checkCompetition();
                GameCanvas.gameState = 2;
                GameCanvas.menu.scene = 6;
                GameCanvas.loading = true;
                Game.musicTrack = 1;
                Game.saveState = 1;
            }
        } else if (this.fadeHeight > 0) {
            --this.fadeHeight;
        } else {
            restarted = false;
        }
        // Enough rows and columns to cover the view including the -15 offset. For a 176x220 view
        // that is 220/26+2 = 10 rows and 176/26+2 = 8 columns.
        for (int i = 0; i < GameCanvas.map.getViewHeight() / tile + 2; ++i) {
            for (int j = 0; j < GameCanvas.map.getViewWidth() / tile + 2; ++j) {
                if (i % 2 == 0) {
                    if (j % 2 == 0) {
                        graphics.setColor(89 + shade * 3, 212, 86 + shade * 12);
                        graphics.fillRect(j * tile - 15, i * tile - 15, tile, this.fadeHeight);
                    } else {
                        graphics.setColor(25 + shade, 158, 75 + shade * 11);
                        graphics.fillRect(j * tile - 15, (i + 1) * tile - this.fadeHeight - 15, tile, this.fadeHeight);
                    }
                } else if (j % 2 != 0) {
                    graphics.setColor(89 + shade * 3, 212, 86 + shade * 12);
                    graphics.fillRect(j * tile - 15, i * tile - 15, tile, this.fadeHeight);
                } else {
                    graphics.setColor(25 + shade, 158, 75 + shade * 11);
                    graphics.fillRect(j * tile - 15, (i + 1) * tile - this.fadeHeight - 15, tile, this.fadeHeight);
                }
            }
            ++shade;
        }
        return restarted;
    }

    /**
     * Sets finished when the sprite is at or past the track's x threshold exactly on its y row.
     * Only track 1 sets them (2382 and 396), and other tracks keep 0 and 0.
     */
    private boolean checkWin() {
        int minX = 0;
        int rowY = 0;
        switch (Game.musicTrack) {
            case 1: {
                minX = 2382;
                rowY = 396;
            }
        }
        if (this.getX(0) >= minX && this.getY(0) == rowY) {
            this.finished = true;
            return true;
        }
        return false;
    }

    /**
     * The first reason wins: later calls are ignored until alignToTarget clears ending.
     */
    public void startEnding(byte reason) {
        if (!this.ending) {
            this.ending = true;
            this.endReason = reason;
        }
    }

    /**
     * Runs the ending camera script. It captures the current offset and a target from endReason
     * and track, then pans at up to 8 px per tick to the target. From there it either holds for 30
     * ticks and pans back, ending when the saved offset is reached, or runs the timed phaseTimer
     * sequence if one is pending.
     */
    public void alignToTarget() {
        // A saved offset of exactly (0,0) counts as unset, so it is read again on the next call.
        if (this.savedX == 0 && this.savedY == 0) {
            this.savedX = GameCanvas.map.getOffsetX();
            this.savedY = GameCanvas.map.getOffsetY();
            // Reason and track pairs not listed keep the target at (0,0), the value left by reset
            // and by the previous ending.
            switch (this.endReason) {
                case 0: {
                    switch (Game.musicTrack) {
                        case 1: {
                            this.targetX = 0;
                            this.targetY = 48;
                            break;
                        }
                        case 2: {
                            this.targetX = 655;
                            this.targetY = 27;
                            break;
                        }
                        case 3: {
                            this.targetX = 1965;
                            this.targetY = 96;
                            break;
                        }
                        case 4: {
                            this.targetX = 176;
                            this.targetY = 20;
                            break;
                        }
                        case 5: {
                            this.targetX = 512;
                            this.targetY = 20;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (Game.musicTrack) {
                        case 1: {
                            this.targetX = 539;
                            this.targetY = 144;
                            break;
                        }
                        case 2: {
                            this.targetX = 2224;
                            this.targetY = 260;
                            break;
                        }
                        case 3: {
                            this.targetX = 1;
                            this.targetY = 1;
                            break;
                        }
                        case 4: {
                            this.targetX = 1030;
                            this.targetY = 0;
                            break;
                        }
                        case 5: {
                            this.targetX = 3014;
                            this.targetY = 20;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (Game.musicTrack) {
                        case 1: {
                            this.targetX = 868;
                            this.targetY = 0;
                            break;
                        }
                        case 3: {
                            this.targetX = 1532;
                            this.targetY = 180;
                            break;
                        }
                        case 4: {
                            this.targetX = 2239;
                            this.targetY = 0;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (Game.musicTrack) {
                        case 1: {
                            this.targetX = 2224;
                            this.targetY = 137;
                            break;
                        }
                        case 3: {
                            this.targetX = 2224;
                            this.targetY = 50;
                            break;
                        }
                        case 4: {
                            this.targetX = 3024;
                            this.targetY = 30;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (Game.musicTrack) {
                        case 1: {
                            this.targetX = 2224;
                            this.targetY = 16;
                        }
                    }
                }
            }
        }
        boolean doneX = false;
        boolean doneY = false;
        // Phase 1: each axis moves 8 px per tick until it is within 8, then by the exact
        // remainder. For example, from x 640 to 655 the steps are +8 and then +7. Both axes
        // arriving starts the hold with lockCount 1.
        if (this.lockCount == 0) {
            if (GameCanvas.map.getOffsetX() != this.targetX) {
                if (GameCanvas.map.getOffsetX() > this.targetX) {
                    if (GameCanvas.map.getOffsetX() > this.targetX + 8) {
                        GameCanvas.map.setScrollDX(-8);
                    } else {
                        GameCanvas.map.setScrollDX(this.targetX - GameCanvas.map.getOffsetX());
                    }
                } else if (GameCanvas.map.getOffsetX() < this.targetX - 8) {
                    GameCanvas.map.setScrollDX(8);
                } else {
                    GameCanvas.map.setScrollDX(this.targetX - GameCanvas.map.getOffsetX());
                }
            } else {
                GameCanvas.map.setScrollDX(0);
                doneX = true;
            }
            if (GameCanvas.map.getOffsetY() != this.targetY) {
                if (GameCanvas.map.getOffsetY() > this.targetY) {
                    if (GameCanvas.map.getOffsetY() > this.targetY + 8) {
                        GameCanvas.map.setScrollDY(-8);
                    } else {
                        GameCanvas.map.setScrollDY(this.targetY - GameCanvas.map.getOffsetY());
                    }
                } else if (GameCanvas.map.getOffsetY() < this.targetY - 8) {
                    GameCanvas.map.setScrollDY(8);
                } else {
                    GameCanvas.map.setScrollDY(this.targetY - GameCanvas.map.getOffsetY());
                }
            } else {
                GameCanvas.map.setScrollDY(0);
                doneY = true;
            }
            if (doneX == true && doneY == true) {
                ++this.lockCount;
            }
        } else {
            // Back at the saved offset with no timed sequence, the ending is over and every pan
            // field is reset for the next one.
            if (GameCanvas.map.getOffsetX() == this.savedX && GameCanvas.map.getOffsetY() == this.savedY && this.phaseTimer == 0) {
                this.ending = false;
                this.targetX = 0;
                this.targetY = 0;
                this.savedX = 0;
                this.savedY = 0;
                this.lockCount = 0;
                return;
            }
            // Timed sequence: the camera stays at the target while phaseTimer counts. Tracks 1 and
            // 4 finish at 80. Past 120, track 2 moves to stage 3, track 3 finishes, and track 5
            // either advances to stage 1 and spawns a type-401 effect at (2840, 199) or, from
            // stage 1 on, finishes at stage 2.
            if (this.phaseTimer != 0) {
                ++this.phaseTimer;
                if (Game.musicTrack == 1 && this.phaseTimer >= 80) {
                    this.phaseTimer = 0;
                    this.finished = true;
                }
                if (Game.musicTrack == 4 && this.phaseTimer >= 80) {
                    this.phaseTimer = 0;
                    this.finished = true;
                }
                // On track 5 after stage 0 the sprite keeps moving during the sequence, with
                // collisions and animation run here because updateGame returned early.
                if (Game.musicTrack == 5 && this.stage != 0) {
                    this.chaseTarget();
                    this.animate(0);
                    if (this.getAct(0) == 0) {
                        this.setAction(0, 3, 0);
                    }
                }
                if (this.phaseTimer > 120) {
                    if (Game.musicTrack == 2) {
                        this.stage = 3;
                        this.phaseTimer = 0;
                    }
                    if (Game.musicTrack == 3) {
                        this.finished = true;
                    }
                    if (Game.musicTrack == 5) {
                        System.out.println();
                        if (this.stage == 0) {
                            this.stage = 1;
                            this.phaseTimer = 0;
                            GameCanvas.effects.spawn(2840, 199, (short)401, (byte)3, (byte)0, false, (byte)0, (byte)0, (byte)19, (byte)0);
                        } else {
                            this.phaseTimer = 0;
                            this.stage = 2;
                            this.finished = true;
                        }
                    }
                }
                // On track 3 the sprite plays action 9 left of x 2305 and actions 26 or 3 from
                // there on, with animation advanced here.
                if (Game.musicTrack == 3) {
                    if (this.getX(0) < 2305) {
                        if (this.getAct(0) == 0) {
                            this.setAction(0, 9, 0);
                        }
                    } else {
                        if (this.getAct(0) == 9) {
                            this.setAction(0, 26, 0);
                        }
                        if (this.getAct(0) == 0) {
                            this.setAction(0, 3, 0);
                        }
                    }
                    this.animate(0);
                }
                return;
            }
            // Hold: lockCount climbs to 31 with the camera still, then the camera pans back to the
            // saved offset at up to 8 px per tick. lockCount is pinned at 30 so the pan-back
            // continues on each later tick.
            ++this.lockCount;
            if (this.lockCount > 30) {
                if (GameCanvas.map.getOffsetX() != this.savedX) {
                    if (GameCanvas.map.getOffsetX() > this.savedX) {
                        if (GameCanvas.map.getOffsetX() > this.savedX + 8) {
                            GameCanvas.map.setScrollDX(-8);
                        } else {
                            GameCanvas.map.setScrollDX(this.savedX - GameCanvas.map.getOffsetX());
                        }
                    } else if (GameCanvas.map.getOffsetX() < this.savedX - 8) {
                        GameCanvas.map.setScrollDX(8);
                    } else {
                        GameCanvas.map.setScrollDX(this.savedX - GameCanvas.map.getOffsetX());
                    }
                } else {
                    GameCanvas.map.setScrollDX(0);
                }
                if (GameCanvas.map.getOffsetY() != this.savedY) {
                    if (GameCanvas.map.getOffsetY() > this.savedY) {
                        if (GameCanvas.map.getOffsetY() > this.savedY + 8) {
                            GameCanvas.map.setScrollDY(-8);
                        } else {
                            GameCanvas.map.setScrollDY(this.savedY - GameCanvas.map.getOffsetY());
                        }
                    } else if (GameCanvas.map.getOffsetY() < this.savedY - 8) {
                        GameCanvas.map.setScrollDY(8);
                    } else {
                        GameCanvas.map.setScrollDY(this.savedY - GameCanvas.map.getOffsetY());
                    }
                } else {
                    GameCanvas.map.setScrollDY(0);
                }
                this.lockCount = 30;
            } else {
                GameCanvas.map.setScrollDX(0);
                GameCanvas.map.setScrollDY(0);
            }
        }
    }

    /**
     * Letterbox bars grow by 5 px per frame while ending is set, up to 15 on track 5, 25 on track
     * 2 after stage 0 and 35 otherwise. Afterwards they shrink by 1 px per frame, so a 35-px bar
     * takes 35 frames to vanish.
     */
    public void paintBorders(Graphics graphics) {
        int width = GameCanvas.map.getViewWidth();
        graphics.setClip(0, 0, width, GameCanvas.map.getViewHeight());
        if (this.ending) {
            if (Game.musicTrack == 5) {
                if (this.shakeLevel < 15) {
                    this.shakeLevel += 5;
                }
            } else if (Game.musicTrack == 2 && this.stage > 0) {
                if (this.shakeLevel < 25) {
                    this.shakeLevel += 5;
                }
            } else if (this.shakeLevel < 35) {
                this.shakeLevel += 5;
            }
        } else if (this.shakeLevel > 0) {
            --this.shakeLevel;
        }
        if (this.shakeLevel > 0) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, this.shakeLevel);
            graphics.fillRect(0, GameCanvas.map.getViewHeight() - this.shakeLevel, 176, this.shakeLevel);
        }
    }

    /**
     * Pushes the sprite out of a tile column according to which side of the given entry at index
     * it is on. If it lies left of that entry and its top-left probe is solid, x is snapped to
     * just right of the column. If it lies right of it and the top-right probe is solid, x is
     * snapped to just left. Both positions are compared after subtracting velocity.
     */
    public void chaseSprite(EnemyAi enemyAi, int index) {
        if (this.getX(0) - this.getVelX(0) < enemyAi.getX(index) - enemyAi.getVelX(index) && this.isFreeLeft()) {
            this.setPosition(0, (GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0)) + 1) * 16 + 1 - this.getVelX(0), this.getY(0));
        } else if (this.getX(0) - this.getVelX(0) > enemyAi.getX(index) - enemyAi.getVelX(index) && this.isFreeRight()) {
            this.setPosition(0, GameCanvas.map.pixelToCol(this.getX(0) + this.getVelX(0) + this.getBoundWidth(0)) * 16 - 1 - this.getVelX(0) - this.getBoundWidth(0), this.getY(0));
        }
    }
}
