/*
 * Runs a football-style match one minute per call, moving the ball along zones around a centre of
 * 0: the home side pushes toward positive positions and the away side toward negative ones.
 * startMatch loads the lineups into the static players array and resets counters. Each
 * simulateMinute call then rates six zones from the twelve active players, settles possession and
 * draws one weighted outcome that may shift fieldPosition. Passing two zones from the centre
 * scores a goal, which raises momentum, and teamRating feeds momentum back into later ratings.
 * players, momentum, goalCount and cooldowns are static, so every engine shares them and
 * startMatch must run before the first minute.
 */
package game.sim;

/**
 * Simulates a game.
 * 
 *
 */
public class MatchEngine {
	/**
	 * Entries 0-5 are the home line and 6-11 the away line, and only these twelve are read by the
	 * rating code; entries 12-23 hold a second pair that swapSides brings in.
	 */
	public static PlayerRating[] players = new PlayerRating[12 * 2];
	/**
	 * Advances once per running call; the match ends when it reaches 120.
	 */
	public int minute;
	/**
	 * Per-side momentum in 16.16 fixed point, raised by goals and decayed each minute; teamRating
	 * turns it into the rating bonus.
	 */
	private static int[] momentum = new int[2];
	
	/**
	 * Zone indices into defenseRatings and offenseRatings, ordered from the home end (0) to the
	 * away end (5).
	 */
	public static final int 	
		DEFDEF=0, DEFMID=1, MIDMID=2, MIDFWD=3, FWDFWD=4, FWDGOALIE=5;
	
	
	
		
	/**
	 * Rebuilt every running minute: zones 0-2 come from home entries 0-5 and zones 3-5 from away
	 * entries 6-11.
	 */
	public final int[] defenseRatings = new int[6];
	public final int[] offenseRatings = new int[6];
	/**
	 * Goals per side (0 home, 1 away); each goal above two lowers that side's teamRating.
	 */
	public static int[] goalCount = new int[2];

	/**
	 * Ball zone relative to the centre, 0 at kickoff. At the start of a running minute it is
	 * always within -2..2, because reaching 3 or -3 ends the attack.
	 */
	public int fieldPosition;
	/**
	 * 0 when home has the ball, 1 for away, -1 after a kickoff until this minute's roll decides.
	 */
	public int attackingSide;

	/**
	 * Phase: 2 means a kickoff is due, 1 means play is running, 3 means the match is over and
	 * simulateMinute returns at once.
	 */
	private int state;

	/**
	 * Home goals and assists for this match, indexed by player slot; startMatch reallocates both
	 * using the current player count.
	 */
	public byte[] goalsByPlayer = new byte[SaveGame.getInstance().playerCount];
	public byte[] assistsByPlayer = new byte[SaveGame.getInstance().playerCount];
	
	static {
		// Gives every entry a neutral 75/75/75 player with slot -1, so ratings can be computed
		// before any lineup is loaded.
		for (int player = 0; player < players.length; player++) {
			players[player] = new PlayerRating(75, 75, 75, -1);
		}
	}
	
	/**
	 * Minute of each side's latest goal; the start value of -100 lies before any real minute.
	 */
	public int lastHomeGoal = -100, lastAwayGoal = -100;
	
	public boolean kickoffPending = false;

	public int sideSwapped; // 0 or 1, toggled on every side swap

