package telbenia.development;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import telbenia.utility.ScannedRobot;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.Condition;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Controle de canhao baseado no guess factor
 */
public class Gun2 {

	//Controle de segmentos de acordo com a posição do inimigo importante para correção de acertos em cada área.
	private static int SEG_HEADING_DIFFERENCE = 19, //720/40 - grau relativo ao alvo (angulo que quanto mais longe do inimigo mais chances de errar) - quantos segmentos / valor do segmento
			SEG_DISTANCE = 13, 						//1300/100 - distancia entre os robos (A long distance will offer a smaller margin for error)
			SEG_VELOCITY = 9, 						//(8-(-8))/2 - velocidade do inimigo (A robot may use this to increase the odds of dodging)
			SEG_BULLET_POWER = 4, 					//4 - potencia do tiro (Mais potencia, menos chance do projetil ser defendido)
			SEG_WALL_PROXIMITY = 3;					//3 - proximidade do robo com a parede
		
	public static int BINS = 51; 					// 51 angulos de erro possiveis
		
	private static int WAVE_IDS = 0;				//Quantidade de waves criadas
	
	// [wallsegment][power][headingdifference ][previous enemy velocity segment][enemy velocity segment][distance][bins]
	public static double[][][][][][][] statsA = new double[SEG_WALL_PROXIMITY][SEG_BULLET_POWER][SEG_HEADING_DIFFERENCE][SEG_VELOCITY][SEG_VELOCITY][SEG_DISTANCE][BINS];
	public static double[][][][][] statsB = new double[SEG_WALL_PROXIMITY][SEG_BULLET_POWER][SEG_VELOCITY][SEG_DISTANCE][BINS];
	public static double[][][][] statsC = new double[SEG_BULLET_POWER][SEG_HEADING_DIFFERENCE][SEG_DISTANCE][BINS];
	public static double[][][] statsD = new double[SEG_HEADING_DIFFERENCE][SEG_DISTANCE][BINS];
	public static double[][][][][] statsE = new double[SEG_WALL_PROXIMITY][SEG_VELOCITY][SEG_VELOCITY][SEG_DISTANCE][BINS];
	
	/**
	 * Static and shared by all waves; each update adds 5 × 51 = 255, so after the first update the
	 * value passed is always the cap of 200.
	 */
	private static int readings = 0; 				//Quantidade de leituras usada na media movel
	
	private List<Wave> waves = new ArrayList<Gun2.Wave>(); //Lista de waves ativos no momento
	private ScannedRobot lastScannedRobot = new ScannedRobot();
	
	/**
	 * This is static and overwritten on every scan, so test() measures every wave against the
	 * latest enemy position.
	 */
	private static Point2D targetPosition; 			//Posicao atual do inimigo
	AdvancedRobot r;								//Acesso ao robo principal
	
	public Gun2(AdvancedRobot r) {
		this.r = r;
	}
	
	/*
	 *	EVENTO: Bala disparada nao acertou o alvo 
	 */
	public void onBulletMissed(BulletMissedEvent e) {
		//Percorrer todos os waves ativos
		for (int i = 0; i < waves.size(); i++) {
			//Pegar projetil perdido, Remover da queue(lista de waves ativos)
			Wave wave = waves.get(i);								
			
			//Informa ao wave que a bala nao acertou, atualiza estatísticas e remove da wave
			if (wave.checkBulletMiss(e.getBullet())) {				
				// Returning right after the removal avoids skipping the next element after a
				// removal inside the index loop.
				waves.remove(wave);
				r.removeCustomEvent(wave);
				return;
			}
		}
	}
	
	/*
	 *	EVENTO: Dois projeteis se encontram no ar.
	 */
	public void onBulletHitBullet(BulletHitBulletEvent e) {
		for (int i = 0; i < waves.size(); i++) {
			Wave wave = waves.get(i);
			//A bala destruida nao diz nada sobre a mira: so remove a wave
			if (e.getBullet().equals(wave.bullet)) {
				waves.remove(wave);
				r.removeCustomEvent(wave);
				return;
			}
		}
	}
	
	/*
	 *	EVENTO: Acertou o alvo.
	 */
	public void onBulletHit(BulletHitEvent e) {
		checkWavesForBullet(e.getBullet());
	}
	
	/*
	 *	EVENTO: Inimigo acertou.
	 */
	public void onHitByBullet(HitByBulletEvent e) { }
	
	/*
	 *	EVENTO: Inimigo se choca com o robo.
	 */
	public void onHitRobot(HitRobotEvent e) { }
	
