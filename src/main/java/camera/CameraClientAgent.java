/*
 * Polls a camera agent for the robot's and ball's positions and steers a robot agent toward the
 * ball. Each cycle of runTimeLoop runs on a new thread. Two synchronous get-color-position
 * requests fill the static robot and ball arrays through getColorData. A drive or rotate-deg Lisp
 * command is then told to the agent at :8887, and the next cycle is deferred 3000 ms.
 * Registration, calibration and display requests are sent without waiting. receiveGetColorPosition
 * fills the same arrays when a position reply arrives as a separate message.
 */
package camera;

import casa.Agent;
import casa.CASAProcess;
import casa.LispAccessible;
import casa.MLMessage;
import casa.PerformDescriptor;
import casa.StatusObject;
import casa.URLDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;

public class CameraClientAgent extends Agent {

	static int[] blue = {-1,-1,-1};
	static int[] green = {-1,-1,-1};
	static int[] red = {-1,-1,-1};
	static int[] orange = {-1,-1,-1};
	static int[] pink = {-1,-1,-1};
	static int[] purple = {-1,-1,-1};
	static int[] yellow = {-1,-1,-1};
	/**
	 * Static, so every instance shares these; -1 marks an unknown value. robot holds x, y and
	 * heading in degrees, and ball holds x and y with a third slot kept at -1.
	 */
	static int[] robot = {-1,-1,-1};
	static int[] ball = {-1,-1,-1};

	//////////////////////////////////////
	// MEMBERS ///////////////////////////
	//////////////////////////////////////

	public  URLDescriptor cameraAgent = URLDescriptor.make(":8888");

	//////////////////////////////////////
	// CONSTRUCTORS  /////////////////////
	//////////////////////////////////////

	public CameraClientAgent(ParamsMap params, AgentUI ui) throws Exception {
		super(params, ui);
		// Get the camera agent that we're going to use
		Object obj = params.getJavaObject("CAMERA");
		// CAMERA must be a URLDescriptor or a String that URLDescriptor.make accepts; any other
		// value, including null, throws.
		if      (obj instanceof URLDescriptor) cameraAgent = (URLDescriptor) obj;
		else if (obj instanceof String)        cameraAgent = URLDescriptor.make((String) obj);
		else    throw new IllegalArgumentException("CameraClientAgent(ParamsMap "+params+", AgentUI "+
				ui+") got can only accept param CAMERA as a URLDescriptor (as "+
				"an Object or String), but got CAMERA="+obj+
				" (type "+(obj==null? "null" : obj.getClass())+")");
	}

	@Override
	public void initializeAfterRegistered(boolean isRegistered) {
		super.initializeAfterRegistered(true);
		// Starts the first polling cycle; each cycle schedules the next, and no other code starts
		// a cycle directly.
		runTimeLoop();

	}

	//////////////////////////////////////
	// CASA DIRECTIVES  //////////////////
	//////////////////////////////////////

	static {
		createCasaLispOperators(CameraClientAgent.class);
	}


	public PerformDescriptor receiveGetColorPosition(MLMessage msg){

		String[] content = null;
		try {
			// Parses "shape,x,y,third": a triangle sets robot's x, y and heading, a circle sets
			// ball's x and y, and any other shape changes nothing. Fewer than four fields throws,
			// and the caller gets a status -1 descriptor.
			content = (msg.getParameter("content").split(","));

			if (content[0].equals("triangle")){
				robot[0] = Integer.parseInt(content[1]);
				robot[1] = Integer.parseInt(content[2]);
				robot[2] = Integer.parseInt(content[3]);
			} else if (content[0].equals("circle")){
				ball[0] = Integer.parseInt(content[1]);
				ball[1] = Integer.parseInt(content[2]);
			}

			PerformDescriptor ret = new PerformDescriptor();
			ret.put("content", content[0] + "," + content[1] + "," + content[2] + "," + content[3]);
			return ret;

		} catch (Throwable e) {
			println("error", "CameraClientAgent.receiveGetColorPosition", e);
			return new PerformDescriptor(-1, "CameraClientAgent.performGetColorPosition: "+
					e.toString());
		}
	}

