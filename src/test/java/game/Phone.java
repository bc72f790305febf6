package game;

import game.playw.commandos.Mid;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's Headless phone, with the
 * game's device and JAD, its classes on the test's own class loader, and drives it by keys.
 */
public final class Phone {
    /**
     * Other keys are passed as their char codes, as in press('1').
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the JAD's properties plus any extra "name: value" lines. */
    public static void start(String extraJad) throws Exception {
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        java.io.FileWriter out = new java.io.FileWriter(jad);
        String[] lines = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/jad/game.jad")), "UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++) {
            // The name with its colon is looked up in extraJad, so an extra line replaces the JAD
            // line of that name. A line with no colon gives an empty name, which indexOf always
            // finds, so such a line is dropped.
            if (extraJad.indexOf(lines[i].substring(0, lines[i].indexOf(':') + 1)) == -1) {
                out.write(lines[i] + "\n");
            }
        }
        out.write(extraJad);
        out.close();
        // --usesystemclassloader keeps the game on the test's class loader, so the statics the
        // tests read, such as Game and Mid, are the ones the MIDlet uses.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml",
            "--propertiesjad", jad.getPath(), "game.playw.commandos.Mid" });
        // Every key goes to Mid.canvas, so nothing may be pressed before it is set.
        waitFor("the canvas", new Check() { public boolean ok() { return Mid.canvas != null; } });
    }

    /** Starts with the default JAD, picks the first language and waits for the main menu. */
    public static void toMenu() throws Exception {
        start("");
        screen(1);
        press(FIRE);
        screen(3);
    }

    public interface Check {
        boolean ok();
    }

    /** Waits up to 10 s of the game's own time for the check to hold. */
    public static void waitFor(String what, Check check) throws InterruptedException {
        // 1000 polls 10 ms apart take about 10 s, plus the time the checks take.
        for (int i = 0; i < 1000; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void screen(final int screen) throws InterruptedException {
        // A screen counts only once no dialog covers it.
        waitFor("screen " + screen, new Check() { public boolean ok() { return Game.screen == screen && Game.messageBox == null; } });
    }

    public static void dialog() throws InterruptedException {
        waitFor("a dialog", new Check() { public boolean ok() { return Game.messageBox != null; } });
    }

    /** Presses and releases a key, then gives the game a few ticks. */
    public static void press(int keyCode) throws InterruptedException {
        Mid.canvas.keyPressed(keyCode);
        Thread.sleep(120);
        Mid.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Holds a key for the given time. */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        Mid.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        Mid.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }
}
