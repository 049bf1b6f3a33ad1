package telbenia;

import java.awt.Color;
import java.awt.Graphics2D;

import telbenia.development.Gun2;
import telbenia.development.WaveSurfer3;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Wiggins extends AdvancedRobot {

	/**
	 * Both helpers receive this robot, and the event methods below forward to them.
	 */
	private WaveSurfer3 surfer = new WaveSurfer3(this);
	private Gun2 gun = new Gun2(this);
	
	public void run() {

        setAdjustGunForRobotTurn(true); //Independe movimento do canhão do robo
		setAdjustRadarForGunTurn(true); //Independe movimento do radar do canhão
        
		
		setColors(Color.BLUE, Color.red, Color.WHITE);
		setBulletColor(Color.CYAN);
		
		while (true) {			
			
            //Garante sempre no radar no modo de travamento no inimigo
			if (Math.abs(getRadarTurnRemaining()) < 0.000001 && getOthers() > 0) {
				
				// Before the first scan there is no lock to lose, so the message is held back
				// during the opening ticks.
				if (getTime() > 9) {
					out.println("Lost radar lock");
				}
				
				//Giro infinito para manter sempre girando
				setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
			}
			
			// Nothing set in this loop or in the event handlers takes effect until execute ends
			// the turn; without it the loop would never let the round advance.
			execute();
		}
	
	}

	
	public void onBulletHit(BulletHitEvent event) {
		surfer.onBulletHit(event);
		gun.onBulletHit(event);
	}

	
	public void onBulletHitBullet(BulletHitBulletEvent event) {
		surfer.onBulletHitBullet(event);
		gun.onBulletHitBullet(event);
	}

	public void onBulletMissed(BulletMissedEvent event) {
		gun.onBulletMissed(event);
	}
	
	public void onHitByBullet(HitByBulletEvent event) {
		surfer.onHitByBullet(event);
		gun.onHitByBullet(event);
	}
	
	public void onHitRobot(HitRobotEvent event) {
		surfer.onHitRobot(event);		
	}
	
	public void onPaint(Graphics2D g){
		surfer.onPaint(g);
		gun.onPaint(g);
	}

	/**
	 * The radar turn is set here, after the surfer and gun have handled the scan, so it is the
	 * last radar command before execute.
	 */
	public void onScannedRobot(ScannedRobotEvent e) {
		surfer.onScannedRobot(e);
		gun.onScannedRobot(e);
		
		//Girar radar 2x mais que o canhao para mantê-lo sempre capturando o inimigo evitando perca de radar lock
		//Movimento anti radar lock
		//A cada scan, verificar distancia angular do risco no radar e no inimigo, entao direcionar o radar 2x mais que isso
		//para garantir que o radar lock esteja sempre focado no inimigo
        
		setTurnRadarRightRadians(
				Utils.normalRelativeAngle(getHeadingRadians() + e.getBearingRadians() - getRadarHeadingRadians()) * 2);
		
		
	}
	
	
}
