/*
 * Holds the state of one 16-pixel grid square and draws it in layers. drawBack draws a shot square
 * without a unit, drawFront a shot square with one, and drawEffect the bomb puff. The constructor
 * picks a random decoration type, and only types 0 to 2 get an image from
 * BattleCanvas.craterFrames. The flags are set from outside, for example by Boat, Ship and their
 * hit methods. drawFront and drawEffect advance their own frame counters on each call, so an
 * animation steps once per draw. All positions are laid on BattleCanvas.playerOriginX/Y and the
 * scroll offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *    A cell of a battle grid with its decoration and hit effects
 */
public final class Cell {
    public Image image;
    /**
     * shot marks a square already fired at or revealed around a destroyed unit; marked
     * additionally lets drawBack show the decoration.
     */
    public boolean shot, marked;
    public boolean animating,effect,occupied;
    /**
     * flagged marks a square in the ring around a unit; the Boat and Ship constructors clear free
     * on a unit's body and on its ring.
     */
    public boolean flagged, free;
    public byte type;
    public byte offsetX, offsetY;
    /**
     * puffFrame runs 0 to 6 for drawEffect and animFrame 0 to 7 for drawFront; nothing in this
     * class resets either one.
     */
    public byte puffFrame = 0;
    public byte animFrame = 0;
    public Cell() {
        shot = false;
        marked = false;
        animating = false;
        effect = false;
        occupied = false;
        flagged = false;
        free = true;
        // Only types 0, 1 and 2, three chances in eight, get a decoration image with their own
        // offsets. The other five leave image null, which drawBack checks.
        type = (byte) (GameUtil.random() % 8);//random value 0 to 7
        switch (type) {
        case 0:
            offsetX = -3;
            offsetY = 2;
            image = BattleCanvas.craterFrames[type];
            break;
        case 1:
            offsetX = -1;
            offsetY = 3;
            image = BattleCanvas.craterFrames[type];
            break;
        case 2:
            offsetX = -2;
            offsetY = 4;
            image = BattleCanvas.craterFrames[type];
            break;
        case 3:
            image = null;
            break;
        case 4:
            image = null;
            break;
        case 5:
            image = null;
            break;
        case 6:
            image = null;
            break;
        case 7:
            image = null;
            break;
        default:
            break;

        }
    }
    /**
     *  Method drawBack()
     * paints a revealed cell that holds no unit: the ground image
     * and the cell's decoration
     */
    public final void drawBack(Graphics g, int x, int y) {
        // 176 is the screen width used by the setClip resets. A square is drawn only while its
        // left edge lies between -20 and 176 on screen: column 0 with origin 8 and scrollX 40 sits
        // at -32 and is skipped.
        if ( ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) > -20 &&
            ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) < 176) {
            if (shot && !occupied) {
                if (BattleCanvas.showGrid) {
                    // The ground image shows only while showGrid is on; in BattleTest, key 7
                    // toggles it.
                    g.drawImage(BattleCanvas.hitGround, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX, (y << 4) + BattleCanvas.playerOriginY+BattleCanvas.scrollY, 0);
                }
                if (marked && image != null) {
                    g.drawImage(image, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX+offsetX, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY + offsetY, 0);
                }
            }
        }
    }
    /**
     * Method drawFront()
     * paints the fire on a revealed cell that holds a unit, or the
     * burning animation while it runs
     */
    public final void drawFront(Graphics g, int x, int y) {
        if ( ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) > -20 &&
            ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) < 176) {
            if (shot && occupied) {
                if (!animating) {
                    // The clip keeps one 16-pixel band of the fire strip. Raising the image by
                    // GameUtil.frame * 16 picks the band, so frame 2 shows strip rows 32 to 47.
                    g.setClip( (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY, 16, 16);
                    g.drawImage(BattleCanvas.fireImg, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY - GameUtil.frame * 16, 0);
                }
                else if (animFrame < 7) {
                    g.setClip( (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX - 20, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY - 32, 44, 48);
                    g.drawImage(BattleCanvas.brushImg, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX - 20, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY - 32 - (animFrame * 48), 0);
                    animFrame++;
                }
                // Restores the full 176 by 220 clip, so later drawing is not cut to this square.
                g.setClip(0, 0, 176, 220);
            }
        }
    }
    /**
     *Method drawEffect()
     * plays the six-frame bomb animation on the cell, then stops it
     */
    public final void drawEffect(Graphics g, int x, int y) {
        // Six 23-pixel bands of bombImg show, one per call; the seventh call draws nothing and
        // clears effect.
        if (effect) {
            if (puffFrame < 6) {
                g.setClip( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX -4, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY - 10, 24, 23);
                g.drawImage(BattleCanvas.bombImg, (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX -4, (y << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY - 10 - (puffFrame * 23), 0);
                puffFrame++;
            }
            else {
                effect = false;
            }
            g.setClip(0, 0, 176, 220);
        }
    }

}