	/**
	 * A pending kickoff recentres the ball and falls through to a running minute in the same call.
	 * If that minute pushes the ball to 3 or more (or -3 or less), or reaches minute 120, state
	 * becomes 2 and the goal check below runs at once. Cooldowns tick down on every call that gets
	 * past the state-3 check.
	 */
	public void simulateMinute() {

		if (state == 3) {
			return;
		}
		
		// Centre the ball and leave possession open, so the roll further down in this same call
		// decides it.
		if (state == 2) {
			kickoffPending = false;
			fieldPosition = 0;
			attackingSide = -1;
			state = 1;
		}
		
		if (state == 1) {

			int homeDefenseSum = 0;
			for (int i = 0; i < 6; i ++) {
				homeDefenseSum += players[i].skill;
			}
			
			int awayDefenseSum = 0;
			for (int i = 0; i < 6; i ++) {
				awayDefenseSum += players[i + 6].skill;
			}
			
			// Fixed swap frequency of every 8 minutes
			int swapFrequency = 7;
			// With mask 7 this is true at minutes 7, 15, 23 and so on, so the waiting twelve
			// players come in before this minute's ratings are built.
			if ((minute & swapFrequency) == swapFrequency) {
				swapSides();
			}
			
			// Ratings are built before recovery ticks down, so a player with recovery 1 still
			// counts as 0 this minute and plays again from the next one.
			computeDefenseRatings(defenseRatings);
			computeOffenseRatings(offenseRatings);
			// Only the active twelve recover; the waiting twelve keep their counters until they
			// are swapped in.
			for (int i = 0; i < 12; i ++) {
				if (players[i].recovery > 0) players[i].recovery--;
			}
			
			// Momentum decays every minute (16.16 fixed point)
			for (int i = 0; i < 2; i ++) {
				// Multiplying by 4000/4096 shrinks momentum by about 2.3% per minute: 100<<16
				// (6553600) becomes 6400000, about 97.7 whole units.
				momentum[i] = (((momentum[i] >> 8)) * 4000 >> 4);
			}
			
			// Probe position within the zone
			// ==============================
			
			int probeScale = 100;
			// Home probes zone 2 + fieldPosition, capped at MIDMID. Past the centre the rating is
			// scaled down instead: fieldPosition 1 gives scale 100/2 = 50 at MIDMID.
			int probePosHome = MIDMID + fieldPosition;

			if (probePosHome > MIDMID) {
				probeScale = 100 / (fieldPosition + 1);
				probePosHome = MIDMID;
			}
			int defenseRatingHome = defenseRatings[probePosHome] * probeScale;
			int offenseRatingHome = offenseRatings[probePosHome] * probeScale;

			// Mirrors the home probe from MIDFWD: fieldPosition -1 gives scale 100/(1+1) = 50 at
			// MIDFWD, while fieldPosition 2 probes FWDGOALIE at full scale.
			int probePosAway = MIDFWD + fieldPosition;
			int probeScaleAway = 100;
			if (probePosAway < MIDFWD) {
				probeScaleAway = 100 / (1 - fieldPosition);
				probePosAway = MIDFWD;
			}
			int defenseRatingAway = defenseRatings[probePosAway] * probeScaleAway;
			int offenseRatingAway = offenseRatings[probePosAway] * probeScaleAway;

			int attackingDefenseRating, attackingOffenseRating;
			// Home gets the ball with chance defenseRatingHome / (defenseRatingHome +
			// defenseRatingAway).
			if (attackingSide == -1) {
				if (rollChance(defenseRatingHome, defenseRatingAway)) {
					attackingSide = 0;
				} else {
					attackingSide = 1;
				}
			}
			
			// The side with the ball supplies its defense rating and the other side its offense
			// rating, each taken at its own probed zone.
			attackingDefenseRating = defenseRatingHome;
			attackingOffenseRating = offenseRatingAway;
			if (attackingSide == 1) {
				attackingDefenseRating = defenseRatingAway;
				attackingOffenseRating = offenseRatingHome;
			}
			
			// There are nine outcomes. 0 loses the ball, and 1 or any unlisted index changes
			// nothing. 2-6 move the ball toward the defenders' goal by 1, 1, 2, 2 or up to 3
			// zones, and 3, 5 and 6 also hand it over. 7 tires an attacker and 8 tires a defender.
			// Buckets 0, 1 and 8 grow with the opponent's offense.
			int[] moveBias = new int[] {
					200 * attackingOffenseRating + 50 * attackingDefenseRating,
					300 * attackingOffenseRating + 150 * attackingDefenseRating,
					200 * attackingDefenseRating,
					200 * attackingDefenseRating,
					80 * attackingDefenseRating,
					120 * attackingDefenseRating,
					10 * attackingDefenseRating,
					20 * attackingDefenseRating,
					25 * attackingOffenseRating,
				};
				switch (weightedPick(moveBias)) {
				case 0:
					// possession is lost
					applyTactic(attackingSide, fieldPosition, 1, false);
					if (attackingSide == 0) {
						applyEvent(probePosAway, MOVE_DEFENSE);
					} else {
						applyEvent(probePosHome, MOVE_DEFENSE);
					}
					attackingSide ^= 1;
					break;
				case 2:
					applyCooldown(attackingSide, fieldPosition, 1, true);
					if (attackingSide == 0) {
						applyEvent(probePosHome, MOVE_MID);
					} else {
						applyEvent(probePosAway, MOVE_MID);
					}
					// (1 - attackingSide * 2) is +1 for home and -1 for away, so each side pushes
					// toward its own scoring end.
					fieldPosition += (1 - attackingSide * 2) * 1;
					break;
				case 3:
					applyCooldown(attackingSide, fieldPosition, 1, false);
					if (attackingSide == 0) {
						applyEvent(probePosHome, MOVE_DEFENSE);
					} else {
						applyEvent(probePosAway, MOVE_DEFENSE);
					}
					fieldPosition += (1 - attackingSide * 2) * 1;
					attackingSide ^= 1;
					break;
				case 4:
					applyCooldown(attackingSide, fieldPosition, 2, true);
					if (attackingSide == 0) {
						applyEvent(probePosHome, MOVE_FORWARD);
					} else {
						applyEvent(probePosAway, MOVE_FORWARD);
					}
					fieldPosition += (1 - attackingSide * 2) * 2;
					break;
				case 5:
					applyCooldown(attackingSide, fieldPosition, 2, false);
					if (attackingSide == 0) {
						applyEvent(probePosHome, MOVE_DEFENSE);
					} else {
						applyEvent(probePosAway, MOVE_DEFENSE);
					}
					fieldPosition += (1 - attackingSide * 2) * 2;
					attackingSide ^= 1;
					break;
				case 6:
					int movement = 3;
					// The long move is cut so the ball stops exactly at ±2. For example, away at
					// fieldPosition 0 would reach -3, so movement becomes 2 and the ball ends at
					// -2, one zone short of scoring.
					if (fieldPosition + (1 - attackingSide * 2) * 3 < -PENALTY_AREA) {
						movement = PENALTY_AREA + fieldPosition;
					} else if (fieldPosition + (1 - attackingSide * 2) * 3 > PENALTY_AREA) {
						movement = PENALTY_AREA - fieldPosition;
					}
					applyCooldown(attackingSide, fieldPosition, movement, false);
					if (attackingSide == 0) {
						applyEvent(probePosHome, MOVE_MID);
					} else {
						applyEvent(probePosAway, MOVE_MID);
					}
					fieldPosition += (1 - attackingSide * 2) * movement;
					attackingSide ^= 1;
					break;
				case 7:
					// Outcomes 7 and 8 tire a player without moving the ball or changing
					// possession.
					markPlayerTired(attackingSide);
					break;
				case 8:
					markPlayerTired(attackingSide ^ 1);
					break;
				default:
					
				}

			minute++;
			
			// Both an attack reaching three zones and the 120-minute limit set state 2, so the
			// goal check runs within this same call.
			if ((fieldPosition <= -3) || (fieldPosition >= 3) || minute >= 120) {
				state = 2;
			}

		}

		if (state == 2) {
			// GOAL!
			if (fieldPosition < -2) {
				// The ball past -2 means away scored: the scorers gain 100 momentum units and the
				// conceding side 20, both in 16.16.
				momentum[0] += 100 << 16;
				momentum[1] += 20 << 16;
				lastAwayGoal = minute;
				goalCount[1]++;
				recordGoal(1);
	   		} else if (fieldPosition > 2) {
				momentum[1] += 100 << 16;
				momentum[0] += 20 << 16;
				lastHomeGoal = minute;
				goalCount[0]++;
				recordGoal(0);
	   		}
		}
				
		for (int i = 0; i < 6; i ++) {
			// Each counter drops by one per call and stops at zero, so a 3 set by applyCooldown
			// clears after three calls.
			if (--cooldowns[i] < 0) cooldowns[i] = 0;
		}
		
		// This overrides the state 2 set above, so no kickoff follows the last minute even after a
		// goal.
		if (minute >= 120) {
			if (state != 3) {
				state = 3;
			}
		}
	}

