/*
 * Holds a fixed number of entity slots as parallel arrays, so every accessor takes the slot number
 * i. spawn fills the first dead slot, finds its bank with SoundPlayer.findBank and copies that
 * bank's stats; setAction then fetches the action record that updateFrame steps through once per
 * tick. animate applies the current step's motion and advance applies the entity's own drift, both
 * mirrored when facing left. The box getters and draw read the frame that the current step names.
 * setCapacity and clear reset every slot.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;

/**
 * A list of entities: the player, enemies, objects, effects. Each entity plays its current action
 * from the sprite bank that draws its id (SoundPlayer): one step per tick, each step a frame of the
 * bank (an image region, a body box and a hit box) and, for the player, a motion. Slots that were
 * never spawned are dead and sit at (0, 0), which ends a list; spawn reuses dead slots.
 */
public class Sprite {
    /**
     * Stats slots per entity: slot 0 health, 1 to 3 the values of a level record; EnemyAi keeps its
     * own state in slots 15 to 24.
     */
    private static final int STATS = 25;

    /** A list built with false shows each entity's first frame and never steps it. */
    private final boolean animated;
    /**
     * Per-slot state; every array has the length set by setCapacity, and size reads it from x.
     */
    private int[] x, y, dirX, dirY, ticks;
    private short[] id, step;
    private byte[] zid, action, variant, kind, driftX, driftY, bank;
    private boolean[] dead, visible, facingLeft;
    /**
     * stats holds each entity's STATS values; steps holds its action record from
     * SoundPlayer.getAction, or null when none exists.
     */
    private short[][] stats, steps;

    public Sprite(boolean animated) {
        this.animated = animated;
        // A new list has no slots, so spawn returns -1 until setCapacity makes room.
        setCapacity(0);
    }

    /**
     * Makes room for n entities, all dead at (0, 0).
     */
    public void setCapacity(int n) {
        x = new int[n];
        y = new int[n];
        dirX = new int[n];
        dirY = new int[n];
        ticks = new int[n];
        id = new short[n];
        step = new short[n];
        zid = new byte[n];
        action = new byte[n];
        variant = new byte[n];
        kind = new byte[n];
        driftX = new byte[n];
        driftY = new byte[n];
        bank = new byte[n];
        dead = new boolean[n];
        visible = new boolean[n];
        facingLeft = new boolean[n];
        stats = new short[n][];
        steps = new short[n][];
        // All slots start dead so that spawn can fill them.
        for (int i = 0; i < n; i++)
            dead[i] = true;
    }

    public int size() {
        return x.length;
    }

    public void clear() {
        // Reallocates at the same size instead of only marking slots dead, so positions, stats and
        // records are all reset.
        setCapacity(size());
    }

    /**
     * Puts an entity into the first dead slot and starts its action; its health comes from its bank.
     * vx and vy are its own drift per tick, which advance applies. Returns the slot, or -1 when the
     * list is full.
     */
    public int spawn(int px, int py, short newId, byte newZid, byte newAction, boolean left, byte vx, byte vy, byte newVariant, byte newKind) {
        // Scans from slot 0, so the lowest dead slot is reused first.
        for (int i = 0; i < x.length; i++) {
            if (!dead[i])
                continue;
            x[i] = px;
            y[i] = py;
            dirX[i] = 0;
            dirY[i] = 0;
            id[i] = newId;
            zid[i] = newZid;
            variant[i] = newVariant;
            kind[i] = newKind;
            driftX[i] = vx;
            driftY[i] = vy;
            facingLeft[i] = left;
            visible[i] = true;
            dead[i] = false;
            // A bank of -1 is kept as byte -1; getAction and getAttributes then return null, so
            // the entity has no steps, no bank stats and draw skips it.
            bank[i] = (byte)SoundPlayer.findBank(newId);
            // A fresh stats array on every spawn, so a reused slot keeps nothing from its last
            // entity; values past the bank's list stay 0.
            stats[i] = new short[STATS];
            setStats(i, SoundPlayer.getAttributes(bank[i], newId));
            // Set last because the record lookup needs bank, id and zid already in place.
            setAction(i, newAction, 0);
            return i;
        }
        return -1;
    }