	/*
	 * Eventos de desenho.
	 */
	public void onPaint(Graphics2D g) {
		for (Wave wave : waves) {
			wave.draw(g);
		}
	}
	
	/*
	 * Verificar o segmento da parede na qual o robo esta localizado.
	 */
	private int getWallSegmentFrom(Point2D position) {

		double x = position.getX();
		double y = position.getY();
 
		// "Near" means within 50 px of a wall. The return is 1 for a corner, 0 for one wall and 2
		// for none, which matches SEG_WALL_PROXIMITY = 3.
		boolean nearVerticalWalls = (x < 50) || ((r.getBattleFieldWidth() - x) < 50);
		boolean nearHorizontalWalls = (y < 50) || ((r.getBattleFieldHeight() - y) < 50);
		
		//Um robo pode estar perto de duas paredes no mesmo momento
		if (nearHorizontalWalls && nearVerticalWalls){
			return 1;
		}
		
		//Perto de apenas uma das paredes (largura ou altura)
		if(nearVerticalWalls || nearHorizontalWalls){
			return 0;
		}
		
		return 2; //Fora perto de nem uma parede, entao nao interfere no tiro.
	}
	
	/*
	 * EVENTO: Mirar no inimigo utilizando as estatisticas para alterar as chances de acerto.
	 */
	public void onScannedRobot(ScannedRobotEvent e) {

		//Recuperar o ângulo do inimigo atual, porém recalculando com as coordenadas
		double enemyAbsoluteBearing = r.getHeadingRadians() + e.getBearingRadians();
		
		//Diferenca de grau entre o robo e o inimigo.
		double headingDifference = e.getHeading() - r.getHeading();
		
		//Velocidade lateral do inimigo, calculada baseada na angulação do inimigo.
		double lateralVelocity = e.getVelocity() * Math.sin(e.getHeadingRadians() - enemyAbsoluteBearing);
		
		//Direcao lateral do inimigo em relacao ao robo
		int enemyDirection = 0;
        if (e.getVelocity() != 0) {
            if (Math.sin(e.getHeadingRadians() - enemyAbsoluteBearing) * e.getVelocity() < 0) {
                enemyDirection = -1;
            } else {
                enemyDirection = 1;
            }
        }
		
		//Acerta no inimigo atirando a 3 ou ate 1.9 dependendo da distância
		boolean rammer = e.getDistance()<200;
		// Under 200 the power is always 3.0. Otherwise, with 80 own energy and an enemy at 10, it
		// is min(1.9, 5, 5) = 1.9. The cast to int gives a power index of 0..3.
		double power = rammer ? 3.0 : Math.min(1.9, Math.min(r.getEnergy() / 16, e.getEnergy() / 2));
		
		//Calcular posicao do inimigo baseado na direcao e distancia.
		double ex = r.getX() + Math.sin(enemyAbsoluteBearing) * e.getDistance();
		// Robocode angles start at north and run clockwise, so x uses the sine and y uses the
		// cosine.
		double ey = r.getY() + Math.cos(enemyAbsoluteBearing) * e.getDistance();
		
		// Atualizar a posicao
		targetPosition = new Point2D.Double(ex, ey);
		
		//Definir todos os indices dos segmentos de mira, onde encontra-se um sistema para cada.
		int segHeadingDifferenceIndex = (int) ((headingDifference + 360) / 40);
		// Thirteen segments of 100 cover distances from 0 to 1299.
		int segDistanceIndex = (int) e.getDistance() / 100;
		int segBulletPowerIndex = (int) power;
		// Velocity in -8..8 maps to 0..8: -8 becomes 0, 8 becomes 8, and -3 becomes 2 because the
		// cast truncates 2.5.
		int segLastEnemyVelocityIndex = (int) ((lastScannedRobot.velocity / 2) + ((SEG_VELOCITY - 1) / 2));
		// Lateral velocity uses the same mapping and fills the velocity slot of statsB.
		int segLateralVelocity = (int) ((lateralVelocity / 2) + ((SEG_VELOCITY - 1) / 2));
		int segEnemyVelocityIndex = (int) ((e.getVelocity() / 2) + ((SEG_VELOCITY - 1) / 2));
		int segWallProximityIndex = getWallSegmentFrom(targetPosition);
		
		//Definir o BINS medio dos 51 angulos tanto para esquerda direita e então selecionar o BINS que nas estatisticas possui o maior valor
		int bestIndex = (BINS - 1) / 2;
		// These are references into the static stats arrays, not copies, so every update a Wave
		// makes writes straight into the shared statistics.
		double[] bufferA = statsA[segWallProximityIndex][segBulletPowerIndex][segHeadingDifferenceIndex][segLastEnemyVelocityIndex][segEnemyVelocityIndex][segDistanceIndex],
				bufferB = statsB[segWallProximityIndex][segBulletPowerIndex][segLateralVelocity][segDistanceIndex],
			    bufferC = statsC[segBulletPowerIndex][segHeadingDifferenceIndex][segDistanceIndex],
				bufferD = statsD[segHeadingDifferenceIndex][segDistanceIndex],
				bufferE = statsE[segWallProximityIndex][segLastEnemyVelocityIndex][segEnemyVelocityIndex][segDistanceIndex]
		;
		//Elegemos o melhor valor entre todos os buffers
		for (int i = 0; i < BINS; i++){
			if (bufferA[bestIndex] < bufferA[i]) {
				 bestIndex = i;
			}
		}
		for (int i = 0; i < BINS; i++){
			if (bufferB[bestIndex] < bufferB[i]) {
				 bestIndex = i;
			}
		}		
		for (int i = 0; i < BINS; i++){
			if (bufferC[bestIndex] < bufferC[i]) {
				 bestIndex = i;
			}
		}		
		for (int i = 0; i < BINS; i++){
			if (bufferD[bestIndex] < bufferD[i]) {
				 bestIndex = i;
			}
		}		
		for (int i = 0; i < BINS; i++){
			if (bufferE[bestIndex] < bufferE[i]) {
				 bestIndex = i;
			}
		}
		
		///Registrar a wave atual com os buffers utilizados
		Wave wave = new Wave(new Point2D.Double(r.getX(), r.getY()),
				enemyAbsoluteBearing, power, enemyDirection, bestIndex, bufferA, bufferB, bufferC, bufferD, bufferE);
		
		//Definir o fator de angulo de erro para alterar o angulo do tiro e atirar.
		double fator = ((2.0 * bestIndex) / (BINS - 1.0)) - 1.0;
		//Alterar o angulo de mira do tiro, utilizando o bin escolhido, a direcao do inimigo e sua máxima fuga calculada
		double angleOffset = enemyDirection * fator * wave.getMaxEscapeAngle();
		//Definir posicao do tiro baseado no bearing atual
		double gunAdjust = Utils.normalRelativeAngle(enemyAbsoluteBearing - r.getGunHeadingRadians() + angleOffset);
		r.setTurnGunRightRadians(gunAdjust);  
		
		//Só disparar se nao estiver aquecendo
		if (r.getGunHeat() == 0) {
			//Dispara e associa a wave com a bala
			wave.setBullet(r.setFireBullet(power));
		}
		
		//Adicionar esta wave na lista de waves ativas
		waves.add(wave);
		// test() is polled every tick and always returns false, so the condition never fires an
		// event; it serves only as a per-tick hook that advances and scores the wave.
		r.addCustomEvent(wave);
		
		//Atualizar ultima varredura
		lastScannedRobot = new ScannedRobot();
		lastScannedRobot.energy = e.getEnergy();
		lastScannedRobot.name = e.getName();
		lastScannedRobot.bearing = enemyAbsoluteBearing;
		lastScannedRobot.time = e.getTime();
		lastScannedRobot.velocity = e.getVelocity();
		lastScannedRobot.position = targetPosition;
	}

