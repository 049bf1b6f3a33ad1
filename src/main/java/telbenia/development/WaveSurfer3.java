package telbenia.development;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import telbenia.utility.LimitedList;
import telbenia.utility.ScannedRobot;
import telbenia.utility.Utils;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;

public class WaveSurfer3 {

	/**
	 * This power is assumed for virtual waves until a real shot is detected.
	 */
	public double lastBulletPower = 1.9;

	// a rectangle encompassing the field (used for wall smoothing)
	public static Rectangle2D.Double fieldRect = new Rectangle2D.Double(18, 18,
			764, 564);

	// distance to stick to wall
	public static double WALL_STICK = 160;

	public static Ellipse2D enemyCircle = null;
	/**
	 * 1.25 rad is about 72 degrees, short of perpendicular, so orbiting drifts slightly away from
	 * the wave source.
	 */
	static final double A_LITTLE_LESS_THAN_HALF_PI = 1.25;
	public static int BINS = 111;
	public static int SEG_DISTANCE = 6;
	public static int SEG_HEADING_DIFFERENCE = 9;
	public static int SEG_VELOCITY = 5;
	public static int SEG_BULLET_POWER = 4;
	public static int SEG_WALL_PROXIMITY = 3;

	// surfStats shared by all instances of EnemyWave
	public static double[][][][] surfStatsA;
	public static double[][][][][] surfStatsB;
	public static double[][][] surfStatsC;
	public static double[][][] surfStatsD;
	public static double[][][][][] surfStatsE;
	static {
		surfStatsA = new double[SEG_WALL_PROXIMITY][SEG_VELOCITY][SEG_DISTANCE][BINS];
		surfStatsB = new double[SEG_BULLET_POWER][SEG_VELOCITY][SEG_VELOCITY][SEG_DISTANCE][BINS];
		surfStatsC = new double[SEG_WALL_PROXIMITY][SEG_DISTANCE][BINS];
		surfStatsD = new double[SEG_BULLET_POWER][SEG_DISTANCE][BINS];
		surfStatsE = new double[SEG_BULLET_POWER][SEG_HEADING_DIFFERENCE][SEG_VELOCITY][SEG_DISTANCE][BINS];
	}

	private List<Integer> surfDirections = new LimitedList<>(301);
	private List<Double> surfAbsBearings = new LimitedList<>(3);
	private List<Double> lateralVelocities = new LimitedList<>(3);
	private List<Double> velocities = new LimitedList<>(3);
	private List<Double> distances = new LimitedList<>(3);
	private List<Double> headingDifferences = new LimitedList<>(3);
	private List<Point2D> positions = new LimitedList<>(3);

	// Debug
	private static int WAVE_IDS = 0;
	private static int readings;

	private List<EnemyWave> enemyWaves = new ArrayList<EnemyWave>();
	AdvancedRobot r;

	public ScannedRobot lastScannedRobot = new ScannedRobot();

	public WaveSurfer3(AdvancedRobot r) {
		this.r = r;
	}

	public void onHitRobot(HitRobotEvent e) {
		// Ramming costs the enemy 0.6 energy. Subtracting it keeps that loss from being read as a
		// shot.
		lastScannedRobot.energy -= 0.6;
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		if (!enemyWaves.isEmpty()) {
			Point2D hitBulletLocation = new Point2D.Double(e.getBullet().getX(),
					e.getBullet().getY());
			EnemyWave hitWave = getHitWave(hitBulletLocation, e.getHitBullet());
			if (hitWave != null) {
				hitWave.logHit(hitBulletLocation);
				r.removeCustomEvent(hitWave);
				// lastIndexOf relies on EnemyWave.equals, which compares the id and the owning
				// surfer.
				enemyWaves.remove(enemyWaves.lastIndexOf(hitWave));
			}
		}
	}

	public void onBulletHit(BulletHitEvent e) {
		// atualiza a energia atual do inimigo
		double power = e.getBullet().getPower();
		// Damage is 4 per power point plus 2 per point above 1. For example, power 2 gives 8 + 2 =
		// 10 and power 0.5 gives 2. Subtracting it keeps the next energy drop from being read as a
		// shot.
		double damage = 4 * power;
		if (power > 1)
			damage += 2 * (power - 1);
		lastScannedRobot.energy -= damage;
	}

