package nz.co.aldazo.hms2;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.messaging.MessageSpec;

public class SharedFolder {
    private String sharedSpecName = null;
    private String specName = null;
    private String userApplicationType = null;
    private String sharedApplicationType = null;
    private boolean usingSharedFolder = false;
    private static final String[] strings;

    // Decode the string table
    static {
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        int key = 46;
        boolean lastTable = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 105;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else if (!lastTable) {
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\f';
                position = -1;
                key = 70;
                lastTable = true;
            } else {
                break;
            }
        }
        strings = decoded;
    }
    
    public SharedFolder( String application, Properties properties ){
        // Find the spec for the applications
        userApplicationType = application;
        specName = findSpecName( properties, application );
        // Only continue if we have an UserApplication Spec
        if( specName != null ){
            // Find the Shared application value
            sharedApplicationType = properties.getProperty( strings[3] + specName + strings[4] );

            // Find the Shared spec
            sharedSpecName = findSpecName( properties, sharedApplicationType );
            
            // Now we need to check if we are using folder sharing
            if( properties.getProperty( strings[2] + specName + strings[6] ) != null ){
                if( properties.getProperty( strings[2] + specName + strings[1] ).trim().equalsIgnoreCase( strings[0] ) )
                    usingSharedFolder = true;
            }
        }
    }
    
    public String getSpecName() {
        return specName;
    }
    
    public String getSharedSpecName() {
        return sharedSpecName;
    }
    
    public String getUserApplicationType() {
        return userApplicationType;
    }
    
    public String getSharedApplicationType() {
        return sharedApplicationType;
    }
    
    public boolean isUsingSharedFolder() {
        return usingSharedFolder;
    }
    
    /**
     * This method will try to find the spec name whose property value equals the given application.
     * @return the spec name, or null if none is found
     */
    private String findSpecName( Properties properties,  String application ){
        String answer = null;
        // Check for null
        if( application == null )
            return answer;
        // go through all properties
        String sourceApplication = application.trim();
        Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
        while( iter.hasNext() ){
            Map.Entry<Object, Object> entry = iter.next();
            String entryKey = (String) entry.getKey();
            
            // Only look at keys with the expected suffix
            if( !entryKey.toLowerCase().endsWith( strings[5] ))
                continue;
            
            // Now we know the unique spec name.
            int index = entryKey.indexOf( '.', 12 );
            if( index == -1 || index == 12 )
                continue;
            if( index == entryKey.length()-1 )
                continue;
            String possibleSpecName = entryKey.substring( 12, index );
            String entryValue = (String) entry.getValue();
            if( entryValue.equalsIgnoreCase( sourceApplication ) ){
                answer = possibleSpecName;
                break;
            }
        }
        
        return answer;
    }
    
    /**
     * This method will go through the messageSpecs looking for <code>specName</code> and, if the spec is not found, return -1
     */
    public static int getMessageSpecIndex( MessageSpec[] specs, String specName ){
        int answer = -1;
        // Check if spec and specName is null or not
        if( ( specs == null ) || ( specName == null ) ){
            return answer;
        }
        
        // go through specs
        for( int i = 0; i < specs.length; i++ ){
            MessageSpec spec = specs[ i ];
            String name = spec.getName();
            
            if( name.equalsIgnoreCase(specName) ){
                answer = i;
                break;
            }
        }
        
        return answer;
    }
    
    

}
