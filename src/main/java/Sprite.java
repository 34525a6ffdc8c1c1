import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *    A cell of a battle grid with its decoration and hit effects
 */
public final class Sprite {
    public Image image;
    public boolean visible, hasImage;
    public boolean animating,puffing,marked;
    public boolean flagged, active;
    public byte type;
    public byte offsetX, offsetY;
    public byte puffFrame = 0;
    public byte animFrame = 0;
    public Sprite() {
        visible = false;
        hasImage = false;
        animating = false;
        puffing = false;
        marked = false;
        flagged = false;
        active = true;
        type = (byte) (Utils.nextRandom() % 8);//random value 0 to 7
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
     *  Method paintIdle()
     * paints a revealed cell that holds no unit: the ground image
     * and the cell's decoration
     */
    public final void paintIdle(Graphics g, int x, int y) {
        if ( ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) > -20 &&
            ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) < 176) {
            if (visible && !marked) {
                if (BattleCanvas.showShips) {
                    g.drawImage(BattleCanvas.hitGround, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX, (y << 4) + BattleCanvas.originY+BattleCanvas.shakeY, 0);
                }
                if (hasImage && image != null) {
                    g.drawImage(image, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX+offsetX, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY + offsetY, 0);
                }
            }
        }
    }
    /**
     * Method paintEffect()
     * paints the fire on a revealed cell that holds a unit, or the
     * burning animation while it runs
     */
    public final void paintEffect(Graphics g, int x, int y) {
        if ( ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) > -20 &&
            ( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX) < 176) {
            if (visible && marked) {
                if (!animating) {
                    g.setClip( (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY, 16, 16);
                    g.drawImage(BattleCanvas.fireFrame, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY - Utils.level * 16, 0);
                }
                else if (animFrame < 7) {
                    g.setClip( (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX - 20, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY - 32, 44, 48);
                    g.drawImage(BattleCanvas.brushImage, (x << 4) + BattleCanvas.playerOriginX -BattleCanvas.scrollX - 20, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY - 32 - (animFrame * 48), 0);
                    animFrame++;
                }
                g.setClip(0, 0, 176, 208);
            }
        }
    }
    /**
     *Method paintPuff()
     * plays the six-frame bomb animation on the cell, then stops it
     */
    public final void paintPuff(Graphics g, int x, int y) {
        if (puffing) {
            if (puffFrame < 6) {
                g.setClip( (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX -4, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY - 10, 24, 23);
                g.drawImage(BattleCanvas.bombImage, (x << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX -4, (y << 4) + BattleCanvas.originY + BattleCanvas.shakeY - 10 - (puffFrame * 23), 0);
                puffFrame++;
            }
            else {
                puffing = false;
            }
            g.setClip(0, 0, 176, 208);
        }
    }

}
