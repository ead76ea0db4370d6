/*
 * Watches a webcam through JavaCV/OpenCV, marks pixels whose colour is close to a calibrated
 * reference colour, and reports where a triangle (position plus heading) or a circle (position) of
 * that colour sits in the frame. The constructor opens camera 1, or camera 0 if that fails, and
 * sizes a one-channel mask to the first frame. initializeAfterRegistered then builds the display
 * frame, and pendingFinishRun releases the camera. Each updateColorData call grabs a frame into
 * inputImage, fills the bnwImage mask over passes that loosen the colour threshold, and hands the
 * mask to getTriangle or getCircle, which store results in colorData with -1 meaning not found.
 * performColorCalibration sets a colour's reference by averaging a square at the frame centre.
 */
package camera;

import casa.CASAProcess;
import casa.PerformDescriptor;
import casa.abcl.ParamsMap;
import casa.ui.AbstractInternalFrame;
import casa.ui.AgentUI;
import casa.ui.StandardOutAgentUI;
import casa.util.CASAUtil;

import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacv.CanvasFrame;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_objdetect;

import static com.googlecode.javacv.cpp.opencv_core.*;
import static com.googlecode.javacv.cpp.opencv_imgproc.*;

import java.awt.Toolkit;
import java.nio.ByteBuffer;

import javax.swing.JFrame;

public class ConcreteCameraAgent extends AbstractCameraAgent {
	/**
	 * Pixel counts per shape for the search loop in updateColorData: a pass that marks more than
	 * upperPixelThreashhold pixels ends the loop after that pass, and a pass whose count reaches
	 * upperPixelLimit also ends it.
	 */
	private static enum Shapes {
		triangle(200,15000), circle(150,10000);
		int upperPixelThreashhold;
		int upperPixelLimit;
		Shapes(int upperPixThreshhold, int upperPixLimit){
			upperPixelThreashhold = upperPixThreshhold;
			upperPixelLimit = upperPixLimit;
		}
	}

    private FrameGrabber grabber = null;
    private CanvasFrame frame = null;
	/**
	 * Frame size in pixels and the colour image's row stride in bytes, all taken from the first
	 * grabbed frame; pixel (x,y) starts at byte 3*x + y*widthstep.
	 */
	private int width, height, widthstep;
	/**
	 * The calibration square spans centre ± calibrationRadius in both directions with inclusive
	 * bounds, so a radius of 10 gives 21 by 21 = 441 sampled pixels.
	 */
	private int centerX, centerY, calibrationRadius = 10;
	/**
	 * getCircle reads bnwBuff directly, so it relies on updateColorData having filled the mask
	 * first.
	 */
	private ByteBuffer imageBuff,bnwBuff;
	private IplImage inputImage;
	private IplImage bnwImage;
    private String displayColor = "all";
    private boolean isRunning = false;
    /**
     * Starts red and becomes the last calibrated average, so the calibration rectangle shows what
     * was learned.
     */
    private CvScalar lastCalibration = CV_RGB(255,0,0);
    /**
     * A pass marking fewer pixels than this ends the colour search.
     */
    private final int lowerPixelThreashhold = 5;
    /**
     * Starting at .999 and stepping down by .006 allows at most nine passes, from .999 down to
     * .951; the next value, .945, is below this floor.
     */
    private final double colorThreshholdLower = .95;

    /**
     * Largest allowed difference in RGB vector length between a pixel and the reference colour in
     * colorMatch.
     */
    final static int intensityMatch = 120;

	static {
		// Runs once when the class loads; Loader.load brings in the native OpenCV libraries before
		// any camera or image call.
		createCasaLispOperators(ConcreteCameraAgent.class);
		Loader.load(opencv_objdetect.class);
	}
	
    /**
     * Tries camera index 1, then index 0; if both fail, the exception from index 1 is the one
     * thrown. isRunning becomes true only at the end of a successful initCamera.
     */
    public ConcreteCameraAgent(ParamsMap params, AgentUI ui) throws Exception{
    	super(params,ui);
    	
    	try {
			initCamera(1);
		} catch (Exception e) {
			try { 
				initCamera(0); 
			} catch(Exception ee) {
				throw e; 
			}
		}
    	
    	if ( ! isRunning)
			throw new Exception("Failed to initialize camera");

    }

    /**
     * Grabs one frame so the mask can be created at the same size (8-bit, one channel) and the
     * size, stride and centre fields can be set; isRunning is set last, so a throw at any earlier
     * step leaves it false.
     */
    private void initCamera( int cameraNumber ) throws FrameGrabber.Exception {
    	long timer = System.currentTimeMillis();
    	
		grabber = FrameGrabber.createDefault(cameraNumber);
		grabber.start();
		inputImage = grabber.grab();
		CvSize size = cvGetSize(inputImage);
		bnwImage = cvCreateImage(size,8,1);

		width = grabber.getImageWidth();
		height = grabber.getImageHeight();
		widthstep = inputImage.widthStep();
		centerX = width/2;
		centerY = height/2;
		isRunning = true;

		System.out.println("Camera Successfully Initialized After: "+(System.currentTimeMillis()-timer)+"ms");
	}

