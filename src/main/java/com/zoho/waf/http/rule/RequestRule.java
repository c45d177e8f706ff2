/*
 * Holds the rules for one HTTP request. It is built either from an XML element or from a looked-up
 * path and method, which both get equality rules. For XML, the path, method and _csrf attributes
 * are read first; then each child element is sent by tag name to a per-component initialiser.
 * Header and parameter rules go into MapAndSet holders: named rules are keyed by name, rules
 * matched by a name rule go into a set, and a rule with neither becomes the default.
 * validComponentsInRule records what the XML configured. toJSON and toXML write the rules back
 * out, with toXML using compact attributes for equality path and method.
 */
package com.zoho.waf.http.rule;

import com.zoho.waf.Mode;
import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.CONFIG;
import com.zoho.waf.rule.FileRule;
import com.zoho.waf.rule.IPRule;
import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.StringValueRule;
import com.zoho.waf.rule.ValueRule;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @see CONFIG#REQUEST
 */
public class RequestRule extends ValueRule
{

    private static final Logger LOGGER = Logger.getLogger(RequestRule.class.getName());
	
	public static final String NEWRULE_CREATION         = "NEWRULE_CREATION";
	/**
	 * Method used by setDefaultMethodRule when a rule has no method of its own.
	 */
	private static final String DEFAULT_FALLBACK_METHOD = "get";

	private String  path;
	/**
	 * Starts as a growable ArrayList. initAttributes replaces it with a fixed-size list view when
	 * a method attribute is present, after which add is no longer possible.
	 */
	private List<String> methodList = new ArrayList<>();
	private boolean pattern;

	/**
	 * Set only when the path attribute is read with pattern="true"; stays null for equality paths
	 * and lookup-built rules.
	 */
	private Pattern pathPattern      = null;
	private Rule    pathRule;
	private Rule    serverRule;
	private Rule    portRule;
	private Rule    qsRule;
	private Rule    uriRule;
	private Rule    methodRule;
	private IPRule  remoteIPRule     = null;
	private Rule    bodyRule         = null;

	private MapAndSet headerRules          = null;
	private Map<String, FileRule> fileRules= null;
	private MapAndSet parameterRules       = null;

	private ResponseRule responseRule = null;
	
	private boolean checkForCSRF = false;    //Default value 

	
	/**
	 * Filled only while parsing XML (attributes and recognised child tags), so a rule built by the
	 * lookup constructor leaves it empty.
	 */
	Set<COMPONENT> validComponentsInRule = new HashSet<COMPONENT>();  // To know whether a component is well configured with its rule


	/**
	 * The superclass reads its share of the element before init parses the request-specific
	 * attributes and children.
	 */
	public RequestRule( Rule rule, Element element ) throws RuleException
	{
		super( rule, element );
		init( element );
	}
	