	/**
	 * Credits a goal to side (0 home, 1 away). Tiredness on the conceding side is cleared first.
	 * Scorer and assist are then drawn from the first five of the scoring side, weighted by
	 * offense, with the fourth and fifth at two thirds. The draw repeats only while both land on
	 * the same player who has a slot, so a slotless player can be both. Counts go to bytes 16 and
	 * 17 of each player's 24-byte record.
	 */
	private void recordGoal(int side) {
		int offsetTheirs = (1 - side) * 6;
		// Prepare all opposing players for action
		// ====
		for (int i = 0; i < 6; i ++) {
			players[i + offsetTheirs].recovery = 0;
		}
		
		// Pick scorer and assisting player
		// ----
		
		int offsetOurs = side * 6;
		
		int[] probabilities = new int[] {
			players[offsetOurs + DEFDEF].offense,
			players[offsetOurs + DEFMID].offense,
			players[offsetOurs + MIDMID].offense,
			players[offsetOurs + MIDFWD].offense * 2 / 3,
			players[offsetOurs + FWDFWD].offense * 2 / 3,
		};
		int scorer, assist;
		do {
			scorer = weightedPick(probabilities);
			assist = weightedPick(probabilities);
		} while (scorer == assist && players[scorer + offsetOurs].slot != -1 && players[assist + offsetOurs].slot != -1);
		
		SaveGame save = SaveGame.getInstance();
		
		int scorerSlot = players[scorer + offsetOurs].slot;
		if (scorerSlot != -1) {
			save.playerAttributes[scorerSlot * 24 + 16]++;
		}
		
		int asstSlot = players[assist + offsetOurs].slot;
		if (asstSlot != -1) {
			save.playerAttributes[asstSlot * 24 + 17]++;
		}

		// Only home goals are logged in this match's per-player arrays, which are indexed by slot.
		if (side == 0) {
			System.out.println("Goal from " + scorerSlot + "/" + goalsByPlayer.length + " with assist from " + asstSlot + "/" + assistsByPlayer.length);
			goalsByPlayer[scorerSlot]++;
			assistsByPlayer[asstSlot]++;
		}
	}

	
	/**
	 * Exchanges entries 0-11 with 12-23, so the other prepared pair of lines becomes the one the
	 * rating code reads; sideSwapped records which pair is active.
	 */
	private void swapSides() {
		for (int i = 0; i < 12; i ++) {
			PlayerRating temp = players[i];
			
			players[i] = players[i + 12];
			players[i + 12] = temp;
		}
		sideSwapped ^= 1;
	}

