/*
 * CommonMark node carrying one integer color for colored text.
 */
package im.crisp.client.internal.markdown;

import java.util.regex.Pattern;

import org.commonmark.node.CustomNode;

public final class ColorNode extends CustomNode {

    /**
     * Matches ${color}[#RRGGBB](text) at the start of input; group 1 is the hex color with its
     * '#', and group 2 is the text before the first ')'.
     */
    public static final Pattern COLOR_PATTERN = Pattern.compile("^\\$\\{color\\}\\[(#[a-fA-F0-9]{6})\\]\\(([^\\)]+)\\)");

    private final int color;

    public ColorNode(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected String toStringAttributes() {
        return "color=" + color;
    }

}
