/*
 * Drives the battle scene through the Emulator helpers, one frame or key press at a time, and
 * checks the rules by reading the canvas's shared grids and fields. The player fires at
 * playerCells, where the fleet of Ship units stands. The computer fires at enemyCells, where the
 * deployed Boat units stand. The private helpers compose the tests: playersTurn fires a miss or
 * plays the air strike, and computersTurn plays frames until the turn comes back, recording each
 * new shot with the hunt state after it. missAnywhere, destroyFleet and strikeAt aim the player's
 * shots. The class hook brings the emulator to the menu once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest extends Emulator {
    @BeforeClass
    public static void toMenu() {
        startToMenu();
    }

    @Test
    public void playersShotMissesHitsAndDestroysAUnitAnd7TogglesTheGrid() {
        newGameToDeployment();
        autoDeployToBattle();
        // Key 7 turns showGrid off and back on.
        tap(KEY7);
        assertFalse(BattleCanvas.showGrid);
        tap(KEY7);
        assertTrue(BattleCanvas.showGrid);
        // From column 9, a press of RIGHT must leave the cursor where it is.
        moveCursor(9, 0);
        tap(RIGHT);
        assertEquals("the cursor stays on the 10-column board", 9, number("cursorCol"));

        // Unit 0 of the fleet is 2 by 2, so four shots take cellCount from 4 down to 0, and
        // shipCount drops only on the last.
        Ship ship = this.<Ship[]>field("fleet")[0];
        assertEquals(4, ship.cellCount);
        shoot(ship.col, ship.row);
        assertTrue(BattleCanvas.playerCells[ship.col][ship.row].shot);
        assertEquals(3, ship.cellCount);
        assertTrue("a hit keeps the turn", flag("playerTurn"));
        // FIRE on the square just shot must not start a shot.
        tap(FIRE);
        assertFalse("a cell already shot cannot be chosen", flag("pendingShot"));
        shoot(ship.col + 1, ship.row);
        shoot(ship.col, ship.row + 1);
        assertEquals(10, BattleCanvas.shipCount);
        shoot(ship.col + 1, ship.row + 1);
        assertEquals(0, ship.cellCount);
        assertEquals(9, BattleCanvas.shipCount);
        // Each in-grid square of the 4 by 4 block from col - 1, row - 1 is body or ring, and all
        // must be shot after the fourth hit.
        for (int c = ship.col - 1; c <= ship.col + 2; c++) {
            for (int r = ship.row - 1; r <= ship.row + 2; r++) {
                if (c >= 0 && c < 10 && r >= 0 && r < 10) {
                    assertTrue("the cells around are revealed", BattleCanvas.playerCells[c][r].shot);
                }
            }
        }

        // A miss marks the square, which lets drawBack show its decoration, and passes the turn.
        int[] cell = missAnywhere();
        assertTrue(BattleCanvas.playerCells[cell[0]][cell[1]].shot);
        assertTrue(BattleCanvas.playerCells[cell[0]][cell[1]].marked);
        assertFalse("a miss passes the turn", flag("playerTurn"));
    }

    @Test
    public void computersTurnShootsUnshotCellsUntilItMisses() {
        newGameToDeployment();
        autoDeployToBattle();
        missAnywhere();
        // The miss passes the turn, so computersTurn has frames to play.
        List<int[]> shots = computersTurn(new ArrayList<int[]>());
        assertFalse(shots.isEmpty());
        for (int i = 0; i < shots.size(); i++) {
            int[] shot = shots.get(i);
            // Only the last shot of a computer turn may miss, so shot i hits exactly when it is
            // not the last.
            boolean hit = BattleCanvas.enemyCells[shot[0]][shot[1]].occupied;
            assertEquals("all but the last shot hit", i < shots.size() - 1, hit);
        }
        assertTrue(flag("playerTurn"));
    }

    @Test
    public void computerHuntsNextToItsHitsAndADestroyedUnitEndsTheHunt() {
        newGameToDeployment();
        autoDeployToBattle();
        Boat[] boats = field("boats");
        List<int[]> hunted = new ArrayList<int[]>();
        // Loops until a computer shot hits a multi-cell unit and leaves huntMode off. Boat.hit
        // clears huntMode only on a unit's last cell, so that shot is the one that destroyed the
        // unit.
        while (true) {
            playersTurn();
            for (int[] shot : computersTurn(hunted)) {
                Boat boat = boatAt(boats, shot[0], shot[1]);
                if (boat != null && boat.width * boat.height > 1 && shot[3] == 0) {
                    assertEquals("the hunt ends on the unit's last cell", 0, boat.cellCount);
                    // shot[2] is the size of hunted, the hits gathered since the hunt began, so it
                    // must equal the unit's cell count; shot[4] is aiMode.
                    assertEquals("the hunt found every cell", boat.width * boat.height,
                            shot[2]);
                    assertEquals(0, shot[4]);
                    return;
                }
            }
        }
    }

    @Test
    public void airStrikeComesOnceOnTheFourthReturnAndCrossesRowAndColumn() {
        newGameToDeployment();
        autoDeployToBattle();
        List<int[]> hunted = new ArrayList<int[]>();
        // Four rounds of a miss and a computer turn, each opening with a frame in which the battle
        // scene must still run.
        for (int i = 0; i < 4; i++) {
            frame();
            assertEquals(10, scene());
            missAnywhere();
            computersTurn(hunted);
        }
        // The frame after the fourth computer turn brings the strike scene.
        frame();
        assertEquals(15, scene());
        Ship[] fleet = field("fleet");
        int[] left = new int[fleet.length];
        // Works out each unit's expected count after a strike on column 3 and row 6. Every unshot
        // body square on that cross costs one cell, and squares already shot are not counted
        // again.
        for (int i = 0; i < fleet.length; i++) {
            left[i] = fleet[i].cellCount;
            for (int c = 0; c < 10; c++) {
                for (int r = 0; r < 10; r++) {
                    if ((c == 3 || r == 6) && !BattleCanvas.playerCells[c][r].shot
                            && covers(fleet[i].col, fleet[i].row, fleet[i].width,
                                    fleet[i].height, c, r)) {
                        left[i]--;
                    }
                }
            }
        }
        // After the strike, every square of row 6 and column 3 is shot, and shipCount equals the
        // units with cells left.
        strikeAt(3, 6);
        for (int i = 0; i < 10; i++) {
            assertTrue(BattleCanvas.playerCells[i][6].shot);
            assertTrue(BattleCanvas.playerCells[3][i].shot);
        }
        int standing = 0;
        for (int i = 0; i < fleet.length; i++) {
            assertEquals("unit " + i, left[i], fleet[i].cellCount);
            standing += fleet[i].cellCount > 0 ? 1 : 0;
        }
        assertEquals(standing, BattleCanvas.shipCount);
        assertFalse("the strike passes the turn", flag("playerTurn"));
        // After another round the battle scene returns instead of a second strike.
        computersTurn(hunted);
        frame();
        assertEquals("one strike a stage", 10, scene());
    }

    @Test
    public void clearedStageLeadsToTheNextIntroAndALostStageToTheMenu() {
        newGameToDeployment();
        autoDeployToBattle();
        List<int[]> hunted = new ArrayList<int[]>();
        // Plays rounds until the computer is hunting and the player has no strike charge left, so
        // the stage ends with a hunt under way.
        do {
            playersTurn();
            computersTurn(hunted);
        } while (!BattleCanvas.huntMode || number("bonusCharges") > 0);
        // Stages 2, 3 and 4 are each reached by sinking the whole fleet, and each new stage must
        // open with the hunt cleared.
        for (int stage = 2; stage <= 4; stage++) {
            destroyFleet();
            assertEquals(20, scene());
            play("the next stage's intro", () -> scene() == 0);
            assertEquals(stage, number("stage"));
            assertFalse("the hunt stays with its stage", BattleCanvas.huntMode);
            assertEquals(0, BattleCanvas.aiMode);
            turnIntroPages();
            autoDeployToBattle();
        }
        // In stage 4 the player only misses until the computer destroys every Boat, and the strike
        // never comes.
        while (BattleCanvas.boatCount > 0) {
            playersTurn();
            assertEquals("no air strike in stage 4", 10, scene());
            computersTurn(hunted);
        }
        // A lost stage leads to the menu with Start selected and no game in progress, so DOWN
        // skips the disabled Continue.
        assertEquals(20, scene());
        play("the menu", () -> state() == 3);
        assertEquals(MENU_START, menuIndex());
        assertFalse(flag("gameStarted"));
        tap(DOWN);
        assertEquals("Continue is disabled", MENU_OPTION, menuIndex());
    }

    @Test
    public void leftSoftPausesAndResumesRightSoftGoesToTheMenuOnContinue() {
        newGameToDeployment();
        autoDeployToBattle();
        // The left soft key pauses (state 11) and resumes (state 4). The right soft key from the
        // pause goes to the menu with Continue selected, and FIRE there returns to the battle
        // scene.
        tap(SOFT_LEFT);
        assertEquals(11, state());
        tap(SOFT_LEFT);
        assertEquals(4, state());
        tap(SOFT_LEFT);
        tap(SOFT_RIGHT);
        assertEquals(3, state());
        assertEquals(MENU_CONTINUE, menuIndex());
        tap(FIRE);
        assertEquals(4, state());
        assertEquals(10, scene());
    }

    @Test
    public void soundOptionKeepsOrRestoresTheChoiceAndTheMusicFollowsIt() {
        // Leaves a running game first, so the Option entry is reached from the menu.
        if (state() == 4) {
            tap(SOFT_RIGHT);
        }
        Player music = field("audioPlayer");
        assertNotNull("the MIDI player (it needs an audio line)", music);
        // Sound starts on: choosing off and then cancelling must restore on, while choosing off
        // and then OK must keep it off.
        chooseSound(false, SOFT_RIGHT);
        assertTrue("CANCEL restores the choice", GameUtil.soundOn);
        chooseSound(false, SOFT_LEFT);
        assertFalse("OK keeps the choice", GameUtil.soundOn);
        selectMenu(MENU_START);
        tap(FIRE);
        // With sound off, the player must not be STARTED after a frame of play.
        play("the game", () -> state() == 4);
        frame();
        assertNotEquals(Player.STARTED, music.getState());
        tap(SOFT_RIGHT);
        // Turning sound on and continuing starts the music. Leaving to the menu stops it back to
        // PREFETCHED, the MMAPI state of a stopped but prefetched player.
        chooseSound(true, SOFT_LEFT);
        selectMenu(MENU_CONTINUE);
        tap(FIRE);
        frame();
        assertEquals(Player.STARTED, music.getState());
        tap(SOFT_RIGHT);
        assertEquals(Player.PREFETCHED, music.getState());
    }

    /**
     * Opens Option (state 7) and sets sound with LEFT for on or RIGHT for off, checking it takes
     * effect at once. It then leaves with softKey, which must reach the menu either way.
     */
    private static void chooseSound(boolean on, int softKey) {
        selectMenu(MENU_OPTION);
        tap(FIRE);
        assertEquals(7, state());
        tap(on ? LEFT : RIGHT);
        assertEquals(on, GameUtil.soundOn);
        tap(softKey);
        assertEquals(3, state());
    }

    /**
     * The player's turn: the air strike where it comes, or else a miss. Either passes the turn.
     * The frame first is the one that decides on the strike.
     */
    private static void playersTurn() {
        frame();
        // The strike aims at column 0, row 0, and strikeAt plays until the strike scene ends.
        if (scene() == 15) {
            strikeAt(0, 0);
        } else {
            assertEquals("the stage goes on", 10, scene());
            missAnywhere();
        }
    }

    /** The player fires at a cell that is neither shot nor taken by a unit. */
    private static int[] missAnywhere() {
        // Scans column by column and fires at the first square found, so the same board always
        // gives the same miss.
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                Cell cell = BattleCanvas.playerCells[c][r];
                if (!cell.shot && !cell.occupied) {
                    shoot(c, r);
                    return new int[] { c, r };
                }
            }
        }
        // Reached only when every square without a unit is already shot.
        throw new AssertionError("no cell left to miss");
    }

    /** The player fires at every cell of the computer's units that still stands. */
    private static void destroyFleet() {
        for (Ship ship : Emulator.<Ship[]>field("fleet")) {
            for (int c = ship.col; c < ship.col + ship.width; c++) {
                for (int r = ship.row; r < ship.row + ship.height; r++) {
                    // Skips squares already shot, since the first test shows that FIRE on one
                    // starts no shot.
                    if (!BattleCanvas.playerCells[c][r].shot) {
                        shoot(c, r);
                    }
                }
            }
        }
    }

    /** Aims the air strike at the cell once aiming starts and plays the strike out. */
    private static void strikeAt(int col, int row) {
        // Waits for aimActive before moving the cursor, then plays until the scene leaves 15.
        play("aiming", () -> flag("aimActive"));
        moveCursor(col, row);
        tap(FIRE);
        play("the strike", () -> scene() != 15);
    }

    /**
     * Plays the computer's turn a frame at a time and returns the cells it fired at, each with
     * what follows it: the count of hunted hits, huntMode (1 while it hunts) and aiMode. While it
     * hunts, each shot must lie next to a hit of the hunted unit; hunted collects them.
     */
    private static List<int[]> computersTurn(List<int[]> hunted) {
        List<int[]> shots = new ArrayList<int[]>();
        // shot is a snapshot of enemyCells taken before each frame, so a square counts as fired on
        // only if it turns shot during that frame.
        boolean[][] shot = new boolean[10][10];
        while (!flag("playerTurn") && scene() == 10) {
            // Read before the frame, so the neighbour rule applies only to shots fired while a
            // hunt was already on.
            boolean hunting = BattleCanvas.huntMode;
            for (int c = 0; c < 10; c++) {
                for (int r = 0; r < 10; r++) {
                    shot[c][r] = BattleCanvas.enemyCells[c][r].shot;
                }
            }
            frame();
            for (int c = 0; c < 10; c++) {
                for (int r = 0; r < 10; r++) {
                    Cell cell = BattleCanvas.enemyCells[c][r];
                    // Requiring effect as well separates a fired square from ring squares that
                    // Boat.hit turns shot without setting effect.
                    if (!shot[c][r] && cell.shot && cell.effect) {
                        if (hunting) {
                            assertTrue("a hunting shot at " + c + "," + r + " lies next to a hit",
                                    nextToAny(hunted, c, r));
                        } else {
                            // A shot fired outside a hunt starts a fresh list, so hunted holds
                            // only the hits of the current hunt.
                            hunted.clear();
                        }
                        if (cell.occupied) {
                            hunted.add(new int[] { c, r });
                        }
                        // The record is c, r, the hits in the hunt so far, then huntMode as 1 or 0
                        // and aiMode, both as they stand after the shot.
                        shots.add(new int[] { c, r, hunted.size(),
                                BattleCanvas.huntMode ? 1 : 0, BattleCanvas.aiMode });
                    }
                }
            }
        }
        return shots;
    }

    private static boolean nextToAny(List<int[]> cells, int c, int r) {
        for (int[] cell : cells) {
            // Orthogonal neighbours only: (4,5) is next to (4,6), while the diagonal (5,6) has
            // distance 2.
            if (Math.abs(cell[0] - c) + Math.abs(cell[1] - r) == 1) {
                return true;
            }
        }
        return false;
    }

    private static Boat boatAt(Boat[] boats, int c, int r) {
        for (Boat boat : boats) {
            // Returns the first boat covering the square, or null for open ground.
            if (covers(boat.col, boat.row, boat.width, boat.height, c, r)) {
                return boat;
            }
        }
        return null;
    }
}
