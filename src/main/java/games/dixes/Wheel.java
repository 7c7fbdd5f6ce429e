/*
 * Runs a reel on its own background thread. After an initial delay it picks a random entry from a
 * fixed table of drawable resource ids once per frame and hands that id to a listener. The caller
 * builds it with the listener and both timings, starts it as a thread, and ends the loop with
 * stopWheel. currentIndex keeps the most recent pick.
 */
package games.dixes;

import java.util.Random;

public class Wheel extends Thread {

    /**
     * Nine symbols appear five times each and the anonymous image appears nine times, 54 entries
     * in all. A uniform pick therefore lands on one given symbol with odds 5/54 and on the
     * anonymous image with odds 9/54.
     */
    private static int[] imgs = {
            R.drawable.symb1_transparency,
            R.drawable.symb2_transparency,
            R.drawable.symb3_transparency,
            R.drawable.symb4_transparency,
            R.drawable.symb5_transparency,
            R.drawable.symb6_transparency,
            R.drawable.symb7_transparency,
            R.drawable.symb8_transparency,
            R.drawable.symb9_transparency,
            R.drawable.symb1_transparency,
            R.drawable.symb2_transparency,
            R.drawable.symb3_transparency,
            R.drawable.symb4_transparency,
            R.drawable.symb5_transparency,
            R.drawable.symb6_transparency,
            R.drawable.symb7_transparency,
            R.drawable.symb8_transparency,
            R.drawable.symb9_transparency,
            R.drawable.symb1_transparency,
            R.drawable.symb2_transparency,
            R.drawable.symb3_transparency,
            R.drawable.symb4_transparency,
            R.drawable.symb5_transparency,
            R.drawable.symb6_transparency,
            R.drawable.symb7_transparency,
            R.drawable.symb8_transparency,
            R.drawable.symb9_transparency,
            R.drawable.symb1_transparency,
            R.drawable.symb2_transparency,
            R.drawable.symb3_transparency,
            R.drawable.symb4_transparency,
            R.drawable.symb5_transparency,
            R.drawable.symb6_transparency,
            R.drawable.symb7_transparency,
            R.drawable.symb8_transparency,
            R.drawable.symb9_transparency,
            R.drawable.symb1_transparency,
            R.drawable.symb2_transparency,
            R.drawable.symb3_transparency,
            R.drawable.symb4_transparency,
            R.drawable.symb5_transparency,
            R.drawable.symb6_transparency,
            R.drawable.symb7_transparency,
            R.drawable.symb8_transparency,
            R.drawable.symb9_transparency,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous,
            R.drawable.anonymous
    };

    private WheelListener wheelListener;
    private long frameDuration;
    private long startIn;
    public int currentIndex;
    /**
     * Volatile so that a stopWheel call from another thread is seen by the run loop without
     * locking.
     */
    private volatile boolean isStarted;

    public Wheel(WheelListener wheelListener, long frameDuration, long startIn) {
        this.wheelListener = wheelListener;
        this.frameDuration = frameDuration;
        this.startIn = startIn;
        currentIndex = 0;
        isStarted = true;
    }

    /**
     * Draws uniformly from 0 to imgs.length - 1, that is 0..53, so two frames in a row may show
     * the same entry.
     */
    public void nextImg() {
        Random rand = new Random();
        currentIndex = rand.nextInt(imgs.length);
    }

    /**
     * Interrupts during either sleep are swallowed, so interrupting the thread only cuts a wait
     * short and never ends the loop; only stopWheel does.
     */
    public void run() {
        try {
            Thread.sleep(startIn);
        } catch (InterruptedException e) {
        }

        // The flag is checked once per frame, so after stopWheel the thread can still sleep up to
        // one frameDuration before it exits.
        while (isStarted) {
            try {
                Thread.sleep(frameDuration);
            } catch (InterruptedException e) {
            }

            nextImg();

            // Rechecking isStarted here keeps a stop that arrives during the sleep from delivering
            // one more image. The listener is called on this wheel thread, not on the thread that
            // started it.
            if (wheelListener != null && isStarted) {
                wheelListener.newImage(imgs[currentIndex]);
            }
        }
    }

    public void stopWheel() {
        isStarted = false;
    }

    /**
     * Receives one entry of imgs, a drawable resource id, on each frame.
     */
    interface WheelListener {
        void newImage(int imgId);
    }
}