	private void applyTactic(int side, int fieldPos, int moveForward, boolean isForward) {
		
	}

	/**
	 * The zone that the long move of outcome 6 may reach but not pass.
	 */
	private static final int PENALTY_AREA = 2;
	
	// Event codes passed to applyEvent
	private static final int MOVE_DEFENSE=-2;
	private static final int MOVE_MID=-3;
	private static final int MOVE_FORWARD=-4;
	
	/**
	 * Countdowns set by applyCooldown and lowered once per simulateMinute; applyCooldown only sets
	 * entries 0 and 2.
	 */
	public static int[] cooldowns = new int[6];
	
	private void clearCooldowns() {
		for (int i = 0; i < 6; i ++) {
			cooldowns[i] = 0;
		}
	}
	
	/**
	 * Works in the attacker's frame: startPos is fieldPos flipped for away, and attackingPos is
	 * where the move ends. A move ending at 3 or more does nothing. The callers pass isForward
	 * false for outcomes that also hand the ball over. Example: home at 0 moving 2 with a handover
	 * ends at 2 and sets cooldown 2 to 3. A move of 2 or more from -1 or further back that ends at
	 * 0 or beyond sets cooldown 0 to 4, unless the middle branch matched first. Each is set only
	 * once it has run out.
	 */
	private void applyCooldown(int side, int fieldPos, int moveForward, boolean isForward) {
		// Field position seen from the attacking side
		// ----
		int startPos = fieldPos * (1 - side * 2);
		int attackingPos = startPos + moveForward;
				
		if (attackingPos < 3) {
		
			if (!isForward && attackingPos > 0 && startPos >= 0 && moveForward > 1 && cooldowns[2] == 0) {
				cooldowns[2] = 3;
			} else if (!isForward && startPos >= -1 && moveForward > 2 || isForward && attackingPos == 2 && moveForward > 1) {
				// let penalty area forwards push into the mid
			} else if (startPos <= -1 && attackingPos >= 0 && moveForward > 1 && cooldowns[0] == 0) {
				cooldowns[0] = 4;
			}
		}	
	}

