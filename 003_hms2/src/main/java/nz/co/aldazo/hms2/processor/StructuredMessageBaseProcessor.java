/*
 * Resolves sender and recipient addresses for structured (EDI) messages against
 * messaging-capability and alias lookups, and builds negative acknowledgements from content that
 * subclasses supply. checkMessagingCapabilities looks up the recipient, prefers a JMS capability
 * over an HTTP one, and calls the matching sender resolver (resolveSenderAccount or
 * resolveSenderCapability) before it writes endpoint, certificate and mode settings into the
 * MessageProxy. The alias helpers (overwriteAlias, setMessageProxyRecipient, isAliasChanged) share
 * one three-way rule: namespace ID when the universal ID or its type is missing, the universal ID
 * for the EDI type, otherwise an alias lookup. Message texts and profile keys come from the
 * STRINGS table, which the static initializer fills before any instance exists.
 */
package nz.co.aldazo.hms2.processor;

import java.security.cert.CertificateEncodingException;
import java.util.List;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Version;
import nz.co.aldazo.hms2.connection.global.response.LookupMessagingCapabilityResponse;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

import org.apache.commons.lang.StringUtils;

/**
 * A base class for processors meant to process structured messages. This class contains common functions required
 * for EDI messaging (that is, validating and creating addresses).
 */
public abstract class StructuredMessageBaseProcessor extends MessageProcessor {

    /**
     * Cached client application label; getHMSClientApplication builds it once per instance and
     * returns the cached value after that.
     */
    private String clientApplication;

    /** Encoded text used for messages and profile settings, decoded once when the class loads. */
    private static final String[] STRINGS;

    static {
        // The array holds 35 entries, and the two packed blocks together must fill it; a longer
        // total would throw ArrayIndexOutOfBoundsException while the class loads.
        String[] strings = new String[35];
        // The first block is decoded from index 0 with its own key, and the character literal is
        // used as the length of its first chunk.
        int count = decodeStrings("", 'Q', 20, strings, 0);
        // The second block continues at the index the first call returned, so its entries follow
        // on without a gap.
        decodeStrings("", '$', 125, strings, count);
        STRINGS = strings;
    }

    /**
     * Splits a packed block into length-prefixed chunks (the length of the first chunk is passed in)
     * and decodes each chunk into the target array.
     *
     * @return the next free index in the target array
     */
    private static int decodeStrings(String packed, int firstLength, int key, String[] target, int index) {
        // Chunks are read in sequence: the first one's length comes from the caller, and every
        // later chunk's length is the single character just after the previous chunk.
        int start = 0;
        int length = firstLength;
        while (true) {
            target[index++] = decodeString(packed.substring(start, start + length), key);
            start += length;
            // The loop ends only when the next start reaches or passes the end of the packed
            // block, and the index returned is one past the last entry written.
            if (start >= packed.length()) {
                return index;
            }
            // The char value itself is the length of the next chunk; the prefix character is then
            // skipped so that start points at the chunk's first character.
            length = packed.charAt(start);
            start++;
        }
    }

