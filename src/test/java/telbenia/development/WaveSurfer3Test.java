package telbenia.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;

import org.junit.Before;
import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;

public class WaveSurfer3Test {

	private FakeRobot robot = new FakeRobot();
	private WaveSurfer3 surfer = new WaveSurfer3(robot);

	@Before
	public void clearStatistics() {
		// The statistics are static, so each test starts from zero.
		for (Object stats : new Object[] { WaveSurfer3.surfStatsA, WaveSurfer3.surfStatsB, WaveSurfer3.surfStatsC,
				WaveSurfer3.surfStatsD, WaveSurfer3.surfStatsE }) {
			FakeRobot.fill(stats, bin -> 0);
		}
	}

	/** Where the enemy stands: 300 px north of the robot as it is put. */
	private double enemyY = 450;

	private void scan(double energy) {
		// The bearing is given relative to the robot's heading, as a real scan gives it.
		double bearing = Math.atan2(400 - robot.x, enemyY - robot.y);
		surfer.onScannedRobot(new ScannedRobotEvent("Enemy", energy, bearing - robot.heading,
				Point2D.distance(robot.x, robot.y, 400, enemyY), 0, 0));
	}

	/** Three scans to look back on, then the enemy's energy drops by power. */
	private void shotAfterThreeScans(double power) {
		scan(100);
		scan(100);
		scan(100);
		scan(100 - power);
	}

	@Test
	public void anEnergyDropOfAtMostThreeIsAShot() {
		shotAfterThreeScans(3);
		assertNotNull(surfer.getNextSurfableWaveAfter(null));
		assertEquals(3, surfer.lastBulletPower, 1e-9);

		surfer = new WaveSurfer3(robot);
		shotAfterThreeScans(3.5);
		// A drop of 3.5 is too large to be a shot, and a gain of 1 is no shot at all.
		assertNull(surfer.getNextSurfableWaveAfter(null));

		surfer = new WaveSurfer3(robot);
		shotAfterThreeScans(-1);
		assertNull(surfer.getNextSurfableWaveAfter(null));
	}

	@Test
	public void ownHitsRammingAndBeingHitCorrectTheEnemyEnergy() {
		scan(100);
		scan(100);
		scan(100);
		// a hit of power 0.5 costs the enemy 2, which is not a shot
		surfer.onBulletHit(new BulletHitEvent("Enemy", 98, new Bullet(0, 400, 450, 0.5, "Wiggins", "Enemy", false, 1)));
		scan(98);
		assertNull(surfer.getNextSurfableWaveAfter(null));
		// ramming costs it 0.6
		surfer.onHitRobot(new HitRobotEvent("Enemy", 0, 97.4, false));
		scan(97.4);
		assertNull(surfer.getNextSurfableWaveAfter(null));
		// its bullet of power 1 gives it 3 back, while it fires one of power 2
		surfer.onHitByBullet(new HitByBulletEvent(0, new Bullet(Math.PI, 400, 150, 1, "Enemy", "Wiggins", false, 2)));
		// 97.4 + 3 back - 2 fired = 98.4.
		scan(98.4);
		assertNotNull(surfer.getNextSurfableWaveAfter(null));
		assertEquals(2, surfer.lastBulletPower, 1e-9);
	}

	@Test
	public void theNextWaveHitsAfterTheNearestAndAWaveSteppingOverTheRobotWeighsNothing() {
		// At 314.6 px, the speed-11 wave needs about 29 ticks; the speed-19.7 one leaves some 15
		// ticks later, needs about 16, and so arrives second.
		enemyY = 464.6;
		shotAfterThreeScans(3);
		for (int tick = 0; tick < 15; tick++) {
			robot.tick();
		}
		// a faster bullet fired later, which hits after the first one
		scan(96.9);
		// The drop from 97 to 96.9 is a shot of power 0.1, at speed 19.7.
		WaveSurfer3.EnemyWave nearest = surfer.getNextSurfableWaveAfter(null);
		WaveSurfer3.EnemyWave next = surfer.getNextSurfableWaveAfter(nearest);
		assertEquals(11, nearest.getBulletSpeed(), 1e-9);
		assertEquals(19.7, next.getBulletSpeed(), 1e-9);
		assertNull(surfer.getNextSurfableWaveAfter(next));

		// standing still, its steps of 19.7 pass over the robot's box without touching it
		assertEquals(0, surfer.checkDanger(next, surfer.predictPosition(next, 0), 0), 0);
	}

