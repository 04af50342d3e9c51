/*
 * Drags icons on the home screen with touch events made as a finger would, and flings between
 * screens. An icon is picked up and dropped on a cell, the dock or the delete zone. Each test
 * checks the views in the cell layouts and the item info they carry, and where it matters also the
 * launcher model and the stored row.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drags on the home screen, driven by touch events as a finger makes them, and the screens' moves. */
@RunWith(RobolectricTestRunner.class)
public class DragDropTest extends HomeUser {
    @Test
    public void dragFromCellToCell() {
        CellLayout top = screen(Workspace.SCREEN_TOP);
        pickUp(find(top, CALCULATOR));
        dropAt(cellCentre(top, 2, 1));
        View view = find(top, CALCULATOR);
        // The dragged view is shown again after the drop and keeps its screen.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertShown(top, CALCULATOR, 2, 1);
        assertEquals(Workspace.SCREEN_TOP, ((ItemInfo) view.getTag()).screen);
    }

    @Test
    public void dragFromScreenToDock() {
        CellLayout top = screen(Workspace.SCREEN_TOP);
        CellLayout dock = launcher.getDockspace().getCellLayout();
        pickUp(find(top, CALCULATOR));
        dropAt(cellCentre(dock, 2, 0));
        assertNull(find(top, CALCULATOR));
        View view = find(dock, CALCULATOR);
        // A drop on the dock rebuilds the icon as a DockImageView. Its item moves to the dock
        // screen but stays in the model's desktop items.
        assertTrue(view instanceof DockImageView);
        assertEquals(Dockspace.DOCK_SCREEN, ((ItemInfo) view.getTag()).screen);
        assertShown(dock, CALCULATOR, 2, 0);
        assertTrue(Launcher.getModel().getDesktopItems().contains(view.getTag()));
    }

    @Test
    public void dragOntoDeleteZone() {
        CellLayout top = screen(Workspace.SCREEN_TOP);
        ItemInfo info = (ItemInfo) find(top, CALCULATOR).getTag();
        delete(find(top, CALCULATOR));
        assertNull(find(top, CALCULATOR));
        // Deleting removes the stored row as well as the view and the model entry.
        assertNull(stored(info.id));
        assertFalse(Launcher.getModel().getDesktopItems().contains(info));
    }

    @Test
    public void flingMovesOneScreen() {
        Workspace workspace = launcher.getWorkspace();
        float y = cellCentre(screen(Workspace.SCREEN_TOP), 0, 1)[1];
        flingLeft(y);
        assertEquals(Workspace.SCREEN_RIGHT, workspace.getCurrentScreen());
        View right = workspace.getChildAt(Workspace.SCREEN_RIGHT);
        // After the fling, the workspace scroll rests exactly on the right screen's position.
        assertEquals(right.getLeft() + "," + right.getTop(), workspace.getScrollX() + "," + workspace.getScrollY());
        // No screen lies right of the right screen.
        flingLeft(y);
        assertEquals(Workspace.SCREEN_RIGHT, workspace.getCurrentScreen());
    }

    @Test
    public void screenIndexPastTheLastIsClamped() {
        Workspace workspace = launcher.getWorkspace();
        workspace.setCurrentScreen(workspace.getChildCount());
        // An index past either end is clamped to the first or the last screen.
        assertEquals(workspace.getChildCount() - 1, workspace.getCurrentScreen());
        workspace.setCurrentScreen(-3);
        assertEquals(0, workspace.getCurrentScreen());
    }
}
