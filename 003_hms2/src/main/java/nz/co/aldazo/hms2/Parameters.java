package nz.co.aldazo.hms2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * 
 * A class to check for programming errors.
 * <br>
 * This class contains a number of static methods that check method parameters and throw
 * appropriate exceptions for programming errors. Null pointers, zero length strings, objects
 * that do not satisfy required conditions, file/directory not found, negative values.
 * <br>
 * This class is normally used in constructors, setters and the like.
 */
public class Parameters {

	private static final String[] messages;
    private static final String[] arraySuffixes;

    static {
        String[] strings = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0002';
        int pos = -1;
        int key = 127;
        boolean lastPart = false;
        int[] mask = {57, 65, 102, 98, 99, 127, 14};
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] ^= key ^ mask[index % 7];
            } while (++index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // second packed part, decoded with its own key
            lastPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '#';
            pos = -1;
            key = 67;
        }
        messages = strings;
        String[] tempSuffixList = {"", messages[0], messages[2], messages[10]};
        arraySuffixes = tempSuffixList;
    }
	
	
	/**
	 * Checks that an object is not null.
	 * 
	 * @param obj the object to check
	 * 
	 * @param cls the type of the object
	 * 
	 * @param name the java variable name of the object
	 */
	public static void checkNullPointer(Object obj, Class cls, String name) {
		if (obj == null) {
			throw new NullPointerException(messages[3] + describeType(cls) + " "
					+ name);
		}
	}

	/**
	 * Checks that a string is not null or an empty string.
	 * 
	 * @param str
	 *            the string to check
	 * 
	 * @param name
	 *            the java variable name of the string
	 */
	public static void checkEmptyString(String str, String name) {
		if (str == null || str.trim().length() == 0) {
			throw new IllegalArgumentException(messages[14] + name);
		}
	}
	
	/**
	 * Checks that a object is an array of at least one element.
	 * 
	 * @param array
	 *            the array to check
	 * 
	 * @param clazz
	 *            the java class name of the array
	 * 
	 * @param name
	 *            the java variable name of the array
	 */
	public static void checkZeroLengthArray(Object array, Class clazz, String name) {
		checkMinimumArrayLength(array, clazz, name, 1);
	}
	
	/**
	 * Checks that a object is an array of a minimum number of elements.
	 * 
	 * @param array
	 *            the array to check
	 * 
	 * @param clazz
	 *            the java class name of the array
	 * 
	 * @param name
	 *            the java variable name of the array
	 * 
	 * @param min
	 *            the minimum acceptable array length
	 */
	public static void checkMinimumArrayLength(Object array, Class clazz, String name, int min) {
		checkNullPointer(array, clazz, name);
		boolean tooShort = false;
		try {
			tooShort = Array.getLength(array) < min;
		}
		catch (IllegalArgumentException ex) {
			// not an array: nothing to check
		}
		if (tooShort) {
			if (min == 1) {
				throw new IllegalArgumentException(messages[28] + describeType(clazz) + " "
						+ name);
			}
			else {
				throw new IllegalArgumentException(messages[13] + min + messages[11] + describeType(clazz) + " "
						+ name);
			}
		}
	}
	
	/**
	 * Checks that an index value is within the bounds specified.
	 * 
	 * @param index
	 *            the index to check
	 * 
	 * @param min
	 *            minimum allowed index (inclusive)
	 * 
	 * @param max
	 *            maximum allowed index (inclusive)
	 * 
	 * @param name
	 *            the java variable name of the index
	 */
	public static void checkIndexOutOfBounds(int index, int min, int max, String name) {
		if(index < min || index > max) {
			throw new java.lang.IndexOutOfBoundsException(messages[26]+min+messages[27]+max+messages[20]+name+messages[6]+index+"");
		}
	}
	
	/**
	 * Checks that an index value is within the bounds of a passed array.
	 * 
	 * @param index
	 *            the index to check
	 * 
	 * @param array
	 *            the array to check bounds for
	 * 
	 * @param name
	 *            the java variable name of the index
	 */
	public static void checkArrayIndexOutOfBounds(int index, Object array, String name) {
		int length = Array.getLength(array);		
		if(index < 0 || index >= length) {
			throw new java.lang.ArrayIndexOutOfBoundsException(messages[12]+(length-1)+messages[23]+name+messages[4]+index+"");
		}
	}

	/**
	 * Checks that a number is positive (not zero or negative).
	 * 
	 * @param number
	 *            the number to check
	 *
	 * @param name
	 *            the java variable name of the number
	 */
	public static void checkNonPositiveValue(long number, String name) {
		if (number < 1) {
			throw new IllegalArgumentException(messages[17] + name +  messages[6] + number + "");
		}
	}
	
	/**
	 * Checks that a number is not negative (can be zero or greater).
	 * 
	 * @param number
	 *            the number to check
	 * 
	 * @param name
	 *            the java variable name of the number
	 */
	public static void checkNegativeValue(long number, String name) {
		if (number < 0) {
			throw new IllegalArgumentException(messages[19] + name +  messages[6] + number + "");
		}
	}

	/**
	 * Checks that an object is serializable.
	 * 
	 * @param obj
	 *            the object to check
	 * 
	 * @param cls
	 *            the java class name of the object
	 * 
	 * @param name
	 *            the java variable name of the object
	 * 
	 * @throws NotSerializableException
	 */
	public static void checkNotSerializable(Object obj, Class cls, String name)
			throws NotSerializableException {
		checkNullPointer(obj, cls, name);
		if (!(obj instanceof Serializable)) {
			throw new NotSerializableException(messages[1] + describeType(cls)
					+ " " + name);
		}
	}

	/**
	 * Checks that an object is an instance of a particular class. 
	 * Interfaces can also use this method, as they are always instances 
	 * of Object.
	 * 
	 * @param obj
	 *            the object to check
	 * 
	 * @param cls
	 *            the java class name of the object
	 * 
	 * @param name
	 *            the java variable name of the object
	 */
	public static void checkNotInstanceOf(Object obj, Class cls, String name) {
		checkNullPointer(obj, Object.class, name);
		if (!cls.isInstance(obj)) {
			throw new IllegalArgumentException(messages[24] + describeType(cls)
                    + messages[25] + describeType(obj.getClass())+ " " + name);
		}
	}

	/**
	 * Checks that the given File exists and is a regular file.
	 * 
	 * @param file
	 *            the File object to check
	 * 
	 * @param name
	 *            the java variable name of the File object
	 * 
	 * @throws FileNotFoundException
	 */
	public static void checkDirectory(File file, String name)
			throws FileNotFoundException {
		checkNullPointer(file, File.class, name);
		if (!file.exists() || !file.isFile()) {
			throw new FileNotFoundException(messages[5] + file.getAbsoluteFile());
		}
	}

	/**
	 * Returns a string description of a class.
	 */
	private static String describeType(Class clazz) {
		String name = clazz.getName();
		
		//CAPITAL LETTERS ARE REPLACED AND ARE IMPORTANT!		
		if (clazz.isArray()) {
			
			int dimensions = 0;
			for ( ; name.charAt(dimensions)=='['; dimensions++);


			 int posLast = name.lastIndexOf('.'); //the location of the last '.' delimiter
             if (posLast != -1) {
                 name = name.substring(posLast+1, name.length()-1);

                 if (dimensions < arraySuffixes.length) {
                     name += arraySuffixes[dimensions];
                 } else {
                     for (int i=0; i < dimensions; i++) {
                         name += messages[15];
                     }
                 }

                 return name;
             } else {
                 switch (name.charAt(dimensions)) {
                     case 'B' : name = messages[16]; break;
                     case 'Z' : name = messages[8]; break;
                     case 'C' : name = messages[7]; break;
                     case 'S' : name = messages[21]; break;
                     case 'I' : name = messages[18]; break;
                     case 'J' : name = messages[22]; break;
                     case 'F' : name = messages[29]; break;
                     case 'D' : name = messages[9]; break;
                 }

                 if (dimensions < arraySuffixes.length) {
                     name += arraySuffixes[dimensions];
                 } else {
                     for (int i=0; i< dimensions; i++) {
                         name += messages[0];
                     }
                 }

                 return name;
             }
 		}
		return name;
	}

}
