/*
 * Turns a list of strings into a root with one leaf child for each string after the first.
 */
package dk.dalvidex.borgerapp.api;

import java.util.ArrayList;
import java.util.List;

public final class PathNode {
    public List<PathNode> children;
    public String name;
    public int index;

    String displayIndex;

    private PathNode(String name, int index) {
        this.name = name;
        this.displayIndex = "" + (index + 1);
        this.index = index;
    }

    /**
     * Example: [a, b, c] gives children b (index 0, display "1") and c (index 1, display "2"). An
     * empty list makes subList throw.
     */
    public PathNode(List<String> parts) {
        buildChildren(parts.subList(1, parts.size()));
    }

    private void buildChildren(List<String> parts) {
        children = new ArrayList<>();
        int i = 0;
        for (String s : parts) {
            children.add(new PathNode(s, i++));
        }
    }
}
