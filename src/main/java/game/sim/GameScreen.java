package game.sim;

import java.util.Random;

/**
 * The parts of the game screen that the match and the save game use.
 */
public class GameScreen {

	public static Random random = new Random();
	
	/**
	 * One menu per view, 0 to 12.
	 */
	public static Menu[] menus = new Menu[13];
	
	static {
		for (int i = 0; i < menus.length; i ++) {
			menus[i] = new Menu();
		}
	}
	
	public static String playerName(int player) {
		return SaveGame.getInstance().playerNames[player];
	}
}
