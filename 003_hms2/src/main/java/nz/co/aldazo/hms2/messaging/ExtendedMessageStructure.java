package nz.co.aldazo.hms2.messaging;

import java.io.Serializable;

/**
 * <code>ExtendedMessageStructure</code>, extra structure that a processor can attach to a
 * {@link MessageProxy}; travels with the serialized proxy.
 */
public class ExtendedMessageStructure implements Serializable
{
	/**
	 * Fixed at 1. Changing it stops proxies serialized before the change from being read back.
	 */
	private static final long serialVersionUID = 1L;
}
