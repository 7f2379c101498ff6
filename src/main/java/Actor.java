/*
 * Models one game entity whose behaviour is chosen by the integer kind that configure stores. Kind
 * 1 becomes playerUnit; other kinds cover scripted units, projectiles, timed and area triggers,
 * fused blasts and short-lived effects. Positions are fixed point with 8 fractional bits, so the
 * code shifts by 8 before it calls the stage or the sprite. update saves prevX, drains runScript
 * and applies kind-specific movement and interactions; collide does per-kind placement work and
 * ends by calling render. Scripts come from the static animBanks: enqueueCommand fills a ring of
 * two-byte entries, runScript loads the head entry through loadScript, tests its condition records
 * against conditionBits from updateConditions and checkCondition, and hands matching commands to
 * executeCommand.
 */
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Actor {
    /**
     * Drawn by render. updateFrame, setAnimation and stepAnimation return at once when it is null,
     * as it is for actors built with the int constructor.
     */
    private Sprite3D sprite;
    /**
     * Fixed point with 8 fractional bits: posX >> 8 is the coordinate handed to the stage and the
     * sprite, and one cell is cellWidth << 8.
     */
    public int posX;
    public int posY;
    public int posZ;
    /**
     * posX as it was at the start of the current update tick.
     */
    private int prevX;
    /**
     * Base light for render, 1664 from initialize; render quarters it while stateFlags bit 0x08 is
     * set.
     */
    private int lightLevel;
    /**
     * The four nearest fields are running minima written by kind-2 updates for units on the side
     * that command 2 moves playerUnit toward. A value of -1 means none yet, and the dx and dy
     * minima can come from different units.
     */
    public static int nearestDist;
    public static int nearestDx;
    public static int nearestAbsDy;
    public static int nearestDy;
    /**
     * Set by configure for kind 1, so it holds the kind-1 actor configured last; kind-2 updates
     * dereference it and its subUnits.
     */
    public static Actor playerUnit;
    /**
     * Index handed to sprite.setFrame; command 0 sets it to -1 first so that setAnimation treats
     * any frame as a change.
     */
    public int animId;
    /**
     * Advances by frameStep in stepAnimation and wraps to 0 in updateFrame.
     */
    public int animFrame;
    /**
     * Only bits 0xC0 are used, XORed with the same bits of stateFlags to form renderMode.
     */
    public int renderFlags;
    public int frameOffset;
    public int frameStep = 1;
    /**
     * Bit field read across all methods. Bit 0x80 sets facing: commands 2 and 4 move toward
     * negative x while it is clear. Bit 0x20 makes render skip the actor and bit 0x08 dims its
     * light. Command 9 sets and clears bits 0x200 and 0x400. Bit 0x01 is set by the defeat and
     * trigger branches, and several scans skip actors that have it.
     */
    public int stateFlags;
    /**
     * Counts animation wraps unless holdFrame is set; setAnimation zeroes it on a change.
     * runScript's second phase waits while it is 0, and collide drops effect actors once it is
     * above 0.
     */
    public int loopCount;
    /**
     * Rectangle {left, top, right, bottom} in coarse units. It is cached: getBounds recomputes it
     * only when boundsDirty is false, and callers receive this same array.
     */
    public int[] bounds = new int[4];
    /**
     * True means bounds is current and getBounds returns it untouched. setPosition, snapToGrid,
     * updateFrame and the move commands set it false to force a recompute. placeAt and kinds 10
     * and 60 set it true after writing their own box, and getBounds has no case for kinds 9, 10 or
     * 60.
     */
    public boolean boundsDirty;
    /**
     * Copied from source[0]; a kind-2 unit with variant 8 starts with attr 5 at -1.
     */
    public int variant;
    public int kind;
    /**
     * Per-kind slots. For kinds 1 and 7, attr 0 is the value fire reads as an angle, attr 1 its
     * per-tick rate and attr 2 the previous rate; kind 1 also uses attrs 5 to 7 as counters. Kind
     * 2 keeps five action offsets in 0 to 4, a mode in 5, walk targets in 6 to 8, its original
     * flags in 9, a failure counter in 10 and a reach in 11.
     */
    public int[] attrs = new int[12];
    /**
     * Condition bits in runScript that overlap this mask are also sent to checkCondition. Kind 1
     * uses 0xF00F, which covers the key nibble and the move nibble that checkCondition reads, and
     * kind 2 uses 0xF000. A nonzero low nibble makes phase changes clear cmdGate. Kinds 11, 12 and
     * 51 reuse it as the action script number to run.
     */
    public int hitMask;
    /**
     * Helper actors. Kind 1 uses five slots: 1 holds the kind-9 line it places in updateFollower,
     * 2 the unit it currently holds, 3 the candidate found by updateConditions and 4 a marker
     * effect. Kinds 2 and 7 use slot 0.
     */
    public Actor[] subUnits;
    /**
     * Overwritten by updateConditions on each script pass and by commands 9 and 12.
     */
    public Actor target;
    /**
     * Added to the position on each update for kinds 1, 2, 7 and 13; kind 11 keeps its reload
     * period here and kind 51 its fuse count.
     */
    public int velX;
    public int velY;
    /**
     * Kinds 1 and 2 lose it in takeHit and reach their defeat branch at 0 or below; kind 11 counts
     * it down to its script, and kind 6 takes it from source[6].
     */
    public int timer;
    /**
     * Grid spacing in coarse units, used by snapToGrid, walkTo and the move commands. configure
     * sets both to 115 only for kind 7 and only while cellWidth is 0. snapToGrid divides by them,
     * so they must be nonzero before any actor snaps.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Indexed by GameCanvasMain.levelIndex to seed kind 1's attr 6.
     */
    public static final byte[] initialCounters = new byte[] {5, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * When true, an animation wrap leaves loopCount unchanged, so a script waiting in its second
     * phase stays there.
     */
    private boolean holdFrame;
    public static int renderMode;
    /**
     * Static buffers reused by every kind-9 collide call for one renderPrimitives line, drawn with
     * the texture that kind-9 configure stores.
     */
    private static int[] primCoords = new int[6];
    private static int[] primExtra = new int[1];
    private static int[] primTexCoords = new int[1];
    private static int[] primColors = new int[1];
    private static Texture texture;
    /**
     * Operand width for each command byte 0 to 14 in a script block. A value of 1 reads one byte
     * and 2 reads two bytes, low byte first; any other value skips one byte and reuses the
     * previous operand.
     */
    public byte[] effectKinds = {1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1};
    /**
     * Operand width in bytes for condition opcodes 0 to 4, read little-endian by runScript.
     */
    public byte[] operandSizes = {0, 1, 1, 2, 4};
    /**
     * Keys released since the current script phase began (kind 1); updateConditions sets condition
     * bit 0x40 while any of them is held again.
     */
    public int cmdGate;
    /**
     * Banks of script lists filled by loadAnimBank; kinds 1 and 7 use bank 0 and kind 2 uses bank
     * 1 + levelIndex.
     */
    public static byte[][][] animBanks;
    /**
     * Ring of two-byte entries: a script number, then phase 0, 1 or 2. Entries sit at even offsets
     * 0 to 60, and head equal to tail means empty; enqueueCommand never compares against
     * queueHead.
     */
    public byte[] commandQueue;
    public int queueHead;
    public int queueTail;
    /**
     * The list of scripts this actor runs; a queued command number indexes it.
     */
    public byte[][] scripts;
    /**
     * Script currently running, or null while idle. Clearing it and setting queueTail to queueHead
     * is how other code drops everything pending.
     */
    public byte[] script;
    /**
     * Offset of the current phase's header. Each phase starts with a byte giving its whole length,
     * then four event-mask bytes, then condition records.
     */
    public int scriptPos;
    /**
     * Incremented after every pass over a phase and reset to 0 only when a phase 0 finishes, so it
     * counts passes since that point; condition opcode 1 compares against it.
     */
    public int scriptTick;
    /**
     * The four header bytes of the current phase, low byte first; updateConditions computes only
     * the condition bits that this mask asks for.
     */
    public long eventMask;
    /**
     * Condition bits built by updateConditions and tested by runScript; loadScript clears them.
     */
    public long conditionBits;

    static {
        short[] fives = new short[]{5, 5, 5, 5, 5};
    }

    /**
     * Spawns a kind-13 shot registered in bucket 3. It uses FigureSprite 5 and a source array in
     * the layout that configure reads for kind 13: variant, x, y, facing bits, angle, curve
     * parameter and a start offset. Kind 1 takes its angle from attr 0 >> 8, and other kinds use
     * 0. With facing bit 0x80 clear the angle becomes 285 - angle, the same mirroring that update
     * and updateFollower use; for example, attr 0 of 20 << 8 gives 265.
     */
    public final void fire() {
        int facingFlag = 0;
        int startX = this.posX;
        int startY = this.posY;
        int angle;
        int curveParam;
        if (kind == 1) {
            angle = getAttr(0) >> 8;
            curveParam = 12288;
        } else {
            angle = 0;
            curveParam = 10240;
        }
        if ((stateFlags & 0x80) != 0) {
            facingFlag = 128;
        } else {
            angle = 285 - angle;
        }
        int shotY;
        // Listed animations start the shot 61440 above the feet, which is 240 coarse units, and
        // others 92160, which is 360: the same two heights that update uses for the line anchor.
        if (kind == 1 && (animId >= 96 && animId <= 109 || animId == 4 || animId == 64) || kind == 2 && animId == 1) {
            shotY = startY - 61440;
        } else {
            shotY = startY - 92160;
        }
        int[] source = {0, startX, shotY, facingFlag, angle, curveParam, 220};
        new Actor(FigureSprite.getSprite(5), 13, source, 3);
    }

    public final int getTravelDistance() {
        // Subtraction binds tighter than the shift, so this is (posX - prevX) >> 8. The arithmetic
        // shift rounds down, so a move of -300 gives -2 and a result of 2, while +300 gives 1.
        return Math.abs(posX - prevX >> 8);
    }

    /**
     * Builds an actor whose sprite stays null, so the animation methods skip it.
     */
    public Actor(int spriteId, int column, int[] source, int bucket) {
        initialize(null, column, source, bucket);
    }

    public Actor(Sprite3D sprite, int column, int[] source, int bucket) {
        initialize(sprite, column, source, bucket);
    }

    /**
     * Order matters here. The queue must exist before configure, because kinds 1, 2 and 7 enqueue
     * their first script there. Registration runs last, so the list receives a configured actor.
     * Passing -1 for column or bucket leaves the actor unconfigured or unregistered, which is how
     * helpers owned by another actor are made.
     */
    private void initialize(Sprite3D sprite, int column, int[] source, int bucket) {
        if (this.bounds == null) this.bounds = new int[4];
        this.sprite = sprite;
        this.frameStep = 1;
        // Default depth; no other method in the class writes posZ, and render and the kind-42
        // markCell call shift it by 8.
        this.posZ = 121600;
        this.lightLevel = 1664;
        updateFrame();
        commandQueue = new byte[62];
        if (column != -1) {                         // -1 = skip configure
            configure(column, source);
        }
        if (bucket != -1) {                         // -1 = skip register
            GameCanvasMain.registerActor(this, bucket);
        }
    }

    /**
     * Sets kind and applies the per-kind setup. Kinds 1, 2, 6, 7, 10, 11, 12, 13, 50, 51 and 60
     * read source, so source may be null only for other kinds, such as 9 and 42, which helpers
     * pass. Each block tests a different kind value, so at most one of them runs.
     */
    public final void configure(int column, int[] source) {
        this.kind = column;
        if (source != null) {
            // Generic position from the low 16 bits of source[1] and source[2], each multiplied by
            // 115, with x shifted two more bits: source[1] = 10 and source[2] = 10 give 4600 and
            // 1150. Kind 13 replaces this position below.
            setPosition(((source[1] & 0xFFFF) * 115) << 2, (source[2] & 0xFFFF) * 115);
            this.variant = source[0];
        }
        // The kind-1 unit becomes playerUnit and gets an unregistered kind-9 line in slot 1, which
        // it places and shows itself. Attrs 5 and 6 start at 7 and at the level's initialCounters
        // entry, and attr 7 starts at 120, the cap that update drains and refills.
        if (this.kind == 1) {
            playerUnit = this;
            subUnits = new Actor[5];
            subUnits[1] = new Actor(ParticleEffect.create((byte) 4), 9, null, -1);
            this.hitMask = 0xF00F;
            this.stateFlags |= 0x100 | source[3] | 0x800;
            scripts = animBanks[0];
            // source[4] is the first script; snapToGrid then resolveTerrain set the start cell and
            // lift the unit out of blocked tiles.
            enqueueCommand(source[4]);
            snapToGrid();
            resolveTerrain();
            timer = 60;
            setAttr(5, 7);
            setAttr(6, initialCounters[GameCanvasMain.levelIndex]);
            setAttr(7, 120);
        }

        // Kind 13 keeps start x, start y, angle and curve parameter in attrs 0 to 3 and asks
        // routeCurved for an end point, which it stores in attrs 4 and 5 in fixed point. The
        // position jumps source[6] steps along the heading, then steps back one velocity, so the
        // first update lands on that spot.
        if (this.kind == 13) {
            this.stateFlags = 0x100 | source[3];
            setAttr(0, source[1]);
            setAttr(1, source[2]);
            setAttr(2, source[4]);
            setAttr(3, source[5]);
            setPosition(source[1], source[2]);
            int[] dynPoint = GameCanvasMain.currentStage.routeCurved(getAttr(0) >> 8, getAttr(1) >> 8, getAttr(2), 1600, getAttr(3));
            setAttr(4, dynPoint[0] << 8);
            setAttr(5, dynPoint[1] << 8);
            dynPoint[0] <<= 8;
            dynPoint[1] <<= 8;
            // source[4] = 285 gives -2048, and 0 gives 0.
            int ang = -(source[4] * 2048) / 285;
            int cosVal = Util3D.cos(ang) >> 4;
            int sinVal = Util3D.sin(ang) >> 4;
            posX += cosVal * source[6];
            posY += sinVal * source[6];
            velX = cosVal * 460;
            velY = sinVal * 460;
            posX += -velX;
            posY += -velY;
            // The end point is pulled back 580 steps along the heading; update removes the shot
            // once its next step would cross attr 4.
            dynPoint[0] += -(cosVal * 580);
            dynPoint[1] += -(sinVal * 580);
            // With zero velocity the end point is the current position, so update removes the shot
            // on its first tick.
            if (velX == 0 && velY == 0) {
                dynPoint[0] = posX;
                dynPoint[1] = posY;
            }
            setAttr(4, dynPoint[0]);
            setAttr(5, dynPoint[1]);
        }

        // Kind 7 runs bank-0 scripts like kind 1 and keeps source[5] and source[6] in attrs 4 and
        // 5. It gets a kind-9 helper in slot 0 only when source[6] is 1, and update reads that
        // helper exactly when attr 5 is 1. This block is the only place that gives cellWidth and
        // cellHeight their value of 115.
        if (this.kind == 7) {
            subUnits = null;
            this.stateFlags |= 0x100 | source[3] | 0x800;
            scripts = animBanks[0];
            enqueueCommand(source[4]);
            setAttr(4, source[5]);
            setAttr(5, source[6]);
            if (cellWidth == 0) {
                cellWidth = 115;
                cellHeight = 115;
            }
            if (source[6] == 1) {
                subUnits = new Actor[1];
                subUnits[0] = new Actor(ParticleEffect.create((byte) 4), 9, null, -1);
            }
        }

        // Kind 2 copies five action offsets from source[4..8]; command 1 and the first script add
        // them to the level's actionTable entries.
        if (this.kind == 2) {
            subUnits = new Actor[1];
            for (int idx = 0; idx <= 4; idx++) {
                setAttr(idx, source[4 + idx]);
            }
            this.hitMask = 0xF000;
            // Bit 0x20 in the source flags is moved to 0x10000000 before it reaches stateFlags.
            // The unit is then not hidden by render but is still left out of nearest tracking in
            // update. The caller's source array is changed as well.
            if ((source[3] & 0x20) != 0) {
                source[3] &= 0xFFFFFFDF;
                source[3] |= 0x10000000;
            }
            this.stateFlags = source[3] | 0x1000;
            // Scripts come from bank 1 + levelIndex, and the first one is the level's
            // actionTable[0] entry plus attr 0.
            scripts = animBanks[1 + GameCanvasMain.levelIndex];
            enqueueCommand(GameCanvasMain.actionTable[0][GameCanvasMain.levelIndex] + getAttr(0));
            // cellWidth must already be nonzero here, since snapToGrid divides by it and attrs 7
            // and 8 scale by it.
            snapToGrid();
            resolveTerrain();
            // attr 9 keeps the original flags so that command 10 can restore the starting facing.
            // attr 11 is a reach, compared with fixed-point x distances.
            setAttr(9, source[3]);
            setAttr(11, source[11] * 115);
            if (this.variant == 8) {
                setAttr(5, -1);
            } else {
                setAttr(5, 0);
            }
            // Walk targets for command 10 arg 3, picked by attr 5 values 1 to 3: the start x, then
            // that x moved source[9] and source[10] cells. With cellWidth 115 and source[9] = 3,
            // attr 7 is posX + 88320.
            setAttr(6, posX);
            setAttr(7, posX + ((source[9] * cellWidth) << 8));
            setAttr(8, posX + ((source[10] * cellWidth) << 8));
            timer = 3;
        }

        // Kind 9 is a line primitive. Attrs 5 and 6 are its two colours, picked by attr 0 bit 0 in
        // collide, and the texture is shared through a static field.
        if (this.kind == 9) {
            setAttr(5, 0xFF0000);
            setAttr(6, 11010048);
            setAnimation(0);
            texture = TextureBank.getDefaultTexture(0, 0);
        }

        // Kind 6 starts animation source[5] with timer source[6]; getBounds gives it a square box
        // 230 units wide.
        if (this.kind == 6) {
            setAnimation(source[5]);
            this.timer = source[6];
        }

        // Kind 60 is an area whose size is source[3] and source[4] scaled by 115 >> 8. Its box is
        // fixed here and boundsDirty stays true, so getBounds keeps it. While the player overlaps
        // it, update passes attrs 2 and 4 to the stage's setState.
        if (this.kind == 60) {
            this.stateFlags = 32;
            setAttr(0, source[3] * 115 >> 8);
            setAttr(1, source[4] * 115 >> 8);
            setAttr(2, source[5]);
            setAttr(4, source[6]);
            setBound(0, posX >> 8);
            setBound(1, posY >> 8);
            setBound(2, (posX >> 8) + getAttr(0));
            setBound(3, (posY >> 8) + getAttr(1));
            this.boundsDirty = true;
        }

        // Kind 10 is a hidden area (bit 0x20) whose box update widens by one cell on entry; attr 2
        // is the script it runs.
        if (this.kind == 10) {
            this.stateFlags = 0x20 | source[3];
            setAttr(0, source[4] * 115 >> 8);
            setAttr(1, source[5] * 115 >> 8);
            setAttr(2, source[6]);
            setBound(0, posX >> 8);
            setBound(1, posY >> 8);
            setBound(2, (posX >> 8) + getAttr(0));
            setBound(3, (posY >> 8) + getAttr(1));
            this.boundsDirty = true;
        }

        // Kind 11 is a timer: velX keeps the period source[1] for reloading, timer counts it down,
        // and hitMask is the script run at expiry.
        if (this.kind == 11) {
            this.stateFlags = 0x21 | source[3];
            this.velX = source[1];
            this.timer = source[1];
            this.hitMask = source[2];
        }
        // Kind 12 runs script hitMask once per overdrive period. It starts with bit 0x01 set, so
        // its first run waits for overdrive.
        if (this.kind == 12) {
            this.stateFlags = 0x21 | source[3];
            this.hitMask = source[4];
        }

        // Kind-42 effects only gain bit 0x100 here; collide removes them after one loop.
        if (this.kind == 42) {
            this.stateFlags |= 0x100;
        }

        // Kind 50 runs script attr 2 whenever takeHit reaches it; getBounds gives it a square box
        // 460 units wide.
        if (this.kind == 50) {
            this.stateFlags = 0x2000 | source[3];
            setAnimation(source[4]);
            setAttr(2, source[5]);
        }
        // Kind 51 is fused: takeHit arms velX and update sets it off, with hitMask as the script
        // run when it goes off.
        if (this.kind == 51) {
            this.stateFlags |= 0x2000 | source[3];
            this.hitMask = source[4];
            setAnimation(0);
            snapToGrid();
            updateGroundFlag();
        }
    }

    /**
     * Sets bit 0x08, which dims render, when the tile under the actor has bit 0 set; a tile of -1
     * clears the bit.
     */
    private void updateGroundFlag() {
        int tileId = GameCanvasMain.currentStage.getTile(posX >> 8, posY >> 8);
        if (tileId == -1 || (tileId & 0x01) == 0) {
            stateFlags &= ~0x08;
        } else {
            stateFlags |= 0x08;
        }
    }

    /**
     * Clearing boundsDirty here makes getBounds recompute, since kind 1's box depends on animId.
     * The wrap test is strict: with a frame delay of 0x50000, frames 0 to 5 show, then frame 6
     * wraps to 0 and adds one loop unless holdFrame is set.
     */
    public final void updateFrame() {
        if (this.sprite == null) return;
        this.boundsDirty = false;
        if (this.animFrame > this.sprite.getFrameDelay(this.animId) >> 16) {
            this.animFrame = 0;

            if (!this.holdFrame) this.loopCount++;
        }
        this.frameOffset = this.animFrame << 16;
    }

   /**
    * Case 7 has no break, so kind 7 holds on frame 4 and on every frame in kind 1's list. An
    * out-of-range index falls back to 0. Asking for the current animation keeps animFrame and
    * loopCount, which is why command 0 clears animId first.
    */
   public final void setAnimation(int frame) {
        if (this.sprite == null) return;
        this.holdFrame = false;
        switch(this.kind) {
            case 7:
                if (frame == 4) {
                    this.holdFrame = true;
                }
            case 1:
                if (frame == 15 || frame == 46 || (frame >= 73 && frame <= 79) || frame == 88 || frame == 71) {
                    this.holdFrame = true;
                }
                break;
            case 2:
                if (frame == 24 || frame == 16 || frame == 13 || frame == 2 || frame == 0) {
                    this.holdFrame = true;
                }
                break;
        }
        if (frame >= this.sprite.getFrameCount()) frame = 0;
        if (frame != this.animId) {
            this.animFrame = 0;
            this.loopCount = 0;
        }
        this.animId = frame;
        updateFrame();
    }

    public final void stepAnimation() {
        if (this.sprite == null) {
            return;
        }
        this.animFrame += this.frameStep;
        // Effect sprites, whose getEffectType is above 0, are advanced as ParticleEffect before
        // the wrap test.
        if (this.sprite.getEffectType() > 0) ((ParticleEffect) this.sprite).update();
        updateFrame();
    }

    public final void render(int scrollX, int scrollY, int scrollZ) {
        if ((this.stateFlags & 0x20) != 0) return;
        // Light is set in up to three steps and the last match wins: the base level, a quarter of
        // it under bit 0x08, then 0 for the listed animations.
        GameCanvasMain.currentStage.setLightLevel(this.lightLevel);
        if ((this.stateFlags & 0x08) != 0) {
            GameCanvasMain.currentStage.setLightLevel(this.lightLevel >> 2);
        }

        if (this.kind == 1 && this.animId == 93 || this.kind == 2 && (this.animId == 32 || this.animId == 31)) {
            GameCanvasMain.currentStage.setLightLevel(0);
        }
        if (this.kind == 13) {
            renderMode = 0;
            FigureSprite.setRotation(2048 - ((getAttr(2) << 11) / 285));
        } else {
            // & binds tighter than ^, so this is (renderFlags & 0xC0) ^ (stateFlags & 0xC0). If
            // both have 0x80 the result is 0, and if only one has it the result is 0x80. Kind 13
            // instead draws with mode 0 and a rotation from attr 2, which is reset after drawing
            // so later actors draw unrotated.
            renderMode = this.renderFlags & 0xC0 ^ this.stateFlags & 0xC0;
        }
        this.sprite.setFrame(this.animId);
        this.sprite.drawFrame(this.frameOffset, (this.posX >> 8) - scrollX, (this.posY >> 8) - scrollY, (this.posZ >> 8) - scrollZ, renderMode);
        if (this.kind == 13) {
            FigureSprite.setRotation(0);
        }
    }

    /**
     * Builds a box around the feet for kinds 1, 2, 6, 13, 50 and 51 and marks it current; other
     * kinds return whatever placeAt or configure stored. Kinds 1 and 2 get a box 230 wide and 460
     * tall above the feet. At coarse (1000, 2000), kind 1 gets [885, 1540, 1115, 2000]; in
     * animation 25 with bit 0x80 clear it moves down 460 and right 115, to [1000, 2000, 1230,
     * 2460].
     */
    public final int[] getBounds() {
        // Callers that change the returned array, as takeHit and kind 10 do, change the cached box
        // until the next recompute.
        if (this.boundsDirty) return this.bounds;
        this.boundsDirty = true;
        switch(this.kind) {
            case 1:
            case 2:
                setBound(0, (this.posX >> 8) - 115);
                setBound(2, (this.posX >> 8) + 115);
                setBound(1, (this.posY >> 8) - 460);
                setBound(3, this.posY >> 8);
                if (this.kind == 1 && (this.animId == 25 || this.animId == 44 || this.animId == 42 || this.animId == 50 || this.animId == 43)) {
                    setBound(1, this.bounds[1] + 460);
                    setBound(3, this.bounds[3] + 460);
                    if ((this.stateFlags & 0x80) != 0) {
                        setBound(0, this.bounds[0] - 115);
                        setBound(2, this.bounds[2] - 115);
                    } else {
                        setBound(0, this.bounds[0] + 115);
                        setBound(2, this.bounds[2] + 115);
                    }
                }
                break;
            case 6:
            case 13:
                setBound(0, (this.posX >> 8) - 115);
                setBound(2, (this.posX >> 8) + 115);
                setBound(1, (this.posY >> 8) - 115);
                setBound(3, (this.posY >> 8) + 115);
                break;
            case 50:
                setBound(0, (this.posX >> 8) - 230);
                setBound(2, (this.posX >> 8) + 230);
                setBound(1, (this.posY >> 8) - 230);
                setBound(3, (this.posY >> 8) + 230);
                break;
            case 51:
                setBound(0, (this.posX >> 8) - 115);
                setBound(2, (this.posX >> 8) + 115);
                setBound(1, (this.posY >> 8) - 115);
                setBound(3, this.posY >> 8);
        }
        return this.bounds;
    }

    /**
     * action is the damage amount. Negative values, sent by command 9, take kind 2's knockdown
     * path. sourceX is only compared with prevX to choose which way the hit effect faces. Returns
     * the spawned effect, already registered in list 3, or null.
     */
    public final Actor takeHit(int action, int sourceX, int sourceY) {
        Actor newActor = null;
        switch(this.kind) {
            case 1: {
                // The hit effect lands at a random height within the 115 units below the box top
                // plus 115, and 230 lower with bit 0x20000. b is the cached box, so the += 115
                // stays in it until the next recompute.
                int rnd = GameCanvasMain.random.nextInt();
                // If the timer was already at or below 0, the effect still spawns but the defeat
                // handling below is skipped, so that handling runs only once.
                boolean wasFreeze = this.timer <= 0;
                int[] b = getBounds();
                b[1] += 115;
                int targetY = b[1] + Math.abs(rnd) % 115;
                if ((this.stateFlags & 0x20000) != 0) {
                    targetY += 230;
                }
                GameCanvasMain.vibrate(1000, 100);
                this.timer -= action;
                // A nonzero progress[1] refills the timer to 60 after each hit.
                if (GameCanvasMain.progress[1] != 0) this.timer = 60;
                newActor = new Actor(ParticleEffect.create((byte) 2), 42, null, -1);
                if (this.prevX > sourceX) {
                    ((ParticleEffect) newActor.sprite).reverse();
                    newActor.setPosition(this.posX, targetY << 8);
                } else {
                    newActor.setPosition(this.posX, targetY << 8);
                }
                if (wasFreeze) {
                    break;
                }
                // On defeat, a held unit is released through command 9 arg 4 and the line helper
                // is hidden. Bit 0x01 is set and the queue is emptied, so the death script queued
                // next runs at once.
                if (this.timer <= 0) {
                    if (this.subUnits[2] != null) {
                        executeCommand(9, 4);
                    }
                    this.subUnits[1].stateFlags |= 0x20;
                    this.stateFlags |= 1;
                    this.script = null;
                    this.queueTail = this.queueHead;
                    // In animations 25, 44 and 26 the unit also moves one cell toward negative x
                    // when bit 0x80 is set, or toward positive x otherwise, and two cells down,
                    // with a downward speed of half a cell. With cellHeight 115, posY grows by
                    // 58880 and velY becomes 14720.
                    if (this.animId == 25 || this.animId == 44 || this.animId == 26) {
                        this.posX += ((this.stateFlags & 0x80) != 0 ? -256 : 256) * cellWidth;
                        this.posY += cellHeight << 9;
                        this.velY = cellHeight << 7;
                        this.boundsDirty = false;
                        enqueueCommand(180);
                    } else if ((this.stateFlags & 0x20000) != 0) {
                        enqueueCommand(206);
                    } else {
                        enqueueCommand(207);
                    }
                    GameCanvasMain.runActionScript(1010, this);
                } else {
                    // A survived hit sets bit 0x02; updateConditions reports it once as condition
                    // bit 0x20 and then clears it.
                    this.stateFlags |= 2;
                }
                break;
            }
            case 2:
                // Damage counts double, plus once more in animation 34 or when attr 5 is not 4, -1
                // or 3: action 2 with attr 5 at 0 takes 6. A negative action raises the timer the
                // same way, with -1 adding 2 or 3.
                this.timer -= action << 1;
                if (this.animId == 34 || this.getAttr(5) != 4 && this.getAttr(5) != -1 && this.getAttr(5) != 3) {
                    this.timer -= action;
                }
                if (action < 0) {
                    // Bit 0x8000 records that this actor was counted in stats[2], so the defeat
                    // branch can take that count back.
                    if ((this.stateFlags & 1) == 0) {
                        this.stateFlags |= 0x8000;
                        GameCanvasMain.stats[2]++;
                        GameCanvasMain.meterTarget += GameCanvasMain.scoreTable[GameCanvasMain.levelIndex] >> GameCanvasMain.levelCosts2[GameCanvasMain.levelIndex];
                    } else {
                        this.stateFlags &= -32769;
                    }
                    this.script = null;
                    this.queueTail = this.queueHead;
                    enqueueCommand(24);
                    this.stateFlags |= 1;
                    if (this.subUnits[0] != null) {
                        GameCanvasMain.unregisterActor(this.subUnits[0]);
                        this.subUnits[0] = null;
                    }
                } else if ((this.stateFlags & 1) != 0 && action < 5 || this.timer > 0) {
                    newActor = new Actor(ParticleEffect.create((byte) 2), 42, null, -1);
                    if (this.prevX < sourceX) {
                        ((ParticleEffect) newActor.sprite).reverse();
                    }
                    if ((this.stateFlags & 1) == 0) {
                        this.script = null;
                        this.queueTail = this.queueHead;
                        enqueueCommand(22);
                        enqueueCommand(23);
                        if (this.getAttr(5) == 4) {
                            executeCommand(1, GameCanvasMain.actionTable[4][GameCanvasMain.levelIndex]);
                        } else {
                            executeCommand(1, GameCanvasMain.actionTable[3][GameCanvasMain.levelIndex]);
                        }
                    }
                } else {
                    // Otherwise the unit is defeated: stats[3] and the meter go up and its effect
                    // is removed. It snaps to its cell, script 24 replaces everything pending, and
                    // bit 0x01 is set.
                    if ((this.stateFlags & 0x8000) != 0) {
                        --GameCanvasMain.stats[2];
                        this.stateFlags &= -32769;
                    }
                    GameCanvasMain.stats[3]++;
                    GameCanvasMain.meterTarget += GameCanvasMain.scoreTable[GameCanvasMain.levelIndex] >> GameCanvasMain.levelCosts[GameCanvasMain.levelIndex];
                    if (this.subUnits[0] != null) {
                        GameCanvasMain.unregisterActor(this.subUnits[0]);
                        this.subUnits[0] = null;
                    }
                    this.snapToGrid();
                    newActor = new Actor(ParticleEffect.create((byte) 2), 42, null, -1);
                    if (this.prevX < sourceX) {
                        ((ParticleEffect) newActor.sprite).reverse();
                    }
                    this.script = null;
                    this.queueTail = this.queueHead;
                    this.enqueueCommand(24);
                    this.stateFlags |= 1;
                }
                // Clears bits 0x200 and 0x400 on every kind-2 hit, as command 9 arg 0 does.
                this.stateFlags &= -1537;
                break;
            case 50:
                // Kind 50 runs its script on every hit and restarts animation 0.
                GameCanvasMain.runActionScript(this.getAttr(2), this);
                this.setAnimation(0);
                break;
            case 51:
                // The first hit arms the fuse at 1, and a hit under 5 sets it to 5, so the next
                // increment in update passes 5 and the mine goes off. When update's own proximity
                // check made the hit, that happens in the same tick. A strong hit, such as another
                // blast's 60, on an unarmed mine leaves it at 1, five updates from going off; on
                // an armed mine it changes nothing.
                if (this.velX == 0) {
                    ++this.velX;
                }
                if (action < 5) {
                    this.velX = 5;
                }
        }
        if (newActor != null) {
            // Effects are registered in bucket 3 here, which is why they were built with bucket
            // -1.
            GameCanvasMain.registerActor(newActor, 3);
        }
        return newActor;
    }

    public final void update() {
        // prevX holds the position from before this tick; getTravelDistance and the effect facing
        // in takeHit depend on it.
        this.prevX = this.posX;
        // currentTile is read before the scripts move the unit, so the splash checks below see the
        // tile it started the tick on.
        int currentTile = 0;
        Actor newActor = null;
        if (this.kind == 1 || this.kind == 2) {
            currentTile = GameCanvasMain.currentStage.getTile(this.posX >> 8, this.posY >> 8);
        }

        // runScript returns true after each phase change, script end or stop. A tick can therefore
        // run several phases, and it ends once runScript reports waiting or idle.
        while(this.runScript()) {
        }

        switch(this.kind) {
            case 1: {
                setPosition(this.posX + this.velX, this.posY + this.velY);
                int[] b = getBounds();
                // The new tile is sampled at the box's centre x and at the feet.
                int newTile = GameCanvasMain.currentStage.getTile(b[0] + b[2] >> 1, this.posY >> 8);
                // Entering a tile of class 10 spawns a splash above it
                if ((currentTile & 14) != 10 && (newTile & 14) == 10) {
                    GameCanvasMain.playSfx(0, 1, 100, 1);
                    Actor particle = new Actor(ParticleEffect.create((byte) 11), 42, null, 3);
                    particle.setPosition(this.posX, this.posY);
                    // A tile of -1 gives 14 under the mask, so the climb also stops at the map
                    // edge.
                    while ((GameCanvasMain.currentStage.getTile(this.posX >> 8, particle.posY >> 8) & 14) == 10) {
                        particle.posY -= 256;
                    }

                    GameCanvasMain.applyScoreEvent(this, 2);
                }

                // attr 7 drains by 1 per tick while the unit is in a class-10 tile with bit
                // 0x20000 set, and refills by 2 up to 120 otherwise. From 120 it reaches -1 after
                // 121 ticks and stays there, taking 1 from the timer each tick.
                if ((newTile & 14) == 10 && (this.stateFlags & 0x20000) != 0) {
                    this.addAttr(7, -1);
                    if (this.getAttr(7) < 0) {
                        this.setAttr(7, -1);
                        --this.timer;
                    }
                } else {
                    this.addAttr(7, 2);
                    if (this.getAttr(7) > 120) {
                        this.setAttr(7, 120);
                    }
                }

                // A timer run down without a hit still goes through takeHit's defeat branch, and
                // the bit 0x01 set there keeps this from repeating.
                if (this.timer <= 0 && (this.stateFlags & 1) == 0 && GameCanvasMain.subState == 0) {
                    this.timer = 1;
                    this.takeHit(1, this.posX, this.posY);
                    GameCanvasMain.runActionScript(1010, this);
                }

                // Tiles with low nibble 9 leave bit 0x08 as it was; bit 0x80000 from command 14
                // arg 1 forces it on.
                if ((newTile & 15) != 9) {
                    if (newTile != -1 && (newTile & 1) != 0 || this.getAttr(4) == 1) {
                        this.stateFlags |= 8;
                    } else {
                        this.stateFlags &= -9;
                    }
                }
                if ((this.stateFlags & 0x80000) != 0) this.stateFlags |= 8;
                // While bit 0x200 is set, the line helper's attr 0 climbs by 1 per tick. Command 9
                // arg 1 starts it at -4, so the line shows from the fifth tick, once it is above
                // 0. attrs[0] is clamped to plus or minus 100 << 8 before and after adding the
                // rate attrs[1], which is itself clamped to plus or minus 2048. A rate equal to
                // last tick's is cut to a third, giving 900, 300, 100, 33, 11, 3, 1, 0 when no
                // command 7 adds to it.
                if ((this.stateFlags & 512) != 0) {
                    this.subUnits[1].addAttr(0, 1);
                    if (Math.abs(this.attrs[1]) > 2048) this.attrs[1] = 2048 * (this.attrs[1] >= 0 ? 1 : -1);
                    if (Math.abs(this.attrs[0]) >> 8 > 100) this.attrs[0] = 100 * (this.attrs[0] >= 0 ? 1 : -1) << 8;
                    this.attrs[0] += this.attrs[1];
                    if (Math.abs(this.attrs[0]) >> 8 > 100) this.attrs[0] = 100 * (this.attrs[0] >= 0 ? 1 : -1) << 8;
                    if (this.attrs[1] == this.attrs[2]) this.attrs[1] /= 3;
                    this.attrs[2] = this.attrs[1];

                    // The line's anchor is at the feet x and 240 or 360 above the feet; the lower
                    // anchor is used for animations 96 to 109.
                    this.subUnits[1].attrs[1] = (this.posX >> 8) + ((this.stateFlags & 0x80) != 0 ? 0 : 0);
                    if (this.animId >= 96 && this.animId <= 109) {
                        this.subUnits[1].attrs[2] = (this.posY >> 8) - 240;
                    } else {
                        this.subUnits[1].attrs[2] = (this.posY >> 8) - 360;
                    }
                } else {
                    this.subUnits[1].stateFlags |= 32;
                }

                // progress[1] keeps the timer at 60 on every tick.
                if (GameCanvasMain.progress[1] != 0) this.timer = 60;
                break;
            }
            case 2: {
                this.setPosition(this.posX + this.velX, this.posY + this.velY);
                // Units with bit 0x01 or 0x10000000, and the unit playerUnit holds, are left out
                // of nearest tracking.
                if ((this.stateFlags & 1) == 0 && this != playerUnit.subUnits[2] && (this.stateFlags & 0x10000000) == 0) {
                    boolean playerUnflipped = (playerUnit.stateFlags & 0x80) == 0;
                    int dx = this.posX - playerUnit.posX;
                    // With the player's bit 0x80 clear only units at smaller x count, and with it
                    // set only units at larger x: the side that command 2 moves the player toward.
                    if (playerUnflipped && dx < 0 || !playerUnflipped && dx > 0) {
                        if (nearestDist > Math.abs(dx) || nearestDist == -1) {
                            nearestDist = Math.abs(nearestDx = dx);
                        }
                        int dy = this.posY - playerUnit.posY;
                        if (nearestAbsDy > Math.abs(dy) || nearestAbsDy == -1) {
                            nearestAbsDy = Math.abs(nearestDy = dy);
                        }
                    }
                }

                // 65537 is 0x10001: while bit 0x01 or 0x10000 is set, bit 0x100 mirrors whether a
                // script is running.
                if ((this.stateFlags & 65537) != 0) {
                    if (this.script != null) {
                        this.stateFlags |= 0x100;
                    } else {
                        this.stateFlags &= -257;
                    }
                }
                // 0xD keeps bits 0x01, 0x04 and 0x08, so this needs 0x01 and 0x04 set and 0x08
                // clear. The scan looks for units with 0x1000 and neither 0x01 nor 0x10000, within
                // attr 11 of this one and on the side that each one's command 2 would move it
                // toward. For each, it traces a level route toward it at 360 above the feet, and
                // scores when the stage reports a hit object. The effect is added only when not
                // paused, with haptics on and slot 0 empty.
                if ((this.stateFlags & 0xD) == 5) {
                    for(int i = 0; i < GameCanvasMain.activeActorCount; ++i) {
                        Actor candidate = GameCanvasMain.activeActors[i];
                        if (candidate != null && (candidate.stateFlags & 65537) == 0 && (candidate.stateFlags & 0x1000) != 0 && Math.abs(this.posX - candidate.posX) <= getAttr(11) && ((candidate.stateFlags & 0x80) != 0 || this.posX <= candidate.posX) && ((candidate.stateFlags & 0x80) == 0 || this.posX >= candidate.posX)) {
                            candidate.getBounds();
                            GameCanvasMain.currentStage.findRoute(this.posX >> 8, (this.posY >> 8) - 360, (candidate.posX >> 8) + (this.posX > candidate.posX ? -10 : 10), (this.posY >> 8) - 360, 4096);
                            Actor hitActor = GameCanvasMain.currentStage.hitObject;
                            if (hitActor != null) {
                                if (!GameCanvasMain.paused && GameCanvasMain.hapticsOn && this.subUnits[0] == null) {
                                    this.subUnits[0] = new Actor(ParticleEffect.create((byte) 6), 42, null, 3);
                                    this.subUnits[0].setPosition(this.posX, this.bounds[1] << 8);
                                }
                                GameCanvasMain.applyScoreEvent(this, 3);
                            }
                        }
                    }
                }

                // attr 5 of 5 drops bit 0x1000, which takes the unit out of the scans that look
                // for 0x1000.
                if (this.getAttr(5) == 5) {
                    this.stateFlags &= -4097;
                } else {
                    this.stateFlags |= 0x1000;
                }

                int[] bx = this.getBounds();
                int newTile = GameCanvasMain.currentStage.getTile(bx[0] + bx[2] >> 1, this.posY >> 8);
                if ((currentTile & 14) != 10 && (newTile & 14) == 10) {
                    GameCanvasMain.playSfx(0, 1, 100, 1);
                    Actor particle = new Actor(ParticleEffect.create((byte) 11), 42, null, 3);
                    particle.setPosition(this.posX, this.posY);
                    while ((GameCanvasMain.currentStage.getTile(this.posX >> 8, particle.posY >> 8) & 14) == 10) {
                        particle.posY -= 256;
                    }

                    GameCanvasMain.applyScoreEvent(this, 2);
                }

                if ((newTile & 15) != 9) {
                    if (newTile == -1 || (newTile & 1) == 0) {
                        this.stateFlags &= -9;
                    } else {
                        this.stateFlags |= 8;
                    }
                }

                // With both 0x200 and 0x400 set, the unit hits for 10 whatever actor the stage
                // holds in hitObject at this point, if that actor has bit 0x800.
                if ((this.stateFlags & 512) != 0 && (this.stateFlags & 1024) != 0) {
                    GameCanvasMain.playSfx(5, 1, 100, 0);
                    newActor = GameCanvasMain.currentStage.hitObject;
                    if (newActor != null && (newActor.stateFlags & 2048) != 0) {
                        newActor.takeHit(10, this.posX, this.posY);
                    }
                    return;
                }
                break;
            }
            case 7:
                // Kind 7 integrates attrs 0 and 1 as kind 1 does, except that an unchanged rate is
                // halved instead of cut to a third.
                this.setPosition(this.posX + this.velX, this.posY + this.velY);
                if (Math.abs(this.attrs[1]) > 2048) this.attrs[1] = 2048 * (this.attrs[1] >= 0 ? 1 : -1);
                if (Math.abs(this.attrs[0]) >> 8 > 100) this.attrs[0] = 100 * (this.attrs[0] >= 0 ? 1 : -1) << 8;
                this.attrs[0] += this.attrs[1];
                if (Math.abs(this.attrs[0]) >> 8 > 100) this.attrs[0] = 100 * (this.attrs[0] >= 0 ? 1 : -1) << 8;
                if (this.attrs[1] == this.attrs[2]) this.attrs[1] >>= 1;
                this.attrs[2] = this.attrs[1];
                if (this.animId >= 73 && this.animId <= 24) {
                    this.setAnimation(((this.stateFlags & 1024) != 0 ? 21 : 76) + -(this.getAttr(0) >> 8) * 3 / 80);
                    this.loopCount = -1;
                } else if (this.animId >= 96 && this.animId <= 109) {
                    this.setAnimation(((this.stateFlags & 1024) != 0 ? 106 : 99) + -(this.getAttr(0) >> 8) * 3 / 80);
                    this.loopCount = -1;
                } else {
                    // When the helper exists (attr 5 is 1) and the animation is 73 to 79, the
                    // helper line is shown at a fixed angle per frame, mirrored as in fire.
                    // routeCurved is run from the map centre only to get a direction, which is
                    // normalised to 150 units and added to an anchor 340 above the feet. A zero
                    // length or a direction whose x is 0 leaves the line unplaced.
                    if (this.getAttr(5) == 1) {
                        int ang = 0;
                        if (this.animId >= 73 && this.animId <= 79) {
                            this.subUnits[0].stateFlags &= -33;
                            switch(this.animId) {
                                case 73:
                                    ang = 98;
                                    break;
                                case 74:
                                    ang = 70;
                                    break;
                                case 75:
                                    ang = 32;
                                    break;
                                case 76:
                                    ang = 0;
                                    break;
                                case 77:
                                    ang = -35;
                                    break;
                                case 78:
                                    ang = -55;
                                    break;
                                case 79:
                                    ang = -85;
                                    break;
                            }

                            if ((this.stateFlags & 128) == 0) {
                                ang = 285 - ang;
                            }

                            int ox = (this.posX >> 8) + ((this.stateFlags & 128) != 0 ? 0 : 0);
                            int oy = (this.posY >> 8) - 360 + 20;
                            int cx = GameCanvasMain.currentStage.mapTileW * 115 >> 1;
                            int cy = GameCanvasMain.currentStage.mapTileH * 115 >> 1;
                            int[] dynPoint = GameCanvasMain.currentStage.routeCurved(cx, cy, ang, 1600, 0);
                            dynPoint[0] -= cx;
                            dynPoint[1] -= cy;
                            int dn = Util3D.sqrt(dynPoint[0] * dynPoint[0] + dynPoint[1] * dynPoint[1]);
                            if (dn != 0 && dynPoint[0] != 0) {
                                ox += 150 * dynPoint[0] / dn;
                                oy += 150 * dynPoint[1] / dn;
                                dynPoint[0] += ox;
                                dynPoint[1] += oy;
                                this.subUnits[0].placeAt(ox, oy, dynPoint[0], dynPoint[1]);
                            }
                        } else {
                            this.subUnits[0].stateFlags |= 32;
                        }
                    }
                }
                break;
            case 10:
                // Bit 0x01 disables the area and clears its entered bit 0x400.
                if ((this.stateFlags & 1) != 0) {
                    this.stateFlags &= -1025;
                } else {
                    int[] b0 = GameCanvasMain.playerActor.getBounds();
                    // With bit 0x10 set and the player's bit 0x20000 set, the player's box top is
                    // taken 115 lower; this writes into the player's cached box.
                    if ((this.stateFlags & 16) != 0 && (GameCanvasMain.playerActor.stateFlags & 0x20000) != 0) b0[1] += 115;
                    boolean overlap = this.overlaps(b0);

                    // The box grows by one cell on each side on entry and shrinks back on exit, so
                    // the player must leave the larger box before the area counts as left.
                    // Entering runs script attr 2, and the area is unregistered unless bit 0x02 is
                    // set.
                    if ((this.stateFlags & 1024) != 0 && !overlap) {
                        this.stateFlags &= -1025;
                        this.bounds[0] += cellWidth;
                        this.bounds[2] -= cellWidth;
                        this.bounds[1] += cellHeight;
                        this.bounds[3] -= cellHeight;
                    } else if ((this.stateFlags & 1024) == 0 && overlap) {
                        this.bounds[0] -= cellWidth;
                        this.bounds[2] += cellWidth;
                        this.bounds[1] -= cellHeight;
                        this.bounds[3] += cellHeight;
                        this.stateFlags |= 1024;
                        GameCanvasMain.runActionScript(this.getAttr(2), this);
                        if ((this.stateFlags & 2) == 0) {
                            GameCanvasMain.unregisterActor(this);
                            return;
                        }
                    }
                }
                break;
            case 11:
                if ((this.stateFlags & 1) != 0) {
                    return;
                }

                // With a period of 30 the script runs on the 31st update, when timer reaches -1.
                // Bit 0x02 reloads the timer from velX but also sets 0x01, which stops the
                // countdown at the top of this case while that bit stays set.
                if (--this.timer < 0) {
                    GameCanvasMain.runActionScript(this.hitMask, this);
                    if ((this.stateFlags & 2) == 0) {
                        GameCanvasMain.unregisterActor(this);
                    } else {
                        this.stateFlags |= 1;
                        this.timer = this.velX;
                    }
                }
                break;
            case 12:
                // In overdrive, bit 0x01 is cleared unless 0x400 is set; outside overdrive, 0x400
                // is cleared. With 0x02 set, the script therefore runs on the first overdrive
                // tick, then waits until overdrive ends and begins again.
                if (GameCanvasMain.overdrive) {
                    if ((this.stateFlags & 1024) == 0) this.stateFlags &= -2;
                } else {
                    this.stateFlags &= -1025;
                }

                if ((this.stateFlags & 1) != 0) {
                    return;
                }

                this.stateFlags |= 1024;
                GameCanvasMain.runActionScript(this.hitMask, this);
                GameCanvasMain.resolveKnockout(this);
                if ((this.stateFlags & 2) == 0) {
                    GameCanvasMain.unregisterActor(this);
                    return;
                }

                this.stateFlags |= 1;
                break;
            case 13: {
                boolean unflipped = (this.stateFlags & 0x80) == 0;
                this.setPosition(this.posX + this.velX, this.posY + this.velY);
                // The test uses the position after this step plus one more velocity, so the shot
                // is removed on the tick before it would pass attr 4.
                if (!unflipped && this.posX + this.velX >= this.getAttr(4) || unflipped && this.posX + this.velX <= this.getAttr(4)) {
                    GameCanvasMain.unregisterActor(this);
                    return;
                }

                break;
            }
            case 51: {
                // A unit with 0x800 or 0x1000 on the same row sets the mine off. For kind 1 its
                // box centre must be within 115 units and attr 4 must not be 3; for kind 2 it must
                // be within 29440 in fixed point. The first such unit leads to takeHit(1), which
                // sets the fuse to 5.
                for(int i = 0; i < GameCanvasMain.activeActorCount; ++i) {
                    Actor candidate = GameCanvasMain.activeActors[i];
                    if (candidate != null && candidate != this && candidate.posY == this.posY && (candidate.stateFlags & 6144) != 0) {
                        int[] cb;
                        switch(candidate.kind) {
                            case 1:
                                cb = candidate.getBounds();
                                if (candidate.getAttr(4) == 3 || Math.abs((cb[0] + cb[2] >> 1) - (this.posX >> 8)) > 115) {
                                    continue;
                                }
                                break;
                            case 2:
                                if (Math.abs(candidate.posX - this.posX) > 29440) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }

                        this.takeHit(1, this.posX, this.posY);
                        break;
                    }
                }

                // velX counts the fuse ticks once triggered
                if (this.velX != 0) ++this.velX;
                // The blast hits every actor with bit 0x800, 0x1000 or 0x2000 whose box centre is
                // within three cells in x and whose feet are within two cells in y. (b0 + b2) << 7
                // is the centre already in fixed point. Kind-51 actors carry 0x2000, so blasts can
                // chain through their takeHit.
                if (this.velX > 5) {
                    GameCanvasMain.vibrate(1000, 1000);
                    if (this.hitMask != 0) {
                        GameCanvasMain.runActionScript(this.hitMask, this);
                    }
                    GameCanvasMain.unregisterActor(this);
                    GameCanvasMain.playSfx(7, 1, 100, 3);

                    for(int i = 0; i < GameCanvasMain.activeActorCount; ++i) {
                        Actor other = GameCanvasMain.activeActors[i];
                        if (other == null) {
                            continue;
                        }
                        int[] otherBounds = other.getBounds();
                        if ((other.stateFlags & 14336) != 0 && Math.abs((otherBounds[0] + otherBounds[2] << 7) - this.posX) <= cellWidth * 768 && Math.abs(other.posY - this.posY) <= cellHeight * 512) {
                            other.takeHit(60, this.posX, this.posY);
                        }
                    }

                    GameCanvasMain.applyScoreEvent(this, 2);
                    Actor explode = new Actor(ParticleEffect.create((byte) 1), 42, null, 3);
                    explode.setPosition(this.posX, this.posY);
                }
                break;
            }
            case 60:
                // setState is called on every tick that the player overlaps the area, not only on
                // entry.
                if (this.overlaps(GameCanvasMain.playerActor.getBounds())) {
                    GameCanvasMain.currentStage.setState(this.getAttr(2), this.getAttr(4));
                }
        }

    }

    /**
     * Clearing boundsDirty makes the next getBounds rebuild the box.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.boundsDirty = false;
    }

    /**
     * Moves to the centre of the current cell in x and to a row line in y, then zeroes velocity.
     * With a cell of 115, coarse x 300 becomes 287. Coarse y 300 becomes 344 for kinds 1 and 2,
     * the cell's last line, and 229 for other kinds, the line just above the cell. Both divisions
     * truncate toward zero, which differs from flooring for negative coordinates.
     */
    public final void snapToGrid() {
        this.posX >>= 8;
        this.posX /= cellWidth;
        this.posX *= cellWidth;
        this.posX += cellWidth >> 1;
        this.posX <<= 8;
        this.posY >>= 8;
        this.posY /= cellHeight;
        this.posY *= cellHeight;
        if (this.kind == 1 || this.kind == 2) {
            this.posY += cellHeight - 1;
        } else {
            --this.posY;
        }
        this.posY <<= 8;
        this.boundsDirty = false;
        this.velX = 0;
        this.velY = 0;
    }

    /**
     * Runs per-kind work that needs this tick's boxes and camera, then renders; a hidden kind 9
     * and a finished kind 42 return before rendering.
     */
    public final void collide(int cameraX, int cameraY, int cameraZ) {

        switch(this.kind) {
            case 1:
                // While bit 0x200 is set without 0x400, the kind-1 line is hidden when its first
                // 150 units would point away from the side command 2 moves the unit toward. It is
                // also hidden while the helper's attr 0 is still 0 or less.
                if ((this.stateFlags & 512) != 0 && (this.stateFlags & 1024) == 0) {
                    if (this.subUnits[1].getAttr(0) > 0) {
                        int dx = this.subUnits[1].getAttr(1) - (cameraX >> 8);
                        int tx = this.subUnits[1].getAttr(3) - this.subUnits[1].getAttr(1);

                        int ty = this.subUnits[1].getAttr(4) - this.subUnits[1].getAttr(2);
                        int dn;
                        if ((dn = Util3D.sqrt(tx * tx + ty * ty)) != 0) {
                            int newX = dx + 150 * tx / dn;
                            if ((this.stateFlags & 128) == 0 && newX > this.subUnits[1].getAttr(1) - (cameraX >> 8) || (this.stateFlags & 128) != 0 && newX < this.subUnits[1].getAttr(1) - (cameraX >> 8)) {
                                this.subUnits[1].stateFlags |= 32;
                            }
                        }
                    } else {
                        this.subUnits[1].stateFlags |= 32;
                    }
                }

                // The marker in slot 4 follows the box's top centre until its animation has
                // looped. The slot is then freed, so updateConditions may create a new marker.
                if (this.subUnits[4] != null) {
                    if (this.subUnits[4].loopCount > 0) {

                        this.subUnits[4] = null;
                    } else {
                        this.subUnits[4].setPosition(this.bounds[0] + this.bounds[2] << 7, this.bounds[1] << 8);
                    }
                }
                break;
            case 2:
                // Kind 2's effect follows 230 above the box top until its animation loops.
                if (this.subUnits[0] != null) {
                    if (this.subUnits[0].loopCount > 0) {

                        this.subUnits[0] = null;
                    } else {
                        this.subUnits[0].setPosition(this.bounds[0] + this.bounds[2] << 7, this.bounds[1] - 230 << 8);
                    }
                }
                break;
            case 9:
                // A hidden line writes -1 into its box and returns without drawing.
                if ((this.stateFlags & 32) != 0) {
                    for(int i = 0; i < 4; ++i) {
                        this.bounds[i] = -1;
                    }
                    return;
                }

                // The two end points come from attrs 1 to 4, written by placeAt, at depth 475;
                // attr 0 bit 0 picks colour attr 5 or attr 6.
                primCoords[0] = this.getAttr(1) - cameraX;
                primCoords[1] = this.getAttr(2) - cameraY;
                primCoords[2] = 475 - cameraZ;
                primCoords[3] = this.getAttr(3) - cameraX;
                primCoords[4] = this.getAttr(4) - cameraY;
                primCoords[5] = 475 - cameraZ;
                if ((this.getAttr(0) & 1) == 0) {
                    primColors[0] = this.getAttr(5);
                } else {
                    primColors[0] = this.getAttr(6);
                }

                Sprite3D.figureLayout.setAffineTrans(Sprite3D.affineTrans);
                Sprite3D.graphics3D.renderPrimitives(texture, 0, 0, Sprite3D.figureLayout, Sprite3D.effect3D, 33555456, 1, primCoords, primExtra, primTexCoords, primColors);

                // Attrs 1 to 3 are zeroed after each draw.
                for(int i = 1; i <= 3; ++i) {
                    this.attrs[i] = 0;
                }
                break;
            case 42:
                // Effects set bit 0x100 and are removed on the first collide after their animation
                // loops. Effect-type-1 sprites also mark the stage cell at frames 1 and 2.
                this.stateFlags |= 256;
                if (this.loopCount > 0) {
                    GameCanvasMain.unregisterActor(this);
                    return;
                }

                if (this.sprite.getEffectType() != 1) {
                    break;
                }

                if (this.animFrame == 1) {
                    GameCanvasMain.currentStage.markCell(this.posX >> 8, this.posY >> 8, this.posZ >> 8, (byte) 50);
                    break;
                }

                if (this.animFrame == 2) {
                    GameCanvasMain.currentStage.markCell(this.posX >> 8, this.posY >> 8, this.posZ >> 8, (byte) 51);
                }
                break;
            case 51:
                int tile;
                if ((tile = GameCanvasMain.currentStage.getTile(this.posX >> 8, this.posY >> 8)) != -1 && (tile & 1) != 0) {
                    this.stateFlags |= 8;
                } else {
                    this.stateFlags &= -9;
                }
        }

        this.render(cameraX, cameraY, cameraZ);
    }

    /**
     * Inclusive rectangle test against a four-value box, or a point test when other has fewer than
     * four values. Box [0, 0, 10, 10] overlaps [10, 10, 20, 20] because the edges touch, and it
     * contains the point {5, 5}.
     */
    public final boolean overlaps(int[] other) {
        int[] a = this.getBounds();
        if (a[2] >= other[0] && a[3] >= other[1]) {
            if (other.length < 4) {
                if (a[0] <= other[0] && a[1] <= other[1]) {
                    return true;
                }
            } else if (a[0] <= other[2] && a[1] <= other[3]) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    public final void resolveTerrain() {
        // Lifts the actor by one coarse unit, 256 in fixed point, until the stage reports its feet
        // unblocked.
        while(GameCanvasMain.currentStage.isBlocked(this.posX >> 8, this.posY >> 8)) {
            this.posY -= 256;
        }
    }

    /**
     * Queues one step script per whole cell toward targetX. It returns false and queues nothing
     * when the target is less than a cell away, because the division truncates toward zero. Script
     * 8 is queued first when the target lies opposite to the way command 2 would move. A target
     * 3.5 cells away gives 3 steps: scripts 10, 12, 10, or 11, 13, 11 in overdrive.
     */
    public final boolean walkTo(int targetX) {
        int diff = targetX - this.posX;
        int steps = diff / (cellWidth << 8);
        boolean alt = true;
        if (steps == 0) {
            return false;
        } else {
            if ((this.stateFlags & 128) == 0) {
                if (steps > 0) {
                    this.enqueueCommand(8);
                }
            } else if (steps < 0) {
                this.enqueueCommand(8);
            }

            steps = Math.abs(steps);

            while(steps-- > 0) {
                if (GameCanvasMain.overdrive) {
                    // Queues one command per cell, alternating within a pair chosen by overdrive.
                    this.enqueueCommand(alt ? 11 : 13);
                } else {
                    this.enqueueCommand(alt ? 10 : 12);
                }

                alt = !alt;
            }

            return true;
        }
    }

    /**
     * Aims kind 1's line helper. The mirrored angle from attr 0 and routeCurved from the helper's
     * anchor give an end point. For animations 73 to 79, 18 to 24 and 96 to 109, the pose is
     * picked from attr 0 as in update and the line is shown; any other animation hides it.
     */
    public final void updateFollower() {
        Actor newActor = null;
        int angle = this.getAttr(0) >> 8;
        if ((this.stateFlags & 128) == 0) {
            angle = 285 - angle;
        }

        int[] attackTarget = GameCanvasMain.currentStage.routeCurved(this.subUnits[1].getAttr(1), this.subUnits[1].getAttr(2), angle, 1600, 12288);
        boolean swinging = this.animId >= 73 && this.animId <= 79;
        boolean standing = this.animId >= 18 && this.animId <= 24;
        if (swinging || standing) {
            this.setAnimation((swinging ? 76 : 21) + -(this.getAttr(0) >> 8) * 3 / 80);
            this.subUnits[1].stateFlags &= -33;
        } else if (this.animId >= 96 && this.animId <= 109) {
            this.setAnimation(((this.stateFlags & 1024) != 0 ? 106 : 99) + -(this.getAttr(0) >> 8) * 3 / 80);
            this.subUnits[1].stateFlags &= -33;
        } else {
            this.subUnits[1].stateFlags |= 32;
        }

        // The line starts 150 units from the anchor toward the end point. When that start is
        // already past the end on the side command 2 moves toward, the line collapses to the end
        // point. A direction whose x is 0 leaves the line where it was.
        int ox = this.subUnits[1].getAttr(1);
        int oy = this.subUnits[1].getAttr(2);
        int tx = attackTarget[0] - this.subUnits[1].getAttr(1);
        int ty = attackTarget[1] - this.subUnits[1].getAttr(2);
        int dn;
        if ((dn = Util3D.sqrt(tx * tx + ty * ty)) != 0 && tx != 0) {
            ox += 150 * tx / dn;
            oy += 150 * ty / dn;
            if ((this.stateFlags & 128) == 0 && ox < attackTarget[0] || (this.stateFlags & 128) != 0 && ox > attackTarget[0]) {
                this.subUnits[1].placeAt(attackTarget[0], attackTarget[1], attackTarget[0], attackTarget[1]);
            } else {
                this.subUnits[1].placeAt(ox, oy, attackTarget[0], attackTarget[1]);
            }
        }

        // When 0x400 is set: count a shot in stats[1], lower attr 5, and hit the route's object
        // for 1.
        if ((this.stateFlags & 1024) != 0) {
            GameCanvasMain.stats[1]++;
            this.addAttr(5, -1);
            if ((newActor = GameCanvasMain.currentStage.hitObject) != null) {
                // Bit 0x2000 on the struck actor selects a different sound, and a miss plays sound
                // 1 with a different third argument.
                if ((newActor.stateFlags & 8192) != 0) {
                    GameCanvasMain.playSfx(8, 1, 100, 1);
                } else {
                    GameCanvasMain.playSfx(1, 1, 50, 1);
                }

                newActor.takeHit(1, this.posX, this.posY);
            } else {
                GameCanvasMain.playSfx(1, 1, 100, 1);
            }
        }

        // An attr 0 of 0 or less, as during the delay that command 9 arg 1 starts, keeps the line
        // hidden.
        if (this.subUnits[1].getAttr(0) <= 0) {
            this.subUnits[1].stateFlags |= 32;
        }
    }

    /**
     * Stores a line from (sx, sy) to (tx, ty) in coarse units and puts the actor at the end point.
     * It sets a box 2 units larger than the line's extent, marked current so that getBounds keeps
     * it. The line (10, 50) to (40, 20) gives the box [8, 18, 42, 52].
     */
    public final void placeAt(int sx, int sy, int tx, int ty) {
        this.posX = tx << 8;
        this.posY = ty << 8;
        this.setAttr(1, sx);
        this.setAttr(2, sy);
        this.setAttr(3, tx);
        this.setAttr(4, ty);
        this.setBound(0, (sx < tx ? sx : tx) - 2);
        this.setBound(1, (sy < ty ? sy : ty) - 2);
        this.setBound(2, (sx > tx ? sx : tx) + 2);
        this.setBound(3, (sy > ty ? sy : ty) + 2);
        this.boundsDirty = true;
    }

    public final void setAttr(int idx, int value) {
        this.attrs[idx] = value;
    }

    public final int getAttr(int idx) {
        return this.attrs[idx];
    }

    public final void addAttr(int idx, int value) {
        this.attrs[idx] += value;
    }

    public final void setBound(int idx, int value) {
        this.bounds[idx] = value;
    }

    /**
     * Reads a count byte, then, for each script, a 16-bit length (low byte first) followed by that
     * many bytes; length bytes 0x34 and 0x02 give 564. animBanks must already hold an array with
     * room for bank. At the end of the stream read returns -1, which the mask turns into 255, so a
     * short stream ends in readFully throwing. Any exception ends loading silently, leaving later
     * entries null.
     */
    public static final void loadAnimBank(InputStream stream, int bank) {
        try {
            int count = stream.read() & 0xFF;
            animBanks[bank] = new byte[count][];
            for(int i = 0; i < count; ++i) {

                int len = stream.read() & 0xFF;
                len |= (stream.read() & 0xFF) << 8;
                animBanks[bank][i] = new byte[len];
                new DataInputStream(stream).readFully(animBanks[bank][i]);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Phases are laid end to end, each starting with its own length byte, so skipping order phases
     * means adding those bytes. order is capped at 2, the last phase; a first phase of length 20
     * puts order 1 at offset 20. The phase's four header bytes become eventMask, low byte first.
     */
    public final void loadScript(int animIdx, int order) {
        if (order > 2) order = 2;
        this.scriptPos = 0;
        this.script = this.scripts[animIdx];

        for(int i = 0; i < order; ++i) {
            this.scriptPos += this.script[this.scriptPos] & 0xFF;
        }

        this.conditionBits = 0L;
        this.eventMask = this.script[this.scriptPos + 1] & 0xFF
                | (this.script[this.scriptPos + 1 + 1] & 0xFF) << 8
                | (this.script[this.scriptPos + 1 + 2] & 0xFF) << 16
                | (this.script[this.scriptPos + 1 + 3] & 0xFF) << 24;
        if ((this.hitMask & 15) != 0) {
            this.cmdGate = 0;
        }

    }

    /**
     * Appends a script number with phase 0. The tail wraps after passing 60: from 60 it writes
     * bytes 60 and 61, becomes 62 and resets to 0, so there are 31 slots.
     */
    public final void enqueueCommand(int cmd) {
        this.commandQueue[this.queueTail + 0] = (byte)cmd;
        this.commandQueue[this.queueTail + 1] = 0;
        this.queueTail += 2;
        if (this.queueTail > 60) {
            this.queueTail = 0;
        }

    }

    /**
     * Loads the head entry when idle, then makes one pass over the current phase. Each record is
     * an opcode, an operand sized by operandSizes, a block length, and a block of commands that
     * runs only when the condition holds. It returns true when it moved to another phase or ended
     * or stopped the script, and false when idle or waiting, which ends update's loop.
     */
    public final boolean runScript() {
        int condValue = 0;
        boolean conditionMet = false;
        boolean stopped = false;
        if (this.script == null && this.queueHead != this.queueTail) {
            // The entry's stored phase byte is passed as order, so a reloaded entry resumes at the
            // phase it had reached.
            this.loadScript(this.commandQueue[this.queueHead + 0] & 255, this.commandQueue[this.queueHead + 1]);
        }

        if (this.script == null) {
            return false;
        } else {
            this.updateConditions();
            // Records start after the length byte and the four event-mask bytes.
            int pos = this.scriptPos + 5;
            int end = this.scriptPos + (this.script[this.scriptPos] & 255);

            while(pos < end) {
                int op = this.script[pos++] & 255;
                if (this.operandSizes[op] == 1) {
                    condValue = this.script[pos++] & 255;
                } else if (this.operandSizes[op] == 2) {
                    condValue = this.script[pos] & 255;
                    condValue |= (this.script[pos + 1] & 255) << 8;
                    pos += 2;
                } else if (this.operandSizes[op] == 4) {
                    condValue = this.script[pos] & 255;
                    condValue |= (this.script[pos + 1] & 255) << 8;
                    condValue |= (this.script[pos + 2] & 255) << 16;
                    condValue |= (this.script[pos + 3] & 255) << 24;
                    pos += 4;
                }

                int size = this.script[pos++] & 255;
                // Opcode 0 always holds, and opcode 1 holds on a single tick value. Opcodes 2 to 4
                // test bit sets alike: bits outside hitMask must all be present in conditionBits.
                // When the value overlaps hitMask, checkCondition must also pass. Bit 0x80 inverts
                // the test: with no overlap none of the bits may be present, and with an overlap
                // the other bits must be present and checkCondition must fail. With hitMask
                // 0xF00F, 0x300 holds when conditionBits has both 0x100 and 0x200, and 0x180 holds
                // when 0x100 is absent.
                if (op == 0) {
                    conditionMet = true;
                } else if (op >= 2 && op <= 4) {
                    if ((condValue & this.hitMask) != 0) {
                        if ((condValue & 128) == 0) {
                            if ((this.conditionBits & (long)(condValue & ~this.hitMask)) == (long)(condValue & ~this.hitMask) && this.checkCondition((long)condValue)) {
                                conditionMet = true;
                            }
                        } else {
                            condValue &= -129;
                            if ((this.conditionBits & (long)(condValue & ~this.hitMask)) == (long)(condValue & ~this.hitMask) && !this.checkCondition((long)condValue)) {
                                conditionMet = true;
                            }
                        }
                    } else if ((condValue & 128) == 0) {
                        if ((this.conditionBits & (long)condValue) == (long)condValue) {
                            conditionMet = true;
                        }
                    } else {
                        condValue &= -129;
                        if ((this.conditionBits & (long)condValue) == 0L) {
                            conditionMet = true;
                        }
                    }
                } else if (op == 1) {
                    if (this.scriptTick == condValue) {
                        conditionMet = true;
                    }
                }

                if (conditionMet) {
                    // Command operands are sized by effectKinds, and the block stops early if a
                    // command leaves script null.
                    int blockEnd = size + pos;
                    while (pos < blockEnd && this.script != null) {
                        int cmd = this.script[pos++] & 255;
                        if (this.effectKinds[cmd] == 1) {
                            condValue = this.script[pos++] & 255;
                        } else if (this.effectKinds[cmd] == 2) {
                            condValue = this.script[pos] & 255;
                            condValue |= (this.script[pos + 1] & 255) << 8;
                            pos += 2;
                        } else {
                            ++pos;
                        }

                        stopped |= this.executeCommand(cmd, condValue);
                    }
                } else {
                    pos += size;
                }

                if (this.script == null) {
                    return true;
                }

                // Commands 1 and 11 return true, which ends the entry at once and pops it. Command
                // 1 therefore acts as a jump: its queued script runs once the entries before it
                // are done.
                if (stopped) {
                    this.script = null;
                    this.queueHead += 2;
                    if (this.queueHead > 60) {
                        this.queueHead = 0;
                    }

                    return true;
                }

                conditionMet = false;
            }

            this.scriptTick++;
            // The entry's phase byte decides what follows. Phase 0 ends after one pass: the tick
            // resets, the next phase loads, and returning true keeps update looping, so phase 1
            // runs in the same tick. Phase 1 repeats once per tick while loopCount is 0, that is,
            // until the animation wraps, and then moves on. Phase 2 runs once and pops the entry.
            switch(this.commandQueue[this.queueHead + 1]) {
                case 0:
                    this.scriptTick = 0;
                    // A nonzero low nibble in hitMask makes each phase change forget released
                    // keys.
                    if ((this.hitMask & 15) != 0) {

                        this.cmdGate = 0;
                    }

                    this.scriptPos += this.script[this.scriptPos] & 255;
                    this.eventMask = (this.script[this.scriptPos + 1] & 255
                            | (this.script[this.scriptPos + 1 + 1] & 255) << 8
                            | (this.script[this.scriptPos + 1 + 2] & 255) << 16
                            | (this.script[this.scriptPos + 1 + 3] & 255) << 24);
                    this.commandQueue[this.queueHead + 1] = 1;
                    return true;
                case 1:
                    if (this.loopCount == 0) {
                        return false;
                    }

                    if ((this.hitMask & 15) != 0) {

                        this.cmdGate = 0;
                    }

                    this.scriptPos += this.script[this.scriptPos] & 255;
                    this.eventMask = (this.script[this.scriptPos + 1] & 255
                            | (this.script[this.scriptPos + 1 + 1] & 255) << 8
                            | (this.script[this.scriptPos + 1 + 2] & 255) << 16
                            | (this.script[this.scriptPos + 1 + 3] & 255) << 24);
                    this.commandQueue[this.queueHead + 1] = 2;
                    return true;
                case 2:
                    this.script = null;
                    this.queueHead += 2;
                    if (this.queueHead > 60) {
                        this.queueHead = 0;
                    }

                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Runs one script command with its operand. It returns true only for commands 1 and 11, which
     * end the current script.
     */
    public final boolean executeCommand(int cmd, int arg) {
        switch(cmd) {
            case 0:
                // Setting -1 first makes setAnimation restart even the current animation.
                this.animId = -1;
                this.setAnimation(arg);
                break;
            case 1:
                // For kind 2, an argument equal to one of the level's five actionTable entries is
                // shifted by the matching attr: entry 30 in row 2 with attr 2 at 1 queues 31. The
                // loop leaves i at 5 only when nothing matched.
                switch(this.kind) {
                    case 2: {
                        int i;
                        for(i = 0; i <= 4; ++i) {
                            if (arg == GameCanvasMain.actionTable[i][GameCanvasMain.levelIndex]) {
                                this.enqueueCommand(arg + this.getAttr(i));
                                break;
                            }
                        }

                        if (i > 4) {
                            this.enqueueCommand(arg);
                        }
                        break;
                    }
                    default:
                        this.enqueueCommand(arg);
                }

                return true;
            case 2: {
                // Arguments are 16-bit two's complement values
                if ((arg & 0x8000) != 0) {
                    arg = -(65535 - (arg - 1));
                }

                // The conversion above yields arg - 65536, so 0xFFFE gives -2. The move is arg *
                // cellWidth in fixed point, so 256 is one cell, or 29440 with cellWidth 115. With
                // bit 0x80 clear the move is toward negative x.
                int dir = (this.stateFlags & 128) == 0 ? -1 : 1;
                this.posX += arg * dir * cellWidth;
                this.boundsDirty = false;
                break;
            }
            case 3:
                if ((arg & 0x8000) != 0) {
                    arg = -(65535 - (arg - 1));
                }

                // Vertical moves ignore facing.
                this.posY += arg * cellHeight;
                this.boundsDirty = false;
                break;
            case 4: {
                if ((arg & 0x8000) != 0) {
                    arg = -(65535 - (arg - 1));
                }

                int dir = (this.stateFlags & 128) == 0 ? -1 : 1;
                // Commands 4 and 5 add to velocity on the same scale, and update then applies it
                // on each tick.
                this.velX += arg * dir * cellWidth;
                break;
            }
            case 5:
                if ((arg & 0x8000) != 0) {
                    arg = -(65535 - (arg - 1));
                }

                this.velY += arg * cellHeight;
                break;
            case 6:
                if (arg == 0) {
                    this.stateFlags &= -129;
                }

                if (arg == 1) {
                    this.stateFlags |= 128;
                }

                if (arg == 2) {
                    // Argument 2 toggles bit 0x80: the bit is cleared, then set to the inverse of
                    // its old value.
                    this.stateFlags = this.stateFlags & -129 | (this.stateFlags ^ 128) & 128;
                }
                break;
            case 7:
                if ((arg & 0x8000) != 0) {
                    arg = -(65535 - (arg - 1));
                }

                // Command 7 adds to the rate that update integrates into attr 0, and command 8
                // sets attr 0 itself.
                this.addAttr(1, arg);
                break;
            case 8:
                if ((arg & 0x8000) != 0) {
                    arg = -(65535 - (arg - 1));
                }

                this.setAttr(0, arg);
                break;
            case 9:
                // Arguments 0 to 7 are separate tests on arg, so one block runs for each of those
                // values. Argument 0 clears 0x200 and 0x400; argument 1 sets 0x200 and restarts
                // the line delay at -4; argument 2 sets 0x400.
                if (arg == 0) {
                    this.stateFlags &= -1537;
                }

                if (arg == 1) {
                    this.stateFlags |= 512;
                    this.stateFlags &= -1025;
                    if (this.kind == 1) {
                        this.subUnits[1].setAttr(0, -4);
                    }
                }

                if (arg == 2) {
                    this.stateFlags |= 1024;
                }

                // Arguments 3 and 5 strike kind-2 units without bit 0x01 that stand more than one
                // cell lower than this unit but no more than five cells (arg 3) or three cells
                // (arg 5) lower. Their x must also be within one cell of this box's centre. Each
                // such unit is hit with -1 or -2 and then snapped.
                if (arg == 3 || arg == 5) {
                    this.getBounds();

                    for(int i = 0; i < GameCanvasMain.activeActorCount; ++i) {
                        Actor candidate = GameCanvasMain.activeActors[i];
                        if (candidate == null) {
                            continue;
                        }
                        int dx = (this.bounds[0] + this.bounds[2] << 7) - candidate.posX;
                        if (candidate.kind == 2 && (candidate.stateFlags & 1) == 0 && (this.posY + cellHeight * 1280 >= candidate.posY && arg == 3 || this.posY + cellHeight * 768 >= candidate.posY && arg == 5) && this.posY + (cellHeight << 8) < candidate.posY && Math.abs(dx) <= cellWidth << 8) {
                            if ((candidate.stateFlags & 1) == 0) {
                                GameCanvasMain.playSfx(6, 1, 100, 1);
                            }

                            // Negative actions select the knockdown path in takeHit: -1 for arg
                            // 3 and -2 for arg 5.
                            candidate.takeHit(arg == 5 ? -2 : -1, this.posX, this.posY);
                            candidate.snapToGrid();
                        }
                    }
                }

                // Argument 4 releases the held unit in slot 2 or, if there is none, grabs the unit
                // in slot 3. A release clears bit 0x10000 on both units and sets 0x8001 on the
                // released one. A released unit without bit 0x01 is counted in stats[2] and queued
                // script 56; one with the bit is queued 62.
                if (arg == 4) {
                    this.target = this.subUnits[2];
                    if (this.target != null) {
                        this.stateFlags &= -65537;
                        this.target.script = null;
                        this.target.queueTail = this.target.queueHead;
                        if ((this.target.stateFlags & 1) == 0) {
                            GameCanvasMain.stats[2]++;
                            GameCanvasMain.meterTarget += GameCanvasMain.scoreTable[GameCanvasMain.levelIndex] >> GameCanvasMain.levelCosts2[GameCanvasMain.levelIndex];
                            GameCanvasMain.playSfx(6, 1, 100, 1);
                            this.target.enqueueCommand(56);
                        } else {
                            this.target.enqueueCommand(62);
                        }

                        this.target.stateFlags &= -65537;
                        this.target.stateFlags |= 32769;
                        this.subUnits[2] = null;
                    } else if (this.subUnits[3] != null) {
                        // A grab moves the unit one cell ahead on the side command 2 moves toward,
                        // interrupts it, sets 0x10000 on both units and copies this unit's facing
                        // to it. A unit without bit 0x01 gets script 51 and hook 502, which for
                        // kind 2 makes effect 7 and skips its sound because 0x10000 is already
                        // set.
                        this.stateFlags |= 65536;
                        // The chained assignment moves the actor found by updateConditions (subUnits[3])
                        // into slot 2 and makes it the target.
                        this.target = this.subUnits[2] = this.subUnits[3];
                        this.target.posX = this.posX + (((this.stateFlags & 128) == 0 ? -cellWidth : cellWidth) << 8);
                        this.target.script = null;
                        this.target.queueTail = this.target.queueHead;
                        this.target.stateFlags |= 65536;

                        if ((this.target.stateFlags & 1) == 0) {
                            this.target.enqueueCommand(51);
                            GameCanvasMain.playSfx(2, 1, 100, 1);
                            this.target.executeCommand(12, 502);
                        } else {
                            this.target.enqueueCommand(58);
                        }

                        this.target.stateFlags &= -129;
                        this.target.stateFlags |= this.stateFlags & 128;
                    }
                }

                if (arg == 6) {
                    // Argument 6 takes one from the player's timer while this box overlaps the
                    // player's and this x is within half a cell of the player's box centre.
                    int[] b = GameCanvasMain.playerActor.getBounds();
                    if (this.overlaps(GameCanvasMain.playerActor.getBounds()) && Math.abs(this.posX - (b[0] + b[2] << 7)) <= cellWidth << 7) {
                        Actor pa = GameCanvasMain.playerActor;
                        --pa.timer;
                        if (GameCanvasMain.playerActor.timer <= 0) {

                            // The timer is set to 1 so that takeHit(1) sees a live player,
                            // brings the timer to 0 and runs the defeat branch exactly once.
                            GameCanvasMain.playerActor.timer = 1;
                            if (GameCanvasMain.subState != 1001) {
                                GameCanvasMain.playerActor.takeHit(1, this.posX, this.posY);
                                GameCanvasMain.runActionScript(1010, this);
                            }
                        }
                    }
                }

                // Argument 7 refills attr 5 to 7 from attr 6 once attr 5 is used up. An attr 6 of
                // 1 becomes 0 and refills; an attr 6 of 0 becomes -1 and does not.
                if (arg == 7 && this.getAttr(5) <= 0) {
                    this.addAttr(6, -1);
                    if (this.getAttr(6) >= 0) {
                        this.setAttr(5, 7);
                    }
                }
                break;
            case 10:
                // Argument 1 moves the actor to the stage's hitResult point, lifted 115 units.
                // Every argument, unknown ones included, ends with snapToGrid, which also zeroes
                // velocity.
                switch(arg) {
                    case 1:
                        this.posX = GameCanvasMain.currentStage.hitResult[0] << 8;
                        this.posY = GameCanvasMain.currentStage.hitResult[1] - 115 << 8;
                        break;
                    case 2:
                        this.resolveTerrain();
                        break;
                    case 3:
                        // Argument 3 walks kind 2 toward the waypoint chosen by attr 5, or toward
                        // x 0 for any other value. When no step is needed, it restores the
                        // starting facing from attr 9. Otherwise it queues script 8 after the
                        // steps when that facing points away from the target.
                        int target = 0;
                        switch(this.getAttr(5)) {
                            case 1:
                                target = this.getAttr(6);
                                break;
                            case 2:
                                target = this.getAttr(7);
                                break;
                            case 3:
                                target = this.getAttr(8);
                        }

                        if (!this.walkTo(target)) {
                            this.stateFlags &= -129;
                            this.stateFlags |= this.getAttr(9) & 128;
                        } else if ((this.getAttr(9) & 128) == 0) {
                            if (this.posX < target) {
                                this.enqueueCommand(8);
                            }
                        } else if (this.posX > target) {
                            this.enqueueCommand(8);
                        }
                }

                this.snapToGrid();
                break;
            case 11:
                return true;
            case 12:
                // Arguments 500..599 are built-in hooks; others run an action script
                if (arg >= 500 && arg < 600) {
                    int hookIdx = arg - 500;
                    switch(this.kind) {
                        // Kind-1 hooks act on the held unit in slot 2, which hooks 0 to 5 and 7
                        // need to be present. A held unit running script 52 or 59 is interrupted
                        // first. Hooks 0, 1 and 3 pick one of two scripts by the unit's bit 0x01.
                        // Hooks 4 and 5 release it with script 25 or 24 and mark it 0x8001; hook 4
                        // also counts stats[2] unless this unit has bit 0x01.
                        case 1: {
                            this.target = this.subUnits[2];
                            if (this.target != null && (this.target.script == this.target.scripts[52] || this.target.script == this.target.scripts[59])) {
                                this.target.script = null;
                                this.target.queueTail = this.target.queueHead;
                            }

                            if (hookIdx == 0) {
                                if ((this.target.stateFlags & 1) != 0) {
                                    this.target.enqueueCommand(60);
                                } else {
                                    this.target.enqueueCommand(54);
                                }
                            }

                            if (hookIdx == 1) {
                                if ((this.target.stateFlags & 1) != 0) {
                                    this.target.enqueueCommand(61);
                                } else {
                                    this.target.enqueueCommand(55);
                                }
                            }

                            if (hookIdx == 2) {
                                this.target.enqueueCommand(53);
                            }

                            if (hookIdx == 3) {
                                if ((this.target.stateFlags & 1) != 0) {
                                    this.target.enqueueCommand(59);
                                } else {
                                    this.target.enqueueCommand(52);
                                }
                            }

                            if (hookIdx == 4) {
                                if ((this.stateFlags & 1) == 0) {
                                    GameCanvasMain.stats[2]++;
                                }

                                this.stateFlags &= -65537;
                                this.target.stateFlags &= -65537;
                                this.target.stateFlags |= 32769;
                                this.target.enqueueCommand(25);
                                this.subUnits[2] = null;
                            }

                            if (hookIdx == 5) {
                                this.stateFlags &= -65537;
                                this.target.stateFlags &= -65537;
                                this.target.stateFlags |= 32769;
                                this.target.enqueueCommand(24);
                                this.subUnits[2] = null;
                            }

                            // Hook 6 spawns a sprite-less kind-42 actor here with this unit's
                            // facing when the level's flagsTable entry is set.
                            if (hookIdx == 6 && GameCanvasMain.flagsTable[GameCanvasMain.levelIndex]) {
                                Actor spawn = new Actor(7, 42, null, 3);
                                spawn.stateFlags |= this.stateFlags & 128;
                                spawn.setPosition(this.posX, this.posY);
                            }

                            if (hookIdx == 7) {
                                this.target.enqueueCommand(64);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // Kind-2 hooks put an effect in slot 0. Hooks 0 to 3 build a specific
                            // effect; hooks 4 and 5 reuse the current one, or a new type-5 effect
                            // when the slot is empty. Hooks 6 to 8 stop before configure. The rest
                            // make the effect kind 42 and register it in bucket 3 only when the
                            // slot was empty on entry.
                            boolean newSlot = false;
                            if (this.subUnits[0] == null && hookIdx <= 5) {
                                newSlot = true;
                                this.subUnits[0] = new Actor(ParticleEffect.create((byte) 5), -1, null, -1);
                            }

                            if (hookIdx == 0) {
                                this.subUnits[0] = new Actor(ParticleEffect.create((byte) 10), -1, null, -1);
                            }

                            if (hookIdx == 1) {
                                this.subUnits[0] = new Actor(ParticleEffect.create((byte) 8), -1, null, -1);
                            }

                            if (hookIdx == 2) {
                                this.subUnits[0] = new Actor(ParticleEffect.create((byte) 7), -1, null, -1);
                                if ((this.stateFlags & 65536) == 0) {
                                    GameCanvasMain.playSfx(3, 1, 100, 0);
                                }
                            }

                            if (hookIdx == 3) {
                                this.subUnits[0] = new Actor(ParticleEffect.create((byte) 5), -1, null, -1);
                                GameCanvasMain.playSfx(4, 1, 100, 2);
                            }

                            this.target = this.subUnits[0];
                            if (hookIdx == 6) {
                                if (GameCanvasMain.flagsTable[GameCanvasMain.levelIndex]) {
                                    Actor spawn = new Actor(7, 42, null, 3);
                                    spawn.stateFlags |= this.stateFlags & 128;
                                    spawn.setPosition(this.posX, this.posY);
                                }
                                break;
                            }

                            if (hookIdx == 7) {
                                GameCanvasMain.playSfx(12, 1, 100, 1);
                                break;
                            }

                            if (hookIdx == 8) {
                                GameCanvasMain.playSfx(10, 1, 100, 1);
                                break;
                            }

                            this.target.configure(42, null);
                            if (newSlot) {
                                GameCanvasMain.registerActor(this.target, 3);
                            }
                        }
                    }
                    break;
                }

                GameCanvasMain.runActionScript(arg, this);
                break;
            case 13:
                GameCanvasMain.applyScoreEvent(this, arg);
                break;
            case 14:
                // Command 14 stores a mode. Kind 1 keeps it in attr 4: 1 and 11 set and clear bit
                // 0x80000, and 2 and 12 set and clear bit 0x20000. Kind 2 keeps it in attr 5,
                // which takeHit, update and command 10 read.
                if (this.kind == 1) {
                    this.setAttr(4, arg);
                    if (arg == 1) {
                        this.stateFlags |= 524288;
                    }

                    if (arg == 11) {
                        this.stateFlags &= -524289;
                    }

                    if (arg == 2) {
                        this.stateFlags |= 131072;
                    }

                    if (arg == 12) {
                        this.stateFlags &= -131073;
                    }
                }

                if (this.kind == 2) {
                    this.setAttr(5, arg);
                }
        }

        return false;
    }

    /**
     * Fills conditionBits with the tests that eventMask asks for, after resetting target to slot
     * 0. Kind 1 checks nearby units. Kind 2 starts from 0 and checks its view of the player.
     */
    public final void updateConditions() {
        if (this.subUnits != null) {
            this.target = this.subUnits[0];
        }

        Actor badge;
        int threshold;
        switch(this.kind) {
            case 1:
                // Only bit 0x40 carries over between ticks.
                this.conditionBits &= 64L;

                // Released keys accumulate in cmdGate until a phase change clears it, and bit 0x40
                // is set while any of them is held.
                this.cmdGate |= GameCanvasMain.justReleasedKeys & 43535;
                if ((GameCanvasMain.previousKeys & this.cmdGate) != 0) {
                    this.conditionBits |= 64L;
                }

                if ((this.stateFlags & 128) != 0) {
                    this.conditionBits |= 16L;
                }

                // Bit 0x02 from a survived hit is reported once as 0x20 and then cleared.
                if ((this.stateFlags & 2) != 0) {
                    this.conditionBits |= 32L;
                    this.stateFlags &= -3;
                }

                // Bit 0x100 finds the first unit with 0x1000 and without 0x01 that is on the same
                // row within two cells, faces the same way or stands at the same x, and is on the
                // side this unit's command 2 moves toward. That unit goes into slot 3, which is
                // emptied when none is found.
                if ((this.eventMask & 256L) != 0L) {
                    this.getBounds();

                    int idx;
                    for(idx = 0; idx < GameCanvasMain.activeActorCount; ++idx) {
                        Actor candidate;
                        if ((candidate = GameCanvasMain.activeActors[idx]) != null && (candidate.stateFlags & 4096) != 0 && this.posY == candidate.posY && Math.abs(this.posX - candidate.posX) <= cellWidth << 9 && (candidate.stateFlags & 1) == 0 && ((this.stateFlags & 128) == (candidate.stateFlags & 128) || this.posX == candidate.posX) && ((this.stateFlags & 128) != 0 || this.posX >= candidate.posX) && ((this.stateFlags & 128) == 0 || this.posX <= candidate.posX)) {
                            this.subUnits[3] = candidate;
                            this.conditionBits |= 256L;
                            break;
                        }
                    }

                    if (idx == GameCanvasMain.activeActorCount) {
                        this.subUnits[3] = null;
                    }
                }

                // Bit 0x200 is tried only when 0x100 failed; it takes a colliding unit with 0x1000
                // that has bit 0x01 and stands on the same row.
                if ((this.eventMask & 512L) != 0L && (this.conditionBits & 256L) == 0L) {
                    badge = GameCanvasMain.findCollidingActor(this, 4096);
                    if (badge != null && this.posY == badge.posY && (badge.stateFlags & 1) != 0) {
                        this.subUnits[3] = badge;
                        this.conditionBits |= 512L;
                    }
                }

                // In overdrive, bit 0x400 traces a route toward only the first unit with 0x1000
                // ahead of this one, and sets the bit if the stage then holds a hit object.
                if ((this.eventMask & 1024L) != 0L && GameCanvasMain.overdrive) {
                    for(int i = 0; i < GameCanvasMain.activeActorCount; ++i) {
                        Actor candidate = GameCanvasMain.activeActors[i];
                        if (candidate != null && (candidate.stateFlags & 4096) != 0 && (candidate.stateFlags & 65537) == 0 && ((this.stateFlags & 128) == 0 && this.posX > candidate.posX || (this.stateFlags & 128) != 0 && this.posX < candidate.posX)) {
                            GameCanvasMain.currentStage.findRoute(this.posX >> 8, (this.posY >> 8) - 360, (candidate.posX >> 8) + ((this.stateFlags & 128) == 0 ? -2 : 2), (candidate.posY >> 8) - 360, 266240);
                            if (GameCanvasMain.currentStage.hitObject != null) {
                                this.conditionBits |= 1024L;
                            }
                            break;
                        }
                    }
                }

                // Bit 0x800 is set when attr 5 is used up, and 0x100000 when attr 6 is also used
                // up.
                if ((this.eventMask & 2048L) != 0L && this.getAttr(5) <= 0) {
                    this.conditionBits |= 2048L;
                }

                if ((this.eventMask & 1048576L) != 0L && this.getAttr(5) <= 0 && this.getAttr(6) <= 0) {
                    this.conditionBits |= 1048576L;
                }
                break;
            case 2:
                int[] b = (badge = GameCanvasMain.playerActor).getBounds();

                this.conditionBits = 0L;
                // threshold is the fixed-point x gap divided by the coarse y gap, or 256 on the
                // same row. A gap of 25600 over 50 gives 512 and passes; over 200 it gives 128 and
                // fails. It is 0 when the y gap is the larger, and then passes only when this
                // unit's feet are no more than three cells greater in y than the player's.
                if (this.posY >> 8 == b[3]) {
                    threshold = 256;
                } else {
                    threshold = Math.abs((this.posX - badge.posX) / ((this.posY >> 8) - b[3]));
                }

                // Bit 0x01 needs its event, bit 0x04, overdrive or the player's bit 0x08 clear,
                // the slope test, and the player on the side this unit's command 2 moves toward. A
                // level route from this unit toward the player's centre, at this unit's feet minus
                // 220 or 240, must then hit an actor with 0x800 within reach attr 11.
                if ((this.eventMask & 1L) != 0L && (this.stateFlags & 4) != 0 && (GameCanvasMain.overdrive || (badge.stateFlags & 8) == 0) && (threshold >= 256 || threshold == 0 && (this.posY >> 8) - b[3] <= cellHeight * 3) && ((this.stateFlags & 128) == 0 && this.posX >= badge.posX || (this.stateFlags & 128) != 0 && this.posX <= badge.posX)) {
                    int[] b1 = badge.getBounds();
                    threshold = (this.posY >> 8) - ((badge.stateFlags & 131072) != 0 ? 220 : 240);
                    GameCanvasMain.currentStage.findRoute(this.posX >> 8, threshold, b1[0] + b1[2] >> 1, threshold, 264192);
                    badge = GameCanvasMain.currentStage.hitObject;
                    if (badge != null && Math.abs(this.posX - badge.posX) > this.getAttr(11)) {
                        badge = null;
                    }

                    if (badge != null && (badge.stateFlags & 2048) != 0) {
                        this.conditionBits |= 1L;
                    }
                }

                badge = GameCanvasMain.playerActor;
                // Bit 0x400 runs the same route test at 240, without the slope and side tests.
                if ((this.eventMask & 1024L) != 0L && (this.stateFlags & 4) != 0 && (GameCanvasMain.overdrive || (badge.stateFlags & 8) == 0)) {
                    int[] playerBounds = badge.getBounds();
                    GameCanvasMain.currentStage.findRoute(this.posX >> 8, (this.posY >> 8) - 240, (playerBounds[0] + playerBounds[2] >> 1) + (this.posX > badge.posX ? -2 : 2), (this.posY >> 8) - 240, 264192);
                    if ((badge = GameCanvasMain.currentStage.hitObject) != null && (badge.stateFlags & 2048) != 0) {
                        this.conditionBits |= 1024L;
                    }
                }

                // attr 10 counts passes in which bit 0x01 or 0x400 was asked for and neither was
                // set.
                if ((this.eventMask & 1025L) != 0L && (this.conditionBits & 1025L) == 0L) {
                    this.addAttr(10, 1);
                }

                badge = GameCanvasMain.playerActor;
                if ((this.stateFlags & 128) != 0) {
                    this.conditionBits |= 16L;
                }

                if ((this.stateFlags & 1) != 0) {
                    this.conditionBits |= 512L;
                }

                // Bit 0x08 means the player is on the side opposite to this unit's command 2
                // direction, or at the same x when bit 0x80 is set. Bit 0x100 means the player
                // holds a unit and this one is on the player's command 2 side.
                if ((this.eventMask & 8L) != 0L && ((this.stateFlags & 128) == 0 && this.posX < badge.posX || (this.stateFlags & 128) != 0 && this.posX >= badge.posX)) {
                    this.conditionBits |= 8L;
                }

                if ((this.eventMask & 256L) != 0L && (badge.stateFlags & 65536) != 0 && ((badge.stateFlags & 128) == 0 && this.posX < badge.posX || (badge.stateFlags & 128) != 0 && this.posX > badge.posX)) {
                    this.conditionBits |= 256L;
                }
        }

        // A non-player actor reporting bit 0x01 gives the player a marker effect in slot 4 unless
        // one is already there; collide frees the slot when the marker's animation loops.
        if (this != GameCanvasMain.playerActor && (this.conditionBits & 1L) != 0L && !GameCanvasMain.paused && GameCanvasMain.hapticsOn && GameCanvasMain.playerActor.subUnits[4] == null) {
            Actor marker = new Actor(ParticleEffect.create((byte) 6), 42, null, 3);
            GameCanvasMain.playerActor.subUnits[4] = marker;
        }

    }

    /**
     * The low nibble picks a key test on GameCanvasMain's key masks, and 0 passes; bits 12 to 15
     * pick a movement test that can only turn the result false. Tests 3 and 4, 7 and 8, and 9 and
     * 10 come in pairs that swap key sets with bit 0x80. While bit 0x200 is set, tests 3 and 4 use
     * newly pressed keys instead of held ones.
     */
    public final boolean checkCondition(long cond) {
        boolean passed = false;
        boolean leftSide = (this.stateFlags & 128) != 0;
        if ((cond & 15L) != 0L) {
            switch((int)(cond & 15L)) {
                case 1:
                    if ((GameCanvasMain.previousKeys & 513) != 0) {
                        passed = true;
                    }
                    break;
                case 2:
                    if ((GameCanvasMain.previousKeys & 0x8002) != 0) {
                        passed = true;
                    }
                    break;
                case 3:
                    if ((this.stateFlags & 512) != 0) {
                        if (!leftSide && (GameCanvasMain.justPressedKeys & 2052) != 0 || leftSide && (GameCanvasMain.justPressedKeys & 8200) != 0) {
                            passed = true;
                        }
                    } else if (!leftSide && (GameCanvasMain.previousKeys & 2052) != 0 || leftSide && (GameCanvasMain.previousKeys & 8200) != 0) {
                        passed = true;
                    }
                    break;
                case 4:
                    if ((this.stateFlags & 512) != 0) {
                        if (leftSide && (GameCanvasMain.justPressedKeys & 2052) != 0 || !leftSide && (GameCanvasMain.justPressedKeys & 8200) != 0) {
                            passed = true;
                        }
                    } else if (leftSide && (GameCanvasMain.previousKeys & 2052) != 0 || !leftSide && (GameCanvasMain.previousKeys & 8200) != 0) {
                        passed = true;
                    }
                    break;
                case 5:
                    if ((GameCanvasMain.justPressedKeys & 131072) != 0) {
                        passed = true;
                    }
                    break;
                case 6:
                    if ((GameCanvasMain.justPressedKeys & 4112) != 0) {
                        passed = true;
                    }
                    break;
                case 7:
                    if (!leftSide && (GameCanvasMain.previousKeys & 256) != 0 || leftSide && (GameCanvasMain.previousKeys & 1024) != 0) {
                        passed = true;
                    }
                    break;
                case 8:
                    if (leftSide && (GameCanvasMain.previousKeys & 256) != 0 || !leftSide && (GameCanvasMain.previousKeys & 1024) != 0) {
                        passed = true;
                    }
                    break;
                case 9:
                    if (!leftSide && (GameCanvasMain.previousKeys & 16384) != 0 || leftSide && (GameCanvasMain.previousKeys & 65536) != 0) {
                        passed = true;
                    }
                    break;
                case 10:
                    if (leftSide && (GameCanvasMain.previousKeys & 16384) != 0 || !leftSide && (GameCanvasMain.previousKeys & 65536) != 0) {
                        passed = true;
                    }
            }
        } else {
            passed = true;
        }

        if ((cond & 61440L) != 0L) {
            int checkDirection = (this.stateFlags & 128) != 0 ? 1 : -1;
            int moveTest;
            // Test 1 fails when a route from the position to the position plus velocity reports a
            // nonzero third value. Tests 2 to 11 and 13 ask the stage's canMove in the facing
            // direction, and tests 14 and 15 change nothing.
            if ((moveTest = (int)(cond & 61440L) >>> 12) == 1 && GameCanvasMain.currentStage.findRoute(this.posX >> 8, this.posY >> 8, this.posX + this.velX >> 8, this.posY + this.velY >> 8, 0)[2] != 0) {
                passed = false;
            }

            if (moveTest >= 2 && moveTest <= 11 && !GameCanvasMain.currentStage.canMove(moveTest, this.posX >> 8, this.posY >> 8, checkDirection)) {
                passed = false;
            }

            // Test 12 passes only if a unit with 0x40000 and without 0x01 stands on the same row
            // exactly two cells ahead; cellWidth * 512 is 58880 with 115. Ahead means positive x
            // when bit 0x80 is set.
            if (moveTest == 12) {
                checkDirection <<= 9;

                int i;
                Actor candidate;
                for(i = 0; i < GameCanvasMain.activeActorCount && ((candidate = GameCanvasMain.activeActors[i]) == null || (candidate.stateFlags & 1) != 0 || (candidate.stateFlags & 262144) == 0 || this.posY != candidate.posY || this.posX + cellWidth * checkDirection != candidate.posX); ++i) {
                }

                if (i >= GameCanvasMain.activeActorCount) {
                    passed = false;
                }
            }

            if (moveTest == 13 && !GameCanvasMain.currentStage.canMove(13, this.posX >> 8, this.posY >> 8, checkDirection)) {
                passed = false;
            }
        }

        return passed;
    }
}
