/*
 * Draws a tile map in 3D with the MascotCapsule micro3d API, moves and zooms the camera that
 * follows an actor, answers collision and line-of-travel queries against a cell grid, and loads
 * level and figure data from the "levels" and "tileset" resources. loadLevelOffsets and
 * loadTileset read the static index tables first; loadTileset allocates FIGLOAD and
 * FIGLOAD_MOTNUM, which loadLevel writes to. loadLevel(index) then fills the two TileLayer
 * instances and cellData, resets the camera and builds actors and scripts from the object records.
 * loadFigures afterwards builds only the figures and action tables that loadLevel flagged. Each
 * frame updateCameraFollow moves mapX/mapY and eases pitch, yaw and zoom, computeViewBounds
 * derives the visible cell window, and renderLayer queries a layer over that window while drawTile
 * places one figure. findRoute and routeCurved combine scanLine results with findObjectsNear and
 * intersectObjects, and they share their answer through hitResult and hitObject.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Renders the playfield: owns the tile layers, the camera, lighting, and the
 * level / figure / action data read from the resource files.
 */
public final class StageView {

    /**
     * Nothing in this class assigns it, so it must be set before drawTile runs.
     */
    public Graphics3D g3d;
    /**
     * Camera transform rebuilt by updateViewTrans from lookAt and the pitch and yaw rotations,
     * with its diagonal then scaled by currentdistance/512.
     */
    public AffineTrans projTrans = new AffineTrans();
    private AffineTrans viewTrans = new AffineTrans();
    /**
     * Copy of projTrans taken before the zoom scaling is applied.
     */
    private AffineTrans unscaledTrans = new AffineTrans();
    /**
     * Scratch matrix for the single-axis rotations in updateViewTrans.
     */
    private AffineTrans rotateTrans = new AffineTrans();
    /**
     * Layout handed to drawFigure; setProjection fixes its screen center at (64, 80).
     */
    public FigureLayout projection = new FigureLayout();
    private Vector3D camera_loc = new Vector3D();
    private Vector3D view_loc = new Vector3D();
    /**
     * Up vector for lookAt, where 4096 is 1.0 in micro3d fixed point; negative y points up on
     * screen.
     */
    private Vector3D camera_head = new Vector3D(0, -4096, 0);
    public Effect3D effect = new Effect3D(null, 0, false, null);
    private Light light = new Light();
    private Vector3D lightDir = new Vector3D();
    /**
     * One layer per depth step: index 0 or 1, drawn 475 world units apart by drawTile.
     */
    private TileLayer[] tileLayer = new TileLayer[2];
    /**
     * Absolute byte offset of each level record in "levels"; the entry after a level marks where
     * that level ends.
     */
    private static int[] LEVEL_FILE_POINTER;
    /**
     * Per-tile placement matrix; drawTile sets only its translation, and updateViewTrans keeps the
     * rotation part at identity.
     */
    private AffineTrans mapPosTrans = new AffineTrans();
    /**
     * Visible window in cells, set by computeViewBounds and clamped to the map.
     */
    private int viewLeft;
    private int viewTop;
    private int viewRight;
    private int viewBottom;
    /**
     * Result of the last findRoute or routeCurved call: {x, y, wall-hit flag, axis flag}. The
     * early returns store only three elements.
     */
    public int[] hitResult;
    /**
     * Actor that the last route query ran into, or null.
     */
    public Actor hitObject;
    /**
     * Camera focus in world units: 115 per cell horizontally and vertically, 475 per layer in
     * depth.
     */
    public int mapX;
    public int mapY;
    public int mapZ;
    /**
     * Map size in cells; loadLevel overwrites these defaults.
     */
    public int mapTileW = 100;
    public int mapTileH = 100;
    /**
     * Collision grid indexed [row][column]; getTile reads it and isBlocked tests its low four
     * bits.
     */
    private byte[][] cellData;
    /**
     * Zoom factor where 512 means scale 1.0, because updateViewTrans shifts the product right by
     * 9.
     */
    private int currentdistance = 512;
    /**
     * The prev* fields are captured by setState so that shake mode 3 can restore state, position
     * and zoom afterwards.
     */
    private int prevState;
    private int prevMapX;
    private int prevMapY;
    private int prevDistance;
    /**
     * Pitch target that modes 0 and 5 restore, in micro3d angle units.
     */
    public int tmp_camera_z = 80;
    /**
     * Current pitch; updateCameraFollow eases it toward camera_z_ by at most 32 per frame.
     */
    public int camera_z = 80;
    /**
     * Current yaw; it eases toward camera_w_ the same way.
     */
    private int camera_w = 0;
    public int camera_z_;
    /**
     * Frames elapsed in shake mode 3.
     */
    private int shakeFrame;

    /**
     * Converts world coordinates to a cell and a layer, then marks it. For example, (230, 345,
     * 475) gives cell (2, 3) on layer 1. The check allows x == mapTileW and y == mapTileH, which
     * matches layers sized mapTileW+1 by mapTileH+1. Integer division truncates toward zero, so -1
     * to -114 still map to cell 0.
     */
    public final void markCell(int x, int y, int z, byte flag) {
        x /= 115;
        y /= 115;
        z /= 475;
        if (x < 0 || y < 0 || z < 0 || x > mapTileW || y > mapTileH || z > 1)
            return;
        tileLayer[z].insert(x, y, flag);
    }

    /**
     * Zoom that currentdistance eases toward, by at most 8 per frame.
     */
    private int targetDistance;
    /**
     * Camera mode: 0 leads ahead of the target, 1 and 2 sit to one side with a yaw of ±200, 3
     * shakes, and 6 shifts the target toward the nearest actor. setState turns 4 into 2, and 5
     * only resets the pitch.
     */
    private int state = 0;
    private boolean zoomTargetsOn = true;
    /**
     * While set, setState ignores every request and updateCameraFollow skips the nearest-actor
     * shift.
     */
    public boolean pause;
    /**
     * Horizontal camera speed, eased toward the target's travel distance by at most 10 per frame.
     */
    private int base_move = 0;
    private int dtmp_z = 0;
    private int dtmp_z_ = 0;

    // byte size of each figure / action table entry in the tileset file
    private static int[] FIGURE_SIZE = null;
    /**
     * For each figure, the entry index of its action table, used both to flag that table for
     * loading and to pose the figure.
     */
    private static byte[] FIGLOAD_MOTNUM = null;
    private static byte[] FIGLOAD_TEXNUM = null; //テクスチャ番号
    /**
     * Indexed by tileset entry number; only entries from fig.length upward are filled, and they
     * hold action tables.
     */
    private static ActionTable[] mot = null;
    /**
     * Figures for tileset entries 0 to fig.length-1; drawTile skips any entry that is null.
     */
    private static Figure[] fig = null;
    /**
     * Entries that loadFigures should build, sized to every tileset entry.
     */
    public static boolean[] FIGLOAD;
    /**
     * Scratch (distance, activeActors index) pairs for findObjectsNear, with room for 64 per call.
     */
    public int[][] nearbyWork = new int[64][2];

