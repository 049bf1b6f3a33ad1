package telbenia.development;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Condition;

/**
 * A robot without the engine, for driving the gun and the surfer directly: it stands where it is
 * put and keeps the last commands given to it.
 */
class FakeRobot extends AdvancedRobot {

	/**
	 * Stands at 400,150 on the 800x600 field, which puts a 300 px scan distance inside the field.
	 */
	double x = 400, y = 150, heading, velocity, energy = 100, gunHeat;
	final List<Condition> waves = new ArrayList<>();
	Bullet fired;
	int bullets;
	Double gunTurn, maxVelocity;
	double ahead, turn;

	/** Lets every wave advance by one tick, as the engine does each turn. */
	void tick() {
		// Iterates over a copy, so a wave whose test removes it from waves does not break the
		// loop.
		for (Condition wave : new ArrayList<>(waves)) {
			wave.test();
		}
	}

	/** Sets every bin row of a statistics table to the given values. */
	static void fill(Object stats, IntToDoubleFunction bin) {
		// Goes down nested arrays to the double[] rows; any other leaf type throws
		// ClassCastException.
		if (stats instanceof double[]) {
			double[] row = (double[]) stats;
			for (int i = 0; i < row.length; i++) {
				row[i] = bin.applyAsDouble(i);
			}
		} else {
			for (Object inner : (Object[]) stats) {
				fill(inner, bin);
			}
		}
	}

	static int argmax(double[] row) {
		int best = 0;
		for (int i = 0; i < row.length; i++) {
			// Strict > keeps the first index on ties, so an all-zero row gives 0.
			if (row[i] > row[best]) {
				best = i;
			}
		}
		return best;
	}

	@Override public double getX() { return x; }
	@Override public double getY() { return y; }
	@Override public double getHeadingRadians() { return heading; }
	@Override public double getHeading() { return Math.toDegrees(heading); }
	@Override public double getVelocity() { return velocity; }
	@Override public double getEnergy() { return energy; }
	@Override public double getGunHeat() { return gunHeat; }
	/**
	 * The gun always points north, so a gun turn equals the absolute bearing of the aim.
	 */
	@Override public double getGunHeadingRadians() { return 0; }
	@Override public double getBattleFieldWidth() { return 800; }
	@Override public double getBattleFieldHeight() { return 600; }
	@Override public double getWidth() { return 36; }
	@Override public double getHeight() { return 36; }
	@Override public void addCustomEvent(Condition condition) { waves.add(condition); }
	@Override public void removeCustomEvent(Condition condition) { waves.remove(condition); }
	@Override public void setTurnGunRightRadians(double radians) { gunTurn = radians; }
	@Override public void setMaxVelocity(double velocity) { maxVelocity = velocity; }
	@Override public void setAhead(double distance) { ahead = distance; }
	/**
	 * A move back is stored as a negative ahead.
	 */
	@Override public void setBack(double distance) { ahead = -distance; }
	@Override public void setTurnRightRadians(double radians) { turn = radians; }
	@Override public void setTurnLeftRadians(double radians) { turn = -radians; }

	@Override
	public Bullet setFireBullet(double power) {
		// The bullet leaves along the body heading; ids count from 1.
		fired = new Bullet(heading, x, y, power, "Wiggins", null, true, ++bullets);
		return fired;
	}
}
