/*
 * Turns XML message content into header data on a MessageProxy and back, and builds
 * negative-acknowledgement (nack) XML from resource templates. doProcess and doDeprocess parse the
 * content into a MetaInfo, copy its values to the proxy, resolve or rewrite sender and recipient
 * names, and validate against the schema. The nack path fills a validated template from the
 * original message, or from proxy fields when the original can't be read. Every reader is built by
 * prepareReader, which must resolve targetNamespace before createSAXReader uses it. Descriptors
 * are cached per root element in descriptorsByRootElement, and a parser configuration with a
 * grammar pool is shared across parsers.
 */
package nz.co.aldazo.hms2.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nz.co.aldazo.hms2.util.ExceptionUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ConstructionException;
import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.HMSExceptionUtils;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageValidationException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.dataaccess.FileHandler;
import nz.co.aldazo.hms2.processor.xmlMetaInfo.MessageIdentification;
import nz.co.aldazo.hms2.processor.xmlMetaInfo.XMLMessageMetaInfoDescriptor;

import org.apache.commons.lang.StringUtils;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMessageProcessor extends StructuredMessageBaseProcessor {

  public static final String DISABLE_CACHE = "disableSchemaCache";

  public static final String DEFAULT_NACK_NAMESPACE = "http://www.zalnoren.net/hms/xml/nack";
  public static final String DEFAULT_NACK_SCHEMA = "default_nack.xsd";
  public static final String DEFAULT_NACK_TEMPLATE = "default_nack_template.xml";
  public static final String DEFAULT_NACK_META_INFO = "default_nack_meta.xml";

  /**
   * Either created lazily by getXmlParserConfiguration or replaced through setConnectionClient.
   * Each SAXParser built while useParserConfiguration is true shares it, so grammars held in its
   * pool are reused between parses.
   */
  private XMLParserConfiguration parserConfiguration;
  /**
   * Set to false by the constructor when the second processor parameter matches STRINGS[43];
   * parsers are then created with their default configuration.
   */
  private boolean useParserConfiguration = true;
  /**
   * Filled once by resolveTargetNamespace from the descriptor of the first message it sees, then
   * reused in the schema-location property of every reader this instance creates.
   */
  private String targetNamespace;
  /**
   * Application type followed by the STRINGS[20] suffix; createSAXReader pairs it with
   * targetNamespace in the parser property.
   */
  private String applicationSchemaId;
  /**
   * Maps a root element name to its descriptor. The constructor seeds it and findDescriptor fills
   * it lazily.
   */
  private Map descriptorsByRootElement = new HashMap();

  /**
   * Creation date values in meta info are parsed with this pattern: year-month-day, a literal T,
   * then hours:minutes:seconds.
   */
  protected String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
  protected DateFormat dateFormat = new SimpleDateFormat(DATETIME_PATTERN);

  /**
   * Filled once by the static block below and indexed throughout for messages, parser feature and
   * property names, and resource name suffixes.
   */
  private static final String[] STRINGS;

  // decodes the string table used by this class
  static {
    // Entries are produced in order into a fixed array of 47. Each is the next chunk of the source
    // text with every character XORed with key ^ masks[index % 7].
    String[] decoded = new String[47];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 17;
    int key = 98;
    int[] masks = {120, 49, 98, 54, 84, 86, 11};
    boolean secondPart = false;
    // Starts at -1 because the loop increments position before each chunk, so the first chunk
    // begins at index 0.
    int position = -1;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      // The character right after a chunk holds the length of the next chunk, and reading it moves
      // position onto that character.
      if (position < encodedLength) {
        chunkLength = encoded.charAt(position);
        continue;
      }
      // The loop makes one restart on a second source with key 56 and chunk length 3. Running out
      // of the second source ends the loop.
      if (secondPart) {
        break;
      }
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 3;
      key = 56;
      position = -1;
      secondPart = true;
    }
    STRINGS = decoded;
  }

  /**
   * Needs at least one processor parameter, otherwise it throws ConstructionException; the first
   * parameter is not read here. It loads the descriptor named by STRINGS[44] and stores it under
   * its own root element, so findDescriptor serves that root without a resource lookup.
   */
  public XMLMessageProcessor(MessageSpec messageSpec) {
    super(messageSpec);

    String[] parameters = messageSpec.getProcessorParameters();

    if (parameters == null || parameters.length < 1) {
      throw new ConstructionException(STRINGS[35]);
    }

    if (parameters != null && parameters.length > 1
        && parameters[1].equalsIgnoreCase(STRINGS[43])) {
      useParserConfiguration = false;
    }

    String applicationName = getMessageSpec().getApplicationType();

    applicationSchemaId = applicationName + STRINGS[20];

    XMLMessageMetaInfoDescriptor descriptor = loadMetaInfoDescriptor(STRINGS[44]);

    descriptorsByRootElement.put(descriptor.getMessageIdentification().getRootElement(), descriptor);
  }

  /**
   * Adopts the client's generic parser configuration so parsers share it. A null client leaves the
   * current configuration in place.
   */
  @Override
  public void setConnectionClient(ConnectionClient connectionClient) {
    super.setConnectionClient(connectionClient);
    if (connectionClient != null) {
      setXmlParserConfiguration(connectionClient
          .getGenericXmlParserConfiguration());
    }
  }

  /**
   * A missing resource throws ConstructionException, which reaches findDescriptor callers
   * unchecked. resolveMessageType is the only caller that catches it.
   */
  protected XMLMessageMetaInfoDescriptor loadMetaInfoDescriptor(String resourceName) {

    InputStream in = Resources.getResourceAsInputStream(resourceName);

    if (in == null) {
      throw new ConstructionException(STRINGS[24] + resourceName + "");
    }

    return new XMLMessageMetaInfoDescriptor(in);
  }

  /**
   * toMetaInfo validates the content against the schema first, so invalid content fails here. For
   * each of b and d, when overwriteAlias returns true the meta info is updated from the proxy's
   * name converted by DotNetNaming; otherwise the proxy's alias is set from the parsed name. The
   * fields h, e and k are copied only when non-blank. Any exception is wrapped in a
   * ProcessingException naming the application type.
   */
  @Override
  protected void doDeprocess(MessageProxy proxy) throws ProcessingException {
    try {
      MetaInfo metaInfo = toMetaInfo(proxy.getContent());

      if (overwriteAlias(metaInfo.b, proxy.getSender(), STRINGS[27])) {
        String dotNetName = DotNetNaming.fromDotNetName(proxy.getSender());
        metaInfo.updateSender(dotNetName);
      } else {
        setSenderAlias(metaInfo.b, proxy);
      }

      if (overwriteAlias(metaInfo.d, proxy.getRecipient(), STRINGS[15])) {
        String dotNetName = DotNetNaming.fromDotNetName(proxy.getRecipient());
        metaInfo.updateRecipient(dotNetName);
      } else {
        setRecipientAlias(metaInfo.d, proxy);
      }

      if (StringUtils.isNotBlank(metaInfo.h)) {
        proxy.setProcessingId(metaInfo.h);
      }

      if (StringUtils.isNotBlank(metaInfo.e)) {

        setMessageProxyCreationDateTime(proxy, metaInfo);

      }

      if (StringUtils.isNotBlank(metaInfo.k)) {
        proxy.setBusinessTxId(metaInfo.k);
      }

    } catch (Exception e) {
      if (Debug.isDebugMode(this)) {
        Debug.debug(STRINGS[23], e);
      }
      throw new ProcessingException(STRINGS[6]
          + proxy.getApplicationType() + "", e);
    }
  }

  /**
   * Parses without schema validation, copies the values to the proxy and resolves the recipient,
   * then validates the whole message. The Document from validation is discarded; only a failure
   * matters. Sender and recipient rewrites then change the meta info, and the content is replaced
   * with its serialised XML so those changes reach the output. Connection and communication
   * exceptions pass through unchanged; all others are wrapped in ProcessingException.
   */
  @Override
  protected void doProcess(MessageProxy proxy) throws ProcessingException, CommunicationException,
      ConnectionException {
    try {

      byte[] xmlMessage = proxy.getContent();

      MetaInfo metaInfo = parseMetaInfo(xmlMessage, false);

      copyMetaInfoToProxy(metaInfo, proxy);

      // perform alias conversion
      try {
        // An address failure is tolerated only when canUseAliasFallback holds; the proxy then
        // keeps whatever copyMetaInfoToProxy set.
        setMessageProxyRecipient(metaInfo.d, proxy);
      } catch (ZalnoRenAddressException x) {
        if (canUseAliasFallback(proxy)) {
          // setMessageProxyRecipient failed but we can fall back to using the alias
        } else {
          throw x;
        }
      }

      // validate the message against its schema
      readValidatedDocument(xmlMessage);

      // Three cases: rewrite the meta info from the proxy's sender; over HTTP with a blank proxy
      // sender, take the parsed name as alias without any lookup; otherwise resolve the alias
      // normally.
      try {
        if (overwriteAlias(metaInfo.b, proxy.getSender(), STRINGS[27])) {
          String dotNetName = DotNetNaming.fromDotNetName(proxy.getSender());
          metaInfo.updateSender(dotNetName);
        } else if (canUseAliasFallback(proxy) && StringUtils.isBlank(proxy.getSender())) {
          proxy.setSenderAlias(metaInfo.b.getName());
        } else {
          setSenderAlias(metaInfo.b, proxy);
        }
      } catch (ZalnoRenAddressException x) {
        if (canUseAliasFallback(proxy)) {
          // resolving the sender failed but we can fall back to using whatever
          // name was parsed from the message
          proxy.setSenderAlias(metaInfo.b.getName());
        } else {
          throw x;
        }
      }

      try {
        // No else branch: when overwriteAlias returns false, the recipient set at the start of the
        // method stands.
        if (overwriteAlias(metaInfo.d, proxy.getRecipient(), STRINGS[0])) {
          String dotNetName = DotNetNaming.fromDotNetName(proxy.getRecipient());
          metaInfo.updateRecipient(dotNetName);
        }
      } catch (ZalnoRenAddressException x) {
        if (canUseAliasFallback(proxy)) {
          // resolving the recipient failed but we can fall back to using whatever
          // name was parsed from the message
          proxy.setRecipientAlias(metaInfo.d.getName());

        } else {
          throw x;
        }
      }

      proxy.setContent(metaInfo.toXMLString());

    } catch (ConnectionException e) {
      throw e;
    } catch (CommunicationException x) {
      throw x;
    } catch (Exception x) {
      if (Debug.isDebugMode(this)) {
        Debug.debug(STRINGS[8], x);
      }
      throw new ProcessingException(STRINGS[30], x);
    }
  }

  /**
   * Chooses the descriptor by the document's root element name, loading it from resources if it is
   * not cached yet.
   */
  private MetaInfo buildMetaInfo(Document document, boolean addSchemaLocations)
      throws ZalnoRenAddressException, ProcessingException {

    String name = document.getRootElement().getName();
    XMLMessageMetaInfoDescriptor descriptor = findDescriptor(name);

    return new MetaInfo(descriptor, document, addSchemaLocations);
  }

  /**
   * Uses a reader whose validation flag is off. Any failure, including a missing descriptor, is
   * wrapped in ProcessingException with STRINGS[28].
   */
  private MetaInfo parseMetaInfo(byte[] xmlMessage, boolean addSchemaLocations)
      throws ProcessingException {

    try {
      SAXReader reader = prepareReader(xmlMessage, false);
      Document document = reader.read(new InputSource(new ByteArrayInputStream(xmlMessage)));
      return buildMetaInfo(document, addSchemaLocations);
    } catch (Exception e) {
      throw new ProcessingException(STRINGS[28], e);
    }

  }

  /**
   * Same as prepareReader but with the SAXReader validation flag on; readValidatedDocument uses
   * it.
   */
  private SAXReader createSchemaReader(byte[] message) throws SAXException,
      ParserConfigurationException,
      IOException, ProcessingException {
    return prepareReader(message, true);
  }

  /**
   * resolveTargetNamespace must run first because createSAXReader builds its schema-location
   * property from targetNamespace.
   */
  private SAXReader prepareReader(byte[] xmlMessage, boolean dtdValidation)
      throws SAXException,
      ParserConfigurationException, IOException, ProcessingException {
    resolveTargetNamespace(xmlMessage);
    return createSAXReader(dtdValidation);
  }

  /**
   * Synchronized so that concurrent first calls resolve the namespace once. Once targetNamespace
   * is non-null it is never recomputed, so later messages with other root elements use the first
   * one's namespace.
   */
  private synchronized void resolveTargetNamespace(byte[] xmlMessage) throws ProcessingException {
    if (targetNamespace == null) {
      String rootElementName = extractRootElementName(new String(xmlMessage));
      XMLMessageMetaInfoDescriptor descriptor = findDescriptor(rootElementName);
      if (descriptor == null) {
        throw new ProcessingException(STRINGS[18] + rootElementName + STRINGS[3]);
      }
      targetNamespace = descriptor.getMessageIdentification().getTargetNamespace();
    }
  }

  /**
   * Builds a new Xerces parser on each call. Two features are set, plus a property made of two
   * space-separated pairs: targetNamespace with applicationSchemaId, and STRINGS[10] with
   * STRINGS[31]. One entity resolver, built from the user profile's mailbox, is set on both the
   * parser and the reader.
   */
  private SAXReader createSAXReader(boolean dtdValidation)
      throws SAXException,
      ParserConfigurationException, IOException {

    SAXParser parser = null;

    if (useParserConfiguration) {
      parser = new SAXParser(getXmlParserConfiguration());
    } else {
      parser = new SAXParser();
    }
    parser.setErrorHandler(new SchemaErrorHandler());
    parser.setFeature(STRINGS[34], true);
    parser.setFeature(STRINGS[37], true);
    parser.setProperty(STRINGS[21],
        targetNamespace + " " + applicationSchemaId + " "
            + STRINGS[10] + " " + STRINGS[31]);

    AdvancedSchemaEntityResolver entityResolver =
        new AdvancedSchemaEntityResolver(userProfile.getMessaging().getMailbox());
    parser.setEntityResolver(entityResolver);

    SAXReader reader = new SAXReader(parser, dtdValidation);
    reader.setEntityResolver(entityResolver);

    return reader;
  }

  /**
   * The handler records errors instead of throwing, so the parse goes on and every problem is
   * reported together. Each entry is location + STRINGS[4] + message, joined by STRINGS[45]. For
   * example, two errors give STRINGS[13], then entry one, STRINGS[45] and entry two. The combined
   * text is thrown as MessageValidationException.
   */
  private Document readValidatedDocument(byte[] xmlMessage) throws SAXException,
      ParserConfigurationException, IOException, DocumentException, ProcessingException {
    SAXReader reader = createSchemaReader(xmlMessage);
    SchemaErrorHandler x = new SchemaErrorHandler();
    reader.setErrorHandler(x);
    Document doc = reader.read(new InputSource(new ByteArrayInputStream(xmlMessage)));
    if (x.errors.size() > 0) {
      Iterator iterator = x.errors.iterator();
      StringBuffer message = new StringBuffer(STRINGS[13]);
      boolean first = true;
      while (iterator.hasNext()) {
        SAXParseException exception = (SAXParseException) iterator.next();
        String errorMessage =
            x.formatErrorLocation(exception) + STRINGS[4] + exception.getMessage();
        if (!first) {
          message.append(STRINGS[45] + errorMessage);
        } else {
          first = false;
          message.append(errorMessage);
        }
      }
      throw new MessageValidationException(message.toString());
    }
    return doc;
  }

  /**
   * On a cache miss the descriptor resource name is built from application type, root name and
   * suffix. The result is stored under the descriptor's own root element, so if that differs from
   * the requested name, the next lookup loads the resource again.
   */
  private XMLMessageMetaInfoDescriptor findDescriptor(String rootElementName) {
    XMLMessageMetaInfoDescriptor descriptor =
        (XMLMessageMetaInfoDescriptor) descriptorsByRootElement.get(rootElementName);

    if (descriptor == null) {
      descriptor = loadMetaInfoDescriptor(getDescriptorResourceName(rootElementName));
      descriptorsByRootElement.put(descriptor.getMessageIdentification().getRootElement(),
          descriptor);
    }

    return descriptor;
  }

  private String getDescriptorResourceName(String rootElementName) {
    return getMessageSpec().getApplicationType() + "" + rootElementName
        + STRINGS[26];
  }

  /**
   * Prefers the parsed document's root name. It scans the raw content when no document is
   * available, for example when validation failed in createNackContent and document stayed null.
   */
  private String determineMessageType(MessageProxy proxy, Document document)
      throws ProcessingException {

    String rootElementName = null;
    if (document != null) {
      Element rootElement = document.getRootElement();
      if (rootElement != null) {
        rootElementName = rootElement.getName();
      }
    }

    if (StringUtils.isBlank(rootElementName)) {
      rootElementName = extractRootElementName(new String(proxy.getContent()));
    }

    return rootElementName;
  }

  /**
   * Converts bytes to text with the platform default charset. It cuts the leading segment, cuts
   * one more segment each when the rest starts with STRINGS[41] or STRINGS[17], then ends the name
   * at the first space or else at the end marker, and strips any prefix. If no end is found it
   * throws ProcessingException carrying the whole text.
   */
  private String extractRootElementName(String xml) throws ProcessingException {
    // skip the leading segments that come before the root element
    String rootElementNameCandidate = removeLeadingSegment(xml);

    if (rootElementNameCandidate.startsWith(STRINGS[41])) {
      rootElementNameCandidate = removeLeadingSegment(rootElementNameCandidate);
    }

    if (rootElementNameCandidate.startsWith(STRINGS[17])) {
      rootElementNameCandidate = removeLeadingSegment(rootElementNameCandidate);
    }
    int index = rootElementNameCandidate.indexOf(" ");
    if (index != -1) {
      return stripPrefix(rootElementNameCandidate.substring(0, index));
    } else {

      index = rootElementNameCandidate.indexOf("");
      if (index != -1) {
        return stripPrefix(rootElementNameCandidate.substring(0, index));
      } else {
        throw new ProcessingException(STRINGS[9] + xml);
      }
    }
  }

  /**
   * Returns the text after the first occurrence of the prefix marker, or the name unchanged when
   * the marker is absent.
   */
  private String stripPrefix(String nodeName) {
    int index = nodeName.indexOf("");
    if (index == -1) {
      return nodeName;
    }
    return nodeName.substring(index + 1);
  }

  /**
   * Drops everything up to and including the first marker. If the marker is absent it throws
   * ProcessingException with the text attached.
   */
  private String removeLeadingSegment(String xml) throws ProcessingException {
    int index = xml.indexOf("");
    if (index == -1) {
      throw new ProcessingException(STRINGS[33] + xml);
    }
    return xml.substring(index + 1);
  }

  /**
   * Created lazily as a StandardParserConfiguration holding a fresh XMLGrammarPoolImpl under
   * property STRINGS[40]. That single instance is returned from then on unless
   * setXmlParserConfiguration replaces it.
   */
  public XMLParserConfiguration getXmlParserConfiguration() {
    if (parserConfiguration == null) {
      XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
      parserConfiguration = new StandardParserConfiguration();
      parserConfiguration.setProperty(STRINGS[40], grammarPool);
    }
    return parserConfiguration;
  }

  public void setXmlParserConfiguration(XMLParserConfiguration xmlParserConfiguration) {
    this.parserConfiguration = xmlParserConfiguration;
  }

  /**
   * Collects recoverable and fatal parse errors in the order they occur and ignores warnings;
   * readValidatedDocument reads the list after the parse.
   */
  private class SchemaErrorHandler extends DefaultHandler {
    List errors = new ArrayList();

    private static final String[] HANDLER_STRINGS;

    // decodes the string table used by this handler
    static {
      // Same chunk scheme as the outer table, with a fixed key of 119. It fills two entries and
      // stops as soon as the source is used up.
      String[] decoded = new String[2];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int chunkLength = 4;
      int[] masks = {93, 54, 114, 38, 89, 57, 69};
      int position = -1;
      while (true) {
        position++;
        char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
        int index = 0;
        do {
          chars[index] = (char) (chars[index] ^ (119 ^ masks[index % 7]));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if (position >= encodedLength) {
          break;
        }
        chunkLength = encoded.charAt(position);
      }
      HANDLER_STRINGS = decoded;
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
      errors.add(exception);
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      errors.add(exception);
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
    }

    /**
     * Builds text of the form systemId:, HANDLER_STRINGS[1], line, colon, HANDLER_STRINGS[0],
     * column. The system id keeps only the part after its last '/', so a path ending in
     * /schemas/order.xsd becomes order.xsd. It is left out when blank.
     */
    private String formatErrorLocation(SAXParseException x) {
      StringBuffer buffer = new StringBuffer();
      String systemId = x.getSystemId();
      if (StringUtils.isNotBlank(systemId)) {
        int index = systemId.lastIndexOf('/');
        if (index != -1) {
          systemId = systemId.substring(index + 1);
        }
        buffer.append(systemId);
        buffer.append(':');
      }
      buffer.append(HANDLER_STRINGS[1]).append(x.getLineNumber());
      buffer.append(':');
      buffer.append(HANDLER_STRINGS[0]).append(x.getColumnNumber());
      return buffer.toString();
    }
  }

  /**
   * Uses a new SimpleDateFormat on each call so no instance is shared between threads. The value e
   * is parsed with DATETIME_PATTERN and re-formatted with the STRINGS[14] pattern; text that
   * doesn't fit the pattern throws ParseException. Callers only call this when e is non-blank.
   */
  protected void setMessageProxyCreationDateTime(MessageProxy proxy, MetaInfo metaInfo)
      throws ParseException {
    String dateTime = metaInfo.e;

    SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_PATTERN);
    Date d = null;

    d = sdf.parse(dateTime);

    SimpleDateFormat formatter = new SimpleDateFormat(STRINGS[14]);

    proxy.setCreationDateTime(formatter.format(d));

  }

  @Override
  public byte[] createValidationErrorNackMessage(MessageProxy proxy) throws ProcessingException {

    // A validation-error nack has no exception and is not a response nack, so the error text comes
    // from the incoming-message helper.
    return createNackMessage(proxy, null, false);

  }

  /**
   * Response nacks take their description from the outgoing-error helper and others from the
   * incoming one. Any failure is wrapped in ProcessingException with STRINGS[7]. The result is
   * null when createNackContent decides no nack is built.
   */
  @Override
  public byte[] createNackMessage(MessageProxy proxy, Exception failReason, boolean responseNack)
      throws ProcessingException {
    String errorDescription = "";
    try {
      if (responseNack) {
        errorDescription = HMSExceptionUtils.createOutgoingProcessingErrorMessage(failReason);
      } else {
        errorDescription = HMSExceptionUtils.createIncomingProcessingErrorMessage(failReason);
      }

      byte[] content = createNackContent(proxy, errorDescription, responseNack);
      return content;
    } catch (Exception x) {
      throw new ProcessingException(STRINGS[7], x);
    }
  }

  /**
   * First reads the original message with schema locations. When its field i is blank the message
   * is also validated; when i is non-blank no nack is built and null is returned. Any Throwable
   * here is kept as messageFailReason instead of being thrown. Recoverable failures replace the
   * content with a partial copy and parse that again, and a second failure propagates. The nack is
   * then built and validated.
   */
  private byte[] createNackContent(MessageProxy proxy, String errors, boolean responseNack)
      throws Exception {
    byte[] message = proxy.getContent();
    Throwable messageFailReason = null;
    Document document = null;
    MetaInfo originalInfo = null;
    try {
      originalInfo = parseMetaInfo(message, true);
      if (!StringUtils.isNotBlank(originalInfo.i)) {
        document = readValidatedDocument(message);
      } else {
        return null;
      }
    } catch (Throwable t) {
      messageFailReason = t;
    }

    checkErrorDetails(errors, messageFailReason);

    if (isRecoverableFailure(messageFailReason)) {
      replaceWithPartialMessage(proxy);
      originalInfo = parseMetaInfo(proxy.getContent(), true);
    }

    MetaInfo info = buildNackInfo(proxy, errors, responseNack, messageFailReason, document,
        originalInfo);
    return toValidatedXml(info);
  }

  /**
   * Overwrites the proxy's content, so callers see the partial message afterwards.
   */
  private void replaceWithPartialMessage(MessageProxy proxy) throws MessageStoreException {
    XMLMessageSectionExtractor xmlMessageSectionExtractor =
        new XMLMessageSectionExtractor(new FileHandler());
    proxy.setContent(xmlMessageSectionExtractor.getPartialOriginalMessage(proxy));
  }

  /**
   * A null reason gives false, because instanceof is false for null.
   */
  private boolean isRecoverableFailure(Throwable messageFailReason) {
    if (messageFailReason instanceof FileSizeRestrictionException
        || messageFailReason instanceof RestrictedFileException
        || messageFailReason instanceof MessageStoreException
        || messageFailReason instanceof ProcessingException) {
      return true;
    }
    return false;
  }

  /**
   * The template is parsed first and each field is then filled in order. The original recipient
   * becomes the nack sender and the original sender its recipient, the system fields are
   * refreshed, the receiving application comes from the original sending application, and the
   * response-to value from the original message id. Each copy falls back to proxy values, which
   * also covers a null originalInfo through the resulting exception. The error text comes last.
   */
  private MetaInfo buildNackInfo(MessageProxy proxy, String errors, boolean responseNack,
      Throwable messageFailReason, Document document, MetaInfo originalInfo) throws Exception {
    MetaInfo info = reparseMetaInfo(proxy, document, originalInfo);

    copyRecipientAsSender(proxy, responseNack, originalInfo, info);
    copySenderAsRecipient(proxy, responseNack, originalInfo, info);
    updateSystemFields(info);
    copyReceivingApplication(proxy, originalInfo, info);
    copyResponseToMessageId(proxy, originalInfo, info);
    copyBusinessTxId(proxy, originalInfo, info);
    copyProcessingId(proxy, originalInfo, info);
    setErrorText(errors, messageFailReason, info);
    return info;
  }

  /**
   * The finished nack is validated against its schema, so a template or field value that yields
   * invalid XML fails here instead of being returned.
   */
  private byte[] toValidatedXml(MetaInfo info) throws TransformerException, IOException,
      SAXException,
      ParserConfigurationException, DocumentException, ProcessingException {
    byte[] xml = info.toXMLString();
    readValidatedDocument(xml);
    return xml;
  }

  /**
   * Order of precedence: the errors text if it is not empty (even whitespace only), else all
   * messages of the fail reason, else STRINGS[29].
   */
  private void setErrorText(String errors, Throwable messageFailReason, MetaInfo info)
      throws ProcessingException {
    try {
      if (!errors.isEmpty()) {
        info.updateErrorText(errors);
      } else if (messageFailReason != null) {
        info.updateErrorText(ExceptionUtils.getAllMessages(messageFailReason));
      } else {
        info.updateErrorText(STRINGS[29]);
      }
    } catch (ProcessingException x) {
      throw x;
    }
  }

  /**
   * When the original's h can't be copied, for example because originalInfo is null, the proxy's
   * non-blank processing id is used. If that also fails, the template value stays and the error is
   * swallowed.
   */
  private void copyProcessingId(MessageProxy proxy, MetaInfo originalInfo, MetaInfo info) {
    try {
      info.updateProcessingId(originalInfo.h);
    } catch (Exception x) {
      if (StringUtils.isNotBlank(proxy.getProcessingId())) {
        try {
          info.updateProcessingId(proxy.getProcessingId());
          logDebug(STRINGS[2], x);
        } catch (Exception ignore) {

        }
      }
    }
  }

  /**
   * Skipped when the template's k is null. If copying the original fails and the proxy's business
   * id is blank, the first exception is dropped; a failure of the fallback itself propagates.
   */
  private void copyBusinessTxId(MessageProxy proxy, MetaInfo originalInfo, MetaInfo info)
      throws ProcessingException {
    if (info.k == null) {
      return;
    }

    try {
      info.updateBussinessTxId(originalInfo.k);
    } catch (Exception x) {
      try {
        if (StringUtils.isNotBlank(proxy.getBusinessTxId())) {
          info.updateBussinessTxId(proxy.getBusinessTxId());
          logDebug(STRINGS[22], x);
        }
      } catch (Exception ignore) {
        throw ignore;
      }
    }
  }

  /**
   * Falls back to the proxy's message id. With a blank proxy id the original exception propagates
   * and the nack is not built.
   */
  private void copyResponseToMessageId(MessageProxy proxy, MetaInfo originalInfo, MetaInfo info)
      throws Exception {
    try {
      info.updateResponseToMessageId(originalInfo.f, getMessageSpec().getApplicationType());
    } catch (Exception x) {
      try {
        if (StringUtils.isNotBlank(proxy.getMessageID())) {
          info.updateResponseToMessageId(proxy.getMessageID(), getMessageSpec().getApplicationType());
          logDebug(STRINGS[38], x);
        } else {
          throw x;
        }
      } catch (Exception ignore) {
        throw ignore;
      }
    }
  }

  /**
   * Runs only when the template's c is non-null. It falls back to the proxy's sending application,
   * and if that is null the failure is swallowed.
   */
  private void copyReceivingApplication(MessageProxy proxy, MetaInfo originalInfo, MetaInfo info)
      throws ProcessingException,
      ZalnoRenAddressException {
    try {
      if (info.c != null) {
        try {
          info.updateReceivingApplication(originalInfo.a, true);
        } catch (Exception x) {
          try {
            if (proxy.getSendingApplication() != null) {
              Name name = new Name(proxy.getSendingApplication(), null, null);
              info.updateReceivingApplication(name, true);
              logDebug(STRINGS[16], x);
            }
          } catch (Exception ignore) {
            throw ignore;
          }
        }
      }
    } catch (ProcessingException e) {
      throw e;
    } catch (ZalnoRenAddressException e) {
      throw e;
    }
  }

  private void updateSystemFields(MetaInfo info) throws ProcessingException,
      ZalnoRenAddressException {
    // Gives the nack a new message id and creation time, and names the HMS client application as
    // its sending application.
    info.updateMessageId();
    info.updateCreationDateTime();
    try {
      info.updateSendingApplication(new Name(getHMSClientApplication(), null, null), true);
    } catch (ProcessingException e) {
      throw e;
    }
  }

  /**
   * Mutates originalInfo: when d has a blank namespace and the proxy's recipient is known, the
   * namespace is filled from that converted name. For non-response nacks overwriteAlias is called
   * and its result ignored. Any failure puts the proxy's recipient in as sender, or rethrows when
   * that is blank.
   */
  private void copyRecipientAsSender(MessageProxy proxy, boolean responseNack, MetaInfo originalInfo, MetaInfo info) throws Exception {
    try {
      try {

        if (isRecipientNamespaceMissing(proxy, originalInfo)) {
          originalInfo.d.namespaceID = DotNetNaming.fromDotNetName(proxy.getRecipient());
        }
      } catch (Exception e) {
        throw e;
      }

      if (!responseNack) {
        try {
          overwriteAlias(originalInfo.d, proxy.getRecipient(), STRINGS[12]);
        } catch (Exception e) {
          throw e;
        }
      }

      info.updateSender(originalInfo.d, true);
    } catch (Exception x) {
      try {
        if (StringUtils.isNotBlank(proxy.getRecipient())) {
          info.updateSender(new Name(proxy.getRecipient(), null, null), true);
          logDebug(STRINGS[36], x);
        } else {
          throw x;
        }

      } catch (Exception ignore) {
        throw ignore;
      }
    }
  }

  /**
   * Mirrors copyRecipientAsSender for b. For non-response nacks the target mailbox is checked
   * through a throwaway proxy before it is used. A failure puts the proxy's sender in as
   * recipient, or rethrows when that is blank.
   */
  private void copySenderAsRecipient(MessageProxy proxy, boolean responseNack, MetaInfo originalInfo, MetaInfo info) throws Exception {

    try {
      try {

        if (isSenderNamespaceMissing(proxy, originalInfo)) {
          originalInfo.b.namespaceID = DotNetNaming.fromDotNetName(proxy.getSender());
        }

      } catch (Exception e) {
        throw e;
      }

      if (!responseNack) {
        try {
          MessageProxy recipientProxy = new MessageProxy();
          setMessageProxyRecipient(originalInfo.b, recipientProxy);
          MessageProcessor.checkRecipientMailbox(recipientProxy, userProfile, connectionClient);
        } catch (Exception x) {
          throw x;
        }
      }

      info.updateRecipient(originalInfo.b, true);
    } catch (Exception x) {
      try {
        if (StringUtils.isNotBlank(proxy.getSender())) {
          Name name = new Name(proxy.getSender(), null, null);
          info.updateRecipient(name, true);
          logDebug(STRINGS[19], x);
        } else {
          throw x;
        }
      } catch (Exception ignore) {
        throw ignore;
      }
    }
  }

  /**
   * True only when info and b exist, b's namespace is blank and the proxy's sender is non-blank.
   */
  private boolean isSenderNamespaceMissing(MessageProxy proxy, MetaInfo info) {
    if (info != null && info.b != null) {
      if (StringUtils.isBlank(info.b.getNamespaceID())) {
        if (StringUtils.isNotBlank(proxy.getSender())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only when info and d exist, d's namespace is blank and the proxy's recipient is
   * non-blank.
   */
  private boolean isRecipientNamespaceMissing(MessageProxy proxy, MetaInfo info) {
    if (info != null && info.d != null) {
      if (StringUtils.isBlank(info.d.getNamespaceID())) {
        if (StringUtils.isNotBlank(proxy.getRecipient())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Loads the template bytes and turns them into a MetaInfo through schema validation, so every
   * nack starts from a valid document.
   */
  private MetaInfo reparseMetaInfo(MessageProxy proxy, Document document, MetaInfo originalInfo)
      throws ProcessingException,
      IOException, FileLockedException, SAXException, ParserConfigurationException, DocumentException, ZalnoRenAddressException {
    byte[] template = loadTemplate(proxy, document, originalInfo);
    return toMetaInfo(template);
  }

  private MetaInfo toMetaInfo(byte[] template) throws SAXException, ParserConfigurationException,
      IOException, DocumentException, ProcessingException, ZalnoRenAddressException {
    Document document = readValidatedDocument(template);
    return buildMetaInfo(document, false);
  }

  /**
   * A non-null originalInfo supplies k, which selects between the two template variants in
   * getTemplateResourceName.
   */
  private byte[] loadTemplate(MessageProxy proxy, Document document, MetaInfo originalInfo)
      throws ProcessingException, IOException, FileLockedException {
    String messageType = resolveMessageType(proxy, document);
    String btId = null;
    if (originalInfo != null) {
      btId = originalInfo.k;
    }
    String templateResourceName = getTemplateResourceName(messageType, btId);
    return FileUtils.read(Resources.getResourceAsFile(templateResourceName));
  }

  /**
   * Fails when there is neither a fail reason nor non-blank error text, because a nack then has
   * nothing to report.
   */
  private void checkErrorDetails(String errors, Throwable messageFailReason)
      throws ProcessingException {
    try {
      if (messageFailReason == null && StringUtils.isBlank(errors)) {
        throw new ProcessingException(STRINGS[39]);
      }
    } catch (ProcessingException x) {
      throw x;
    }
  }

  /**
   * Root name STRINGS[1] maps to the fixed resource STRINGS[5]. Any other name becomes application
   * type + root + STRINGS[46] when a business id is present, or + STRINGS[32] otherwise.
   */
  private String getTemplateResourceName(String rootElementName, String businessTxId) {
    try {
      if (rootElementName.equals(STRINGS[1])) {
        return STRINGS[5];
      }

      if (StringUtils.isNotBlank(businessTxId)) {
        return getMessageSpec().getApplicationType()
            + ""
            + rootElementName
            + STRINGS[46];
      } else {
        return getMessageSpec().getApplicationType()
            + ""
            + rootElementName
            + STRINGS[32];
      }
    } catch (ConstructionException x) {
      throw x;
    }
  }

  /**
   * Tries the proxy's message type first; an unknown type's ConstructionException is only logged,
   * and the document or raw content then decides. A failure on that second lookup propagates. A
   * response descriptor returns its own type; any other returns its response spec, so a request
   * type whose descriptor names response Y gets the template for Y.
   */
  private String resolveMessageType(MessageProxy proxy, Document document)
      throws ProcessingException {
    XMLMessageMetaInfoDescriptor descriptor = null;
    String messageType = proxy.getMessageType();
    if (!StringUtils.isBlank(messageType)) {
      try {
        descriptor = findDescriptor(messageType);
      } catch (ConstructionException x) {
        if (Debug.isDebugMode(this)) {
          Debug.debug(STRINGS[42]
              + messageType
              + STRINGS[25], x);
        }
      }
    }
    if (descriptor == null) {
      messageType = determineMessageType(proxy, document);
      descriptor = findDescriptor(messageType);
    }
    MessageIdentification messageIdentification = descriptor.getMessageIdentification();
    if (messageIdentification.isResponseMessage()) {
      return messageType;
    }
    return messageIdentification.getResponseMessageSpec();
  }

  /**
   * Writes only in debug mode; otherwise the failure is dropped silently.
   */
  private void logDebug(String errorText, Throwable messageFailReason) {
    try {
      if (Debug.isDebugMode(this)) {
        Debug.debug(errorText, messageFailReason);
      }
    } catch (ConstructionException x) {
      throw x;
    }
  }

  /**
   * Replaces the content with the partial original before parsing it. Failures are printed and
   * logged, not thrown, so the proxy may be left with only some fields set.
   */
  @Override
  public void readMessageHeader(MessageProxy proxy) {
    try {
      replaceWithPartialMessage(proxy);
      byte[] message = proxy.getContent();
      MetaInfo info = parseMetaInfo(message, true);
      copyMetaInfoToProxy(info, proxy);
    } catch (Exception e) {
      e.printStackTrace();
      if (Debug.isDebugMode(this)) {
        Debug.debug(STRINGS[11] + proxy.toString(), e);
      }
    }
  }

  /**
   * An address that can't be resolved may stay as written in the message when the
   * message goes over HTTP messaging, where no mailbox look-up is made.
   */
  private boolean canUseAliasFallback(MessageProxy proxy) {
    // Compares the string form of the HTTP messaging type with the proxy's interface; a null
    // interface gives false.
    return nz.co.aldazo.hms2.connection.global.response.MessagingConstant.MessagingType.HTTP.toString()
        .equals(proxy.getMessagingInterface());
  }

  /**
   * Copies only non-null or non-blank values, so existing proxy values are never cleared. The
   * creation date is converted before the sending application is copied, so a ParseException there
   * leaves the sending application unset.
   */
  private void copyMetaInfoToProxy(MetaInfo info, MessageProxy proxy) throws ParseException {
    if (info.b != null) {
      proxy.setSenderAddress(info.b.getName());
    }

    if (info.d != null) {
      proxy.setRecipientAddress(info.d.getName());
    }

    if (StringUtils.isNotBlank(info.f)) {
      proxy.setMessageID(info.f);
    }

    if (StringUtils.isNotBlank(info.k)) {
      proxy.setBusinessTxId(info.k);
    }

    if (StringUtils.isNotBlank(info.g)) {
      proxy.setMessageType(info.g);
    }

    if (StringUtils.isNotBlank(info.j)) {
      proxy.setOtherInfo(info.j);
    }

    if (StringUtils.isNotBlank(info.h)) {
      proxy.setProcessingId(info.h);
    }

    if (StringUtils.isNotBlank(info.i)) {
      proxy.setResponseTo(info.i);
    }

    if (StringUtils.isNotBlank(info.e)) {
      setMessageProxyCreationDateTime(proxy, info);
    }

    if (info.a != null) {
      proxy.setSendingApplication(info.a.getName());
    }
  }
}