	public PerformDescriptor receiveRegisterColor(MLMessage msg){ return null; }


	public PerformDescriptor receiveColorCalibration(MLMessage msg){
		// Prints the content of a color-calibration reply to standard output.
		System.out.println(msg.getParameter("content").toString());
		return null;
	}

	public PerformDescriptor receiveSetImageToDisplay(MLMessage msg){ return null; }


	@LispAccessible(name = "CAMERA-CLIENT-AGENT.REGISTER-COLOR", 
			help = "Register a new color with the camera agent", 
			arguments = { @LispAccessible.Argument(name = "colorName", help = "The name of the color"),
            @LispAccessible.Argument(name = "red", help = "The red component, 0<=red<=255"),
            @LispAccessible.Argument(name = "green", help = "The green component, 0<=green<=255"),
            @LispAccessible.Argument(name = "blue", help = "The blue component, 0<=blue<=255") } )
	public void registerColor(String name, int red, int green, int blue) {
		// The content matches the "name,R,G,B" format that performRegisterColor parses; no reply
		// is waited for.
		sendMessage("request", "register-color", cameraAgent,
				"content", name+","+red+","+green+","+blue); 
	}

	@LispAccessible(name = "CAMERA-CLIENT-AGENT.GET-COLOR-DATA")
	public int[] getColorData(String shape, String name) {
		try {
			// Blocks for up to 7000 ms for the camera's reply; a negative status or a missing
			// message returns null.
			StatusObject<MLMessage> stat = 
					sendRequestAndWait(MLMessage.getNewMLMessage("performative", "request", "act", "get-color-position",
							"receiver", cameraAgent.toString(), "content", shape+","+name), 7000L);

			MLMessage msg = stat.getObject();
			if (stat.getStatusValue() < 0 || msg == null) {
				println("error", "CameraClientAgent.getColorData("+shape+","+name+
						"): got bad return staus:\n"+stat);
				return null;
			}
			String[] content = msg.getParameter("content").split(",");
			// The returned array is the shared static robot or ball array, so a later call or
			// reply overwrites what an earlier caller holds. A circle's third slot is set to -1
			// since ball keeps no heading.
			if (content[0].equals("triangle")){
				robot[0] = Integer.parseInt(content[1]);
				robot[1] = Integer.parseInt(content[2]);
				robot[2] = Integer.parseInt(content[3]);
				return robot;
	
			} else if (content[0].equals("circle")){
				ball[0] = Integer.parseInt(content[1]);
				ball[1] = Integer.parseInt(content[2]);
				ball[2] = -1;
				return ball;
			}
			else {
				println("error", "CameraClientAgent.getColorData("+shape+","+
						name+"): got bad return message content:\n"+msg.toString(true));
				return null;
			}
		} catch (Throwable e) {
			// Any exception is logged and the method falls through to return null.
			println("error", "CameraClientAgent.getColorData("+shape+","+name+")", e);
		}

		return null;
	}

	@LispAccessible(name = "CAMERA-CLIENT-AGENT.CALIBRATE-COLOR")
	public void calibrateColor(String name){ sendMessage("request", "color-calibration", cameraAgent, "content", name); }

	@LispAccessible(name = "CAMERA-CLIENT-AGENT.SET-DISPLAY")
	public void setImageToDisplay(String name){
		sendMessage("request", "set-image-to-display", cameraAgent, "content", name);    
	}

	//////////////////////////////////////
	// MAIN  /////////////////////////////
	//////////////////////////////////////

