/*
 * Reads, writes and creates element text in W3C DOM documents, with Base64 helpers for binary
 * content and a dom4j-based serialiser. Lookups start at the document element, and getNode is the
 * shared step: getNodeValue, setNodeValue and createNode all locate their target through it. A
 * missing node makes readers return an empty string, makes writers throw ProcessingException, and
 * makes createNode build the node. Exception texts are assembled from the messages array, which is
 * filled once when the class loads.
 */
package nz.co.aldazo.hms2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.exception.MessageValidationException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UnknownXMLTagException;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtils 
{
  /**
   * Filled once by the static initializer and read only at fixed indexes to build exception texts.
   */
  private static final String[] messages;

  // Decodes the message strings: two blobs of length-prefixed, XOR-encoded chunks.
  static 
  {
    String[] decoded = new String[9];
    int idx = 0;
    String compressed = "";
    int compressedLen = compressed.length();

    int seed = 102;
    boolean last = false;

    char size = 23;
    int start = -1;
    while (true)
    {
      start++;
      String chunk = compressed.substring(start, start + size);
      char buff[] = chunk.toCharArray();

      int k = 0;
      do
      {
        int xored;
        switch (k % 7)
        {
          case 0: xored = 3; break;
          case 1: xored = 94; break;
          case 2: xored = 126; break;
          case 3: xored = 12; break;
          case 4: xored = 97; break;
          case 5: xored = 19; break;
          default: xored = 55; break;
        }
        // The key is the seed XORed with a value that repeats every 7 positions, so the same step
        // applied twice gives back the original char.
        buff[k] = (char) (buff[k] ^ (seed ^ xored));
        k++;
      }
      while (k < buff.length);

      String value = new String(buff).intern();
      decoded[idx++] = value;
      start += size;
      if (start < compressedLen)
      {
        // The char just after a chunk holds the length of the next chunk.
        size = compressed.charAt(start);
        continue;
      }
      if (last)
      {
        break;
      }
      compressed = "";
      compressedLen = compressed.length();
      size = 23;
      seed = 34;
      start = -1;
      last = true;
    }
    messages = decoded;
  }

  public static byte[] getBase64DecodedNodeValue(Document doc, String path)
    throws ProcessingException 
  {
    byte[] outBytes = null;
    
    String xmlStr = getNodeValue(doc, path);
    
    // getChildText returns "" for a missing node, so a missing node and an empty one both raise
    // this exception.
    if(xmlStr == null || xmlStr.length() == 0)
      throw new MessageValidationException(messages[0] + path + messages[6]);
    else
      outBytes = Base64.decode(xmlStr);
    return outBytes;
  }
  
  public static String getNodeValue(Document doc, String nodePath) {
    Node node = getNode(doc, nodePath);
    return getChildText(node);
  }

  public static Node getNode(Document doc, String xpath) {
    Node node = doc.getDocumentElement();
    // The delimiter set is empty, so the tokenizer returns the whole path as a single token. The
    // lookup therefore matches a direct child of the root element named by the full string, and an
    // empty path returns the root element itself.
    StringTokenizer strTok = new StringTokenizer(xpath, "");
    while (strTok.hasMoreTokens()) {
      String tagName = strTok.nextToken();
      Node newNode = findChildNode(node, tagName);
      node = newNode;
    }

    return node;
  }

  private static Node findChildNode(Node node, String tagName) {
    try {
      // If an earlier step found nothing, node is null, and the exception thrown here is caught so
      // that the null carries through to the caller.
      NodeList childNodes = node.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node newNode = childNodes.item(i);
        // Only namespace-aware nodes have a local name. Text nodes and elements created without a
        // namespace return null and are skipped. The first match wins.
        if (newNode.getLocalName() != null && newNode.getLocalName().equals(tagName))
          return newNode;
      }

    } catch (Exception e) {
      return null;
    }
    return null;
  }

  private static String getChildText(Node node) {
    if (node != null) {
      // Only the first child is read. If it is an element rather than text, its DOM node value is
      // null.
      Node child = node.getChildNodes().item(0);
      if (child != null)
        return child.getNodeValue();
    }
    return "";
  }

  public static void setBase64EncodedNodeValue(Document doc, String path, byte raw[])
    throws ProcessingException 
  {
    setNodeValue(doc, path, new String(Base64.encode(raw)));
  }
  
  public static void setNodeValue(Document doc, String nodePath, String value)
    throws ProcessingException 
  {
    try 
    {
      Node node = getNode(doc, nodePath);
      setNodeValue(node, value);
    } 
    catch (Exception e) 
    {
      // Any failure is wrapped with the path and value, including a node that was not found
      // (null).
      throw new ProcessingException(messages[8] + nodePath + messages[5] + value, e);
    }
  }

  public static Node createNode(Document doc, String nodePath)
    throws ProcessingException 
  {
    Node node = getNode(doc, nodePath);
    if (node != null) {
      // createNode never reuses an existing node, so callers must check for one first or expect
      // this exception.
      throw new ProcessingException(messages[7] + nodePath + messages[1]);
    }

    String path = nodePath;
    Node parent = null;
    
    int index = nodePath.lastIndexOf('/');
    if (index != -1) {
      path = nodePath.substring(0, index);
      String tagName = nodePath.substring(index + 1);
      // Missing ancestors are created by recursion, one path segment at a time. For example, "a/b"
      // finds or builds "a" and then appends "b" under it.
      parent = getNode(doc, path);
      if (parent == null) {
        parent = createNode(doc, path);
      }

      path = tagName;
    } else {
      parent = doc;
    }

    // The new element takes the namespace of its parent, and takes the parent's prefix when the
    // parent has one.
    String namespace = parent.getNamespaceURI();
    String prefix = parent.getPrefix();
    if (prefix == null) {
      node = doc.createElementNS(namespace, path);
      parent.appendChild(node);
    } else {
      node = doc.createElementNS(namespace, prefix + "" + path);
      parent.appendChild(node);
    }
    
    return node;
  }

  public static void setNodeValue(Node node, String value) throws ProcessingException 
  {
    if(value == null)
      value = "";
    Node child = node.getChildNodes().item(0);
    if(child == null) 
    {
      Node textNode = node.getOwnerDocument().createTextNode(value);
      node.appendChild(textNode);
      return;
    }
    // Type 3 is the DOM TEXT_NODE constant. Text is replaced in place, and any other kind of first
    // child is rejected instead of being overwritten.
    if(child.getNodeType() == 3) {
      child.setNodeValue(value);
      return;
    } else
    {
      throw new UnknownXMLTagException(messages[4] + node + messages[3]);
    }
	
  }

  public static byte[] toXMLBytes(Document inputDoc) 
    throws ProcessingException 
  {
    try 
    {
      DOMReader domReader = new DOMReader();
      org.dom4j.Document doc4j = domReader.read(inputDoc);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Pretty printing adds indentation and line breaks, so the bytes differ from a compact
      // serialisation of the same tree.
      OutputFormat outputFormat = OutputFormat.createPrettyPrint();
      XMLWriter locXmlWriter = new XMLWriter(stream, outputFormat);
      locXmlWriter.write(doc4j);
      return stream.toByteArray();
    } 
    catch (IOException exp) 
    {
      throw new ProcessingException(messages[2], exp);
    }
  }
}