	public void onHitByBullet(HitByBulletEvent e) {
		// A hit gives the shooter back 3 times the power, so the stored energy is raised by that
		// amount. Without this, the next scan would show a larger drop than the real shot cost.
		lastScannedRobot.energy += 3 * e.getBullet().getPower();
		// Se a bala que me atingiu está associada com uma onda (não é uma bala
		// virtual)
		Point2D position = new Point2D.Double(r.getX(), r.getY());
		if (!enemyWaves.isEmpty()) {

			Point2D hitBulletLocation = new Point2D.Double(
					e.getBullet().getX(), e.getBullet().getY());

			// Here the match distance is taken from our own position, while onBulletHitBullet uses
			// the intercepted bullet's position.
			EnemyWave hitWave = getHitWave(position, e.getBullet());

			if (hitWave != null) {
				hitWave.logHit(hitBulletLocation);
				r.removeCustomEvent(hitWave);
				enemyWaves.remove(enemyWaves.lastIndexOf(hitWave));
			}
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {


		EnemyWave wave = null;
		// nosso ângulo de visão absoluto para o inimigo
		double enemyAbsoluteBearing = r.getHeadingRadians()
				+ e.getBearingRadians();
		// These headings are in degrees, so the difference lies in (-360, 360). Its absolute value
		// divided by 45 gives the segments 0..8 of SEG_HEADING_DIFFERENCE.
		double headingDifference = e.getHeading() - r.getHeading();
		// cálculo da localização do inimigo
		// Sen e Cos são inversos porque o angulo é calculado com relação a
		// vertical e nao a horizontal
		double ex = r.getX() + Math.sin(enemyAbsoluteBearing) * e.getDistance();
		double ey = r.getY() + Math.cos(enemyAbsoluteBearing) * e.getDistance();
		// Velocidade lateral
		double lateralVelocity = r.getVelocity()
				* Math.sin(e.getBearingRadians());

		Point2D enemyLocation = new Point2D.Double(ex, ey);

		// A lateral velocity of exactly zero is counted as direction 1.
		surfDirections.add(lateralVelocity >= 0 ? 1 : -1);
		velocities.add(r.getVelocity());
		// Adding PI turns the bearing to the enemy into the bearing from the enemy to us. That
		// value becomes a wave's initial angle, and bin offsets are measured from it.
		surfAbsBearings.add(enemyAbsoluteBearing + Math.PI);
		lateralVelocities.add(lateralVelocity);
		distances.add(e.getDistance());
		headingDifferences.add(headingDifference);
		positions.add(new Point2D.Double(r.getX(), r.getY()));

		// mantém uma representação de um "círculo" em torno do inimigo
		double lado = 400;
		double raio = lado / 2;
		enemyCircle = new Ellipse2D.Double(ex - raio, ey - raio, lado, lado);

		// retrocede um tick para checar a queda de energia. O get dados do
		// robô e o get energia não está sincronizado
		// se a energia decaiu um valor de até 3.0, foi um disparo
		if (lastScannedRobot.energy > e.getEnergy()
				&& lastScannedRobot.energy - e.getEnergy() <= 3) {

			// criamos uma nova onda com os dados do último disparo
			lastBulletPower = lastScannedRobot.energy - e.getEnergy();
			// cria e adiciona uma nova onda
			wave = new EnemyWave(lastScannedRobot.position,
					surfAbsBearings.get(2), e.getTime() - 1, lastBulletPower,
					surfDirections.get(2), distances.get(2), e.getVelocity(),
					lateralVelocities.get(2), positions.get(2),
					velocities.get(2), velocities.get(1),
					headingDifferences.get(2), false, surfStatsA,
					surfStatsB, surfStatsC, surfStatsD, surfStatsE);
		} else if (surfAbsBearings.size() > 2) { // Caso contrario, cria uma
													// onda virtual para não
													// ficar vários instantes
													// sem uma onda
			wave = new EnemyWave(lastScannedRobot.position,
					surfAbsBearings.get(2), e.getTime() - 1, lastBulletPower,
					surfDirections.get(2), distances.get(2), e.getVelocity(),
					lateralVelocities.get(2), positions.get(2),
					velocities.get(2), velocities.get(1),
					headingDifferences.get(2), true, surfStatsA, surfStatsB,
					surfStatsC, surfStatsD, surfStatsE);
		}

		if (wave != null) {
			// colocamos a nova onda na lista de ondas.
			enemyWaves.add(wave);
			// Registering the wave as a custom event makes the engine call test() every tick. That
			// call advances the wave and retires it once it has passed.
			r.addCustomEvent(wave);
		}

		// guarda os dados do radar no buffer de scan atual.
		lastScannedRobot = new ScannedRobot();
		lastScannedRobot.energy = e.getEnergy();
		lastScannedRobot.name = e.getName();
		lastScannedRobot.bearing = enemyAbsoluteBearing;
		lastScannedRobot.time = e.getTime();
		lastScannedRobot.velocity = e.getVelocity();
		lastScannedRobot.position = enemyLocation;

		// Surfing runs after lastScannedRobot is replaced, so the away movement and the distance
		// tie-break use this tick's enemy position.
		doSurfing();
	}

	public EnemyWave getHitWave(Point2D localizacao, Bullet b) {
		for (int x = 0; x < enemyWaves.size(); x++) {
			EnemyWave candidate = enemyWaves.get(x);
			// a localização de ambos é importante
			// Se a distancia percorrida por candidate estiver a menos de 50
			// unidades da distancia até a localização.
			if (!candidate.isVirtual()
					&& Math.abs(candidate.getTraveledDistance()
							- localizacao.distance(candidate
									.getInitialPosition())) < 50
					&& Math.abs(Utils.bulletVelocity(b.getPower())
							- candidate.getBulletSpeed()) < 0.001) {
				return candidate;
			}
		}
		return null;
	}

	private int getWallSegmentFrom(Point2D position) {
		// The result is 0 near one wall, 1 in a corner and 2 in the open, which fits the three
		// SEG_WALL_PROXIMITY slots. "Near" means within 50 of an edge.
		int retorno = 2;
		double x = position.getX();
		double y = position.getY();
		boolean nearVerticalWalls = x < 50
				|| r.getBattleFieldWidth() - x < 50;
		boolean nearHorizontalWalls = y < 50
				|| r.getBattleFieldHeight() - y < 50;
		if (nearHorizontalWalls && nearVerticalWalls) {
			// near a corner
			retorno = 1;
		} else if (nearVerticalWalls || nearHorizontalWalls) {
			// near a wall
			retorno = 0;
		}
		return retorno;
	}

	public EnemyWave getNextSurfableWaveAfter(EnemyWave wave) {
		EnemyWave surfWave = null;
		Point2D localizacao = new Point2D.Double(r.getX(), r.getY());
		// 50000 ticks is only a starting bound. Any wave that has not yet reached us replaces it.
		long shortestTimeToHit = 50000;
		for (EnemyWave ew : enemyWaves) {
			if (!ew.isVirtual()) {
				double distance = localizacao.distance(ew.getInitialPosition())
						- (ew.getTraveledDistance());
				// a velocidade da bala é constante, então o tempo = distancia /
				// velocidade da bala;
				long timeToHit = (long) (distance / ew.getBulletSpeed());
				// With no reference wave, this picks the real wave that has not reached us yet and
				// will arrive soonest. With a reference wave, it only accepts waves that hit after
				// the reference wave does.
				if (wave == null) {
					if (ew.getTraveledDistance() < localizacao.distance(ew
							.getInitialPosition())
							&& timeToHit < shortestTimeToHit) {
						surfWave = ew;
						shortestTimeToHit = timeToHit;
					}
				} else {
					if (ew.getTraveledDistance() < localizacao.distance(ew
							.getInitialPosition())
							&& timeToHit < shortestTimeToHit
							&& timeToHit > (localizacao.distance(wave.getInitialPosition())
									- wave.getTraveledDistance()) / wave.getBulletSpeed()) {
						surfWave = ew;
						shortestTimeToHit = timeToHit;
					}
				}
			}
		}
		return surfWave;
	}

	public double wallSmoothing(Point2D botLocation, double angle,
			int orientation) {
		// The heading is rotated 0.05 rad per step in the given orientation until a point
		// WALL_STICK ahead lies inside fieldRect. fieldRect is inset 18, half a robot's width.
		while (!fieldRect
				.contains(Utils.project(botLocation, angle, WALL_STICK))) {
			angle += orientation * 0.05;
		}
		return angle;
	}
	public PredictedPosition predictPosition(EnemyWave surfWave, int direction) {
		// This simulates the movement rules tick by tick. The turn is limited by speed, the robot
		// accelerates by 1, brakes by 2, and speed is capped at 8. The simulation ends when the
		// wave would reach the position or after 500 ticks. With direction 0 the position never
		// changes.
		Point2D predictedPosition = new Point2D.Double(r.getX(), r.getY());
		double predictedVelocity = r.getVelocity();
		double predictedHeading = r.getHeadingRadians();
		double maxTurning, moveAngle, moveDir;
		
		int counter = 0;

		boolean intercepted = false;

		do {
			//Não prediz a posição quando a direção é nula
			if (direction != 0) {
				moveAngle =
					wallSmoothing(predictedPosition, Utils.absoluteBearing(surfWave.getInitialPosition(),predictedPosition)
					+ (direction * (A_LITTLE_LESS_THAN_HALF_PI)), direction)
					- predictedHeading;
				moveDir = 1;
	
				// When the target is more than 90 degrees off the heading, it is reached by
				// driving backwards with the angle flipped by PI.
				if (Math.cos(moveAngle) < 0) {
					moveAngle += Math.PI;
					moveDir = -1;
				}
	
				moveAngle = robocode.util.Utils.normalRelativeAngle(moveAngle);
	
				// maximum turning rate in radians
				maxTurning = Utils.getMaxTurningInOneTick(predictedVelocity);
				predictedHeading = robocode.util.Utils
						.normalRelativeAngle(predictedHeading + Utils.limit(
								-maxTurning, moveAngle, maxTurning));
	
				// if predictedVelocity and moveDir have
				// different signs you want to break down
				// otherwise you want to speed up
	
				predictedVelocity += (predictedVelocity * moveDir < 0 ? 2 * moveDir
						: moveDir);
				predictedVelocity = Utils.limit(-8, predictedVelocity, 8);
	
				// calculate the new predicted position
				predictedPosition = Utils.project(predictedPosition, predictedHeading, predictedVelocity);
			}
			counter++;
			// The test uses counter + 1, so the wave's radius one tick ahead is compared.
			if (predictedPosition.distance(surfWave.getInitialPosition()) < surfWave
					.getTraveledDistance()+ (counter + 1)
					* surfWave.getBulletSpeed()) {
				intercepted = true;
			}
		} while (!intercepted && counter < 500);
		return new PredictedPosition(predictedPosition, counter,direction);
	}

	public double checkDanger(EnemyWave surfWave, PredictedPosition predictedPosition, int recursionCounter) {
		List<Integer> indexes = surfWave.getFactorIndexes(predictedPosition.position, predictedPosition.ticks);
		double danger = 0;
		for (Integer index : indexes) {
			danger += surfWave.bufferA[index];
			danger += surfWave.bufferB[index];
			danger += surfWave.bufferC[index];
			danger += surfWave.bufferD[index] * 0.2 ;
			danger += surfWave.bufferE[index] * 0.8 ;
		}
		
		// Danger is the mean of the weighted bins the robot's box overlaps, so a wide overlap does
		// not add up to more danger. A box that overlaps no bin has no danger from this wave.
		danger /= Math.max(1, indexes.size());
		
		danger *= enemyCircle.contains(predictedPosition.position) ? 1.2 : 1; // more danger inside tracking circle
		// A lower power raises the weight. For example, power 2 gives 1.1 and power 0.5 gives 1.4.
		danger *= 1 + 0.2/surfWave.bulletPower;  // weaker bullets weigh more

		// The post-increment lets at most min(5, wave count) levels of following waves be added.
		// Each level adds only the safest of the three choices.
		if (recursionCounter++ < Math.min(5, enemyWaves.size())) { //check the next wave recursively    
			//Procura a proxima onda que tu pode viajar
			EnemyWave nextSurfable = getNextSurfableWaveAfter(surfWave);
			if (nextSurfable != null) {
				PredictedPosition pl = predictPosition(nextSurfable, -1);
				PredictedPosition pr = predictPosition(nextSurfable, 1);
				PredictedPosition ps = predictPosition(nextSurfable, 0);
				danger += Math.min(Math.min(checkDanger(nextSurfable, pl,recursionCounter), 
						checkDanger(nextSurfable, pr,recursionCounter)),
						checkDanger(nextSurfable, ps,recursionCounter));
			}
		}
		
		return danger;
	}

	// AQUI DESVIA DE UMA ONDA
	public void setBackAsFront(double goAngle, double distance) {
		// a diferenca entre o angulo para ir e o angulo que o robo esta indo 
		double angle = robocode.util.Utils.normalRelativeAngle(goAngle - r.getHeadingRadians());
		// Math.abs(angle) > (Math.PI/2) true se o angulo de movimento for maior
		// que pi/2 em modulo
		//angulos negativos = anti-horario
		if (Math.abs(angle) > (Math.PI/2)) {
			//vira para pi + angulo e anda pra tras
			if (angle < 0) {
				r.setTurnRightRadians(	Math.PI + angle	);
			} else {
				// vira para pi - angulo e anda pra tras
				r.setTurnLeftRadians(Math.PI - angle);
			}			
			r.setBack(distance);			
		} else {
			if (angle < 0){
				// Angulo é negativo (anti-horario) e o robo vai andar pra frente
				r.setTurnLeftRadians(-1*angle);
			} else {
				// vira para o angulo horario e anda pra frente 
				r.setTurnRightRadians(angle);
			}			
			r.setAhead(distance);
		}
	}
	
	public void doAwayMovement(Point2D position){
		double distance = lastScannedRobot.position.distance(position);
		int direction = 1;
		double absBearing = Utils.absoluteBearing(position, lastScannedRobot.position);
		double headingRadians = r.getHeadingRadians();
		// At distance 400 the offset is exactly PI/2, which is perpendicular. Closer than that,
		// the offset grows, so the path bends away from the enemy. Each wall check first reduces
		// it by 0.02.
		double offset = ((Math.PI/2)+(1-(distance/400)));
		double moveAngle;
		while (!fieldRect.contains(Utils.project(position, moveAngle = absBearing + direction*(offset-=.02), WALL_STICK))) {}
		if(offset < (Math.PI/3)){
			direction = -direction;
		}
			
		
		// The cos factor drives backwards when the angle is over 90 degrees off. The tan value
		// turns by the smallest equivalent amount.
		r.setAhead(50 * Math.cos(moveAngle - headingRadians));
		r.setTurnRightRadians(Math.tan(moveAngle - headingRadians));
	}
	
	public void doSurfing() {
		EnemyWave surfWave = getNextSurfableWaveAfter(null);
		Point2D position = new Point2D.Double(r.getX(), r.getY());
		// Inside the 400-wide circle around the enemy, or when no real wave is approaching, the
		// robot moves away instead of surfing.
		if (surfWave == null || enemyCircle.contains(position) ) {
			r.setMaxVelocity(8); // a stop chosen while surfing must not hold the robot here
			doAwayMovement(position);
		} else {
			// Chute inicial da direcao
			int orientation = surfDirections.get(0);

			//Prediz a posição se eu mexer pra direita
			PredictedPosition predictedPositionRight = predictPosition(surfWave, 1);
			//Prediz a posição se eu mexer pra esquerda
			PredictedPosition predictedPositionLeft = predictPosition(surfWave, -1);
			//Prediz a posição se eu não mexer (parar imediatamente)
			PredictedPosition predictedPositionStopped = predictPosition(surfWave, 0);
				
			double leftDanger= checkDanger(surfWave, predictedPositionLeft, 0);
			double rightDanger= checkDanger(surfWave, predictedPositionRight, 0);
			double stopDanger= checkDanger(surfWave, predictedPositionStopped, 0);
			
			double goAngle = Utils.absoluteBearing(surfWave.getInitialPosition(),position);
			//calculates wall smoothing so we won't hit a wall,
				//stop completely if choice is stay.
			if( (stopDanger < leftDanger) && (stopDanger < rightDanger) ){
				//try to stay if there is no real danger in sight
				r.setMaxVelocity(0); 
			} else {				
				r.setMaxVelocity(8); //do not stop
				
				// Equal dangers are broken in this order. First, the robot avoids the side that
				// ends inside the enemy circle. If both sides are inside, it takes the side
				// farther from the enemy. Otherwise it keeps the current direction.
				if(Math.abs(leftDanger - rightDanger) < 0.0001){
					boolean isRightInsideEnemyPerimeter = enemyCircle.contains(predictedPositionRight.position);
					boolean isLeftInsideEnemyPerimeter = enemyCircle.contains(predictedPositionLeft.position);
					
					if( isRightInsideEnemyPerimeter ^ isLeftInsideEnemyPerimeter ) {
						// only one of them are
						orientation = isRightInsideEnemyPerimeter ? -1 : 1;						
					} else if(isRightInsideEnemyPerimeter && isLeftInsideEnemyPerimeter){
						// both of them are
						orientation = predictedPositionLeft.position
								.distance(lastScannedRobot.position) > predictedPositionRight.position
								.distance(lastScannedRobot.position) ? -1 : 1;
					} else {
						// neither of them are
						orientation = surfDirections.get(0);
						if (surfDirections.size() > 300){
							boolean hadBeenKeepingDirection = true;
							for(int i = 1; i<301 ; i++){
								if(!surfDirections.get(0).equals(surfDirections.get(i))){
									hadBeenKeepingDirection = false;
									break;
								}
							}							
							if (hadBeenKeepingDirection) orientation = -orientation;
						}						
					}				
				} else if (leftDanger < rightDanger){
					orientation = -1;
				} else if( leftDanger > rightDanger){
					orientation = 1;
				}

				goAngle = wallSmoothing(position, goAngle + (A_LITTLE_LESS_THAN_HALF_PI * orientation), orientation); 
				setBackAsFront(goAngle, 100);
				
			}
		}
	}
	
	public void onPaint(Graphics2D g ){
		//Das EnemyWaves, pra ficar destacado
		for( EnemyWave wave : enemyWaves){
			wave.draw(g);
		}	

		//só um circulo em volta do inimigo
		if(enemyCircle!= null){
			g.setColor(Color.CYAN);
			g.drawOval((int)enemyCircle.getBounds2D().getX(), (int)enemyCircle.getBounds2D().getY(),(int)enemyCircle.getBounds2D().getHeight(), (int)enemyCircle.getBounds2D().getWidth());
		}
	}	

	class EnemyWave extends Condition {

		private int id;
		private Point2D initialPosition;
		private double initialAngle;
		private int direction;
		private long fireTime;
		private double bulletPower;
		private double initialDistance;
		private double traveledDistance;
		private double enemyVelocity;
		private double myLateralVelocity;
		private Point2D myInitialPosition;
		private boolean virtual;
		private double myVelocity;
		private double myVelocityBefore;
		private double headingDifference;

		private double[] bufferA;
		private double[] bufferB;
		private double[] bufferC;
		private double[] bufferD;
		private double[] bufferE;

		public EnemyWave(Point2D initialPosition, double initialAngle,
				long fireTime, double bulletPower, int direction,
				double initialDistance, double enemyVelocity,
				double myLateralVelocity, Point2D myInitialPosition,
				double myVelocity, double myVelocityBefore,
				double headingDifference, boolean virtual,
				double[][][][] bufferA, double[][][][][] bufferB,
				double[][][] bufferC, double[][][] bufferD,
				double[][][][][] bufferE) {
			super();
			this.id = WAVE_IDS++;
			this.initialPosition = initialPosition;
			this.initialAngle = initialAngle;
			this.fireTime = fireTime;
			this.bulletPower = bulletPower;
			this.direction = direction;
			this.initialDistance = initialDistance;
			this.enemyVelocity = enemyVelocity;
			this.myLateralVelocity = myLateralVelocity;
			this.myInitialPosition = myInitialPosition;
			this.myVelocity = myVelocity;
			this.myVelocityBefore = myVelocityBefore;
			this.headingDifference = headingDifference;
			this.virtual = virtual;
			// Each buffer is a row of BINS values that points into the shared static arrays.
			// Updates through a wave therefore change the statistics for every later wave in the
			// same segment.
			this.bufferA = bufferA[getWallSegmentFrom(myInitialPosition)][getSegLateralVelocity()][getSegInitialDistance()];
			this.bufferB = bufferB[getSegBulletPower()][getSegMyVelocity()][getSegMyVelocityBefore()][getSegInitialDistance()];
			this.bufferC = bufferC[getWallSegmentFrom(myInitialPosition)][getSegInitialDistance()];
			this.bufferD = bufferD[getSegBulletPower()][getSegInitialDistance()];
			this.bufferE = bufferE[getSegBulletPower()][getSegHeadingDifference()][getSegLateralVelocity()][getSegInitialDistance()];

			// The wave is created a tick after firing, so it starts one bullet step out.
			this.updateTravel();
		}

		public int getSegHeadingDifference() {

			// The cast applies before the division, so this is integer division. For example, 100
			// gives 2.
			return (int) Math.abs(headingDifference) / 45;
		}

		public int getSegBulletPower() {
			// Powers from 0.1 to 3 truncate to 0..3, the four SEG_BULLET_POWER slots.
			return (int) bulletPower;
		}

		public int getSegMyVelocity() {
			// A speed in [-8, 8] divided by 4 and truncated toward zero, plus 2, gives 0..4. For
			// example, -5 gives 1 and 8 gives 4.
			return (int) (myVelocity / 4) + 2;
		}

		public int getSegMyVelocityBefore() {
			return (int) (myVelocityBefore / 4) + 2;
		}

		public int getSegLateralVelocity() {
			return (int) (myLateralVelocity / 4) + 2;
		}

		public int getSegInitialDistance() {
			// 1200 / 6 is 200 per slot. For example, 450 gives 2.
			return (int) initialDistance / (1200 / SEG_DISTANCE);

		}

		public double getEnemyVelocity() {
			return enemyVelocity;
		}

		public double getBulletSpeed() {
			// Bullet speed is 20 - 3 * power. For example, power 3 gives 11.
			return 20 - bulletPower * 3;
		}

		public double getMaxEscapeAngle() {
			// This is the widest angle a robot at speed 8 can reach before the bullet arrives. For
			// example, speed 11 gives asin(8/11), about 0.81 rad.
			return Math.asin(8 / getBulletSpeed());
		}

		public double getTraveledDistance() {
			return traveledDistance;
		}

		public Point2D getInitialPosition() {
			return initialPosition;
		}

		public double getInitialAngle() {
			return initialAngle;
		}

		public int getDirection() {
			return direction;
		}

		public void updateTravel() {
			traveledDistance += getBulletSpeed();
		}

		public void updateTraveledDistanceFrom(long time) {
			traveledDistance = (time - fireTime) * getBulletSpeed();
		}

		public double getInitialDistance() {
			return initialDistance;
		}

		public Point2D getMyInitialPosition() {
			return myInitialPosition;
		}

		@Override
		public String toString() {
			return "EnemyWave [id=" + id + ", initialPosition="
					+ initialPosition + ", initialAngle=" + initialAngle
					+ ", direction=" + direction + ", fireTime=" + fireTime
					+ ", bulletPower=" + bulletPower + ", initialDistance="
					+ initialDistance + ", traveledDistance="
					+ traveledDistance + ", enemyVelocity=" + enemyVelocity
					+ ", myLateralVelocity=" + myLateralVelocity
					+ ", myInitialPosition=" + myInitialPosition + "]";
		}

		public void draw(Graphics2D g) {

			if (!virtual) {
				double raio = getTraveledDistance();
				double lado = raio * 2;
				double x = initialPosition.getX() - raio;
				double y = initialPosition.getY() - raio;
				double initialArcAngleDegrees = Utils.toDegrees(initialAngle- getMaxEscapeAngle()) - 90;
				double arcAngleDegrees = Utils.toDegrees(getMaxEscapeAngle() * 2 / WaveSurfer3.BINS);
				// somando ambos os buffers e dividindo pelo maximo
				double maxFactorA = getMaxFactorFromBufferA();
				double maxFactorB = getMaxFactorFromBufferB();
			
				for (int i = 0; i < WaveSurfer3.BINS; i++) {
					int colorSbtFactor = (int) ((bufferA[i] + bufferB[i])/(maxFactorA + maxFactorB) * 255);
					g.setColor(new Color(255, 255 - colorSbtFactor, 255-colorSbtFactor));
					Arc2D arc = new Arc2D.Double(x, y, lado, lado,
							initialArcAngleDegrees, arcAngleDegrees,
							Arc2D.OPEN);
					g.draw(arc);
					initialArcAngleDegrees += arcAngleDegrees;
				}
			}

		}

		public boolean isVirtual() {
			return virtual;
		}

		public double getMaxFactorFromBufferA() {
			double max = 0;
			for (double f : bufferA) {
				if (f > max) {
					max = f;
				}
			}
			return max;
		}
		
		public double getMaxFactorFromBufferB() {
			double max = 0;
			for (double f : bufferB) {
				if (f > max) {
					max = f;
				}
			}
			return max;
		}
		
		public List<Integer> getFactorIndexes(Point2D targetLocation, int ticksInTheFuture) {
			//Cria um arc em cada um dos seguimentos da onda 
			List<Arc2D> segments = getWaveSegments(ticksInTheFuture);
			//Lista que guarda o indice correspondente a cada arc
			List<Integer> retorno = new ArrayList<>();
			int index = 0;
			// The box has the robot's size and is centred on the predicted position. Any arc
			// touching it adds that arc's bin.
			Rectangle2D protectionRect = new Rectangle2D.Double(targetLocation.getX() - WaveSurfer3.this.r.getWidth()/2, 
					targetLocation.getY() - WaveSurfer3.this.r.getHeight()/2,
					WaveSurfer3.this.r.getWidth(),  WaveSurfer3.this.r.getHeight());
			for (Arc2D arc : segments) {
				if( arc.intersects( protectionRect)){
					retorno.add(index);
				}				
				index++;
			}
			return retorno;
		}

		public int getFactorIndex(Point2D targetLocation) {
			// So estou checando a onda que cruzou o inimigo até agora. Pode ser interessante checar com ele
			// depois da onda cruzar.
			double offsetAngle = (Utils.absoluteBearing(getInitialPosition(), targetLocation) - getInitialAngle());
			double factor = robocode.util.Utils.normalRelativeAngle(offsetAngle)
					/ (getMaxEscapeAngle());
			// A factor in [-1, 1] maps to bins 0..110, and (BINS-1)/2 is 55. For example, factor 0
			// gives bin 55.
			return (int) Math.round((WaveSurfer3.BINS - 1) / 2
					* (factor + 1));
		}

		private void logUsedOffset(Point2D position) {
			int index = getFactorIndex(position);
			for (int x = 0; x < WaveSurfer3.BINS; x++) {
				// same spread as a hit, with a much smaller weight
				double value = 0.05 / (Math.pow(index - x, 2) + 1);
				// readings is shared and grows five times per bin, so the averaging window soon
				// stays at its cap of 400 or 200.
				bufferA[x] = Utils.rollingAvg( bufferA[x], value, Math.min(WaveSurfer3.readings++, 400), 3);
				bufferB[x] = Utils.rollingAvg( bufferB[x], value, Math.min(WaveSurfer3.readings++, 400), 3);
				bufferC[x] = Utils.rollingAvg( bufferC[x], value, Math.min(WaveSurfer3.readings++, 200), 1);
				bufferD[x] = Utils.rollingAvg( bufferD[x], value, Math.min(WaveSurfer3.readings++, 200), 1);
				bufferE[x] = Utils.rollingAvg( bufferE[x], value, Math.min(WaveSurfer3.readings++, 200), 1);
			}
		}

		public void logHit(Point2D targetLocation) {
			int index = getFactorIndex(targetLocation);
			for (int x = 0; x < WaveSurfer3.BINS; x++) {
				// for the spot bin that we were hit on, add 1;
				// for the bins next to it, add 1 / 2;
				// the next one, add 1 / 5; and so on...
				double value = 1 / (Math.pow(index - x, 2) + 1);
				bufferA[x] = Utils.rollingAvg( bufferA[x], value, Math.min(WaveSurfer3.readings++, 200), 3);
				bufferB[x] = Utils.rollingAvg( bufferB[x], value, Math.min(WaveSurfer3.readings++, 200), 6);
				bufferC[x] = Utils.rollingAvg( bufferC[x], value, Math.min(WaveSurfer3.readings++, 200), 1);
				bufferD[x] = Utils.rollingAvg( bufferD[x], value, Math.min(WaveSurfer3.readings++, 200), 1);
				bufferE[x] = Utils.rollingAvg( bufferE[x], value, Math.min(WaveSurfer3.readings++, 200), 1);
			}
		}

		private List<Arc2D> getWaveSegments(int ticksInTheFuture) {
			List<Arc2D> retorno = new  ArrayList<>();
			double raio = getTraveledDistance() + ticksInTheFuture * getBulletSpeed();
			double lado = raio * 2;
			double x = initialPosition.getX() - raio;
			double y = initialPosition.getY() - raio;
			double initialArcAngleDegrees = Utils.toDegrees(initialAngle
					- getMaxEscapeAngle()) - 90;
			// The escape arc is split into BINS equal slices, in the same order as the bin
			// indexes.
			double arcAngleDegrees = Utils.toDegrees((getMaxEscapeAngle() * 2) / WaveSurfer3.BINS);
			for (int i = 0; i < WaveSurfer3.BINS; i++) {
				Arc2D arc = new Arc2D.Double(x, y, lado, lado,
						initialArcAngleDegrees, arcAngleDegrees,
						Arc2D.OPEN);
				retorno.add(arc);
				initialArcAngleDegrees += arcAngleDegrees;
			}
			return retorno;
		}

		public boolean test() {
			Point2D position = new Point2D.Double(r.getX(), r.getY());

			updateTravel();

			// if the wave has traveled past us, the wave is hit.
			// then we just log it with the current location.
			if (getTraveledDistance() > position.distance(getInitialPosition()) + 50) {
				logUsedOffset(position);
				r.removeCustomEvent(this);
				enemyWaves.remove(this);
			}
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Identity is the owning surfer plus id, which makes remove() and lastIndexOf() find
			// the same wave.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + id;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EnemyWave other = (EnemyWave) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (id != other.id)
				return false;
			return true;
		}

		private WaveSurfer3 getOuterType() {
			return WaveSurfer3.this;
		}
	}

	class PredictedPosition {
		public PredictedPosition(Point2D position, int ticks, int direction) {
			this.position = position;
			this.direction = direction;
			this.ticks = ticks;
		}
		public Point2D position;
		public int ticks;
		public int direction;
	} 
}
