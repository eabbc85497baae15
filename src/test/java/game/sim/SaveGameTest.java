/*
 * Checks the rules of chemistryBetween on trait bytes placed at offset 23 of each 24-byte player
 * block, and checks that resetInstance replaces the singleton with default values.
 */
package game.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SaveGameTest {

	@Test
	public void chemistryBetweenRules() {
		SaveGame save = SaveGame.resetInstance();
		// Trait bytes: 0 is 0x0F, and 1, 2, 5, 6 and 7 differ from it in 8, 1, 2, 6 and 7 bits
		int[] traits = {0x0F, 0xF0, 0x0E, 0xF0, 0x0F, 0x03, 0x30, 0x70};
		save.playerAttributes = new byte[traits.length * 24];
		for (int i = 0; i < traits.length; i ++) {
			save.playerAttributes[i * 24 + 23] = (byte)traits[i];
		}
		// Player 4 carries the goalie mark, and chemistry with it is 0 whichever way round it is
		// asked.
		save.playerAttributes[4 * 24 + 22] = 3;
		save.playerNames = new String[] {"A. Ek", "B. Ek", "C. Ek", "P. Forsberg", "D. Ek", "E. Ek", "F. Ek", "G. Ek"};
		
		// A negative index, or a player paired with itself, gives 0.
		assertEquals(0, save.chemistryBetween(-1, 0));
		assertEquals(0, save.chemistryBetween(0, -1));
		assertEquals(0, save.chemistryBetween(0, 0));
		assertEquals(0, save.chemistryBetween(0, 4));
		assertEquals(0, save.chemistryBetween(4, 0));
		// Equal trait bytes, with 0 differing bits, give 1 in both orders.
		assertEquals(1, save.chemistryBetween(1, 3));
		assertEquals(1, save.chemistryBetween(3, 1));
		// Judging by these cases, 0 or 1 differing bits give 1, 2 to 6 give 0, and 7 or 8 give -1.
		assertEquals(-1, save.chemistryBetween(0, 1));
		assertEquals(-1, save.chemistryBetween(0, 7));
		assertEquals(1, save.chemistryBetween(0, 2));
		assertEquals(0, save.chemistryBetween(0, 5));
		assertEquals(0, save.chemistryBetween(0, 6));
	}

	@Test
	public void resetInstanceGivesFreshDefaults() {
		SaveGame old = SaveGame.getInstance();
		old.awayTeamName = "Red Bears";
		old.cash = 5;
		SaveGame save = SaveGame.resetInstance();
		assertNotSame(old, save);
		assertSame(save, SaveGame.getInstance());
		// A fresh instance starts with an empty away name and cash of 100000.
		assertEquals("", save.awayTeamName);
		assertEquals(100000, save.cash);
	}
}
