/*
 * Plain data holder bundling an ImageView with integer x, y, z and depth values, a figure id and
 * figure image, an id, and the strings first, second and up, all filled in by the constructor and
 * left package-visible and mutable.
 */
package games.dixes;

import android.widget.ImageView;

class PuzzleDixe {
    ImageView image;
    int x;
    int y;
    int z;
    int depth;
    String figureId;
    String figureImage;
    String id;
    String first;
    String second;
    String up;

    PuzzleDixe(String id, ImageView image, String first, String second, String up, int x, int y, int z, int depth, String figureId, String figureImage) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.z = z;
        this.depth = depth;
        this.figureId = figureId;
        this.figureImage = figureImage;
        this.id = id;
        this.first = first;
        this.second = second;
        this.up = up;
    }
}
