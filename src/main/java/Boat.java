/*
 * Builds one unit on BattleCanvas.enemyCells from a type code 1 to 6. The code fixes its images,
 * its size in cells and its drawing offsets. The constructor then marks the unit's body occupied
 * and flags the ring of cells around it, and both body and ring lose free. Each hit() call counts
 * one intact cell down. The call that takes the count to zero clears the shared huntMode and
 * aiMode, reveals the flagged ring, starts the burning animation on occupied cells and lowers
 * BattleCanvas.boatCount. paint() reads the same count to choose between the whole image and the
 * ruin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit placed on the enemy grid: its type, images and the cells it occupies.
 */

public final class Boat {
    public Image image;
    public Image ruinImage;

    public int col;
    public int row;
    public int width; //width of unit
    public int height; //height of unit
    public int cellCount; //intact cells left, starts at width * height
    /**
     * Subtracted from the cell's pixel position in paint(), so an image larger than its cells
     * lines up with them.
     */
    public int xOffset;// image drawing offset
    public int yOffset;

    public Boat(short unitType, int col, int row) {
        this.col = col;
        this.row = row;
        // Types 2 and 4 span 2 and 3 columns, types 3 and 5 the same lengths in rows, and type 6
        // is 2 by 2. Any other value leaves width, height and cellCount at 0 and both images null.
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

        // No bounds check here: col + width and row + height must fit the grid, or the array index
        // throws.
        for (int i = this.col; i < this.col + width; i++) {
            for (int j = this.row; j < this.row + height; j++) {
                BattleCanvas.enemyCells[i][j].occupied = true;
                BattleCanvas.enemyCells[i][j].free = false;
            }
        }

        //flag the free cells surrounding the unit
        for (int m = this.col - 1; m <= this.col + width; m++) {
            for (int n = this.row - 1; n <= this.row + height; n++) {
                // The ring runs one cell past each side. With gridCols 10, a width-3 unit at col 7
                // tries m from 6 to 10, and this test drops m = 10. Cells that belong to another
                // unit stay occupied and are not flagged.
                if ( m <= BattleCanvas.gridCols - 1 &&
                    m >= 0 &&
                    n <= BattleCanvas.gridRows - 1 &&
                    n >= 0) {
                    if (!BattleCanvas.enemyCells[m][n].occupied) {
                        BattleCanvas.enemyCells[m][n].flagged = true;
                        BattleCanvas.enemyCells[m][n].free = false;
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
        // Once cellCount is 0 neither branch runs, so a further hit on a ruined unit changes
        // nothing and boatCount is lowered only once per unit.
        if (cellCount > 1) {
            --cellCount;
        }
        else if (cellCount == 1) {
            --cellCount;
            // Destroying the unit ends the hunt state that BattleCanvas holds for the computer's
            // shots.
            BattleCanvas.huntMode = false;
            BattleCanvas.aiMode = 0;

            for (int i = col - 1; i <= col + width; i++) {
                for (int j = row - 1; j <= row + height; j++) {
                    if ( i <= BattleCanvas.gridCols - 1 &&
                        i >= 0 &&
                        j <= BattleCanvas.gridRows - 1 &&
                        j >= 0) {
                        // Only flagged ring cells become shot. Occupied cells in the area start
                        // the burning animation that Cell.drawFront plays.
                        if (BattleCanvas.enemyCells[i][j].flagged) {
                            BattleCanvas.enemyCells[i][j].shot = true;
                        }
                        if (BattleCanvas.enemyCells[i][j].occupied) {
                            BattleCanvas.enemyCells[i][j].animating = true;
                        }
                    }
                }
            }
            BattleCanvas.boatCount--;
        }
    }

    /**
     * Method of paint()
     * draws the unit, or its ruin once it is destroyed
     */
    public final void paint(Graphics g) {
        if (cellCount == 0) {
            // Cells are 16 pixels, so col << 4 is col * 16. For example, col 3 with xOffset 7
            // lands 48 - 7 = 41 pixels past enemyOriginX, before scrolling.
            g.drawImage(ruinImage, (col << 4) + BattleCanvas.enemyOriginX - BattleCanvas.scrollX - xOffset, (row << 4) + BattleCanvas.enemyOriginY + BattleCanvas.scrollY - yOffset, 0);
        }
        else {
            g.drawImage(image, (col << 4) + BattleCanvas.enemyOriginX - BattleCanvas.scrollX - xOffset, (row << 4) + BattleCanvas.enemyOriginY + BattleCanvas.scrollY - yOffset, 0);
        }
    }
}