    @Override
    public void initializeAfterRegistered(boolean isRegistered) {
    	super.initializeAfterRegistered(isRegistered);

    	// Falls back to camera 0 when no grabber exists yet, ignoring a failure; frameInitRoutine
    	// reads the grabber's gamma, so it runs after this attempt.
    	if (grabber == null)
			try {
				initCamera(0);
			} catch (FrameGrabber.Exception e) { }
		
		frameInitRoutine();
    }
    
    public void frameInitRoutine() {
    	System.out.println("TRYING TO MAKE A FRAME TO DISPLAY IN!");
		// The gamma passed is the canvas default divided by the camera's gamma. The frame itself
		// stays hidden; its content pane is shown as a tab of an internal-frame UI sized to the
		// camera image.
		frame = new CanvasFrame("Webcam Test", CanvasFrame.getDefaultGamma()/grabber.getGamma());
		frame.setVisible(false);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.showImage(inputImage);
		
		if (primaryUI != null && primaryUI instanceof AbstractInternalFrame) {
			AbstractInternalFrame ui = (AbstractInternalFrame) primaryUI;
			ui.addTab("Frame", frame.getContentPane(), true);
			ui.setSize(width,height);
		}
    }
    
    /**
     * Stops and then releases the grabber, and frees the mask's native image; a failing stop is
     * logged, and the later releases swallow any error.
     */
    public void releaseCamera() {
    	try {
			grabber.stop();
		} catch ( com.googlecode.javacv.FrameGrabber.Exception e1) {
			System.out.println("Frame grabber stop and deallocate failed");
			e1.printStackTrace();
		}
		
		try {
			grabber.release();
		} catch (Throwable e) { }
		
		// deallocation for all other native data used by openCV
		try { bnwImage.release(); } catch (Throwable t) {}
    }

    @Override
    public void pendingFinishRun() {
    	// updateColorData checks isRunning before grabbing, so it stops grabbing once the flag
    	// below is false.
    	releaseCamera();
    	isRunning = false;

        super.pendingFinishRun();
    }
    
