/*
 * Lays out a flow of FlowNode objects on a grid of cells and keeps per-cell display state for the
 * result. The constructor runs its steps in a fixed order. placeNode walks from the root depth
 * first and writes ids into grid and positions, and compactLayout moves nodes right where the cell
 * above holds an unrelated node. Then grid is dropped, every row moves down by one, and cells is
 * filled with NodeCell and blank LineCell objects. layoutChildren then walks the flow again,
 * writing line cells and calling drawConnector for paths that run back to the left. The later
 * methods read or change selection, hover, highlight and state flags on the built NodeCell
 * objects, and cellIndex numbers cells row by row.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import abbi.io.abbisdk.model.FlowNode;

public class NodeLayout {

    /**
     * Number of columns in cells. It stays 0 if the constructor fails before the cell-building
     * step.
     */
    public int width;
    public int height;
    /**
     * Indexed as cells[x][y]. After a full constructor run every slot holds a NodeCell or a
     * LineCell, and row 0 never holds a node.
     */
    public Cell[][] cells;
    /**
     * Node ids indexed as grid[column][row], nodeCount by nodeCount. Used only while placing and
     * compacting, in rows counted before the one-row shift.
     */
    public Integer[][] grid;
    /**
     * Node id to column (x) and row (y). Placement and compaction write it, the constructor then
     * adds 1 to every y, and all later methods read these shifted values.
     */
    public HashMap<Integer, Point> positions;
    /**
     * Size of the node map, used for both grid dimensions and as the column bound in
     * findFreeColumn.
     */
    public int nodeCount;

    public NodeLayout(HashMap<Integer, FlowNode> nodes, Integer rootId, int pathColor,  boolean localize) {
        try {
            positions = new HashMap<>();
            grid = new Integer[nodeCount = nodes.size()][nodeCount];

            // The root goes at column 0, row 0, and every reachable node is placed relative to it.
            placeNode(nodes, rootId, 0, 0);

            compactLayout(nodes);

            // With grid gone, shiftRight, shiftPredecessorsRight and moveNode do nothing from here on.
            grid = null;
            // lastBranchCol starts at -1, so when there is no type 5 node it can never equal
            // lastColumn.
            int lastBranchCol = -1;
            int lastColumn = 0;
            int lastRow = 0;

            for (Integer nodeId : positions.keySet()) {

                Point position = positions.get(nodeId);

                if (position != null) {
                    // The Point stored in positions is changed in place, so every node moves down
                    // one row and row 0 is left free in every column.
                    position.y += 1;

                    if (position.x > lastColumn) {
                        lastColumn = position.x;
                    }

                    if (position.y > lastRow) {
                        lastRow = position.y;
                    }

                    FlowNode node = nodes.get(nodeId);

                    if (node != null && node.getType() == 5 && position.x > lastBranchCol) {
                        lastBranchCol = position.x;
                    }
                }
            }

            // A type 5 node in the last column needs one more column to its right
            if (lastBranchCol == lastColumn) {
                lastColumn++;
            }

            // Example: nodes in columns 0 to 2 and rows 1 to 4 give width 3 and height 5, or width
            // 4 when a type 5 node sits in column 2.
            width = lastColumn + 1;
            height = lastRow + 1;

            cells = new Cell[width][height];

            for (Integer nodeId : positions.keySet()) {
                FlowNode node = nodes.get(nodeId);
                Point position = positions.get(nodeId);

                if (node != null && position != null) {
                    String text = null;
                    NodeContent.NodeText content = null;

                    // Only type 7 nodes take their text and extra data from getText. Other nodes,
                    // or a type 7 node without a text object, use the label, and a null result
                    // becomes an empty string.
                    if (node.getType() == 7) {
                        content = node.getText();
                    }

                    if (content == null) {
                        text = node.getLabel();
                    } else {
                        text = content.getText();
                    }

                    if (text == null) {
                        text = "";
                    }

                    // The third argument is true only for the cell at column 0, row 1, where the
                    // root was placed.
                    cells[position.x][position.y] = new NodeCell(node.getType(), text, position.x == 0 && position.y == 1,
                            node.isLocked(), position, node.getId(), pathColor, node.getStyle(),
                            content != null ? content.getExtra() : null, localize, node.isVisible());
                }
            }

            // Node cells are numbered from 1 in row-major order, the same order getNodeIds uses,
            // so the id at list index i belongs to the cell numbered i + 1.
            int index = 1;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (cells[x][y] != null) {
                        ((NodeCell) cells[x][y]).setIndex(index);
                        index++;
                    } else {
                        // Filling every empty slot lets drawConnector call setShape on any cell
                        // without meeting null.
                        cells[x][y] = new LineCell("blank");
                    }
                }
            }

            // Lines are drawn only after all cells exist, because layoutChildren writes line cells
            // into slots and drawConnector reshapes cells that are already there.
            layoutChildren(nodes, rootId);

        } catch (Exception e) {
            // A failure ends construction with whatever fields were already set, so cells may be
            // null or partly filled.
            Logger.error(e.getMessage());
        }
    }

    public int getWidth() {
        return width;
    }

    public int cellCount() {
        return width * height;
    }

    /**
     * Row-major index. Example: with width 4, cell (1, 2) gives 2 * 4 + 1 = 9.
     */
    public final int cellIndex(int x, int y) {
        return y * width + x;
    }

    public final void compactLayout(HashMap<Integer, FlowNode> nodes) {
        try {
            if (positions != null) {
                // The list is a snapshot of the Point objects taken before compaction. moveNode
                // stores new Point objects, so a moved node keeps its old coordinates in this
                // list.
                List<Point> points = new ArrayList<>(positions.values());

                Collections.sort(points, new Comparator<Point>() {
                    @Override
                    public int compare(Point a, Point b) {
                        if (a != null && b != null) {
                            if (a.y > b.y) {
                                return 1;
                            }
                            if (a.y < b.y) {
                                return -1;
                            }
                            if (a.x > b.x) {
                                return 1;
                            }
                            if (a.x < b.x) {
                                return -1;
                            }
                        }
                        return 0;
                    }
                });

                for (Point point : points) {
                    // Only points right of column 0 and below row 1 are checked, counted before
                    // the constructor's one-row shift. Points at y 2 or more keep the row read
                    // above them in shiftRight at 1 or more.
                    if (point.x > 0 && point.y > 1) {
                        shiftRight(nodes, point);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * If the node directly above an occupied cell does not lead to it by next id or "no" branch,
     * that upper node moves one column right. The target cell is checked the same way first, and
     * afterwards shiftPredecessorsRight moves the chain above the old cell along with it.
     */
    public final void shiftRight(HashMap<Integer, FlowNode> nodes, Point position) {
        if (grid != null && positions != null) {

            Integer prevId = null;

            if (grid[position.x][position.y] != null) {
                prevId = grid[position.x][position.y - 1];
            }

            if (prevId != null) {
                Point prevPosition = positions.get(prevId);

                if (prevPosition != null) {
                    FlowNode node = nodes.get(prevId);

                    if (!isDirectChild(grid[position.x][position.y], node)) {
                        Point newPosition = new Point(prevPosition.x + 1, prevPosition.y);

                        // Example: a node at (2, 3) has an upper neighbour at (2, 2) that leads
                        // elsewhere. shiftRight first runs on (3, 2), then the neighbour moves to
                        // (3, 2), and the chain above (2, 2) follows it into column 3.
                        shiftRight(nodes, newPosition);

                        moveNode(prevPosition, newPosition, prevId);

                        // prevPosition still holds the vacated cell, because moveNode replaced the
                        // map entry rather than changing this Point, so the walk upward starts
                        // from the old column.
                        shiftPredecessorsRight(nodes, prevPosition, prevId);
                    }
                }
            }
        }
    }

    /**
     * Walks upward from a moved node. While the node one row above, in the old column, leads
     * straight down to the moved node, that node also moves one column right, keeping a next/"no"
     * chain in one column. The walk stops at row 0, at an empty cell, or at a node that does not
     * lead to the one below it.
     */
    public final void shiftPredecessorsRight(HashMap<Integer, FlowNode> nodes, Point position, Integer nodeId) {
        if (grid != null && positions != null) {

            Integer prevId = null;

            if (position.y > 0) {
                prevId = grid[position.x][position.y - 1];
            }

            if (prevId != null) {
                FlowNode prevNode = nodes.get(prevId);

                if (prevNode != null && isDirectChild(nodeId, prevNode)) {

                    Point prevPosition = positions.get(prevId);

                    if (prevPosition != null) {
                        Point newPosition = new Point(prevPosition.x + 1, prevPosition.y);

                        moveNode(prevPosition, newPosition, prevId);

                        // The old prevPosition is passed so the next step reads the row above the
                        // cell just vacated.
                        shiftPredecessorsRight(nodes, prevPosition, prevId);
                    }
                }
            }
        }
    }

    public final void moveNode(Point position, Point newPosition, Integer nodeId) {
        if (grid != null && positions != null) {

            grid[position.x][position.y] = null;
            grid[newPosition.x][newPosition.y] = nodeId;

            // A copy is stored, so the caller's newPosition is not shared with the map and the
            // previous Point in positions is replaced rather than changed.
            positions.put(nodeId, new Point(newPosition));
        }
    }

    public Cell[][] getCells() {
        return cells;
    }

    public Point getPosition(Integer nodeId) {
        return positions != null ? positions.get(nodeId): null;
    }

    /**
     * Draws the flow's lines into cells by walking from nodeId. The straight child (next id, else
     * "no") and its subtree are handled first, then the "yes" branch. There is no visited set, so
     * a node reached from several parents is walked once per parent.
     */
    public final void layoutChildren(HashMap<Integer, FlowNode> nodes, Integer nodeId) {
        try {
            if (positions != null && nodeId != null) {

                FlowNode node = nodes.get(nodeId);
                Point position = positions.get(nodeId);

                if (node != null && position != null) {

                    HashMap<String, Integer> branches = node.getBranches();
                    Integer automatic = node.getNextId();
                    Integer childId = null;

                    if (automatic != null) {
                        childId = node.getNextId();
                    } else {
                        if (branches != null && branches.get("no") != null) {
                            childId = branches.get("no");
                        }
                    }

                    if (childId != null) {
                        Point childPosition = positions.get(childId);

                        // A vertical line fills the parent's column only when the child is at
                        // least two rows lower and not to the right. Example: parent (1, 2) and
                        // child (1, 5) fill (1, 3) and (1, 4).
                        if (cells != null && childPosition != null && position.x >= childPosition.x && childPosition.y - position.y > 1) {
                            for (int y = position.y + 1; y < childPosition.y; y++) {
                                cells[position.x][y] = new LineCell("vertical");
                            }
                        }

                        layoutChildren(nodes, childId);
                        drawConnector(position, childPosition);
                    }

                    if (branches != null) {

                        Point yesPosition = null;

                        boolean drawYes = false;

                        if (branches.get("yes") != null) {
                            Point yesNodePosition = positions.get(branches.get("yes"));

                            // A "yes" child right of the parent gets a horizontal line along the
                            // parent's row and a junction cell just above itself. Example: parent
                            // (0, 2) and yes node (2, 3) give a horizontal cell at (1, 2) and the
                            // junction at (2, 2).
                            if (yesNodePosition != null && yesNodePosition.x > position.x) {
                                if (cells != null) {
                                    cells[yesNodePosition.x][yesNodePosition.y - 1] = new LineCell("horizontal_vertical");
                                    yesPosition = new Point(yesNodePosition.x, yesNodePosition.y - 1);
                                    for (int x = position.x + 1; x < yesNodePosition.x; x++) {
                                        cells[x][position.y] = new LineCell("horizontal");
                                    }
                                }
                                drawYes = true;
                            }

                            layoutChildren(nodes, branches.get("yes"));
                        }

                        // When the "yes" child is missing or not to the right, the junction goes
                        // in the cell right of the parent, so a column past position.x must exist
                        // in cells.
                        if (!drawYes) {
                            if (cells != null) {
                                cells[position.x + 1][position.y] = new LineCell("horizontal_vertical");
                                yesPosition = new Point(position.x + 1, position.y);
                            }
                        }

                        // From the junction, a vertical line runs down to just above the "yes"
                        // node, and drawConnector adds the turn when that node lies left of the
                        // junction.
                        if (cells != null && yesPosition != null) {
                            if (positions.get(branches.get("yes")) != null) {
                                for (int y = yesPosition.y + 1; y < positions.get(branches.get("yes")).y; y++) {
                                    cells[yesPosition.x][y] = new LineCell("vertical");
                                }
                                drawConnector(yesPosition, positions.get(branches.get("yes")));
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    /**
     * Marks the row just above the child with a path: "left" at the child's column, "horizontal"
     * in between and "right" at the parent's column. Example: parent at x 3 and child (1, 5) give
     * left (1, 4), horizontal (2, 4) and right (3, 4). Nothing happens unless the child is
     * strictly left of the parent.
     */
    public final void drawConnector(Point parentPosition, Point childPosition) {
        try {
            if (cells != null && childPosition != null && parentPosition != null && childPosition.x < parentPosition.x) {

                cells[childPosition.x][childPosition.y - 1].setShape("left");

                for (int x = childPosition.x + 1; x < parentPosition.x; x++) {
                    cells[x][childPosition.y - 1].setShape("horizontal");
                }

                cells[parentPosition.x][childPosition.y - 1].setShape("right");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * True when either node's next id or its "no" branch equals childId, so node leads straight down
     * to childId.
     */
    public final boolean isDirectChild(Integer childId, FlowNode node) {
        if (node == null) {
            return false;
        }
        Integer automatic = node.getNextId();
        // A null childId never matches, since equals on a non-null Integer is false for null.
        if (automatic != null && automatic.equals(childId)) {
            return true;
        }
        Map<String, Integer> branches = node.getBranches();
        if (branches != null) {
            Integer no = branches.get("no");
            if (no != null && no.equals(childId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places nodeId at (col, row), then its children one row lower. A next id goes in the same
     * column; otherwise the "no" branch goes in the same column, and the "yes" branch goes in the
     * first free column to the right. A node already placed is not placed again: shiftNodeDown
     * moves it and its descendants only if row is lower, so a node reached from several parents
     * ends at least one row below each of them.
     */
    public final void placeNode(HashMap<Integer, FlowNode> nodes, Integer nodeId, int col, int row) {
        if (nodeId == null) {
            return;
        }

        try {
            FlowNode node = nodes.get(nodeId);

            if (node == null) {
                return;
            }

            if (positions != null && positions.get(node.getId()) != null) {
                shiftNodeDown(nodes, nodeId, row);
            } else {
                if (grid != null) {
                    grid[col][row] = node.getId();
                }
                if (positions != null) {
                    positions.put(node.getId(), new Point(col, row));
                }

                Integer childNodeId = null;
                int newRow = row + 1;

                if (node.getNextId() != null) {
                    childNodeId = node.getNextId();
                } else {
                    HashMap<String, Integer> branches = node.getBranches();

                    if (branches == null) {
                        return;
                    }

                    if (branches.get("no") != null) {
                        // The "no" branch is placed before the "yes" chain is measured, so nodes
                        // it already placed are not counted in the depth.
                        placeNode(nodes, branches.get("no"), col, newRow);
                    }

                    if (branches.get("yes") == null) {
                        return;
                    }

                    // Example: a node at row 2 whose "yes" chain has 3 unplaced nodes gives endRow
                    // 2 + 3 = 5, so rows 3 to 5 must be free in the chosen column.
                    int endRow = measureDepth(nodes, branches.get("yes"), row);
                    // When no column qualifies, col becomes -1. The next placeNode then writes
                    // grid[-1], which throws and is logged, and the "yes" branch stays unplaced.
                    col = findFreeColumn(col + 1, newRow, endRow, nodes);
                    childNodeId = branches.get("yes");
                }

                placeNode(nodes, childNodeId, col, newRow);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // Counts the not yet placed nodes along the next/"no" chain starting at rootId
    public final int measureDepth(HashMap<Integer, FlowNode> nodes, Integer rootId, int offset) {
        if (rootId == null) {
            return 0;
        }

        int depth = 0;

        try {
            FlowNode root = nodes.get(rootId);

            while (root != null) {
                if (positions != null && positions.containsKey(root.getId())) {
                    break;
                }

                depth++;

                Integer nextNodeId = null;

                if (root.getNextId() != null) {
                    nextNodeId = root.getNextId();
                } else {
                    HashMap<String, Integer> branches = root.getBranches();

                    if (branches != null && branches.get("no") != null) {
                        nextNodeId = branches.get("no");
                    } else {
                        break;
                    }
                }
                root = nodes.get(nextNodeId);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // placeNode passes the parent's row as offset, so the sum is the last row the chain would
        // fill. The walk also stops at a missing node or at one with neither a next id nor a "no"
        // branch.
        return offset + depth;
    }

    // Returns the first column from startCol on that is free from startRow to endRow, or -1
    public final int findFreeColumn(int startCol, int startRow, int endRow, HashMap<Integer, FlowNode> nodes) {
        try {
            int col = startCol;

            columns:
            while (col < nodeCount) {
                for (int row = startRow; row <= endRow; row++) {
                    if (grid != null && grid[col][row] != null) {
                        col++;
                        continue columns;
                    }

                    // The first column is also blocked beside a node that has branches without "yes"
                    if (col == startCol && startCol > 0 && grid != null) {
                        Integer prevNodeId = grid[startCol - 1][row];

                        if (prevNodeId != null) {
                            FlowNode prevNode = nodes.get(prevNodeId);

                            if (prevNode != null) {
                                HashMap<String, Integer> branches = prevNode.getBranches();

                                if (branches != null && branches.get("yes") == null) {
                                    col++;
                                    continue columns;
                                }
                            }
                        }
                    }
                }
                // Reached only when every row from startRow to endRow passed both checks.
                return col;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return -1;
    }

    /**
     * Moves a placed node down to row when row is greater than its current row, changing its Point
     * in positions in place, unlike moveNode. Then it asks its children for the row below the
     * requested one, through the next id or else both branches. Children are asked even when the
     * node did not move: a node at row 5 asked for row 3 stays, and its children are asked for row
     * 4. Unplaced children end the walk.
     */
    public final void shiftNodeDown(HashMap<Integer, FlowNode> nodes, Integer nodeId, int row) {
        if (nodeId == null) {
            return;
        }
        try {
            FlowNode node = nodes.get(nodeId);

            if (node == null) {
                return;
            }

            if (positions != null && positions.get(node.getId()) != null) {
                Point position = positions.get(node.getId());

                if (grid != null && row > position.y) {
                    grid[position.x][position.y] = null;
                    position.y = row;
                    grid[position.x][row] = nodeId;
                }

                Integer nextNodeId = null;
                int newRow = row + 1;
                HashMap<String, Integer> branches = node.getBranches();

                if (node.getNextId() != null) {
                    nextNodeId = node.getNextId();
                } else {
                    if (branches == null) {
                        return;
                    }

                    if (branches.get("no") != null) {
                        shiftNodeDown(nodes, branches.get("no"), row + 1);
                    }

                    if (branches.get("yes") == null) {
                        return;
                    }

                    nextNodeId = branches.get("yes");
                }

                shiftNodeDown(nodes, nextNodeId, newRow);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public NodeCell getNodeCell(Point position) {
        // Returns null for line cells, for positions at or past width or height, and while cells
        // is null.
        if (cells != null && position != null && position.x < width && position.y < height) {
            Cell cell = cells[position.x][position.y];

            if (cell instanceof NodeCell) {
                return (NodeCell) cell;
            }
        }
        return null;
    }

    public void setNodeState(Integer nodeId, int state) {
        try {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // positions holds one point per id, so the constructor builds at most one node
                    // cell for any id.
                    if (cells != null && cells[x][y] != null && cells[x][y] instanceof NodeCell && ((NodeCell) cells[x][y]).getId().equals(nodeId)) {
                        ((NodeCell) cells[x][y]).setState(state);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * With a position, the node cell there becomes selected and every other node cell hovered.
     * With null, both flags are cleared on all node cells. A position on a line cell selects none
     * and hovers all. Each node cell whose flag changed is returned as its cellIndex value; for
     * example, (1, 2) with width 4 gives 9.
     */
    public HashSet<Integer> updateSelection(Point position) {
        HashSet<Integer> updatedCells = new HashSet<>();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof NodeCell) {
                    NodeCell cell = (NodeCell) cells[x][y];

                    boolean isSelected = cell.isSelected();
                    boolean isHovered = cell.isHovered();
                    boolean selected = position != null && position.x == x && position.y == y;
                    boolean hovered = position != null && !(position.x == x && position.y == y);

                    if (isSelected != selected) {
                        cell.setSelected(selected);
                        updatedCells.add(cellIndex(x, y));
                    }

                    if (isHovered != hovered) {
                        cell.setHovered(hovered);
                        updatedCells.add(cellIndex(x, y));
                    }
                }
            }
        }

        return updatedCells;
    }

    public void selectNode(Integer nodeId) {
        try {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Only cells whose id equals nodeId are highlighted; the rest are cleared, so
                    // a null nodeId clears them all.
                    if (cells != null && cells[x][y] != null && cells[x][y] instanceof NodeCell) {
                        ((NodeCell) cells[x][y]).setHighlighted(((NodeCell) cells[x][y]).getId().equals(nodeId));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public List<Integer> getNodeIds() {
        List<Integer> ids = new ArrayList<>();

        // Ids come in row-major order, the order the constructor used when numbering cells from 1.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof NodeCell) {
                    ids.add(((NodeCell) cells[x][y]).getId());
                }
            }
        }

        return ids;
    }
}
