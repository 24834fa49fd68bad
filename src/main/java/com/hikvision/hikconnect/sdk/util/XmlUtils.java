/*
 * Converts flat beans to a one-level XML document and back by reflection over their public fields.
 * toXml writes each non-null instance field as a child element holding its toString text, and
 * fromXml fills each public field from the first element of that name anywhere in the document.
 * getNodeValue reads the text of a single element, and both readers parse through the shared parse
 * method. Only String fields can be filled back, because fromXml assigns the element text
 * directly.
 */
package com.hikvision.hikconnect.sdk.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Beans with public String fields to XML and back: the class's simple name is the root element and
 * each field a child element.
 */
public final class XmlUtils {

  private XmlUtils() {
  }

  public static String toXml(Object bean) throws Exception {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = document.createElement(bean.getClass().getSimpleName());
    document.appendChild(root);
    // getFields also returns inherited public fields, in no fixed order, so the order of the child
    // elements is not guaranteed.
    for (Field field : bean.getClass().getFields()) {
      Object value = field.get(bean);
      // Static fields and null values are skipped, so a bean whose only field is null gives an
      // empty root such as <HcNetTransmitResp/>.
      if (!Modifier.isStatic(field.getModifiers()) && value != null) {
        Element child = document.createElement(field.getName());
        child.setTextContent(value.toString());
        root.appendChild(child);
      }
    }
    StringWriter xml = new StringWriter();
    // The default identity transformer also writes an XML declaration ahead of the root element.
    TransformerFactory.newInstance().newTransformer()
      .transform(new DOMSource(document), new StreamResult(xml));
    return xml.toString();
  }

  public static <T> T fromXml(String xml, Class<T> type) throws Exception {
    Document document = parse(xml);
    // type needs an accessible no-argument constructor; without one this line throws and fromXml
    // passes the exception on.
    T bean = type.getDeclaredConstructor().newInstance();
    for (Field field : type.getFields()) {
      // getElementsByTagName searches the whole tree, so a nested element with the same name also
      // matches, and the first in document order is used.
      NodeList nodes = document.getElementsByTagName(field.getName());
      if (!Modifier.isStatic(field.getModifiers()) && nodes.getLength() > 0) {
        // The text is assigned as is, so a public field of a type other than String makes
        // field.set throw.
        field.set(bean, nodes.item(0).getTextContent());
      }
    }
    return bean;
  }

  /** The text of the first element named node, or null when there is none. */
  public static String getNodeValue(String xml, String node) throws Exception {
    NodeList nodes = parse(xml).getElementsByTagName(node);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }

  private static Document parse(String xml) throws Exception {
    // The string is encoded as UTF-8 bytes before parsing, and XML that is not well formed throws
    // from parse.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }
}
