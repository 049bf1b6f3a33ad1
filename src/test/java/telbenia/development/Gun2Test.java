package telbenia.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.ScannedRobotEvent;

public class Gun2Test {

	private FakeRobot robot = new FakeRobot();
	private Gun2 gun = new Gun2(robot);

	@Before
	public void clearStatistics() {
		// The statistics are static and shared between instances and tests, so they are zeroed
		// before each test.
		for (Object stats : new Object[] { Gun2.statsA, Gun2.statsB, Gun2.statsC, Gun2.statsD, Gun2.statsE }) {
			FakeRobot.fill(stats, bin -> 0);
		}
	}

	/** The enemy, seen at the given bearing from north, drives clockwise around the robot. */
	private void scan(double bearing, double distance, double energy) {
		gun.onScannedRobot(new ScannedRobotEvent("Enemy", energy, bearing, distance, bearing + Math.PI / 2, 8));
	}

	private double firedPower(double distance, double ownEnergy, double enemyEnergy) {
		robot.fired = null;
		robot.energy = ownEnergy;
		scan(0, distance, enemyEnergy);
		return robot.fired.getPower();
	}

	@Test
	public void firesAtThreeUpCloseElseByTheEnergiesAndHoldsFireWhileHot() {
		// Worked numbers: 16 / 16 = 1 caps the third case, and 1 / 2 = 0.5 caps the fourth.
		assertEquals(3, firedPower(150, 100, 100), 1e-9);
		assertEquals(1.9, firedPower(400, 100, 100), 1e-9);
		assertEquals(1, firedPower(400, 16, 100), 1e-9);
		assertEquals(0.5, firedPower(400, 100, 1), 1e-9);

		robot.fired = null;
		// With any gun heat left, no bullet is fired.
		robot.gunHeat = 0.5;
		scan(0, 400, 100);
		assertNull(robot.fired);
	}

	@Test
	public void turnsTheGunByTheBestBin() {
		FakeRobot.fill(Gun2.statsE, bin -> bin == 50 ? 1 : 0);
		// Power 1.9 at 400 px flies at 20 - 3 * 1.9 = 14.3, so asin(8 / 14.3) is the widest angle
		// a speed-8 enemy can reach.
		scan(0, 400, 100);
		// the last bin is the widest escape, ahead of the enemy's clockwise drive
		assertEquals(Math.asin(8 / 14.3), robot.gunTurn, 1e-9);

		// statsB is segmented by the enemy's lateral velocity, here 8 across the line of fire
		FakeRobot.fill(Gun2.statsE, bin -> 0);
		FakeRobot.fill(Gun2.statsB[2][1][8], bin -> bin == 0 ? 1 : 0);
		scan(0, 400, 100);
		assertEquals(-Math.asin(8 / 14.3), robot.gunTurn, 1e-9);
	}

	@Test
	public void passingAHitOrAMissUpdatesTheStatistics() {
		robot.gunHeat = 1;
		// The hot gun gives a first scan to look back on without firing.
		scan(0, 300, 100);
		// two shots while nothing is known: both straight at the enemy, the middle bin
		robot.gunHeat = 0;
		scan(0.3, 300, 100);
		Bullet hit = robot.fired;
		scan(0.3, 300, 100);
		Bullet missed = robot.fired;
		// the first wave, without a bullet, passes the enemy 0.3 rad on
		for (int tick = 0; tick < 22; tick++) {
			// 22 ticks are more than 300 / 14.3, about 21, so the first wave has passed the enemy.
			robot.tick();
		}
		double[] row = Gun2.statsD[11][3];
		// 0.3 / asin(8 / 14.3) is about 0.506 of the escape angle, and 25 * 1.506 rounds to bin
		// 38.
		assertEquals(Math.round(25 * (1 + 0.3 / Math.asin(8 / 14.3))), FakeRobot.argmax(row));

		double before = row[25];
		// Both bullets left by the middle bin 25, so only that bin moves.
		gun.onBulletHit(new BulletHitEvent("Enemy", 90, hit));
		assertTrue(row[25] > before);
		before = row[25];
		gun.onBulletMissed(new BulletMissedEvent(missed));
		assertTrue(row[25] < before);
	}
}
