import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit placed on the enemy grid: its type, images and the cells it occupies.
 */

public final class Unit {
    public Image image;
    public Image ruinImage;

    public int column;
    public int row;
    public int width; //width of unit
    public int height; //height of unit
    public int cellCount; //intact cells left, starts at width * height
    public int xOffset;// image drawing offset
    public int yOffset;

    public Unit(short unitType, int col, int row) {
        this.column = col;
        this.row = row;
        switch (unitType) {
        case 1:
            image = BattleCanvas.playerTank41;
            ruinImage = BattleCanvas.playerTank51;
            width = 1;
            height = 1;
            xOffset = 7;
            yOffset = 3;
            break;
        case 2:
            image = BattleCanvas.playerTank42h;
            ruinImage = BattleCanvas.playerTank52h;
            width = 2;
            height = 1;
            xOffset = 0;
            yOffset = 13;
            break;
        case 3:
            image = BattleCanvas.playerTank42v;
            ruinImage = BattleCanvas.playerTank52v;
            width = 1;
            height = 2;
            xOffset = 5;
            yOffset = 1;
            break;
        case 4:
            image = BattleCanvas.playerTank43h;
            ruinImage = BattleCanvas.playerTank53h;
            width = 3;
            height = 1;
            xOffset = 0;
            yOffset = 12;
            break;
        case 5:
            image = BattleCanvas.playerTank43v;
            ruinImage = BattleCanvas.playerTank53v;
            width = 1;
            height = 3;
            xOffset = 2;
            yOffset = 1;
            break;
        case 6:
            image = BattleCanvas.playerTank44;
            ruinImage = BattleCanvas.playerTank54;
            width = 2;
            height = 2;
            xOffset = 2;
            yOffset = 1;
            break;
        }
        cellCount = width * height;

        for (int i = this.column; i < this.column + width; i++) {
            for (int j = this.row; j < this.row + height; j++) {
                BattleCanvas.enemyGrid[i][j].marked = true;
                BattleCanvas.enemyGrid[i][j].active = false;
            }
        }

        //flag the free cells surrounding the unit
        for (int m = this.column - 1; m <= this.column + width; m++) {
            for (int n = this.row - 1; n <= this.row + height; n++) {
                if ( m <= BattleCanvas.gridRows - 1 &&
                    m >= 0 &&
                    n <= BattleCanvas.gridCols - 1 &&
                    n >= 0) {
                    if (!BattleCanvas.enemyGrid[m][n].marked) {
                        BattleCanvas.enemyGrid[m][n].flagged = true;
                        BattleCanvas.enemyGrid[m][n].active = false;
                    }
                }
            }
        }

    }

    /**
     * Method hit()
     * counts down the intact cells; when the last one is hit the unit
     * is destroyed and its surrounding cells are revealed
     */
    public final void hit() {
        if (cellCount > 1) {
            --cellCount;
        }
        else if (cellCount == 1) {
            --cellCount;
            BattleCanvas.raidMode = false;
            BattleCanvas.raidStep = 0;

            for (int i = column - 1; i <= column + width; i++) {
                for (int j = row - 1; j <= row + height; j++) {
                    if ( i <= BattleCanvas.gridRows - 1 &&
                        i >= 0 &&
                        j <= BattleCanvas.gridCols - 1 &&
                        j >= 0) {
                        if (BattleCanvas.enemyGrid[i][j].flagged) {
                            BattleCanvas.enemyGrid[i][j].visible = true;
                        }
                        if (BattleCanvas.enemyGrid[i][j].marked) {
                            BattleCanvas.enemyGrid[i][j].animating = true;
                        }
                    }
                }
            }
            BattleCanvas.enemyShipCount--;
        }
    }

    /**
     * Method of paint()
     * draws the unit, or its ruin once it is destroyed
     */
    public final void paint(Graphics g) {
        if (cellCount == 0) {
            g.drawImage(ruinImage, (column << 4) + BattleCanvas.enemyOriginX - BattleCanvas.scrollX - xOffset, (row << 4) + BattleCanvas.originTop + BattleCanvas.shakeY - yOffset, 0);
        }
        else {
            g.drawImage(image, (column << 4) + BattleCanvas.enemyOriginX - BattleCanvas.scrollX - xOffset, (row << 4) + BattleCanvas.originTop + BattleCanvas.shakeY - yOffset, 0);
        }
    }
}
