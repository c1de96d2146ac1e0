package im.crisp.client.internal.markdownsyntax;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.markdown.ImageLinkProcessor;
import im.crisp.client.internal.markdown.ColorNode;
import im.crisp.client.internal.video.VideoLink;

import io.noties.markwon.AbstractMarkwonPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.commonmark.internal.InlineParserImpl;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;
import org.commonmark.parser.Parser;

/**
 * Adds the chat's own inline syntax to the markdown parser: ${youtube|vimeo|dailymotion}[title](id)
 * becomes a video link, and ${color}[#RRGGBB](text) becomes colored text. Images outside links are
 * then wrapped in links to themselves.
 */
public final class SyntaxPlugin extends AbstractMarkwonPlugin {

    @NonNull
    public static SyntaxPlugin create() {
        return new SyntaxPlugin();
    }

    private SyntaxPlugin() {
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        // Every inline parse goes through the syntax parser, which wraps the default one.
        builder.inlineParserFactory(SyntaxInlineParser::new);
        // Post-processors run on the finished tree, so the nodes put in place of placeholders are
        // already there.
        builder.postProcessor(new ImageLinkProcessor());
    }

    /**
     * Swaps each syntax match for a placeholder, lets the default inline parser handle the whole
     * content, then puts the syntax nodes where their placeholders ended up. A placeholder that
     * lands in code or in a link destination gets its original text back.
     */
    private static final class SyntaxInlineParser implements InlineParser {

        /**
         * A noncharacter, so it never occurs in real text. The char after it is the match index
         * in the private use area.
         */
        private static final char MARKER = '\uFDD0';
        /**
         * Match index 0 maps to U+E000, and index 5 to U+E005.
         */
        private static final char FIRST_INDEX = '\uE000';
        /**
         * U+E000 to U+F8FF holds 6400 chars, so at most 6400 matches can be replaced per input.
         */
        private static final int MAX_MATCHES = '\uF8FF' - FIRST_INDEX + 1;

        private final InlineParser defaultParser;

        private SyntaxInlineParser(@NonNull InlineParserContext context) {
            // All standard inline parsing is left to the library's default parser.
            defaultParser = new InlineParserImpl(context);
        }

        @Override
        public void parse(String input, Node block) {
            final List<Node> nodes = new ArrayList<>();
            // The original text of each match, at the same index as its node, used to undo
            // placeholders that must not become nodes.
            final List<String> sources = new ArrayList<>();
            final StringBuilder content = new StringBuilder(input.length());

            // Start of the text that has not been copied to the content yet.
            int start = 0;
            // Both syntaxes start with '$', so the scan jumps from one '$' to the next.
            int index = input.indexOf('$');

            // Once MAX_MATCHES is reached there is no index char left, so the rest of the input
            // stays plain text.
            while (index != -1 && nodes.size() < MAX_MATCHES) {
                // Both patterns start with '^', which matches at the region start.
                final Matcher videoMatcher = VideoLink.VIDEO_LINK_PATTERN.matcher(input)
                        .region(index, input.length());
                final Matcher colorMatcher = ColorNode.COLOR_PATTERN.matcher(input)
                        .region(index, input.length());

                final Node node;
                final int end;
                // Video syntax is tried before color syntax at the same '$'.
                if (videoMatcher.find()) {
                    node = VideoLink.toNode(new VideoLink(videoMatcher.group(1), videoMatcher.group(2), videoMatcher.group(3)));
                    end = videoMatcher.end();
                } else if (colorMatcher.find()) {
                    // parseColor throws on a color string it cannot read.
                    node = new ColorNode(Color.parseColor(colorMatcher.group(1)));
                    // The colored text may hold markdown of its own.
                    defaultParser.parse(colorMatcher.group(2), node);
                    end = colorMatcher.end();
                } else {
                    // This '$' starts no match, so it stays as plain text and the scan moves to
                    // the next '$'.
                    index = input.indexOf('$', index + 1);
                    continue;
                }

                // Text before the match is copied unchanged, then the marker and the index char
                // take the match's place. For example, the third match becomes U+FDD0 U+E002.
                content.append(input, start, index)
                        .append(MARKER)
                        .append((char) (FIRST_INDEX + nodes.size()));
                nodes.add(node);
                sources.add(input.substring(index, end));

                // The scan resumes after the match, so a '$' inside a match is never tried again.
                start = end;
                index = input.indexOf('$', end);
            }
            content.append(input, start, input.length());

            // The default parser sees two plain chars for each match, so the markdown around a
            // match parses as it would around text.
            defaultParser.parse(content.toString(), block);

            // With no matches there is nothing to put back, and the tree is left as parsed.
            if (!nodes.isEmpty()) {
                block.accept(new PlaceholderVisitor(nodes, sources));
            }
        }
    }

