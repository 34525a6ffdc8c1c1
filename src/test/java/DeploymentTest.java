/*
 * Checks the deployment phase: the intro pages that lead to it, and automatic and manual placement
 * of the units deployed on enemyCells. Results are read back through the boats field and the
 * BattleCanvas counters. The manual tests go through toManualDeployment and confirm each unit with
 * place, which waits frame by frame until the unit stands. standApart checks any finished layout
 * against the no-touching rule that the Boat constructor marks out with its flagged ring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeploymentTest extends Emulator {
    @BeforeClass
    public static void toMenu() {
        startToMenu();
    }

    @Test
    public void startGameLoadsAndTurnsTheIntroToTheDeploymentChoice() {
        // Leaves a running game first, so Start Game is chosen from the menu.
        if (state() == 4) {
            tap(SOFT_RIGHT);
        }
        selectMenu(MENU_START);
        tap(FIRE);
        assertEquals("loading", 1, state());
        play("the game", () -> state() == 4);
        assertTrue(flag("gameStarted"));
        assertEquals(1, number("stage"));
        assertEquals(0, scene());
        // A page accepts key 5 only once its text has unrolled: the first press turns it, and an
        // immediate second press is ignored.
        play("the first page to unroll", () -> flag("introDone"));
        frame();
        assertEquals("a page waits for 5", 0, number("introStep"));
        tap(KEY5);
        assertEquals(1, number("introStep"));
        tap(KEY5);
        assertEquals("a page just turned waits for its own text", 1, number("introStep"));
        turnIntroPages();
        // After the pages, scene 4 offers the deployment choice, with the ten-unit fleet counted
        // and no Boat placed yet.
        assertEquals(4, scene());
        assertEquals(10, BattleCanvas.shipCount);
        assertEquals(0, BattleCanvas.boatCount);
    }

    @Test
    public void automaticDeploymentStandsTenUnitsApart() {
        newGameToDeployment();
        // UP then FIRE chooses automatic deployment (scene 6); key 7 redoes the layout, which must
        // pass as well.
        tap(UP);
        tap(FIRE);
        assertEquals(6, scene());
        standApart();
        tap(KEY7);
        assertEquals("7 lays the units out again", 6, scene());
        standApart();
    }

    /** All ten units stand on the deployed board, on their own cells, none touching another. */
    private static void standApart() {
        assertEquals(10, BattleCanvas.boatCount);
        // owner holds 1 + the index of the unit whose body covers a square, or 0 for none.
        int[][] owner = new int[10][10];
        Boat[] boats = field("boats");
        int cells = 0;
        for (int i = 0; i < boats.length; i++) {
            Boat boat = boats[i];
            // Walks each unit's body and its one-square ring. An in-grid square there owned by
            // another unit means bodies overlap or touch, diagonals included.
            for (int c = boat.col - 1; c <= boat.col + boat.width; c++) {
                for (int r = boat.row - 1; r <= boat.row + boat.height; r++) {
                    boolean own = covers(boat.col, boat.row, boat.width, boat.height, c, r);
                    if (own) {
                        assertTrue(c >= 0 && c < 10 && r >= 0 && r < 10);
                        assertTrue(BattleCanvas.enemyCells[c][r].occupied);
                        cells++;
                    }
                    if (c >= 0 && c < 10 && r >= 0 && r < 10) {
                        assertTrue("units " + i + " and " + (owner[c][r] - 1) + " touch",
                                owner[c][r] == 0 || owner[c][r] == i + 1);
                        if (own) {
                            owner[c][r] = i + 1;
                        }
                    }
                }
            }
        }
        // The body squares of all ten units must total 4 + 6 + 6 + 4 = 20.
        assertEquals(1 * 4 + 2 * 3 + 3 * 2 + 4 * 1, cells);
    }

    @Test
    public void manualDeploymentPlacesAtTheCursorRotatesAndRefusesTakenPlaces() {
        toManualDeployment();
        tap(RIGHT);
        // RIGHT from the largest type moves to the three-cell type; key 7 then turns it upright,
        // kind 5, the 1 by 3 shape in Boat.
        assertEquals("the three-cell unit", 1, number("boatPick"));
        tap(FIRE);
        assertTrue(flag("placingBoat"));
        tap(KEY7);
        assertEquals("7 turns it upright", 5, number("boatKind"));
        moveCursor(2, 3);
        // It stands at column 2 over rows 3, 4 and 5.
        place();
        Boat boat = this.<Boat[]>field("boats")[0];
        assertEquals(2, boat.col);
        assertEquals(3, boat.row);
        assertEquals(1, boat.width);
        assertEquals(3, boat.height);

        tap(FIRE);
        assertEquals("the second three-cell unit, lying", 4, number("boatKind"));
        // Lying at (3,6), it would cover columns 3 to 5 of row 6, diagonal to the upright unit's
        // (2,5), so it touches and is refused.
        moveCursor(3, 6);
        frame();
        tap(FIRE);
        assertFalse("a place touching a unit is refused", flag("fireRequested"));
        // At (1,4) it would cover (2,4), a body square, so it is refused.
        moveCursor(1, 4);
        frame();
        tap(FIRE);
        assertFalse("a place on a unit is refused", flag("fireRequested"));
        // At (4,6) its ring spans columns 3 to 7 and rows 5 to 7, clear of column 2, so it stands.
        moveCursor(4, 6);
        place();
        assertEquals(2, BattleCanvas.boatCount);
    }

    @Test
    public void placementStaysOnTheBoardAtItsEdges() {
        toManualDeployment();
        tap(FIRE);
        assertEquals("the 2x2 unit", 6, number("boatKind"));
        // Twelve presses each way push past the edge, and the 2 by 2 unit stops at (8,8) so that
        // it ends on 9.
        for (int i = 0; i < 12; i++) {
            tap(RIGHT);
            tap(DOWN);
        }
        assertEquals(8, number("cursorCol"));
        assertEquals(8, number("cursorRow"));
        place();
        assertEquals("the next type with stock", 1, number("boatPick"));
        tap(FIRE);
        tap(KEY7);
        assertEquals(5, number("boatKind"));
        // An upright 1 by 3 unit stops at column 9 and row 7, so rows 7 to 9 fill the last three.
        for (int i = 0; i < 12; i++) {
            tap(RIGHT);
            tap(DOWN);
        }
        assertEquals("an upright three-cell unit reaches column 9", 9, number("cursorCol"));
        assertEquals("and ends on row 9", 7, number("cursorRow"));
        // Turning it to 3 by 1 there pulls the column back to 7 so columns 7 to 9 fit; the row
        // stays 7.
        tap(KEY7);
        assertEquals("laid down there, it is drawn back to end on column 9", 7,
                number("cursorCol"));
        assertEquals(7, number("cursorRow"));
        // Rotating only moved the cursor, so this unit was never placed.
        assertNull(this.<Boat[]>field("boats")[1]);
    }

    @Test
    public void placingAFullDeploymentAgainWaitsForEachConfirm() {
        toManualDeployment();
        // Ten places that keep the units apart, taken in the order the types come up.
        for (int[] at : new int[][] { { 0, 0 }, { 3, 0 }, { 7, 0 }, { 0, 3 }, { 3, 3 },
                { 6, 3 }, { 0, 6 }, { 2, 6 }, { 4, 6 }, { 6, 6 } }) {
            tap(FIRE);
            moveCursor(at[0], at[1]);
            place();
        }
        // After the tenth unit the confirm panel shows. DOWN then FIRE chooses to place again,
        // which clears every Boat.
        assertEquals("the confirm panel", 7, scene());
        tap(DOWN);
        tap(FIRE);
        assertEquals("placing again", 5, scene());
        assertEquals(0, BattleCanvas.boatCount);
        // Picking a unit and letting two frames pass must not place it; only the FIRE in place
        // does.
        tap(FIRE);
        frame();
        frame();
        assertEquals("the unit waits for its place", 0, BattleCanvas.boatCount);
        place();
    }

    /** A new game, manual deployment chosen, its largest unit type shown first. */
    private static void toManualDeployment() {
        newGameToDeployment();
        tap(DOWN);
        tap(FIRE);
        assertEquals(5, scene());
        tap(LEFT);
        tap(LEFT);
        tap(LEFT);
        assertEquals(0, number("boatPick"));
    }

    /** Confirms the unit at the cursor and plays until it stands. */
    private static void place() {
        int before = BattleCanvas.boatCount;
        tap(FIRE);
        assertTrue(flag("fireRequested"));
        // The last unit leads to the confirm panel (sceneState 7) instead of ending placement, so
        // either condition ends the wait.
        play("the unit to stand", () -> !flag("placingBoat") || number("sceneState") == 7);
        assertEquals(before + 1, BattleCanvas.boatCount);
    }
}
