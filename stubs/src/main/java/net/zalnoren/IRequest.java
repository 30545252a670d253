// Stand-in for the maker's request marker type: not served by any registry; only the members this project calls.
package net.zalnoren;

/**
 * Marker for the request beans sent to the HLK and connection servers.
 */
public interface IRequest {
}
