/*
 * Holds one player's ratings for a match and scales them by a team bonus. A rating returns 0 while
 * recovery is above zero and is capped at 100; defense 75, skill 75 and bonus 100 give 75 * 108 *
 * 100 / 13300 = 60.
 */
package game.sim;

/**
 * Represents the match-specific attributes of a player
 *
 */
public class PlayerRating {

	public int offense, defense, skill, recovery;
	public int slot;
	
	public PlayerRating(int offense, int defense, int skill, int slot) {
		this.offense = offense;
		this.defense = defense;
		this.skill = skill;
		this.slot = slot;
	}
	
	public int getDefense(int bonus) {
		if (recovery > 0) return 0;
		int rating = defense * (skill + 33) * bonus / 13300;
		if (rating > 100) rating = 100;
		return rating;
	}
	
	public int getOffense(int bonus) {
		if (recovery > 0) return 0;
		
		int rating = offense * (skill + 33) * bonus / 13300;
		
		if (rating > 100) rating = 100;
		
		return rating;
	}
}
