import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite that plays the sequences of one animation resource through GameUtil's tables.
 * A frame is a list of parts, each a frame-table image drawn at a signed offset from the draw point; a
 * sequence is a list of (frame, time in ms) steps that loops or ends on its last step.
 */
final class Sprite {

    /** Bounds of the last frame measured by updateFrameBounds: left, top, right, bottom, width, height. */
    static final int[] frameBounds = new int[6];

    private int id;
    /** The sequence being played, or -1 before the first play. */
    int animation = -1;
    private int step;
    private int elapsed;
    private boolean loop;
    private int transform;
    private boolean active;
    private boolean finished;

    /** The animation resource id and its image set must be loaded with GameUtil.loadAnimation first. */
    Sprite(int id, int set) {
        this.id = id;
    }

    /** Switches to another loaded animation resource; the next play starts in it. */
    void setImage(int id, int set) {
        this.id = id;
    }

    /** Starts sequence anim from its first step, with the given sprite transform. */
    void play(int anim, boolean loop, int transform) {
        this.transform = transform;
        play(anim, loop);
    }

    /** Starts sequence anim from its first step, keeping the current transform. */
    void play(int anim, boolean loop) {
        this.animation = anim;
        this.loop = loop;
        reset();
    }

    /** Plays the current sequence again from its first step. */
    void reset() {
        if (animation < 0) {
            animation = 0;
        }
        step = 0;
        elapsed = 0;
        finished = false;
        active = true;
    }

    void setTransform(int transform) {
        this.transform = transform;
    }

    void stop() {
        active = false;
    }

    void clear() {
        animation = -1;
        step = 0;
    }

    boolean isActive() {
        return active;
    }

    /** True once a sequence that does not loop has shown its last step for that step's time. */
    boolean isFinished() {
        return finished;
    }

    int getFrameIndex() {
        return step;
    }

    /** Advances the current sequence by ms milliseconds. A step without time holds. */
    void update(int ms) {
        if (!active || finished || animation < 0) {
            return;
        }
        int[] times = GameUtil.animSeqTimes[id][animation];
        elapsed += ms;
        while (times[step] > 0 && elapsed >= times[step]) {
            elapsed -= times[step];
            if (step + 1 < times.length) {
                step++;
            } else if (loop) {
                step = 0;
            } else {
                elapsed = 0;
                finished = true;
                return;
            }
        }
    }

    /** Measures the current frame, as drawn with the current transform, into frameBounds. */
    void updateFrameBounds() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (animation >= 0) {
            int frame = GameUtil.animSeqFrames[id][animation][step];
            for (int part = 0; part < GameUtil.frameParts[id][frame]; part++) {
                int offset = GameUtil.framePartOffsets[id][frame][part];
                int size = GameUtil.getFrameSize(GameUtil.framePartIds[id][frame][part]);
                int x = partX(offset >> 16, size >>> 16);
                int y = (short) offset;
                if (part == 0 || x < left) {
                    left = x;
                }
                if (part == 0 || y < top) {
                    top = y;
                }
                if (part == 0 || x + (size >>> 16) > right) {
                    right = x + (size >>> 16);
                }
                if (part == 0 || y + (size & 0xffff) > bottom) {
                    bottom = y + (size & 0xffff);
                }
            }
        }
        frameBounds[0] = left;
        frameBounds[1] = top;
        frameBounds[2] = right;
        frameBounds[3] = bottom;
        frameBounds[4] = right - left;
        frameBounds[5] = bottom - top;
    }

    /** Draws the current frame with its draw point at (x, y). */
    void draw(Graphics g, int x, int y) {
        if (animation < 0) {
            return;
        }
        int frame = GameUtil.animSeqFrames[id][animation][step];
        for (int part = 0; part < GameUtil.frameParts[id][frame]; part++) {
            int image = GameUtil.framePartIds[id][frame][part];
            int offset = GameUtil.framePartOffsets[id][frame][part];
            GameUtil frameImage = GameUtil.getFrameImage(image, false);
            if (frameImage != null) {
                frameImage.draw(g, x + partX(offset >> 16, GameUtil.getFrameSize(image) >>> 16),
                        y + (short) offset, Graphics.TOP | Graphics.LEFT,
                        GameUtil.combineTransform(transform, GameUtil.getFrameFlags(image)));
            }
        }
    }

    /** A part's left edge: mirrored about the draw point when the sprite is mirrored. */
    private int partX(int dx, int width) {
        if (transform == 2) {
            return -(dx + width);
        }
        return dx;
    }
}
