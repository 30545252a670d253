package nz.co.aldazo.hms2.security;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.SecurityException;

/**
 * <p>
 * Stores pending keys or key entries in memory for use by others.
 * </p>
 */
public abstract class InMemoryPendingKeyManager extends SinglePendingKeyManagerBase
{
    /** Holds the pending key entries. */
    private static Map pendingEntries = new HashMap();

    /** Messages and protection domain names used by this class. */
    private static final String[] STRINGS;

    static
    {
        //  The table is stored in two encoded parts, each made of length-prefixed chunks.
        String[] strings = new String[31];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int index = -1;
        int key = 17;
        boolean firstPart = true;
        while(true)
        {
            index++;
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do
            {
                int mask;
                switch(position % 7)
                {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 119;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            }
            while(position < chars.length);
            strings[count++] = new String(chars).intern();

            index += chunkLength;
            if(index < encodedLength)
            {
                chunkLength = encoded.charAt(index);
            }
            else if(firstPart)
            {
                //  The second part uses its own key.
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\u0015';
                index = -1;
                key = 1;
                firstPart = false;
            }
            else
            {
                break;
            }
        }
        STRINGS = strings;
    }

    /**
     * <p>
     * Constructs an InMemoryPendingKeyManager
     * </p>
     */
    public InMemoryPendingKeyManager()
    {
        super();
    }

    /**
     * <p>
     * Looks for pending key entries that match the specified parameters and
     * adds them to a list for return.  If no pending key entries match the
     * specified parameters then an empty list is returned.
     * </p>
     */
    private static List findPendingEntries(String userAccount, String keyUsageType, String protectionDomain, String passphrase)
    {
        List matching = new ArrayList();

        synchronized(pendingEntries)
        {
            List pendingEntriesKeys = new ArrayList();
            pendingEntriesKeys.addAll(pendingEntries.keySet());

            Iterator pendingEntriesKeysIterator = pendingEntriesKeys.iterator();
            while(pendingEntriesKeysIterator.hasNext())
            {
                String pendingEntryKey = (String) pendingEntriesKeysIterator.next();

                //  The key must start with the user account.
                if(pendingEntryKey.startsWith(userAccount + ""))
                {
                    //  The key must end with the key usage type, protection domain and passphrase.
                    if(pendingEntryKey.endsWith("" + keyUsageType + "" + protectionDomain + "" + passphrase))
                    {
                        //  Add the matching pending entry.
                        matching.add(pendingEntries.get(pendingEntryKey));
                    }
                }
            }
        }

        return matching;
    }

    /**
     * <p>
     * Removes any pending key entries that match the specified parameters.
     * </p>
     */
    private static void removePendingEntries(String userAccount, String keyUsageType, String protectionDomain)
    {
        synchronized(pendingEntries)
        {
            List pendingEntriesKeys = new ArrayList();
            pendingEntriesKeys.addAll(pendingEntries.keySet());

            Iterator pendingEntriesKeysIterator = pendingEntriesKeys.iterator();
            while(pendingEntriesKeysIterator.hasNext())
            {
                String pendingEntryKey = (String) pendingEntriesKeysIterator.next();

                //  The key must start with the user account.
                if(pendingEntryKey.startsWith(userAccount + ""))
                {
                    //  The key must contain the key usage type and protection domain.
                    if(pendingEntryKey.contains("" + keyUsageType + "" + protectionDomain + ""))
                    {
                        //  Remove the pending entries that have a matching starts and contains.
                        pendingEntries.remove(pendingEntryKey);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Stores the specified pending entry in memory under a key built from
     * the user account, the current time, the key usage type, the protection
     * domain and the passphrase.
     * </p>
     */
    private static void storePendingEntry(String userAccount, String keyUsageType, String protectionDomain, Object pendingEntry, String passphrase)
    {
        synchronized(pendingEntries)
        {
            //  Determine the key.
            String pendingEntryKey = userAccount + "" + System.currentTimeMillis() + "" + keyUsageType + "" + protectionDomain + "" + passphrase;

            //  Store the pending entry.
            pendingEntries.put(pendingEntryKey, pendingEntry);
        }
    }

    /**
     * <p>
     * Replaces the passphrase part of the keys of the pending entries that
     * match the specified parameters.  Fails if a matching entry was stored
     * with another passphrase.
     * </p>
     */
    private static void renamePendingEntries(String userAccount, String keyUsageType, String protectionDomain, String oldPassphrase, String newPassphrase) throws SecurityException
    {
        synchronized(pendingEntries)
        {
            List pendingEntriesKeys = new ArrayList();
            pendingEntriesKeys.addAll(pendingEntries.keySet());

            Iterator pendingEntriesKeysIterator = pendingEntriesKeys.iterator();
            while(pendingEntriesKeysIterator.hasNext())
            {
                String pendingEntryKey = (String) pendingEntriesKeysIterator.next();

                //  The key must start with the user account and contain the key usage type and protection domain.
                if(pendingEntryKey.startsWith(userAccount + "") && pendingEntryKey.contains("" + keyUsageType + "" + protectionDomain + ""))
                {
                    //  The passphrase follows the key usage type and protection domain.
                    String storedPassphrase = pendingEntryKey.substring(pendingEntryKey.indexOf("" + keyUsageType + "" + protectionDomain + ""))
                        .substring(("" + keyUsageType + "" + protectionDomain + "").length());

                    if(!oldPassphrase.equals(storedPassphrase))
                    {
                        throw new SecurityException(STRINGS[7]);
                    }

                    //  Store the pending entry again under the new passphrase.
                    Object pendingEntry = pendingEntries.remove(pendingEntryKey);
                    String renamedKey = pendingEntryKey.substring(0, pendingEntryKey.lastIndexOf(oldPassphrase)) + new String(newPassphrase);
                    pendingEntries.put(renamedKey, pendingEntry);
                }
            }
        }
    }

    /**
     * <p>
     * Method used for changing the passphrase required for using the
     * pending key entries for a specified protection domain.
     * </p>
     */
    @Override
    public void changePendingKeyEntriesPassword(String protectionDomain, char[] oldPassphrase, char[] newPassphrase) throws SecurityException
    {
        //  Check for null pointer and minimum array lengths.
        Parameters.checkMinimumArrayLength(oldPassphrase, char[].class, STRINGS[27], 1);
        Parameters.checkMinimumArrayLength(newPassphrase, char[].class, STRINGS[4], 1);

        //  The method protection domain parameter must be equal to the configured protection domain for entries.
        if(STRINGS[21].equals(protectionDomain))
        {
            //  Rename the pending key entries.
            renamePendingEntries(getUserAccount(), getKeyUsageType(), protectionDomain, new String(oldPassphrase), new String(newPassphrase));
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Method used for changing the passphrase required for using the
     * pending key pairs for a specified protection domain.
     * </p>
     */
    @Override
    public void changePendingKeyPairsPassword(String protectionDomain, char[] oldPassphrase, char[] newPassphrase) throws SecurityException
    {
        //  The method protection domain parameter must be equal to one of the configured protection domains.
        if(STRINGS[0].equals(protectionDomain) ||
            STRINGS[25].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkMinimumArrayLength(oldPassphrase, char[].class, STRINGS[18], 1);
            Parameters.checkMinimumArrayLength(newPassphrase, char[].class, STRINGS[19], 1);

            //  Rename the pending key pairs.
            renamePendingEntries(getUserAccount(), getKeyUsageType(), protectionDomain, new String(oldPassphrase), new String(newPassphrase));
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[26] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Retrieves the pending private key entry that matches the specified public key
     * and passphrase for a specified protection domain.
     * </p>
     */
    @Override
    public KeyStore.PrivateKeyEntry getPendingKeyEntry(PublicKey publicKey, String protectionDomain, char[] passphrase) throws SecurityException
    {
        //  The method protection domain parameter must be equal to the configured protection domain for entry.
        if(STRINGS[9].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkNullPointer(publicKey, PublicKey.class, STRINGS[23]);
            Parameters.checkMinimumArrayLength(passphrase, char[].class, STRINGS[1], 1);

            //  Ensure the key is a pending key.
            if(isKeyPending(protectionDomain))
            {
                //  Locate the pending entries.
                List pendingEntries = findPendingEntries(getUserAccount(), getKeyUsageType(), protectionDomain, new String(passphrase));

                //  Look through all the entries and find the one that matches.
                Iterator pendingEntriesIterator = pendingEntries.iterator();
                while(pendingEntriesIterator.hasNext())
                {
                    //  Get the pending key entry.
                    KeyStore.PrivateKeyEntry pendingEntry = (KeyStore.PrivateKeyEntry) pendingEntriesIterator.next();

                    //  Does the public key match?
                    if(BCFilePendingKeyManager.areEqualPublicKeys(publicKey, pendingEntry.getCertificate().getPublicKey()))
                    {
                        //  Return the pending entry.
                        return pendingEntry;
                    }
                }

                throw new SecurityException(STRINGS[6] + getKeyUsageType() + STRINGS[5] + protectionDomain + STRINGS[11] + getUserAccount());
            }
            else
            {
                throw new SecurityException(STRINGS[20] + getKeyUsageType() + STRINGS[28] + protectionDomain + STRINGS[8] + getUserAccount());
            }
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Retrieves the pending key pair that matches the specified public key
     * and passphrase for a specified protection domain.
     * </p>
     */
    @Override
    public KeyPair getPendingKeyPair(PublicKey publicKey, String protectionDomain, char[] passphrase) throws SecurityException, InvalidPassphraseException
    {
        //  The method protection domain parameter must be equal to one of the configured protection domains.
        if(STRINGS[15].equals(protectionDomain) ||
            STRINGS[2].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkNullPointer(publicKey, PublicKey.class, STRINGS[23]);
            Parameters.checkMinimumArrayLength(passphrase, char[].class, STRINGS[1], 1);

            //  Ensure the key is a pending key.
            if(isKeyPending(protectionDomain))
            {
                //  Locate the pending entries.
                List pendingEntries = findPendingEntries(getUserAccount(), getKeyUsageType(), protectionDomain, new String(passphrase));

                //  Look through all the entries and find the one that matches.
                Iterator pendingEntriesIterator = pendingEntries.iterator();
                while(pendingEntriesIterator.hasNext())
                {
                    //  Get the pending key entry.
                    KeyPair pendingKeyPair = (KeyPair) pendingEntriesIterator.next();

                    //  Does the public key match?
                    if(BCFilePendingKeyManager.areEqualPublicKeys(publicKey, pendingKeyPair.getPublic()))
                    {
                        //  Return the pending key pair.
                        return pendingKeyPair;
                    }
                }

                throw new SecurityException(STRINGS[30] + getKeyUsageType() + STRINGS[16] + protectionDomain + STRINGS[10] + getUserAccount());
            }
            else
            {
                throw new SecurityException(STRINGS[24] + getKeyUsageType() + STRINGS[13] + protectionDomain + STRINGS[22] + getUserAccount());
            }
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Method used for checking whether a pending key entry exists for
     * the specified protection domain.
     * </p>
     */
    @Override
    public boolean isKeyPending(String protectionDomain)
    {
        //  The method protection domain parameter must be equal to one of the configured protection domains.
        if(STRINGS[9].equals(protectionDomain) ||
            STRINGS[15].equals(protectionDomain) ||
            STRINGS[2].equals(protectionDomain))
        {
            synchronized(pendingEntries)
            {
                //  Iterate through all the pending key entries and keys.
                List pendingEntriesKeys = new ArrayList();
                pendingEntriesKeys.addAll(pendingEntries.keySet());

                Iterator pendingEntriesKeysIterator = pendingEntriesKeys.iterator();
                while(pendingEntriesKeysIterator.hasNext())
                {
                    String pendingEntryKey = (String) pendingEntriesKeysIterator.next();

                    //  The key must start with the user account.
                    if(pendingEntryKey.startsWith(getUserAccount() + ""))
                    {
                        //  The key must contain the key usage type and protection domain.
                        if(pendingEntryKey.contains("" + getKeyUsageType() + "" + protectionDomain + ""))
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Method used for removing all pending key entries for a specified
     * protection domain from a pending keys store.
     * </p>
     */
    @Override
    public void removeAllPendingKeyEntries(String protectionDomain) throws SecurityException
    {
        //  The method protection domain parameter must be equal to the configured protection domain for entries.
        if(STRINGS[9].equals(protectionDomain))
        {
            //  Remove the pending key entries.
            removePendingEntries(getUserAccount(), getKeyUsageType(), protectionDomain);
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Method used for removing all pending key pairs for a specified
     * protection domain from a public private key pair store.
     * </p>
     */
    @Override
    public void removeAllPendingKeyPairs(String protectionDomain) throws SecurityException
    {
        //  The method protection domain parameter must be equal to one of the configured protection domains.
        if(STRINGS[15].equals(protectionDomain) ||
            STRINGS[2].equals(protectionDomain))
        {
            //  Remove the pending key pairs.
            removePendingEntries(getUserAccount(), getKeyUsageType(), protectionDomain);
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Method used for removing the pending private key entries for a specified protection
     * domain.  The public key and passphrase are only checked for presence; all pending
     * key entries of the protection domain are removed.
     * </p>
     */
    @Override
    public void removePendingKeyEntry(PublicKey publicKey, String protectionDomain, char[] passphrase) throws SecurityException
    {
        //  The method protection domain parameter must be equal to the configured protection domain for entry.
        if(STRINGS[9].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkNullPointer(publicKey, PublicKey.class, STRINGS[17]);
            Parameters.checkMinimumArrayLength(passphrase, char[].class, STRINGS[1], 1);

            //  Remove all pending key entries.
            removeAllPendingKeyEntries(protectionDomain);
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Method used for removing the pending key pairs for a specified protection
     * domain.  The public key and passphrase are only checked for presence; all pending
     * key pairs of the protection domain are removed.
     * </p>
     */
    @Override
    public void removePendingKeyPair(PublicKey publicKey, String protectionDomain, char[] passphrase) throws SecurityException
    {
        //  The method protection domain parameter must be equal to one of the configured protection domains.
        if(STRINGS[15].equals(protectionDomain) ||
            STRINGS[2].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkNullPointer(publicKey, PublicKey.class, STRINGS[23]);
            Parameters.checkMinimumArrayLength(passphrase, char[].class, STRINGS[1], 1);

            //  Remove all pending key pairs.
            removeAllPendingKeyPairs(protectionDomain);
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Storage for a pending key entry in the specified protection domain,
     * protected by the specified passphrase.
     * </p>
     */
    @Override
    public void storePendingKeyEntry(String protectionDomain, KeyStore.PrivateKeyEntry pendingEntry, char[] passphrase) throws SecurityException
    {
        //  The method protection domain parameter must be equal to the configured protection domain for entry.
        if(STRINGS[9].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkNullPointer(pendingEntry, KeyStore.PrivateKeyEntry.class, STRINGS[14]);
            Parameters.checkMinimumArrayLength(passphrase, char[].class, STRINGS[3], 1);

            //  Store the pending private key entry.
            storePendingEntry(getUserAccount(), getKeyUsageType(), protectionDomain, pendingEntry, new String(passphrase));
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }

    /**
     * <p>
     * Storage for a pending key pair in the specified protection domain,
     * protected by the specified passphrase.
     * </p>
     */
    @Override
    public void storePendingKeyPair(String protectionDomain, KeyPair pendingKeyPair, char[] passphrase) throws SecurityException
    {
        //  The method protection domain parameter must be equal to one of the configured protection domains.
        if(STRINGS[15].equals(protectionDomain) ||
            STRINGS[2].equals(protectionDomain))
        {
            //  Check for null pointer and minimum array lengths.
            Parameters.checkNullPointer(pendingKeyPair, KeyPair.class, STRINGS[12]);
            Parameters.checkMinimumArrayLength(passphrase, char[].class, STRINGS[1], 1);

            //  Store the pending key pair.
            storePendingEntry(getUserAccount(), getKeyUsageType(), protectionDomain, pendingKeyPair, new String(passphrase));
        }
        else
        {
            throw new IllegalArgumentException(STRINGS[29] + protectionDomain + "");
        }
    }
}
