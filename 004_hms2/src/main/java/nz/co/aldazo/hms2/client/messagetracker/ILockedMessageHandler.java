/*
 * Contract for keeping an in-memory list of locked messages and persisting it when saveMessageList
 * is called.
 */
package nz.co.aldazo.hms2.client.messagetracker;

import java.util.List;

public interface ILockedMessageHandler {

    void saveMessageList();

    void addMessageToLockedList(LockedMessage lockedMessage);

    void removeMessageFromLockedList(LockedMessage lockedMessage);

    List<LockedMessage> getLockedMessageList();

    boolean isMessageOnTheList(LockedMessage message);
}