    /**
     * Stores the shape's position for the colour in colorData, or -1,-1,-1 when it can't be found.
     * Only "triangle" and "circle" (any case) are handled; other shapes are logged and leave
     * colorData untouched.
     */
    @Override
    protected void updateColorData(String shape, String color) {
    	Shapes lookingForShape;
    	if (shape.equalsIgnoreCase("triangle")) {
    		lookingForShape = Shapes.triangle;
    	} else if (shape.equalsIgnoreCase("circle")) {
    		lookingForShape = Shapes.circle;
    	} else {
    		println("error","ConcreteCameraAgent.updateColorData(): don't know shape "+shape);
    		return;
    	}

    	// Cosine-similarity threshold for colorMatch; it starts almost exact and is lowered after
    	// each pass of the loop below.
    	double colorMatch = .999;
    	int colorInt = colorMap.get(color);
        int red = red(colorInt);
        int green = green(colorInt);
        int blue = blue(colorInt);
        int learnedRed = 0, learnedBlue = 0, learnedGreen = 0;
        
        try {
			if (! isRunning) {
				println("camera5","Cannot perform a frame grab in function updateColorData(String color) : Camera is not running, Agent may be closing");
				// -1 for x, y and angle is the not-found value used throughout.
				colorData.get(color).update(-1,-1,-1);
				return;
			}
			inputImage = grabber.grab();
		} catch ( FrameGrabber.Exception e ) {
			println("camera9","Failed on frame grab in function updateColorData(String color)",e);
			colorData.get(color).update(-1,-1,-1);
			return;
		}
		imageBuff = inputImage.getByteBuffer();

		bnwBuff = bnwImage.getByteBuffer();
		// clear resets the position to 0, so putting a zero-filled buffer of the same capacity
		// blanks the whole mask. This runs once per call, so marks from earlier passes stay, and
		// each pass's dilate and erode work on them again.
		bnwBuff.clear();
		bnwBuff.put(ByteBuffer.allocate(bnwBuff.capacity()));
		
		// One-second budget shared by every pass and by the row loop inside each pass.
		final long timer = System.currentTimeMillis();
		final long timeLimit = timer + 1000;
		int numpix=0;
		ColorData colorDatum = null;
		// oneMoreTime is 0 whenever the body runs, so shape detection is tried on every pass that
		// gets that far. It drops to -1 only after a pass with more than upperPixelThreashhold
		// hits, which ends the loop. For a triangle, a pass at .999 with 250 hits calls
		// getTriangle; if that fails, 250 > 200 stops the search.
		for(int oneMoreTime=0;oneMoreTime>=0 && colorDatum == null && numpix < lookingForShape.upperPixelLimit && colorMatch >= colorThreshholdLower && System.currentTimeMillis()<timeLimit;colorMatch-=.006){ //colorMatch < 1 (ie .996) gets rid of noise, numpix>lower threshhold prevents it from getting too small, numpix<upper threshold prevents it from considering too many pixels, 
			numpix=0;
			for(int j=0;j<height && System.currentTimeMillis()<timeLimit; j++){
 				// i is the offset of each pixel's third byte within a row, so i=2 is pixel 0 and
 				// i=5 is pixel 1, and x = i/3 recovers the column.
 				for(int i=2;i<width*3; i+=3){
					int x = i / 3;
					int y = j;
					// Byte i is taken as red, i-1 as green and i-2 as blue. Java bytes are signed,
					// so a stored 200 reads as -56, and the +256 below restores 200.
					int[] pixelVal = new int[]{imageBuff.get(i+j*widthstep),imageBuff.get(i-1+j*widthstep),imageBuff.get(i-2+j*widthstep)};
					if(pixelVal[0]<0)
						pixelVal[0] = pixelVal[0] + 256;
					if(pixelVal[1]<0)
						pixelVal[1] = pixelVal[1] + 256;
					if(pixelVal[2]<0)
						pixelVal[2] = pixelVal[2] + 256;
					// The mask has its own row stride, so its index is x + y*bnwWidthStep rather
					// than the colour image's byte offset.
					int bnwWidthStep = bnwImage.widthStep();
					if(colorMatch(pixelVal,colorMatch,red,green,blue)){
						try{ bnwBuff.put(x+y*bnwWidthStep,(byte)255); } catch (Throwable t) {} // if out of bounds, don't worry about it
						numpix++;
						learnedRed+=pixelVal[0];
						learnedGreen+=pixelVal[1];
						learnedBlue+=pixelVal[2];
					}
				}
			}
			// Noise reduction seems to work very well 
			int n = 2;
	 		// Two dilations and then one erosion (n/2) grow the marked areas and merge nearby hits
	 		// before shape detection uses the mask.
	 		cvDilate(bnwImage, bnwImage, null, n);
			cvErode (bnwImage, bnwImage, null, n/2);

			// Applies to every pass, including the first and strictest one, so a first pass with
			// under five hits ends the search without trying a looser threshold.
			if(numpix < lowerPixelThreashhold)
				break;
			
			if (oneMoreTime <= 0) {
				final long timer2 = System.currentTimeMillis();
				if (lookingForShape == Shapes.triangle) {
					colorDatum = getTriangle(color, inputImage);
				} else if (lookingForShape == Shapes.circle) {
					colorDatum = getCircle(color,inputImage);
				}
				if (colorDatum != null) {
					println("camera5","getting a "+shape+" took "+(System.currentTimeMillis()-timer2)+"ms");
					break;
				}
			}
			if(numpix > lookingForShape.upperPixelThreashhold)
				oneMoreTime--;
		}
		println("camera5","color detection loop took for a " + shape +": "+(System.currentTimeMillis()-timer)+"ms, hits: " + numpix+" (" + colorDatum + ")");		
		// The reason is rebuilt from the loop conditions. Exits through the fewer-than-five break
		// or the oneMoreTime drop report "Unknown" unless another condition also holds. After a
		// normal exit, colorMatch is one step below the last pass's value.
		if (colorDatum == null) {
			String reason;
			if (! (numpix < lookingForShape.upperPixelLimit)) {
				reason = "numpix{"+numpix+"} >= lookingForShape.upperPixelLimit{"+lookingForShape.upperPixelLimit+"}";
			} else if (! (colorMatch >= colorThreshholdLower)) {
				reason = "colorMatch{"+colorMatch+"}<colorThreshholdLower{"+colorThreshholdLower+"}";
			} else if (System.currentTimeMillis() >= timeLimit) {
				reason = "System.currentTimeMillis()>timeLimit";
			} else {
				reason = "Unknown";
			}
			println("camera9", "Can't find "+shape+" due to reason: "+reason);
			colorData.get(color).update(-1,-1,-1);
		} else if (lookingForShape == Shapes.circle) {
			// A circle inside the middle third of the width and within 50 pixels of the top or
			// bottom triggers three beeps; these are the bands drawGoalAreas outlines. At width
			// 640 the accepted x range is 213 < x < 426.
			int xMin = width/3;
			int xMax = xMin*2;
			if (colorDatum.x > xMin && colorDatum.x < xMax) {
				int yMin = 50;
				int yMax = height-yMin;
				if (colorDatum.y < yMin || colorDatum.y > yMax) {
					// The beeps run on their own thread, so the two 300 ms pauses don't hold up
					// detection.
					new Thread() {
						@Override
						public void run() {
							Toolkit.getDefaultToolkit().beep();
					        CASAUtil.sleepIgnoringInterrupts(300,null);
							Toolkit.getDefaultToolkit().beep();
							CASAUtil.sleepIgnoringInterrupts(300,null);
							Toolkit.getDefaultToolkit().beep();
						}
					}.start();
				}
			}
		}
		// Overlays are drawn after detection; any marks they leave in the mask are wiped when the
		// next call blanks it.
		refreshDisplayedImage(color);
		final long runtime = System.currentTimeMillis()-timer;
		println("camera6","color detection took for a " +shape+": "+runtime+"ms, hits: " + numpix+" (" + colorDatum + ")");
		if (runtime > 1000)
			println("camera5","Camera searchtime took "+runtime+"ms in function updateColorData(String color)");
		
    }

