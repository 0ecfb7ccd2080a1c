package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game from its JAD in MicroEmulator (headless), presses keys and reads the game's state. */
final class Game {
    // MicroEmulator's key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    static final String JAD = "target/CraterPatrol.jad";

    /** A new install (no record) started from the JAD. */
    static Game fresh(String jad) throws Exception {
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        return start(jad);
    }

    private static Game running;

    static Game start(String jad) throws Exception {
        if (running != null) {
            running.exit();
        }
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "file", jad});
        running = new Game(MIDletBridge.getCurrentMIDlet());
        running.waitFor("GameCanvas.gameThread", null, false);
        return running;
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    /** GameCanvas or GameScreen, as the game's class loader holds it. */
    Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    private Field field(String name) throws Exception {
        int dot = name.indexOf('.');
        Field field = type(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    /** A static field of GameCanvas or GameScreen, as "GameCanvas.state". */
    Object get(String name) throws Exception {
        return field(name).get(null);
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Calls a static method without arguments, as "GameScreen.layoutMenu". */
    Object call(String name) throws Exception {
        int dot = name.indexOf('.');
        return type(name.substring(0, dot)).getMethod(name.substring(dot + 1), new Class[0]).invoke(null, new Object[0]);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Waits up to 20 s for the field to equal (or, with equal false, to differ from) the value. */
    void waitFor(String name, Object value, boolean equal) throws Exception {
        for (int n = 0; n < 200; n++) {
            Object now = get(name);
            if ((value == null ? now == null : value.equals(now)) == equal) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " stayed " + get(name) + ", waited for " + (equal ? "" : "not ") + value);
    }

    void waitFor(String name, int value) throws Exception {
        waitFor(name, Integer.valueOf(value), true);
    }

    /** Waits for the screen: GameCanvas state 3 showing GameScreen screenMode mode. */
    void waitScreen(int mode) throws Exception {
        waitFor("GameScreen.screenMode", mode);
        waitFor("GameCanvas.state", 3);
    }

    private void key(String method, int code) throws Exception {
        Object canvas = midlet.getClass().getField("engine").get(null);
        canvas.getClass().getMethod(method, new Class[]{int.class}).invoke(canvas, new Object[]{Integer.valueOf(code)});
    }

    /** Presses and releases each key in turn, once no wipe runs, waiting a tick after each. */
    void press(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            waitFor("GameCanvas.wipeMode", -1);
            key("keyPressed", codes[i]);
            key("keyReleased", codes[i]);
            Thread.sleep(250);
        }
    }

    /** Types the clear key then the digits of a cheat code. */
    void cheat(String digits) throws Exception {
        press(STAR);
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Holds the keys down together for the time given. */
    void hold(long millis, int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key("keyPressed", codes[i]);
        }
        Thread.sleep(millis);
        for (int i = 0; i < codes.length; i++) {
            key("keyReleased", codes[i]);
        }
    }

    /** The saved record, positioned at its first field (the language). */
    DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MetalSlug3", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** From a fresh install: English, the given sound answer, the splashes skipped, to the main menu. */
    static Game toMenu(boolean sound) throws Exception {
        return toMenu(JAD, sound);
    }

    static Game toMenu(String jad, boolean sound) throws Exception {
        Game game = fresh(jad);
        game.waitScreen(2);
        game.press(FIRE);
        game.waitScreen(19);
        game.press(sound ? FIRE : DOWN, FIRE);
        game.pastSplashes();
        return game;
    }

    /** A new game, in play once its stage's opening is over. */
    static Game playing() throws Exception {
        Game game = toMenu(false);
        game.press(FIRE);
        game.waitFor("GameCanvas.state", 5);
        game.waitFor("GameScreen.transitionTicks", 0);
        return game;
    }

    /** Quits play through the pause menu, which keeps the run and goes on to the high-score check. */
    void quit() throws Exception {
        press(SOFT_LEFT);
        waitScreen(1);
        press(UP, FIRE);
    }

    /** Writes target/NAME, the built JAD for another jar and with more properties. */
    static String jad(String name, String jar, String... properties) throws Exception {
        StringBuffer text = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader(JAD));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.startsWith("MIDlet-Jar-")) {
                text.append(line).append('\n');
            }
        }
        in.close();
        text.append("MIDlet-Jar-URL: ").append(jar).append('\n');
        for (int i = 0; i < properties.length; i++) {
            text.append(properties[i]).append('\n');
        }
        FileWriter out = new FileWriter("target/" + name);
        out.write(text.toString());
        out.close();
        return "target/" + name;
    }

    void pastSplashes() throws Exception {
        waitFor("GameCanvas.state", 1);
        press(FIRE);
        waitFor("GameCanvas.state", 2);
        press(FIRE);
        waitScreen(3);
    }

    /** Ends the game as its Exit does (or, where its loop has stopped, as the phone closes it). */
    void exit() throws Exception {
        type("GameCanvas").getMethod("requestExit", new Class[0]).invoke(null, new Object[0]);
        for (int n = 0; n < 50 && MIDletBridge.getCurrentMIDlet() == midlet; n++) {
            Thread.sleep(100);
        }
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }
}
