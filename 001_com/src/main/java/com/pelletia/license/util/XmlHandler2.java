/*
 * Loads an XML document into memory, either from a file path or from an input stream, and offers
 * lookups and edits over its root, child elements, attributes and text. Two fields hold the shared
 * state: the parsed document that every method reads, and the file it came from. Each method that
 * changes the tree (setRootAttribute, addChild, removeElement, setAttribute, removeAttribute,
 * addText, setText) calls saveDocument after the change, which rewrites the whole file. Parse
 * failures become LicenseException, and failures of root, name, data or index checks are rethrown
 * as XmlException with a message naming the element or attribute.
 */
package com.pelletia.license.util;

import com.pelletia.license.common.AppLogger;
import com.pelletia.license.common.MessageBundle;
import com.pelletia.license.exception.LicenseException;
import com.pelletia.license.exception.XmlException;
import com.pelletia.license.util.xml.DuplicateParentException;
import com.pelletia.license.util.xml.IllegalDataException;
import com.pelletia.license.util.xml.IllegalNameException;
import com.pelletia.license.util.xml.XmlAttribute;
import com.pelletia.license.util.xml.XmlDocument;
import com.pelletia.license.util.xml.XmlElement;
import com.pelletia.license.util.xml.input.XmlBuilder;
import com.pelletia.license.util.xml.output.XmlFormat;
import com.pelletia.license.util.xml.output.XmlOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class XmlHandler2 {
	/**
	 * Shared by every instance; it only records failures just before they are rethrown as
	 * exceptions.
	 */
	private static final AppLogger logger = AppLogger.getLogger("");
    /**
     * Set once by a constructor; if parsing fails, the constructor throws, so no instance exists
     * with this still null.
     */
    private XmlDocument document = null;
    /**
     * Target of every save; only the path constructor sets it, so with the stream constructor it
     * stays null and saveDocument's new FileOutputStream throws NullPointerException, which the
     * IOException catch does not cover.
     */
    private File xmlFile = null;
    
    /**
     * Fails early with code 12000 when the path does not exist, before any parsing, so a missing
     * file and a malformed one give different codes.
     */
    public XmlHandler2(String xmlPath) throws LicenseException
    {
    	xmlFile = new File(xmlPath);
    	if (!xmlFile.exists()) {
			logger.log("xml handler : The xml file doesn't exist");
    		throw new LicenseException(12000, MessageBundle.getMessage("LICENSE_FILE_NOT_EXIST"));
    	}
        // build the Document
    	try {
	        // The resolver is set before build so that it is in effect while this document is
	        // parsed.
	        XmlBuilder saxBuilder = new XmlBuilder();
	        saxBuilder.setEntityResolver(new EmptyEntityResolver());
	        document = saxBuilder.build(xmlFile);
    	} catch (Exception e) {
    		logger.log("xml handler : Catch JDOM exception");
    		// Any parse or read failure, checked or unchecked, is reduced to code 12008, and the
    		// original exception is not kept in the thrown one.
    		throw new LicenseException(12008, MessageBundle.getMessage("ERR_FILE_IO"));
    	}
    }
    // 重载的构造函数，参数为输入流
    public XmlHandler2(InputStream inputStream) throws LicenseException, XmlException
    {
    	// build the Document
    	try {
	        XmlBuilder saxBuilder = new XmlBuilder();
	        saxBuilder.setEntityResolver(new EmptyEntityResolver());
	        document = saxBuilder.build(inputStream);
    	} catch (Exception e) {
    		logger.log("xml handler : Catch JDOM exception");
    		throw new LicenseException(12008, MessageBundle.getMessage("ERR_FILE_IO"));
    	}
    }

    /**
     * Writes the whole in-memory document over xmlFile, replacing the file's previous content
     * rather than appending to it.
     */
    private void saveDocument()throws XmlException
    {
        // Pretty format indents the output, so the saved file's layout can differ from the layout
        // it was read with.
        XmlFormat format = XmlFormat.getPrettyFormat();
        XmlOutputter outputter = new XmlOutputter();
        outputter.setFormat(format);
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter writer = null;
        try {
            fileOutputStream = new FileOutputStream(xmlFile);
            // OutputStreamWriter without a charset uses the platform default encoding for the
            // written text.
            writer = new OutputStreamWriter(fileOutputStream);
            outputter.output(document,writer);
     	} catch (IOException e) {
    		logger.log("xml handler : Catch IO exception while saving data to xml file");
    		throw new XmlException("Catch IO exception while saving data to xml file");
    	} finally {
    		// Closing the writer also closes the FileOutputStream beneath it and flushes buffered
    		// output, so data reaches the file only once this close succeeds.
    		if(writer != null) {
    			try {
                   writer.close();
                } catch (Exception e) {
            		logger.log("xml handler : Catch IO exception while closing filewriter");
            		// A close failure is also reported as XmlException, so callers cannot tell a
            		// failed write from a failed close except by the message.
            		throw new XmlException("Catch IO exception while closing filewriter");
                }
    		}
       }
    }

    // *********** 方法描述 ***********
    // 函数功能：获得根元素中某个属性的值
    // 参    数：String attributeName 表示要查找的属性名称
    // 返 回 值：该属性的值
    // 异    常：若根元素尚未设置，抛出XmlException异常
    public String getRootAttribute(String attributeName) throws XmlException
    {
        // Holds whatever the root returns for the name, which the method passes back unchanged.
        String attributeValue = "";
        try {
            attributeValue = document.getRootElement().getAttributeValue(attributeName);
        } catch(IllegalStateException e) {
            throw new XmlException("获得根元素的" + attributeName + "属性值时失败，根元素尚未设置。");
        }
        return attributeValue;
    }

    // 函数功能：给根元素的某个属性设置值
    // 参    数：String attributeName 表示要设置的属性名称
    //           String attributeValue 表示要设置的属性值
    //           若根元素原来已经有该属性，新值覆盖原来的值；若根元素原来没有该属性，则创建属性并且赋值。
    // 异    常：若根元素尚未设置、属性名称不合法或属性值包含不合法字符，抛出XmlException异常
    public void setRootAttribute(String attributeName, String attributeValue)throws XmlException
    {
        try {
            // The tree is changed before saveDocument runs, so if the save then fails, memory and
            // file disagree until a later save succeeds.
            document.getRootElement().setAttributeValue(attributeName, attributeValue);
        } catch(IllegalStateException e) {
            throw new XmlException("给根元素的" + attributeName + "属性设置值时失败，根元素尚未设置。");
        } catch(IllegalNameException e) {
            throw new XmlException("给根元素的" + attributeName + "属性设置值时失败，属性名称" + attributeName + "不合法。");
        } catch(IllegalDataException e) {
            throw new XmlException("给根元素的" + attributeName + "属性设置值时失败，属性值" + attributeValue + "包含不合法字符。");
        }
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }

    // 函数功能：创建一个新元素
    // 参    数：String elementName 表示新元素的名称
    // 返 回 值：新创建的元素
    // 异    常：若elementName名称是不合法的，抛出XmlException异常
    public XmlElement createElement(String elementName) throws XmlException
    {
        XmlElement element;
        try {
            element = new XmlElement(elementName);
        } catch(IllegalNameException e) {
            throw new XmlException("创建元素" + elementName + "失败，元素名称" + elementName + "不合法。");
        }
        return element;
    }

    // 函数功能：获得根元素
    // 返 回 值：根元素
    // 异    常：若根元素尚未设置，抛出XmlException异常
    public XmlElement getRootElement() throws XmlException
    {
        XmlElement element;
        try {
            element = document.getRootElement();
        } catch(IllegalStateException e) {
            throw new XmlException("获取根元素失败，根元素尚未设置。");
        }
        return element;
    }

    // 函数功能：根据元素名称以及某个属性的属性值，查找某个元素
    // 参    数：String eleName 表示要查找的元素名称
    //           String attributeName 表示要查找的属性名称
    //           String attributValue 表示要查找的属性值
    // 返 回 值：找到的元素，若没有则返回null
    // 异    常：若根元素尚未设置，抛出XmlException异常
    public XmlElement findElement(String eleName, String attributeName, String attributeValue)
     throws XmlException
    {
        // Stays null unless a matching child is found, so the loop's break is the only way a
        // non-null result is returned.
        XmlElement element = null;
        try {
            int i = 0;
            // Only direct children of the root with this name are searched, not deeper
            // descendants.
            List elementList = document.getRootElement().getChildrenNamed(eleName);
            int count = elementList.size();
            for(i = 0; i < count; i++) {
                // The first match in document order wins; with three children where the second and
                // third both match, the loop breaks at i = 1 and returns the second.
                if( ((XmlElement)elementList.get(i)).getAttributeValue(attributeName).equals(attributeValue) ) {
                    element = ((XmlElement)elementList.get(i));
                    break;
                }
            }
            // Reached with i equal to count only when the loop ran out without a break; with count
            // 0 or no match this returns null, the same value element would hold.
            if (i == count)
                return null;
        } catch(IllegalStateException e) {
            throw new XmlException("查找" + eleName + "元素失败，根元素尚未设置。");
        }
        return element;
    }
    
    // 函数功能：根据元素名称以及元素两个属性的属性值，查找某个元素
    // 参    数：String eleName 表示要查找的元素名称
    //           String attributeName1 表示要查找的属性名称(Attribute1)
    //           String attributValue1 表示要查找的属性值(Attribute1)
    //           String attributeName2 表示要查找的属性名称(Attribute2)
    //           String attributValue2 表示要查找的属性值(Attribute2)
    // 返 回 值：找到的元素，若没有则返回null
    // 异    常：若根元素尚未设置，抛出XmlException异常
    public XmlElement findElementByAttributes(String eleName, String attributeName1, String attributeValue1, String attributeName2, String attributeValue2)
     throws XmlException
    {
        XmlElement element = null;
        try {
            int i = 0;
            List elementList = document.getRootElement().getChildrenNamed(eleName);
            int count = elementList.size();
            for(i = 0; i < count; i++) {
                // Both attributes must match; because of &&, the second attribute is read only for
                // children whose first attribute already matched.
                if( ((XmlElement)elementList.get(i)).getAttributeValue(attributeName1).equals(attributeValue1) &&
                	((XmlElement)elementList.get(i)).getAttributeValue(attributeName2).equals(attributeValue2)) {
                    element = ((XmlElement)elementList.get(i));
                    break;
                }
            }
            // As in findElement, i equals count only when no child matched, giving null.
            if (i == count)
                return null;
        } catch(IllegalStateException e) {
            throw new XmlException("查找" + eleName + "元素失败，根元素尚未设置。");
        }
        return element;
    }

    // 函数功能：根据元素名称以及某个属性的属性值，查找某个子元素
    // 参    数：XmlElement ele 要查找的元素的父元素
    //           String eleName 表示要查找的元素名称
    //           String attributeName 表示要查找的属性名称
    //           String attributValue 表示要查找的属性值
    // 返 回 值：找到的元素，若没有则返回null
    public XmlElement findChildElement(XmlElement ele, String eleName, String attributeName, String attributeValue)
    {
        XmlElement element = null;
        int i = 0;
        List elementList = ele.getChildrenNamed(eleName);
        int count = elementList.size();
        for(i = 0; i < count; i++) {
            if( ((XmlElement)elementList.get(i)).getAttributeValue(attributeName).equals(attributeValue) ) {
            	element = ((XmlElement)elementList.get(i));
                 break;
            }
        }
        if(i == count)
            return element;
        else
            return element;
    }

    // 函数功能：获得根元素下指定名称、指定序号的子元素
    // 参    数：String elementName 表示要查找的元素名称
    //           int index 表示元素子序号
    // 返 回 值：该位置的元素
    // 异    常：若根元素尚未设置或序号越界，抛出XmlException异常
    public XmlElement getElementAt(String elementName, int index) throws XmlException
    {
        XmlElement element;
        try {
            // The index counts only children with this name; with children a, b, a,
            // getElementAt("a", 1) returns the third child.
            element = (XmlElement)document.getRootElement().getChildrenNamed(elementName).get(index);
        } catch(IllegalStateException e) {
            throw new XmlException("查找" + elementName + "元素失败，根元素尚未设置。");
        } catch(IndexOutOfBoundsException e) {
            throw new XmlException("查找" + elementName + "元素失败，位置" + index + "过大，导致数组越界。");
        }
        return element;
    }

    // 函数功能：获得某个元素下指定名称、指定序号的子元素
    // 参    数：XmlElement ele 表示父元素
    //           String elementName 表示要查找的元素名称
    //           int index 表示元素子序号
    // 返 回 值：该位置的元素
    // 异    常：若序号越界，抛出XmlException异常
    public XmlElement getChildAt(XmlElement ele, String elementName, int index) throws XmlException
    {
        XmlElement element;
        try {
            // Same zero-based count over same-named children as getElementAt, but under the given
            // parent instead of the root.
            element = (XmlElement)ele.getChildrenNamed(elementName).get(index);
        } catch(IndexOutOfBoundsException e) {
            throw new XmlException("查找" + elementName + "元素失败，位置" + index + "过大，导致数组越界。");
        }
        return element;
    }

    // 函数功能：给某个元素添加子元素
    // 参    数：XmlElement ele 表示父元素
    //           XmlElement child 表示要添加的子元素
    // 异    常：若child已有父元素，抛出XmlException异常。
    public void addChild(XmlElement ele, XmlElement child)throws XmlException
    {
        try {
        	// The child must not already have a parent; to move an element, remove it first, which
        	// saves once, and then add it, which saves again.
        	ele.addChild(child);
        } catch(DuplicateParentException ex) {
            throw new XmlException("为" + ele + "添加子元素失败，子元素" + child + "已有父元素。");
        }
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }

    // 函数功能：删除一个元素
    // 参    数：XmlElement child 表示要删除的元素
    // 异    常：若尝试删除根元素，则抛出XmlException异常。
    public void removeElement(XmlElement child)throws XmlException
    {
        // Checked first so that the root is never detached from the document.
        if(child.isRoot())
            throw new XmlException("元素" + child + "是根元素，不可以删除。");
         // The element is detached from its own parent, wherever it sits in the tree, before the
         // file is rewritten.
         child.getParent().removeChild(child);
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }

    // 函数功能：创建一个新属性
    // 参    数：String attributeName 表示新属性的名称
    //           String attributeValue 表示新属性的值
    // 返 回 值：新创建的属性
    // 异    常：若attributeName名称或属性值是不合法的，抛出XmlException异常
    public XmlAttribute createAttribute(String attributeName, String attributeValue) throws XmlException
    {
        // The attribute is only created here; nothing attaches it to an element or saves the file.
        XmlAttribute attribute = null;
        try {
            // Name and value are both validated by the constructor, and each kind of rejection
            // gets its own message.
            attribute = new XmlAttribute(attributeName, attributeValue);
        } catch(IllegalNameException e) {
            throw new XmlException("创建新属性失败，属性名称" + attributeName + "不合法。");
        } catch (IllegalDataException e) {
            throw new XmlException("创建新属性失败，属性值" + attributeValue + "包含不合法字符。");
        }
        return attribute;
    }

    // 函数功能：给某个元素添加某个属性，属性值插入到指定element
    // 参    数：XmlElement element 表示元素
    //           String attributName 表示元素的属性名称
    //           String value 表示要设置的属性值
    // 异    常：若属性名称或属性值包含非法字符，抛出XmlException异常。
    public void setAttribute(XmlElement element, String attributeName, String attributeValue)throws XmlException
    {
        try {
            // Overwrites an existing attribute of this name or adds a new one, then the save
            // follows.
            element.setAttributeValue(attributeName, attributeValue);
        } catch(IllegalNameException e) {
            throw new XmlException("给元素" + element + "添加属性失败，属性名称" + attributeName + "不合法。");
        } catch(IllegalDataException e) {
            throw new XmlException("给元素" + element + "添加属性失败，属性值" + attributeValue + "包含不合法字符。");
        }
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }

    // 函数功能：删除一个元素的指定属性
    // 参    数：String attributeName 表示要删除的属性名称
    // 异    常：若保存xml文件失败，抛出XmlException异常。
    public void removeAttribute(XmlElement element, String attributeName)throws XmlException
    {
        // No exception from the removal itself is handled here, so only a save failure surfaces as
        // XmlException, as the existing comment states.
        element.removeAttribute(attributeName);
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }

    // 函数功能：将同一个名称的元素的某个属性的属性值放入到一个列表（List）中
    // 参    数：XmlElement ele 父元素
    // 返 回 值：所有名称为eleName的子元素的attributeName属性值
    public List getAttributeValues(XmlElement ele, String eleName, String attributeName) {
    	// Reassigned on each pass; each child's value is added as returned, with no filtering.
    	String eleValue = "";
        int i = 0;
        // Only direct children with this name are read, and the result keeps their document order,
        // one entry per child; no children gives an empty list.
        List elementList = ele.getChildrenNamed(eleName);
        List valueList = new ArrayList();
        int count = elementList.size();
        for(i = 0; i < count; i++) {
            eleValue = ((XmlElement)elementList.get(i)).getAttributeValue(attributeName);
            valueList.add(eleValue);
        }
        return valueList;
    }

    // 函数功能：统计元素的子元素的个数
    // 参    数：XmlElement ele 表示要统计子元素个数的元素
    // 返 回 值：返回子元素的个数
    public int countChildren(XmlElement ele)
    {
        // Counts every direct child whatever its name, unlike the name-filtered lookups above.
        List elements = ele.getChildren();
        return elements.size();
    }

    // 函数功能：获取元素的某个属性值
    // 参    数：XmlElement ele 表示元素
    //           String attributName 表示元素的属性名称
    // 返 回 值：元素的属性值
    public String getAttribute(XmlElement ele, String atributeName)
    {
        // A read only; the file is not touched.
        return ele.getAttributeValue(atributeName);
    }

    // 函数功能：添加一个元素的内容
    // 参    数：XmlElement ele 表示元素
    //           String content 表示内容
    // 异    常：若content包含非法字符，抛出XmlException异常。
    public void addText(XmlElement ele, String content)throws XmlException
    {
        try {
            // Adds text to the element's content rather than replacing it; setText below replaces
            // it.
            ele.addText(content);
        } catch(IllegalDataException ex) {
            throw new XmlException("为元素" + ele + "添加内容失败，内容" + content + "包含不合法字符。");
        }
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }

    // 函数功能：获取某个元素的内容
    // 参    数：XmlElement ele 表示元素
    // 返 回 值：该元素的内容
    public String getText(XmlElement ele)
    {
        // A read straight from the in-memory tree, with no root check and no save.
        return ele.getText();
    }

    // 函数功能：修改一个元素的内容
    // 参    数：XmlElement ele 表示元素对象
    //           String newContent 表示新内容
    // 异    常：若newContent包含非法字符，抛出XmlException异常。
    public void setText(XmlElement ele, String newContent)throws XmlException
    {
        try {
        	// Replaces the element's text, then saves; an invalid character leaves the file as it
        	// was, since the save is skipped.
        	ele.setText(newContent);
        } catch(IllegalDataException ex) {
            throw new XmlException("修改元素" + ele + "的内容失败，内容" + newContent + "包含不合法字符。");
        }
        // 调用私有函数完成xml文件对document的保存
        saveDocument();
    }
}
