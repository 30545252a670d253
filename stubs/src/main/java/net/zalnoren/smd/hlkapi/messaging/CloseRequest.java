// Stand-in for the maker's HLK messaging request: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CloseRequest extends MessagingRequest {
}
