package game.sim;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Starts the game: a new game from the starting data or the saved one, then one match and a save.
 */
public class GameMidlet extends MIDlet {

	protected void startApp() {
		SaveGame save = SaveGame.getInstance();
		try {
			// Starting data in the record layout, followed by the players' names
			InputStream is = getClass().getResourceAsStream("newgame.dat");
			save.load(is);
			save.playerNames = new String[save.playerCount];
			for (int i = 0; i < save.playerCount; i ++) {
				save.playerNames[i] = save.readString(is, 12);
			}
			is.close();
			
			// A saved game goes on from its record, and later saves overwrite it
			try {
				RecordStore data = RecordStore.openRecordStore("savegame", false);
				if (data.getNumRecords() > 0) {
					save.slotId = data.enumerateRecords(null, null, false).nextRecordId();
					save.load(new ByteArrayInputStream(data.getRecord(save.slotId)));
				}
				data.closeRecordStore();
			} catch (RecordStoreNotFoundException e) {
				System.out.println("New game");
			}
			
			MatchEngine engine = new MatchEngine();
			engine.startMatch();
			while (engine.minute < 120) {
				engine.simulateMinute();
			}
			System.out.println("Final score: " + save.homeTeamName + " " + MatchEngine.goalCount[0] + " - " + MatchEngine.goalCount[1] + " " + save.awayTeamName);
			
			save.save(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	/**
	 * The host interrupts the game: save it with the view block.
	 */
	protected void pauseApp() {
		try {
			SaveGame.getInstance().save(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}
}
