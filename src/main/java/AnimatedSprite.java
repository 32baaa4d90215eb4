import javax.microedition.lcdui.Graphics;

/**
 * A multi-frame animated sprite driven by the frame tables of a
 * {@link SpriteRenderer}.
 *
 * <h2>Packed frame format</h2>
 * <ul>
 *   <li>{@code tiles.frameWords[index]} &mdash; packed frame word:
 *       <pre>
 *       bits  0..1  : interpolate toward the next frame when non-zero
 *       bits  2..11 : signed Y offset
 *       bits 12..21 : signed X offset
 *       bits 22..31 : frame id passed to the renderer
 *       </pre>
 *   </li>
 *   <li>{@code tiles.frameIndices[index]} &mdash; per-frame metadata
 *       byte:
 *       <pre>
 *       bits  0..5 : index into tiles.durations (frame duration)
 *       bits  6..7 : frame priority (0..3)
 *       </pre>
 *   </li>
 * </ul>
 *
 * <p>{@link #start} is the offset into these arrays at which the
 * frames of the current animation begin, so one table can hold
 * several animations.</p>
 *
 * @see SpriteRenderer
 */
public final class AnimatedSprite extends Renderable {

    /** Frame tables referenced by {@link #start}/{@link #length}. */
    public SpriteRenderer tiles;

    /** Number of frames in the current animation; 0 means inactive. */
    public char length;

    /** Offset into frameWords / frameIndices of the current animation. */
    public char start;

    /** Leftover animation time from the previous tick (carry-over). */
    public char lastTime;

    /** Current frame within the animation. */
    public short frameIndex;

    /**
     * Frame picked by priority in the last {@link #advance} call.
     * Used by {@link #render(Graphics)} to pull the frame id out of
     * {@code tiles.frameWords}.
     */
    public short lastIndex;

    /** Previously-interpolated X offset (in pixels). */
    public short prevX;

    /** Previously-interpolated Y offset (in pixels). */
    public short prevY;

    /**
     * Repeat count.
     * <ul>
     *   <li>negative &rarr; loop forever.</li>
     *   <li>{@code 0} &rarr; stopped; every advance call returns
     *       {@code false} immediately.</li>
     *   <li>positive &rarr; animation stops after the count
     *       expires and the final frame is held.</li>
     * </ul>
     */
    public byte repeat;

    /** Highest frame priority (0..3) seen since the last render. */
    public byte priority;

    /**
     * Transform flags passed to {@code tiles.paint}; also decides how
     * offset changes are applied to the position.
     */
    private byte flags;

    /** Draw X position. */
    private short posX;

    /** Draw Y position. */
    public short posY;

    // ======================================================================
    //  advance -- frame counter + interpolation
    // ======================================================================