	public static void main(String[] args) {

		try {
			AgentUI ui = new StandardOutAgentUI();
			// Both agents run in this one process; after start-up the client's cameraAgent is
			// pointed at the camera's actual URL instead of the ":8888" given as CAMERA.
			ConcreteCameraAgent cameraAgent = 
					(ConcreteCameraAgent) CASAProcess.startAgent(ui, ConcreteCameraAgent.class, "camera", 8888,
							"TRACE", "10",
							"TRACETAGS", "info,warning9,msg,camera9,-boundSymbols,-policies,-commitments,-eventqueue");
			CameraClientAgent cameraClientAgent = 
					(CameraClientAgent) CASAProcess.startAgent(ui, CameraClientAgent.class, "cameraClient", 8889,
							"TRACE", "10",
							"TRACETAGS", "info,warning9,msg,-boundSymbols,-policies,-commitments,-eventqueue",
							"PROCESS", "CURRENT",
							"CAMERA", ":8888");
			cameraClientAgent.cameraAgent = cameraAgent.getURL();

		} catch (Throwable e){
			e.printStackTrace();
		}
	}

	public void runTimeLoop(){
		// Each cycle gets its own thread, and the next cycle is deferred from inside that thread
		// at its end, so a new cycle is scheduled only after the current one finishes both lookups
		// and its command.
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							int[] tri = getColorData("triangle", "pink");
							int[] bal = getColorData("circle", "red");

							// A lookup that returned null is not printed, and counts as not
							// seen below.
							if (bal != null && tri != null)
								System.out.println("bal: "+bal[0]+" "+bal[1]+" tri: "+tri[0]+" "+tri[1]+" "+tri[2]);
							// Prints the shared arrays even when a lookup failed, so -1 entries
							// show which value is missing.
							System.out.println("ball: "+ball[0]+" "+ball[1]+" robot: "+robot[0]+" "+robot[1]+" "+robot[2]); 

							// If a lookup failed or either position is unknown, the robot agent
							// gets a drive command with 0 as its first argument.
							if (tri == null || bal == null || robot[0] == -1 || robot[1] == -1 || robot[2] == -1 ||
									ball[0] == -1 || ball[1] == -1){
								abclEval("(agent.tell \":8887\" \"(iRobot.drive 0 32768)\")", null);
							} else {

								int currentDegrees = robot[2];

								// The bearing from the robot to the ball, compared below with the
								// robot's heading held in robot[2].
								int degrees = getAngle(ball[0], ball[1], robot[0], robot[1]);

								// The robot drives forward when the target bearing is within 30
								// degrees of its heading either way, across 0: a heading of 350
								// accepts 320..359 and 0..20.
								if (Math.abs((currentDegrees - degrees + 540) % 360 - 180) <= 30)
									abclEval("(agent.tell \":8887\" \"(iRobot.drive 100 32768)\")", null); 
								else{
									// The signed difference is wrapped into -180..180 so the turn
									// takes the short way: heading 10 and bearing 300 give -290,
									// sent as 70.
									int turn = currentDegrees - degrees;
									if (turn > 180)
										turn -= 360;
									else if (turn < -180)
										turn += 360;

									abclEval("(agent.tell \":8887\"  \"(iRobot.rotate-deg "+(turn)+")\")", null);
								}

								// set all variables back to -1
								robot[0] = robot[1] = robot[2] = -1;
								// Both arrays are reset after a command based on valid data, so
								// the next cycle must get fresh readings to pass the -1 checks.
								ball[0] = ball[1] = ball[2] = -1;
							}

						} catch(Throwable e) { 
							System.out.println("message query failed"); 
							e.printStackTrace();
						}

						// Reached whether the cycle succeeded or threw, so polling continues after
						// a failed query.
						defer(new Runnable() { 
							public void run() { 
								runTimeLoop(); 
							}
						}, 3000/*MS*/);


					}
				}).start();

	}


	/**
	 * Returns the bearing from robot to goal in whole degrees, measured from +x toward +y. atan's
	 * result is truncated toward zero, then shifted by quadrant. From (0,0), goal (10,-10) gives
	 * -45 + 360 = 315, (-10,10) gives -45 + 180 = 135, and (-10,-10) gives 45 + 180 = 225. Equal
	 * points take the deltaX == 0 branch and give 270.
	 */
	public static int getAngle(int xGoal, int yGoal, int xRobot, int yRobot){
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

}
