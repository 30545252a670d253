// Stand-in for the maker's HLK API signed request type: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.common;

/**
 * A request that carries a signature over its own data.
 */
public interface Signable {

    /** The bytes the signature is made over. */
    byte[] getSignedData();

    void setSignature(byte[] signature);
}
