// Stand-in for the maker's HLK API reply bean: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.IResponse;

/**
 * Reply of the HLK messaging and transformation services: a result code (0 when the request
 * was carried out) and a message.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseServiceImpl implements IResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
