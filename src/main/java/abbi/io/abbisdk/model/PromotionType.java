/*
 * Kinds of promotion; the impression tracker tests pass STATIC.
 */
package abbi.io.abbisdk.model;

public enum PromotionType {
    STATIC
}