    /**
     * Header layout: a 16-bit little-endian count, then that many 32-bit little-endian offsets
     * measured from the end of the header. Adding 2 + 4*count makes them absolute; with a count of
     * 3, an offset of 0 becomes 14. Any exception is swallowed.
     */
    public static final void loadLevelOffsets() {
        try {
            InputStream is = null;
            // loadLevel reads entry index+1 as the end of a record, so a table of n entries
            // describes n-1 levels.
            LEVEL_FILE_POINTER = new int[((is = ResourceLoader.open("levels")).read() & 0xff) + ((is.read() & 0xff) << 8)];
            for (int i = 0; i < LEVEL_FILE_POINTER.length; ++i) {
                LEVEL_FILE_POINTER[i] = is.read() & 0xff;
                LEVEL_FILE_POINTER[i] += (is.read() & 0xff) << 8;
                LEVEL_FILE_POINTER[i] += (is.read() & 0xff) << 16;
                LEVEL_FILE_POINTER[i] += (is.read() & 0xff) << 24;
                LEVEL_FILE_POINTER[i] += 2 + 4 * LEVEL_FILE_POINTER.length;
            }
            is.close();
            System.gc();
        } catch (Exception e) {
        }
    }


    public final void collectGarbage() {
        System.gc();
    }

