package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.DefinitionManager;
import nz.co.aldazo.hms2.EventListenerList;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.ProfileListener;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.processor.EmbeddedPropertiesMessageProcessor;
import nz.co.aldazo.hms2.processor.EmbeddedPropertiesParameterEditor;
import nz.co.aldazo.hms2.processor.EmbeddedRecipientMessageProcessor;
import nz.co.aldazo.hms2.processor.FilenameRecipientMessageProcessor;
import nz.co.aldazo.hms2.processor.FlatFileMessageProcessor;
import nz.co.aldazo.hms2.processor.GenericMessageProcessor;
import nz.co.aldazo.hms2.processor.NHClaimMessageProcessor;
import nz.co.aldazo.hms2.processor.ParameterEditor;
import nz.co.aldazo.hms2.processor.SegmentMessageProcessor;
import nz.co.aldazo.hms2.processor.SingleRecipientParameterEditor;

/**
 * Profile Component for selecting Message Processor.
 * 
 */
public class ProcessorEditor extends JPanel implements ActionListener, CustomEditor, FocusListener {
   
   private static final long serialVersionUID = 1;
   private String currentName;
   private List<GenericMessageType> generics = new ArrayList<GenericMessageType>();
   private Properties profileProperties;
   private String[] message, parameter;
   private boolean dialog = false, unique;
   private Object[] processorClasses;
   private JComboBox processorComboBox;
   private JTextField messageType;
   private boolean hasChanged;
   private final int GENERIC_PARAMETER_EDITOR = 1, SEGMENT_PARAMETER_EDITOR = 6, NHCL_PARAMETER_EDITOR = 5,
    EMBEDDED_PARAMETER_EDITOR = 3, FILENAME_PARAMETER_EDITOR = 4, EMBEDDED_PROPERTIES_EDITOR = 2;
   private String textEntry, messageProcessor, temporary, finalName, segmentTerminator;
   private JComponent optionsPanel, genericPanel, segmentTerminatorPanel;
   private JPanel centerPanel;
   private JComponent filterPanel;
   private JPanel middlePanel;
   private int count, temp = -1;
   private JRadioButton structured, generic, carriageReturnLineFeedRadioButton, lineFeedRadioButton;
   private boolean wrongType = false;
   private JTextField messageTypeDialog;
   private final EventListenerList profileListeners = new EventListenerList();
   private boolean setComboAction;
   private DefinitionManager.ParsingFilename[] pcfFiles;
   private ParameterEditor parameterEditor = null, filterParameterEditor = null;
   private String name;
   private final MessageProcessorOptionsEditor messageProcessorOptionsEditor = new MessageProcessorOptionsEditor();
   private final String[] structuredProcessors;
   private int currentIndex = 0;
   private static final String[] STRINGS;
   
   static {
      // Decodes the string table used by this class
      String[] decoded = new String[107];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      char chunkLength = '\u0002';
      int position = -1;
      int key = 93;
      boolean lastPart = false;
      while (true) {
         position++;
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         int charIndex = 0;
         do {
            int mask;
            switch (charIndex % 7) {
               case 0:
                  mask = 79;
                  break;
               case 1:
                  mask = 68;
                  break;
               case 2:
                  mask = 59;
                  break;
               case 3:
                  mask = 35;
                  break;
               case 4:
                  mask = 121;
                  break;
               case 5:
                  mask = 25;
                  break;
               default:
                  mask = 3;
                  break;
            }
            chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
            charIndex++;
         } while (charIndex < chars.length);
         decoded[index++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }
         if (lastPart) {
            break;
         }
         encoded = "";
         encodedLength = encoded.length();
         chunkLength = '\u0002';
         position = -1;
         key = 34;
         lastPart = true;
      }
      STRINGS = decoded;
   }
   
