/*
 * Every 3000 ms, queries the camera agent at :6904 through the camera-agent.get-color-data Lisp
 * operator for a blue circle and a green triangle. It then tells the agent at :6903 to drive or
 * rotate toward the circle. Answers are parsed into the blue and green vectors, which each cycle's
 * thread clears and refills.
 */
package camera;

import casa.Agent;
import casa.CASAProcess;
import casa.URLDescriptor;
import casa.abcl.ParamsMap;
import casa.exceptions.URLDescriptorException;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;

import jade.semantics.lang.sl.grammar.Term;

import java.util.Collection;
import java.util.Vector;

public class Controller extends Agent{

	/**
	 * blue and green are cleared at the start of each cycle, so get(0..2) reads that cycle's answers.
	 */
	Vector<Integer> blue = new Vector<Integer>();
	Vector<Integer> green = new Vector<Integer>();
	Vector<Integer> red = new Vector<Integer>();
	Vector<Integer> orange = new Vector<Integer>();
	Vector<Integer> pink = new Vector<Integer>();
	Vector<Integer> purple = new Vector<Integer>();

	public Controller(ParamsMap params, AgentUI ui) throws Exception {
		super(params, ui);
	}

	@Override
	public void initializeAfterRegistered(boolean isRegistered) {
		super.initializeAfterRegistered(isRegistered);
		runtimeLoop();
	}

	/**
	 * Same bearing computation as CameraClientAgent.getAngle: goal (10,-10) seen from (0,0) gives
	 * 315.
	 */
	public int getAngle(int xGoal, int yGoal, int xRobot, int yRobot){
		double deltaX = xGoal - xRobot;
		double deltaY = yGoal - yRobot;

		int degrees;
		
		if (deltaX == 0) {
			if (deltaY > 0) 
				degrees = 90;
			else 
				degrees = 270;
		} else if (deltaX > 0) {
			if (deltaY > 0)
				degrees = (int) (Math.atan(deltaY/deltaX) * 180/Math.PI);
			else if (deltaY == 0)
				degrees = 0;
			else
				degrees = (int) (Math.atan(deltaY/deltaX) * 180/Math.PI) + 360;
		} else {
			if (deltaY == 0)
				degrees = 180;
			else
				degrees = (int) (Math.atan(deltaY/deltaX) * 180/Math.PI) + 180;
		}

		return degrees;

	}

	public void runtimeLoop(){
		// commands to camera agent
		new Thread(
				new Runnable() {


					public void run() {
						try {
							blue.clear();
							green.clear();

							String blueQues = "(camera-agent.get-color-data \"circle\" \"blue\")"; 
							String greenQues = "(camera-agent.get-color-data \"triangle\" \"green\")"; 
							final Vector<Collection<Term>> info = new Vector<Collection<Term>>();
							// Each answer is parsed as integer terms: x and y for the circle, and
							// x, y and heading for the triangle. A null answer leaves that vector
							// empty.
							info.add(queryRef(URLDescriptor.make(":6904"), blueQues, 200));
							info.add(queryRef(URLDescriptor.make(":6904"), greenQues, 200));
							String q = info.toString();
							System.out.println("Query = "+q);

							boolean answerConfirmation = true;
							for (int i = 0; i < info.size(); i++) {
								// check here that queries are not null
								Collection<Term> answer = info.get(i);
								answerConfirmation = answerConfirmation && (answer != null);
								if (answer != null)
									for (Term t: answer){
										if (i == 0)
											blue.add(Integer.parseInt(t.toString()));
										else if (i ==1 )
											green.add(Integer.parseInt(t.toString()));
									}
								else
									System.out.println("Empty collection returned for question "+i);
							}

							int degrees = -1;
							// If either vector is short or empty, get throws
							// ArrayIndexOutOfBoundsException, which the generic catch reports as a
							// failed query.
							if (!(	(green.get(0)==-1) || 
									(green.get(1)==-1) || 
									(green.get(2)==-1) || 
									(blue.get(0)==-1) || 
									(blue.get(1)==-1))) {
								int currentDegrees = green.get(2);

								degrees = getAngle(blue.get(0), blue.get(1), green.get(0), green.get(1));

								if (Math.abs((currentDegrees - degrees + 540) % 360 - 180) <= 30)
									abclEval("(agent.tell \":6903\" \"(iRobot.drive 100 32768)\")", null); 
								else{
									// The difference is sent without wrapping, so heading 10 and
									// bearing 300 send -290.
									abclEval("(agent.tell \":6903\"  \"(iRobot.rotate-deg "+(currentDegrees - degrees)+")\")", null);
								}
							} else {
								System.out.println(blue.get(0)+" "+blue.get(1)+" "+green.get(0)+" "+green.get(1)+" "+green.get(2));
							}


						} catch (URLDescriptorException e) {
							System.out.println("bad URL in new thread");
							e.printStackTrace();
						} catch(Throwable e) { 
							System.out.println("message query failed"); 
							e.printStackTrace();
						}

					}
				}).start();




		// Scheduled right after the thread starts, not after it finishes, so a new cycle begins
		// every 3000 ms regardless of whether the previous one has finished with the shared
		// vectors.
		defer(new Runnable() { public void run() { runtimeLoop(); }}, 
				3000/*MS*/);    


	}

	public static void main(String[] args) {
		AgentUI ui = new StandardOutAgentUI();
		// Camera agent and controller run in one process on ports 6904 and 6905; the controller's
		// queries target 6904.
		CASAProcess.startAgent(ui, ConcreteCameraAgent.class, "camera", 6904);
		CASAProcess.startAgent(ui, Controller.class, "controller", 6905);
	}

}
