/*
 * Gives a cta string together with its long id.
 */
package abbi.io.abbisdk;

public interface CtaProvider {
    String getCta();

    long getCtaId();
}
