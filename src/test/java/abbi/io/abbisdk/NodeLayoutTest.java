/*
 * Tests NodeLayout, which places the FlowNodes of a map keyed by id, starting from a root id, on a
 * grid of cells. The tests check the grid's cell shapes, the order of node ids, each node's
 * position and cell contents. They also check which cells change as selection, hover, highlighting
 * and node state are updated.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.*;

import android.graphics.Point;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import abbi.io.abbisdk.model.FlowNode;

@RunWith(RobolectricTestRunner.class)
public class NodeLayoutTest {

    private final HashMap<Integer, FlowNode> nodes = new HashMap<>();

    /**
     * Builds a node labelled "L" plus its id, with text "T" plus its id and "x" plus its id; the
     * branch map is made only when a yes or no target is given.
     */
    private void node(int id, int type, Integer next, Integer yes, Integer no) {
        HashMap<String, Integer> b = null;
        if (yes != null || no != null) {
            b = new HashMap<>();
            b.put("yes", yes);
            b.put("no", no);
        }
        nodes.put(id, new FlowNode(id, type, "L" + id, new NodeContent.NodeText("T" + id, "x" + id), false, null, true, next, b));
    }

    // 1 branches: "no" to 3, "yes" to 2; 3 and the text node 2 both lead to 4.
    private NodeLayout smallFlow() {
        node(1, 5, null, 2, 3);
        node(2, 7, 4, null, null);
        node(3, 1, 4, null, null);
        node(4, 1, null, null, null);
        return new NodeLayout(nodes, 1, 0, false);
    }

    /**
     * Renders the grid row by row: a node cell as its id followed by any shape, any other cell as
     * its shape, with each row ending in "/".
     */
    private static String shapes(NodeLayout l) {
        StringBuilder sb = new StringBuilder();
        // The row count is the cell count over the width, so 8 cells at width 2 give 4 rows.
        for (int y = 0; y < l.cellCount() / l.getWidth(); y++) {
            for (int x = 0; x < l.getWidth(); x++) {
                Cell c = l.getCells()[x][y];
                sb.append(c instanceof NodeCell ? ((NodeCell) c).getId() + (c.shape == null ? "" : c.shape) : c.shape).append(' ');
            }
            sb.append('/');
        }
        return sb.toString();
    }

    @Test
    public void laysOutFlowAsNumberedCells() {
        NodeLayout l = smallFlow();
        assertEquals(8, l.cellCount());
        // Row 0 is blank, the root sits at (0,1) with a connector beside it, the "no" target 3
        // lies under the root, text node 2 is at (1,2), and 4 is at the bottom.
        assertEquals("blank blank /1 horizontal_vertical /3left 2right /4 blank /", shapes(l));
        assertEquals(Arrays.asList(1, 3, 2, 4), l.getNodeIds());
        assertEquals(new Point(1, 2), l.getPosition(2));
        NodeCell root = l.getNodeCell(new Point(0, 1)), text = l.getNodeCell(new Point(1, 2));
        assertTrue(root.root);
        assertEquals("L1", root.text);
        assertEquals(3, text.index);
        assertEquals("T2", text.text);
        assertEquals("x2", text.extra);
        assertEquals("L4", l.getNodeCell(new Point(0, 3)).text);
        // Connector and blank cells are not node cells, so looking them up gives null.
        assertNull(l.getNodeCell(new Point(1, 1)));
        assertNull(l.getNodeCell(new Point(2, 0)));
    }

    @Test
    public void nodeReachedAgainLowerIsPushedDownAndKeepsItsCell() {
        node(1, 5, null, 2, 3);
        node(2, 5, null, 3, null);
        node(3, 5, null, 6, 4);
        node(4, 5, null, 5, null);
        node(5, 1, null, null, null);
        node(6, 1, null, null, null);
        NodeLayout l = new NodeLayout(nodes, 1, 0, false);
        assertEquals(new Point(0, 3), l.getPosition(3));
        assertEquals(new Point(2, 4), l.getPosition(6));
        assertEquals(6, (int) l.getNodeCell(new Point(2, 4)).getId());
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 5), l.getNodeIds());
    }

    @Test
    public void updateSelectionReturnsChangedCellIndices() {
        NodeLayout l = smallFlow();
        // The returned numbers are row-major cell indices, y times width plus x: the selected
        // (1,2) is 5, the hovered root (0,1) is 2, and 4 and 6 change as well.
        assertEquals(new HashSet<>(Arrays.asList(2, 4, 5, 6)), l.updateSelection(new Point(1, 2)));
        assertTrue(l.getNodeCell(new Point(1, 2)).isSelected());
        assertTrue(l.getNodeCell(new Point(0, 1)).isHovered());
        // Moving the selection to (0,2) changes only the old and new selected cells, 5 and 4;
        // selecting the same point again changes nothing.
        assertEquals(new HashSet<>(Arrays.asList(4, 5)), l.updateSelection(new Point(0, 2)));
        assertTrue(l.updateSelection(new Point(0, 2)).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(2, 4, 5, 6)), l.updateSelection(null));
        assertFalse(l.getNodeCell(new Point(0, 2)).isSelected() || l.getNodeCell(new Point(0, 1)).isHovered());
        // Selecting by node id highlights node 3's cell only, and setNodeState writes state 4 into
        // node 2's cell.
        l.selectNode(3);
        l.setNodeState(2, 4);
        assertTrue(l.getNodeCell(new Point(0, 2)).highlighted);
        assertFalse(l.getNodeCell(new Point(1, 2)).highlighted);
        assertEquals(4, l.getNodeCell(new Point(1, 2)).state);
    }
}
