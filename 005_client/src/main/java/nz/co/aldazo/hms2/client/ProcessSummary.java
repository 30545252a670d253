package nz.co.aldazo.hms2.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.aldazo.hms2.Parameters;

/**
 * Used to hold the results and messages of processed resources.
 *
 */
public class ProcessSummary {
    private Map<String, Results> results = new HashMap<String, Results>();
    private boolean hasQualifiers;
    private List<String> unknownTypes;
    private static final String[] STRINGS;

    // Decodes the string table: each packed part is prefixed by its length
    // and XOR-encoded with a repeating 7-value key.
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\r';
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 67;
                        break;
                    case 4:
                        key = 64;
                        break;
                    case 5:
                        key = 3;
                        break;
                    default:
                        key = 127;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = "".length();
            partLength = '\u0007';
            pos = -1;
        }
        STRINGS = decoded;
    }

    public boolean hasResult() {
        return results.size() > 0;
    }

    public void addSuccess(String name) {
        Parameters.checkEmptyString(name, STRINGS[6]);
        addSuccess(name, null);
    }

    public void addSuccess(String name, String qualifier) {
        Parameters.checkEmptyString(name, STRINGS[7]);
        String realName = ((qualifier != null && !qualifier.equals("")) ?
                           name + "" + qualifier : name);
        ResultsImpl r = (ResultsImpl)results.get(realName);
        if (qualifier != null) {
            hasQualifiers = true;
        }
        if (r == null) {
            r = new ResultsImpl();
            results.put(realName, r);
        }
        r.incrementSuccessCount(1);
    }

    public void addFailure(String name) {
        Parameters.checkEmptyString(name, STRINGS[12]);
        addFailure(name, null);
    }

    public void addFailure(String name, String qualifier) {
        Parameters.checkEmptyString(name, STRINGS[2]);
        String realName = ((qualifier != null && !qualifier.equals("")) ?
                           name + "" + qualifier : name);
        ResultsImpl r = (ResultsImpl)results.get(realName);
        if (qualifier != null) {
            hasQualifiers = true;
        }
        if (r == null) {
            r = new ResultsImpl();
            results.put(realName, r);
        }
        r.incrementFailureCount(1);
    }

    public void addMessage(String name, String message) {
        Parameters.checkEmptyString(name, STRINGS[12]);
        addMessage(name, null, message);
    }

    public void addMessage(String name, String qualifier, String message) {
        Parameters.checkEmptyString(name, STRINGS[7]);
        Parameters.checkEmptyString(message, STRINGS[13]);
        String realName = ((qualifier != null && !qualifier.equals("")) ?
                           name + "" + qualifier : name);
        ResultsImpl r = (ResultsImpl)results.get(realName);
        if (qualifier != null) {
            hasQualifiers = true;
        }
        if (r == null) {
            r = new ResultsImpl();
            results.put(realName, r);
        }
        r.addMessage(message);
    }

    public Results getResults(String name, String qualifyString) {
        Parameters.checkEmptyString(name, STRINGS[7]);
        String realName = ((qualifyString != null && !qualifyString.equals("")) ?
                           name + "" + qualifyString : name);
        return results.get(realName);
    }


    public List<Results> getUnknownResults(String prefix) {
        Parameters.checkEmptyString(prefix, STRINGS[7]);
        List<Results> list = new ArrayList<Results>();
        unknownTypes = new ArrayList<String>();
        for (String key : results.keySet()) {
            int firstSeparator = key.indexOf('%');
            if (firstSeparator != -1) {
                if (key.substring(firstSeparator + 1).startsWith(STRINGS[14]) &&
                    key.substring(0, firstSeparator).equals(prefix)) {
                    list.add(results.get(key));
                    if (key.length() > firstSeparator + 9) {
                        unknownTypes.add(key.substring(firstSeparator + 9));
                    }
                }
            }
        }
        return list;
    }

    public String getUnknownType(int index) {
        if(unknownTypes != null && index < unknownTypes.size()) {
            return unknownTypes.get(index);
        }

        return "";
    }

    public String getResultTable() {
        if (results.values().size() == 0) {
            return "";
        }

        int maxKeyLength = 4;
        int maxQualifyKeyLength = 12;

        for (String key : results.keySet()) {
            String justTheName = key;

            // Strip the 8-character marker before measuring.
            int unknownStart;
            if((unknownStart = justTheName.indexOf(STRINGS[3])) != -1) {
                justTheName = justTheName.substring(0, unknownStart)
                                .concat(justTheName.substring(unknownStart + 8));
            }

            if(hasQualifiers){
                int firstSeparator = justTheName.indexOf('%');
                if (firstSeparator != -1) {
                    int length = justTheName.substring(0, firstSeparator).length();
                    if (length > maxKeyLength) {
                        maxKeyLength = length;
                    }
                    length = justTheName.substring(firstSeparator + 1).length();
                    if (length > maxQualifyKeyLength) {
                        maxQualifyKeyLength = length;
                    }
                }
            } else {
                int length = justTheName.length();
                if (length > maxKeyLength) {
                    maxKeyLength = length;
                }
            }
        }
        maxKeyLength += 3;
        maxQualifyKeyLength += 3;
        StringBuilder sB = new StringBuilder();
        sB.append("\t").append(pad(STRINGS[8], maxKeyLength, true)).append("");
        if(hasQualifiers){
            sB.append(pad(STRINGS[0], maxQualifyKeyLength, true)).append("");
        }
        sB.append(pad(STRINGS[15], 12, true)).append("");
        sB.append(pad(STRINGS[11], 11, true)).append(STRINGS[9]);
        sB.append("\t").append(repeat('-', maxKeyLength)).append("");
        if(hasQualifiers){
            sB.append(repeat('-', maxQualifyKeyLength)).append("");
        }
        sB.append(repeat('-', 12)).append("");
        sB.append(repeat('-', 11)).append(STRINGS[4]);

        Set<String> keySet = results.keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        Arrays.sort(keys);
        String entityName = "";
        for (String key : keys) {
            String entityName2 = null;
            String entityName0 = null;
            if (hasQualifiers) {
                int firstSeparator = key.indexOf('%');
                if (firstSeparator == -1) {
                    continue;
                }
                entityName0 = " " + key.substring(0, firstSeparator);
                entityName2 = " " + key.substring(firstSeparator + 1);

                // Drop the 8-character marker from the qualifier column.
                int unknownStart;
                if((unknownStart = entityName2.indexOf(STRINGS[1])) != -1) {
                    entityName2 = " " + entityName2.substring(unknownStart + 8);
                }
            } else {
                entityName0 = " " + key;
            }
            Results result = results.get(key);

            String successCount = result.getSuccessCount() + STRINGS[10];
            String failureCount = result.getFailureCount() + STRINGS[5];

            if(entityName0.equals(entityName)){
                sB.append("\t").append(pad("",
                                           maxKeyLength, true)).append("");
            } else {
                sB.append("\t").append(pad(entityName0,
                                           maxKeyLength, true)).append("");
            }
            if(hasQualifiers){
                sB.append(pad(entityName2, maxQualifyKeyLength, true)).append("");
            }

            sB.append(pad(successCount, 12,
                          false)).append("");
            sB.append(pad(failureCount, 11,
                          false)).append(STRINGS[4]);
            entityName = entityName0;
        }
        return sB.toString();
    }

    private String pad(String s, int length, boolean toLeft) {
        StringBuilder sB = new StringBuilder(length);
        int toPad = length - s.length();
        if (toLeft) {
            sB.append(s);
        }
        for (int i = 0; i < toPad; i++) {
            sB.append(' ');
        }
        if (!toLeft) {
            sB.append(s);
        }
        return sB.toString();
    }

    private String repeat(char c, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = c;
        }
        return new String(chars);
    }

    private static class ResultsImpl implements Results {

        private int successCount;
        private int failureCount;
        private String[] messagesArray;
        private List<String> messageList = new ArrayList<String>();

        public ResultsImpl() {
        }

        public void incrementSuccessCount(int i) {
            successCount += i;
        }

        public void incrementFailureCount(int i) {
            failureCount += i;
        }

        public void addMessage(String message) {
            messageList.add(message);
            messagesArray = null;
        }

        @Override
        public int getSuccessCount() {
            return successCount;
        }

        @Override
        public int getFailureCount() {
            return failureCount;
        }

        @Override
        public String[] getMessages() {
            if (messagesArray == null) {
                messagesArray = messageList.toArray(new String[messageList.size()]);
            }
            return messagesArray;
        }
    }

    public static interface Results {

        public int getSuccessCount();

        public int getFailureCount();

        public String[] getMessages();
    }
}
