import javax.microedition.lcdui.Graphics;

/**
 * Base class for anything that can render itself into a MIDP
 * {@link Graphics} context. Concrete subclasses:
 *
 * <ul>
 *   <li>{@link TileSprite} &mdash; a single image region</li>
 *   <li>{@link AnimatedSprite} &mdash; multi-frame sprite with
 *       cycle data</li>
 * </ul>
 *
 * <p>One abstract method ({@link #renderAt(Graphics, int, int, int)})
 * and a default {@link #render(Graphics)} convenience.</p>
 */
public abstract class Renderable {

    /**
     * Only subclasses can create instances.
     */
    protected Renderable() {}

    /**
     * Render this object at its native origin with no flip or
     * rotation.
     *
     * @param g the target graphics context
     */
    public void render(Graphics g) {
        // Subclasses may override this method. AnimatedSprite does, so render and
        // renderAt(g,0,0,0) need not behave the same there.
        renderAt(g, 0, 0, 0);
    }

    /**
     * Render this object at ({@code x}, {@code y}) with {@code flags}
     * applying a transform.
     *
     * @param g     the target graphics context
     * @param x     screen X
     * @param y     screen Y
     * @param flags transform flags (0 = no transform)
     */
    public abstract void renderAt(Graphics g, int x, int y, int flags);
}
