package telbenia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs one battle of Wiggins against a sample robot in the real engine, on the 800x600 field,
 * with the robots directory that the build lays out, and keeps every turn and the results.
 */
public class Battle extends BattleAdaptor {

	private static RobocodeEngine engine;

	public final List<ITurnSnapshot> turns = new ArrayList<>();
	public final StringBuilder output = new StringBuilder();
	public BattleResults[] results;

	public static synchronized Battle run(String enemy, int rounds, long seed) {
		// The engine is built once and reused by every run; synchronized keeps two runs from
		// sharing it at the same time.
		if (engine == null) {
			RobocodeEngine.setLogMessagesEnabled(false);
			engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		}
		// Set again before every battle, since a system property stays for the whole JVM.
		System.setProperty("RANDOMSEED", Long.toString(seed));
		Battle battle = new Battle();
		engine.addBattleListener(battle);
		try {
			// Wiggins is listed first, so it is robot 0; true makes runBattle wait, so turns and
			// results are complete on return.
			engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
					engine.getLocalRepository("telbenia.Wiggins*," + enemy)), true);
		} finally {
			// Removed even when the battle throws, so later runs never report to this listener.
			engine.removeBattleListener(battle);
		}
		return battle;
	}

	@Override
	public void onTurnEnded(TurnEndedEvent event) {
		ITurnSnapshot turn = event.getTurnSnapshot();
		turns.add(turn);
		// Only Wiggins's printed output is kept, and the tests search it for errors.
		output.append(wiggins(turn).getOutputStreamSnapshot());
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent event) {
		results = event.getIndexedResults();
	}

	/** Wiggins is the first robot of the battle. */
	public static IRobotSnapshot wiggins(ITurnSnapshot turn) {
		return turn.getRobots()[0];
	}

	public static IRobotSnapshot enemy(ITurnSnapshot turn) {
		return turn.getRobots()[1];
	}

	/** Robocode's absolute bearing from Wiggins to the enemy at the end of the turn. */
	public static double bearingToEnemy(ITurnSnapshot turn) {
		IRobotSnapshot wiggins = wiggins(turn), enemy = enemy(turn);
		return Math.atan2(enemy.getX() - wiggins.getX(), enemy.getY() - wiggins.getY());
	}
}