    /**
     * Each character is XORed with the key combined with a mask that depends on its position, so
     * applying the same routine twice with the same key gives back the input.
     */
    private static String decodeString(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int pos = 0;
        do {
            int mask;
            // The mask repeats every seven characters, so positions 0 and 7 use the same mask.
            switch (pos % 7) {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 27;
                    break;
                case 4:
                    mask = 92;
                    break;
                case 5:
                    mask = 61;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            pos++;
        } while (pos < chars.length);
        // intern() returns the canonical String instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }

    public StructuredMessageBaseProcessor(MessageSpec messageSpec) {
      super(messageSpec);
    }

    /**
     * @param messageSpec message specifications
     * @param outgoingSerialID serial id
     */
    public StructuredMessageBaseProcessor(MessageSpec messageSpec, int outgoingSerialID) {
        super(messageSpec, outgoingSerialID);
    }

    /**
     * No positive acknowledgement is built at this level, so callers always receive null from this
     * method.
     */
    @Override
    protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy proxy)
            throws ProcessingException {

        return null;

    }
    /**
     * Builds the client application name with its version and caches it.
     *
     * @return the client application information
     */
    protected synchronized String getHMSClientApplication() {
        // The synchronized method plus the null check mean the label is built at most once per
        // instance, and later changes to the profile setting have no effect on it.
        if(clientApplication == null) {
            clientApplication = STRINGS[8];

            // When the profile setting is blank, the label stays the bare base text with no
            // version appended.
            String appNoRevisionNo = SystemProfile.getProfileSetting(STRINGS[19]);
            if(StringUtils.isNotBlank(appNoRevisionNo)) {
                final Version version = new Version(appNoRevisionNo);

                // Flat-file processors and two application types, compared ignoring case, get the
                // compact version without its build number; every other processor gets the compact
                // version without its update pack.
                if(this instanceof FlatFileMessageProcessor
                        || messageSpec.getApplicationType().equalsIgnoreCase(STRINGS[14])
                        || messageSpec.getApplicationType().equalsIgnoreCase(STRINGS[30])) {
                    clientApplication = clientApplication
                    + " "
                    + version.getCompactVersionWithoutBuildNumber();
                } else {
                    clientApplication = clientApplication
                    + " "
                    + version.getCompactVersionWithoutUpdatePack();
                }

            }
        }

        return clientApplication;
    }


    /**
     * Returns the first capability in list order whose interface is JMS; a null list or no match
     * gives null.
     */
    private MessagingCapability findJmsCapability(List<MessagingCapability> capabilities) {
        if(capabilities != null) {
            for(MessagingCapability cap : capabilities) {
                if(MessagingConstant.MessagingType.JMS == cap.getMessagingInterface()) {
                    return cap;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first capability in list order whose interface is HTTP; a null list or no match
     * gives null.
     */
    private MessagingCapability findHttpCapability(List<MessagingCapability> capabilities) {
        if(capabilities != null) {
            for(MessagingCapability cap : capabilities) {
                if(MessagingConstant.MessagingType.HTTP == cap.getMessagingInterface()) {
                    return cap;
                }
            }
        }

        return null;
    }

    /**
     * Resolves the sender for the JMS path. It tries the sender address first and falls back to
     * the sender field, requires a JMS capability, and records the EDI account in a MessageSender
     * on the proxy.
     */
    private void resolveSenderAccount(MessageProxy proxy) throws ZalnoRenAddressException,
        CommunicationException, ConnectionException, CertificateEncodingException {

        Name name = null;
        LookupMessagingCapabilityResponse response = null;
        String ediAccount = "";

        if(StringUtils.isNotBlank(proxy.getSenderAddress())) {
            name = new Name(proxy.getSenderAddress());
            // This lookup passes no LOINC code and restricts the result to JMS, unlike
            // resolveSenderCapability's lookup.
            response = lookupMessagingCapabilities(
                    userProfile,
                    toAliasKey(name),
                    null,
                    proxy.getServiceCategory(),
                    MessagingConstant.AddressType.SENDER.toString(),
                    MessagingConstant.MessagingType.JMS.toString());
            ediAccount = response.getEdiAccount();

        }
        // The fallback also runs when a lookup succeeded but returned a blank EDI account. After
        // the fallback, a blank account is passed on as it is.
        if (response == null || StringUtils.isBlank(ediAccount)) {

            name = new Name(proxy.getSender());
            response = lookupMessagingCapabilities(
                            userProfile,
                            toAliasKey(name),
                            null,
                            proxy.getServiceCategory(),
                            MessagingConstant.AddressType.SENDER.toString(),
                            MessagingConstant.MessagingType.JMS.toString());
            ediAccount = response.getEdiAccount();

        }

        // Capabilities come from whichever response was fetched last, so they belong to the same
        // Name used for the alias check below.
        MessagingCapability cap = findJmsCapability(response.getMessagingCapabilities());

        if(cap == null) {
            ZalnoRenAddressException e;
            e = new ZalnoRenAddressException(
                    STRINGS[15] + proxy.getSender() +
                        STRINGS[27]);
            // Address type 1 marks the error as a sender-side problem; checkMessagingCapabilities
            // uses 2 for the recipient.
            e.setAddressType(1);
            throw e;
        }

        if(isAliasChanged(name, proxy.getSender())) {
            // The alias is recorded only when the looked-up name differs from the sender under the
            // mailbox comparison rules.
            proxy.setSenderAlias(name.getName());
        }

        String senderAddress = proxy.getSenderAddress();

        // The MessageSender keeps the sender address as it came in; this path does not overwrite
        // it.
        proxy.setMessageSender(new MessageSender(senderAddress, proxy.getSender(),ediAccount));

    }

    /**
     * Resolves the sender for the HTTP path. The lookup passes the LOINC code and no
     * messaging-type filter, the returned EDI account must match the sender, and the sender
     * address is then replaced by the HTTP endpoint.
     */
    private void resolveSenderCapability(MessageProxy proxy) throws ZalnoRenAddressException,
        CommunicationException, ConnectionException, CertificateEncodingException {

        Name name = null;
        LookupMessagingCapabilityResponse response = null;

        if(StringUtils.isNotBlank(proxy.getSenderAddress())) {
            name = new Name(proxy.getSenderAddress());
            response = lookupMessagingCapabilities(
                    userProfile,
                    toAliasKey(name),
                    proxy.getLoincCode(),
                    proxy.getServiceCategory(),
                    MessagingConstant.AddressType.SENDER.toString());
        }

        // Same fallback rule as resolveSenderAccount: a missing address or a blank EDI account
        // causes a second lookup keyed on the sender field.
        if (response == null || StringUtils.isBlank(response.getEdiAccount())) {

            name = new Name(proxy.getSender());
            response = lookupMessagingCapabilities(
                    userProfile,
                    toAliasKey(name),
                    proxy.getLoincCode(),
                    proxy.getServiceCategory(),
                    MessagingConstant.AddressType.SENDER.toString());
        }
        // A blank EDI account skips the match check, so only a non-blank account that differs from
        // the sender is rejected.
        if (!StringUtils.isBlank(response.getEdiAccount()) &&
            !isMailboxSame(proxy.getSender(), response.getEdiAccount())) {

            ZalnoRenAddressException e;
            e = new ZalnoRenAddressException(
                    STRINGS[6] + proxy.getSender() + STRINGS[23] +
                    response.getEdiAccount() + STRINGS[33] + name.getName() + STRINGS[11]);
            e.setAddressType(1);

            throw e;
        }

        MessagingCapability cap = findHttpCapability(response.getMessagingCapabilities());

        if(cap == null) {
            ZalnoRenAddressException e;
            e = new ZalnoRenAddressException(
                    STRINGS[20] + proxy.getSenderAddress() +
                        STRINGS[22]);
            e.setAddressType(1);
            throw e;
        }

        if(isAliasChanged(name, proxy.getSender())) {
            proxy.setSenderAlias(name.getName());
        }

        // The sender address is overwritten only after both checks pass, so a thrown error leaves
        // it unchanged.
        proxy.setSenderAddress(cap.getMessagingAddress());
    }

    /**
     * Looks up the messaging capabilities of the recipient and updates the proxy with the
     * JMS endpoint, or with the HTTP endpoint when no JMS endpoint is available.
     *
     * @param proxy data container
     * @throws ZalnoRenAddressException error
     * @throws CommunicationException error
     * @throws ConnectionException error
     * @throws CertificateEncodingException error
     */
    protected void checkMessagingCapabilities(MessageProxy proxy) throws ZalnoRenAddressException,
        CommunicationException, ConnectionException, CertificateEncodingException {

        // A blank recipient address is rejected before any lookup is made.
        if(StringUtils.isBlank(proxy.getRecipientAddress())) {
            throw new ZalnoRenAddressException(STRINGS[31]);
        }

        Name name = new Name(proxy.getRecipientAddress());
        // The lookup is not filtered by messaging type, so one response can hold both JMS and HTTP
        // capabilities.
        LookupMessagingCapabilityResponse response = lookupMessagingCapabilities(userProfile,
                toAliasKey(name), proxy.getLoincCode(), proxy.getServiceCategory(),
                MessagingConstant.AddressType.RECIPIENT.toString());

        List<MessagingCapability> caps = response.getMessagingCapabilities();
        ZalnoRenAddressException e;
        MessagingCapability cap = findJmsCapability(caps);
        MessagingCapability httpCap = findHttpCapability(caps);
        if(cap == null && httpCap == null) {
            e = new ZalnoRenAddressException(
                    STRINGS[18] + proxy.getRecipientAddress() +
                        STRINGS[13]);
            // Address type 2 marks a recipient-side failure.
            e.setAddressType(2);
            throw e;
        }

        //if we have a jms endpoint then use this before http endpoint.
        if (cap != null) {
            // The sender is resolved before any proxy field is written, so a sender failure leaves
            // the recipient settings as they were.
            resolveSenderAccount(proxy);
            proxy.setMessagingInterface(cap.getMessagingInterface().toString());
            proxy.setEncryptionCertificate(cap.getEncryptionCertificate());
            // Both the recipient address and the lookup mailbox take the JMS messaging address.
            proxy.setRecipientAddress(cap.getMessagingAddress());
            proxy.setRecipientLookupMailbox(cap.getMessagingAddress());
            proxy.setServiceCategory(cap.getServiceCategory());
            //set recipient and alias
            proxy.setRecipient(response.getEdiAccount());
            if(isAliasChanged(name, proxy.getRecipient())) {
                proxy.setRecipientAlias(name.getName());
            }

            // SERVER mode turns encryption off on the client side; any other mode leaves the
            // proxy's current flag alone, so encryption is never switched on here.
            if (MessagingConstant.Mode.SERVER == cap.getEncryptionMode()) {
                proxy.setEncryptionEnabled(false);
            }

            if (MessagingConstant.Mode.SERVER == cap.getValidationMode()) {
                proxy.setValidationEnabled(false);
            }

            proxy.setEncryptionInterface(cap.getEncryptionInterface().toString());

        } else {

            resolveSenderCapability(proxy);

            proxy.setMessagingInterface(httpCap.getMessagingInterface().toString());
            proxy.setEncryptionCertificate(httpCap.getEncryptionCertificate());
            proxy.setRecipientAddress(httpCap.getMessagingAddress());
            proxy.setServiceCategory(httpCap.getServiceCategory());
            // On the HTTP path the recipient alias is always set, with no change check.
            proxy.setRecipientAlias(name.getName());

            // The recipient comes from a profile setting, with the second argument used as its
            // default, not from the lookup response.
            String recipient = SystemProfile.getProfileSetting(
                    STRINGS[1], STRINGS[4]);

            proxy.setRecipient(recipient);

            if (MessagingConstant.Mode.SERVER == httpCap.getEncryptionMode()) {
                proxy.setEncryptionEnabled(false);
            }

            if (MessagingConstant.Mode.SERVER == httpCap.getValidationMode()) {
                proxy.setValidationEnabled(false);
            }

            proxy.setEncryptionInterface(httpCap.getEncryptionInterface().toString());
        }
    }

    /**
     * Builds the key used for the alias lookup: the EDI universal ID, the universal ID and type
     * prefixed with '^', or the namespace ID when no universal ID is given.
     * @param name address to build the key for
     * @return the lookup key
     */
    private String toAliasKey(Name name) {
        // The Name must not be null. The table entry is passed as the parameter label for the
        // error.
        Parameters.checkNullPointer(name, Name.class, STRINGS[16]);

        // The order matters: a missing universal ID or type is checked first, so
        // universalTypeIdIsHlkEdi is only called when both are present.
        if(name.getUniversalID() == null || name.getUniversalIDType() == null) {
            return name.getNamespaceID();
        } else if(name.universalTypeIdIsHlkEdi()) {
            return name.getUniversalID();
        } else {
            String uIdAndType = name.getUniversalIdAndType();
            // A leading '^' is added only when it is missing. For example "A" becomes "^A", while
            // "^A" stays "^A", so the prefix is never doubled.
            if(uIdAndType.startsWith(Character.toString('^'))) {
                return uIdAndType;
            } else {
                return Character.toString('^') + uIdAndType;
            }
        }
    }

    /**
     * <p>This method contains common logic to overwrite the alias field </p>
     * @param recipient resolved recipient
     * @param recipientAddress actual recipient address
     * @param addressName address name used in error messages
     * @param useAliasService whether the alias service is consulted
     * @return flag to indicate if alias has been overwritten
     * @throws ZalnoRenAddressException
     */
    protected boolean overwriteAlias(Name recipient, String recipientAddress,
            String addressName, boolean useAliasService)
        throws ZalnoRenAddressException, CommunicationException, ConnectionException {

        // Returns true in exactly one case: no universal ID or type, no alias found, and a
        // namespace ID that differs from the address. Every other path returns false or throws.
        if(StringUtils.isBlank(recipientAddress)) {
            return false;
        } else if(recipient.getUniversalID() == null ||
           recipient.getUniversalIDType() == null) {

            String emailAlias = null;
            if(useAliasService) {
                emailAlias = lookupAlias(recipient.getNamespaceID());
            }

            // With the alias service off, emailAlias stays null, so only the namespace ID is
            // compared with the address.
            if(emailAlias == null && !isMailboxSame(recipient.getNamespaceID(), recipientAddress)) {
                return true;
            } else if(emailAlias != null && !isMailboxSame(emailAlias, recipientAddress)) {
                throwZalnoRenAddressException(addressName,
                        recipientAddress, recipient.getName(),
                        emailAlias);
                return false;
            }

            return false;

        } else if(recipient.universalTypeIdIsHlkEdi()) {

            // For the EDI type, the universal ID must match the address; a mismatch throws.
            if(isMailboxSame(recipient.getUniversalID(), recipientAddress)) {
                return false;
            } else {
                throwZalnoRenAddressException(addressName,
                        recipientAddress, recipient.getName(),
                        recipient.getUniversalID());
                return false;
            }

        } else {
            // An address that matches the profile setting (second argument as default) is accepted
            // without any alias lookup.
            String hospitalCode = SystemProfile.getProfileSetting(STRINGS[34], STRINGS[28]);
            if(isMailboxSame(recipientAddress, hospitalCode)) {
                return false;
            }

            String resolvedAlias = null;

            if(useAliasService) {
                resolvedAlias = lookupAlias(recipient.getUniversalIdAndType());
            }


            // Reaching here with the alias service off always throws, because resolvedAlias was
            // never assigned.
            if(resolvedAlias == null) {
                throw new ZalnoRenAddressException(
                        STRINGS[0] + addressName + STRINGS[2] + recipient.getName() + "");
            }



            if(!isMailboxSame(resolvedAlias, recipientAddress)) {
                throwZalnoRenAddressException(addressName,
                        recipientAddress, recipient.getName(),
                        resolvedAlias);
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Check if <b>recipientAddress</b> matched <b>addressName</b>
     * This method does not perform any updates on the MessageProxy
     *
     * @param recipient Resolved recipient
     * @param recipientAddress actual recipient
     * @param addressName address name used in error messages
     */
    protected boolean overwriteAlias(Name recipient, String recipientAddress,
            String addressName)
        throws ZalnoRenAddressException, CommunicationException, ConnectionException {
        // The three-argument form always consults the alias service.
        return overwriteAlias(recipient, recipientAddress, addressName, true);
    }

    /**
     * helper method to compare mailbox IDs after taking dot naming convention into consideration
     * @param mailbox1
     * @param mailbox2
     * @return
     */
    public static boolean isMailboxSame(String mailbox1, String mailbox2) {
        // Both IDs are first converted from dot naming and then compared ignoring case, so
        // mailboxes that differ only in dot form or letter case count as the same.
        return DotNetNaming.fromDotNetName(mailbox1).equalsIgnoreCase(
                DotNetNaming.fromDotNetName(mailbox2));
    }

    protected void throwZalnoRenAddressException(String addressName, String address,
            String resolvedAlias, String resolved) throws ZalnoRenAddressException {
        // Always throws. The text combines the address name, the name passed as resolvedAlias, the
        // resolved value, and the actual address, in that order.
        throw new ZalnoRenAddressException(
                STRINGS[29] + addressName + STRINGS[10] +
                resolvedAlias + STRINGS[24] + resolved +
                STRINGS[25] + address + "");
    }
    /**
     * assigns sender alias to the proxy if the sender wasn't resolved
     * @param name
     * @param proxy
     */
    protected void setSenderAlias(final Name name, final MessageProxy proxy) {
        if(isAliasChanged(name, proxy.getSender())) {
            proxy.setSenderAlias(name.getName());
        }
    }

    /**
     * Returns true when the address differs from the name. When the universal ID type equals a
     * fixed table entry, the universal ID is compared in place of the name.
     */
    private boolean isAliasChanged(final Name name, final String addr) {
        String compareName = name.getName();
        if(STRINGS[26].equals(name.getUniversalIDType())) {
            compareName = name.getUniversalID();
        }

        return !isMailboxSame(addr, compareName);

    }

    /**
     * assigns recipient alias to the proxy if the recipient wasn't resolved
     * @param name
     * @param proxy
     */
    protected void setRecipientAlias(final Name name, final MessageProxy proxy) {

        if(isAliasChanged(name, proxy.getRecipient())) {
            proxy.setRecipientAlias(name.getName());
        }
    }

    protected void setMessageProxyRecipient(final String address, final MessageProxy proxy) throws ZalnoRenAddressException, CommunicationException, ConnectionException{
        // A blank address is rejected here, before a Name is built from it.
        if(StringUtils.isBlank(address)) {
          throw new ZalnoRenAddressException(
              STRINGS[21]);
        } else {
          setMessageProxyRecipient(new Name(address), proxy);
        }
    }


    /**
     * Sets the proxy recipient using the same three-way rule as toAliasKey. Here the alias key for
     * universal IDs is built as universal ID, '^', then type, with no leading '^'.
     */
    protected void setMessageProxyRecipient(final Name dest, final MessageProxy proxy) throws ZalnoRenAddressException, CommunicationException, ConnectionException {

      final String name = dest.getName();

      try {
      if(dest.getUniversalID() == null || dest.getUniversalIDType() == null) {
          final String resolvedAlias = lookupAlias(dest.getNamespaceID());
          // A namespace ID with no alias falls back to the namespace ID itself, so this branch
          // does not throw on a missed lookup.
          if(resolvedAlias != null) {
            proxy.setRecipient(resolvedAlias);
          } else proxy.setRecipient(dest.getNamespaceID());

          // A null recipient, which happens when the namespace ID is null and no alias is found,
          // also causes the alias to be set.
          if(proxy.getRecipient() == null || isAliasChanged(dest, proxy.getRecipient())) {
            proxy.setRecipientAlias(name);
          }
        }  else if(dest.universalTypeIdIsHlkEdi()) {
            proxy.setRecipient(dest.getUniversalID());

          if(proxy.getRecipient() == null || isAliasChanged(dest, proxy.getRecipient())) {
            proxy.setRecipientAlias(name);
          }
        } else {
            final String resolvedAlias =
                lookupAlias(dest.getUniversalID() + '^' +dest.getUniversalIDType());

              if(resolvedAlias != null) {
               proxy.setRecipient(resolvedAlias); }

           // In the universal-ID branch an unresolved alias is an error, which differs from the
           // namespace branch.
           if(resolvedAlias == null)  {
             throw new ZalnoRenAddressException(STRINGS[12] + name);
           } else {
            proxy.setRecipient(resolvedAlias);
          }
           if(proxy.getRecipient() == null || isAliasChanged(dest, proxy.getRecipient())) {
            proxy.setRecipientAlias(name);
          }
        }
      } catch(CommunicationException ex) {
        throw ex;
      }catch(ConnectionException ex) {
        throw ex;
      } catch(ZalnoRenAddressException ex) {
            throw ex;
      } catch(Exception ex) {
            throw new ZalnoRenAddressException(STRINGS[9] + name + "", ex);
      }
      }

    @Override
    protected AcknowledgementProxy doCreateNegativeAcknowledgement(
            MessageProxy proxy, Exception e) throws ProcessingException {
        try {
            // The false flag asks the subclass for a processed, not raw, nack. Null content means
            // no acknowledgement is sent.
            byte[] nackMessage = createNackMessage(proxy, e, false);
            if(nackMessage == null) {
                return null;
            } else {
                return createAndProcessAcknowledgement(proxy, nackMessage);
            }
        } catch(ProcessingException ex) {
            // ProcessingException passes through as it is, and anything else is wrapped with a
            // fixed message.
            throw ex;
        } catch(Exception ex) {
            throw new ProcessingException(STRINGS[3], ex);
        }
    }

    /**
     * Creates a raw outgoing negative ack.
     *
     * @param proxy message proxy
     * @param nhaze the error being acknowledged
     * @return response
     * @throws ProcessingException error
     */
    @Override
    protected AcknowledgementProxy doCreateRawOutgoingNegativeAcknowledgement(
            MessageProxy proxy, Exception nhaze) throws ProcessingException {
        try {
            // The raw variant passes true and only builds the acknowledgement; it does not process
            // it.
            byte[] nackMessage = createNackMessage(proxy, nhaze, true);
            if(nackMessage == null) {
                return null;
            } else {
                return buildAcknowledgement(proxy, nackMessage);
            }
        } catch(ProcessingException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new ProcessingException(STRINGS[7], ex);
        }
    }

    /**
     * Creates the content of the Nack message. The sub-class needs to implement
     * this one.
     *
     * @param proxy message proxy
     * @param nhaze the error being acknowledged
     * @param rawOutgoingFlag flag indicating if the nack is raw
     * @return the negative acknowledgement content, or null if none is sent
     * @throws ProcessingException error
     */
    public abstract byte[] createNackMessage(MessageProxy proxy, Exception nhaze,
            boolean rawOutgoingFlag) throws ProcessingException;

    protected AcknowledgementProxy createAndProcessAcknowledgement(MessageProxy messageProxy,
            byte[] content) throws CommunicationException, ConnectionException,
            ProcessingException {

        AcknowledgementProxy ackProxy = buildAcknowledgement(messageProxy, content);

        // The acknowledgement is processed before it is returned, so the caller gets the proxy
        // after process has run.
        process(ackProxy);

        return ackProxy;
    }

    private AcknowledgementProxy buildAcknowledgement(MessageProxy messageProxy,
            byte[] content) throws CommunicationException,
            ConnectionException, ProcessingException {
        String filename = ackFilename(messageProxy);

        AcknowledgementProxy ackProxy = new AcknowledgementProxy();
        // Sender and recipient are swapped so the acknowledgement goes back to the original
        // sender.
        ackProxy.setSender(messageProxy.getRecipient());
        ackProxy.setRecipient(messageProxy.getSender());
        ackProxy.setContent(content);
        // Content is never null here, because both nack paths return early on null.
        ackProxy.setContentSize(content.length);
        ackProxy.setApplicationType(messageProxy.getApplicationType());
        ackProxy.setFilename(filename);
        ackProxy.setResponseTo(messageProxy.getMessageID());
        // Acknowledgement is disabled so the nack does not itself request an acknowledgement.
        ackProxy.setAcknowledgementEnabled(false);
        ackProxy.setCompressionEnabled(messageProxy.isCompressionEnabled());
        ackProxy.setEncryptionEnabled(messageProxy.isEncryptionEnabled());

        return ackProxy;
    }

    private String ackFilename(MessageProxy messageProxy) {
        String filename = messageProxy.getFilename();
        // A null or whitespace-only filename gives a fixed name.
        if(filename == null || filename.trim().length() == 0) {
            return STRINGS[17];
        }

        // Only the text after the last dot is replaced. For "a.b.txt", dotpos is 3, which keeps
        // "a.b" and appends the table suffix; a name with no dot gets a different suffix added to
        // the whole name.
        final int dotpos = filename.lastIndexOf('.');
        if(dotpos == -1) {
            filename = filename + STRINGS[5];
        } else {
            filename = filename.substring(0, dotpos) + STRINGS[32];
        }

        return filename;
    }

    /**
     * creates a negative acknowledgement message for a validation error
     * @param messageProxy
     * @return
     * @throws ProcessingException
     */
    public abstract byte[] createValidationErrorNackMessage(
            MessageProxy messageProxy) throws ProcessingException;

    /**
     * checks if the message proxy is an acknowledgement of type 2
     *
     * @param mp
     * @return
     */
    static boolean isTypedAcknowledgement(final MessageProxy mp) {
        // A null proxy fails instanceof, so the method returns false. It returns true only for an
        // AcknowledgementProxy whose type is 2.
        if((mp instanceof AcknowledgementProxy)
                && (2 == ((AcknowledgementProxy)mp).getAcknowledgementType())) {
        	return true;
        }

        return false;
    }
}
