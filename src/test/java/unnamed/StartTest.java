/*
 * Two tests drive the game through key presses on the emulator. The first picks a language and
 * sound, checks both were saved to the record, then leaves through the menu's Exit row. The second
 * reaches the menu, has the phone destroy the MIDlet, then checks that the canvas stopped its loop
 * and released its resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void newUserChoosesLanguageAndSoundThenReachesTheMenuAndExits() throws Exception {
        Game game = Game.fresh(Game.JAD);
        game.waitScreen(2);
        game.press(Game.DOWN, Game.FIRE);
        game.waitScreen(19);
        assertEquals(2, game.i("GameCanvas.langIndex"));
        game.press(Game.FIRE);
        // the loading bar, then the three splashes
        game.waitFor("GameCanvas.state", 0);
        game.pastSplashes();
        DataInputStream record = game.record();
        // The record's first byte holds the chosen language, matching langIndex 2 above, and the
        // boolean after it holds the sound choice.
        assertEquals(2, record.readByte());
        assertTrue(record.readBoolean());
        // the main menu's last row is Exit
        game.press(Game.UP, Game.FIRE);
        game.waitFor("GameCanvas.exiting", Boolean.TRUE, true);
        // The pause gives the emulator time to switch MIDlets once exiting is set, so
        // assertNotSame shows this one is no longer current.
        Thread.sleep(500);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void thePhoneClosingTheGameFreesAllAndEndsItsLoop() throws Exception {
        Game game = Game.toMenu(true);
        MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
        // Waiting for gameThread to become null confirms the loop has ended before the freed
        // fields are checked.
        game.waitFor("GameCanvas.gameThread", null, true);
        assertNull(game.get("GameCanvas.fontRenderer"));
        assertNull(game.get("GameCanvas.menuScreen"));
        Object[] players = (Object[]) game.get("GameCanvas.players");
        // Each player slot must be null, not only the array itself.
        for (int i = 0; i < players.length; i++) {
            assertNull(players[i]);
        }
    }
}