	/*
	 * Verificar todos os waves da queue para encontrar bala e atualizar contagem de acertos
	 */
	private void checkWavesForBullet(Bullet b) {
		for (int i = 0; i < waves.size(); i++) {
			Wave wave = waves.get(i);
			if (wave.checkBullet(b)) {
				waves.remove(wave);
				r.removeCustomEvent(wave);
				return;
			}
		}
	}
	
	
	/**
	* Classe que representa uma wave completa, atirando e aguardando o acerto se acertou ou nao
	*/
	class Wave extends Condition {

		private int id;
		private double bulletPower;
		private double distanceTraveled;
		private double[] bufferA;
		private double[] bufferB;
		private double[] bufferC;
		private double[] bufferD;
		private double[] bufferE;
		private double initialAngle;
		private Bullet bullet;
		private Point2D initialPosition;
		private int enemyDirection;
		private int usedIndex;

		
		public Wave(Point2D initialPosition, double initialAngle, double bulletPower, int dir, int usedIndex, double[] bufferA, double[] bufferB, double[] bufferC, double[] bufferD, double[] bufferE) {
			// The counter is static, so ids keep rising across instances.
			id = WAVE_IDS++; //Incrementar e definir o id da nova wave
			this.initialPosition = initialPosition;
			this.initialAngle = initialAngle;
			this.bulletPower = bulletPower;
			this.enemyDirection = dir;
			this.usedIndex = usedIndex;
			this.bufferA = bufferA;
			this.bufferB = bufferB;
			this.bufferC = bufferC;
			this.bufferD = bufferD;
			this.bufferE = bufferE;
		}
		
