// Stand-in for the maker's global profile server client type: not served by any registry; no member of it is called here.
package net.zalnoren.profile.client;

/**
 * Client of the global profile server, as handed out by an IGpsConnectionClientFactory.
 */
public interface IGpsConnectionClient {
}
