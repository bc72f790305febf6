package game;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

import game.playw.commandos.Mid;

/**
 * Job 1 and 2: the first start asks the language, saves it in ud and shows the menu in it. A
 * subscriber id too short for a country code is left out and asks too; extended data ends the URL.
 */
public class StartTest {
    @Test
    public void firstStartAsksTheLanguageAndSavesIt() throws Exception {
        Phone.start("zedid: 04\noptextendeddata: xyz\n");
        Phone.screen(1);
        assertEquals("http://localhost:8080/pg/dg?5&149&&&&&2&xyz", Mid.requestUrl);
        // Down then fire picks the second language, which the asserts below expect as operator
        // index 1 with the texts of fr.txt.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        assertEquals(1, Mid.operatorIndex);
        assertEquals(Game.texts[0], new String(ResourceLoader.getInstance().readResource("fr.txt"), "UTF-8").substring(0, Game.texts[0].length()));
        // The ud record holds two strings and a long ahead of the language index.
        DataInputStream saved = Mid.openRecordInput("ud");
        Mid.readString(saved);
        Mid.readString(saved);
        saved.readLong();
        assertEquals(1, saved.readInt());
    }
}
