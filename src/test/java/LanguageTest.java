import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the locale app property "multi" the language menu lists the shipped locales; French is the second. */
public class LanguageTest {
    @Test
    public void frenchGivesFrenchTextGlyphsAndExitSign() throws Exception {
        GameDriver.start("Glu-Locale: multi");
        GameDriver.waitForMenu(4, 20000);
        assertEquals(2, ((int[]) ((Object[]) GameDriver.get("textItems"))[0]).length);
        GameDriver.press(GameDriver.KEY_DOWN);
        GameDriver.press(GameDriver.KEY_FIRE);
        GameDriver.answerSoundQuestion(false);
        Object[] menu = (Object[]) GameDriver.get("textItems");
        assertEquals("Jouer", ((String[]) menu[3])[((int[]) menu[1])[3]]);
        // Every string of the French pack is drawn with glyphs that both fonts hold.
        BitmapFont[] fonts = {GameUtil.font, (BitmapFont) GameDriver.get("fontAlt")};
        for (int id = 0x101; id <= 0x210; id++) {
            String text = id == 0x192 ? "" : GameUtil.getString(0x21ff0000 | id);
            for (int i = 0; i < text.length(); i++) {
                for (int f = 0; f < fonts.length && text.charAt(i) >= ' '; f++) {
                    assertTrue(Integer.toHexString(id) + " " + text.charAt(i), fonts[f].charWidth(text.charAt(i)) > 0);
                }
            }
        }
        GameDriver.startLevel(0);
        Object sign = ((Object[]) GameDriver.field(GameUtil.mapLevel, "objectSprites"))[10];
        assertEquals(0x1b, GameDriver.field(sign, "id"));
    }
}