	/**
	 * Calls toLowerCase on lookupMethod, so it must not be null. Path and method both become
	 * EQUALS rules, and the method list holds that single lowercased method.
	 */
	public RequestRule( Rule rule, String lookupPath, String lookupMethod, AbstractMap.SimpleEntry<String, String> primaryKey ) throws RuleException
	{
		super( rule, null );
		
		this.path = lookupPath;
		this.methodList.add( lookupMethod.toLowerCase() );
		
		pathRule = new StringValueRule( this, null, path, OPERATOR.EQUALS );		
		methodRule = new StringValueRule( this, null, this.methodList.get( 0 ), OPERATOR.EQUALS );
		
		if( primaryKey != null ){
			setPrimaryKey( primaryKey.getKey(), primaryKey.getValue());
	    }
	}
	
	
	/**
	 * Attributes are handled before children, so a path or method child element replaces the rule
	 * built from the attribute. Text and comment nodes are skipped.
	 */
	public void init( Element root ) throws RuleException
	{
		initAttributes( root );
		
		NodeList children = root.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ )
		{
			Node node = children.item( i );
			
			if( Node.ELEMENT_NODE == node.getNodeType() )
			{
				Element element = (Element) node;
				initComponent(element);
			}
		}

	}
	
	public void initAttributes( Element element )
	{
		// A missing path attribute leaves path null and no path rule. Boolean.parseBoolean gives
		// true only for "true" in any case, so a missing pattern attribute means equality
		// matching.
		path = XMLUtil.getAttribute( element, "path" );
		pattern = Boolean.parseBoolean( element.getAttribute( "pattern" ) );
										
		
		if( path != null )
		{
            validComponentsInRule.add( COMPONENT.path );
			
			if( pattern )
			{
				// Pattern mode builds the rule without an operator and hands it the compiled
				// regex; an invalid regex makes Pattern.compile throw PatternSyntaxException.
				pathRule = new StringValueRule( this, null, path );
				pathPattern = Pattern.compile( path );
				((StringValueRule)pathRule).setPattern( pathPattern );
			}
			
			else
			{
				pathRule = new StringValueRule( this, null, path, OPERATOR.EQUALS );				
			}

		}		
		
		String methodAttribute = XMLUtil.getAttribute( element, "method" );
		
		if( methodAttribute != null )
		{
			methodAttribute = methodAttribute.toLowerCase();
			// Example: method="GET,Post" becomes "get,post" and the list [get, post]. The method
			// rule, however, compares against the whole "get,post" string. Items are not trimmed,
			// so "get, post" yields " post".
			methodList = Arrays.asList( methodAttribute.split(  ","));
			
			methodRule = new StringValueRule( this, null, methodAttribute, OPERATOR.EQUALS );
			
			validComponentsInRule.add( COMPONENT.method );
		}
		
		checkForCSRF = Boolean.parseBoolean( element.getAttribute( "_csrf" ) );
	}
	
	public void initComponent(Element childElement) throws RuleException
	{
		// Tags that CONFIG.REQUEST does not map give null and are ignored without error.
		COMPONENT childComponent = CONFIG.REQUEST.getComponent( childElement.getTagName() );
		
		if(childComponent != null)
		{
			validComponentsInRule.add( childComponent );
			
			switch(childComponent){
			
			case remoteip:
				initRemoteIPRule(childElement);
				break;
			case header:
				initHeaderRule(childElement);
				break;
			case param:
				initParamRule(childElement);
				break;

			case file:
				initFileRule(childElement);
				break;
			case body:
				initBodyRule(childElement);
				break;
			case response:
				initResponseRule(childElement);
				break;
				
				//value rule inits
			case method:
				methodRule = getRule( this, childElement );
				break;
			case port:
				portRule = getRule( this, childElement );
				break;
			case querystring:
				qsRule = getRule( this, childElement );
				break;
			case server:
				serverRule = getRule( this, childElement );
				break;
			case path:
				pathRule = getRule( this, childElement );
				break;
			case uri:
				uriRule = getRule( this, childElement );
				break;
			default:
				break;
			
			}	
	    }
		
	}

	private void initHeaderRule( Element element ) throws RuleException
	{
		if( headerRules == null )
		{
			headerRules = new MapAndSet( new HashMap(), new LinkedHashSet() );
		}

		// Three outcomes: a fixed name keys the rule in the map, no name and no name rule makes it
		// the default, and a name rule puts it in the insertion-ordered set.
		NameValueRule rule = new NameValueRule( this, element );

		if( rule.getName() != null )
		{
			headerRules.addEntry( rule.getName(), rule );
		}

		else
		{
			if( rule.getNameRule() == null )
			{
				headerRules.setDefault( rule );
			}

			else
			{
				headerRules.addEntry( rule );
			}

		}

	}
	
	private void initParamRule( Element element ) throws RuleException
	{
		if( parameterRules == null )
		{
			parameterRules = new MapAndSet( new HashMap(), new LinkedHashSet() );
		}
		
		NameValueRule rule = new NameValueRule( this, element );
		
		String name = rule.getName();

		if( name != null )
		{
			// When this parameter is the primary-key parameter, the key's value is copied from the
			// parameter's value rule. The composite rule must be a ValueRule, or the cast throws
			// ClassCastException.
			if( primaryKey!= null && primaryKey.getKey().equals( name ) )
			{
				primaryKey.setValue( ((ValueRule)rule.getCompositeValueRule()).getValue() );      //Getting the primary key value from config/from learn 
			}

			parameterRules.addEntry( name, rule );
		}

		else
		{
			if( rule.getNameRule() == null )
			{
				parameterRules.setDefault( rule );
			}

			else
			{
				parameterRules.addEntry( rule );
			}

		}
	}	

	private void initFileRule( Element element ) throws RuleException
	{
		if( fileRules == null )
		{
			fileRules = new HashMap<String, FileRule>();
		}

		FileRule fileRule = new FileRule( this, element );
		// Keyed by file rule name, so a later file element with the same name replaces the earlier
		// one.
		fileRules.put( fileRule.getName(), fileRule );
	}
	
	private void initBodyRule( Element element ) throws RuleException
	{
		// Only one body element is allowed per request rule; a second one fails the whole parse.
		if( bodyRule != null )
		{
			Log.severeLog( LOGGER, "Request body is already configured for the Path : {0}", path);
			throw new HttpRuleException( HttpRuleErrorCode.REQUEST_BODY_RULE_ALREADY_CONFIGURED );
		}

		bodyRule = getRule( this, element );
	}
	
	private void initResponseRule( Element element ) throws RuleException
	{
		// Only one response element is allowed; a repeat is logged and rejected.
		if( responseRule != null )
		{
			Log.severeLog( LOGGER, "Response rule is already configured for the path : {0}", path);
			throw new HttpRuleException( HttpRuleErrorCode.RESPONSE_RULE_ALREADY_CONFIGURED );
		}
		
	    responseRule = new ResponseRule( this, element );
	}
	
	private void initRemoteIPRule(Element element) throws HttpRuleException
	{
		// Only one remoteip element is allowed; a repeat is logged and rejected.
		if( remoteIPRule != null )
		{
			Log.severeLog( LOGGER, "RemoteIP rule is already configured for the rule : {0}", getPath());
			throw new HttpRuleException( HttpRuleErrorCode.REMOTE_IP_RULE_ALREADY_CONFIGURED );
		}
		
		remoteIPRule = new IPRule( this, element );
	}
	
    public String getPath()
	{
		return path;
	}
	
	public List<String> getMethodList()
	{
		return methodList;
	}

	public boolean isPattern()
	{
		return pattern;
	}
	
	public Pattern getPathPattern()
	{
		return pathPattern;
	}
	
	public boolean checkForCSRF() 
	{
		return checkForCSRF;
	}

	public IPRule getRemoteIPRule()
	{
		return remoteIPRule;
	}

	public MapAndSet getHeaderRules()
	{
		return headerRules;
	}
	
	public Rule getUriRule() 
	{
		return uriRule;
	}

	public Map<String, FileRule> getFileRules()
	{
		return fileRules;
	}
	
	public Rule getBodyRule()
	{
		return bodyRule;
	}

	public MapAndSet getParameterRules()
	{
		return parameterRules;
	}
	
	public ResponseRule getResponseRule()
	{
		return responseRule;
	}
	
	public Rule getPathRule()
	{
		return pathRule;
	}

	public Rule getMethodRule()
	{
		return methodRule;
	}
	
	public Rule getQSRule()
	{
		return qsRule;
	}
	
	public Rule getServerRule()
	{
		return serverRule;
	}
	
	public Rule getPortRule()
	{
		return portRule;
	}

	protected void setRemoteIPRule( IPRule remoteIPRule )
	{
		this.remoteIPRule = remoteIPRule;
	}

	/**
	 * These add methods create their holder on first use, so they work on rules that had no such
	 * component in XML.
	 */
	public void addFileRule( String name, FileRule rule )
	{
		if( fileRules == null )
		{
			fileRules = new HashMap<String, FileRule>();
		}

		fileRules.put( name, rule );
	}

	public void addHeaderRule( String name, Rule rule )
	{
		if( headerRules == null )
		{
			headerRules = new MapAndSet(new HashMap(), new LinkedHashSet() );
		}

		headerRules.addEntry( name, rule );
	}

	public void addParamRule( String name, Rule rule )
	{
		if( parameterRules == null )
		{
			parameterRules = new MapAndSet( new HashMap(), new LinkedHashSet() );
		}

		parameterRules.addEntry( name, rule );
	}
	
	/**
	 * Returns Object because the answer may be a Rule, a MapAndSet or a Map. multipartparam shares
	 * the ordinary parameter rules, and components not listed give null.
	 */
	public Object getComponentRule(COMPONENT priorityComp) 
	{
		switch( priorityComp )
		{
			case remoteip:
				return remoteIPRule;
			case header:
				return headerRules;
			case param:
				return parameterRules;
			case multipartparam:
				return parameterRules; 
			case file:
				return fileRules;
			case body:
				return bodyRule;
			case response:
				return responseRule;
				
			//Value Rule Components
			
			case method:
				return methodRule;
			case port:
				return portRule;
			case querystring:
				return qsRule;
			case server:
				return serverRule;
			case path:
				return pathRule;
			case uri:
				return uriRule;
			default:
				break;
		}
		return null;
	}
	
	public Set<COMPONENT> getValidComponentsInRule() 
	{
		return validComponentsInRule;
	}
	
	

	@Override
	public JSONObject toJSON()
	{
		// Header and parameter arrays list keyed rules first, in HashMap order, then name-pattern
		// rules in insertion order.
		JSONObject object = new JSONObject();
		
		object.put( "action", getAction() );
		
		// methodList is never null here, so the key is written even when the list is empty.
		if( methodList != null )
		{
			object.put( "method", methodList );
		}

		if( pattern )
		{
			object.put( "pattern", true );
		}

		if( remoteIPRule != null )
		{
			object.put( COMPONENT.remoteip.name(), remoteIPRule.toJSON() );
		}

		if( headerRules != null )
		{
			JSONArray array = new JSONArray();

			for( Object obj : headerRules.getMap().values() )
			{
				Rule rule = (Rule)obj;
				array.put( rule.toJSON() );
			}

			for( Object obj : headerRules.getSet() )
			{
				Rule rule = (Rule)obj;
				array.put( rule.toJSON() );
			}

			object.put( COMPONENT.header.name(), array );
		}

		if( bodyRule != null )
		{
			object.put( COMPONENT.body.name(), bodyRule.toJSON() );
		}

		if( parameterRules != null )
		{
			JSONArray array = new JSONArray();
			
			for( Object obj : parameterRules.getMap().values() )
			{
				Rule rule = (Rule)obj;
				array.put( rule.toJSON() );
			}

			for( Object obj : parameterRules.getSet() )
			{
				Rule rule = (Rule)obj;
				array.put( rule.toJSON() );
			}


            object.put( COMPONENT.param.name(), array );
		}

		if( pathRule != null )
		{
			object.put( COMPONENT.path.name(), pathRule.toJSON() );
		}
		
		
		if( uriRule != null )
		{
			object.put( COMPONENT.uri.name(), uriRule.toJSON() );
		}

		if( qsRule != null )
		{
			object.put( COMPONENT.querystring.name(), qsRule.toJSON() );
		}

		if( methodRule != null )
		{
			object.put( COMPONENT.method.name(), methodRule.toJSON() );
		}

		if( serverRule != null )
		{
			object.put( COMPONENT.server.name(), serverRule.toJSON() );
		}

		if( portRule != null )
		{
			object.put( COMPONENT.port.name(), portRule.toJSON() );
		}

		if( fileRules != null )
		{
			JSONArray array = new JSONArray();

			for( FileRule fileRule : fileRules.values() )
			{
				array.put( fileRule.toJSON() );
			}

			object.put( COMPONENT.file.name(), array );
		}

		if(responseRule != null )
		{ 
		    object.put( COMPONENT.response.name(), responseRule.toJSON() );
		}

		return object;
	}

	@Override
	public Element toXML( Element grandParent, Document doc )
	{		
		// The superclass writes its own part first; the request attributes and child elements are
		// then added to the same element.
		super.toXML(grandParent, doc);
		
		setAttribute( grandParent, doc, "action", getAction().toString() );

		// pattern is written only when true, since its absence already means false on reading.
		if( pattern )
		{
			setAttribute( grandParent, doc, "pattern", Boolean.toString( pattern ) );
		}

		if( remoteIPRule != null )
		{
			Element parent = doc.createElement( "remoteip" );

			remoteIPRule.toXML( parent, doc );

			grandParent.appendChild( parent );
		}

		if( headerRules != null )
		{
			// Each header rule gets its own header element, mirroring how init reads one rule per
			// element.
			for( Object obj : headerRules.getMap().values() )
			{
				Element parent = doc.createElement( "header" );

				Rule rule = (Rule)obj;

				rule.toXML( parent, doc );

				grandParent.appendChild( parent );
			}

			for( Object obj : headerRules.getSet() )
			{
				Element parent = doc.createElement( "header" );

				Rule rule = (Rule)obj;

				rule.toXML( parent, doc );

				grandParent.appendChild( parent );
			}
		}

		if( bodyRule != null )
		{
			Element parent = doc.createElement( "body" );

			bodyRule.toXML( parent, doc );

			grandParent.appendChild( parent );
		}

		if( parameterRules != null )
		{
			for( Object obj : parameterRules.getMap().values() )
			{
				Element parent = doc.createElement( "param" );

				Rule rule = (Rule)obj;

				rule.toXML( parent, doc );

				grandParent.appendChild( parent );
			}

			for( Object obj : parameterRules.getSet() )
			{
				Element parent = doc.createElement( "param" );

				Rule rule = (Rule)obj;

				rule.toXML( parent, doc );

				grandParent.appendChild( parent );
			}
		}

		// pathRule must be a ValueRule here; a path child element that produced any other Rule
		// type would make this cast throw.
		if( pathRule != null )
		{
			//Compact XML - Old format
			
			ValueRule pathValueRule = (ValueRule) pathRule;
			
			// An EQUALS path is written as the compact path attribute. Any other operator,
			// including the regex rule built for pattern="true", is written as a nested path
			// element.
			if( pathValueRule.getOperator() == OPERATOR.EQUALS ){
				
				setAttribute( grandParent, doc, "path", pathValueRule.getValue() ); 
				
			}else {
				
				Element parent = doc.createElement( "path" );
				pathRule.toXML( parent, doc );
				grandParent.appendChild( parent );
				
			}

		}
		
		if( uriRule != null ) 
		{
			Element parent = doc.createElement( "uri" );
			uriRule.toXML( parent, doc );
			grandParent.appendChild( parent );
		}


		if( qsRule != null )
		{
			Element parent = doc.createElement( "querystring" );
			qsRule.toXML( parent, doc );
			grandParent.appendChild( parent );
		}

		// A non-EQUALS method rule goes out as a nested element. An EQUALS rule is written as a
		// method attribute built from methodList, for example [get, post], rather than from the
		// rule's own value.
		if( methodRule != null )
		{
			//Compact XML - Old format
			
			if( !((ValueRule)methodRule).getOperator().equals( OPERATOR.EQUALS ) )
			{
				Element parent = doc.createElement( "method" );
				methodRule.toXML( parent, doc );
				grandParent.appendChild( parent );

			}else if( this.methodList != null )
			{
				setAttribute( grandParent, doc, "method",CommonUtil.convertListToString( this.methodList ) ) ;
			} 
			
		}

		if( serverRule != null )
		{
			Element parent = doc.createElement( "server" );
			serverRule.toXML( parent, doc );
			grandParent.appendChild( parent );
		}

		if( portRule != null )
		{
			Element parent = doc.createElement( "port" );
			portRule.toXML( parent, doc );
			grandParent.appendChild( parent );
		}

		if( fileRules != null )
		{
			// File elements follow HashMap order, so their order in the output is not fixed.
			for( FileRule fileRule : fileRules.values() )
			{
				Element parent = doc.createElement( "file" );
				fileRule.toXML( parent, doc );
				grandParent.appendChild( parent );
			}
		}

		if( responseRule != null )
		{
			Element responseEle = doc.createElement( "response" );
			responseRule.toXML( responseEle, doc );
			grandParent.appendChild( responseEle );
		}

		return grandParent;
	}


	/**
	 * Used to add rules after construction. Header and param values are wrapped in a NameValueRule
	 * carrying the mode, and a file rule must really be a FileRule or the cast throws. None of
	 * these cases update validComponentsInRule.
	 */
	public void addSubComponentRule( String name, Rule valueRule, COMPONENT compName, Mode vmode )
	{
		switch(compName)
		{
			case header:
				NameValueRule headerNVRule = new NameValueRule( this, null, valueRule );
				headerNVRule.setMode( vmode );
				addHeaderRule( name, headerNVRule );
				break;
			case param:
				NameValueRule paramNVRule = new NameValueRule( this, null, valueRule );	
				paramNVRule.setMode( vmode );
				addParamRule( name, paramNVRule );
				break;
			case file:
				addFileRule(name, (FileRule) valueRule );
				break;
			case body:
				// Body replaces any existing body rule without the duplicate check that
				// initBodyRule applies, ignores name, and falls through to the default break.
				bodyRule = valueRule;		
				bodyRule.setMode( vmode );
			default:
				break;
		}
	}

	/**
	 * Only header and param have MapAndSet holders; every other component, or one not yet
	 * configured, gives null.
	 */
	public MapAndSet getSubCompoentRule( COMPONENT compName )
	{
		MapAndSet targetComponentRule = null;

		switch( compName )
		{

		case header:
			targetComponentRule = headerRules;
			break;

		case param:
			targetComponentRule = parameterRules;
			break;
		default:
			break;
		}

		return targetComponentRule;
	}
	
	/**
	 * Appends "get" and makes an EQUALS rule for it. methodList must still be the initial growable
	 * list, because appending to the list made from a method attribute throws
	 * UnsupportedOperationException.
	 */
	public void setDefaultMethodRule() {
		
	  methodList.add( DEFAULT_FALLBACK_METHOD );
	  methodRule = new StringValueRule( this, null, DEFAULT_FALLBACK_METHOD, OPERATOR.EQUALS );
		
	}

}