	/**
	 * Makes up to 20 random picks among the side's first five players (the sixth is never chosen).
	 * The first one not already tired gets 4 minutes of recovery, during which its ratings read 0.
	 * Masking keeps the draw non-negative, so % 5 gives 0-4.
	 */
	private void markPlayerTired(int side) {		
		for (int trial = 0; trial < 20; trial++) {
			
			int random = GameScreen.random.nextInt() & 0x7ffff;
			
			int player = (random % 5) + side * 6;
			if (players[player].recovery == 0) {
				players[player].recovery = 4;
				break;
			}
		}
	}

	/**
	 * For side 0, entries 0-5 take lineup 0-5 and entries 6-11 a generated opponent. For side 1,
	 * entries 12-17 take lineup 6-10 plus entry 5, and 18-23 get another opponent. homeAdvantage
	 * -1 moves 10 points from offense to defense; +1 adds 15 to offense and takes 10 from defense.
	 */
	private void loadLineup() {
		SaveGame save = SaveGame.getInstance();
		
		int forwardOffset = 0;
		int backOffset = 0;
		switch (save.homeAdvantage) {
			case -1:
				forwardOffset = -10;
				backOffset = 10;
				break;
			case 1:
				forwardOffset = 15;
				backOffset = -10;
				break;
		}
		
		for (int side = 0; side < 2; side ++) {
			for (int i = 0; i < 6; i ++) {
				System.out.println(i + side * 6);
				// Index 11 lies past the 11-byte lineup, so it always reuses lineup entry 5. Other
				// empty entries (-1) become zero-rated players with slot -1.
				if (i + side * 6 == 11 || save.lineup[i + side * 6] != -1) {
					int index = i + side * 6;
					if (index == 11) index = 5;
					byte playerId = save.lineup[index];
					
					// Player records are 24 bytes each; bytes 11, 12 and 13 supply offense,
					// defense and skill.
					byte playerForward = save.playerAttributes[playerId * 24 + 11];
					byte playerBack = save.playerAttributes[playerId * 24 + 12];
					byte playerSkill = save.playerAttributes[playerId * 24 + 13];
					
					// Determine chemistry with all players of the line
					int chemistry = 0;
					// Chemistry sums chemistryBetween over all six positions, the player itself
					// included, which adds 0. Each point adds 5 to both ratings: forward byte 7
					// with homeAdvantage 1 and chemistry 2 gives 70 + 15 + 10 = 95.
					for (int player = 0; player < 6; player++) {
						int p = player + side * 6;
						if (p == 11) p = 5;
						int id = save.lineup[p];
						chemistry += save.chemistryBetween(id, playerId);
					}
					
					System.out.println("chem mod for player is " + chemistry);
					
					players[i + side * 2 * 6] = new PlayerRating(playerForward * 10 + forwardOffset + chemistry * 5, playerBack * 10 + backOffset + chemistry * 5, playerSkill, playerId);
				} else {
					System.out.println("Setting players values to 0,0,0");
					players[i + side * 2 * 6] = new PlayerRating(0, 0, 0, -1);	// null player
					System.out.println("Done");
				}
					
				// The opponent reads tacticTable at ((leagueLevel - 1) * 9 + stage) * 27 + 12 and
				// the following byte, each times 10; league 3 at stage 0 reads bytes 498 and 499.
				// Its skill is matchMode.
				players[i + side * 2 * 6 + 6] = 
					new PlayerRating(
							save.tacticTable[(((save.leagueLevel - 1) * 9 + save.stage) * 3 * 3 * 3) + 4 * 3] * 10, 
							save.tacticTable[(((save.leagueLevel - 1) * 9 + save.stage) * 3 * 3 * 3) + 4 * 3 + 1] * 10,
							save.matchMode,
							-1
					);
			}
		}
	}

