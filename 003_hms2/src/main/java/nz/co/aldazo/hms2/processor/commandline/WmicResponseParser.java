package nz.co.aldazo.hms2.processor.commandline;

public class WmicResponseParser {

    // region Public Methods
    public String parseSingleWmicResponse(String headerValue, String rawResponse) {

        String trimmedResult = rawResponse.trim();

        String[] split = trimmedResult.split("\n");

        if (isValidResponse(headerValue, split))
            return extractValue(trimmedResult);
        else
            return defaults[0];

    }
    // endregion

    // region Internal
    public static final String REGISTERED_SYMBOL = "";
    private static boolean available;
    // endregion

    // region Private Methods
    private boolean isValidResponse(String headerName, String[] split) {
        return split.length == 2 && matchesHeader(headerName, split);
    }

    private boolean matchesHeader(String headerName, String[] split) {
        return headerName.equalsIgnoreCase(split[0].trim()) && !split[1].equals("");
    }

    private String extractValue(String result) {
        String stripped = stripHeader(result);
        String[] split = stripped.split("\n");
        return split[1].trim();
    }

    private String stripHeader(String result) {
        return result.replace(defaults[1], "");
    }

    private static final String[] defaults;

    static {
        String[] decoded = new String[2];

        int outParseIndex = 0;

        String txt = "";
        int strTmpLen = txt.length();
        setAvailable(false);
        char end = '\u0007';
        int i = -1;
        G_outer:
        while (true) {
            i++;
            char[] arr = txt.substring(i, i + end).toCharArray();
            int internalFlag = 127;
            int internalLen = arr.length;
            int k = 0;

            do {

                int reg;

                switch (k % 7) {
                    case 0:
                        reg = 119;
                        break;

                    case 1:
                        reg = 51;
                        break;

                    case 2:
                        reg = 41;
                        break;

                    case 3:
                        reg = 52;
                        break;

                    case 4:
                        reg = 125;
                        break;

                    case 5:
                        reg = 86;
                        break;

                    default:
                        reg = 38;
                        break;
                }

                arr[k] = (char) (arr[k] ^ (internalFlag ^ reg));
                k++;
            } while (k < internalLen);

            String resultStr = new String(arr).intern();

            decoded[outParseIndex++] = resultStr;

            i += end;

            if (i < strTmpLen) {
                end = txt.charAt(i);
                continue G_outer;
            }
            break;
        }

        defaults = decoded;
    }

    public static void setAvailable(boolean clean) {
        WmicResponseParser.available = clean;
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean isUnavailable() {
        if (!isAvailable()) {
            return true;
        }
        return false;
    }
    // endregion

}
