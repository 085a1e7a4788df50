package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXValidator;
import org.dom4j.util.XMLErrorHandler;
import org.xml.sax.SAXException;

/**
 * a collection of XML operation util
 */
public class XMLUtil {
  private static final Log LOG = LogFactory.getLog(XMLUtil.class);

  /**
   * Callers must compare results to this string with equals: checkPath returns it on success and
   * checkXMLByXSD on empty input, while both also return a real null in other cases.
   */
  public static final String NULL = "null";

  private static final String SEPARATOR = System
      .getProperty("line.separator");

  /**
   * check if a path is correct
   *
   * @param doc an xml Dom4J object
   * @param selectPath an xPath expression
   * @param attrsVerify attribute names need to be verified
   * @param equalNum the path node number need to be equal
   * @return NULL when success; the failing path (with the attribute name) on failure;
   *         null if the document or the path is empty
   */
  @SuppressWarnings("unchecked")
  public static String checkPath(Node doc, String selectPath, String[] attrsVerify,
      Integer equalNum) {
    if (null == doc || StringUtils.isEmpty(selectPath)) {
      return null;
    }

    List<Node> list = doc.selectNodes(selectPath);
    if (ContentUtil.isNullList(list)) {
      return selectPath;
    } else {
      for (Node node : list) {
        if (ContentUtil.isEmptyOrNullString(node.getStringValue())) {
          return selectPath;
        }

        // certify attribute
        if (null != attrsVerify) {
          // When attrsVerify is given, every matched node must be an Element, because of the cast.
          for (int i = 0; i < attrsVerify.length; i++) {
            String attr = ((Element) node).attributeValue(attrsVerify[i]);
            if (ContentUtil.isEmptyOrNullString(attr)) {
              return selectPath + ':' + attrsVerify[i];
            }
          }
        }
      }

      // judge if the path need to equal and if is satisfied
      if (null != equalNum && equalNum != list.size()) {
        return selectPath;
      }
      return NULL;
    }
  }
  /**
   * to get the first value of xPath
   *
   * @param doc Document tree Node
   * @param selectPath xPath expression
   */
  public static String getSingleValue(Node doc, String selectPath) {
    if (null == doc || StringUtils.isEmpty(selectPath)) {
      return null;
    }
    String value = null;
    Node node = doc.selectSingleNode(selectPath);
    if (null == node) {
      return null;
    }
    // Only the first match is read, and its text is trimmed.
    value = node.getText().trim();
    return value;
  }

  /**
   * return a list of text of the select xpath
   *
   * @param doc Document tree Node
   * @param selectPath xPath expression
   * @return List<String> the list of text
   */
  @SuppressWarnings("unchecked")
  public static List<String> getValues(Node doc, String selectPath) {
    if (null == doc || StringUtils.isEmpty(selectPath)) {
      return null;
    }

    List<String> list = new ArrayList<String>(16);
    List<Node> nodes = doc.selectNodes(selectPath);
    if (ContentUtil.isNullList(nodes)) {
      // No match gives an empty list; null is returned only for a missing doc or path.
      return list;
    }
    for (Node node : nodes) {
      list.add(node.getStringValue().trim());
    }
    return list;
  }

  /**
   * to get the attribute of the efficient node
   *
   * @param doc Document tree Node
   * @param selectPath xPath expression
   * @param attribute attribute name
   * @return List<String> the list of attribute value
   */
  @SuppressWarnings("unchecked")
  public static List<String> getAttributes(Node doc, String selectPath, String attribute) {
    if (null == doc || StringUtils.isEmpty(selectPath)) {
      return null;
    }

    List<String> list = new ArrayList<String>(16);
    List<Node> nodes = doc.selectNodes(selectPath);
    if (ContentUtil.isNullList(nodes)) {
      return list;
    }

    for (Node node : nodes) {
      // Every matched node must be an Element; one without the attribute is skipped.
      String attr = ((Element) node).attributeValue(attribute);
      if (null != attr) {
        list.add(attr.trim());
      }
    }

    return list;
  }

  /**
   * return a list of needed elements
   *
   * @param doc Document tree Node
   * @param selectPath xPath expression
   * @return List<Node> the list of nodes
   */
  public static List<Node> getElements(Node doc, String selectPath) {
    return getElements(doc, selectPath, null, null);
  }

  /**
   * return a list of elements have the specified attribute and value
   *
   * @param doc Document tree Node
   * @param selectPath xPath expression
   * @param attr attribute name
   * @param value attribute value
   * @return List<Node> the list of nodes
   */
  public static List<Node> getElements(Node doc, String selectPath, String attr, String value) {
    if (null == doc || StringUtils.isEmpty(selectPath)) {
      return null;
    }

    String xpath = "";
    // The filter is added only when both attr and value are set. Example: "column", "name", "id"
    // give "column[@name='id']".
    if (null != attr && null != value) {
      xpath = "[@" + attr + "='" + value + "']";
    }

    return doc.selectNodes(selectPath + xpath);
  }

