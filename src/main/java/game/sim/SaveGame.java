/*
 * Keeps the whole career state in one shared instance and moves it to and from a record store.
 * save writes the fields in a fixed order into a byte buffer stored as a single record, and load
 * reads them back in the same order, so the two must change together. A leading interrupted flag
 * decides whether a tail follows with the open view, its menu state and three temporary names.
 * Player data sits in playerAttributes as 24-byte records that the match engine and
 * chemistryBetween index by player id.
 */
package game.sim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Saves the state of the game for re-loading it later.
 */
public class SaveGame {

	/**
	 * Created by the first getInstance and replaced by resetInstance; both hold lock while doing
	 * so.
	 */
	private static SaveGame instance = null;
	private static Object lock = new Object();
	
	/**
	 * Record id in the store; -1 until the first save adds a record.
	 */
	public int slotId = -1;
	
	public byte currentView = 1;
	public String homeTeamName = "";
	public String awayTeamName = "";
	
	public byte spareA = 0;
	public int cash = 100000;
	
	public byte leagueLevel = 3;
	public short formation = 0, playStyle = 0;
	public byte stage = 0, menuState = 0, scoutLevel = 0, trainingLevel = 0;
	public byte intensity = 0, pressing = 0, rotation = 0, gameLength = 10;
	public short scoutingBudget = 0, trainingBudget = 0, facilitiesBudget = 0;
	
	/**
	 * Player ids by position, with -1 marking an empty position.
	 */
	public byte[] lineup = new byte[11];
	/**
	 * 24 bytes per player; load allocates 480 bytes, room for 20 players.
	 */
	public byte[] playerAttributes = new byte[0];
	public byte playerCount = 0;
	public byte[] tacticTable = new byte[0];
	
	public int revenue = 0, expenses = 0, selectedPlayer = -1;
	public short scoutPoints = 0;
	public byte[] transferMarketData = new byte[0];
	public byte transferMarketCount = 0;
	public short[] transferPrices = new short[0];
	public byte subView = 0;
	
	public String[] playerNames = new String[0];
	public short transferCooldown = 0;
	public String tempHomeName = "", tempAwayName = "";
	public byte spareB = 0;

	public byte saveVersion = 1;
	public byte matchMode = 0, homeAdvantage = 0;
	public String tempTitle = "";
	
	/**
	 * Creates the instance lazily under lock, so concurrent callers all receive the same object.
	 */
	public static SaveGame getInstance() {
        synchronized (SaveGame.lock) {
		if (instance == null)
			instance = new SaveGame();
		
		return instance;
        }
	}

	/**
	 * Swaps in a fresh instance with default values; code still holding the old one keeps the old
	 * data.
	 */
	public static SaveGame resetInstance() {
        synchronized (SaveGame.lock) {
		instance = new SaveGame();
		
		return instance;
        }
	}
	private SaveGame() {
	}

