// Stand-in for the maker's HLK transport response bean: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A transport acknowledgement sent back through the messaging service.
 */
@XmlRootElement
public class HmsTransportResponse extends HmsMessage {
}
