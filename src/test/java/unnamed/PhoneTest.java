/*
 * Tests what comes from the phone and the build rather than from the menus. These tests pause and
 * resume the MIDlet through MicroEmulator's MIDletAccess, call showNotify from racing threads and
 * start the game from JADs with operator properties. They also check the sound players the game
 * makes and run a jar whose resources sit in a pak archive. Each test drives the game through Game
 * and reads its static fields by reflection. loops counts live game loops from thread stacks,
 * players counts the sound players made, and write adds length-prefixed pak entries to a jar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** What the phone and its build bring: suspend and resume, operator builds, sound, pak archives. */
public class PhoneTest {
    @Test
    public void suspendingDuringALoadAndDuringPlayResumesPaused() throws Exception {
        Game game = Game.toMenu(false);
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 4);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(game.midlet);
        // Pausing the app during the load is expected to give state 11, the same paused state the
        // soft key gives.
        phone.pauseApp();
        game.waitFor("GameCanvas.state", 11);
        phone.startApp();
        // After startApp the game must stay paused for half a second and not resume by itself;
        // only the soft key resumes the load.
        Thread.sleep(500);
        assertEquals(11, game.i("GameCanvas.state"));
        game.press(Game.SOFT_LEFT);
        game.waitFor("GameCanvas.state", 5);
        game.waitFor("GameScreen.transitionTicks", 0);
        // Suspending in play stops the loop, gameThread becoming null; after resuming, the pause
        // menu, screen 1, shows, and FIRE on its first entry returns to play.
        phone.pauseApp();
        game.waitFor("GameCanvas.gameThread", null, true);
        phone.startApp();
        game.waitScreen(1);
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 5);
        game.exit();
    }

    /**
     * Counts the threads, across the whole JVM, that have GameCanvas.run anywhere on their stack;
     * the break counts each thread once even if run shows in several frames.
     */
    private static int loops() {
        int loops = 0;
        for (Iterator threads = Thread.getAllStackTraces().values().iterator(); threads.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) threads.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("unnamed.GameCanvas") && stack[i].getMethodName().equals("run")) {
                    loops++;
                    break;
                }
            }
        }
        return loops;
    }

    @Test
    public void showingTheCanvasFromSeveralThreadsAtOnceRunsOneLoop() throws Exception {
        Game game = Game.toMenu(false);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(game.midlet);
        final Object canvas = game.midlet.getClass().getField("engine").get(null);
        // Twenty rounds make it more likely that a race between the calls shows up.
        for (int n = 0; n < 20; n++) {
            // Each round stops the loop first, so that the showNotify calls have a loop to start.
            phone.pauseApp();
            game.waitFor("GameCanvas.gameThread", null, true);
            Thread.sleep(100);
            // as startApp and the event thread's showNotify may come together
            final CyclicBarrier together = new CyclicBarrier(4);
            Thread[] shown = new Thread[4];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = new Thread() {
                    public void run() {
                        try {
                            together.await();
                            canvas.getClass().getMethod("showNotify", new Class[0]).invoke(canvas, new Object[0]);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
                shown[i].start();
            }
            for (int i = 0; i < shown.length; i++) {
                shown[i].join();
            }
            // After a short wait for the loops to start, exactly one thread must be running
            // GameCanvas.run.
            Thread.sleep(200);
            assertEquals(1, loops());
        }
        game.exit();
    }

    @Test
    public void anOperatorBuildNamesThePlayerAndShowsScreen513AfterARun() throws Exception {
        Game game = Game.fresh(Game.jad("Operator.jad", "CraterPatrol.jar", "UNITYDEPLOYED: 1", "OPERATORCOMMUNITY: CNG"));
        // CNG starts on the sound prompt, in English
        game.waitScreen(19);
        // DOWN then FIRE answers no at the sound prompt, as toMenu(false) does.
        game.press(Game.DOWN, Game.FIRE);
        game.pastSplashes();
        int[] menu = (int[]) game.call("GameScreen.layoutMenu");
        // The operator build must put entry 71 just above the last menu entry.
        assertEquals(71, menu[menu.length - 2]);
        // Two UPs open it, screen 505; UP and FIRE there return to the main menu with the player
        // name "B".
        game.press(Game.UP, Game.UP, Game.FIRE);
        game.waitScreen(505);
        game.press(Game.UP, Game.FIRE);
        game.waitScreen(3);
        assertEquals("B", game.get("GameScreen.playerName"));
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 5);
        // As in MenuTest, code 946 reaches stage 13 and code 8365 adds 10000 points before the
        // quit.
        game.cheat("946");
        game.waitFor("GameCanvas.stage", 13);
        game.waitFor("GameCanvas.state", 5);
        game.waitFor("GameScreen.transitionTicks", 0);
        game.cheat("8365");
        game.quit();
        // The run is expected to end on screen 513, which must hold the run's points as
        // reportedPoints.
        game.waitScreen(513);
        assertEquals(game.i("GameCanvas.points"), game.i("GameScreen.reportedPoints"));
        // progress is kept in the operator copies
        assertEquals(13, game.i("GameScreen.operatorStage"));
        assertEquals(1, game.i("GameCanvas.savedStage"));
        game.press(Game.FIRE);
        game.waitScreen(3);
        game.exit();
    }

    /**
     * Counts the non-null entries of GameCanvas.players and asserts that each one's owner is 0.
     */
    private static int players(Game game) throws Exception {
        Object[] players = (Object[]) game.get("GameCanvas.players");
        int[] owners = (int[]) game.get("GameCanvas.playerOwners");
        int made = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // only the theme has played yet
                assertEquals(0, owners[i]);
                made++;
            }
        }
        return made;
    }

    @Test
    public void soundOnMakesAPlayerForTheThemeAndSoundOffNone() throws Exception {
        Game game = Game.toMenu(true);
        assertEquals(1, players(game));
        // options: sound off, on, off, on; the theme plays again each time
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitScreen(5);
        // Four FIREs turn sound off and on twice, ending on, and the count must still be one
        // afterwards.
        game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(1, players(game));
        game.exit();
        // A new fresh install with sound answered no must make no player at all.
        game = Game.toMenu(false);
        assertEquals(0, players(game));
        game.exit();
    }

    @Test
    public void aJarWithKeysAndFontOnlyInAPakReachesTheMainMenu() throws Exception {
        // These three resources move out of the jar into the pak, and their index in the list sets
        // their order in the directory.
        List packed = Arrays.asList(new String[]{"keys.txt", "font.png", "font.dat"});
        int[] offsets = new int[3];
        int[] lengths = new int[3];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ZipFile built = new ZipFile("target/CraterPatrol.jar");
        ZipOutputStream jar = new ZipOutputStream(new FileOutputStream("target/Pak.jar"));
        // Every entry of the built jar is copied: the packed ones are appended to the pak body
        // with their offset and length recorded, and the rest go into Pak.jar as they are. If
        // keys.txt were 100 bytes, font.png would start at offset 100.
        for (Enumeration entries = built.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream in = built.getInputStream(entry);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                data.write(b);
            }
            int index = packed.indexOf(entry.getName());
            if (index >= 0) {
                offsets[index] = body.size();
                lengths[index] = data.size();
                data.writeTo(body);
            } else {
                jar.putNextEntry(new ZipEntry(entry.getName()));
                data.writeTo(jar);
            }
        }
        built.close();
        // the directory: count, name offsets, lengths, a byte an entry padded to 4, then pak and
        // offset pairs, then the names
        int namesAt = 4 + 8 * 3 + 4 + 8 * 3;
        // The 64 spare bytes hold the names: three 8-character names with a zero byte each take
        // 27.
        ByteBuffer directory = ByteBuffer.allocate(namesAt + 64).order(ByteOrder.LITTLE_ENDIAN);
        directory.putInt(3);
        // Name offsets count from the directory start: 56, 65 and 74, each name with its zero byte
        // taking 9 bytes.
        for (int i = 0, at = namesAt; i < 3; at += ((String) packed.get(i)).length() + 1, i++) {
            directory.putInt(at);
        }
        for (int i = 0; i < 3; i++) {
            directory.putInt(lengths[i]);
        }
        // The per-entry bytes are skipped and stay zero, as ByteBuffer.allocate zeroes the buffer.
        directory.position(directory.position() + 4);
        for (int i = 0; i < 3; i++) {
            // Each entry lies in pak 0, at its offset in the body.
            directory.putInt(0).putInt(offsets[i]);
        }
        for (int i = 0; i < 3; i++) {
            directory.put(((String) packed.get(i)).getBytes()).put((byte) 0);
        }
        // Only the filled part of the buffer is written, up to position 83.
        write(jar, "pak.dir", directory.array(), directory.position());
        write(jar, "pak0.pak", body.toByteArray(), body.size());
        jar.close();

        Game game = Game.toMenu(Game.jad("Pak.jad", "Pak.jar"), false);
        // The font height 10 and the missing keys.txt show that the game reached the menu by
        // reading the pak.
        assertEquals(10, game.i("GameCanvas.fontHeight"));
        assertNull(game.midlet.getClass().getResourceAsStream("/keys.txt"));
        assertNotNull(game.get("GameCanvas.pakData"));
        game.exit();
    }

    /**
     * Each pak entry starts with its length as a 4-byte little-endian int, followed by that many
     * bytes of data.
     */
    private static void write(ZipOutputStream jar, String name, byte[] data, int length) throws Exception {
        jar.putNextEntry(new ZipEntry(name));
        jar.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array());
        jar.write(data, 0, length);
    }
}
