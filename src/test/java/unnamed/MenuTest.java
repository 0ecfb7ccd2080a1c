/*
 * Drives the main menu's entries in the emulator. Each test gets a run from Game, which starts
 * from a fresh install, so the record is empty when the test begins. The test then moves with key
 * presses and waits for the game's static fields to reach given screen and state values. Its
 * asserts read those fields, the menu layout that GameScreen.layoutMenu returns, or the saved
 * record. Every test ends with exit, and Game.start also ends any run still going, so no run
 * carries into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void newGamePlaysStageOne() throws Exception {
        Game game = Game.playing();
        assertEquals(1, game.i("GameCanvas.stage"));
        assertEquals(0, game.i("GameCanvas.points"));
        // The scroll limit stage one is expected to have, 1440.
        assertEquals(3 * 480, game.i("GameScreen.scrollLimit"));
        // A new game already records stage 1 as saved, before any stage is cleared.
        assertEquals(1, game.i("GameCanvas.savedStage"));
        game.exit();
    }

    @Test
    public void continueLoadsTheSavedStageWithItsPoints() throws Exception {
        Game game = Game.playing();
        // Code 946 is expected to load stage 13, so the test waits for that stage value and then
        // for play, state 5, again.
        game.cheat("946");
        game.waitFor("GameCanvas.stage", 13);
        game.waitFor("GameCanvas.state", 5);
        // Code 8365 is expected to add the 10000 points asserted at the end.
        game.cheat("8365");
        // the pause menu's Quit keeps the run
        game.waitFor("GameScreen.transitionTicks", 0);
        game.quit();
        // 10000 points beat the table: a name, then the table
        game.waitScreen(9);
        game.press(Game.FIRE);
        game.waitScreen(4);
        game.press(Game.FIRE);
        game.waitScreen(3);
        // Index 1 of the layout is the entry under New game; 3 there is Continue, as RecordTest
        // also checks.
        assertEquals(3, ((int[]) game.call("GameScreen.layoutMenu"))[1]);
        // Stage is put back to 1 by hand, so the check for 13 below can only pass if Continue
        // loads the saved stage.
        game.set("GameCanvas.stage", Integer.valueOf(1));
        game.press(Game.DOWN, Game.FIRE);
        game.waitFor("GameCanvas.state", 5);
        assertEquals(13, game.i("GameCanvas.stage"));
        assertEquals(10000, game.i("GameScreen.runPoints"));
        game.exit();
    }

    @Test
    public void stageSelectOffersReachedStagesAndReturnsAfterPlay() throws Exception {
        Game game = Game.toMenu(false);
        // DOWN then FIRE opens the second entry, the stage select, screen 10.
        game.press(Game.DOWN, Game.FIRE);
        game.waitScreen(10);
        // stage 1 and Back while only stage 1 is reached
        assertEquals(2, ((int[]) game.call("GameScreen.layoutMenu")).length);
        // Code 6736 is expected to unlock the stages: 2 entries grow to 14, that is 13 stages plus
        // Back.
        game.cheat("6736");
        assertEquals(14, ((int[]) game.call("GameScreen.layoutMenu")).length);
        // Two UPs are expected to land on stage 13, the entry just above Back.
        game.press(Game.UP, Game.UP, Game.FIRE);
        game.waitFor("GameCanvas.state", 5);
        assertEquals(13, game.i("GameCanvas.stage"));
        assertTrue(((Boolean) game.get("GameCanvas.singleStage")).booleanValue());
        game.waitFor("GameScreen.transitionTicks", 0);
        game.quit();
        // Quitting a run started from the stage select leads back to screen 10, not to the
        // high-score check, with savedLevel left at -1.
        game.waitScreen(10);
        assertEquals(-1, game.i("GameCanvas.savedLevel"));
        game.exit();
    }

    @Test
    public void theSoftKeyPausesAndResumesALoad() throws Exception {
        Game game = Game.toMenu(false);
        // FIRE on New game starts a load, state 4.
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 4);
        // The left soft key during the load is expected to pause it, state 11.
        game.press(Game.SOFT_LEFT);
        game.waitFor("GameCanvas.state", 11);
        int phase = game.i("GameCanvas.phase");
        // phase must not change over half a second, which shows the load is held while paused.
        Thread.sleep(500);
        assertEquals(phase, game.i("GameCanvas.phase"));
        // A second press resumes; once in play, progress must read 100, so the paused load still
        // finished.
        game.press(Game.SOFT_LEFT);
        game.waitFor("GameCanvas.state", 5);
        assertEquals(100, game.i("GameCanvas.progress"));
        game.exit();
    }

    @Test
    public void optionsChangeSoundAndLanguageInTheRecord() throws Exception {
        Game game = Game.toMenu(false);
        // Three DOWNs reach the options, screen 5; FIRE on its first entry turns on the sound that
        // toMenu(false) left off.
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitScreen(5);
        game.press(Game.FIRE);
        DataInputStream record = game.record();
        // The record begins with the language byte, 1 after the English choice in toMenu, then the
        // sound flag.
        assertEquals(1, record.readByte());
        assertTrue(record.readBoolean());
        // The second entry opens the language list, screen 7; two DOWNs and FIRE pick the entry
        // stored as 3 and return to the options.
        game.press(Game.DOWN, Game.FIRE);
        game.waitScreen(7);
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitScreen(5);
        record = game.record();
        assertEquals(3, record.readByte());
        assertTrue(record.readBoolean());
        // UP back to the sound entry and FIRE turn sound off; the language byte is read first so
        // that the flag can be read next.
        game.press(Game.UP, Game.FIRE);
        record = game.record();
        record.readByte();
        assertFalse(record.readBoolean());
        game.exit();
    }

    @Test
    public void theAboutTextWrapsANameFromTheJadThatStartsWithAHyphen() throws Exception {
        Game game = Game.toMenu(false);
        Class canvas = game.type("GameCanvas");
        // String 29 is the about text; it is wrapped at width 220 with "-Crater-" and "1.0.0"
        // passed as the name and version.
        Object about = canvas.getMethod("getString", new Class[]{int.class}).invoke(null, new Object[]{Integer.valueOf(29)});
        Method wrap = canvas.getMethod("wrapText", new Class[]{String.class, int.class, String[].class});
        String[] lines = (String[]) wrap.invoke(null, new Object[]{about, Integer.valueOf(220), new String[]{"-Crater-", "1.0.0"}});
        // The leading hyphen must not split the name: the first line must start with the whole
        // name, a comma and the version.
        assertTrue(lines.length > 1);
        assertTrue(lines[0].startsWith("-Crater-, version 1.0.0. "));
        game.exit();
    }

    @Test
    public void moreGamesComesWithACatalogueAndHandsThePhoneToIt() throws Exception {
        // The JAD built here adds a catalogue URL, and with it the menu must hold entry 8 just
        // above its last entry.
        Game game = Game.toMenu(Game.jad("Catalogue.jad", "CraterPatrol.jar", "UNITYGAMECATALOGURL: http://localhost/games"), false);
        int[] menu = (int[]) game.call("GameScreen.layoutMenu");
        assertEquals(8, menu[menu.length - 2]);
        // Two UPs select that entry, which opens screen 20; FIRE there hands the phone over.
        game.press(Game.UP, Game.UP, Game.FIRE);
        game.waitScreen(20);
        game.press(Game.FIRE);
        // the phone shows the catalogue; back in the game, the menu
        MIDletAccess phone = MIDletBridge.getMIDletAccess(game.midlet);
        // pauseApp must stop the loop, seen as gameThread null, before startApp brings back the
        // main menu.
        phone.pauseApp();
        game.waitFor("GameCanvas.gameThread", null, true);
        phone.startApp();
        game.waitScreen(3);
        game.exit();
    }
}
