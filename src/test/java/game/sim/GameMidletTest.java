/*
 * Runs the game MIDlet headlessly in MicroEmulator, with file-backed record stores in a temporary
 * home directory, and then checks what a match and a save leave in SaveGame and in the "savegame"
 * store. Each start resets the SaveGame singleton and seeds the shared random with 7, so every run
 * plays the same match. Before each test the store is deleted so the test begins as a new game;
 * one test starts twice on purpose, so the second start goes on from the first one's record.
 */
package game.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator as the README's start does, on a record store of its own.
 */
public class GameMidletTest {

	/**
	 * This runs once, before any emulator starts, so the stores of every test land in the same
	 * fresh directory and never in the real home.
	 */
	@BeforeClass
	public static void home() throws Exception {
		// --rms file keeps the record stores under user.home
		System.setProperty("user.home", Files.createTempDirectory("rms").toString());
	}

	@Before
	public void noSave() throws Exception {
		// Until some test has started an emulator, record stores can't be reached yet, and the
		// fresh directory holds none at that point anyway.
		if (MIDletBridge.getMicroEmulator() == null) return;
		try {
			// A missing store is the usual case here, so its exception is ignored.
			RecordStore.deleteRecordStore("savegame");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	private static void start() {
		// The reset has to come before the start so that startApp fills a fresh instance, not the
		// one left by the previous test.
		SaveGame.resetInstance();
		GameScreen.random = new Random(7);
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "game.sim.GameMidlet"});
	}

	private static byte[] savedRecord() throws Exception {
		RecordStore data = RecordStore.openRecordStore("savegame", false);
		int records = data.getNumRecords();
		// Record ids aren't known in advance, so the first enumerated id is read. The count is
		// only asserted after the close, so the store is closed even if the count is wrong.
		byte[] record = data.getRecord(data.enumerateRecords(null, null, false).nextRecordId());
		data.closeRecordStore();
		assertEquals(1, records);
		return record;
	}

	private static int goals() {
		int goals = 0;
		// Offset 16 of each 24-byte player block holds a goal tally; 20 matches the player count
		// of the new game.
		for (int i = 0; i < 20; i ++) {
			goals += SaveGame.getInstance().playerAttributes[i * 24 + 16];
		}
		return goals;
	}

	@Test
	public void newGameSavesOneRecord() throws Exception {
		start();
		SaveGame save = SaveGame.getInstance();
		assertEquals(20, save.playerCount);
		assertTrue(Arrays.asList(save.playerNames).contains("P. Forsberg"));
		// The player in lineup slot 5 carries 3 at offset 22, the same mark MatchEngineTest gives
		// its goalie.
		assertEquals(3, save.playerAttributes[save.lineup[5] * 24 + 22]);
		assertTrue(MatchEngine.goalCount[0] > 0);
		assertEquals(MatchEngine.goalCount[0], goals());
		// A save(false) starts its record with 0; the pause test expects 1 from save(true).
		assertEquals(0, savedRecord()[0]);
	}

	@Test
	public void secondStartGoesOnFromTheSave() throws Exception {
		start();
		int firstGoals = MatchEngine.goalCount[0];
		start();
		savedRecord();
		// The second match adds to the tallies loaded from the first, and savedRecord confirms the
		// record was overwritten, not appended.
		assertEquals(firstGoals + MatchEngine.goalCount[0], goals());
	}

	@Test
	public void saveWithoutAwayNameWritesNothing() throws Exception {
		start();
		RecordStore.deleteRecordStore("savegame");
		SaveGame.resetInstance().save(false);
		// With an empty away team name, save creates no store at all, so the list of stores is
		// null.
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	public void saveWritesWhatLoadReadsAndAFailedOverwriteThrows() throws Exception {
		start();
		RecordStore.deleteRecordStore("savegame");
		// A game that fills its lineup in place
		SaveGame save = SaveGame.resetInstance();
		save.awayTeamName = "Red Bears";
		save.playerAttributes = new byte[480];
		save.tacticTable = new byte[729];
		save.cash = 5;
		save.save(false);
		save.load(new ByteArrayInputStream(savedRecord()));
		// Load is expected to set selectedPlayer to -1.
		assertEquals(-1, save.selectedPlayer);
		assertEquals(5, save.cash);
		
		// The saved record is gone, so the overwrite fails
		RecordStore.deleteRecordStore("savegame");
		try {
			save.save(false);
			fail();
		} catch (InvalidRecordIDException e) {
		}
	}

	@Test
	public void pauseSavesTheViewForTheNextStart() throws Exception {
		start();
		SaveGame save = SaveGame.getInstance();
		save.currentView = 3;
		GameScreen.menus[3].menuState = 2;
		save.subView = 4;
		save.tempTitle = "Final";
		save.tempHomeName = "Wolves";
		save.tempAwayName = "Bears";
		// The host pauses a MIDlet through its MIDletAccess
		MIDletBridge.getMIDletAccess(new GameMidlet()).pauseApp();
		assertEquals(1, savedRecord()[0]);
		
		// The cursor is cleared so that the value checked below can only come from the saved
		// record.
		GameScreen.menus[3].menuState = 0;
		start();
		save = SaveGame.getInstance();
		assertEquals(3, save.currentView);
		assertEquals(2, GameScreen.menus[3].menuState);
		assertEquals(4, save.subView);
		assertEquals("Final", save.tempTitle);
		assertEquals("Wolves", save.tempHomeName);
		assertEquals("Bears", save.tempAwayName);
		savedRecord();
	}
}
