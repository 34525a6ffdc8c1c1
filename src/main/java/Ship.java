/*
 * Builds one unit on BattleCanvas.playerCells from a type code 1 to 6, in the same way Boat works
 * on enemyCells. Each type gets the same sizes as in Boat, with its own image and offsets. The
 * body is marked occupied and the surrounding ring flagged, and both lose free. hit() counts
 * intact cells down; on the last one it reveals the ring, starts the burning animation and lowers
 * BattleCanvas.shipCount, leaving huntMode and aiMode untouched. paint() draws nothing until the
 * unit is destroyed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit placed on the player grid: its type, image and the cells it occupies.
 */

public final class Ship {
    public Image image;

    public int col;
    public int row;
    public int width; //width of unit
    public int height; //height of unit
    public int cellCount; //intact cells left, starts at width * height
    public int xOffset;// image drawing offset
    public int yOffset;

    public Ship(short unitType, int col, int row) {
        this.col = col;
        this.row = row;
        // Sizes match Boat's: types 2 and 4 are 2 and 3 columns wide, types 3 and 5 the same in
        // rows, and type 6 is 2 by 2. BattleTest expects the fleet's first unit to have 4 cells.
        switch (unitType) {
        case 1:
            image = BattleCanvas.enemyTank51;
            width = 1;
            height = 1;
            xOffset = 5;
            yOffset = 3;
            break;
        case 2:
            image = BattleCanvas.enemyTank52h;
            width = 2;
            height = 1;
            xOffset = 3;
            yOffset = 13;
            break;
        case 3:
            image = BattleCanvas.enemyTank52v;
            width = 1;
            height = 2;
            xOffset = 3;
            yOffset = 1;
            break;
        case 4:
            image = BattleCanvas.enemyTank53h;
            width = 3;
            height = 1;
            xOffset = 3;
            yOffset = 12;
            break;
        case 5:
            image = BattleCanvas.enemyTank53v;
            width = 1;
            height = 3;
            xOffset = 3;
            yOffset = 1;
            break;
        case 6:
            image = BattleCanvas.enemyTank54;
            width = 2;
            height = 2;
            xOffset = 4;
            yOffset = 1;
            break;
        }
        cellCount = width * height;

        // No bounds check: col + width and row + height must fit the grid, or the index throws.
        for (int i = this.col; i < this.col + width; i++) {
            for (int j = this.row; j < this.row + height; j++) {
                BattleCanvas.playerCells[i][j].occupied = true;
                BattleCanvas.playerCells[i][j].free = false;
            }
        }

        //flag the free cells surrounding the unit
        for (int m = this.col - 1; m <= this.col + width; m++) {
            for (int n = this.row - 1; n <= this.row + height; n++) {
                // Keeps the ring on the grid. For a unit at col 0, row 0, every cell with m or n
                // at -1 is skipped, so only cells to its right and below are flagged.
                if ( m <= BattleCanvas.gridCols - 1 &&
                    m >= 0 &&
                    n <= BattleCanvas.gridRows - 1 &&
                    n >= 0) {
                    if (!BattleCanvas.playerCells[m][n].occupied) {
                        BattleCanvas.playerCells[m][n].flagged = true;
                        BattleCanvas.playerCells[m][n].free = false;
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
        // A ruined unit has cellCount 0 and falls through both branches, so shipCount drops once
        // per unit. In BattleTest a 2 by 2 unit goes 4, 3, 2, 1, and on the fourth hit shipCount
        // falls from 10 to 9.
        if (cellCount > 1) {
            --cellCount;
        }
        else if (cellCount == 1) {
            --cellCount;

            for (int i = col - 1; i <= col + width; i++) {
                for (int j = row - 1; j <= row + height; j++) {
                    if ( i <= BattleCanvas.gridCols - 1 &&
                        i >= 0 &&
                        j <= BattleCanvas.gridRows - 1 &&
                        j >= 0) {
                        // Flagged ring squares become shot, so every in-grid square around a
                        // destroyed unit ends up revealed.
                        if (BattleCanvas.playerCells[i][j].flagged) {
                            BattleCanvas.playerCells[i][j].shot = true;
                        }
                        if (BattleCanvas.playerCells[i][j].occupied) {
                            BattleCanvas.playerCells[i][j].animating = true;
                        }
                    }
                }
            }

            BattleCanvas.shipCount--;
        }
    }

    /**
     * Method of paint()
     * draws the unit only once it is destroyed
     */
    public final void paint(Graphics g) {
        // An intact unit stays hidden. Once destroyed, its image sits col * 16 and row * 16 pixels
        // from the player origin, less the offsets.
        if (cellCount == 0) {
            g.drawImage(image, (col << 4) + BattleCanvas.playerOriginX - BattleCanvas.scrollX - xOffset, (row << 4) + BattleCanvas.playerOriginY + BattleCanvas.scrollY - yOffset, 0);
        }
    }
}
