import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** Answering yes to the sound question starts the menu music, made from the shipped MIDI resource. */
public class SoundTest {
    @Test
    public void yesToTheSoundQuestionStartsTheMenuMusic() throws Exception {
        GameDriver.start();
        GameDriver.answerSoundQuestion(true);
        assertTrue(GameDriver.getBoolean("musicStarted"));
        assertEquals("audio/midi", ((Player) GameDriver.get("currentMusic")).getContentType());
        // The menu music's file holds a MIDI sequence; reading one needs no sound device.
        assertTrue(MidiSystem.getSequence(GameUtil.class.getResourceAsStream("/17a")).getTickLength() > 0);
    }
}
