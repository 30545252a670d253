// Stand-in for Orion Symphonia 3 (HL7 / flat file message toolkit): not served by any registry; only the members this project calls.
package com.orion.symphonia3;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An element of a delimited (HL7 style) message: the message, a segment, a field
 * or a component. A message is made of segments split by the segment delimiter;
 * a segment starts with its name, followed by its fields split by the field
 * delimiter; a field may hold components split by the component delimiter.
 * Delimiters and the escape character inside values are written as escape
 * sequences (\F\, \S\, \E\).
 * <p>
 * Indexes given to {@link #getElementAt(int)} start at 0 (index 0 of a segment is
 * its first field); a missing field or component is created empty. A segment
 * looked up by name is created only in a message made with
 * {@link #MessageElement(String, char, char, char)}.
 */
public class MessageElement {

    private static final char ESCAPE = '\\';

    private final String name;
    private final MetaData metaData;
    private MessageElement parent;
    private final List<MessageElement> children = new ArrayList<MessageElement>();
    private String value;

    // message level
    private char segmentDelimiter;
    private char fieldDelimiter;
    private char componentDelimiter;
    private boolean building;

    private MessageElement(String name, int type, MessageElement parent) {
        this.name = name;
        this.metaData = new MetaData(type);
        this.parent = parent;
    }

    /**
     * Creates an empty message, whose segments are created as they are asked for.
     */
    public MessageElement(String name, char segmentDelimiter, char fieldDelimiter, char componentDelimiter) {
        this(name, MetaData.MESSAGE, null);
        this.segmentDelimiter = segmentDelimiter;
        this.fieldDelimiter = fieldDelimiter;
        this.componentDelimiter = componentDelimiter;
        this.building = true;
    }

    /**
     * Parses a message. The message is named after its first segment.
     */
    public static MessageElement parse(String text, char segmentDelimiter, char fieldDelimiter,
            char componentDelimiter) {
        List<String> lines = split(text, segmentDelimiter);
        List<String> segments = new ArrayList<String>();
        for (String line : lines) {
            String trimmed = line.replace("\r", "").replace("\n", "");
            if (trimmed.length() > 0) {
                segments.add(trimmed);
            }
        }
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("The message has no segment");
        }
        String first = split(segments.get(0), fieldDelimiter).get(0);
        MessageElement message = new MessageElement(first, segmentDelimiter, fieldDelimiter, componentDelimiter);
        message.building = false;
        for (String segmentText : segments) {
            List<String> fields = split(segmentText, fieldDelimiter);
            MessageElement segment = message.addSegment(fields.get(0));
            for (int i = 1; i < fields.size(); i++) {
                segment.fieldAt(i - 1).setEncodedValue(fields.get(i));
            }
        }
        return message;
    }

    private static List<String> split(String text, char delimiter) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == delimiter) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private MessageElement getMessage() {
        MessageElement element = this;
        while (element.parent != null) {
            element = element.parent;
        }
        return element;
    }

    private MessageElement addSegment(String segmentName) {
        MessageElement segment = new MessageElement(segmentName, MetaData.SEGMENT, this);
        children.add(segment);
        return segment;
    }

    private MessageElement fieldAt(int index) {
        while (children.size() <= index) {
            children.add(new MessageElement(name + "." + (children.size() + 1), MetaData.FIELD, this));
        }
        return children.get(index);
    }

    private MessageElement componentAt(int index) {
        if (children.isEmpty()) {
            MessageElement first = new MessageElement(name + ".1", MetaData.COMPONENT, this);
            first.value = value;
            children.add(first);
            value = null;
        }
        while (children.size() <= index) {
            children.add(new MessageElement(name + "." + (children.size() + 1), MetaData.COMPONENT, this));
        }
        return children.get(index);
    }

    public String getName() {
        return name;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public MessageElement getParent() {
        return parent;
    }

    /** @return the position (from 1) of this element in its parent */
    public int getElementIndex() {
        return parent == null ? 1 : parent.children.indexOf(this) + 1;
    }

    /**
     * @param index the segment of a message, the field of a segment or the component of a field, from 0
     */
    public MessageElement getElementAt(int index) {
        switch (metaData.type) {
            case MetaData.MESSAGE:
                if (index >= children.size()) {
                    throw new NoSuchElementException("No segment " + (index + 1) + " in " + name);
                }
                return children.get(index);
            case MetaData.SEGMENT:
                return fieldAt(index);
            case MetaData.FIELD:
                return componentAt(index);
            default:
                throw new NoSuchElementException(name + " has no parts");
        }
    }

    /**
     * @param path a segment name, optionally followed by the occurrence in brackets
     *        (from 1), then by field and component numbers (from 1) separated by dots,
     *        e.g. "PID[2].3.1"
     */
    public MessageElement getElementAt(String path) {
        MessageElement message = getMessage();
        String[] steps = path.split("\\.");
        String segmentName = steps[0];
        int occurrence = 1;
        int bracket = segmentName.indexOf('[');
        if (bracket != -1) {
            occurrence = Integer.parseInt(segmentName.substring(bracket + 1, segmentName.indexOf(']')));
            segmentName = segmentName.substring(0, bracket);
        }
        MessageElement element = null;
        int seen = 0;
        for (MessageElement segment : message.children) {
            if (segment.name.equals(segmentName) && ++seen == occurrence) {
                element = segment;
                break;
            }
        }
        if (element == null) {
            if (!message.building) {
                throw new NoSuchElementException("No segment " + path + " in " + message.name);
            }
            while (seen++ < occurrence) {
                element = message.addSegment(segmentName);
            }
        }
        for (int i = 1; i < steps.length; i++) {
            element = element.getElementAt(Integer.parseInt(steps[i]) - 1);
        }
        return element;
    }

    /**
     * @return the value of a field or component; the encoded text of a composite element
     */
    public String getValue() {
        if (children.isEmpty() && metaData.type != MetaData.MESSAGE && metaData.type != MetaData.SEGMENT) {
            return value == null ? "" : value;
        }
        return getEncodedValue();
    }

    public void setValue(String value) {
        children.clear();
        this.value = value;
    }

    /** MSH-2, the encoding characters, is kept as written. */
    private boolean isEncodingCharacters() {
        return metaData.type == MetaData.FIELD && parent != null && "MSH".equals(parent.name)
                && parent.children.indexOf(this) == 0;
    }

    public String getEncodedValue() {
        MessageElement message = getMessage();
        if (isEncodingCharacters() && children.isEmpty()) {
            return value == null ? "" : value;
        }
        StringBuilder text = new StringBuilder();
        switch (metaData.type) {
            case MetaData.MESSAGE:
                for (MessageElement segment : children) {
                    text.append(segment.getEncodedValue()).append(message.segmentDelimiter);
                }
                return text.toString();
            case MetaData.SEGMENT:
                text.append(name);
                for (MessageElement field : children) {
                    text.append(message.fieldDelimiter).append(field.getEncodedValue());
                }
                return text.toString();
            default:
                if (children.isEmpty()) {
                    return escape(value == null ? "" : value, message);
                }
                for (int i = 0; i < children.size(); i++) {
                    if (i > 0) {
                        text.append(message.componentDelimiter);
                    }
                    text.append(children.get(i).getEncodedValue());
                }
                return text.toString();
        }
    }

    public void setEncodedValue(String encoded) {
        MessageElement message = getMessage();
        children.clear();
        value = null;
        if (isEncodingCharacters()) {
            value = encoded;
        } else if (metaData.type == MetaData.FIELD && encoded.indexOf(message.componentDelimiter) != -1) {
            List<String> parts = split(encoded, message.componentDelimiter);
            for (int i = 0; i < parts.size(); i++) {
                componentAt(i).value = unescape(parts.get(i), message);
            }
        } else {
            value = unescape(encoded, message);
        }
    }

    private static String escape(String text, MessageElement message) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == ESCAPE) {
                escaped.append(ESCAPE).append('E').append(ESCAPE);
            } else if (c == message.fieldDelimiter) {
                escaped.append(ESCAPE).append('F').append(ESCAPE);
            } else if (c == message.componentDelimiter) {
                escaped.append(ESCAPE).append('S').append(ESCAPE);
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static String unescape(String text, MessageElement message) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ESCAPE && i + 2 < text.length() && text.charAt(i + 2) == ESCAPE) {
                char code = text.charAt(i + 1);
                if (code == 'E') {
                    plain.append(ESCAPE);
                } else if (code == 'F') {
                    plain.append(message.fieldDelimiter);
                } else if (code == 'S') {
                    plain.append(message.componentDelimiter);
                } else {
                    plain.append(text, i, i + 3);
                }
                i += 2;
            } else {
                plain.append(c);
            }
        }
        return plain.toString();
    }

    /**
     * Checks the message: every segment is named and no value is longer than its
     * element allows.
     */
    public ValidationErrorCollection validate() {
        ValidationErrorCollection errors = new ValidationErrorCollection();
        MessageElement message = getMessage();
        for (int s = 0; s < message.children.size(); s++) {
            MessageElement segment = message.children.get(s);
            if (segment.name.trim().length() == 0) {
                errors.add(new ValidationError(s + 1, segment.name, "", "Segment without a name"));
            }
            for (MessageElement field : segment.children) {
                List<MessageElement> leaves = field.children.isEmpty() ? java.util.Collections.singletonList(field)
                        : field.children;
                for (MessageElement leaf : leaves) {
                    if (leaf.getEncodedValue().length() > leaf.metaData.maxLength) {
                        String numerical = leaf == field ? String.valueOf(field.getElementIndex())
                                : field.getElementIndex() + "." + leaf.getElementIndex();
                        errors.add(new ValidationError(s + 1, leaf.name, numerical, "Value longer than "
                                + leaf.metaData.maxLength));
                    }
                }
            }
        }
        return errors;
    }
}
