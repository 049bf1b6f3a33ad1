/*
 * Runs Wiggins against sample.SpinBot in the real engine once for the whole class and checks the
 * recorded turns against what a user would see. The shared battle is five rounds with seed 42;
 * each test walks `battle.turns` on its own, carrying state only within its loop. `bothActive` and
 * `hitsNow` decide which turns and bullet frames count. The painting test runs its own one-round
 * battle with painting on, and replays the robot's graphics calls into `Recorder` to find the
 * circle and the shaded waves.
 */
package telbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.robocode.robotpaint.Graphics2DSerialized;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/**
 * The jobs as a user sees them: battles of Wiggins against sample.SpinBot in the real engine.
 */
public class WigginsTest {

	private static final int ROUNDS = 5;
	private static Battle battle;

	@BeforeClass
	public static void fight() {
		battle = Battle.run("sample.SpinBot", ROUNDS, 42);
	}

	@Test
	public void winsAgainstSpinBotWithoutErrors() {
		// `results` is indexed by robot, so index 0 is Wiggins; rank 1 means it won.
		assertEquals(1, battle.results[0].getRank());
		// `(?s)` lets `.` cross line breaks, so one "Exception" or "Error" anywhere in Wiggins'
		// printed output fails the test, and that output becomes the failure message.
		assertFalse(battle.output.toString(), battle.output.toString().matches("(?s).*(Exception|Error).*"));
	}

	@Test
	public void radarStaysOnTheEnemyAfterTheFirstScan() {
		int locked = 0, lost = 0;
		for (ITurnSnapshot turn : battle.turns) {
			IRobotSnapshot wiggins = Battle.wiggins(turn);
			if (wiggins.getOutputStreamSnapshot().contains("Lost radar lock")) {
				// Losing the lock is allowed only after the first scan has had time to happen,
				// past turn 9.
				assertTrue("turn " + turn.getTurn(), turn.getTurn() > 9);
				lost++;
			}
			if (turn.getTurn() > 9 && bothActive(turn)) {
				// From turn 10 on, while both robots are alive, the radar must point within 45
				// degrees of the true bearing.
				assertTrue("turn " + turn.getTurn(),
						Math.abs(Utils.normalRelativeAngle(wiggins.getRadarHeading() - Battle.bearingToEnemy(turn))) < Math.PI / 4);
				locked++;
			}
		}
		assertTrue(locked > 1000);
		// At most one lost lock per round on average over the five rounds.
		assertTrue(lost <= ROUNDS);
	}

	@Test
	public void gunFiresByDistanceAndEnergyAimsOffHeadOnAndHits() {
		Set<String> fired = new HashSet<>(), aimed = new HashSet<>();
		int offHeadOn = 0, hits = 0;
		ITurnSnapshot before = null, twoBefore = null;
		for (ITurnSnapshot turn : battle.turns) {
			for (IBulletSnapshot bullet : turn.getBullets()) {
				if (bullet.getOwnerIndex() != 0) {
					continue;
				}
				// Bullet ids restart each round, so the round makes the key unique; `fired.add` is
				// true only on the first turn a bullet appears.
				String id = turn.getRound() + ":" + bullet.getBulletId();
				// the scan that fired it saw the robots as they were at the end of the turn before,
				// and the gun left along the turn that the scan of the turn before that had set
				if (fired.add(id) && bothActive(before) && twoBefore.getRound() == turn.getRound()) {
					aimed.add(id);
					IRobotSnapshot wiggins = Battle.wiggins(before), enemy = Battle.enemy(before);
					double distance = Math.hypot(wiggins.getX() - enemy.getX(), wiggins.getY() - enemy.getY());
					// Example: at distance 400 with 100 energy each, power is min(1.9, 100 / 16 =
					// 6.25, 100 / 2 = 50) = 1.9.
					double power = distance < 200 ? 3 : Math.min(1.9, Math.min(wiggins.getEnergy() / 16, enemy.getEnergy() / 2));
					// Below 3 energy the power is not checked.
					if (wiggins.getEnergy() > 3) {
						assertEquals(Math.max(0.1, power), bullet.getPower(), 1e-9);
					}
					// A shot counts as off head-on when it leaves more than 0.1 rad from the
					// bearing of two turns before.
					if (Math.abs(Utils.normalRelativeAngle(bullet.getHeading() - Battle.bearingToEnemy(twoBefore))) > 0.1) {
						offHeadOn++;
					}
				}
				if (aimed.contains(id) && hitsNow(bullet)) {
					hits++;
				}
			}
			twoBefore = before;
			before = turn;
		}
		assertTrue(aimed.size() > 50);
		// More than half the aimed shots must be off head-on, and more than a fifth must hit.
		assertTrue(offHeadOn + " of " + aimed.size(), offHeadOn > aimed.size() / 2);
		assertTrue(hits + " of " + aimed.size(), hits > aimed.size() / 5);
	}

