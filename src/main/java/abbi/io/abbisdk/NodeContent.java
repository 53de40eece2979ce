/*
 * Groups node content types; NodeText pairs a node's text with an extra string, both fixed at
 * construction and possibly null.
 */
package abbi.io.abbisdk;

/**
 * The content shown by a node.
 */
public class NodeContent {

    public static class NodeText {

        private String text;
        private String extra;

        public NodeText(String text, String extra) {
            this.text = text;
            this.extra = extra;
        }

        public String getText() {
            return text;
        }

        public String getExtra() {
            return extra;
        }
    }
}