    /**
     * An entity of a level's object list (TileMap.loadSprites): the record gives its place, id, zid,
     * the three values kept in stats slots 1 to 3, variant and kind; its bank gives the start
     * (action, facing, drift) and the stats.
     */
    public void spawn(byte vx, short px, short py, short newId, byte newZid, short value1, short value2, short value3, byte newAction, byte left, byte vy, short[] attributes, byte newVariant, byte newKind) {
        // Any nonzero left means facing left.
        int i = spawn(px, py, newId, newZid, newAction, left != 0, vx, vy, newVariant, newKind);
        if (i < 0)
            return;
        // The given attributes are copied over the bank stats that the first spawn set; slots 1 to
        // 3 then take the record's values, whatever the attributes held there.
        setStats(i, attributes);
        stats[i][1] = value1;
        stats[i][2] = value2;
        stats[i][3] = value3;
    }

    private void setStats(int i, short[] attributes) {
        // Copies at most STATS values; null leaves the stats as they are.
        if (attributes != null)
            System.arraycopy(attributes, 0, stats[i], 0, Math.min(attributes.length, STATS));
    }

    public short[] getStats(int i) {
        // Returns the live array, so writes through it change the entity.
        return stats[i];
    }

    public int getX(int i) {
        return x[i];
    }

    public int getY(int i) {
        return y[i];
    }

    public void setPosition(int i, int px, int py) {
        x[i] = px;
        y[i] = py;
    }

    public short getId(int i) {
        return id[i];
    }

    public byte getZid(int i) {
        return zid[i];
    }

    public byte getVariant(int i) {
        return variant[i];
    }

    public byte getKind(int i) {
        return kind[i];
    }

    public void setKind(int i, byte newKind) {
        kind[i] = newKind;
    }

    public boolean isDead(int i) {
        return dead[i];
    }

    public void setDead(int i, boolean isDead) {
        dead[i] = isDead;
    }

    public boolean isVisible(int i) {
        return visible[i];
    }

    public void setFlipped(int i, boolean shown) {
        // Sets whether draw shows the entity.
        visible[i] = shown;
    }

    public boolean isFacingLeft(int i) {
        return facingLeft[i];
    }

    public void setFacingLeft(int i, boolean left) {
        facingLeft[i] = left;
    }

    public byte getAct(int i) {
        return action[i];
    }

    /**
     * Starts an action at the given step.
     */
    public void setAction(int i, int newAction, int newStep) {
        // Ticks restart at 0 even when newAction is the current action.
        action[i] = (byte)newAction;
        // The record is looked up with the entity's own bank, id and zid, so SoundPlayer's
        // fallbacks to any zid and to action 0 apply.
        steps[i] = SoundPlayer.getAction(bank[i], id[i], zid[i], newAction);
        step[i] = (short)newStep;
        ticks[i] = 0;
    }

    /**
     * The step the current action is on.
     */
    public short getSubType(int i) {
        return step[i];
    }

    /**
     * Whether the current step must play out before another action may start: an action's bank
     * entry names the step from which it must, or -1.
     */
    public boolean isGrounded(int i) {
        short[] a = steps[i];
        // With a[2] = 2, steps 0 and 1 may be interrupted and steps from 2 on must play out; a
        // negative a[2] never locks.
        return a != null && a[2] >= 0 && step[i] >= a[2];
    }

    /**
     * Ticks spent in the current action. A fall's steps grow with it, so it tells how fast a fall or
     * a dash has become.
     */
    public int getFallSpeed(int i) {
        return ticks[i];
    }