    /**
     * Any value other than "all" makes the display show the mask instead of the camera image.
     */
    @Override
    public void performSetImageToDisplay( String color ) {
    	displayColor = color;
    }

    /**
     * Does nothing until frameInitRoutine has created the frame. The rectangles are drawn into the
     * image itself, not into a copy.
     */
    protected void refreshDisplayedImage(String color) {
    	if (frame == null) return;
    	if(displayColor.equals("all")) {
    		drawGoalAreas(inputImage);
    		drawCalibrationArea(inputImage);
    		frame.showImage(inputImage);
    	} else {
    		drawGoalAreas(bnwImage);
    		drawCalibrationArea(bnwImage);
    		frame.showImage(bnwImage);
    	}
	}
	
	/**
	 * Yellow outline over the top 50 rows and blue over the bottom 50, both spanning the middle
	 * third of the width.
	 */
	protected void drawGoalAreas(IplImage img) {
		int xMin = width/3;
		int xMax = xMin*2;
    	cvDrawRect(img,new CvPoint(xMin,0),new CvPoint(xMax,50),CV_RGB(255,255,0),4,4,0);
    	cvDrawRect(img,new CvPoint(xMin,height-50),new CvPoint(xMax,height),CV_RGB(0,0,255),4,4,0);
	}
	
	/**
	 * Outlines the square that performColorCalibration samples, in the last calibrated colour.
	 */
	protected void drawCalibrationArea(IplImage img) {
    	int lowerX = centerX-calibrationRadius, upperX = centerX+calibrationRadius, lowerY = centerY-calibrationRadius, upperY = centerY+calibrationRadius;
    	cvDrawRect(img,new CvPoint(lowerX,lowerY),new CvPoint(upperX,upperY),lastCalibration,4,4,0);
	}

	/**
	 * Averages the calibration square of a fresh frame into the named colour's reference and
	 * returns it as "r,g,b". A grab failure returns status -1 with content "0,0,0" and leaves the
	 * reference unchanged.
	 */
	@Override
	public synchronized PerformDescriptor performColorCalibration( String color ) {
		IplImage grabbedImage = null;
		try {
			grabbedImage = grabber.grab();
		} catch (FrameGrabber.Exception e) {
			println("camera9","Error getting the image from the webcam",e);
			PerformDescriptor ret = new PerformDescriptor(-1);
			ret.put("content","0,0,0");
			return ret;
		}
		ByteBuffer imageBuff = grabbedImage.getByteBuffer();
		long red=0, green=0, blue=0;
		int redt, greent, bluet;
		int count = 0;
		// The x bounds are byte offsets (column times 3) stepped by 3, so x covers 21 columns.
		// Within a pixel, byte +2 is red, +1 green and +0 blue, the same order updateColorData
		// uses.
		int lowerX = (centerX - calibrationRadius)*3 ;
		int upperX = (centerX + calibrationRadius)*3;
		int lowerY = centerY - calibrationRadius;
		int upperY = centerY + calibrationRadius;
		for(int x = lowerX; x <= upperX; x+=3){
			for(int y = lowerY; y <= upperY; y++){
				int index = x + (y*widthstep);
				redt = imageBuff.get(index+2);
				greent = imageBuff.get(index+1);
				bluet = imageBuff.get(index);
				
				if(redt < 0)
					red = red + redt + 256;
				else
					red = red + redt;
				
				if(greent < 0)
					green = green + greent + 256;
				else
					green = green + greent;

				if(bluet < 0)
					blue = blue + bluet + 256;
				else
					blue = blue + bluet;
				
				count++;
			}
		}
		// Integer division floors the mean: with 441 samples, a red sum of 88,410 gives 200 (exact
		// value 200.48).
		red = red/count;
		green = green/count;
		blue = blue/count;
		
		// The stored values feed the next colour search, and lastCalibration recolours the
		// calibration rectangle on the redraw below.
		colorMap.put(color, (int)red, (int)green, (int)blue);
		lastCalibration = CV_RGB(red,green,blue);
		System.out.println("Calibrated colour " + color + " by calibration area average:" +red+" "+green+" "+blue);
		println("camera","Calibrated colour "+color+" by calibration area average:" +red+" "+green+" "+blue);
		PerformDescriptor ret = new PerformDescriptor();
		ret.put("content",red+","+green+","+blue);
		refreshDisplayedImage(color);
		return ret;
	}
    