	private void applyEvent(int probePos, int eventType) {

	}

	/**
	 * Builds offenseRatings from each player's defense value, scaled by its side's teamRating. End
	 * zones count one player double; the three-player midfields take two thirds of their sum, so
	 * three 60s give 180 * 200 / 300 = 120.
	 */
	private void computeOffenseRatings(int[] offenseRatings) {
		
		int homeBonus = teamRating(0);
		int awayBonus = teamRating(1);

		offenseRatings[DEFDEF] = players[5].getDefense(homeBonus) * 2;
		offenseRatings[DEFMID] = players[4].getDefense(homeBonus) + players[3].getDefense(homeBonus);
		offenseRatings[MIDMID] = (players[1].getDefense(homeBonus) + players[0].getDefense(homeBonus) + players[2].getDefense(homeBonus)) * 200 / 300;
		offenseRatings[MIDFWD] = (players[7].getDefense(awayBonus) + players[6].getDefense(awayBonus) + players[8].getDefense(awayBonus)) * 200 / 300;
		offenseRatings[FWDFWD] = players[9].getDefense(awayBonus) + players[10].getDefense(awayBonus);
		offenseRatings[FWDGOALIE] = players[11].getDefense(awayBonus) * 2;
	}

	/**
	 * Same layout built from offense values, except the end zones add half of the neighbouring
	 * pair to player 5 (home) or 11 (away): 60 + (60 + 60) / 2 = 120.
	 */
	private void computeDefenseRatings(int[] defenseRatings) {

		int homeBonus = teamRating(0);
		int awayBonus = teamRating(1);

		defenseRatings[DEFDEF] = players[5].getOffense(homeBonus) + (players[4].getOffense(homeBonus) + players[3].getOffense(homeBonus)) / 2;
		defenseRatings[DEFMID] = players[4].getOffense(homeBonus) + players[3].getOffense(homeBonus);
		defenseRatings[MIDMID] = (players[1].getOffense(homeBonus) + players[0].getOffense(homeBonus) + players[2].getOffense(homeBonus)) * 200 / 300;
		defenseRatings[MIDFWD] = (players[8].getOffense(awayBonus) + players[7].getOffense(awayBonus) + players[6].getOffense(awayBonus)) * 200 / 300;
		defenseRatings[FWDFWD] = players[10].getOffense(awayBonus) + players[9].getOffense(awayBonus);
		defenseRatings[FWDGOALIE] = players[11].getOffense(awayBonus) + (players[10].getOffense(awayBonus) + players[9].getOffense(awayBonus)) / 2;
	}
	