   public ProcessorEditor(String[] structuredProcessors) {
      this.structuredProcessors = structuredProcessors;
      buildUserInterface();
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#getTitle()
    */
   
   public String getTitle() {
      return "";
   }
   
   /**
    * @see nz.co.aldazo.hms2.tool.CustomEditor#getUsernameWrapper(boolean)
    */
   public String getUsernameWrapper(boolean encrypted) {
      return null;
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#getUserInterface()
    */
   
   public JComponent getUserInterface() {
      return this;
   }
   
   public JComboBox getProcessorComboBox() {
      return processorComboBox;
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#load(java.util.Properties, java.lang.String)
    */
   
   public void load(Properties profileProperties, String fileName) {
      Method m2 = null;
      segmentTerminator = null;
      currentName = fileName;
      this.profileProperties = profileProperties;
      unique = false;
      String tempType = profileProperties.getProperty(STRINGS[26] + fileName + STRINGS[71]);
      
      temporary = profileProperties.getProperty(STRINGS[26] + fileName + STRINGS[55]);
      if (temporary == null || "".equals(temporary)) {
         messageType.setText(fileName);
         textEntry = fileName.toUpperCase();
         temporary = textEntry;
      } else {
         messageType.setText(temporary);
         textEntry = temporary.toUpperCase();
      }
      FocusEvent focusEvent = new FocusEvent(messageType, 4);
      if (null == tempType) {
         clear();
      } else {
         if (tempType.startsWith(STRINGS[29])) {
            tempType = tempType.substring(27);
         }
         if (null != this.parameterEditor) {
            if (this.parameterEditor instanceof EmbeddedPropertiesParameterEditor) {
               this.parameterEditor.clear();
            }
         }
         
         String[] tempParameter = PropertiesUtils
          .getPropertyList(profileProperties, STRINGS[26] + fileName + STRINGS[28], STRINGS[5]);
         int modePrivate = 0;
         
         int index = 0;
         for (; index < structuredProcessors.length; index++) {
            if (tempType.equals(structuredProcessors[index])) {
               structured.setSelected(true);
               boolean genericUsageForSharedFolder = PropertiesUtils
                .getBooleanProperty(profileProperties, STRINGS[26] + currentName + STRINGS[37], false);
               
               String typeProperty = profileProperties.getProperty(STRINGS[26] + currentName + STRINGS[55]);
               if (null != typeProperty && typeProperty.equalsIgnoreCase(STRINGS[72])) {
                  genericUsageForSharedFolder = true;
               }
               
               if (genericUsageForSharedFolder) {
                  generic.setEnabled(true);
               } else {
                  generic.setEnabled(false);
               }
               
               if (genericPanel != null) {
                  centerPanel.remove(genericPanel);
               }
               if (segmentTerminatorPanel != null) {
                  centerPanel.remove(segmentTerminatorPanel);
               }
               
               if (displayStructuredPanel(tempType, tempParameter)) {
                  JComponent jp = createStructuredPanel(tempParameter[0], tempType);
                  centerPanel.add(jp, STRINGS[45]);
               }
               validate();
               
               wrongType = false;
               loadAvailableMessageFormat();
               
               if (wrongType) {
                  processorComboBox.removeAllItems();
                  processorComboBox.insertItemAt(STRINGS[97], 0);
                  setComboAction = true;
                  processorComboBox.setSelectedIndex(0);
                  currentIndex = 0;
                  break;
               }
               setCombo(count, message);
               
               if (tempParameter.length == 1) {
                  for (int i = 0; i < message.length; i++) {
                     if (pcfFiles[i].isPrimary()) {
                        if (tempParameter[0].equals(pcfFiles[i].toString())) {
                           setComboAction = true;
                           processorComboBox.setSelectedIndex(i);
                           currentIndex = i;
                           modePrivate = modePrivate + 1;
                           break;
                        }
                     }
                  }
                  if (modePrivate == 0) {
                     setComboAction = true;
                     processorComboBox.setSelectedIndex(0);
                     currentIndex = 0;
                  }
                  break;
               }
               
               if (tempParameter.length == 0) {
                  setComboAction = true;
                  processorComboBox.setSelectedIndex(0);
                  currentIndex = 0;
                  break;
               }
               
               for (int i = 0; i < message.length; i++) {
                  if (tempParameter[0].equals(pcfFiles[i].toString())) {
                     setComboAction = true;
                     processorComboBox.setSelectedIndex(i);
                     currentIndex = i;
                     modePrivate++;
                     break;
                  }
               }
               if (modePrivate == 0) {
                  setComboAction = true;
                  processorComboBox.setSelectedIndex(0);
                  currentIndex = 0;
               }
               break;
            }
         }
         
         /*
          * Generic
          */
         if (index == structuredProcessors.length) {
            if (segmentTerminatorPanel != null) {
               centerPanel.remove(segmentTerminatorPanel);
            }
            
            generic.setEnabled(true);
            generic.setSelected(true);
            Object[] obj = getGenericOptions();
            setCombo(obj.length, obj);
            modePrivate = 0;
            for (int classIndex = 0; classIndex < processorClasses.length; classIndex++) {
               if (tempType.equals(processorClasses[classIndex].toString().substring(27))) {
                  try {
                     Method m = null;
                     Class c = Class.forName(processorClasses[classIndex].toString());
                     m = c.getMethod(STRINGS[54], null);
                     m2 = c.getMethod(STRINGS[32], null);
                     parameterEditor = (ParameterEditor) m.invoke(c, null);
                     if (parameterEditor instanceof SingleRecipientParameterEditor) {
                        tempParameter = getParams(tempParameter, PropertiesUtils.getPropertyList(profileProperties,
                         STRINGS[26] + currentName + STRINGS[49], STRINGS[34]));
                     }
                  } catch (Exception x) {
                     // Ignored
                  }
                  try {
                     modePrivate = getMode(m2, modePrivate);
                  } catch (Exception x) {
                     // Ignored
                  }
                  GenericMessageType displayMessage = new GenericMessageType(currentName, textEntry, modePrivate,
                   tempParameter);
                  try {
                     generics.add(displayMessage);
                     if (genericPanel != null) {
                        centerPanel.remove(genericPanel);
                     }
                     genericPanel = createGenericPanel(classIndex);
                  } catch (Exception ie) {
                     throw ie;
                  }
                  
                  setComboAction = true;
                  if (classIndex == 0) {
                     processorComboBox.setSelectedIndex(1);
                     currentIndex = 1;
                  }
                  processorComboBox.setSelectedIndex(classIndex);
                  currentIndex = classIndex;
                  
                  centerPanel.add(genericPanel);
                  validate();
                  parameterEditor.setParameters(tempParameter);
                  if (modePrivate != EMBEDDED_PROPERTIES_EDITOR) {
                     parameterEditor.clear();
                  }
                  break;
               } else {
                  setComboAction = true;
                  if (obj.length >= 2) {
                     processorComboBox.setSelectedIndex(1);
                     currentIndex = 1;
                  }
                  processorComboBox.setSelectedIndex(0);
                  currentIndex = 0;
               }
            }
         }
      }
      this.name = this.currentName;
      hasChanged = false;
      // Updates the document format for the current message type
      focusLost(focusEvent);
      
      String[] displayParameter = getMessageFilterParameterEditor(profileProperties, fileName);
      if (null != filterPanel) {
         middlePanel.remove(filterPanel);
      }
      createFilterPanel(displayParameter);
      middlePanel.add(filterPanel, STRINGS[74]);
      
      messageProcessorOptionsEditor.load(profileProperties, fileName);
   }
   
   private String[] getParams(String[] param, String[] prop) {
      String[] fm = null;
      if (null == param || param.length == 0) {
         fm = prop;
      } else if ((null != prop) && (prop.length != 0)) {
         // 1 is added to accommodate the filename
         int len = prop.length + 1;
         fm = new String[len];
         fm[0] = param[0];
         
         for (int i = 0; i < prop.length; i++) {
            fm[i + 1] = prop[i];
         }
      } else {
         fm = param;
      }
      return fm;
   }
   
   private String[] getMessageFilterParameterEditor(Properties profileProperties, String fileName) {
      String[] displayParameter = null;
      filterParameterEditor = new MessageFilterParameterEditor();
      String mesft = profileProperties.getProperty(STRINGS[26] + fileName + STRINGS[82]);
      if (null != mesft) {
         String displayMesprf = profileProperties.getProperty(STRINGS[26] + fileName + STRINGS[69]);
         
         if (null != displayMesprf) {
            StringTokenizer filterTokenizer = new StringTokenizer(displayMesprf, "");
            displayParameter = new String[filterTokenizer.countTokens()];
            
            int filterCount = 0;
            while (filterTokenizer.hasMoreTokens()) {
               displayParameter[filterCount] = filterTokenizer.nextToken();
               filterCount++;
            }
            filterParameterEditor.setParameters(displayParameter);
         }
      }
      
      return displayParameter;
   }
   
   private int getMode(Method m2, int modePrivate) throws IllegalAccessException, InvocationTargetException {
      try {
         if (m2.invoke(processorClasses, null).toString().equals(EmbeddedRecipientMessageProcessor.getParameterOption())) {
            return EMBEDDED_PARAMETER_EDITOR;
         }
      } catch (IllegalAccessException e) {
         throw e;
      }
      try {
         if (m2.invoke(processorClasses, null).toString().equals(FilenameRecipientMessageProcessor.getParameterOption())) {
            return FILENAME_PARAMETER_EDITOR;
         }
      } catch (IllegalAccessException e) {
         throw e;
      }
      try {
         if (m2.invoke(processorClasses, null).toString().equals(GenericMessageProcessor.getParameterOption())) {
            return GENERIC_PARAMETER_EDITOR;
         }
      } catch (IllegalAccessException e) {
         throw e;
      }
      try {
         if (m2.invoke(processorClasses, null).toString().equals(NHClaimMessageProcessor.getParameterOption())) {
            return NHCL_PARAMETER_EDITOR;
         }
      } catch (IllegalAccessException e) {
         throw e;
      }
      
      try {
         if (m2.invoke(processorClasses, null).toString().equals(EmbeddedPropertiesMessageProcessor.getParameterOption())) {
            return EMBEDDED_PROPERTIES_EDITOR;
         }
      } catch (IllegalAccessException e) {
         throw e;
      }
      
      try {
         if (m2.invoke(processorClasses, null).toString().equals(SegmentMessageProcessor.getParameterOption())) {
            return SEGMENT_PARAMETER_EDITOR;
         }
      } catch (IllegalAccessException e) {
         throw e;
      }
      return modePrivate;
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#store(java.util.Properties, java.lang.String)
    */
   
   public void store(Properties profileProperties, String fileName) {
      if (generic.isSelected()) {
         parameter = new String[] {};
         setGenerics(this.temp);
         GenericMessageType displayMessage;
         try {
            Method m2 = null;
            Class c = Class.forName(processorClasses[this.temp].toString());
            m2 = c.getMethod(STRINGS[54], null);
            parameterEditor = (ParameterEditor) m2.invoke(c, null);
         } catch (Exception e) {
            // Ignored
         }
         if (null != generics) {
            for (int count = 0; count < generics.size(); count++) {
               displayMessage = new GenericMessageType(null, null, 0, null);
               displayMessage = generics.get(count);
               if (displayMessage.getMessage().equals(textEntry)) {
                  if (displayMessage.getName().equals(currentName)) {
                     this.parameter = displayMessage.getParams();
                     break;
                  }
               }
            }
         }
      }
      
      String property = STRINGS[26] + name;
      if (parameter != null && messageProcessor != null) {
         profileProperties.setProperty(property + STRINGS[31], STRINGS[68] + messageProcessor);
         String finalString = "";
         if (parameter.length != 0) {
            finalString = (parameter[0]);
         }
         for (int count = 1; count < parameter.length; count++) {
            finalString = (finalString + "" + parameter[count]);
         }
         
         if (parameterEditor instanceof SingleRecipientParameterEditor) {
            if (parameter.length > 0
             && (parameter[0].equalsIgnoreCase(STRINGS[95]) || parameter[0].equalsIgnoreCase(STRINGS[27]))) {
               String otherParams = new String();
               if (parameter.length != 1) {
                  otherParams = (parameter[1]);
               }
               for (int count = 2; count < parameter.length; count++) {
                  otherParams = (otherParams + "" + parameter[count]);
               }
               profileProperties.setProperty(property + STRINGS[62], otherParams);
               profileProperties.setProperty(property + STRINGS[28], parameter[0]);
            } else {
               profileProperties.setProperty(property + STRINGS[62], finalString);
               profileProperties.setProperty(property + STRINGS[28], "");
            }
         } else {
            profileProperties.setProperty(property + STRINGS[62], "");
            profileProperties.setProperty(property + STRINGS[28], finalString);
         }
         
         if (null == parameterEditor) {
            profileProperties.setProperty(property + STRINGS[62], "");
            if (segmentTerminator != null && !"".equals(segmentTerminator)) {
               finalString = finalString + "" + segmentTerminator;
            }
            profileProperties.setProperty(property + STRINGS[28], finalString);
         }
         
         if (finalName.equals(name)) {
            profileProperties.setProperty(property + STRINGS[55], name);
         } else {
            profileProperties.setProperty(property + STRINGS[55], finalName);
         }
         if (name.equalsIgnoreCase(STRINGS[8]) || finalName.equalsIgnoreCase(STRINGS[8])) {
            if (profileProperties.getProperty(STRINGS[26] + fileName + STRINGS[43]) == null) {
               profileProperties.setProperty(STRINGS[26] + fileName + STRINGS[106], STRINGS[85]);
            }
         }
         
         if (name.equalsIgnoreCase(STRINGS[79]) || finalName.equalsIgnoreCase(STRINGS[15])) {
            profileProperties = setSharedFolderProperties(profileProperties, fileName, STRINGS[7],
             DirectoryEditor.uselabresult2CheckBoxSelected);
         }
      }
      
      profileProperties.remove(property + STRINGS[77]);
      profileProperties.remove(property + STRINGS[80]);
      String[] propertiesString = filterParameterEditor.getParameters();
      if (null != propertiesString && propertiesString.length > 0) {
         profileProperties.setProperty(property + STRINGS[77], STRINGS[11]);
         String finalString = null;
         for (int count = 0; count < propertiesString.length; count++) {
            if (count == 0) {
               finalString = propertiesString[count];
            } else {
               finalString = (finalString + "" + propertiesString[count]);
            }
         }
         profileProperties.setProperty(property + STRINGS[80], finalString);
      }
      
      messageProcessorOptionsEditor.store(profileProperties, name);
      hasChanged = false;
      segmentTerminator = null;
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#clear()
    */
   
   public void clear() {
      generic.setSelected(true);
      Object[] obj = getGenericOptions();
      setCombo(obj.length, obj);
      setComboAction = true;
      processorComboBox.setSelectedIndex(0);
      currentIndex = 0;
      finalName = null;
      name = null;
      filterParameterEditor.clear();
      hasChanged = false;
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#hasChanged()
    */
   
   public boolean hasChanged() {
      if (hasChanged) {
         return hasChanged;
      }
      
      if (parameterEditor != null) {
         hasChanged = parameterEditor.hasChanged();
         if (hasChanged) {
            return hasChanged;
         }
      }
      
      if (messageProcessorOptionsEditor != null) {
         hasChanged = messageProcessorOptionsEditor.hasChanged();
         if (hasChanged) {
            return hasChanged;
         }
      }
      
      if (filterParameterEditor != null) {
         hasChanged = filterParameterEditor.hasChanged();
         return hasChanged;
      }
      
      return hasChanged;
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#addListener(nz.co.aldazo.hms2.ProfileListener)
    */
   
   public void addListener(ProfileListener l) {
      profileListeners.addListener(l);
   }
   
   /**
    * {@inheritDoc}
    * 
    * @see nz.co.aldazo.hms2.tool.CustomEditor#onItemChanged(java.util.List)
    */
   
   public void onItemChanged(List changes) {
      
   }
   
   /**
    * {@inheritDoc}
    */
   
   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source == this.lineFeedRadioButton) {
         radioButtonClicked(STRINGS[105]);
         setConvert2PDFOptionEnabled();
         return;
      }
      if (source == this.carriageReturnLineFeedRadioButton) {
         radioButtonClicked(STRINGS[47]);
         setConvert2PDFOptionEnabled();
         return;
      }
      if (source == this.structured && textEntry != null) {
         structuredRadioButtoClicked();
         setConvert2PDFOptionEnabled();
         return;
      }
      if (source == this.generic && textEntry != null) {
         genericRadioButtonClicked();
         setConvert2PDFOptionEnabled();
         return;
      }
      if (source == this.processorComboBox && textEntry != null) {
         processorComboBoxClicked();
      }
      setConvert2PDFOptionEnabled();
   }
   
   public void focusGained(FocusEvent event) {
      
   }
   
   public void focusLost(FocusEvent event) {
      JTextField message = (JTextField) event.getSource();
      if (message == messageTypeDialog) {
         textEntry = message.getText().trim().toUpperCase();
         message.setText(textEntry);
         messageType.setText(textEntry);
      }
      
      if (message == messageType) {
         textEntry = message.getText().trim().toUpperCase();
         if (textEntry == null || textEntry.equals("")) {
            if (!dialog) {
               dialogBox();
            }
         }
         
         if (textEntry != null) {
            if (!textEntry.equals("")) {
               if (profileProperties.getProperty(STRINGS[26] + currentName + STRINGS[55]) != null) {
                  profileProperties.setProperty(STRINGS[26] + currentName + STRINGS[55], textEntry);
               }
               
               if (checkMessageType(textEntry)) {
                  if (!unique) {
                     uniqueMessageDialog();
                  }
                  unique = false;
                  messageType.setText("");
                  messageType.requestFocus();
               }
               
               if (!checkMessageType(textEntry)) {
                  finalName = textEntry;
                  message.setText(textEntry);
                  if (!temporary.equals(textEntry)) {
                     hasChanged = true;
                     temporary = textEntry;
                  }
                  wrongType = false;
                  loadAvailableMessageFormat();
               }
            }
         }
         
      }
      setConvert2PDFOptionEnabled();
   }
   
   private void buildUserInterface() {
      
      setLayout(new BorderLayout(5, 5));
      setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      
      JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      
      JPanel northPanel = new JPanel(new BorderLayout(5, 5));
      northPanel.setBorder(CustomBorderFactory.createTitledBorder(STRINGS[88]));
      mainPanel.add(northPanel, STRINGS[64]);
      
      // MessageType Panel
      JPanel messageTypePanel = new JPanel(new BorderLayout(5, 5));
      messageType = new JTextField();
      messageTypePanel.add(new JLabel(STRINGS[70]), STRINGS[91]);
      messageTypePanel.add(messageType, STRINGS[45]);
      northPanel.add(messageTypePanel, STRINGS[64]);
      northPanel.add(messageTypePanel);
      messageType.addFocusListener(this);
      
      // Radio buttons laid out horizontally
      JPanel radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 50, 5));
      generic = new JRadioButton(STRINGS[86]);
      generic.addActionListener(this);
      generic.setSelected(true);
      radioButtonPanel.add(generic);
      structured = new JRadioButton(STRINGS[94]);
      radioButtonPanel.add(structured);
      structured.addActionListener(this);
      ButtonGroup group = new ButtonGroup();
      group.add(generic);
      group.add(structured);
      northPanel.add(radioButtonPanel, STRINGS[46]);
      
      // Center Panel
      middlePanel = new JPanel(new BorderLayout(5, 5));
      centerPanel = new JPanel(new BorderLayout(5, 5));
      centerPanel.setBorder(CustomBorderFactory.createTitledBorder(STRINGS[16]));
      processorComboBox = new JComboBox(new String[] { STRINGS[17] });
      setComboAction = true;
      processorComboBox.setSelectedIndex(0);
      currentIndex = 0;
      processorComboBox.addActionListener(this);
      centerPanel.add(processorComboBox, STRINGS[64]);
      
      genericPanel = this.createGenericPanel(-1);
      centerPanel.add(genericPanel, STRINGS[45]);
      middlePanel.add(centerPanel, STRINGS[64]);
      mainPanel.add(middlePanel, STRINGS[45]);
      
      createFilterPanel(null);
      middlePanel.add(filterPanel, STRINGS[46]);
      
      // Channel Options Panel
      optionsPanel = createOptionsPanel();
      middlePanel.add(optionsPanel, STRINGS[45]);
      
      JScrollPane scrollPane = new JScrollPane(mainPanel);
      scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      add(scrollPane);
   }
   
   private String setMessageFormat(String messProcessor, int index) {
      
      if (messProcessor.equals(STRINGS[48])) {
         return STRINGS[51];
      }
      if (messProcessor.equals(STRINGS[81])) {
         return STRINGS[9];
      }
      if (messProcessor.equals(STRINGS[4])) {
         return STRINGS[99];
      }
      if (messProcessor.equals(STRINGS[101])) {
         return STRINGS[38];
      }
      if (messProcessor.equals(STRINGS[30])) {
         if (pcfFiles != null && pcfFiles.length != 0) {
            if (pcfFiles[index].getFormat().equalsIgnoreCase(STRINGS[73])) {
               return STRINGS[73];
            } else if (pcfFiles[index].getFormat().equalsIgnoreCase(STRINGS[78])) {
               return STRINGS[78];
            } else if (pcfFiles[index].getFormat().equals(STRINGS[25])) {
               return STRINGS[25];
            } else if (pcfFiles[index].getFormat().equals(STRINGS[40])) {
               return STRINGS[2];
            } else {
               return STRINGS[56];
            }
         }
         return STRINGS[21];
      }
      
      return STRINGS[56];
   }
   
   private Properties setSharedFolderProperties(Properties profileProperties, String fileName, String sharedFolderType,
    boolean uselabresult2) {
      
      String property = STRINGS[26] + fileName;
      profileProperties.setProperty(property + STRINGS[60], Boolean.toString(uselabresult2));
      profileProperties.setProperty(property + STRINGS[103], sharedFolderType);
      return profileProperties;
   }
   
   /**
    * Notify listeners that a change has occurred
    * 
    * @param changes
    */
   
   private void fireProfileChanged(List<String> changes) {
      EventListener[] list = profileListeners.getEventListeners();
      
      if (list.length == 0) {
         return; // No listeners
      }
      
      ProfileEvent event = new ProfileEvent(this, changes);
      
      for (int i = 0; i < list.length; i++) {
         ((ProfileListener) list[i]).onProfileChanged(event);
      }
   }
   
   private void radioButtonClicked(String delimitedXMLSegmentTerminator) {
      segmentTerminator = delimitedXMLSegmentTerminator;
      hasChanged = true;
   }
   
   private void structuredRadioButtoClicked() {
      messageProcessorOptionsEditor.setAcknowledgementOptionEnabled(true);
      centerPanel.remove(genericPanel);
      parameterEditor = null;
      if (wrongType) {
         processorComboBox.removeAllItems();
         processorComboBox.insertItemAt(STRINGS[76], 0);
         setComboAction = true;
         processorComboBox.setSelectedIndex(0);
         currentIndex = 0;
      } else {
         setCombo(count, message);
         processorComboBox.setSelectedIndex(0);
         currentIndex = 0;
         if (segmentTerminatorPanel != null) {
            centerPanel.remove(segmentTerminatorPanel);
         }
         chooseProcessor(0);
         segmentTerminator = null;
         if (displayStructuredPanel(null, null)) {
            JComponent jp = createStructuredPanel(null, messageProcessor);
            centerPanel.add(jp, STRINGS[45]);
         }
         validate();
      }
   }
   
   private void genericRadioButtonClicked() {
      List<String> changes = new ArrayList<String>();
      int modePrivate = 0;
      try {
         messageProcessorOptionsEditor.setAcknowledgementOptionEnabled(false);
         if (segmentTerminatorPanel != null) {
            centerPanel.remove(segmentTerminatorPanel);
            validate();
         }
      } catch (Exception ie) {
         throw ie;
      }
      Object[] obj = getGenericOptions();
      setCombo(obj.length, obj);
      if (generics != null) {
         for (int count = 0; count < generics.size(); count++) {
            GenericMessageType displayMessage = generics.get(count);
            if (displayMessage.getMessage().equals(textEntry)) {
               if (displayMessage.getName().equals(currentName)) {
                  modePrivate = (displayMessage.getMode() - 1);
                  try {
                     Method method = null;
                     Class clazz = Class.forName(processorClasses[modePrivate].toString());
                     method = clazz.getMethod(STRINGS[53], null);
                     method.invoke(clazz, null);
                  } catch (Exception e) {
                     // Ignored
                  }
                  
                  setGenerics(modePrivate);
                  break;
               }
            }
         }
      }
      setComboAction = true;
      if (modePrivate == 0) {
         processorComboBox.setSelectedIndex(1);
         currentIndex = 1;
      }
      
      processorComboBox.setSelectedIndex(modePrivate);
      currentIndex = modePrivate;
      if (setComboAction || messageProcessor == null) {
         return;
      }
      changes.add(setMessageFormat(messageProcessor, 0));
      fireProfileChanged(changes);
   }
   
   private void processorComboBoxClicked() {
      List<String> changes = new ArrayList<String>();
      int selectedIndex = processorComboBox.getSelectedIndex();
      if (structured.isSelected()) {
         if (selectedIndex != -1 && selectedIndex != temp) {
            if (!wrongType) {
               chooseProcessor(selectedIndex);
               if (segmentTerminatorPanel != null) {
                  centerPanel.remove(segmentTerminatorPanel);
               }
               segmentTerminator = null;
               
               if (displayStructuredPanel(null, null)) {
                  JComponent jp = createStructuredPanel(null, messageProcessor);
                  centerPanel.add(jp, STRINGS[45]);
               }
               
               validate();
               parameterEditor = null;
            }
         }
      }
      if ((generic.isSelected()) && (selectedIndex != -1) && (selectedIndex != temp)) {
         if (segmentTerminatorPanel != null) {
            centerPanel.remove(segmentTerminatorPanel);
         }
         if (genericPanel != null) {
            centerPanel.remove(genericPanel);
         }
         genericPanel = createGenericPanel(selectedIndex);
         centerPanel.add(genericPanel);
         validate();
         hasChanged = true;
      }
      if (setComboAction || messageProcessor == null || selectedIndex == -1) {
         // Do Nothing
      } else {
         changes.add(setMessageFormat(messageProcessor, selectedIndex));
         fireProfileChanged(changes);
      }
      setComboAction = false;
      temp = selectedIndex;
   }
   
   private void setConvert2PDFOptionEnabled() {
      String messageTypeName = messageType.getText();
      String processor = STRINGS[68] + messageProcessor;
      String params = "";
      if (structured.isSelected() && parameter != null) {
         if (0 != parameter.length) {
            params = parameter[0];
         }
         for (int i = 1; i < parameter.length; i++) {
            params = (params + "" + parameter[i]);
         }
      }
      messageProcessorOptionsEditor.setConvert2PDFOptionEnabled(messageTypeName, processor, params);
   }
   
   private boolean checkMessageType(String messType) {
      int i = 0;
      Enumeration eunmeration2 = profileProperties.propertyNames();
      while (eunmeration2.hasMoreElements()) {
         String temp = eunmeration2.nextElement().toString();
         if (temp.startsWith(STRINGS[26]) && temp.endsWith(STRINGS[12])) {
            if (profileProperties.getProperty(temp).equalsIgnoreCase(messType)) {
               if (!profileProperties.getProperty(temp).equalsIgnoreCase(STRINGS[20])) {
                  i++;
               }
            }
         }
      }
      if (profileProperties.getProperty(STRINGS[26] + currentName + STRINGS[67]) != null) {
         if (i == 1) {
            i--;
         }
         
      }
      
      return i != 0;
   }
   
   private boolean displayStructuredPanel(String tempType, String[] tempParameter) {
      
      if (tempType == null) {
         tempType = messageProcessor;
      }
      if (tempParameter == null || tempParameter.length == 0) {
         tempParameter = parameter;
      }
      
      if (tempType.equals(STRINGS[89])) {
         if (StringUtils.isNotBlank(tempParameter[2])) {
            DefinitionManager.MappingFilename mappingFilename = new DefinitionManager.MappingFilename(tempParameter[2]);
            if (mappingFilename.getSourceFormat().equalsIgnoreCase(STRINGS[73])) {
               return true;
            }
         } else if (StringUtils.isNotBlank(tempParameter[3])) {
            DefinitionManager.MappingFilename mappingFilename = new DefinitionManager.MappingFilename(tempParameter[3]);
            if (mappingFilename.getTargetFormat().equalsIgnoreCase(STRINGS[73])) {
               return true;
            }
         }
      }
      if (tempType.equals(STRINGS[87])) {
         return true;
      }
      
      return false;
   }
   
   private void setCombo(int len, Object[] messageFormat) {
      setComboAction = true;
      boolean sample = true;
      if (processorComboBox.getItemCount() == messageFormat.length) {
         for (int count = 0; count < messageFormat.length; count++) {
            if (!(messageFormat[count].equals(processorComboBox.getItemAt(count)))) {
               sample = false;
               break;
            }
         }
      } else {
         sample = false;
      }
      if (sample) { // If the jcomboBox and messageformat is the same no need to
         // update list
         return;
      }
      if (messageFormat.length == 1 && processorComboBox.getItemCount() == 1
       && (messageFormat[0].equals(processorComboBox.getItemAt(0))) == true) {
         // Just one item and it is the same as the one being set
         return;
      } else {
         processorComboBox.removeAllItems();
         for (int count = 0; count < len; count++) {
            processorComboBox.insertItemAt(messageFormat[count], count);
            
         }
      }
   }
   
   private Object[] getGenericOptions() {
      String[] sources = new String[] { STRINGS[24] };
      String[] names = Resources.getClassNames(sources, null);
      
      LinkedList<String> messageGroups = new LinkedList<String>();
      LinkedList<String> seenFiles = new LinkedList<String>();
      
      for (int index = 0; index < names.length; index++) {
         try {
            if (names[index].indexOf(STRINGS[104]) == -1) {
               Class recipient = Class.forName(names[index]);
               Method method = recipient.getMethod(STRINGS[39], null);
               seenFiles.add(names[index]);
               messageGroups.add(method.invoke(recipient, null).toString());
            }
         } catch (Exception caught) {
            // Skip it
         }
      }
      // Remove duplicate entries
      for (int index = 0; index < messageGroups.size(); index++) {
         for (int count = index + 1; count < messageGroups.size(); count++) {
            try {
               if (messageGroups.get(index).equals(messageGroups.get(count))) {
                  messageGroups.remove(count);
                  seenFiles.remove(count);
               }
            } catch (Exception ie) {
               throw ie;
            }
         }
      }
      for (int count = 0; count < messageGroups.size(); count++) {
         try {
            if (seenFiles.get(count).equals(STRINGS[14])) {
               seenFiles.addFirst(seenFiles.get(count));
               messageGroups.addFirst(messageGroups.get(count));
               seenFiles.remove(count + 1);
               messageGroups.remove(count + 1);
            }
         } catch (Exception c) {
            throw c;
         }
      }
      processorClasses = seenFiles.toArray();
      return messageGroups.toArray();
   }
   
   private JComponent createStructuredPanel(String temp, String tempType) {
      populateSegmentTerminatorPanel();
      String[] paramsPanel = getParamsPanel();
      setSegmentTerminatorForMessageProcessor(tempType, paramsPanel);
      determineSegmentTerminatorRadioButton(temp, paramsPanel);
      
      return segmentTerminatorPanel;
   }
   
   private void setSegmentTerminatorForMessageProcessor(String tempType, String[] paramsPanel) {
      if (tempType.equals(STRINGS[89])) {
         setSegmentTerminatorForMappingMessageProcessor(paramsPanel);
      } else if (tempType.equals(STRINGS[87])) {
         setSegmentTerminatorForFlatFileMessageProcessor(paramsPanel);
      }
   }
   
   private String[] getParamsPanel() {
      String[] paramsPanel;
      try {
         paramsPanel = PropertiesUtils.getPropertyList(profileProperties, STRINGS[58] + currentName + STRINGS[1],
          STRINGS[59]);
      } catch (Exception caughtexception) {
         paramsPanel = new String[0];
      }
      return paramsPanel;
   }
   
   private void determineSegmentTerminatorRadioButton(String temp, String[] paramsPanel) {
      if (segmentTerminator == null || segmentTerminator.isEmpty()) {
         String defaultSegmentTerminator = getDefaultSegmentTerminator(temp, paramsPanel);
         if (defaultSegmentTerminator.equals("\n")) {
            lineFeedRadioButton.setSelected(true);
            segmentTerminator = STRINGS[0];
         } else {
            carriageReturnLineFeedRadioButton.setSelected(true);
            segmentTerminator = STRINGS[98];
         }
         return;
      }
      lineFeedRadioButton.setSelected(segmentTerminator.equals(STRINGS[0]));
      carriageReturnLineFeedRadioButton.setSelected(segmentTerminator.equals(STRINGS[98]));
   }
   
   private String getDefaultSegmentTerminator(String temp, String[] paramsPanel) {
      String defaultSegmentTerminator = "";
      if (paramsPanel != null && paramsPanel.length != 0) {
         defaultSegmentTerminator = FlatFileMessageProcessor.getDefaultOutputSegmentDelimiterFor(paramsPanel[0]);
      } else if (temp != null && !"".equals(temp)) {
         defaultSegmentTerminator = FlatFileMessageProcessor.getDefaultOutputSegmentDelimiterFor(temp);
      } else {
         defaultSegmentTerminator = STRINGS[102];
         Log.getDefaultErrorLog().log(STRINGS[65]);
      }
      return defaultSegmentTerminator;
   }
   
   private void populateSegmentTerminatorPanel() {
      segmentTerminatorPanel = new JPanel(new BorderLayout(5, 5));
      
      JPanel parentDelimitedXMLSegmentTerminatorPanel = new JPanel(new BorderLayout(5, 5));
      
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 50, 5));
      
      JPanel leftDelimitedXMLSegmentTerminatorPanel = new JPanel(new BorderLayout(5, 5));
      JLabel delimitedXMLSegmentTerminatorLabel = new JLabel(STRINGS[96]);
      
      carriageReturnLineFeedRadioButton = new JRadioButton(STRINGS[33]);
      carriageReturnLineFeedRadioButton.addActionListener(this);
      carriageReturnLineFeedRadioButton.setVisible(true);
      
      lineFeedRadioButton = new JRadioButton(STRINGS[63]);
      lineFeedRadioButton.addActionListener(this);
      lineFeedRadioButton.setVisible(true);
      
      ButtonGroup group = new ButtonGroup();
      group.add(carriageReturnLineFeedRadioButton);
      group.add(lineFeedRadioButton);
      leftDelimitedXMLSegmentTerminatorPanel.add(carriageReturnLineFeedRadioButton, STRINGS[18]);
      leftDelimitedXMLSegmentTerminatorPanel.add(lineFeedRadioButton, STRINGS[10]);
      
      buttonPanel.add(leftDelimitedXMLSegmentTerminatorPanel);
      
      parentDelimitedXMLSegmentTerminatorPanel.add(delimitedXMLSegmentTerminatorLabel, STRINGS[91]);
      parentDelimitedXMLSegmentTerminatorPanel.add(leftDelimitedXMLSegmentTerminatorPanel, STRINGS[45]);
      
      segmentTerminatorPanel.add(parentDelimitedXMLSegmentTerminatorPanel, STRINGS[91]);
      
   }
   
   private void setSegmentTerminatorForMappingMessageProcessor(String[] paramsPanel) {
      if (paramsPanel.length == 5) {
         if (paramsPanel != null && !"".equals(paramsPanel[4])) {
            segmentTerminator = paramsPanel[4];
         } else {
            segmentTerminator = "";
         }
      } else {
         segmentTerminator = "";
      }
   }
   
   private void setSegmentTerminatorForFlatFileMessageProcessor(String[] paramsPanel) {
      
      if (paramsPanel.length == 2) {
         if (paramsPanel != null && !"".equals(paramsPanel[1])) {
            segmentTerminator = paramsPanel[1];
         } else {
            segmentTerminator = "";
         }
      } else if (paramsPanel.length == 3) {
         if (paramsPanel != null && !"".equals(paramsPanel[2])) {
            segmentTerminator = paramsPanel[2];
         } else {
            segmentTerminator = STRINGS[0];
         }
      } else {
         segmentTerminator = "";
      }
   }
   
   private JComponent createFilterPanel(String[] displayParameter) {
      
      filterPanel = new JPanel(new BorderLayout(5, 5));
      filterParameterEditor = new MessageFilterParameterEditor();
      
      if (null != displayParameter) {
         filterParameterEditor.setParameters(displayParameter);
      }
      
      JComponent component = filterParameterEditor.getUserInterface();
      filterPanel.add(component, STRINGS[90]);
      filterPanel.setVisible(false);
      return filterPanel;
   }
   
   private JComponent createOptionsPanel() {
      return messageProcessorOptionsEditor.getUserInterface();
   }
   
   private JComponent createGenericPanel(int j) {
      
      JComponent component = new JPanel();
      if (j == -1) {
         return new JPanel(new GridLayout(1, 5, 5, 5));
      }
      try {
         String aSub = processorClasses[j].toString();
         int end = aSub.lastIndexOf('.');
         messageProcessor = processorClasses[j].toString().substring(end + 1);
         Method m = null;
         Class c = Class.forName(processorClasses[j].toString());
         m = c.getMethod(STRINGS[54], null);
         ParameterEditor editor = (ParameterEditor) m.invoke(c, null);
         component = (JPanel) editor.getUserInterface();
      } catch (Exception cf) {
         // Exception is ignored
      }
      setGenerics(j);
      return component;
   }
   
   private void setGenerics(int i) {
      String[] parameterValue = null;
      ParameterEditor temp2 = null;
      boolean displayParameter = false;
      int modePrivate = 0;
      
      try {
         if (processorClasses == null || processorClasses[i] == null) {
            return;
         }
         Method m = null;
         Method method = null;
         Class c = Class.forName(processorClasses[i].toString());
         m = c.getMethod(STRINGS[54], null);
         method = c.getMethod(STRINGS[32], null);
         temp2 = (ParameterEditor) m.invoke(c, null);
         parameterValue = temp2.getParameters();
         if (method.invoke(processorClasses, null).toString().equals(EmbeddedRecipientMessageProcessor.getParameterOption())) {
            modePrivate = EMBEDDED_PARAMETER_EDITOR;
         } else if (method.invoke(processorClasses, null).toString()
          .equals(FilenameRecipientMessageProcessor.getParameterOption())) {
            modePrivate = FILENAME_PARAMETER_EDITOR;
         } else if (method.invoke(processorClasses, null).toString().equals(GenericMessageProcessor.getParameterOption())) {
            modePrivate = GENERIC_PARAMETER_EDITOR;
         } else if (method.invoke(processorClasses, null).toString().equals(NHClaimMessageProcessor.getParameterOption())) {
            modePrivate = NHCL_PARAMETER_EDITOR;
         } else if (method.invoke(processorClasses, null).toString().equals(SegmentMessageProcessor.getParameterOption())) {
            modePrivate = SEGMENT_PARAMETER_EDITOR;
         } else if (method.invoke(processorClasses, null).toString()
          .equals(EmbeddedPropertiesMessageProcessor.getParameterOption())) {
            modePrivate = EMBEDDED_PROPERTIES_EDITOR;
         }
         if (modePrivate != EMBEDDED_PROPERTIES_EDITOR) {
            temp2.clear();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      GenericMessageType displayMessage;
      
      for (int count = 0; count < generics.size(); count++) {
         displayMessage = new GenericMessageType(null, null, 0, null);
         displayMessage = generics.get(count);
         if (displayMessage.getMessage().equals(textEntry) && displayMessage.getName().equals(currentName)) {
            if (modePrivate == displayMessage.getMode()) {
               if (parameterValue == null) {
                  displayParameter = true;
               } else if (displayMessage.getParams().length == parameterValue.length) {
                  for (int count2 = 0; count2 < parameterValue.length; count2++) {
                     // An empty parameter ends the comparison
                     if (parameterValue[count2].equals("")) {
                        break;
                     }
                     if (!(displayMessage.getParams()[count2].equals(parameterValue[count2]))) {
                        displayParameter = true;
                        break;
                     }
                  }
               } else if (parameterValue.length != 0) {
                  displayParameter = true;
               }
               
               if (displayParameter) {
                  displayMessage = new GenericMessageType(currentName, textEntry, modePrivate, parameterValue);
                  try {
                     generics.remove(count);
                     generics.add(count, displayMessage);
                     temp2.setParameters(parameterValue);
                  } catch (Exception ie) {
                     throw ie;
                  }
               } else {
                  try {
                     temp2.setParameters(displayMessage.getParams());
                     if (modePrivate != EMBEDDED_PROPERTIES_EDITOR) {
                        temp2.clear();
                     }
                  } catch (Exception ie) {
                     throw ie;
                  }
               }
               
               break;
            }
            // Same message but another mode: replace the entry
            displayMessage = new GenericMessageType(currentName, textEntry, modePrivate, parameterValue);
            try {
               generics.remove(count);
               generics.add(count, displayMessage);
               temp2.setParameters(parameterValue);
               if (modePrivate != EMBEDDED_PROPERTIES_EDITOR) {
                  temp2.clear();
               }
            } catch (Exception ie) {
               throw ie;
            }
            break;
         }
         if (count == generics.size() - 1) {
            displayMessage = new GenericMessageType(currentName, textEntry, modePrivate, parameterValue);
            try {
               generics.remove(count);
               generics.add(count, displayMessage);
               temp2.setParameters(parameterValue);
               if (modePrivate != EMBEDDED_PROPERTIES_EDITOR) {
                  temp2.clear();
               }
            } catch (Exception ie) {
               throw ie;
            }
         }
      }
      if (generics == null) {
         return;
      }
      if (generics.size() == 0 && parameterValue != null) {
         if (parameterValue.length != 0) {
            displayMessage = new GenericMessageType(null, null, 0, null);
            displayMessage = new GenericMessageType(currentName, textEntry, modePrivate, parameterValue);
            generics.add(displayMessage);
         }
      }
   }
   
   private String processorList(String tempType) {
      if (tempType.startsWith(STRINGS[73])) {
         return STRINGS[87];
      }
      if (tempType.startsWith(STRINGS[78])) {
         return STRINGS[100];
      }
      if (tempType.startsWith(STRINGS[93])) {
         return STRINGS[3];
      }
      if (tempType.startsWith(STRINGS[25])) {
         return STRINGS[42];
      }
      if (tempType.startsWith(STRINGS[66])) {
         return STRINGS[36];
      }
      if (tempType.startsWith(STRINGS[44])) {
         return STRINGS[84];
      }
      return null;
   }
   
   private void chooseProcessor(int comboSelected) {
      int count = 0;
      hasChanged = true;
      if (pcfFiles[comboSelected].isPrimary()) {
         parameter = new String[1];
         messageProcessor = processorList(pcfFiles[comboSelected].getFormat());
         parameter[count] = pcfFiles[comboSelected].toString();
      } else {
         parameter = new String[4];
         
         // SOURCE
         messageProcessor = STRINGS[89];
         parameter[count] = pcfFiles[comboSelected].toString();
         count++;
         
         // CANONICAL PARSING
         parameter[count] = DefinitionManager
          .getPrimaryParsingFilename(pcfFiles[comboSelected].getType()).toString();
         count++;
         
         // SOURCE -> CANONICAL MAPPING
         DefinitionManager.ParsingFilename canonical = DefinitionManager
          .getPrimaryParsingFilename(pcfFiles[comboSelected].getType());
         DefinitionManager.MappingFilename[] mmaapping = DefinitionManager.getMappingPath(
          pcfFiles[comboSelected].getType(), pcfFiles[comboSelected].getFormat(),
          pcfFiles[comboSelected].getVersion(), canonical.getFormat(), canonical.getVersion());
         if (mmaapping.length != 0) {
            parameter[count] = mmaapping[0].toString();
            count++;
         } else {
            parameter[count] = " ";
            count++;
         }
         
         // CANONICAL -> TARGET MAPPING
         mmaapping = DefinitionManager.getMappingPath(pcfFiles[comboSelected].getType(), canonical.getFormat(),
          canonical.getVersion(), pcfFiles[comboSelected].getFormat(), pcfFiles[comboSelected].getVersion());
         if (mmaapping.length != 0) {
            parameter[count] = mmaapping[0].toString();
         } else {
            parameter[count] = " ";
         }
         
         if (STRINGS[75].equalsIgnoreCase(pcfFiles[comboSelected].getType())
          && (STRINGS[25].equalsIgnoreCase(pcfFiles[comboSelected].getFormat()) || STRINGS[19]
           .equalsIgnoreCase(pcfFiles[comboSelected].getFormat()))
          || STRINGS[92].equalsIgnoreCase(pcfFiles[comboSelected].getType())
          && (STRINGS[25].equalsIgnoreCase(pcfFiles[comboSelected].getFormat()) || STRINGS[6]
           .equalsIgnoreCase(pcfFiles[comboSelected].getFormat()))) {
            String[] tempstring = new String[8];
            System.arraycopy(parameter, 0, tempstring, 0, 4);
            tempstring[4] = STRINGS[13];
            tempstring[5] = STRINGS[27];
            tempstring[6] = STRINGS[57];
            tempstring[7] = STRINGS[27];
            parameter = tempstring;
         }
      }
   }
   
   private void loadAvailableMessageFormat() {
      int i = 0;
      if (textEntry == null || "".equals(textEntry)) {
      } else {
         pcfFiles = DefinitionManager.getParsingFilenames(textEntry);
         message = new String[pcfFiles.length];
         String temp = textEntry;
         if (temp != null) {
            if (temp.equalsIgnoreCase(STRINGS[61])) {
               temp = STRINGS[22];
            }
         }
         
         count = 0;
         for (i = 0; i < pcfFiles.length; i++) {
            message[i] = formatText(pcfFiles[i].getFormat().toString(), pcfFiles[i].getVersion().toString());
            count++;
         }
         if (count == 0) {
            wrongType = true;
         }
      }
   }
   
   private String formatText(String message, String other) {
      String temp = message;
      if (message.startsWith(STRINGS[73])) {
         temp = STRINGS[35];
      }
      temp = temp.concat(STRINGS[23] + other);
      temp = temp.replace('_', ' ');
      temp = temp.replace('-', '.');
      return temp;
   }
   
   private void dialogBox() {
      dialog = true;
      String title = STRINGS[83];
      JLabel titleLabel = new JLabel(STRINGS[52]);
      int type = JOptionPane.WARNING_MESSAGE;
      int mode = JOptionPane.DEFAULT_OPTION;
      
      final JPanel panel = new JPanel(new GridLayout(2, 1, 5, 5));
      panel.add(titleLabel);
      
      messageTypeDialog = new JTextField();
      messageTypeDialog.addFocusListener(this);
      panel.add(messageTypeDialog);
      
      int result = JOptionPane.showConfirmDialog(this.getTopLevelAncestor(), panel, title, mode, type);
      
      if (result == JOptionPane.CLOSED_OPTION || result == JOptionPane.OK_OPTION) {
         if (!this.messageType.hasFocus()) {
            this.messageType.requestFocus();
         }
         dialog = false;
      }
   }
   
   private void uniqueMessageDialog() {
      unique = true;
      JLabel label = new JLabel(STRINGS[50]);
      JOptionPane.showMessageDialog(this.getTopLevelAncestor(), label, STRINGS[41], JOptionPane.ERROR_MESSAGE);
      
   }
   
   public void resetComboBoxToPreviousValue() {
      processorComboBox.setSelectedIndex(currentIndex);
   }
}
