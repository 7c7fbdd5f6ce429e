/*
 * Works as a reel over up to 20 figure bitmaps stored in the app's private "figures" directory.
 * The constructor decodes them once. The thread then waits startIn and, every frameDuration, picks
 * a random slot and passes its bitmap to the listener until stopWheel clears the flag.
 */
package games.dixes;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Random;

public class WheelFigures extends Thread {

    private static final int NUMBER_ITEMS = 20;

    private Bitmap imgs[] = new Bitmap[NUMBER_ITEMS];

    private WheelListener wheelListener;
    private long frameDuration;
    private long startIn;
    public int currentIndex;
    private volatile boolean isStarted;

    public WheelFigures(Context context,
                        WheelListener wheelListener,
                        long frameDuration,
                        long startIn) {
        this.wheelListener = wheelListener;
        this.frameDuration = frameDuration;
        this.startIn = startIn;
        currentIndex = 0;
        isStarted = true;

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("figures", Context.MODE_PRIVATE);

        // File names are 3000000 plus the position, so pos 1 reads file "3000001" into slot 0 and
        // pos 20 reads "3000020" into slot 19.
        for (int pos = 1; pos <= NUMBER_ITEMS; pos++) {
            String item_id = String.valueOf(3000000 + pos);
            File img = new File(directory, item_id);
            // A missing file, or one BitmapFactory cannot decode, leaves its slot null. Null slots
            // stay in the random draw, so newImage can receive null.
            if (img.exists() && BitmapFactory.decodeFile(img.toString()) != null) {
                imgs[pos - 1] = BitmapFactory.decodeFile(img.toString());
            } else {
                imgs[pos - 1] = null;
            }
        }
    }

    public void nextImg() {
        Random rand = new Random();
        // Picks any of the 20 slots uniformly, empty ones included.
        currentIndex = rand.nextInt(imgs.length);
    }

    public void run() {
        try {
            Thread.sleep(startIn);
        } catch (InterruptedException e) {
        }

        while (isStarted) {
            try {
                Thread.sleep(frameDuration);
            } catch (InterruptedException e) {
            }

            nextImg();

            if (wheelListener != null && isStarted) {
                wheelListener.newImage(imgs[currentIndex]);
            }
        }
    }

    public void stopWheel() {
        isStarted = false;
    }

    interface WheelListener {
        void newImage(Bitmap img);
    }
}