	/**
	 * Turns momentum into a whole-number bonus around 100. Above 100 it is capped at 100, and
	 * above 180 it falls twice as fast: 200 gives 100 - 40 = 60. Each goal past the second
	 * subtracts 180. The value divided by 100 is the exponent of 1.5: 0 gives 100, 100 gives 150,
	 * 60 gives about 129 and -80 about 71. Nothing below 30 is returned.
	 */
	private static int teamRating(int side) {
					
		int bonus = momentum[side];
		if (bonus > 180 << 16) {
			bonus = (100 << 16) - (bonus - (180 << 16)) * 2;
		} else if (bonus > 100 << 16) {
			bonus = 100 << 16;
		}	
		if (goalCount[side] > 2) {
			bonus -= (1 << 16) * (goalCount[side] - 2) * 180;
		}	
		bonus = 100 * scaleFixed(0x18000, bonus / 100);
		
		if (bonus < (30 << 16)) bonus = 30 << 16;
		
		return bonus >> 16;
	}
	/**
	 * True with chance bonus1 / (bonus1 + bonus2); the sum is the modulus divisor, so it must be
	 * above zero.
	 */
	private static boolean rollChance(int bonus1, int bonus2) {
		return (GameScreen.random.nextInt() & 0x7fffffff) % (bonus1 + bonus2) < bonus1;
	}

	/**
	 * 
	 * @param factor       Fixed point (unity=2^16)
	 * @param modifier     Fixed point exponent
	 *
	 * @return Fixed point, factor raised to modifier
	 */
	private static int scaleFixed(int factor, int modifier) {
		
		// Any factor raised to 0 is 1.0 (0x10000).
		if (modifier == 0) return 0x10000;
		
		int negative = (modifier < 0) ? 1:0;
		int result;

		if (negative == 1) {
			modifier = -modifier;
		}
		
		result = 0x10000;
		// integer part of the exponent
		while (modifier >= 0x10000) {
			modifier -= 0x10000;
			// Shifting both operands by 8 keeps the product in 16.16: 1.5 squared goes 0x10000 to
			// 0x18000 to 0x24000 = 2.25.
			result = ((result >> 8) * (factor >> 8));
		}
		// For 1.5 raised to 0.6 (modifier 39321) the two terms give 26212 + 58980 = 85192, about
		// 1.30, the straight line between 1.0 and 1.5.
		int interpolated;
		// linear interpolation for the fractional part of the exponent
		interpolated = (((result >> 4) * ((0x10000 - modifier) >> 2)) >> 10)
					+ (((((result >> 8) * (factor >> 8)) >> 4) * (modifier >> 2)) >> 10);
		// negative exponent: take the reciprocal
		if (negative == 1) {
			// 0x1000000 / (x >> 8) is 1.0 / x in 16.16: x = 1.4 (91750) gives 46864, about 0.715.
			interpolated = 0x1000000 / (interpolated >> 8);
		}
		return interpolated; 
	}

	/**
	 * Draws a value below the weight total, then subtracts weights until the draw falls inside
	 * one. Weights {2, 3, 5} with draw 4 skip bucket 0 (4 - 2 = 2) and stop at bucket 1. The total
	 * must be above zero.
	 */
	private static int weightedPick(int[] probabilities) {
		int bucket = 0;
		final int numBuckets = probabilities.length;
		
		int sum = 0, random;
		for (bucket = 0; bucket < numBuckets; bucket++) {
			sum += probabilities[bucket];
		}
		random	= (GameScreen.random.nextInt() & 0x7fffffff) % sum;
		for (bucket = 0; bucket < numBuckets; bucket++) {
			if (random < probabilities[bucket]) {
				break;
			}
			random -= probabilities[bucket];		
		}
		return (bucket < numBuckets) ? bucket : numBuckets - 1;
	}
	
	/**
	 * Resets the per-match counters and loads the lineups, then leaves state 2 so the first
	 * simulateMinute does the kickoff. The static momentum, goal counts and cooldowns are cleared
	 * here because every engine shares them.
	 */
	public void startMatch() {
		this.goalsByPlayer = new byte[SaveGame.getInstance().playerCount];
		this.assistsByPlayer = new byte[SaveGame.getInstance().playerCount];		
		fieldPosition = 0;
		
		// Prepare starting lineups
		// ====
		
		loadLineup();
		sideSwapped = 0;
		
		momentum[0] = 0;
		momentum[1] = 0;
		goalCount[0] = 0;
		goalCount[1] = 0;
		
		minute = 0;

		clearCooldowns();
		
		System.out.println("=== MATCH START ===");
		
		state = 2;
	}

}