	@Test
	public void surferDodgesMostShotsAndStandsStillWhenThatIsSafest() {
		Set<String> shots = new HashSet<>();
		int hits = 0, standing = 0;
		for (ITurnSnapshot turn : battle.turns) {
			boolean shotInFlight = false;
			for (IBulletSnapshot bullet : turn.getBullets()) {
				if (bullet.getOwnerIndex() == 1) {
					shots.add(turn.getRound() + ":" + bullet.getBulletId());
					// `MOVING` marks a SpinBot bullet still in flight this turn.
					shotInFlight |= bullet.getState() == BulletState.MOVING;
					if (hitsNow(bullet)) {
						hits++;
					}
				}
			}
			// Counts the turns when Wiggins stands still while a shot is coming.
			if (shotInFlight && bothActive(turn) && Battle.wiggins(turn).getVelocity() == 0) {
				standing++;
			}
		}
		assertTrue(shots.size() > 20);
		assertTrue(hits + " of " + shots.size(), hits < shots.size() * 0.2);
		assertTrue(standing > 10);
	}

	@Test
	public void paintingDrawsTheGunWavesTheEnemyWavesAndTheCircle() throws Exception {
		System.setProperty("PAINTING", "true");
		Battle painted;
		try {
			painted = Battle.run("sample.SpinBot", 1, 42);
		} finally {
			// Cleared even on failure, so later battles run without painting.
			System.clearProperty("PAINTING");
		}
		boolean circle = false;
		Set<Integer> shadedWaves = new HashSet<>();
		for (ITurnSnapshot turn : painted.turns) {
			Object snapshot = Battle.wiggins(turn);
			// `getGraphicsCalls` is not on `IRobotSnapshot`, so it is called by reflection.
			Object calls = snapshot.getClass().getMethod("getGraphicsCalls").invoke(snapshot);
			if (calls == null) {
				continue;
			}
			// the engine's own reader replays what the robot painted in this turn
			Object reader = snapshot.getClass().getClassLoader().loadClass(Graphics2DSerialized.class.getName()).newInstance();
			reader.getClass().getMethod("setPaintingEnabled", boolean.class).invoke(reader, true);
			Recorder recorder = new Recorder();
			reader.getClass().getMethod("processTo", Graphics2D.class, Object.class).invoke(reader, recorder, calls);

			IRobotSnapshot enemy = Battle.enemy(turn);
			// An oval of width 400 is a radius-200 circle; centres are compared in tens of pixels,
			// so an enemy at x 412 keys as 41.
			circle |= recorder.ovals.contains(Color.CYAN + " " + Math.round(enemy.getX() / 10) + "," + Math.round(enemy.getY() / 10) + " 400");
			// a wave is drawn as one arc a bin around one centre: 51 bins for the gun, 111 for the enemy's waves
			for (Map.Entry<String, Set<Color>> wave : recorder.waves.entrySet()) {
				// An arc drawn in more than one colour is a shaded wave, and its arc count is its
				// number of bins.
				if (wave.getValue().size() > 1) {
					shadedWaves.add(recorder.arcs.get(wave.getKey()));
				}
			}
		}
		assertTrue(circle);
		assertTrue(shadedWaves.toString(), shadedWaves.contains(51));
		assertTrue(shadedWaves.toString(), shadedWaves.contains(111));
	}

	/** A bullet shows its hit for several turns; this is the first. */
	private static boolean hitsNow(IBulletSnapshot bullet) {
		// `getFrame() == 0` makes each hit count once.
		return bullet.getState() == BulletState.HIT_VICTIM && bullet.getFrame() == 0;
	}

	private static boolean bothActive(ITurnSnapshot turn) {
		for (IRobotSnapshot robot : turn.getRobots()) {
			// A robot at zero energy is disabled, so it counts as inactive.
			if (robot.getState() != RobotState.ACTIVE || robot.getEnergy() == 0) {
				return false;
			}
		}
		return true;
	}

	/** Keeps the arcs, grouped by centre and radius, and the ovals that the robot painted. */
	private static class Recorder extends Graphics2DSerialized {
		final Map<String, Integer> arcs = new HashMap<>();
		final Map<String, Set<Color>> waves = new HashMap<>();
		final Set<String> ovals = new HashSet<>();
		private Color color;

		@Override
		public void setColor(Color color) {
			this.color = color;
		}

		@Override
		public void draw(Shape shape) {
			Arc2D arc = (Arc2D) shape;
			// Arcs sharing a rounded centre and width belong to one wave.
			String wave = Math.round(arc.getCenterX()) + "," + Math.round(arc.getCenterY()) + " " + Math.round(arc.getWidth());
			arcs.merge(wave, 1, Integer::sum);
			waves.computeIfAbsent(wave, w -> new HashSet<>()).add(color);
		}

		@Override
		public void drawOval(int x, int y, int width, int height) {
			// Keyed like the check above: the colour, the centre in tens of pixels, then the
			// width.
			ovals.add(color + " " + Math.round((x + width / 2) / 10.0) + "," + Math.round((y + height / 2) / 10.0) + " " + width);
		}
	}
}
