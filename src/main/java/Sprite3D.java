/*
 * Holds the Micro3D graphics, layout, effect and transform modules as statics shared by every 3D
 * sprite, plus two scratch transforms. It also declares the frame interface each subclass
 * implements: frame count, action selection, per-action delay, drawing a frame at an x, y, z
 * position with flags, and an effect type.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public abstract class Sprite3D
{
    /**グラフィックモジュール*/
    public static Graphics3D graphics3D;
    /**フィギュアレイアウトモジュール*/
    public static FigureLayout figureLayout;
    /**エフェクトモジュール*/
    public static Effect3D effect3D;
    /**座標制御モジュール*/
    public static AffineTrans affineTrans;

    /**
     * Static, so every subclass and instance works on these same two transform objects.
     */
    public static AffineTrans tempTransA = new AffineTrans();
    public static AffineTrans tempTransB = new AffineTrans();

    public abstract int getFrameCount();

    public abstract void setFrame(int action);

    public abstract int getFrameDelay(int action);

    public abstract void drawFrame(int frame, int x, int y, int z, int drawFlags);

    public abstract int getEffectType();
}
