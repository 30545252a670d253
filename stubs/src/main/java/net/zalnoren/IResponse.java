// Stand-in for the maker's net.zalnoren common library: not served by any registry; only the members this project calls.
package net.zalnoren;

/**
 * A reply from one of the maker's servers: a result code (0 for success) and
 * its message.
 */
public interface IResponse {

    int getCode();

    String getMessage();
}
