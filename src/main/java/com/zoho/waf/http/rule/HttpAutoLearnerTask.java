/*
 * Adds a learned request rule to an HTTP policy as a Runnable, skipping it when the path index
 * already holds a duplicate allow rule. Any exception is logged with the rule's path and methods
 * and not rethrown.
 */
package com.zoho.waf.http.rule;

import com.zoho.waf.util.log.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAutoLearnerTask implements Runnable {

    public static final Logger LOGGER = Logger.getLogger(HttpAutoLearnerTask.class.getName());

    private HTTPPolicy learnedPolicy;
    private RequestRule requestRule ;

    public HttpAutoLearnerTask(HTTPPolicy learnedPolicy,RequestRule requestRule) {
        this.learnedPolicy = learnedPolicy;
        this.requestRule = requestRule;
    }

    @Override
    public void run() {
        String threadName=Thread.currentThread().getName();
        try {
            // Goes straight to addRequestRule, so the allowed-method check of initRequest is not
            // applied to learned rules.
            if(!learnedPolicy.isRequestRuleAlreadyExists(requestRule))
            {
                LOGGER.log(Level.INFO, "Background thread \"{0}\" to add Rule in HttpPolicy has been initiated ", threadName);
                learnedPolicy.addRequestRule(requestRule);
            }
        } catch (Exception e) {
            Log.severeLog(LOGGER, "Exception occured while adding Request rule , URL : {0} & Method : {1}, Exception {2} ", new Object[]{requestRule.getPath(), requestRule.getMethodList(), e.getMessage()});
        }
    }  
}