    /**
     * A negative index sets up an empty 20 by 3 cell grid with the default camera and lighting. It
     * reads no file and leaves tileLayer as it was.
     */
    public final void loadLevel(int index) {
        // Clears the nearest-actor offsets so that updateCameraFollow does not shift the camera
        // toward a stale target.
        Actor.nearestDist = -1;
        Actor.nearestAbsDy = -1;
        InputStream is = null;

        if (index < 0) {
            mapTileW = 20;
            mapTileH = 3;
            camera_loc.set(0, -320, -1280);
            view_loc.set(0, -64, 2048);
            updateViewTrans();
            mapX = 690;
            mapY = 690;
            mapZ = -64;
            FIGLOAD[49] = true;
            FIGLOAD[50] = true;
            setLightDirection(-1293, 323, 755, 2533, 512);
            anm = 0;
            setState(0, 512);
            cellData = new byte[mapTileH][mapTileW];
            return;
        }
        try {
            // The record length is the gap between this level's offset and the next one.
            byte[] buf = new byte[LEVEL_FILE_POINTER[index + 1] - LEVEL_FILE_POINTER[index]];
            int p = 0;
            is = ResourceLoader.open("levels");
            is.skip(LEVEL_FILE_POINTER[index]);
            new DataInputStream(is).readFully(buf);
            is.close();
            // The record starts with the width and then the height, each a 16-bit little-endian
            // value in cells.
            mapTileW = buf[p++] & 0xff;
            mapTileW += (buf[p++] & 0xff) << 8;//地図の横幅(セル単位)
            mapTileH = buf[p++] & 0xff;
            mapTileH += (buf[p++] & 0xff) << 8;//地図の縦幅(セル単位)
            //レイヤ処理
            for (int l = 1; 0 <= l; l--) {
                tileLayer[l] = new TileLayer(0, 0, mapTileW + 1, mapTileH + 1);
                for (int y = 0; y <= mapTileH; ++y) {
                    for (int x = 0; x <= mapTileW; ++x) {
                        int tileCode = buf[p++];
                        tileCode += 1;
                        if (tileCode != 0) {
                            // Flags the figure and its action table for the following loadFigures
                            // call.
                            FIGLOAD[tileCode - 1] = true;
                            FIGLOAD[FIGLOAD_MOTNUM[tileCode - 1]] = true;
                            tileLayer[l].insert(x, y, tileCode);
                        }
                    }
                }
            }

            // Drops the old grid before collecting garbage so its memory can be reused for the new
            // one.
            cellData = null;
            System.gc();

            // The collision grid is H rows of W bytes, one row and one column smaller than the
            // tile layers.
            cellData = new byte[mapTileH][];
            for (int y = 0; y < mapTileH; y++) {
                cellData[y] = new byte[mapTileW];
                for (int x = 0; x < mapTileW; x++) {
                    cellData[y][x] = buf[p++];
                }
            }
            // Same camera, focus and lighting setup as the negative-index branch, followed by mode
            // 0 at zoom 512.
            camera_loc.set(0, -320, -1280);
            view_loc.set(0, -64, 2048);
            updateViewTrans();
            mapX = 690;
            mapY = 690;
            mapZ = -64;
            // Entries 49 and 50 are flagged for every level.
            FIGLOAD[49] = true;
            FIGLOAD[50] = true;
            setLightDirection(-1293, 323, 755, 2533, 512);
            anm = 0;
            setState(0, 512);


            //オブジェクト処理
            int[] config = new int[16];
            Actor.cellWidth = 115;//マップのセル幅
            Actor.cellHeight = 115;
            // Clears all 500 script slots and the 4 by 64 actor slots left from the previous level
            // before objects are read.
            GameCanvasMain.scriptThreshold = 0;
            if (GameCanvasMain.actionScripts == null) {
                GameCanvasMain.actionScripts = new short[500][];
            } else {
                for (int i = 0; i < 500; i++) {
                    GameCanvasMain.actionScripts[i] = null;
                }
            }
            if (GameCanvasMain.actorSlots != null) {
                for (int i1 = 0; i1 < 4; ++i1) {
                    for (int i2 = 0; i2 < 64; ++i2) {
                        GameCanvasMain.actorSlots[i1][i2] = null;
                    }
                }
            }
            System.gc();

            // Object records follow the grid. Each has a count byte and then that many 16-bit
            // little-endian words: the first is the kind, the rest fill config.
            int objmaxlen = buf[p++] & 0xff;
            objmaxlen += (buf[p++] & 0xff) << 8;
            for (int l = 0; l < objmaxlen; l++) {
                int argcount = buf[p++] & 0xff;
                int kind = (buf[p] & 0xff) + ((buf[p + 1] & 0xff) << 8);
                p += 2;
                // config has 16 slots, so a record can carry at most 16 arguments after its kind.
                for (int o = 0; o < argcount - 1; o++) {
                    config[o] = (buf[p] & 0xff) + ((buf[p + 1] & 0xff) << 8);
                    p += 2;
                    // Sign-extends a 16-bit word: -(0xffff - (v - 1)) equals v - 65536, so 0xFFFE
                    // becomes -2.
                    if ((config[o] & 0x8000) != 0) {
                        config[o] = -(0xffff - (config[o] - 1));
                    }
                }

                switch (kind) {
                    case 1: {
                        Actor a = new Actor(FigureSprite.getSprite(0), -1, null, -1);
                        // When savedScript exists it replaces the record's arguments, with only
                        // slot 0 overwritten by the record's first argument.
                        if (GameCanvasMain.savedScript == null)
                            a.configure(kind, config);
                        else {
                            GameCanvasMain.savedScript[0] = config[0];
                            a.configure(kind, GameCanvasMain.savedScript);
                        }
                        GameCanvasMain.registerActor(a, 1);
                        // Type 1 registers the actor and also its subUnits[1] partner in a
                        // second group, then becomes the followed playerActor.
                        GameCanvasMain.registerActor(a.subUnits[1], 3);
                        GameCanvasMain.playerActor = a;

                        break;
                    }
                    case 2: {
                        // The new actor is not kept in a variable here.
                        new Actor(FigureSprite.getSprite(3), kind, config, 2);
                        break;
                    }
                    case 6: {
                        // Values below 1000 pick a factory-made action. Values of 1000 and up
                        // index FigureSprite after subtracting 1000.
                        if (config[4] < 1000)
                            new Actor(ParticleEffect.create((byte) config[4]), kind, config, config[3]);
                        else
                            new Actor(FigureSprite.getSprite(config[4] - 1000), kind, config, config[3]);
                        break;
                    }
                    case 10: {
                        new Actor(null, kind, config, 0);
                        break;
                    }
                    case 11: {
                        new Actor(null, kind, config, 1);
                        break;
                    }
                    case 50: {
                        new Actor(FigureSprite.getSprite(2), kind, config, 2);
                        break;
                    }
                    case 51: {
                        new Actor(FigureSprite.getSprite(1), kind, config, 2);
                        break;
                    }
                    case 60: {
                        new Actor(null, kind, config, 0);
                        break;
                    }
                    case 99: {
                        // Runs script config[0] immediately during loading, with no actor.
                        GameCanvasMain.runActionScript(config[0], (Actor) null);
                    }
                    // The break sits outside the braces but still ends case 99.
                    break;
                    case 100: {
                        // A type-100 record stores its argcount-2 arguments after the first one as
                        // actionScripts entry config[0]. The first argument must fall in 0..499,
                        // and scriptThreshold tracks the highest index used plus one.
                        GameCanvasMain.actionScripts[config[0]] = new short[argcount - 2];
                        if (GameCanvasMain.scriptThreshold < config[0] + 1) {
                            GameCanvasMain.scriptThreshold = config[0] + 1;
                        }
                        for (int o = 0; o < GameCanvasMain.actionScripts[config[0]].length; o++) {
                            GameCanvasMain.actionScripts[config[0]][o] = (short) config[o + 1];
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            // A read or parse failure leaves the level in whatever state it had reached.
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Both modes keep the screen center at (64, 80). Perspective uses near 1, far 30000 and a view
     * angle of 512 in micro3d angle units.
     */
    public final void setProjection(boolean on) {
        projection.setCenter(64, 80);
        if (on)
            projection.setPerspective(1, 30000, 512);
        else
            projection.setParallelSize(0, 0);
    }

    /**
     * The end coordinates x+w and y+h are inclusive on both layers and in the grid, so x=2, w=3
     * clears columns 2 to 5. Grid cells holding 0 become 13; other codes stay.
     */
    public final void clearRegion(int x, int y, int w, int h) {
        int e = w + x, f = h + y;
        for (int zi = 0; zi < 2; ++zi) {
            tileLayer[zi].setRegionValue(x, y, e, f, 0);
            tileLayer[zi].updateRegion(x, y, e, f, 49, 0);
        }
        for (int yi = f; yi >= y; --yi)
            for (int xi = e; xi >= x; --xi)
                switch (cellData[yi][xi]) {
                    case 0:
                        cellData[yi][xi] = 13;
                        break;
                }
    }

    /**
     * Sets a value on both layers over the same inclusive range as clearRegion; cellData is not
     * changed.
     */
    public final void fillRegion(int x, int y, int w, int h, short v) {
        for (int vi = 0; vi < 2; ++vi)
            tileLayer[vi].setRegionValue(x, y, x + w, y + h, v);
    }

    /**
     * The parallel light is 2048 brighter than the ambient light, capped at 4096. For example,
     * 1000 gives 3048, and 3000 gives 4096.
     */
    public final void setLightLevel(int ambient) {
        int parallel = ambient + 2048;
        if (parallel > 4096) parallel = 4096;
        light.setAmbientIntensity(ambient);
        light.setParallelLightIntensity(parallel);
        this.effect.setLight(this.light);
    }

    /**
     * Also turns transparency on for every figure drawn with this effect.
     */
    public final void setLightDirection(int x, int y, int z, int parallel, int ambient) {
        lightDir.set(x, y, z);
        light.setParallelLightIntensity(parallel);
        light.setAmbientIntensity(ambient);
        light.setParallelLightDirection(lightDir);
        this.effect.setLight(this.light);
        this.effect.setTransparency(true);
    }

    /**
     * Switches straight to side mode 1 with yaw target 0 and zoom 450, without the pause and shake
     * checks that setState makes.
     */
    public final void resetState() {
        state = 1;
        camera_w_ = 0;
        targetDistance = 450;
    }

    /**
     * Mode 5 only restores the pitch target and re-enables zoom requests. Any other mode is
     * refused while shaking, and it saves mode, position and zoom first so that shake mode 3 can
     * restore them.
     */
    public final void setState(int mode, int distance) {
        if (pause) return;
        if (mode == 5) {
            tmp_camera_z = 80;
            camera_z_ = tmp_camera_z;
            zoomTargetsOn = true;
            return;
        }
        if (this.state == 3) return;
        prevState = state;
        prevMapX = mapX;
        prevMapY = mapY;
        prevDistance = currentdistance;
        this.state = mode;
        if (this.state == 3) {
            shakeFrame = 0;
            return;
        }
        // The distance is taken only while zoomTargetsOn is set. Mode 4 clears it, so later zoom
        // requests are ignored until mode 5 sets it again.
        if (zoomTargetsOn) targetDistance = distance;
        // Mode 4 raises the pitch target to 400, locks the zoom and then behaves as side mode 2.
        if (this.state == 4) {
            tmp_camera_z = 400;
            camera_z_ = tmp_camera_z;
            camera_w_ = 0;
            zoomTargetsOn = false;
            this.state = 2;
        }
        // Mode 0 returns pitch to tmp_camera_z and yaw to 0.
        if (this.state == 0) {
            camera_z_ = tmp_camera_z;
            camera_w_ = 0;
            return;
        }
    }

    public final void drawBackground(Graphics g) {
        // setColor ignores the top byte, so this fills black over the 128 by 136 area below the
        // top 12 rows.
        g.setColor(0xff000000);
        g.fillRect(0, 12, 128, 136);
    }

    /**
     * Centers a window of 32 cells on the focus. For example, mapX 690 is cell 6, which gives left
     * -9, clamped to 0, and right 22. drawLeft and drawRight copy the window before clamping and
     * shift it: by one cell against the facing in mode 0, otherwise by 2*camera_w/100, so a yaw of
     * 200 shifts it 4 cells left.
     */
    public final void computeViewBounds() {
        viewLeft = mapX / 115 - 15;
        viewRight = viewLeft + 31;
        viewTop = mapY / 115 - 13;
        viewBottom = viewTop + 31;
        drawLeft = viewLeft;
        drawRight = viewRight;
        if (null != GameCanvasMain.playerActor) {
            boolean right = (GameCanvasMain.playerActor.stateFlags & 0x80) == 0;
            if (state == 0) {
                if (right) {
                    drawLeft -= 1;
                    drawRight -= 1;
                } else {
                    drawLeft += 1;
                    drawRight += 1;
                }
            } else {
                drawLeft -= 2 * camera_w / 100;
                drawRight -= 2 * camera_w / 100;
            }
        }
        if (viewLeft < 0) viewLeft = 0;
        if (viewRight > mapTileW) viewRight = mapTileW;
        if (viewTop < 0) viewTop = 0;
        if (viewBottom > mapTileH) viewBottom = mapTileH;
    }

    /**
     * Places a tile at its cell origin relative to the focus and at layer depth
     * TileLayer.counter*475, then multiplies by the camera transform. The low 16 bits of the tile
     * value set its ambient light. drawFigure gets screen offset 0, 0.
     */
    public final void drawTile(TileLayer i) {
        int idx = i.getFigureIndex();
        if (null == fig[idx]) return;
        mapPosTrans.m03 = i.minX * 115 - mapX;
        mapPosTrans.m13 = i.minY * 115 - mapY;
        mapPosTrans.m23 = TileLayer.counter * 475 - mapZ;
        viewTrans.mul(projTrans, mapPosTrans);
        projection.setAffineTrans(viewTrans);
        setLightLevel(i.value & 0x0000ffff);
        g3d.drawFigure(fig[idx], 0, 0, projection, effect);
    }

    /**
     * Sets the static layer number before querying so that drawTile computes its depth from the
     * right layer.
     */
    public final void renderLayer(int layer) {
        TileLayer.counter = layer;
        tileLayer[layer].queryRegion(drawLeft, viewTop, drawRight, viewBottom);
    }

    private int anm;
    private int drawLeft;
    private int drawRight;

    /**
     * Steps by 65536 and returns to 0 after 40 calls.
     */
    public final void advanceAnimation() {
        anm += 65536;
        if (anm >= 2621440) anm = 0;
    }

    /**
     * Converts the clamped cell window to world units: {left, top, right, bottom}.
     */
    public final int[] getViewRect() {
        int[] result = new int[4];
        result[0] = viewLeft * 115;
        result[1] = viewTop * 115;
        result[2] = viewRight * 115;
        result[3] = viewBottom * 115;
        return result;
    }

    /**
     * Any cell outside the grid reads as 9, which isBlocked treats as solid. For example, x=230 is
     * column 2; coordinates from -1 to -114 truncate to column 0.
     */
    public final int getTile(int x, int y) {
        int xx = x / 115;
        int yy = y / 115;
        if ((yy < 0) || (yy >= cellData.length)) return 9;
        if ((xx < 0) || (xx >= cellData[yy].length)) return 9;
        return cellData[yy][xx];
    }

    private int camera_w_;

    /**
     * Builds the camera from lookAt, then pitch and yaw. Negative angles are wrapped by adding
     * 4096, one full turn, so -200 becomes 3896, and an angle of 0 skips its rotation. Only the
     * diagonal is scaled by zoom: at 450 it becomes about 0.88 of its size.
     */
    public final void updateViewTrans() {
        int n_y = camera_z;
        int n_x = camera_w;
        projTrans.lookAt(camera_loc, view_loc, camera_head);
        n_y = n_y + (camera_z < 0 ? 4096 : 0);
        n_x = n_x + (camera_w < 0 ? 4096 : 0);
        if (n_y > 0) {
            rotateTrans.rotationX(n_y);
            projTrans.mul(rotateTrans);
        }
        if (n_x > 0) {
            rotateTrans.rotationY(n_x);
            projTrans.mul(rotateTrans);
        }

        unscaledTrans.set(projTrans);
        projTrans.m00 = projTrans.m00 * currentdistance >> 9;
        projTrans.m11 = projTrans.m11 * currentdistance >> 9;
        projTrans.m22 = projTrans.m22 * currentdistance >> 9;

        // Keeps the rotation part of mapPosTrans at identity (0x1000 is 1.0), so drawTile only has
        // to write the translation.
        mapPosTrans.m00 = 0x1000;
        mapPosTrans.m01 = 0;
        mapPosTrans.m02 = 0;
        mapPosTrans.m10 = 0;
        mapPosTrans.m11 = 0x1000;
        mapPosTrans.m12 = 0;
        mapPosTrans.m20 = 0;
        mapPosTrans.m21 = 0;
        mapPosTrans.m22 = 0x1000;
    }


    /**
     * Snaps the focus to the actor without easing. Position is stored times 256: posX 256000 is
     * 1000, so mapX becomes 770. Both axes are held at least 690.
     */
    public final void followObject(Actor t) {
        int d_x = t.posX >> 8;
        int d_y = t.posY >> 8;
        this.mapX = Math.abs(d_x - 230);
        this.mapY = d_y;
        if (this.mapX < 690) this.mapX = 690;
        if (this.mapY < 690) this.mapY = 690;
    }

    /**
     * Returns the sign of the value: -1, 0 or 1.
     */
    private static int sgnp(int in) {
        if (in < 0) return -1;
        else if (in > 0) return 1;
        return 0;
    }

    /**
     * Sets the focus directly, without the 690 minimum that the follow methods apply.
     */
    public final void setCameraPosition(int x, int y) {
        this.mapX = x;
        this.mapY = y;
    }

    private int dtmp_x = 0;

    /**
     * Runs once per frame. It picks a horizontal step from the camera mode and the target's
     * facing, moves vertically by a fixed 30, handles shake, eases pitch, yaw and zoom, and
     * rebuilds the transform only when something changed.
     */
    public final void updateCameraFollow(Actor t) {
        boolean targetShifted = false;
        boolean shaking = false;
        boolean viewChanged = false;
        int d_x = t.posX >> 8;
        int d_y = t.posY >> 8;

        boolean iswideR;
        int cleft = 0;
        // Bit 0x80 clear means the target faces right.
        iswideR = (t.stateFlags & 0x80) == 0;
        if (t == Actor.playerUnit) {
            if (!pause) {
                if (Actor.nearestDist >= 0) {
                    // While nearestDist is set it is added to the target in 512ths of nearestDx.
                    // The camera is then forced into mode 6 at zoom 512, reduced by up to 112 once
                    // nearestDist passes 179200.
                    d_x += (Actor.nearestDist >> 9) * Actor.nearestDx;
                    targetShifted = true;
                }
                if (Actor.nearestAbsDy >= 0) {
                    d_y += (Actor.nearestAbsDy >> 9) * Actor.nearestDy;
                    targetShifted = true;
                }
                if (targetShifted) {
                    // Zoom is 512 up to a nearest distance of 179200, then drops 112 per further
                    // 76800. For example, 256000 gives 400.
                    targetDistance = 512;
                    if (Actor.nearestDist >= 179200) {
                        targetDistance -= (Actor.nearestDist - 179200) * 112 / 76800;
                    }
                    state = 6;
                    camera_w_ = 0;
                }
            }
        }

        // When the target is not moving, the camera instead closes half the remaining gap.
        int objectSpeed = t.getTravelDistance();

        int camera_x = d_x - this.mapX;
        // Lead distance: 28 in side and shift modes, 230 otherwise. distance_wX is how far the
        // focus is from the point one lead away from the target.
        int offsetT = state == 1 || state == 2 || state == 6 ? 28 : 230;
        int distance_wX = Math.abs(camera_x + (iswideR ? -offsetT : offsetT));
        int movef = 10;

        if (objectSpeed == 0) objectSpeed = Math.abs(distance_wX) >> 1;
        // Eases base_move toward the speed by at most 10 per frame. For example, from 0 toward 35
        // it goes 10, 20, 30, 35.
        base_move += Math.abs(objectSpeed - base_move) > movef ? sgnp(objectSpeed - base_move) * movef : objectSpeed - base_move;
        // Never steps further than the remaining gap, so the camera stops at the lead point
        // instead of passing it.
        int def_move = distance_wX < base_move ? distance_wX : base_move;
        cleft = 0;
        switch (state) {
            case 0: {
                if (iswideR) {
                    if (camera_x < offsetT) {
                        cleft = -def_move;
                    } else if (camera_x > offsetT) {
                        cleft = def_move;
                    }
                } else {
                    if (camera_x > -offsetT) {
                        cleft = def_move;
                    } else if (camera_x < -offsetT) {
                        cleft = -def_move;
                    }
                }
                break;
            }
            // Same lead-ahead rule as mode 0.
            case 4:
                if (iswideR) {
                    if (camera_x < offsetT) {
                        cleft = -def_move;
                    } else if (camera_x > offsetT) {
                        cleft = def_move;
                    }
                } else {
                    if (camera_x > -offsetT) {
                        cleft = def_move;
                    } else if (camera_x < -offsetT) {
                        cleft = -def_move;
                    }
                }
                break;
            // In these modes the camera holds still while the target stays within ±offsetT. Modes
            // 1 and 2 set opposite yaw targets that depend on the facing, and mode 6 keeps the 0
            // set above.
            case 1:
            case 2:
            case 6: {
                if (camera_x < -offsetT) {
                    cleft = -def_move;
                } else if (camera_x > offsetT) {
                    cleft = def_move;
                }
                if (state == 1) {
                    camera_w_ = iswideR ? 200 : -200;
                } else if (state == 2) {
                    camera_w_ = iswideR ? -200 : 200;
                }
                break;
            }
            // For four frames the camera jitters zoom by multiples of 50 and position by multiples
            // of 60 around the saved values. On the fifth frame it restores mode, position and
            // zoom.
            case 3: {
                viewChanged = true;
                if (shakeFrame < 4) {// shake
                    currentdistance = prevDistance + ParticleEffect.randomInRange(-1, 1) * 50;
                    shaking = true;
                    this.mapX = prevMapX + ParticleEffect.randomInRange(-1, 1) * 60;
                    this.mapY = prevMapY + ParticleEffect.randomInRange(-1, 1) * 60;
                } else {
                    state = prevState;//戻す
                    this.mapX = prevMapX;
                    this.mapY = prevMapY;
                    currentdistance = prevDistance;
                }
                shakeFrame++;
                break;
            }
            default:
                break;
        }

        // Vertical follow moves a fixed 30 units per frame in whichever direction closes the gap.
        if (!shaking) {
            if ((mapY - d_y) > 0)
                this.mapY -= 30;
            if ((d_y - mapY) > 0)
                this.mapY += 30;
            this.mapX += cleft;
        }
        // The focus is held at 690 or more on each axis; there is no upper limit.
        if (this.mapX < 690) this.mapX = 690;
        if (this.mapY < 690) this.mapY = 690;

        // Each angle moves at most 32 per frame and the zoom at most 8. For example, a yaw going
        // from 0 to 200 takes 7 frames: six steps of 32, then 8.
        if (!shaking) {
            int t_;
            if ((t_ = camera_z_ - camera_z) != 0) {
                viewChanged = true;
                camera_z += (t_ > 0 ? 1 : -1) * (Math.abs(t_) > 32 ? 32 : Math.abs(t_));
            }
            if ((t_ = camera_w_ - camera_w) != 0) {
                viewChanged = true;
                camera_w += (t_ > 0 ? 1 : -1) * (Math.abs(t_) > 32 ? 32 : Math.abs(t_));
            }
            if ((t_ = targetDistance - currentdistance) != 0) {
                viewChanged = true;
                currentdistance += (t_ > 0 ? 1 : -1) * (Math.abs(t_) > 8 ? 8 : Math.abs(t_));
            }
        }
        if (dtmp_z != 0 || dtmp_z_ != 0 || dtmp_x != 0 || viewChanged) {
            updateViewTrans();
        }
    }


    /**
     * Codes whose low four bits are 9 or 4 are solid, which includes every cell outside the grid.
     */
    public final boolean isBlocked(int x, int y) {
        int t = getTile(x, y);
        t = t & 0xf;
        if (t == 9 || t == 4) return true;
        else return false;
    }

    // Tests a movement condition of the given kind at the given position.
    public final boolean canMove(int kind, int x, int y, int span) {
        // span picks the column offset: x + 115*span is span cells to the side. Kinds 2 to 7 test
        // for open or solid cells below, above and beside. Kind 7 needs open space above, a solid
        // cell diagonally above, and two open cells above that one.
        if (kind == 2 && (!isBlocked(x, y + 115))) return true;
        else if (kind == 3 && (isBlocked(x + 115 * span, y - 115) || isBlocked(x + 115 * span, y - 115 - 115))) return true;
        else if (kind == 4 && (isBlocked(x + 115 * span, y - 115))) return true;
        else if (kind == 5 && (!isBlocked(x + 115 * span, y + 115))) return true;
        else if (kind == 6 && (!isBlocked(x, y - 115 - 115))) return true;
        else if (kind == 7 && (!isBlocked(x, y - 115) && isBlocked(x + 115 * span, y - 115) && (!isBlocked(x + 115 * span, y - 115 - 115)) && (!isBlocked(x + 115 * span, y - 115 - 115 - 115)))) return true;
        else if (kind == 8) {
            // Kind 8 tests the cell at the position itself for codes 6, 7 or 4.
            int t = getTile(x, y);
            t = t & 0xf;
            if (t == 6 || t == 7 || t == 4) return true;
            return false;
        } else if (kind == 9) {
            // Kind 9 needs four open cells, from y downward, in the column span cells the other
            // way.
            boolean allOpen = true;
            for (int j = 0; j <= 3; j++) {
                allOpen &= !isBlocked(x - 115 * span, y + 115 * j);
            }
            return allOpen;
        }
        // The remaining kinds look at the cell one row up, except kind 13, which looks at the
        // position itself; any other kind returns false.
        int t = getTile(x, y - 115);
        t &= 0xf;
        if (kind == 10 && (t == 2 || t == 3)) return true;
        else if (kind == 11 && t == 12) return true;
        else if (kind == 13 && (getTile(x, y) & 0xf) == 8) return true;
        return false;
    }


    /**
     * Traces a straight path from (x, y) toward (x_, y_). Scanning across columns and across rows
     * gives two wall hits; the nearer value on each axis is kept, and the path is then cut at the
     * first actor crossing it. Returns hitResult; a blocked start gives flag 1, and a start equal
     * to the end gives flag 0.
     */
    public final int[] findRoute(int x, int y, int x_, int y_, int flg) {
        int step = -1;
        hitObject = null;
        if (isBlocked(x, y)) {
            hitResult = new int[]{x, y, 1};
            return hitResult;
        }
        if ((x == x_ && y == y_)) {
            hitResult = new int[]{x, y, 0};
            return hitResult;
        }
        // Moving right gives step 1; moving left or straight up or down gives -1.
        if (x < x_) {
            step = 1;
        }
        int dx = Math.abs(x - x_);
        long r1 = 0;
        if (dx != 0) {
            // Rise per unit of x, times 1000, with y flipped so that positive means up. For
            // example, (0,0) to (230,-115) gives 500.
            r1 = -(y_ - y) * 1000 / dx;
        }
        int[] ret1 = scanLine(false, x, y, r1, step, dx, 0);
        int dy = Math.abs(y - y_);
        long r2 = 0;
        if (dy != 0) {
            // Run per unit of y, times 1000. For the same example this is 2000, and the last
            // argument passes 1 for upward travel or -1 for downward.
            r2 = step * (x_ - x) * 1000 / (y - y_);
        }
        int[] ret2 = scanLine(true, x, y, r2, step, dy, ((y_ - y) > 0 ? -1 : 1));

        // With a vertical extent under 8 the row scan is ignored for x; with a horizontal extent
        // under 8 the column scan is ignored for y. Slot 3 stays 1 only when the column scan
        // supplies both coordinates, and the hit flags are ORed.
        if (dy < 8) {
            ret1[0] += x;
        } else if (Math.abs(ret1[0]) < Math.abs(ret2[0])) {
            ret1[0] += x;
        } else {
            ret1[0] = ret2[0] + x;
            ret1[3] = 0;
        }
        if (dx < 8) {
            ret1[1] = y - ret2[1];
            ret1[3] = 0;
        } else if (Math.abs(ret1[1]) < Math.abs(ret2[1])) {
            ret1[1] = y - ret1[1];
        } else {
            ret1[1] = y - ret2[1];
            ret1[3] = 0;
        }
        ret1[2] |= ret2[2];
        hitResult = ret1;

        dx = Math.abs(x - x_);
        if (dx == 0) r1 = 0;
        else r1 = -(y_ - y) * 1000 / dx;
        // Only actors within the distance to the wall hit, and on the moving side, are tested.
        // hitResult must already hold the wall hit because intersectObjects reads it.
        int range = Util3D.sqrt((x - ret1[0]) * (x - ret1[0]) + (y - ret1[1]) * (y - ret1[1]));
        ret2 = intersectObjects(findObjectsNear(x, y, range, step, flg), r1 * step, x, y);
        // An actor hit replaces only the coordinates; the flag in slot 2 still describes the wall,
        // and hitObject names the actor.
        if (hitObject != null) {
            ret1[0] = ret2[0];
            ret1[1] = ret2[1];
        }
        return hitResult;
    }


    /**
     * Tests one point just past each cell boundary the line crosses, up to goal units away. For
     * example, horizontal from x=250 with dir 1 first tests 96 units on, at 346 in column 3, then
     * every 115. Returns offsets {dx, dy}, a hit flag and an axis flag (1 for horizontal, 0 for
     * vertical). On a miss the offsets are for the full goal distance.
     */
    public final int[] scanLine(boolean vertical, int x, int y, long r, int dir, int goal, int f) {
        //xy:判定の開始点 goal:判定試行最大値 dir:方向
        //当たり座標
        int dx = 0, dy = 0;
        boolean success = false;
        if (vertical) {
            // A nonzero slope decides the vertical direction by its sign, and r is then signed so
            // that dx follows dir; with a zero slope the caller's f is kept.
            if (r != 0) {
                if (r > 0) f = 1;
                else f = -1;
            }
            r *= dir * f;
            //壁とあたる区間検索
            int j = (f == -1 ? (115 - (y % 115)) : (y % 115)) + 1;
            for (; j <= goal; j += 115) {
                dx = (int) (j * r / 1000);
                dy = -f * j;
                if (isBlocked(x + dx, y + dy)) {
                    success = true;
                    break;
                }
            }
            //壁とあたる座標
            if (j > goal) {
                j = goal;
                success = false;
            }
            dx = (int) (j * r / 1000);
            dy = f * j;
            return new int[]{dx, dy, success ? 1 : 0, 0};
        } else {
            int i = dir == 1 ? (115 - (x % 115)) + 1 : (x % 115) + 1;
            for (; i <= goal; i += 115) {
                dx = dir * i;
                dy = (int) (i * r / 1000);
                if (isBlocked(x + dx, y - dy)) {
                    success = true;
                    break;
                }
            }
            if (i > goal) {
                i = goal;
                success = false;
            }
            dx = dir * i;
            dy = (int) (i * r / 1000);
            return new int[]{dx, dy, success ? 1 : 0, 1};
        }
    }


    /**
     * Bubble sort of the first cnt rows by column 0, ascending. Rows are swapped by reference, and
     * equal distances keep their order.
     */
    private void sortByFirst(int[][] calcCameraRouteWork2, int cnt) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < cnt - 1; i++) {
                if (calcCameraRouteWork2[i][0] > calcCameraRouteWork2[i + 1][0]) {
                    int[] work = calcCameraRouteWork2[i];
                    calcCameraRouteWork2[i] = calcCameraRouteWork2[i + 1];
                    calcCameraRouteWork2[i + 1] = work;
                    changed = true;
                }
            }
        }
    }

    /**
     * Collects active actors whose flags share a bit with mask and do not have bit 0x01 set, and
     * whose bounds center is within r+1 of (x, y). w of -1 keeps only centers at or left of x, 1
     * only those at or right, any other value keeps both sides. Returns them nearest first.
     */
    public final Actor[] findObjectsNear(int x, int y, int r, int w, int mask) {
        int cnt = 0;
        for (int i = 0; i < GameCanvasMain.activeActorCount; i++) {
            if (GameCanvasMain.activeActors[i] == null) {
                continue;
            }
            if ((GameCanvasMain.activeActors[i].stateFlags & 0x01) != 0)
                continue;
            if ((GameCanvasMain.activeActors[i].stateFlags & mask) == 0)
                continue;
            int[] bounds = GameCanvasMain.activeActors[i].getBounds();
            int cx = ((bounds[0] + (bounds[2])) >> 1);
            int cy = ((bounds[1] + (bounds[3])) >> 1);
            if (cx > x && w == -1) continue;
            if (cx < x && w == 1) continue;
            int ox = cx - x;
            int oy = cy - y;
            int lengthsq = ox * ox + oy * oy;
            int length = Util3D.sqrt(lengthsq);
            if (length <= r + 1) {
                nearbyWork[cnt][0] = length;
                nearbyWork[cnt++][1] = i;
            }
        }

        sortByFirst(nearbyWork, cnt);

        Actor[] sprites_m = new Actor[cnt];
        for (int i = 0; i < cnt; i++) {
            sprites_m[i] = GameCanvasMain.activeActors[nearbyWork[i][1]];
        }
        return sprites_m;
    }

    /**
     * Intersects the path from the start to hitResult with each actor's bounds, reduced to the
     * midline along the longer side. Uses 8-bit fixed-point parameters where 256 is 1.0, and
     * returns the first actor in the given order whose segment crosses the path, or null.
     */
    public final int[] intersectObjects(Actor[] sprites, long r1, int startx, int starty) {
        hitObject = null;
        int x0 = startx;
        int y0 = starty;
        int x1 = hitResult[0];
        int y1 = hitResult[1];
        int dx = x1 - x0;
        int dy = y1 - y0;

        for (int i1 = 0; i1 < sprites.length; i1++) {
            int ux = 0;
            int uy = 0;

            // reduce the bounds to a segment along their longer side
            int[] bounds = sprites[i1].getBounds();
            int w = bounds[2] - bounds[0];
            int h = bounds[3] - bounds[1];
            int x2, y2, x3, y3;
            if (w >= h) {
                x2 = bounds[0];
                x3 = bounds[2];
                y2 = y3 = (bounds[1] + bounds[3]) >> 1;
            } else {
                x2 = x3 = (bounds[0] + bounds[2]) >> 1;
                y2 = bounds[1];
                y3 = bounds[3];
            }

            ux = x3 - x2;
            uy = y3 - y2;

            int _x = x2 - x0;
            int _y = y2 - y0;

            // Cross product of the two directions; zero means they are parallel, and that actor is
            // skipped.
            int dd = dy * ux - dx * uy;


            if (dd == 0) {
                continue;
            }
            // rs is the position along the actor's segment and rt the position along the path. For
            // a path (0,0) to (200,0) and bounds x 100 to 110, y -50 to 50, this gives rs 128 and
            // rt 134, so the hit is at (105, 0).
            int rs = dx * _y - dy * _x;
            int rt = ux * _y - uy * _x;
            rs = (rs << 8) / dd;
            rt = (rt << 8) / dd;


            if (rs < 0 || rt < 0) continue;
            if (rs > 256 || rt > 256) continue;
            hitObject = sprites[i1];
            return new int[]{x2 + ((rs * ux) >> 8), y2 + ((rs * uy) >> 8), 2, 0};
        }
        return null;
    }

    //route check along a direction given as an angle (one turn = 570)
    public final int[] routeCurved(int x, int y, int diff_degree, int ft_width_per, int flg) {
        int direction = -1;
        hitObject = null;
        if (isBlocked(x, y)) {
            hitResult = new int[]{x, y, 1};
            return hitResult;
        }
        // Wraps the angle into 0 to 569. For example, 200 becomes 85 with direction -1, and 500
        // becomes -70 with direction 1.
        diff_degree %= 570;
        if (diff_degree < 0) diff_degree += 570;
        if (diff_degree <= 142) {
            direction = 1;
        } else if (diff_degree <= 285) {
            diff_degree = -(diff_degree - 285);
        } else if (diff_degree <= 427) {
            diff_degree = -(diff_degree - 285);
        } else if (diff_degree < 570) {
            diff_degree = diff_degree - 570;
            direction = 1;
        }
        int absd = Math.abs(diff_degree);
        // 100 - d²/200 approximates cosine as a percentage: 100 at 0, 75 at 71, 0 at 142. The y
        // length uses d - d³/60000, about 95 at 142, as the sine.
        int _x = ft_width_per * (100 - (absd * absd / 200)) / 100;
        long r1 = slopeRatio(diff_degree, 0);
        int[] ret1 = scanLine(false, x, y, r1, direction, _x, 0);
        int _y = Math.abs(ft_width_per * (diff_degree - diff_degree * diff_degree * diff_degree / (300 * 200)) / 100);
        long r2 = slopeRatio(diff_degree, 1);
        int[] ret2 = scanLine(true, x, y, r2, direction, _y, 1);

        // Within ±17 the path is close to horizontal, so x comes from the column scan. Outside
        // ±128 it is close to vertical, so y comes from the row scan.
        if (diff_degree >= -17 && diff_degree <= 17) {
            ret1[0] += x;
        } else if (Math.abs(ret1[0]) < Math.abs(ret2[0])) {
            ret1[0] += x;
        } else {
            ret1[0] = ret2[0] + x;
            ret1[3] = 0;
        }
        if (diff_degree > -128 && diff_degree < 128) {
            if (Math.abs(ret1[1]) < Math.abs(ret2[1])) {
                ret1[1] = y - ret1[1];
            } else {
                ret1[1] = y - ret2[1];
                ret1[3] = 0;
            }

        } else {
            ret1[1] = y - ret2[1];
            ret1[3] = 0;
        }

        ret1[2] |= ret2[2];
        int _range = Util3D.sqrt((x - ret1[0]) * (x - ret1[0]) + (y - ret1[1]) * (y - ret1[1]));
        hitResult = ret1;
        r1 = slopeRatio(diff_degree, 0);
        ret2 = intersectObjects(findObjectsNear(x, y, _range, direction, flg), r1 * direction, x, y);
        if (hitObject != null) {
            ret1[0] = ret2[0];
            ret1[1] = ret2[1];
        }
        return hitResult;
    }

    /**
     * Uses the same cosine and sine approximations. Mode 0 returns 1000*sin/cos and mode 1 returns
     * 1000*cos/sin; for example, 71 gives 880 and 1136. The clamps keep both terms nonzero and set
     * their signs by quadrant.
     */
    public final long slopeRatio(int _degree, int mode) {
        long d = 100 - (_degree * _degree / 200);
        if (_degree < -142 || _degree > 142) {
            if (d >= 0) d = -1;
        } else if (d <= 0) d = 1;
        long degreed = (_degree - (_degree * _degree * _degree / (300 * 200)));
        if (_degree > 0 && _degree < 285) {
            if (degreed <= 0) degreed = 1;
        } else {
            if (degreed >= 0) degreed = -1;
        }
        if (mode == 1) {
            return 1000 * d / degreed;
        } else
            return 1000 * degreed / d;
    }

    /**
     * Per-figure flag byte read from the tileset header.
     */
    private static byte[] FIGURE_TORAM_FLAG = null;
    /**
     * Absolute offset of each tileset entry; the last one also marks where the data that
     * loadFigures reads ends.
     */
    private static int[] FIGURE_FILE_POINTER;

    /**
     * Header layout: a figure count byte, then a triple per figure (flag, action-table entry,
     * texture number), then a 16-bit entry count and 32-bit offsets measured from the end of the
     * header. Entries below the figure count are figures; the rest are action tables.
     */
    public static final void loadTileset() {
        try {
            InputStream is = null;

            is = ResourceLoader.open("tileset");
            int Number = is.read() & 0xff;
            fig = new Figure[Number];
            FIGURE_TORAM_FLAG = new byte[Number];
            FIGLOAD_MOTNUM = new byte[Number];
            FIGLOAD_TEXNUM = new byte[Number];

            for (int i = 0; i < Number; ++i) {
                FIGURE_TORAM_FLAG[i] = (byte) (is.read() & 0xff);
                FIGLOAD_MOTNUM[i] = (byte) (is.read() & 0xff);
                FIGLOAD_TEXNUM[i] = (byte) (is.read() & 0xff);
            }
            int count = is.read() & 0xff;
            count += (is.read() & 0xff) << 8;
            mot = new ActionTable[count];
            FIGURE_FILE_POINTER = new int[count];
            FIGURE_SIZE = new int[count];
            FIGLOAD = new boolean[count];

            for (int i = 0; i < count; ++i) {
                FIGURE_FILE_POINTER[i] = is.read() & 0xff;
                FIGURE_FILE_POINTER[i] += (is.read() & 0xff) << 8;
                FIGURE_FILE_POINTER[i] += (is.read() & 0xff) << 16;
                FIGURE_FILE_POINTER[i] += (is.read() & 0xff) << 24;
                // Adds the header size: with 2 figures and 4 entries this is 1+6+2+16=25.
                FIGURE_FILE_POINTER[i] += 1 + Number * 3 + 2 + 4 * count;
                // Each size is the gap to the next offset, so the last entry's size stays 0.
                if (0 < i) FIGURE_SIZE[i - 1] = FIGURE_FILE_POINTER[i] - FIGURE_FILE_POINTER[i - 1];
            }

            is.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Clears every load flag and disposes all built figures and action tables, so loadLevel has to
     * flag entries again before the next loadFigures call.
     */
    public static final void releaseFigures() {
        for (int i = 0; i < FIGLOAD.length; ++i) {
            FIGLOAD[i] = false;
        }

        int i = 0;
        for (; i < fig.length; ++i) {
            if (fig[i] != null) {
                fig[i].dispose();
                fig[i] = null;
            }
        }
        // Starts at fig.length because loadFigures only fills action-table slots from there
        // upward.
        for (int j = i; j < mot.length; ++j) {
            if (mot[j] != null) {
                mot[j].dispose();
                mot[j] = null;
            }
        }

        System.gc();
    }

    /**
     * Reads the tileset data into memory, copies each flagged entry to the start of one scratch
     * buffer sized to the largest entry, and builds it. An entry that fails to build stays null.
     */
    public static final void loadFigures() {
        int l = 0;

        try {
            byte[] file = new byte[FIGURE_FILE_POINTER[FIGURE_FILE_POINTER.length - 1]];
            InputStream is = null;
            is = ResourceLoader.open("tileset");
            new DataInputStream(is).readFully(file);
            is.close();

            int maxSize = 0;
            for (int i = 0; i < FIGURE_SIZE.length; ++i) {
                if (FIGURE_SIZE[i] > maxSize) maxSize = FIGURE_SIZE[i];
            }
            byte[] _file = new byte[maxSize];

            for (int i = 0; i < fig.length; ++i) {
                if (FIGLOAD[i]) {
                    System.gc();
                    System.arraycopy(file, FIGURE_FILE_POINTER[i], _file, l, FIGURE_SIZE[i]);
                    try {
                        fig[i] = new Figure(_file);
                    } catch (Exception e) {
                        fig[i] = null;
                    }
                }
            }

            // Action tables are built after the figures and before the posture loop below, which
            // needs them.
            for (int i = fig.length; i < mot.length; ++i) {
                if (FIGLOAD[i]) {
                    System.gc();
                    System.arraycopy(file, FIGURE_FILE_POINTER[i], _file, l, FIGURE_SIZE[i]);

                    try {
                        mot[i] = new ActionTable(_file);
                    } catch (Exception e) {
                        mot[i] = null;
                    }
                }
            }

            // Gives each built figure its texture and poses it at action 0, frame 0 of its own
            // action table.
            for (int i = 0; i < fig.length; ++i) {
                if (null != fig[i]) {
                    fig[i].setTexture(TextureBank.getDefaultTexture(FIGLOAD_TEXNUM[i], 0));
                    fig[i].setPosture(getActionTable(FIGLOAD_MOTNUM[i]), 0, 0);
                }
            }
            System.gc();

        } catch (Exception e) {
        }
    }

    /**
     * Returns null if the tables were never loaded, the index is out of range, or that entry was
     * not built.
     */
    public static final ActionTable getActionTable(int i) {
        if (mot == null) return null;
        if (i >= 0 && i < mot.length) {
            return mot[i];
        }
        return null;
    }
}
