/*
 * Holds the shared Markwon render prop under which a text color is stored.
 */
package im.crisp.client.internal.markdown;

import io.noties.markwon.Prop;

public abstract class ColorProps {

    public static final Prop<Integer> COLOR = Prop.of("color");

    private ColorProps() {
    }

}
