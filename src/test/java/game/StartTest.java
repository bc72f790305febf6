package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import game.playw.commandos.Mid;

/** Job 1 and 2: the first start asks the language, saves it in ud and shows the menu in it. */
public class StartTest {
    @Test
    public void firstStartAsksTheLanguageAndSavesIt() throws Exception {
        Phone.start("");
        Phone.screen(1);
        assertTrue(Mid.requestUrl.startsWith("http://localhost:8080/pg/dg?5&149&"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        assertEquals(1, Mid.operatorIndex);
        assertEquals(Game.texts[0], new String(ResourceLoader.getInstance().readResource("fr.txt"), "UTF-8").substring(0, Game.texts[0].length()));
        DataInputStream saved = Mid.openRecordInput("ud");
        Mid.readString(saved);
        Mid.readString(saved);
        saved.readLong();
        assertEquals(1, saved.readInt());
    }
}