		/*
		 * Index do bin utilizado no buffer - valor do angulo do tiro
		 */
		public int getUsedIndex(){
			return usedIndex;
		}
		
		/*
		 * Definir a bala para associacao com o wave para comparacao dos angulos
		 */
		public void setBullet(Bullet bullet) {
			this.bullet = bullet;
		}
		
		/*
		 * Velocidade da bala conforme a potencia do tiro
		 */
		public double getBulletSpeed() {
			// Power 3 gives 11, power 1.9 gives 14.3.
			return 20.0 - (3.0 * bulletPower);
		}
		
		/*
		 * Atualizar a distancia total encontrada por esta wave
		 */
		private void updateTravel() {
			// Travel grows after checkHit, so on the first test the radius is still 0.
			distanceTraveled += getBulletSpeed();
		}
		
		/*
		 * Conferir se a wave acertou este inimigo ou nao
		 */
		public boolean checkHit(Point2D enemyPosition) {
			
			//Se bala nao for nula ou a distancia ate o inimigo for maior que a distancia percorrida pela wave, nao acertou
			if (bullet != null || initialPosition.distance(enemyPosition) > distanceTraveled) {
				return false;
			}
			//Direcao angular do inimigo na wave
			double desiredDirection = Math.atan2(enemyPosition.getX() - initialPosition.getX(), enemyPosition.getY() - initialPosition.getY());
			//Calcular correcao para focar sempre no inimigo
			double angleOffset = Utils.normalRelativeAngle(desiredDirection - initialAngle);
			//Calcular fator de angulo de erro para acerto do alvo
			double guessFactor = Math.max(-1, Math.min(1, angleOffset / getMaxEscapeAngle())) * enemyDirection;
			//Adicionar o BINS atual ao buffer
			int index = (int) Math.round(((BINS - 1) / 2) * (guessFactor + 1.0));
			
			//Junte todos os histogramas ativos para atualizar as estatisticas
			for (int i = 0; i < bufferA.length; i++) {
				//Obter Fator de Angulo, formula propria, diferenciando os valores do buffer
				double value = 1.0 / (Math.pow(index - i, 2.0) + 1.0);
				//Atualizar o buffer com a media movel
				bufferA[i] = telbenia.utility.Utils.rollingAvg(bufferA[i], value, Math.min(readings++, 200), 3.0);
				bufferB[i] = telbenia.utility.Utils.rollingAvg(bufferB[i], value, Math.min(readings++, 200), 3.0);
				bufferC[i] = telbenia.utility.Utils.rollingAvg(bufferC[i], value, Math.min(readings++, 200), 3.0);
				bufferD[i] = telbenia.utility.Utils.rollingAvg(bufferD[i], value, Math.min(readings++, 200), 3.0);
				bufferE[i] = telbenia.utility.Utils.rollingAvg(bufferE[i], value, Math.min(readings++, 200), 3.0);
			}
			//Acertou
			return true;
		}
		
		/*
		 * Quando a bala desta wave acertar o inimigo
		 */
		public boolean checkBullet(Bullet b) {
			// Quando a bala válida for igual a bala deste wave
			if (bullet == null || !bullet.equals(b)) {
				return false;
			}
			//Atualizar buffers
			for (int i = 0; i < bufferA.length; i++) {
				//Formula propria, encontrado valor mais proximo ao bin real da bala
				double value = 2 / (Math.pow(usedIndex - i, 2.0) + 1.0);
				//Atualizar medias
				bufferA[i] = telbenia.utility.Utils.rollingAvg(bufferA[i], value, Math.min(readings++, 200), 3.0);
				bufferB[i] = telbenia.utility.Utils.rollingAvg(bufferB[i], value, Math.min(readings++, 200), 3.0);
				bufferC[i] = telbenia.utility.Utils.rollingAvg(bufferC[i], value, Math.min(readings++, 200), 3.0);
				bufferD[i] = telbenia.utility.Utils.rollingAvg(bufferD[i], value, Math.min(readings++, 200), 3.0);
				bufferE[i] = telbenia.utility.Utils.rollingAvg(bufferE[i], value, Math.min(readings++, 200), 3.0);
			}
			return true;
		}
		
