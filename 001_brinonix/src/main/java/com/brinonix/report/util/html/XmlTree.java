/*
 * Renders an XML DOM document as a flat list of radio options, one per distinct element path and
 * attribute path, indented 20 pixels per nesting level. Paths take simple XPath form such as
 * /root/item or /root/item/@id. The xpaths list records which paths have been emitted, so repeated
 * sibling elements appear only once.
 */
package com.brinonix.report.util.html;

import com.brinonix.html.Html;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlTree extends Html
{
    private Document document;
    
    private List xpaths;
    
    public XmlTree( Document document )
    {
        this.document = document;
        xpaths = new ArrayList();
    }
    
    public String getHtml()
    {
        NodeList nodes = document.getChildNodes();
        
        return traverse( "", nodes, 0 );
    }
    
    private String traverse( String path, NodeList nodes, int indent )
    {
        StringBuilder sb = new StringBuilder();
        
        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            Node node = nodes.item( i );
            
            if ( node instanceof Element )
            {
                Element el = (Element)node;
                
                String xpath = path + "/" + el.getNodeName();
                
                if ( ! xpaths.contains( xpath ) )
                {
                    // The angle brackets are written as entities so the tag name shows as text,
                    // not markup.
                    XmlTreeOption opt =  new XmlTreeOption( xpath, "&lt;" + node.getNodeName() + "&gt;", false );
                    opt.setIndent( indent );
                    sb.append( opt.getHtml() );
                    xpaths.add( xpath );
                }
                
                // Children are walked before attributes, so <a x="1"><b/></a> yields /a, /a/b,
                // then /a/@x.
                sb.append( traverse( xpath, el.getChildNodes(), indent + 20 ) );
                
                NamedNodeMap attrs = el.getAttributes();
                
                for ( int j = 0; j < attrs.getLength(); j++ )
                {
                    Attr attr = (Attr)attrs.item( j );
                    
                    if ( ! xpaths.contains( xpath + "/@" + attr.getName() ) )
                    {
                        XmlTreeOption opt = new XmlTreeOption( xpath + "/@" + attr.getName(), attr.getName(), false );
                        opt.setIndent( indent + 20 );
                        sb.append( opt.getHtml() );
                        xpaths.add( xpath + "/@" + attr.getName() );
                    }
                }
                
            }
        }
        
        return sb.toString();
    } 
}
