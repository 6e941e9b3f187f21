/*
 * Uses dom4j to turn an XML packet into JSON, to pull one element's text by name, and to build the
 * acknowledgement request. Conversion recurses: an element's children become keys of a JSON
 * object, and leaf elements become strings.
 */
package chat.icloudsoft.userwebchatlib.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The socket's XML packets: an element with children becomes a JSON object, any other its text.
 */
public class XmlTool {
    public static String xml2JSON(String xml) throws DocumentException {
        Element root = DocumentHelper.parseText(xml).getRootElement();
        JsonObject json = new JsonObject();
        // The root name becomes the single top-level key, so <imcc><a>1</a></imcc> yields
        // {"imcc":{"a":"1"}}.
        json.add(root.getName(), toJson(root));
        return json.toString();
    }

    private static JsonElement toJson(Element element) {
        // Leaf elements give their text and their attributes are ignored. A leaf with no text
        // becomes an empty string.
        if (element.elements().isEmpty()) {
            return new JsonPrimitive(element.getText());
        }
        JsonObject json = new JsonObject();
        for (Element child : element.elements()) {
            // Children with the same name share one key, and JsonObject.add replaces the earlier
            // value, so only the last such sibling is kept.
            json.add(child.getName(), toJson(child));
        }
        return json;
    }

    /**
     * The text of the first element of that name, null when there is none.
     */
    public static String analyzeNodeText(String xml, String nodeName) throws DocumentException {
        // The // prefix searches the whole document at any depth. nodeName is placed straight into
        // the XPath, so it must be a valid element name step.
        Node node = DocumentHelper.parseText(xml).selectSingleNode("//" + nodeName);
        return node == null ? null : node.getText();
    }

    public static String analyzeNode(String xml, String nodeName) throws DocumentException {
        String text = analyzeNodeText(xml, nodeName);
        // A missing element becomes an empty string instead of null, and present text loses its
        // surrounding whitespace.
        return text == null ? "" : text.trim();
    }

    /**
     * The acknowledgement of a received message.
     */
    public static String sendgetCacheXml(String hostImNumber, String custImNumber, String sequence, String status) {
        // addElement returns the new child, so request is the inner element and its parent is the
        // imcc root that asXML serialises.
        Element request = DocumentHelper.createElement("imcc").addElement("request");
        request.addElement("hostimnumber").setText(hostImNumber);
        request.addElement("custimnumber").setText(custImNumber);
        request.addElement("sequence").setText(sequence);
        request.addElement("status").setText(status);
        return request.getParent().asXML();
    }
}
