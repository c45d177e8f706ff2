/*
 * Holds the header rules of a request's response section. The constructor gathers every header
 * element under the response element, builds a rule for each with getRule, and keeps at most one
 * rule per name. toJSON and toXML write only these header rules back out.
 */
package com.zoho.waf.http.rule;

import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.ValueRule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResponseRule extends ValueRule 
{ 	
    private RequestRule parent;
    private Map<String, Rule> headerRules = null;


    public ResponseRule( RequestRule parent, Element element) throws RuleException 
    {
        super( parent, element );
        this.parent = parent;

        // getElementsByTagName searches all descendants, not only direct children, so nested
        // header elements are collected too.
        NodeList headerList = element.getElementsByTagName( "header" );

        if( headerList != null && headerList.getLength() > 0 ) 
        {
            headerRules = new HashMap<String, Rule>();
            addRulesWithGroup( headerList, headerRules );
        }
        
    }
    
    private void addRulesWithGroup( NodeList list, Map<String, Rule> rules ) throws RuleException
    {
    	for( int i = 0; i < list.getLength(); i++ )
        {
            Element ruleElement = (Element)list.item( i );
            Rule rule = getRule( this, ruleElement );

            String reference = rule.getPolicyReference();

            // A rule is kept when it has no policy reference or it declares a type. The first rule
            // for a name wins and later ones with the same name are dropped; HashMap accepts a
            // single null name.
            if( reference == null || rule.getType() != null ) 
            {
                String name = rule.getName();

                if( ! rules.containsKey( name ) ) 
                {
                    rules.put( name, rule );
                } 
            }
        }

    }   
  
    
//--------------------------------------------[ GET ]--------------------------------------------//

	public Map<String, Rule> getHeaderRules()
    {
        return headerRules;
    }
	
	@Override
	public JSONObject toJSON()
    {
        JSONObject object = new JSONObject();

        if( headerRules != null )
        {
            JSONArray array = new JSONArray();

            // Order follows the HashMap, so array order is not fixed between runs.
            for( Rule rule : headerRules.values() )
            {
                array.put( rule.toJSON() );
            }

            object.put( COMPONENT.header.name(), array );
        }

        return object;
    }
	
    @Override
    public Element toXML( Element parent, Document doc )
    {
        // Does not call the superclass; with no header rules, the parent element is returned
        // unchanged.
        if( headerRules != null )
        {
            for( Rule rule : headerRules.values() )
            {
                // Each header rule is written into its own <header> element.
                Element child = doc.createElement( "header" );
                rule.toXML( child, doc );
                parent.appendChild( child );
            }
        }

        return parent;
    }

}