	/**
	 * True when both coordinates of the first point lie strictly within 10% of the second's; for
	 * x2=100, only 90 < x1 < 110 is accepted. A zero or negative coordinate in the second point
	 * admits no value, so such points never match.
	 */
	private boolean matches( float x1, float y1, float x2, float y2 ){
		if(x1<1.1*x2&&x1>.9*x2&&y1<1.1*y2&&y1>.9*y2)
			return true;
		return false;
	}
    
	/**
	 * Compares squared lengths with inclusive ±10% bounds, which is about ±5% on the lengths
	 * themselves (sqrt 1.1 ≈ 1.049, sqrt 0.9 ≈ 0.949).
	 */
	private boolean sameLength(double l1, double l2) {
		if(l2<=1.1*l1&&l2>=.9*l1)
			return true;
		return false;
	}
	
	/**
	 * Takes squared lengths. Returns 1 when the base is more than 0.6 of the side (.36 = 0.6²), -1
	 * when it is under 0.4 of it (.16 = 0.4²), and 0 in between. Side 100 and base 50 give 2500
	 * against 3600 and 1600, so 0.
	 */
	private int smallerLength(double l1, double l3) {
		if(l3>.36*l1)
			return 1;
		if(l3<.16*l1)
			return -1;
		return 0;
	}
    	
	/**
	 * Rejects near-black and near-white pixels, then pixels whose RGB length differs from the
	 * reference's by more than intensityMatch. Accepts when the cosine between the two vectors
	 * exceeds colorMatch. Pixel (200,40,40) against reference (180,30,30): dot product 38400,
	 * lengths 207.8 and 184.9, cosine 0.99903, a match even at .999.
	 */
	public boolean colorMatch( int[] pixelColor, double colorMatch, int R, int G, int B ) {
		if((pixelColor[0]<50 && pixelColor[1]<50 && pixelColor[2]<50)
				|| (pixelColor[0]>170 && pixelColor[1]>170 && pixelColor[2]>170)) // black or white
			return false;

		double dotProd = pixelColor[0]*R+pixelColor[1]*G+pixelColor[2]*B;
		if(dotProd==0)
			return false;

		double lenV1=Math.sqrt(Math.pow(pixelColor[0],2)+Math.pow(pixelColor[1],2)+Math.pow(pixelColor[2],2));
		double lenV2=Math.sqrt(Math.pow(R,2)+Math.pow(G,2)+Math.pow(B,2));
		double len1Xlen2 = lenV1 * lenV2;
		// If the one vector has a length more than 120 away from the other
		if(len1Xlen2==0||lenV1>lenV2+intensityMatch||lenV1<lenV2-intensityMatch)
			return false;

		double cosangle = dotProd / len1Xlen2; // from definition of dot product
		if(cosangle>colorMatch)
			return true;
		return false;
	}