    /**
     * Walks the parsed block once. Placeholders in text become their nodes, and anywhere else they
     * get their original text back.
     */
    private static final class PlaceholderVisitor extends AbstractVisitor {

        @NonNull
        private final List<Node> nodes;
        @NonNull
        private final List<String> sources;

        private PlaceholderVisitor(@NonNull List<Node> nodes, @NonNull List<String> sources) {
            this.nodes = nodes;
            this.sources = sources;
        }

        /**
         * Returns the match index of the placeholder at the given position, or -1 if there is
         * none.
         */
        private int placeholderAt(@NonNull String text, int position) {
            // A marker that is the last char, or is followed by an index outside the match list,
            // is not a placeholder.
            if (text.charAt(position) != SyntaxInlineParser.MARKER || position + 1 >= text.length()) {
                return -1;
            }
            final int index = text.charAt(position + 1) - SyntaxInlineParser.FIRST_INDEX;
            return (index >= 0 && index < nodes.size()) ? index : -1;
        }

        @Nullable
        private String restore(@Nullable String text) {
            if (text == null || text.indexOf(SyntaxInlineParser.MARKER) == -1) {
                return text;
            }

            final StringBuilder builder = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                final int index = placeholderAt(text, i);
                if (index != -1) {
                    builder.append(sources.get(index));
                    // Skips the index char of the placeholder just restored.
                    i++;
                } else {
                    builder.append(text.charAt(i));
                }
            }
            return builder.toString();
        }

        @Override
        public void visit(Text text) {
            final String literal = text.getLiteral();
            // Text without a marker is left as it is.
            if (literal.indexOf(SyntaxInlineParser.MARKER) == -1) {
                return;
            }

            // Start of the literal text not yet placed before the node.
            int start = 0;
            for (int i = 0; i < literal.length(); i++) {
                final int index = placeholderAt(literal, i);
                if (index == -1) {
                    continue;
                }

                if (i > start) {
                    // Every piece is inserted before the text node in turn, so the pieces keep
                    // their order once the node is removed.
                    text.insertBefore(new Text(literal.substring(start, i)));
                }
                final Node node = nodes.get(index);
                // A node placed once already only gives its text a second time.
                text.insertBefore(node.getParent() == null ? node : new Text(sources.get(index)));

                i++;
                // Moves start past the marker and its index char.
                start = i + 1;
            }
            if (start < literal.length()) {
                text.insertBefore(new Text(literal.substring(start)));
            }
            // Unlinking during the walk works because AbstractVisitor takes the next sibling
            // before it visits each child.
            text.unlink();
        }

        @Override
        public void visit(Code code) {
            code.setLiteral(restore(code.getLiteral()));
        }

        @Override
        public void visit(HtmlInline htmlInline) {
            // Inline HTML also keeps the original syntax as text.
            htmlInline.setLiteral(restore(htmlInline.getLiteral()));
        }

        @Override
        public void visit(Link link) {
            link.setDestination(restore(link.getDestination()));
            link.setTitle(restore(link.getTitle()));
            // Children are still visited, so placeholders in the link text become nodes.
            visitChildren(link);
        }

        @Override
        public void visit(Image image) {
            image.setDestination(restore(image.getDestination()));
            image.setTitle(restore(image.getTitle()));
            // Alt text children are visited too, so their placeholders become nodes.
            visitChildren(image);
        }
    }
}
