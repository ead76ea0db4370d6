package camera;

/**
 * The last reading of one color: its center x, y and its heading d in degrees (-1 where there is
 * none), and timeRead, when update last set them in ms (0 = never read).
 */
public class ColorData {
	/**
	 * Only update stamps the time, so x, y and d given to the constructor count as never read
	 * until the first update.
	 */
	public int x, y, d;
	public long timeRead = 0;

	public ColorData(int x, int y, int d) {
		this.x = x;
		this.y = y;
		this.d = d;
	}

	public void update(int x, int y, int d) {
		this.x = x;
		this.y = y;
		this.d = d;
		timeRead = System.currentTimeMillis();
	}

	/** True when the reading is older than STALE_TIME, so an entry never read is stale. */
	public boolean stale() {
		return System.currentTimeMillis() - timeRead > AbstractCameraAgent.STALE_TIME;
	}

	/** "x,y,d": the form the camera puts on the wire and the client parses. */
	public String toString() {
		return x + "," + y + "," + d;
	}
}