	/**
	 * Returns without writing while awayTeamName is empty. Each name takes 10 bytes, padded with
	 * zeros and cut after ten characters, keeping only the low byte of each char. Every field from
	 * leagueLevel to rotation, the short budgets included, is written as one byte, so only
	 * -128..127 round-trips through load.
	 */
	public void save(boolean interrupted) throws IOException, RecordStoreException, RecordStoreNotOpenException, RecordStoreFullException {
		if (awayTeamName.equals("")) return;
		
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(ba);
		
		ds.writeByte(interrupted ? 1:0);
		
		System.out.println("Writing player names");
		for (int i = 0; i < 10; i ++) {
			if (homeTeamName.length() - 1 < i) ds.writeByte(0);
			else ds.writeByte(homeTeamName.charAt(i));
		}
		
		for (int i = 0; i < 10; i ++) {
			if (awayTeamName.length() - 1 < i) ds.writeByte(0);
			else ds.writeByte(awayTeamName.charAt(i));
		}
		System.out.println("Done writing player names");
		
		ds.writeByte(leagueLevel);
		ds.writeByte(gameLength);
		
		ds.writeByte(formation);
		ds.writeByte(stage);
		ds.writeByte(intensity);
		ds.writeByte(pressing);
		ds.writeByte(playStyle);
		ds.writeByte(menuState);
		ds.writeByte(scoutLevel);
		ds.writeByte(trainingLevel);
		ds.writeByte(scoutingBudget);
		ds.writeByte(trainingBudget);
		ds.writeByte(facilitiesBudget);
		ds.writeByte(rotation);
		
		ds.writeByte(playerCount);
		// Written at their current lengths, while load reads back 480, 729 and 11 bytes, so these
		// arrays must have those sizes to read back.
		ds.write(playerAttributes, 0, playerAttributes.length);
		ds.write(tacticTable, 0, tacticTable.length);
		ds.write(lineup, 0, lineup.length);
		ds.writeInt(revenue);
		ds.writeInt(expenses);
		ds.writeInt(selectedPlayer);
		ds.writeShort(scoutPoints);
		ds.writeShort(transferCooldown);
		System.out.println("About to write transferMarketCount at byte #" + ba.toByteArray().length);
		ds.writeByte(transferMarketCount);
		// Each market entry is 14 bytes, followed by one 2-byte price per entry.
		ds.write(transferMarketData, 0, transferMarketCount * 14);
		for (int i = 0; i < transferMarketCount; i ++) {
			ds.writeShort(transferPrices[i]);
		}
		
		ds.writeByte(matchMode);
		ds.writeByte(homeAdvantage);
		ds.writeInt(cash);
		
		// The tail needs GameScreen.menus to hold an entry for currentView.
		if (interrupted) {
			System.out.println("Deserializing current view as " + currentView);
			ds.writeByte(currentView);
			
			ds.writeByte(GameScreen.menus[currentView].menuState);
			ds.writeByte(subView);
			
			System.out.println("ABout to write temp data");
			for (int i = 0; i < 10; i ++) {
				if (tempTitle.length() - 1 < i) ds.writeByte(0);
				else ds.writeByte(tempTitle.charAt(i));
			}
			
			for (int i = 0; i < 10; i ++) {
				if (tempHomeName.length() - 1 < i) ds.writeByte(0);
				else ds.writeByte(tempHomeName.charAt(i));
			}
			
			for (int i = 0; i < 10; i ++) {
				if (tempAwayName.length() - 1 < i) ds.writeByte(0);
				else ds.writeByte(tempAwayName.charAt(i));
			}
			System.out.println("TEMP data written");
		}
		
		System.out.println("Serializing " + ba.toByteArray().length + " bytes");
		
        // Opens the store named savegame, creating it if it does not exist.
        RecordStore data = RecordStore.openRecordStore("savegame", true);

        // The record store is closed even when a write fails.
        try {
        boolean firstTime = false;
        // The first save appends a record and keeps its id, and later saves replace that record.
        // Errors from setRecord are printed and passed on to the caller.
        if (slotId == -1) {
        	firstTime = true;
        	slotId = data.addRecord(ba.toByteArray(), 0, ba.toByteArray().length);
        }

        if (!firstTime) {
        	try {
        		data.setRecord(slotId, ba.toByteArray(), 0, ba.toByteArray().length);
        	} catch (Exception e) {
        		e.printStackTrace();
        		throw e;
        	}
        }
		
        System.out.println("Serializing with slotId " + slotId + " with state " + currentView);
        } finally {
		data.closeRecordStore();
        }
	}
	
