package games.dixes;

import android.graphics.Bitmap;

/**
 * One slide of the home carousel: its picture, and a title and description shown over it when the
 * description is not empty (SlideAdapter).
 */
public class Info {
    public Bitmap image;
    public String description;
    public String title;

    public Info(Bitmap image, String description, String title) {
        this.image = image;
        this.description = description;
        this.title = title;
    }
}