    /**
     * Advance the animation by {@code elapsed} time units, stepping
     * through frames whose durations are used up, interpolating the
     * offset where the frame asks for it and moving the position by
     * the change in offset.
     *
     * @param elapsed time since the previous call
     * @return        {@code false} if the animation is stopped
     *                (repeat counter expired or zero, or no frames);
     *                {@code true} otherwise.
     */
    public final boolean advance(int elapsed) {
        if (repeat == 0) {
            return false;
        }
        if (length == 0) {
            return false;
        }
        int leftover;
        short bestFrame;
        int dur;
        // Each tick first adds the carried leftover time. Frames whose duration fits in the total
        // are consumed, and the duration table is read through the low 6 bits of each metadata
        // byte.
        for (leftover = elapsed + lastTime,
                bestFrame = frameIndex;
                leftover >= (dur = tiles.durations[tiles.frameIndices[start + frameIndex] & 63]);
                ) {
            leftover -= dur;
            // Step to the next frame (wrap around if needed).
            frameIndex++;
            if (frameIndex == length) {
                // A negative repeat loops without counting down. A positive repeat is decremented
                // once per wrap, and reaching 0 holds the last frame.
                if (repeat <= 0 || (--repeat != 0)) {
                    frameIndex = 0;
                    // Rebase the accumulated offsets onto the first frame.
                    int lastOff = tiles.frameWords[start + (length - 1)];
                    // The shifts sign-extend the 10-bit fields: << 10 >> 22 gives bits 12..21 as X
                    // and << 20 >> 22 gives bits 2..11 as Y. Subtracting the last frame's offset
                    // makes the next delta continue the motion instead of jumping back.
                    prevX -= (lastOff << 10) >> 22;
                    prevY -= (lastOff << 20) >> 22;
                } else {
                    // Repeat counter hit zero - hold on last frame.
                    --frameIndex;
                    // Setting leftover to the full duration makes the interpolation below reach
                    // 4096/4096, so the held frame rests at its end point.
                    leftover = dur;
                    break;
                }
            }
            int nextDur = tiles.frameIndices[start + frameIndex] >> 6;
            // nextDur holds the top two metadata bits (priority), despite its name.
            int nextPrio = nextDur & 3;
            // Ties go to the later frame. Priority is only reset by render, so a high-priority
            // frame stays the drawn frame until the next paint.
            if (priority <= nextPrio) {
                // New frame is at least as important - adopt it.
                priority = (byte) nextPrio;
                bestFrame = frameIndex;
                if (nextPrio == 3) {
                    // Top priority ends the scan; the blend below is timed by this frame's own
                    // duration.
                    dur = tiles.durations[tiles.frameIndices[start + frameIndex] & 63];
                    break;
                }
            }
        }

        // Interpolation - only when either of the low two bits is set
        // in the current frame's packed word.
        int packed = tiles.frameWords[start + frameIndex];
        int dx = (packed << 10) >> 22;
        int dy = (packed << 20) >> 22;
        // There is no interpolation on the final frame of the final repeat, or once stopped, so
        // nothing blends toward a frame that will not follow.
        if ((packed & 3) > 0 && repeat != 0
                && !(frameIndex + 1 == length && repeat == 1)) {
            // On the last frame, blend toward the first frame's offset
            // added on top of the current one.
            int nextOff;
            int baseDx, baseDy;
            if (frameIndex + 1 == length) {
                // Wrapping to frame 0 adds the current offset as a base, because the offsets are
                // rebased on wrap.
                nextOff = 0;
                baseDx = dx;
                baseDy = dy;
            } else {
                nextOff = frameIndex + 1;
                baseDx = baseDy = 0;
            }
            int nextPacked = tiles.frameWords[start + nextOff];
            int nextDx = baseDx + ((nextPacked << 10) >> 22);
            int nextDy = baseDy + ((nextPacked << 20) >> 22);
            // The fraction is fixed-point with 12 bits: leftover 5 of dur 20 gives 1024, which is
            // a quarter of the way toward the next offset. A leftover past the frame's end (after
            // a top-priority stop) rests at the next offset, never beyond it.
            int num = (Math.min(leftover, dur) << 12) / dur;
            dx += ((nextDx - dx) * num) >> 12;
            dy += ((nextDy - dy) * num) >> 12;
        }

        // Offset change since the previous call.
        int deltaX = dx - prevX;
        int deltaY = dy - prevY;
        lastTime = (char) leftover;
        prevX = (short) dx;
        prevY = (short) dy;
        lastIndex = (short) bestFrame;

        // Apply the change through the transform flags.
        if (flags == 0) {
            posX += deltaX;
            posY += deltaY;
        } else if ((flags & 4) == 0) {
            posX += (flags & 2) == 0 ? deltaX : -deltaX;
            posY += (flags & 1) == 0 ? deltaY : -deltaY;
        } else {
            // Swapped axes move X by the Y delta and Y by the X delta, matching TileSprite's
            // transform handling.
            posX += (flags & 1) == 0 ? deltaY : -deltaY;
            posY += (flags & 2) == 0 ? deltaX : -deltaX;
        }

        return repeat != 0;
    }

    // ======================================================================
    //  render
    // ======================================================================

    /**
     * Paint the frame picked in the last advance at the stored
     * position. Skips drawing when {@code tiles} is null or
     * {@code length == 0}. Resets {@link #priority} to zero after
     * painting.
     */
    public final void render(Graphics g) {
        if (tiles != null && length != 0) {
            // The unsigned shift takes bits 22..31 as a 0..1023 frame id.
            int index = tiles.frameWords[start + lastIndex] >>> 22;
            tiles.paint(g, index, posX, posY, flags);
            priority = 0;
        }
    }

    /**
     * Paint the animated sprite shifted by ({@code dx}, {@code dy})
     * pixels, XOR-ing the supplied {@code mode} into the flags for
     * exactly this one call.
     */
    public final void renderAt(Graphics g, int dx, int dy, int mode) {
        posX += dx;
        posY += dy;
        // XOR applied twice restores the original flags, and the position is restored the same
        // way, so this call leaves no lasting change. It does reset priority through render.
        flags ^= mode;
        render(g);
        posX -= dx;
        posY -= dy;
        flags ^= mode;
    }
}