	/**
	 * Reads the layout written by save, in the same order. When the leading flag is not 1 there is
	 * no tail, and currentView is set to 12.
	 */
	public void load(InputStream is) throws IOException {
		DataInputStream ds = new DataInputStream(is);
		
		boolean interrupted = ds.readByte() == 1;
		
		homeTeamName = readString(ds, 10);
		awayTeamName = readString(ds, 10);
		System.out.println("Read player/team names");
		
		leagueLevel = ds.readByte();
		gameLength = ds.readByte();
		
		formation = ds.readByte();
		stage = ds.readByte();
		intensity = ds.readByte();
		pressing = ds.readByte();
		playStyle = ds.readByte();
		menuState = ds.readByte();
		scoutLevel = ds.readByte();
		trainingLevel = ds.readByte();
		scoutingBudget = ds.readByte();
		trainingBudget = ds.readByte();
		facilitiesBudget = ds.readByte();
		rotation = ds.readByte();
		
		playerCount = ds.readByte();
		// Sizes are fixed here: 480 attribute bytes, 729 tactic bytes (9 * 81) and 11 lineup
		// bytes.
		playerAttributes = new byte[480];
		ds.read(playerAttributes, 0, playerAttributes.length);
		tacticTable = new byte[9 * 3 * 3 * 3 * 3];
		ds.read(tacticTable, 0, tacticTable.length);
		lineup = new byte[11];
		ds.read(lineup, 0, lineup.length);
		
		revenue = ds.readInt();
		expenses = ds.readInt();
		selectedPlayer = ds.readInt();
		scoutPoints = ds.readShort();
		transferCooldown = ds.readShort();
		
		System.out.println("About to read transferMarket data");
		transferMarketCount = ds.readByte();
		System.out.println("Transfermarket.count " + transferMarketCount);
		transferMarketData = new byte[transferMarketCount * 14];
		int bRead = ds.read(transferMarketData, 0, transferMarketData.length);
		System.out.println("Read " + bRead + " of " + transferMarketData.length);
		
		transferPrices = new short[transferMarketCount];
		for (int i = 0; i < transferMarketCount; i ++) {
			transferPrices[i] = ds.readShort();
		}
		
		matchMode = ds.readByte();
		homeAdvantage = ds.readByte();
		
		cash = ds.readInt();

		System.out.println("Cash read");
		
		if (interrupted) {
			System.out.println("About to read interrupted data");
			currentView = ds.readByte();
			System.out.println("GameScreen.menus: " + GameScreen.menus + ", currentView = " + currentView);
			
			// Writes the menu state straight into the shared GameScreen menu, so menus must exist
			// before load runs.
			GameScreen.menus[currentView].menuState = ds.readByte();
			
			System.out.println("After setting current pointer to the correct position");
			subView = ds.readByte();
			
			tempTitle = readString(ds, 10);
			tempHomeName = readString(ds, 10);
			tempAwayName = readString(ds, 10);
			
			System.out.println("Read interrupted data");
		} else {
			currentView = 12;
		}
	}

	/**
	 * Always consumes maxLength bytes and keeps each non-zero one as a char. Padding is dropped
	 * wherever it appears, and a full ten-character field comes back unchanged.
	 */
	public String readString(InputStream is, int maxLength) throws IOException {
		String temp = "";
		for (int i = 0; i < maxLength; i ++) {
			int t = is.read();
			
			if (t != 0) temp += (char)t;
		}
		
		return temp;
	}

	/**
	 * Returns +1, 0 or -1 for two player ids. Ids of -1, the same id twice, or byte 22 equal to 3
	 * on either player give 0. A fixed player name on either side gives +1. Otherwise it counts
	 * the bits in which the two byte-23 values differ: more than 6 gives -1, and fewer than 2
	 * gives +1.
	 */
	public int chemistryBetween(int player1, int player2) {
		if (player1 == -1 || player2 == -1) return 0;
		if (player2 == player1) return 0;
		
		if (playerAttributes[player1 * 24 + 22] == 3 ||
				playerAttributes[player2 * 24 + 22] == 3) {
			System.out.println("Goalie for " + player1 + " " + player2);
			return 0;
		}
		
		if (GameScreen.playerName(player1).equals("P. Forsberg") || GameScreen.playerName(player2).equals("P. Forsberg")) {
			return 1;
		}
		
		int p1 = playerAttributes[player1 * 24 + 23];
		int p2 = playerAttributes[player2 * 24 + 23];
		
		// Count the bits in which the two trait bytes differ
		int xor = (p1 ^ p2) & 0xff;
		int differences = 0;
		while (xor != 0) {
			if ((xor & 0x1) == 1) differences++;
			xor >>>= 1;
		}
		
		if (differences > 6) return -1;
		if (differences < 2) return 1;
		
		return 0;
	}
}