	/**
	 * Rows 0 to 2 hold vertices, with vertex 0 the shared corner, and row 3 column 0 is a squared
	 * side length. The base between vertices 1 and 2 must be 0.4 to 0.6 of the side, the side at
	 * most 200 pixels (40000 squared), and no shorter than the old triangle's side. Any exception
	 * counts as not better.
	 */
	private boolean isBetterTriangle(int[][] newTri, int[][] oldTri) {
		try{
			double tempLen = Math.pow(newTri[1][0]-newTri[2][0], 2)+Math.pow(newTri[1][1]-newTri[2][1],2);
			final int smaller = smallerLength(newTri[3][0],tempLen);
			if(smaller!=0){
				println("camera9","isBetterTriangle() failed because the base length{"+Math.sqrt(tempLen)+"} is too "+(smaller<0?"small":"big")+" relative to the height{"+Math.sqrt(newTri[3][0])+"}");
				return false;
			}
			
			if (newTri[3][0] > 40000) {
				println("camera9","isBetterTriangle() failed because triangle is too big");
				return false;
			}
			if(oldTri != null && newTri[3][0]<oldTri[3][0]) {
				println("camera9","isBetterTriangle() failed because the old triangle is bigger");
				return false;
			}
		} catch(Exception e) {
			println("error","isBetterTriangle() failed because an exception occured",e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the squared distance, not the distance; callers compare squared values with one
	 * another.
	 */
	private double getLength(CvPoint p1, CvPoint p2) {
		int p1x,p2x,p1y,p2y;
		p1x = p1.x();
		p2x = p2.x();
		p1y = p1.y();
		p2y = p2.y();
		return Math.pow(p1x-p2x,2)+Math.pow(p1y-p2y,2);
	}
	
	/**
	 * Joins two segments that share an endpoint, testing p1–p3, p1–p4, p2–p3 and p2–p4 in that
	 * order; the first hit wins. The shared point becomes vertex 0 and the two far ends form the
	 * base. Row 3 holds both squared side lengths and row 4 the squared base. For p1=(100,100) and
	 * p3=(105,95), p1 becomes vertex 0 and the base runs from p2 to p4.
	 */
	private int[][] makeTriangle(CvPoint p1, CvPoint p2, CvPoint p3, CvPoint p4, double lengthP12, double lengthP34 ) {
		int p1x,p2x,p3x,p4x,p1y,p2y,p3y,p4y;
		p1x = p1.x();
		p2x = p2.x();
		p3x = p3.x();
		p4x = p4.x();
		p1y = p1.y();
		p2y = p2.y();
		p3y = p3.y();
		p4y = p4.y();
		if (matches(p1x,p1y,p3x,p3y)) {
			double baseLength = Math.pow(p2x-p4x,2)+Math.pow(p2y-p4y,2);
			return new int[][]{{p1x,p1y},{p2x,p2y},{p4x,p4y},{(int)lengthP12,(int)lengthP34},{(int)baseLength,0}};
		} 
		if (matches(p1x,p1y,p4x,p4y)) {
			double baseLength = Math.pow(p2x-p3x,2)+Math.pow(p2y-p3y,2);
			return new int[][]{{p1x,p1y},{p2x,p2y},{p3x,p3y},{(int)lengthP12,(int)lengthP34},{(int)baseLength,0}};
		}
		if (matches(p2x,p2y,p3x,p3y)) {
			double baseLength = Math.pow(p1x-p4x,2)+Math.pow(p1y-p4y,2);
			return new int[][]{{p2x,p2y},{p1x,p1y},{p4x,p4y},{(int)lengthP12,(int)lengthP34},{(int)baseLength,0}};
		} 
		if (matches(p2x,p2y,p4x,p4y)) {
			double baseLength = Math.pow(p1x-p3x,2)+Math.pow(p1y-p3y,2);
			return new int[][]{{p2x,p2y},{p1x,p1y},{p3x,p3y},{(int)lengthP12,(int)lengthP34},{(int)baseLength,0}};
		}
		return null;
	}
	
	// assumes it will be passed a newTriangle that is shaped right and just size-checks it
	private boolean isBiggerTriangle( int[][] newTriangle, int[][] oldTriangle) {
		// The squared base must be below the first squared side and above a fifth of it, so the
		// base is about 0.45 to 1 times the side. With an old triangle, both new sides must also
		// be at least the old ones, and the message prints on any rejection.
		final int newTriSide1 = newTriangle[3][0];
		final int newTriSide2 = newTriangle[3][1];
		final int newTriSide3 = newTriangle[4][0];
		if (oldTriangle == null) {
			if(newTriSide3 < newTriSide1 && newTriSide3>newTriSide1/5)
				return true;
			else
				return false;
		}
		final int oldTriSide1 = oldTriangle[3][0];
		final int oldTriSide2 = oldTriangle[3][1];

		if (newTriSide1 >= oldTriSide1 && newTriSide2 >= oldTriSide2 && newTriSide3 < newTriSide1 && newTriSide3>newTriSide1/5)
			return true;
		else {
			System.out.println("new sides are too small");
			return false;
		}
	}
	
	/**
	 * Reads both segments from native line data and copies the coordinates out before freeing the
	 * points. It requires near-equal lengths and keeps the passed triangle unless isBetterTriangle
	 * accepts the new one.
	 */
	private int[][] getMatch(Pointer line1, Pointer line2, int[][] triangle) {
		CvPoint p1 = new CvPoint(line1).position(0);
		CvPoint p2 = new CvPoint(line1).position(1);
		
		CvPoint p3 = new CvPoint(line2).position(0);
		CvPoint p4 = new CvPoint(line2).position(1);
		// extract the values from the cvPoints so we can deallocate them
		int p1x,p2x,p3x,p4x,p1y,p2y,p3y,p4y;
		p1x = p1.x();
		p2x = p2.x();
		p3x = p3.x();
		p4x = p4.x();
		p1y = p1.y();
		p2y = p2.y();
		p3y = p3.y();
		p4y = p4.y();
		try { p1.deallocate(); } catch (Throwable t) { }
		try { p2.deallocate(); } catch (Throwable t) { }
		try { p3.deallocate(); } catch (Throwable t) { }
		try { p4.deallocate(); } catch (Throwable t) { }

		double length1 = Math.pow(p1x-p2x,2)+Math.pow(p1y-p2y,2); // Squared length of each candidate line
		double length2 = Math.pow(p3x-p4x,2)+Math.pow(p3y-p4y,2);
		if (sameLength(length1,length2)) {
			int[][] tempTriangle = null;
			if (matches(p1x,p1y,p3x,p3y)) {
				tempTriangle = new int[][]{{p1x,p1y},{p2x,p2y},{p4x,p4y},{(int)length1,(int)length2}};
				if (isBetterTriangle(tempTriangle,triangle))
					return tempTriangle;
			} else if (matches(p1x,p1y,p4x,p4y)) {
				tempTriangle = new int[][]{{p1x,p1y},{p2x,p2y},{p3x,p3y},{(int)length1,(int)length2}};
				if (isBetterTriangle(tempTriangle,triangle))
					return tempTriangle;
			} else if (matches(p2x,p2y,p3x,p3y)) {
				tempTriangle = new int[][]{{p2x,p2y},{p1x,p1y},{p4x,p4y},{(int)length1,(int)length2}};
				if (isBetterTriangle(tempTriangle,triangle))
					return tempTriangle;
			} else if (matches(p2x,p2y,p4x,p4y)) {
				tempTriangle = new int[][]{{p2x,p2y},{p1x,p1y},{p3x,p3y},{(int)length1,(int)length2}};
				if (isBetterTriangle(tempTriangle,triangle))
					return tempTriangle;
			}
		}
		
		
		
		return triangle; // not a better triangle or no better match
	}

	/**
	 * Overwrites the mask left by updateColorData with thickened edges, then pairs Hough segments
	 * of near-equal length that share an endpoint into a triangle; the direction from the centroid
	 * to the apex gives the heading.
	 */
	private synchronized ColorData getTriangle( String color, IplImage inputImage ) {
		int[][] triangle = null;

		CvMemStorage s = CvMemStorage.create();
		// Canny turns the filled colour regions into outlines; the dilate, erode, dilate sequence
		// thickens and closes them so the line transform sees solid edges.
		cvCanny( bnwImage, bnwImage, 1, 255, 3 );
		cvDilate(bnwImage, bnwImage, null, 3);
		cvErode (bnwImage, bnwImage, null, 3);
		cvDilate(bnwImage, bnwImage, null, 3);
		
		// Probabilistic Hough transform with 6-pixel distance and 1-degree angle resolution, 60
		// votes, minimum segment length 1 and gaps of up to 15 pixels bridged; the segments are
		// held in storage s.
		CvSeq lines = cvHoughLines2(bnwImage, s, CV_HOUGH_PROBABILISTIC, 6, Math.PI/180, 60, 1, 15);
		// One 500 ms budget covers both the scan for the longest segment and the pairing loops.
		final long timeout = System.currentTimeMillis() + 500;
		// First find the single longest line - we know the two matching lines each share an edge with the longest, so check with this one first
		double maxLength = 0;
		int maxIndex = 0;
		for (int i=0; i<lines.total() && System.currentTimeMillis()<timeout; i++) {
			Pointer line1 = new Pointer(cvGetSeqElem(lines,i));
			CvPoint p1 = new CvPoint(line1).position(0);//point to start of straight line
			CvPoint p2 = new CvPoint(line1).position(1);//point to end of straight line
			double len = getLength(p1,p2);
			if (maxLength < len) {
				maxIndex = i;
				maxLength = len;
			}
		}
		boolean bestFound = false;
		// Every ordered pair with j != i is tried, and maxLength is reused for the current
		// segment's length. A bigger candidate replaces triangle, and the search stops once an
		// accepted pair includes the longest segment.
		for (int i=0; i<lines.total() && System.currentTimeMillis()<timeout && !bestFound; i++) {
			Pointer line1 = new Pointer(cvGetSeqElem(lines,i));
			CvPoint p1 = new CvPoint(line1).position(0);//point to start of straight line
			CvPoint p2 = new CvPoint(line1).position(1);//point to end of straight line
			maxLength = getLength(p1,p2);
			for (int j=0; j<lines.total() && System.currentTimeMillis()<timeout && ! bestFound; j++) {
				if(j!=i){
					Pointer line2 = new Pointer(cvGetSeqElem(lines,j));
					CvPoint p3 = new CvPoint(line2).position(0);
					CvPoint p4 = new CvPoint(line2).position(1);
					final double nextLength = getLength(p3,p4);
					if(sameLength(maxLength,nextLength)){
						int[][] newTriangle = makeTriangle(p1,p2,p3,p4,maxLength,nextLength);
						if (newTriangle != null && isBiggerTriangle(newTriangle,triangle)) { // if the new one is bigger or first found
							triangle = newTriangle;
							if (i == maxIndex || j == maxIndex) {
								bestFound = true;
								break;
							}
						}
					}
				}
			}
			
		}
		
		// lines lives in s, so it can't be used after this point.
		cvClearMemStorage(s); //dont need to do anymore, just made a triangle
		try { s.release(); } catch (Throwable t) { }
		
		if (triangle != null) {
			// The centroid is the integer mean of the three vertices; the heading points from it
			// to vertex 0.
			CvPoint mid = new CvPoint((triangle[0][0] + triangle[1][0] + triangle[2][0])/3, (triangle[0][1] + triangle[1][1] + triangle[2][1])/3);
			drawTriangle(triangle,CV_RGB(0,0,225),false);
			CvPoint pTop = new CvPoint(triangle[0][0], triangle[0][1]);
			double deltaX = pTop.x() - mid.x();
			double deltaY = pTop.y() - mid.y();
			
			// Normalize to an angle between 0 and 359 deg, with triangle pointing to the right = 0 deg.
			int degrees;
			// Image y grows downward, so angles increase clockwise on screen: right is 0, down 90,
			// left 180, up 270. deltaX=-10, deltaY=-10 gives atan(1)=45, plus 180 is 225;
			// deltaX=10, deltaY=-10 gives -45+360=315. A zero offset in both gives 270.
			if(deltaX==0){
				if(deltaY>0)
					degrees = 90;
				else
					degrees = 270;
			}else if(deltaX>0){
				if(deltaY>0)
					degrees = (int) (Math.atan(deltaY/deltaX)*180/Math.PI);
				else if(deltaY==0)
					degrees = 0;
				else
					degrees = (int) (Math.atan(deltaY/deltaX)*180/Math.PI)+360;
			}else{
				if(deltaY==0)
					degrees = 180;
				else
					degrees = (int) (Math.atan(deltaY/deltaX)*180/Math.PI)+180;
			}
			final int x = mid.x();
			final int y = mid.y();
			// Stored in colorData and also returned, so updateColorData stops its passes.
			colorData.get(color).update(x,y,degrees);
			return new ColorData(x,y,degrees);
		}
		colorData.get(color).update(-1,-1,-1);
		return null;
	}
    
	/**
	 * Draws the two sides from vertex 0. With animate false it draws on a clone that is shown and
	 * then freed, leaving inputImage unmarked, and draws nothing if there is no frame.
	 */
	private void drawTriangle( int[][] triangle, CvScalar color, boolean animate ) {
		CvPoint p1 = new CvPoint(triangle[0][0], triangle[0][1]);
		CvPoint p2 = new CvPoint(triangle[1][0], triangle[1][1]);
		CvPoint p3 = new CvPoint(triangle[2][0], triangle[2][1]);
		if (animate) {
			cvDrawLine(inputImage,p1,p2,color, 4, 4, 0);
			cvDrawLine(inputImage,p1,p3,color, 4, 4, 0);
		}
		else if (frame != null) { // draw on a copy of the image
			IplImage copyImage = inputImage.clone();
			cvDrawLine(copyImage,p1,p2,color, 4, 4, 0);
			cvDrawLine(copyImage,p1,p3,color, 4, 4, 0);
			frame.showImage(copyImage);
			copyImage.deallocate();
		}
	}
	

	/**
	 * Splits the mask into an 8 by 8 grid, picks the cell with the most nonzero pixels, and
	 * returns the mean position of that cell's pixels with -1 as the angle. At 640 by 480 each
	 * cell is 80 by 60; rows or columns left over when the size isn't a multiple of 8 are not
	 * scanned.
	 */
	private synchronized ColorData getCircle( String color, IplImage inputImage ) {
		// Looks like we don't have an easy openCV way to detect a circle, so let's use this simple method that just works on our sim
		// We can speed things up just a slight bit if we are allowed to only work on the seperate colour thresholded image instead of the whole thing
		int splits=8;
		int tempWidth = width / splits;// we can cut the image into sections to make life easier for the loops
		int tempHeight = height / splits;
		int tempX=0, tempY=0;
		int tempNum = 0, locX = -1, locY = -1, numpix = 0;
		int pixelVal;
		final int widthstep = bnwImage.widthStep();
		final long timer2 = System.currentTimeMillis();
		
		for(int t=0;t<splits;t++){
			for(int v=0;v<splits;v++){
				for(int j=0;j<tempHeight;j++){
					for(int i=0;i<tempWidth;i++){//we go through each section of the image for pixels
						int x=i+v*tempWidth;
						int y=j+t*tempHeight;
						pixelVal = 0;
						// Offsets at or past limit-1 read as 0 instead of throwing.
						if ((i+v*tempWidth)+((j+t*tempHeight)*widthstep) < bnwBuff.limit()-1) {
							pixelVal = bnwBuff.get(i+v*tempWidth+(j+t*tempHeight)*widthstep);
							if(pixelVal<0)
								pixelVal = pixelVal + 256;
						}
						if(pixelVal>0){
							tempX = tempX + x;
							tempY = tempY + y;
							tempNum++;
						}
					}
				}
				// Strict > keeps the first cell in row-major order among equal counts.
				if(tempNum>numpix){
					numpix = tempNum;
					locX = tempX/tempNum;
					locY = tempY/tempNum;
				}
				tempY=0;
				tempX=0;
				tempNum=0;
			}
		}
		println("camera3","getCircle loop 1 (outer) took "+(System.currentTimeMillis()-timer2)+"ms");
		if(numpix>0){
			CvPoint pt = new CvPoint(locX,locY);
			CvScalar scalar=CV_RGB(255,0,255);// purple
				// Marks the found centre on inputImage with a purple circle of radius 20 and
				// thickness 3.
				cvDrawCircle(inputImage, pt, 20, scalar, 3, 8, 0);
				colorData.get(color).update(locX,locY,-1);
				return new ColorData(locX,locY,-1);
		}
		colorData.get(color).update(-1,-1,-1);
		return null;
	}

	/**
	 * Starts the agent with a console UI.
	 */
	public static void main(String[] args) {
        AgentUI ui = new StandardOutAgentUI();
        CASAProcess.startAgent(ui, ConcreteCameraAgent.class, "camera", 8888);
    }
}