    /**
     * One step on. At its end an action loops, or hands on to the action its bank names.
     */
    public void updateFrame(int i) {
        short[] a = steps[i];
        // Entities with no record, or in a list built without animation, stay on their step.
        if (a == null || !animated)
            return;
        // Counts every step of the current action, loops included, until setAction resets it.
        ticks[i]++;
        step[i]++;
        // A record holds (length - 3) / 3 steps; with 4 steps, reaching step 4 ends the action.
        if (step[i] >= (a.length - 3) / 3) {
            // A negative next action, or the current one, loops back to step a[1] and keeps ticks
            // running; any other action starts at step a[1] with ticks reset.
            if (a[0] < 0 || a[0] == action[i])
                step[i] = a[1];
            else
                setAction(i, a[0], a[1]);
        }
    }

    public void update(int i) {
        updateFrame(i);
    }

    /**
     * Moves by the current step's motion, mirrored when facing left; that is this tick's step.
     */
    public void animate(int i) {
        dirX[i] = getVelX(i);
        // Index 2 of a step is dy, which facing never mirrors.
        dirY[i] = motion(i, 2);
        x[i] += dirX[i];
        y[i] += dirY[i];
    }

    /**
     * Moves by the entity's own drift.
     */
    public void advance(int i) {
        // Drift x is mirrored like the motion; drift y is not.
        x[i] += facingLeft[i] ? -driftX[i] : driftX[i];
        y[i] += driftY[i];
    }

    public int getDirX(int i) {
        return dirX[i];
    }

    public int getDirY(int i) {
        return dirY[i];
    }

    /**
     * The horizontal step the next animate applies.
     */
    public int getVelX(int i) {
        // Index 1 of a step is dx, negated when facing left.
        return facingLeft[i] ? -motion(i, 1) : motion(i, 1);
    }

    private int motion(int i, int k) {
        short[] a = steps[i];
        // Steps start at index 3, three values each (frame, dx, dy); step 2 reads a[9], a[10] and
        // a[11].
        return a == null ? 0 : a[step[i] * 3 + 3 + k];
    }

    private short[] frame(int i) {
        short[] a = steps[i];
        // A step's first value is an index into its bank's frame table.
        return a == null ? null : SoundPlayer.getFrame(bank[i], a[step[i] * 3 + 3]);
    }

    /**
     * Frame value k: 4 to 7 the body box, 8 to 11 the hit box, as x, y, width and height from the
     * entity's place. Facing left mirrors the x offsets inside the frame's width.
     */
    private int box(int i, int k) {
        short[] f = frame(i);
        if (f == null)
            return 0;
        // Mirrors x inside the frame width f[2]: a box at x 4 and width 8 in a 32-wide frame
        // becomes 32 - 4 - 8 = 20.
        if (facingLeft[i] && (k == 4 || k == 8))
            return f[2] - f[k] - f[k + 2];
        // With no frame, every box value is 0.
        return f[k];
    }

    public int getBoundX(int i) {
        return box(i, 4);
    }

    public int getBoundY(int i) {
        return box(i, 5);
    }

    public int getBoundWidth(int i) {
        return box(i, 6);
    }

    public int getBoundHeight(int i) {
        return box(i, 7);
    }

    public int getHitOffsetX(int i) {
        return box(i, 8);
    }

    public int getHitOffsetY(int i) {
        return box(i, 9);
    }

    public int getHitWidth(int i) {
        return box(i, 10);
    }

    public int getHitHeight(int i) {
        return box(i, 11);
    }

    /**
     * Draws the current frame's image region over its body box on the map view, mirrored when
     * facing left, while the entity is shown.
     */
    public void draw(Graphics g, int i) {
        short[] f = frame(i);
        if (!visible[i] || f == null)
            return;
        // Drawn at the entity's place plus the body box offset, which getBoundX has already
        // mirrored, converted through TileMap.relativeX and relativeY.
        g.drawRegion(SoundPlayer.getImage(bank[i]), f[0], f[1], f[2], f[3],
                facingLeft[i] ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                TileMap.relativeX(x[i] + getBoundX(i)), TileMap.relativeY(y[i] + getBoundY(i)), Graphics.TOP | Graphics.LEFT);
    }
}