  /**
   * judge if the List has duplicated elements
   *
   * @param list the input list
   */
  public static boolean isRepeated(List list) {
    // A null or empty list counts as repeated, so callers reject it.
    if (ContentUtil.isNullList(list)) {
      return true;
    }

    // Duplicates are judged by equals on the elements.
    Set<String> set = new HashSet<String>(16);
    set.addAll(list);
    // judge if the input list is equal to the set
    if (list.size() != set.size()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * check if the xml is valid
   *
   * @param doc the dom4j Document object
   * @param xsdPath xsd path in the local file system, "file:" is prepended
   * @throws ParserConfigurationException
   * @throws SAXException
   * @return the illegal line numbers, null or empty means no error
   */
  public static String checkXMLByXSD(Document doc, String xsdPath)
      throws ParserConfigurationException, SAXException {
    if (null == doc || ContentUtil.isEmptyOrNullString(xsdPath)) {
      return NULL;
    }

    XMLErrorHandler errorHandler = new XMLErrorHandler();

    // get parser factory SAXPARSER
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Documents with a DOCTYPE are rejected; validation uses only the XSD given below.
    spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    spf.setValidating(true);
    spf.setNamespaceAware(true);
    SAXParser parser = spf.newSAXParser();
    parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
        "http://www.w3.org/2001/XMLSchema");
    // xsdPath must be a local file path; the "file:" scheme is added here.
    parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", "file:" + xsdPath);

    // set validator schema
    SAXValidator validator = new SAXValidator(parser.getXMLReader());
    validator.setErrorHandler(errorHandler);
    validator.validate(doc);

    if (errorHandler.getErrors().hasContent()) {
      StringBuilder sb = new StringBuilder();
      List<Node> lines = getElements(errorHandler.getErrors(), "error|fatalError");
      for (Node line : lines) {
        sb.append(((Element) line).attribute("line").getValue()).append(",");
      }
      // This drops the trailing comma. Example: errors on lines 3 and 7 give "3,7"; warnings alone
      // give "".
      if (sb.length() > 0) {
        sb.deleteCharAt(sb.length() - 1);
      }
      return sb.toString();
    } else {
      return null;
    }
  }

  /**
   * Method Name:xml2Proto<br>
   * This method will read the XML file to generate the Proto file.
   *
   * @param className fully qualified message name, e.g. com.example.Person
   * @param types
   * @param columns
   * @param output the output path of proto file
   * @throws IOException
   * @throws IllegalArgumentException
   * @return true if the proto file is written, false on invalid input
   */
  public static boolean xml2Proto(String className, List<String> types, List<String> columns,
      String output) throws IllegalArgumentException, IOException {
    if (ContentUtil.isNullList(types) || ContentUtil.isNullList(columns)
        || ContentUtil.isEmptyOrNullString(output)
        || ContentUtil.isEmptyOrNullString(className)) {
      return false;
    }

    if (types.size() > columns.size()) {
      LOG.error("Columns number is not match the types number.");
      return false;
    }

    // create the output directory if it does not exist
    File protoDir = new File(output);
    // A failed mkdirs is only logged; creating the file below then throws an IOException, which is
    // logged and rethrown.
    if (!protoDir.exists()) {
      if (!protoDir.mkdirs()) {
        LOG.warn("Failed to create the directory " + output);
      }
    }

    // get message name and package name
    String messageName =
        className.substring(className.lastIndexOf(".") + 1, className.length());
    // className needs at least one dot, or this substring throws. Example: "a.b.Person" gives
    // package "a.b" and message "Person".
    String packageName = className.substring(0, className.lastIndexOf("."));
    File protoFile = FileUtils.getFile(protoDir, messageName + ".proto");

    OutputStream out = null;

    try {
      // permission control
      FileAttribute<Set<PosixFilePermission>> attr =
          Utils.getDefaultFileAttribute(protoFile, true);

      Set<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE,
          StandardOpenOption.WRITE);
      // The file is created through a channel first so it gets the permission attribute. The
      // attribute only applies when the file is new; an existing file keeps its permissions.
      SeekableByteChannel sbc =
          Files.newByteChannel(protoFile.toPath(), options, attr);
      sbc.close();

      // This opens with the default options, so an existing file is truncated and rewritten.
      out = Files.newOutputStream(protoFile.toPath());
      StringBuilder configText = new StringBuilder();
      configText.append("package ").append(packageName).append(';' + SEPARATOR);
      configText.append("message ").append(messageName).append(" {" + SEPARATOR);

      // Only the first types.size() columns are written; extra columns are ignored.
      int columnSize = types.size();
      ProtoTypeEnum protoType = null;
      // for types, make optional
      for (int i = 0; i < columnSize; i++) {
        // A type name with no matching ProtoTypeEnum constant throws IllegalArgumentException out
        // of this method.
        protoType = ProtoTypeEnum.valueOf(types.get(i).toUpperCase(Locale.ENGLISH));
        configText.append("optional ").append(protoType.getVal()).append(" ");
        // Field numbers start at 1. Example: columns [name, age] give "name=1" and "age=2".
        configText.append(columns.get(i)).append("=").append(i + 1).append(';' + SEPARATOR);
      }
      configText.append("}");
      out.write(Bytes.toBytes(configText.toString()));
    } catch (IOException ioe) {
      LOG.error("Failed to create proto file " + protoFile.getName() + " from xml.");
      throw ioe;
    } finally {
      if (null != out) {
        try {
          out.close();
        } catch (IOException e) {
          LOG.error("Failed to close FileOutputStream during creating proto file "
              + protoFile.getName() + " from xml.");
        }
      }
    }
    return true;
  }
}