		/*
		 * Recuperar Id de tags
		 */
		public int getId() {
			return id;
		}
		
		/*
		 * Esta expressão calcula o maior ângulo possível em que uma bala pode ser desviada, com base na velocidade maxima do robo e na velocidade da bala (arc sine).
		 */
		public double getMaxEscapeAngle() {
			// Eight is the robot's top speed. Power 3 gives a bullet speed of 11 and asin(8/11) ≈
			// 0.815 rad; power 1.9 gives 14.3 and about 0.594 rad.
			return Math.asin(8.0 / getBulletSpeed());
		}

		/*
		 * Subtrair valor dos buffers atuais já que a bala errou
		 */
		public boolean checkBulletMiss(Bullet b) {
			//Se a bala não for nula e for a bala deste wave
			if (bullet == null || !bullet.equals(b)) {
				return false;
			}
			
			for (int i = 0; i < bufferA.length; i++) {
				//Apenas o bin utilizado no tiro recebe penalidade, senao 0
				double value = i == usedIndex ? -0.5 / (Math.pow(usedIndex - i, 2.0) + 1.0) : 0;
				//Atualizar media rolling
				bufferA[i] = telbenia.utility.Utils.rollingAvg(bufferA[i], value, Math.min(readings++, 200), 3.0);
				bufferB[i] = telbenia.utility.Utils.rollingAvg(bufferB[i], value, Math.min(readings++, 200), 3.0);
				bufferC[i] = telbenia.utility.Utils.rollingAvg(bufferC[i], value, Math.min(readings++, 200), 3.0);
				bufferD[i] = telbenia.utility.Utils.rollingAvg(bufferD[i], value, Math.min(readings++, 200), 3.0);
				bufferE[i] = telbenia.utility.Utils.rollingAvg(bufferE[i], value, Math.min(readings++, 200), 3.0);
			}
			return true;
		}
		
		/*
		 * Avaliar se a wave ja alcancou o alvo
		 */
		public boolean test() {
			//Verificar se a wave alcancou o inimigo e remove-la da lista de waves
			if (checkHit(targetPosition)) {
				r.removeCustomEvent(this);
				waves.remove(this);
				// Returning false even after a hit keeps the custom event from firing; the wave
				// has already removed itself.
				return false;
			}
			//Atualizar distancia
			updateTravel();
			return false;
		}
		
		/*
		 * Retornar fator minimo do buffer
		 */
		public double getMinFactorFromBufferA() {
			double min = Double.POSITIVE_INFINITY;
			for (double f : bufferA) {
				if (f < min) {
					min = f;
				}
			}
			return min;
		}
		
		/*
		 * Retornar fator maximo do buffer
		 */
		public double getMaxFactorFromBufferA() {
			double max = Double.NEGATIVE_INFINITY;
			for (double f : bufferA) {
				if (f > max) {
					max = f;
				}
			}
			return max;
		}
		
		/*
		 * Desenhar a wave
		 */
		public void draw(Graphics2D g) {
			double raio = distanceTraveled;
			double lado = raio * 2;
			//Eixo X do canto do retangulo que contem o arco
			double x = initialPosition.getX() - raio;
			//Eixo Y do canto do retangulo que contem o arco
			double y = initialPosition.getY() - raio;
			//Definir ângulo inicial para desenhar o arco.
			double initialArcAngleDegrees = telbenia.utility.Utils.toDegrees(initialAngle - getMaxEscapeAngle()) - 90;
			//Incrementar 1 BIN
			double arcAngleDegrees = telbenia.utility.Utils.toDegrees(getMaxEscapeAngle() * 2 / BINS);
			//Recuperar valores maximo e minimo do buffer
			double maxFactor = getMaxFactorFromBufferA();
			double minFactor = getMinFactorFromBufferA();

			for (int i = 0; i < BINS; i++) {
				// If all bins are equal this is 0/0, which is NaN, and the cast turns it into 0,
				// so the arc is drawn white.
				int colorSbtFactor = (int) (((bufferA[i] - minFactor) / (maxFactor - minFactor)) * 255);
				g.setColor(new Color(255, 255 - colorSbtFactor, 255 - colorSbtFactor));
				Arc2D arc = new Arc2D.Double(x, y, lado, lado, initialArcAngleDegrees, arcAngleDegrees, 0);
				g.draw(arc);
				initialArcAngleDegrees += arcAngleDegrees;
			}
			
		}

	}

}
