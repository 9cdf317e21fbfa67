/*
 * MIDlet entry point that shows one GameCanvas and drives it from its own thread. The loop sleeps
 * frameDelay ms, requests a repaint and increments the static frameCount, whose parity
 * Camera.shake reads. Other methods pass URLs to the platform browser, one built from the device's
 * Term property.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	static GameMIDlet instance;
	GameCanvas canvas = new GameCanvas();
	static short frameDelay = 50;
	static final short baseDelay = 50;
	Thread thread;

	public GameMIDlet() {
		instance = this;
		thread = new Thread(this);
		// The thread starts in the constructor, before startApp makes the canvas current.
		thread.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Clears instance afterwards, so no later static call can reach the MIDlet.
	 */
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void openWebsite() {
		try {
			// The music is turned down to 0 before handing off to the platform.
			BgmPlayer.setVolume(0);
			platformRequest("http://publisher.example/gamecms/go/jpgd");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int frameCount;
	
	/**
	 * The first letter of the Term property picks the brand string; the K1 suffix is checked
	 * before the plain K case. A letter that matches nothing leaves channelInfo[1] unchanged.
	 */
	public void initChannel() {
		channelInfo[0] = getAppProperty("Term");
		channelInfo[2] = "YOUR_RES_ID_1";
		channelInfo[3] = "YOUR_RES_ID_2";
		channelInfo[4] = "YOUR_RES_ID_3";
		channelInfo[5] = "YOUR_RES_ID_4";
		termCode = channelInfo[0].charAt(0);
		if (termCode == 'N') {
			channelInfo[1] = "Nokia";
		} else if (termCode == 'E' || termCode == 'C' || termCode == 'L' || termCode == 'V') {
			channelInfo[1] = "Moto";
		} else if (channelInfo[0].endsWith("K1")) {
			channelInfo[1] = "Moto";
		} else if (termCode == 'K' || termCode == 'S') {
			channelInfo[1] = "Sonyericsson";
		}
	}

	/**
	 * An id of 0..3 selects resource slots 2..5, refreshed on each call by initChannel.
	 */
	public void orderGame(int id) {
		initChannel();
		try {
			String url = "http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + channelInfo[2 + id] + "&chargeMethod=S&feeType=F&brand=" + channelInfo[1] + "&series=" + channelInfo[0];
			platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	static String[] channelInfo = new String[6];
	char termCode = '\0';

	/**
	 * The loop never ends, and any exception, including an interrupt during sleep, is swallowed.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(frameDelay);
				canvas.repaint();
				++frameCount;
				continue;
			} catch (Exception ex) {
				continue;
			}
		}
	}
}