	private void hitBy(double power, double x) {
		surfer.onHitByBullet(new HitByBulletEvent(0, new Bullet(Math.PI, x, robot.y, power, "Enemy", "Wiggins", false, 3)));
	}

	private void waitForTheWave() {
		for (int tick = 0; tick < 18; tick++) {
			robot.tick();
		}
	}

	@Test
	public void beingHitLogsTheBinInTheSegmentsOfTheWave() {
		// the robot drives east at full speed, across the enemy's line of fire
		robot.heading = Math.PI / 2;
		robot.velocity = 8;
		// Three scans, at x 376, 384 and 392; the drop to 98 is then seen at 400.
		for (robot.x = 376; robot.x < 400; robot.x += 8) {
			scan(100);
		}
		scan(98);
		waitForTheWave();
		// the shot seen now left two scans back, aimed where the robot was then
		hitBy(2, 384);
		assertNull(surfer.getNextSurfableWaveAfter(null));

		// open field, lateral velocity just over -8, 300 px: the hit is in the middle bin
		double[] row = WaveSurfer3.surfStatsA[2][1][1];
		// Bin 55 is the middle of the 111 bins.
		assertEquals(55, FakeRobot.argmax(row));
		// Another segment of the same table stays untouched.
		assertEquals(0, WaveSurfer3.surfStatsA[2][2][1][55], 0);

		// a wave of power 1 has other speed segments but the same wall and distance ones
		scan(104);
		// 104 is a gain, so only the drop to 103 is a shot, of power 1.
		scan(103);
		waitForTheWave();
		// A hit 60 px east lands far from the middle bin, below 40.
		hitBy(1, robot.x + 60);
		double[] walls = WaveSurfer3.surfStatsC[2][1];
		int second = FakeRobot.argmax(WaveSurfer3.surfStatsB[1][4][4][1]);
		assertTrue(second < 40);
		// the statistics of wall and distance keep the first hit beside the second
		assertTrue(walls[55] > walls[second] / 2);
	}

	@Test
	public void closeToTheEnemyItMovesAway() {
		enemyY = 300;
		scan(100);
		double heading = robot.heading + robot.turn;
		Point2D next = new Point2D.Double(robot.x + Math.sin(heading) * robot.ahead, robot.y + Math.cos(heading) * robot.ahead);
		// The robot starts 150 px from the enemy, so this needs a net move away.
		assertTrue(next.distance(400, 300) > 150);
	}

	@Test
	public void onARealWaveItStopsOnlyWhenThatIsSafestAndUpCloseItMovesAgain() {
		// the bins around where the robot stands are dangerous
		FakeRobot.fill(WaveSurfer3.surfStatsA, bin -> Math.abs(bin - 55) < 5 ? 1 : 0);
		// A power-2 shot makes a real wave to surf.
		shotAfterThreeScans(2);
		assertEquals(8, robot.maxVelocity, 0);

		// everywhere else is dangerous
		FakeRobot.fill(WaveSurfer3.surfStatsA, bin -> Math.abs(bin - 55) < 5 ? 0 : 1);
		// A 2 px drop from 98 to 96 is not what is scanned; the drop is still measured from 98, so
		// no new shot is seen.
		scan(98);
		assertEquals(0, robot.maxVelocity, 0);

		// the enemy comes within 200 px: the stop must not keep the robot from moving away
		enemyY = 300;
		// 150 px is inside the 200 px within which it must keep moving.
		scan(98);
		assertEquals(8, robot.maxVelocity, 0);
	}
}
