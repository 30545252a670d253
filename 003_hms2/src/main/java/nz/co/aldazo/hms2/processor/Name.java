package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;

public class Name
{
    public Name(String namespaceID, String universalID, String universalIDType) throws ZalnoRenAddressException
    {
        this(namespaceID, universalID, universalIDType, true);
    }

    public Name(String namespaceID, String universalID, String universalIDType, boolean normaliseParts) throws ZalnoRenAddressException
    {
        this.namespaceID = namespaceID;
        this.universalID = universalID;
        this.universalIDType = universalIDType;
        clearBlankParts();

        if (normaliseParts)
            normaliseParts();
    }

    public Name(String rawName) throws ZalnoRenAddressException
    {
        int flowFlag = MessageProcessor.getFlowFlag();
        Parameters.checkEmptyString(rawName, strings[0]);

        if (rawName.trim().isEmpty())
            throw new IllegalArgumentException(strings[1] + rawName + "");

        this.rawName = rawName;

        int offset = 0;
        int idx = -1;

        parse:
        {
            if ((idx = rawName.indexOf(FIELD_DELIMITER, offset)) == -1)
            {
                this.namespaceID = rawName;
                if (flowFlag != 0)
                    break parse;
            }
            this.namespaceID = rawName.substring(offset, idx);

            if (idx == rawName.length() - 1)
                break parse;
            else
            {
                offset = idx + 1;
            }

            String name = rawName.substring(offset, rawName.length());

            if ((idx = name.indexOf(FIELD_DELIMITER)) == -1)
            {
                this.universalID = name;
                if (flowFlag != 0)
                    break parse;
            }
            this.universalID = name.substring(0, idx);

            if (idx == name.length() - 1)
                break parse;
            else
            {
                offset = idx + 1;
            }

            this.universalIDType = name.substring(offset, name.length());
        }

        clearBlankParts();
        normaliseParts();
    }

    public boolean useNamespaceId()
    {
        if (universalID != null && universalIDType != null)
            return false;
        else return true;
    }

    private void clearBlankParts()
    {
        if (namespaceID != null && namespaceID.trim().isEmpty())
            namespaceID = null;

        if (universalID != null && universalID.trim().isEmpty())
            universalID = null;

        if (universalIDType != null && universalIDType.trim().isEmpty())
            universalIDType = null;
    }

    private void normaliseParts() throws ZalnoRenAddressException
    {
        int mode = MessageProcessor.getMode();

        if (namespaceID == null && (universalID == null || universalIDType == null))
            throw new ZalnoRenAddressException(strings[4] + rawName + "");

        if (universalID == null || universalIDType == null)
        {
            this.namespaceID = DotNetNaming.fromDotNetName(namespaceID);
            if (mode == 0)
                return;
        }

        if (universalIDType.equalsIgnoreCase(strings[2]))
            this.universalID = DotNetNaming.fromDotNetName(universalID);
    }

    public String getName()
    {
        if (rawName != null)
            return rawName;

        String name = namespaceID == null ? "" : namespaceID;

        if (universalID == null || universalIDType == null)
            return name;

        name += "";

        name += universalID;

        name += "";

        name += universalIDType;
        return name;
    }

    public String getNamespaceID()
    {
        return namespaceID;
    }

    public String getUniversalID()
    {
        return universalID;
    }

    public String getUniversalIDType()
    {
        return universalIDType;
    }

    public String getUniversalIdAndType()
    {
        return universalID + FIELD_DELIMITER + universalIDType;
    }

    public boolean universalTypeIdIsHlkEdi()
    {
        return universalIDType.equalsIgnoreCase(strings[3]);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    private String rawName;
    public String namespaceID;
    private String universalID;
    private String universalIDType;
    public static final char FIELD_DELIMITER = '^';
    public static final String HLK_EDI = "";
    private static final String[] strings;
    // Decodes the packed string table used by this class.
    static
    {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0004';
        int position = -1;
        int seed = 5;
        boolean lastSet = false;

        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            int index = 0;

            do
            {
                int mask;
                switch (index % 7)
                {
                case 0:
                    mask = 9;
                    break;

                case 1:
                    mask = 88;
                    break;

                case 2:
                    mask = 47;
                    break;

                case 3:
                    mask = 115;
                    break;

                case 4:
                    mask = 18;
                    break;

                case 5:
                    mask = 63;
                    break;

                default:
                    mask = 95;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            }
            while (index < chars.length);

            decoded[count++] = new String(chars).intern();

            if ((position += partLength) < packedLength)
            {
                partLength = packed.charAt(position);
                continue;
            }

            if (lastSet)
                break;

            packed = "";
            packedLength = packed.length();
            partLength = '\u0006';
            position = -1;
            seed = 7;
            lastSet = true;
        }

        strings = decoded;
    }
}
