/*
 * Validates one HTTP request against the HTTP rules of a root policy. validate narrows a set of
 * candidate request rules one component at a time, from path through body, and each step keeps
 * only rules that still match. A block rule rejects the request once it is fully matched or if it
 * survives to the end. When no rule is left, the request is rejected, or, in learning mode, a new
 * rule is created and a learner task is queued. For the non-block rule that is picked at the end,
 * validate runs the CSRF check and applies its response header rules. Validated values go back
 * onto the request, and every instance shares one static learner thread and a class-level lock for
 * creating the learned policy.
 */
package com.zoho.waf.http.validator;

import com.zoho.waf.Mode;
import com.zoho.waf.http.HTTPWrapper;
import com.zoho.waf.http.HttpRequest;
import com.zoho.waf.http.HttpResponse;
import com.zoho.waf.http.rule.HTTPPolicy;
import com.zoho.waf.http.rule.HttpAutoLearnerTask;
import com.zoho.waf.http.rule.HttpConstants;
import com.zoho.waf.http.rule.HttpRuleException;
import com.zoho.waf.http.rule.RequestRule;
import com.zoho.waf.http.rule.ResponseRule;
import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.FileRule;
import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.Rule.ACTION;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.ValueRule;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.Policy.POLICY_TYPE;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.Part;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.log.Log;
import com.zoho.waf.validator.CSRFPrevention;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.FileValidator;
import com.zoho.waf.validator.ParseException;
import com.zoho.waf.validator.ValidationException;
import com.zoho.waf.validator.Validator;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class HttpValidator extends Validator {

	public static final Logger LOGGER = Logger.getLogger(HttpValidator.class.getName());

	/**
	 * Configuration keys read from rootConfig in validate, where they set the request's multipart,
	 * stream and in-memory file limits.
	 */
	private static final String FILE_SIZE_MAX 		= "file.size.max";
	private static final String REQ_SIZE_MAX 		= "request.size.max";
	
	private static final String POST_SIZE_MAX		="post.size.max";
	
	private static final String FILE_INMEMORY_SIZE_THRESHOLD 	= "file.inmemory.size.threshold";
	
	/**
	 * The rule given to the constructor, cast to Policy. It supplies the flattened HTTP rule map,
	 * the learning-mode flag and the learned policy.
	 */
	private Policy rootConfig;
	
	/**
	 * One static thread shared by all validators, so every HttpAutoLearnerTask runs one at a time
	 * in the order it was queued.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Returns once every learner task queued before the call has run: the single thread runs the
	 * empty task submitted here after them.
	 */
	public static void awaitLearnerTasks() throws InterruptedException, ExecutionException {
		executor.submit(() -> {}).get();
	}

	public HttpValidator(Object input, Rule rule, CleanResult cleanResult)
	{
		super(input, rule, cleanResult);
		// The cast throws ClassCastException when the rule is not a Policy.
		rootConfig = (Policy) rule;
	}

	@Override
	public void validate(CleanResult cleanResult) throws ValidationException, RuleException, ParseException {
		// The clean result's original value must be an HTTPWrapper, and the validated wrapper is
		// stored back on it as the parsed object on success.
		HTTPWrapper  httpwrapper      = (HTTPWrapper) cleanResult.getOriginalValue();
		HttpRequest  request  = httpwrapper.getRequestWrapper();
		// The limits are set before the filter steps below, which read the body and the parts
		// through getData.
		request.setMultipartConfig(rootConfig.getConfigurationValue(FILE_SIZE_MAX));
		request.setStreamConfig(rootConfig.getConfigurationValue(REQ_SIZE_MAX), 
				rootConfig.getConfigurationValue(FILE_INMEMORY_SIZE_THRESHOLD));

		HttpResponse response = httpwrapper.getResponseWrapper();

		// activeRules starts empty, so the first step draws its candidates only from the rule map.
		// ruleTracker collects every component for which some rule matched, and the set is shared
		// by all steps and all rules.
		Set<RequestRule> activeRules = new HashSet<>();
		Set<COMPONENT> ruleTracker = new HashSet<COMPONENT>();

		Map<COMPONENT, MapAndSet> requestRuleMap = getHTTPFlattenedMap();
		
		// An empty or missing HTTP rule map is allowed only in learning mode, where every step
		// then learns a rule for the request.
		if( ( requestRuleMap == null || requestRuleMap.size() == 0 ) 
				&& ! rootConfig.isLearningModeEnabled() )
		{
			throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_POLICY_NOT_FOUND);
			
		}

		try {
			// Each step takes the previous survivors and returns a new set, so the order fixes
			// which components narrow the candidates first. For example, rules indexed under path
			// "/a" are found first, and the method step then keeps only those whose method rule
			// accepts the lowercase method.
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.path, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.method, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.uri, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.remoteip, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.querystring, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.server, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.port, activeRules, ruleTracker, request);
			// Runs just before the param step, so candidates tied to a primary-key parameter are
			// resolved to one allow rule before the parameters are validated.
			activeRules = filterActiveRuleByPrimarykeyParam(COMPONENT.param, activeRules, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.param, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.header, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.file, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.multipartparam, activeRules, ruleTracker, request);
			activeRules = filterActiveRule(requestRuleMap,   COMPONENT.body, activeRules, ruleTracker, request);
			
			
			RequestRule whitelistRule = null;
			for (RequestRule requestRule : activeRules)
			{
				// Any block rule still present after every step rejects the request, including
				// block rules that entered through the index without the completeness check.
				if(requestRule.getAction() == ACTION.block )
				{
					Log.severeLog(LOGGER,"Request matched with blacklist rule {0} ", new Object[]{requestRule.toJSON()});
					throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_REQUEST_BLACKLISTED, new CleanResult(null, requestRule) );
				}
				// Ends as the last non-block rule met while iterating a HashSet, so when several
				// survive, which one is used is unspecified.
				whitelistRule = requestRule;
			}
			if(whitelistRule != null)
			{
				CSRFPrevention csrfPrevention = new HttpCSRFPreventionHandler(request);
				if( whitelistRule.checkForCSRF() )
				{
					// When the rule does not ask for the CSRF check, a client id is issued as the
					// "csrf" cookie instead.
					csrfPrevention.validate();
				}
				else
				{
					String clientId = csrfPrevention.generateClientId();
					response.addCookie("csrf", clientId );
				}
				ResponseRule responseRule = whitelistRule.getResponseRule();
				if( responseRule != null )
				{
					Map<String, Rule> responseHeaderRules = responseRule.getHeaderRules();
					if( responseHeaderRules != null )
					{
						Iterator<String> responseHeaders = responseHeaderRules.keySet().iterator();
						while (responseHeaders.hasNext()) {
							String responseHeaderName = responseHeaders.next();
							Rule responseHeaderRule = responseHeaderRules.get(responseHeaderName);
							// Only the add and update actions change the response; every header
							// rule is treated as a ValueRule, and any other action is ignored.
							switch( responseHeaderRule.getAction() )
							{
							case add:
								response.addHeader(responseHeaderName, ((ValueRule) responseHeaderRule).getValue() );
								break;
							case update:
								response.setHeader(responseHeaderName, ((ValueRule) responseHeaderRule).getValue() );
								break;
							default:
								break;
							}
						}
					}
				}
			}
			cleanResult.setMatch(true);
			cleanResult.setParsedObject(httpwrapper);

		} catch (Exception e) {
			// Every failure leaves the result unmatched. HttpValidationException passes through
			// unchanged, and any other exception is logged and wrapped as ERROR_HTTP_VALIDATION
			// with its message.
			cleanResult.setMatch(false);
			if( e instanceof HttpValidationException)
			{
				throw e;
			}
			else if( e instanceof ValidationException )
			{
				Log.severeLog(LOGGER,"Exception occurred while validating the request {0}", new Object[] { e.getMessage() });
				throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_VALIDATION, new Object[] { e.getMessage() }, cleanResult ).setCause(e);	
			}
			Log.severeLog(LOGGER,"Exception occurred while validating the request {0}", new Object[] { e.getMessage() });
			throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_VALIDATION, new Object[] { e.getMessage() }, cleanResult ).setCause(e);
		}
	}


	/**
	 * Resolves rules keyed on a parameter value, comparing only the first value of that parameter.
	 * For example, if a rule has primary key (action, list), a request with action=list keeps that
	 * rule, while action=edit records (action, edit) for learning. A rule whose key parameter is
	 * absent is dropped. Non-allow rules that qualify are all kept, but only one allow rule
	 * survives, chosen in this order: a matching primary-key rule, then learning or rejection for
	 * a mismatched key, then a plain allow rule.
	 */
	private Set<RequestRule> filterActiveRuleByPrimarykeyParam( COMPONENT reqComponent, Set<RequestRule> previousActiveRule, HttpRequest request) throws ValidationException, RuleException
	{
		Set<RequestRule> newactiveRules               = new HashSet<>();
		RequestRule activeAllowRule 			      = null;	
		RequestRule activeAllowPrimaryKeyRule         = null;	
		AbstractMap.SimpleEntry<String, String> primaryKeyForLearn 		          = null;    
		
		@SuppressWarnings("unchecked")
		Map<String,String[]> params = (Map<String, String[]>) getData(request, reqComponent);
		
		for (RequestRule requestRule : previousActiveRule) {
			
			if( requestRule.getPrimaryKey() != null )
			{
				String[] primaryParamValue = params.get( requestRule.getPrimaryKey().getKey() );
				if( primaryParamValue != null )
				{
					if( primaryParamValue[0].equals( requestRule.getPrimaryKey().getValue() ) )
					{
						if( requestRule.getAction() == ACTION.allow)
							activeAllowPrimaryKeyRule = requestRule;
						else
							newactiveRules.add(requestRule);
					}
					else
					{
						// Holds only the last mismatch seen. handleUnConfiguredRule throws for it
						// when learning mode is off.
						primaryKeyForLearn = new AbstractMap.SimpleEntry<>( requestRule.getPrimaryKey().getKey(),
								primaryParamValue[0] );
					}
				}	
			}
			else
			{
				if( requestRule.getAction() == ACTION.allow)
					activeAllowRule = requestRule;
				else
					newactiveRules.add(requestRule);
			}
		}
		
		/* Checking for active rule matching with same primary key & value */
		if( activeAllowPrimaryKeyRule != null ) 
			newactiveRules.add(activeAllowPrimaryKeyRule);				
		else
		{
			/* If primary key value is not matching , then moving to auto learning by passing primary key */
			if( primaryKeyForLearn != null  )
				handleUnConfiguredRule(request, newactiveRules, reqComponent, primaryKeyForLearn );
			/*If primary key not configured , adding active allow rule */				
			else if( activeAllowRule != null )
				newactiveRules.add(activeAllowRule);	
		}		
		return newactiveRules;
	}

	private Map<COMPONENT, MapAndSet> getHTTPFlattenedMap()
	{
		// Returns null when the root has no HTTP entry, and validate treats that the same as an
		// empty map.
		Map<POLICY_TYPE, Map<COMPONENT, MapAndSet>> rootFlattenedMap = rootConfig.getRootFlattenedMap();
		if(rootFlattenedMap != null && rootFlattenedMap.containsKey(POLICY_TYPE.HTTP ) )
		{
			return rootFlattenedMap.get(POLICY_TYPE.HTTP);
		}
		return null;
	}

	/**
	 * Builds the next candidate set from three sources: earlier survivors that are still active
	 * for this component, rules indexed under the request's value for this component, and wildcard
	 * rules held in the set part. For example, rules stored under key "/a" are returned by
	 * getMapEntry when the resource path is "/a". An empty result triggers learning or rejection
	 * through handleUnConfiguredRule.
	 */
	private Set<RequestRule> filterActiveRule(Map<COMPONENT, MapAndSet> requestRulesMap, COMPONENT reqcomponent,
			Set<RequestRule> activeRules, Set<COMPONENT> ruleTracker, HttpRequest request)
					throws ValidationException, RuleException, ParseException {
		Set<RequestRule> newactiveRules = new HashSet<>();

		//Handle active Rule
		handleActiveRule(newactiveRules, activeRules, reqcomponent, ruleTracker, request);

		if(requestRulesMap != null)
		{
			MapAndSet reqComponentRules = requestRulesMap.get(reqcomponent);
			if(reqComponentRules != null)
			{
				Object data = getData(request, reqcomponent );

				Set<RequestRule> flattenedReqValueRule = (Set<RequestRule>) reqComponentRules.getMapEntry(data);
				if(flattenedReqValueRule != null)
				{
					// Marks the component as matched, which raises the count
					// handleCompletedRequestRule compares against.
					ruleTracker.add(reqcomponent);
					// Indexed rules are added without the block check in
					// handleCompletedRequestRule.
					newactiveRules.addAll(flattenedReqValueRule);
				}
				//Handle Wild card entry Rule
				handleActiveRule(newactiveRules, reqComponentRules.getSet(), reqcomponent, ruleTracker, request);
			}
		}
		if( newactiveRules.size() == 0 )
		{
			handleUnConfiguredRule(request, newactiveRules, reqcomponent, null );
		}
		return newactiveRules;
	}

	/**
	 * With learning mode off this always throws, and the primary key only adds detail to the log
	 * message. With learning on, a rule is added to activeRules instead.
	 */
	private void handleUnConfiguredRule(HttpRequest request, Set<RequestRule> activeRules, COMPONENT component, AbstractMap.SimpleEntry<String,String> primaryKeyForLearn ) throws RuleException, HttpValidationException
	{
		String url    = request.getResourcePath();
		String method = request.getMethod();

		if(rootConfig.isLearningModeEnabled())
		{
			learnRequestRule(activeRules, url, method, component, primaryKeyForLearn );
		}
		else
		{
			String primarykeyStr = "";
			if(primaryKeyForLearn!=null)
			{
				primarykeyStr = "Primary key - "+primaryKeyForLearn.getKey()+" = "+primaryKeyForLearn.getValue();
			}
			Log.severeLog(LOGGER, "Request rule is not configured for the URL : {0} & Method : {1} - {2}", new Object[]{url, method, primarykeyStr } );
			throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_REQUESTRULE_NOT_CONFIGURED);
		}	
	}
	
	/**
	 * Reuses a configured rule for the same path whose method list contains the method before it
	 * creates anything. Otherwise a new rule on the learned policy joins this request's active
	 * rules at once, while storing it is left to the learner thread. An HttpRuleException is only
	 * logged and leaves activeRules unchanged.
	 */
	private void learnRequestRule(Set<RequestRule> activeRules, String path, String method, COMPONENT component, AbstractMap.SimpleEntry<String,String> primaryKeyForLearn ) throws RuleException
	{
		try 
		{
			HTTPPolicy learnedPolicy = getAutoLearnedPolicy();
			Map<COMPONENT, MapAndSet> requestRuleMap = getHTTPFlattenedMap();

			if(requestRuleMap != null && requestRuleMap.containsKey(COMPONENT.path))
			{
				
				Map pathRuleMap = requestRuleMap.get(COMPONENT.path).getMap();
				if( pathRuleMap.containsKey(path))
				{
					//check the method 
					Set<RequestRule> flattenedValueRule = (Set<RequestRule>) pathRuleMap.get(path);
					for (RequestRule reqRule : flattenedValueRule) {
						// The method is matched in the case getMethod returns it, not lowercased
						// as getData does.
						if( reqRule.getMethodList().contains(method))
						{
							activeRules.add(reqRule);
							return;
						}
					}
				}
			}
			/*Add into activeRules as only one thread will learn it */
			RequestRule requestRule = new RequestRule(learnedPolicy, path, method, primaryKeyForLearn );
			activeRules.add( requestRule );
			
			// A rule the learned policy already holds is not queued again, but it still serves the
			// current request.
			if( ! learnedPolicy.isRequestRuleAlreadyExists(requestRule)  )
			{
				executor.execute(new HttpAutoLearnerTask(learnedPolicy, requestRule ));
			}
		} 
		catch (HttpRuleException e) 
		{
			Log.severeLog(LOGGER, "Exception occured while adding Request rule "
					+ ", URL : {0} & Method : {1}, Exception {2} ", new Object[] {path, method, e.getMessage() } );
		}
	}

	/**
	 * Gets the auto learned {@link HTTPPolicy}
	 * 
	 * @return {@link HTTPPolicy}
	 */
	private HTTPPolicy getAutoLearnedPolicy() 
	{
		// Unsynchronized fast path. createAutoLearnedPolicy repeats the check under the lock, so
		// concurrent first requests register only one learned policy. The lock is the class, so it
		// serializes the validators of all requests.
		if (rootConfig.containsPolicy( POLICY_TYPE.HTTP, HttpConstants.DEFAULT_LEARNED_POLICY) ) 
		{
			return (HTTPPolicy) rootConfig.getPolicyByName(POLICY_TYPE.HTTP, HttpConstants.DEFAULT_LEARNED_POLICY);
		} 
		else 
		{
			return createAutoLearnedPolicy(rootConfig);
		}
	}
	
	/**
	 * Static and synchronized, so one lock covers all instances, and the repeated check under it
	 * stops concurrent first requests from creating two policies. The shared
	 * "requestheaders-default-policy" is attached when it exists. If WAFPolicyException is thrown,
	 * it is only logged and the new policy is still returned.
	 */
	private static synchronized HTTPPolicy createAutoLearnedPolicy(Policy rootConfig) 
	{
		if (rootConfig.containsPolicy(POLICY_TYPE.HTTP, HttpConstants.DEFAULT_LEARNED_POLICY)) 
		{
			return (HTTPPolicy) rootConfig.getPolicyByName(POLICY_TYPE.HTTP, HttpConstants.DEFAULT_LEARNED_POLICY);
		}
		else 
		{
			HTTPPolicy learnedPolicy = new HTTPPolicy(rootConfig, HttpConstants.DEFAULT_LEARNED_POLICY, POLICY_TYPE.HTTP);
			Policy headerPolicy		 = rootConfig.getPolicy( POLICY_TYPE.HTTP, "requestheaders-default-policy" );
			try 
			{
				if( headerPolicy != null )
				{
					learnedPolicy.addPolicy( POLICY_TYPE.HTTP, headerPolicy );
					learnedPolicy.addPolicyReference( POLICY_TYPE.HTTP, headerPolicy.getName() );
					Log.severeLog(LOGGER, "Successfully added default policy \"requestheaders-default-policy\" for learning " );
				}
				else
				{
					Log.severeLog(LOGGER, "Exception occured while adding default policy \"{0}\" for learning "
							+ ", Policy not exists , ", new Object[]{"requestheaders-default-policy"} );
				}
				rootConfig.addPolicy(POLICY_TYPE.HTTP,  learnedPolicy );
			} 
			catch (WAFPolicyException e) 
			{
				Log.severeLog(LOGGER, "Exception occured while adding default policy \"{0}\" for learning {1} ", new Object[]{ "requestheaders-default-policy" , e.getMessage()} );
			}
			return learnedPolicy;
		}
	}

	/**
	 * Rules that are not active for the component are dropped. An active rule marks the component
	 * as tracked only when it has a rule for that component; a rule without one passes through
	 * without raising the count.
	 */
	private void handleActiveRule(Set<RequestRule> activeRules, Set<RequestRule> previousActiveRule,
			COMPONENT reqComponent, Set<COMPONENT> ruleTracker, HttpRequest request)
					throws ValidationException, RuleException, ParseException {
		for (RequestRule reqRule : previousActiveRule) {

			Object reqComponentRule  = reqRule.getComponentRule(reqComponent);            	
			boolean isActive = isActiveRule(reqComponentRule, reqRule, reqComponent, request);
			if(isActive)
			{
				if(reqComponentRule != null)
				{
					ruleTracker.add(reqComponent);
				}
				handleCompletedRequestRule(activeRules, reqRule, ruleTracker);
			}
		}
	}

	/**
	 * Maps a component to the request data it is checked against. Components without a case give
	 * null.
	 */
	private Object getData(HttpRequest request, COMPONENT component) throws ValidationException
	{
		Object data = null;
		switch(component)
		{
		case body:
			try {
				data = request.getRequestBody();
			} catch (IOException e) {
				Log.severeLog(LOGGER, "Exception occurred while getting request body : {0}", new Object[]{e.getMessage()} );
				// Read failures become ValidationExceptions, which isActiveRule sends through
				// handleException.
				throw new ValidationException(GeneralErrorCode.IOEXCEPTION);
			}
			break;
		case file:
			try {
				data = request.getBodyParts();
			} catch (Exception e) {
				Log.severeLog(LOGGER, "Exception occurred while getting request body parts : {0}", new Object[]{e.getMessage()} );
				throw new ValidationException(HttpValidatorErrorCode.ERROR_HTTP_FILE_VALIDATION_ERROR, new Object[]{e.getMessage()}, null);
			}
			break;
		case header:
			data = request.getHeaderMap();
			break;
		case method:
			// Lowercased, so method rules and map keys must be lowercase.
			data = request.getMethod().toLowerCase();
			break;
		case param:
			data = request.getParameterMap();
			break;
		case multipartparam:
			data = request.getMultipartParameters();
			break;	
		case port:
			data = request.getServerPort();
			break;
		case querystring:
			data = request.getQueryString();
			break;
		case remoteip:
			data = request.getRemoteAddr();
			break;
		case server:
			data = request.getServerName();
			break;
		case uri:
			data = request.getRequestURI();
			break;
		case path:
			data = request.getResourcePath();
			break;

		}

		return data;
	}

	/**
	 * A block rule counts as complete once the number of tracked components reaches its number of
	 * valid components. For example, a block rule on path and remoteip throws after two components
	 * have been tracked. The tracker is shared, so the count includes components that other rules
	 * matched.
	 */
	private void handleCompletedRequestRule(Set<RequestRule> newActiveRule, RequestRule reqRule, Set<COMPONENT> ruleTracker)
			throws HttpValidationException {
		if(reqRule.getValidComponentsInRule().size() <= ruleTracker.size() 
				&& reqRule.getAction() == Rule.ACTION.block)
		{
			throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_REQUEST_BLACKLISTED, new CleanResult(null, reqRule) );
		}
		else
		{
			newActiveRule.add(reqRule);
		}
	}

	/**
	 * The compare helpers return true or throw, so a rule becomes inactive only through the
	 * explicit false branches here or through handleException. ParseException and other exceptions
	 * from the helpers also go to handleException.
	 */
	private boolean isActiveRule(Object reqComponentrule, RequestRule requestRule, COMPONENT reqComponent, HttpRequest request)
			throws ValidationException, RuleException, ParseException 
	{
		boolean isActive = false;
		Object data = null;

		try
		{
			switch(reqComponent)
			{
			case body:
			{
				String contentType = request.getContentType();
				// Form-encoded and multipart bodies, and requests with no content type, count as
				// active without a body check.
				if( contentType != null && ! contentType.startsWith( "multipart/form-data" ) 
						&& ! contentType.startsWith( "application/x-www-form-urlencoded" ) )
				{
					isActive = compareBody(reqComponentrule, reqComponent, requestRule, request);
				}
				else
				{
					isActive = true;
				}
				break;
			}
			case file: 
			{
				String contentType = request.getContentType();
				if( contentType != null && contentType.startsWith( "multipart/form-data" ) )
				{
					data = getData(request, reqComponent );
					isActive = compareMultipart( (Map<String,FileRule>) reqComponentrule, (Collection<Part>) data, reqComponent, requestRule, request  );
				}	
				else
				{
					isActive = true;
				}
				break;
			}
			case header:
			case param: 
			case multipartparam:
			{
				isActive = compareNameValue((MapAndSet)reqComponentrule,(Map<String,String[]>) getData(request, reqComponent), reqComponent, requestRule, request );
				break;
			}
			case method:
			{	
				data = getData(request, reqComponent );
				if(data == null || reqComponentrule == null)
				{
					isActive = false;
				}
				else
				{
					isActive = compare(data, reqComponentrule, requestRule, request, reqComponent);
				}
				break;
			}

			default:
			{
				if(reqComponentrule != null)
				{
					data     = getData(request, reqComponent );
					// A block rule cannot match absent data, so it is inactive. An allow rule is
					// still compared against null, and its value rule decides the outcome.
					if( requestRule.getAction() == ACTION.block && data == null)
					{
						isActive = false;
					}
					else
					{
						isActive = compare(data, reqComponentrule, requestRule, request, reqComponent);
					}
				}
				else
				{
					isActive = true;
				}
				break;
			}
			}
		}
		catch (Exception e) 
		{
			isActive = handleException(e, requestRule, reqComponent);
		}
		return isActive;
	}

	/**
	 * With a body rule, a failed validation throws unless the rule is in learning mode; in
	 * learning mode it is replaced by an unvalidated result that handleCleanResult learns from.
	 * Without a rule, an allow rule in learning mode on POST or PUT learns a ValueRule from a
	 * String body. Either way the method returns true.
	 */
	private boolean compareBody(Object rule, COMPONENT component, RequestRule requestRule, HttpRequest request) throws ValidationException, RuleException, ParseException 
	{
		Object data = null;
		if( rule != null )
		{
			data = getData(request, component );
			Rule subComponentRule = (Rule) rule;
			boolean isLearningEnabled = subComponentRule.isLearningModeEnabled();
			CleanResult result = null;
			try
			{
				result = Validator.validateObject(data, subComponentRule );
			}
			catch( ValidationException | ParseException e)
			{
				if( ! isLearningEnabled )
				{
					String message = e.getMessage();
					Log.severeLog(LOGGER, "{0}  ", new Object[] { message });
					throw new HttpValidationException(getComponentErrorCode(component), result).setCause(e);
				}
				else
				{
					// Only a String body is kept as the parsed object; any other type gives an
					// empty result.
					if(data instanceof String)
					{
						result = new CleanResult(data, subComponentRule);
						result.setParsedObject(data);
					}
					else
					{
						result = new CleanResult(null, subComponentRule);
					}
				}
			}
			handleCleanResult( result, isLearningEnabled, component, component.name(), requestRule, false );
			setCleanResult(result, requestRule, request, component);

			return true;
		}
		else if( requestRule.isLearningModeEnabled() && isBodyAllowedMethod( request.getMethod().toLowerCase() ) 
				&& ACTION.allow.equals( requestRule.getAction() ) )
		{
			data = getData(request, component);
			if( data instanceof String )
			{
				String value = (String) data;
				ValueRule bodyRule = (ValueRule) Rule.getRule( requestRule , null , value );
				requestRule.addSubComponentRule(null, bodyRule, component, requestRule.getValidationMode() );
				CleanResult innerResult = new CleanResult( value, bodyRule );
				innerResult.setParsedObject( value ); 
				setCleanResult( innerResult, requestRule, request, component );
			}
		}
		return true;
		
	}
	
	private boolean isBodyAllowedMethod(String method)
	{
		// Expects the lowercase method, which compareBody passes.
		return "post".equals( method ) || "put".equals( method );
	}

	/**
	 * Checks each part whose file name CommonUtil.isValid accepts against the FileRule for its
	 * field name. In learning mode a missing rule is created, and otherwise it throws. A part with
	 * a non-null name that isValid rejects is passed on without a check, and a part with a null
	 * file name is left out. The resulting list replaces the request's validated file items.
	 */
	private boolean compareMultipart(Map<String,FileRule> subComponentRule, Collection<Part> parts, COMPONENT component,
			RequestRule requestRule, HttpRequest request) throws ValidationException, RuleException, ParseException {
		boolean learningMode = requestRule.isLearningModeEnabled();

		List<Part> validatedFileItems = new ArrayList<Part>();

		for (Part part : parts) 
		{
			if ( CommonUtil.isValid( part.getFileName() ) ) 
			{
				FileRule fileRule = null;
				if ( subComponentRule != null ) 
				{
					fileRule = subComponentRule.get(part.getName());
				}

				if ( fileRule == null ) 
				{
					if ( !learningMode )
					{
						throw new ValidationException(RuleErrorCode.ERROR_RULE_FILE_RULE_NOT_FOUND,
								new Object[] { part.getName() }, part.getName(),
								new CleanResult(null, requestRule));

					}
					fileRule = new FileRule(part.getName(), requestRule);
					requestRule.addSubComponentRule(part.getName(), fileRule, component, Mode.learning );
				}

				CleanResult result = new CleanResult(part, fileRule);
				try 
				{
					FileValidator validator = new FileValidator(part, fileRule, result);
					validator.validate(result);
					handleCleanResult(result, learningMode, component, part.getName(), requestRule, false);
				} 
				catch (ValidationException e)
				{
					// A part that fails validation is deleted, and a failed delete is ignored. In
					// learning mode the loop goes on, and the part has no parsed object to pass on.
					try 
					{
						part.delete();
					} 
					catch (IOException e1)
					{
						
					}
					if ( !learningMode )
					{
						throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_FILE_VALIDATION_ERROR,
								fileRule.getName(), new CleanResult(null, requestRule) ).setCause(e);
					}
					
				}
				// A part that failed in learning mode has no parsed object, so it is left out of
				// the list.
				Part validatedFileItem = (Part) result.getParsedObject();
				if( validatedFileItem != null )
					validatedFileItems.add(validatedFileItem);
			}
			else if ( part.getFileName() != null ) 
			{
				validatedFileItems.add(part);
			}
		}
		request.setValidatedFileItem(validatedFileItems);
		return true;
	}

	/**
	 * Used for single-value components. In learning mode a failed validation is replaced by a
	 * result holding the raw input, so handleCleanResult can update the rule with it.
	 * setCleanResult stores nothing for these components.
	 */
	private boolean compare(Object input, Object rule,Rule reqRule, HttpRequest request, COMPONENT component ) throws ValidationException, RuleException, ParseException {

		Rule subComponentRule = (Rule) rule;
		boolean isLearningEnabled = subComponentRule.isLearningModeEnabled();
		CleanResult result = null;
		try
		{
			result = Validator.validateObject(input, subComponentRule);
		}
		catch( ValidationException | ParseException e)
		{
			if( ! isLearningEnabled )
			{
				String message = e.getMessage();
				Log.severeLog(LOGGER, "{0}  ", new Object[] { message });
				throw new HttpValidationException(getComponentErrorCode(component), result).setCause(e);
			}
			else
			{
				result = new CleanResult(input, subComponentRule);
			}
		}
		handleCleanResult( result, isLearningEnabled, component, component.name(), reqRule, false );
		setCleanResult(result, (RequestRule) reqRule, request, component);

		return true;
	}

	/**
	 * Validates each name in up to four passes, and the first pass to record a name wins. Pass one
	 * uses static rules by name, pass two uses policy-wide default rules (allow rules only), pass
	 * three uses dynamic rules whose name rule accepts the name, and pass four learns or rejects
	 * the rest (allow rules only). Results are stored on the request only for allow rules.
	 */
	private boolean compareNameValue(MapAndSet reqComponentRuleMS, Map<String,String[]> nameValueData, COMPONENT reqComponent,RequestRule requestRule, HttpRequest request) throws ValidationException, RuleException, ParseException {
		Map<String,CleanResult> validatedResult = new HashMap<>();
		Map<String,Object> requestComponentRuleMap = null;
		Set<Object> reqComponentDynamicRules = null;
		NameValueRule componentDefaultLearningRule = null;
		boolean isDefaultComponentLearningMode = false;

		if( reqComponentRuleMS != null )
		{
			requestComponentRuleMap  = reqComponentRuleMS.getMap();
			reqComponentDynamicRules = reqComponentRuleMS.getSet();
			componentDefaultLearningRule = (NameValueRule) reqComponentRuleMS.getDefaultValue();
			if( componentDefaultLearningRule != null )
				isDefaultComponentLearningMode = componentDefaultLearningRule.isLearningModeEnabled();
		}

		if(requestComponentRuleMap != null)
		{
			//Validate static rule
			for (Entry<String,Object> ruleEntry : requestComponentRuleMap.entrySet() ) 
			{
				String name = ruleEntry.getKey();
				NameValueRule nameValueRule = (NameValueRule) ruleEntry.getValue();
				// A configured name missing from the request is still validated with a null value,
				// and the value rule decides whether absence is allowed.
				Object value = nameValueData.get(name);
				if( ! isAlreadyValidated( name, value, reqComponent, request) )
				{
					validateWithNameValueRule(name, nameValueRule, validatedResult, nameValueData.get(name), reqComponent, requestRule, nameValueRule.isLearningModeEnabled(), false );
				}
			}
		}

		boolean isGlobalDefaultLearningRuleExist = false;
		if( requestRule.getAction() == ACTION.allow )
		{
			HTTPPolicy httpPolicy = (HTTPPolicy) requestRule.getParent();

			//Handle global default rule
			for (Entry<String,String[]> compEntry : nameValueData.entrySet() ) 
			{
				String name = compEntry.getKey();
				if( ! validatedResult.containsKey(name ) )
				{
					NameValueRule nvRule = httpPolicy.getDefaultRule(reqComponent, name);
					if( nvRule != null )
					{
						// Learning follows the component's default rule when that is in learning
						// mode, and the request rule otherwise. The final true makes learned
						// values go to a copy held by the request rule.
						validateWithNameValueRule(name, nvRule, validatedResult, compEntry.getValue(), reqComponent, requestRule, isDefaultComponentLearningMode ? isDefaultComponentLearningMode : requestRule.isLearningModeEnabled(), true );
					}
				}
			}
			isGlobalDefaultLearningRuleExist = httpPolicy.isDefaultLearningRuleExist(reqComponent);
		}
		
		if( reqComponentDynamicRules != null )
		{
			for (Object obj : reqComponentDynamicRules) {
				NameValueRule dynamicRule = (NameValueRule) obj;
				int limit = dynamicRule.getLimit();
				int matchedCount = 0;
				boolean nvLearningMode = dynamicRule.isLearningModeEnabled();
				for (Entry<String,String[]> compEntry : nameValueData.entrySet() ) 
				{
					String name = compEntry.getKey();
					if( ! validatedResult.containsKey(name ) )
					{
						CleanResult nameResult = null;
						try 
						{
							nameResult = Validator.validateObject( name, dynamicRule.getNameRule());
						}
						catch (ValidationException e) 
						{
							// A name that makes the name rule throw is skipped for this dynamic
							// rule.
							continue;
						}
						if( nameResult != null && nameResult.isClean() )
						{
							
							validateWithNameValueRule(name, dynamicRule, validatedResult, compEntry.getValue(), reqComponent, requestRule, nvLearningMode, false );
							// Example: with a limit of 2, the third matching name makes
							// matchedCount 3 and calls handleLimit(2, 3, dynamicRule). That name has
							// already been validated by then.
							if( ++matchedCount > limit )
							{
								handleLimit( limit, matchedCount, dynamicRule );
							}
						}
					}
				}
			}
		}

		if(requestRule.getAction() == ACTION.allow)
		{
			for (Entry<String,String[]> nameValueEntry : nameValueData.entrySet() ) 
			{
				String name = nameValueEntry.getKey();
				if ( ! validatedResult.containsKey(name ) )
				{
					String[] valueArray = nameValueEntry.getValue();
					// For each value, an existing rule by that name is updated, or else a new
					// EQUALS rule is added. For example, unknown param q=["a","b"] adds rules
					// built from "a" and then "b", and the recorded result holds the "b" rule. An
					// empty value array leaves the rule null.
					if( requestRule.isLearningModeEnabled() || isDefaultComponentLearningMode || isGlobalDefaultLearningRuleExist)
					{
						ValueRule nameValueRule = null;
						for( String nvVal : valueArray )
						{
							if( reqComponentRuleMS != null && reqComponentRuleMS.getMap().containsKey(name) )
							{

								nameValueRule = (ValueRule) requestRule.getSubCompoentRule(reqComponent).getMap().get(name);
								nameValueRule.update(nvVal);
							}	
							else
							{

								nameValueRule = (ValueRule) Rule.getRule(requestRule, name, nvVal, OPERATOR.EQUALS);
								requestRule.addSubComponentRule(name, nameValueRule, reqComponent, Mode.learning);
							}
						}
						addValidatedResult(name, new CleanResult(valueArray, nameValueRule), validatedResult, requestRule.isLearningModeEnabled());
					}
					else
					{
						// Only header and param names are rejected here. Extra names of other
						// components pass without being recorded.
						handleExtraComponentException(name, requestRule, reqComponent);
					}
				}
			}
			setCleanResult(validatedResult, requestRule, request, reqComponent );
			return true;
		}
		return true;
	}

	/**
	 * For example, a multipart field absent from the multipart data but present as a regular
	 * parameter is skipped, so the static rule does not check it again.
	 */
	private boolean isAlreadyValidated(String name, Object value, COMPONENT reqComponent, HttpRequest request) 
	{
		if( value == null && reqComponent == COMPONENT.multipartparam && request.getParameter(name) != null )
		{
			return true;
		}
		return false;
	}

	private void handleExtraComponentException(String name, RequestRule requestRule,
			COMPONENT component) throws HttpValidationException {
		if (component == COMPONENT.header) 
		{
			Log.severeLog(LOGGER, "Extra header : {0} is found for the rule : {1}",
					new Object[] { name, requestRule.getPath() });
			throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_HEADER_EXTRA_HEADER_FOUND,
					new Object[] { name, requestRule.getPath() }, name,
					new CleanResult(null, requestRule));
		}
		else if (component == COMPONENT.param) 
		{
			Log.severeLog(LOGGER, "Extra param : {0} is found for the rule : {1}",
					new Object[] { name, requestRule.getPath() });
			throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_PARAM_EXTRA_PARAM_FOUND,
					new Object[] { name, requestRule.getPath() }, name,
					new CleanResult(null, requestRule));
		}
	}

	/**
	 * Validates all values of one name together with the composite value rule. Outside learning
	 * mode a failure throws, and the name is added to the message when the rule has no name. In
	 * learning mode the unvalidated result is kept. Results with no original value are not
	 * recorded.
	 */
	private void validateWithNameValueRule(String name, NameValueRule nameValueRule, Map<String, CleanResult> validatedResult,
			String[] valueArr, COMPONENT component, RequestRule requestRule,boolean nvLearningMode, boolean addLearningInRequestRule) throws RuleException, ValidationException
	{
		Rule valueRule = nameValueRule.getCompositeValueRule();				
		CleanResult innerResult = new CleanResult(valueArr , valueRule ) ;
		try 
		{
			innerResult = Validator.validateObject(valueArr, valueRule );
		}
		catch( ValidationException | ParseException e )
		{
			if( ! nvLearningMode )
			{
				String message = e.getMessage();
				if( valueRule.getName() == null )
					message += " for name =\"" + name + "\"";
				Log.severeLog(LOGGER, "{0}  ", new Object[]{ message });
				throw new HttpValidationException(getComponentErrorCode(component), new Object[] { name }, innerResult ).setCause(e);
				
			}
		}
		handleCleanResult(innerResult, nvLearningMode, component, name, requestRule, addLearningInRequestRule);
		if( innerResult.getOriginalValue() != null )
		{
			addValidatedResult(name, innerResult, validatedResult, nvLearningMode);
		}
	}

	private static HttpValidatorErrorCode getComponentErrorCode( COMPONENT component )
	{
		switch( component )
		{
		case body: 			return HttpValidatorErrorCode.ERROR_HTTP_BODY_VALIDATION_ERROR;
		case file:			return HttpValidatorErrorCode.ERROR_HTTP_FILE_VALIDATION_ERROR;
		case header:		return HttpValidatorErrorCode.ERROR_HTTP_HEADER_VALIDATION_ERROR;
		case method:		return HttpValidatorErrorCode.ERROR_HTTP_METHOD_VALIDATION_ERROR;
		case param: 		return HttpValidatorErrorCode.ERROR_HTTP_PARAM_VALIDATION_ERROR;
		case remoteip: 		return HttpValidatorErrorCode.ERROR_HTTP_REMOTE_IP_INVLAID;
		case multipartparam:
		// Multipart params and any other component fall back to the general code.
		default:			return HttpValidatorErrorCode.ERROR_HTTP_VALIDATION;
		
		}
	}
	
	private void addValidatedResult(String name, CleanResult innerResult, Map<String,CleanResult> validatedResult, boolean nvLearningMode)
	{
		// In learning mode an unclean value is still passed on as the parsed value. The first
		// result recorded for a name is never replaced.
		if( ! innerResult.isClean() && nvLearningMode )
		{
			// overriding the cleanresult ,since it's set to false during new rule creation
			innerResult.setParsedObject(innerResult.getOriginalValue());
		}
		if( ! validatedResult.containsKey(name)) 
			validatedResult.put( name, innerResult );
	}

	/**
	 * Only allow rules store results, and only for header, param, multipartparam and body. Any
	 * other component is ignored.
	 */
	private void setCleanResult(Object validatedResult, RequestRule requestRule, HttpRequest request, COMPONENT component) {
		if( requestRule.getAction() == ACTION.allow )
		{
			if(component == COMPONENT.header )
			{
				request.setValidatedHeaders( (Map<String,CleanResult>) validatedResult );
			}
			else if(component == COMPONENT.param )
			{
				request.setValidatedParameters( (Map<String,CleanResult>) validatedResult );
			}
			else if( component == COMPONENT.multipartparam )
			{
				request.setValidatedMultipartParameters( (Map<String,CleanResult>) validatedResult );
			}
			else if( component == COMPONENT.body )
			{
				request.setValidatedRequestBody( (CleanResult) validatedResult );
			}
		}
	}

	/**
	 * Clean results and results without an original value are ignored. An unclean method on an
	 * allow rule always throws, even in learning mode. Otherwise it throws outside learning mode,
	 * and in learning mode the rule is updated with each non-empty string of an array or with the
	 * single value. For example, ["", "x"] calls update("x") only.
	 */
	private static void handleCleanResult(CleanResult result, boolean learningMode, COMPONENT component, String fieldName, Rule reqRule, boolean addLearningInRequestRule) throws ValidationException 
	{
		if( ! result.isClean() && result.getOriginalValue() != null )
		{
			if( component == COMPONENT.method && reqRule.getAction() == ACTION.allow)
			{
				Log.severeLog(LOGGER, "Exception occured while validating the {0} - {1} with rule - {2}  ", new Object[] { component.name(), convertToList(result.getOriginalValue()),  result.getMatchedRule().toJSON() });
				throw new HttpValidationException(getComponentErrorCode(component), new Object[] { fieldName }, result).setCause(result.getException()) ;
			}
			
			if( ! learningMode )
			{
				Log.severeLog(LOGGER, "Exception occured while validating the {0} - {1} with rule - {2}  ", new Object[] { component.name(), convertToList(result.getOriginalValue()), result.getMatchedRule().toJSON() });
				throw new HttpValidationException(getComponentErrorCode(component), new Object[] { fieldName }, result).setCause(result.getException()) ;
			}
			else
			{
				Rule matchedRule  = result.getMatchedRule();
				if( addLearningInRequestRule )
				{
					// Updating a clone attached to the request rule leaves the shared default rule
					// unchanged.
					matchedRule = (Rule) result.getMatchedRule().clone();
					((RequestRule) reqRule).addSubComponentRule( fieldName, matchedRule, component, Mode.learning );
				}
				
				Object originalValue = result.getOriginalValue();
				if( originalValue != null )
				{
					if( originalValue instanceof String[] )
					{
						String[] originalArr = (String[]) originalValue;
						for (String string : originalArr) 
						{
							if(string.length()>0)
							{
								Log.severeLog( HttpValidator.LOGGER, "WAFLEARN : Updated the value {0} for Component {1} , RuleName -  {2} ",
										new Object[] { string, component.name(), result.getMatchedRule().getName() });
								matchedRule.update(string);
							}
						}
					}
					else
					{
						Log.severeLog( HttpValidator.LOGGER, "WAFLEARN : Updated the value {0} for Component {1} , RuleName -  {2} ",
								new Object[] { originalValue, component.name(),  result.getMatchedRule().getName() });
						matchedRule.update(originalValue);
					}
				}
			}
		}
	}



	/**
	 * Used only for log messages. A null value gives an empty list, and an array gives one entry
	 * per element.
	 */
	private static List<String> convertToList( Object originalValue )
	{
		List<String> input = new ArrayList<>();
		if( originalValue != null )
		{
			if( originalValue instanceof String[] )
			{
				String[] originalArr = (String[]) originalValue;
				for (String value : originalArr) 
				{
					input.add(value);
				}
			}
			else
			{
				input.add(originalValue.toString());
			}
		}
		return input;
	}

	/**
	 * For a block rule, or for the method component, a failed check means the rule does not match,
	 * so it is dropped rather than failing the request. A plain ValidationException on a rule in
	 * learning mode keeps the rule active. All other cases throw, either the original
	 * HttpValidationException or a new one carrying the component's error code and the message.
	 */
	private boolean handleException(Exception e, RequestRule requestRule, COMPONENT component) throws ValidationException 
	{
		if(e instanceof HttpValidationException )
		{
			if( ACTION.block.equals( requestRule.getAction() ) || component == COMPONENT.method )
			{
				return false;
			}
			else
				throw (HttpValidationException) e;
		}
		else if(e instanceof ValidationException )
		{
			ValidationException ve = (ValidationException) e;
			Log.severeLog(LOGGER, "Request matched with  rule : {0} of Component : {1} , thrown exception : {2}, Message : {3} , ACTION : {4} ", new Object[]{ requestRule.getPath(), component, ve.getErrorCode(), ve.getMessage(), requestRule.getAction()});
			if( ACTION.block.equals( requestRule.getAction() ) || component == COMPONENT.method )
			{
				return false;
			}
			else if( requestRule.isLearningModeEnabled() )
			{
				return true;
			}
		}
		else
		{
			Log.severeLog(LOGGER, "Exception occurred during validation of rule  \"{0} \" component : {1}  , Message {2}, ", new Object[]{ requestRule.getPath(), component, e.getMessage() } );
			if( ACTION.block.equals( requestRule.getAction() ) )
			{
				return false;
			}
		}
		throw new HttpValidationException( getComponentErrorCode(component), new Object[] { e.getMessage() }, component.name(), new CleanResult( null, requestRule ) ).setCause(e);
	}
}
