package game.sim;

/**
 * A menu of the game screen. menuState is its cursor.
 */
public class Menu {

	public int menuState;
}
