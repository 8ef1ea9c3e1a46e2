/*
 * Loads the sprite tables and animation 12 once, then checks one shared Sprite against GameUtil's
 * step times and frame parts; each test calls play first, so none depends on another's leftovers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The animated sprite plays a shipped animation (the type-0 enemy's, resource 12) from GameUtil's tables. */
public class SpriteTest {
    private static Sprite sprite;

    @BeforeClass
    public static void load() throws Exception {
        GameDriver.startToMainMenu();
        GameUtil.loadSpriteTables();
        GameUtil.loadAnimation(12, 0);
        sprite = new Sprite(12, 0);
    }

    /**
     * Sums the step times of sequence anim of resource 12: steps of 100, 100 and 100 give 300.
     */
    private static int sequenceTime(int anim) {
        int total = 0;
        for (int step = 0; step < GameUtil.animSeqTimes[12][anim].length; step++) {
            total += GameUtil.animSeqTimes[12][anim][step];
        }
        return total;
    }

    @Test
    public void aOneShotSequenceFinishesAfterItsStepsTime() {
        sprite.play(4, false, 0);
        int steps = GameUtil.animSeqTimes[12][4].length;
        assertTrue(steps > 1);
        // One unit before the total, the sprite already shows the last step but has not finished;
        // the last unit finishes it without moving past that step.
        sprite.update(sequenceTime(4) - 1);
        assertFalse(sprite.isFinished());
        assertEquals(steps - 1, sprite.getFrameIndex());
        sprite.update(1);
        assertTrue(sprite.isFinished());
        assertEquals(steps - 1, sprite.getFrameIndex());
    }

    @Test
    public void aLoopingSequenceStartsOver() {
        sprite.play(2, true, 0);
        // A looping sequence fed exactly its total time wraps back to step 0 and does not finish.
        sprite.update(sequenceTime(2));
        assertFalse(sprite.isFinished());
        assertEquals(0, sprite.getFrameIndex());
    }

    @Test
    public void theBoundsOfAFrameComeFromItsPartsAndMirror() {
        sprite.play(2, true, 0);
        sprite.updateFrameBounds();
        int frame = GameUtil.animSeqFrames[12][2][0];
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        // Each offset packs x high and a signed y low, each size packs width high and height low;
        // the box is the union of the parts.
        for (int part = 0; part < GameUtil.frameParts[12][frame]; part++) {
            int offset = GameUtil.framePartOffsets[12][frame][part];
            int size = GameUtil.getFrameSize(GameUtil.framePartIds[12][frame][part]);
            left = Math.min(left, offset >> 16);
            top = Math.min(top, (short) offset);
            right = Math.max(right, (offset >> 16) + (size >>> 16));
            bottom = Math.max(bottom, (short) offset + (size & 0xffff));
        }
        assertArrayEquals(new int[] {left, top, right, bottom, right - left, bottom - top}, Sprite.frameBounds);
        // A third argument of 2 mirrors the frame: x bounds are negated and swapped, so left -2
        // and right 10 become -10 and 2, while y stays.
        sprite.play(2, true, 2);
        sprite.updateFrameBounds();
        assertArrayEquals(new int[] {-right, top, -left, bottom, right - left, bottom - top}, Sprite.frameBounds);
    }
}
