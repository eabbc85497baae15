package game.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class MatchEngineTest {

	/**
	 * Eleven players with equal traits, so every two skaters have chemistry 1; 5 is the goalie.
	 */
	private static SaveGame squad() {
		SaveGame save = SaveGame.resetInstance();
		save.playerCount = 11;
		save.playerAttributes = new byte[11 * 24];
		save.playerNames = new String[11];
		for (int i = 0; i < 11; i ++) {
			save.playerAttributes[i * 24 + 11] = 7;
			save.playerAttributes[i * 24 + 12] = 6;
			save.playerAttributes[i * 24 + 13] = 75;
			save.lineup[i] = (byte)i;
			save.playerNames[i] = "A. Ek";
		}
		save.playerAttributes[5 * 24 + 22] = 3;
		// League 3, stage 0
		save.tacticTable = new byte[729];
		save.tacticTable[18 * 27 + 12] = 6;
		save.tacticTable[18 * 27 + 13] = 5;
		save.matchMode = 70;
		return save;
	}

	@Test
	public void linesSwapGoalsKickOffAndHomeGoalsAreCredited() {
		SaveGame save = squad();
		GameScreen.random = new Random(3);
		MatchEngine engine = new MatchEngine();
		engine.startMatch();
		boolean kickoff = false;
		while (engine.minute < 120) {
			int minute = engine.minute, swapped = engine.sideSwapped;
			int goals = MatchEngine.goalCount[0] + MatchEngine.goalCount[1];
			engine.simulateMinute();
			// Lines swap at minutes 7, 15, 23 and so on
			assertEquals((minute & 7) == 7, swapped != engine.sideSwapped);
			// After a goal the next minute starts from the middle, too far for another goal
			int scored = MatchEngine.goalCount[0] + MatchEngine.goalCount[1] - goals;
			if (kickoff) assertEquals(0, scored);
			kickoff = scored > 0;
		}
		
		int home = MatchEngine.goalCount[0];
		assertTrue(home > 0);
		int goals = 0, assists = 0, goalsByPlayer = 0, assistsByPlayer = 0;
		for (int i = 0; i < 11; i ++) {
			goals += save.playerAttributes[i * 24 + 16];
			assists += save.playerAttributes[i * 24 + 17];
			goalsByPlayer += engine.goalsByPlayer[i];
			assistsByPlayer += engine.assistsByPlayer[i];
		}
		assertEquals(home, goals);
		assertEquals(home, assists);
		assertEquals(home, goalsByPlayer);
		assertEquals(home, assistsByPlayer);
	}

	@Test
	public void lineupRatingsShiftByChemistryAndOpponentsComeFromTheTacticTable() {
		squad();
		MatchEngine engine = new MatchEngine();
		engine.startMatch();
		// Four linemates at chemistry 1 each, and 0 for the goalie
		assertEquals(7 * 10 + 4 * 5, MatchEngine.players[0].offense);
		assertEquals(6 * 10 + 4 * 5, MatchEngine.players[0].defense);
		assertEquals(7 * 10, MatchEngine.players[5].offense);
		assertEquals(6 * 10 + 4 * 5, MatchEngine.players[12].defense);
		assertEquals(60, MatchEngine.players[6].offense);
		assertEquals(50, MatchEngine.players[6].defense);
		assertEquals(70, MatchEngine.players[6].skill);
		
		// Slots 6-11 are rated alike, so with the home bonus cut by its goals both away zones weigh
		// them with the away bonus alone
		MatchEngine.goalCount[0] = 4;
		engine.simulateMinute();
		assertEquals(engine.defenseRatings[MatchEngine.FWDFWD], engine.defenseRatings[MatchEngine.MIDFWD]);
	}
}
