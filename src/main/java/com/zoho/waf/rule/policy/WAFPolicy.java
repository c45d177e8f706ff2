/*
 * Builds and keeps one root policy per identifier from security XML files, in a static map that
 * every identifier shares. init resolves a comma-separated path list against a server home,
 * collects the files in load order, and then parses each one and merges its root element into that
 * identifier's policy. After all files load, it resolves referred policies and records the load
 * time. reInitConfiguration later compares the files' modification times with that time and
 * reloads when a file is newer. The file list and load time are single static values, so each init
 * call replaces them for every identifier.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.api.xml.DOMParserAPI;
import com.zoho.waf.rule.Configuration;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleConstants;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.error.SystemConfigurationException;
import com.zoho.waf.util.error.SystemErrorCode;
import com.zoho.waf.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WAFPolicy extends Policy {

	
	/**
	 * Holds one root policy per identifier; an entry is added by initConfig or setOrGetRootConfig
	 * and removed by reset.
	 */
	private static Map<String,WAFPolicy> rootConfig = new HashMap<>();
	
	/**
	 * Files gathered by the latest init call, in the order they are loaded; reInitConfiguration
	 * reloads from this same list.
	 */
	private static List<File> configurationFiles= new ArrayList<>();


	private static final Logger LOGGER = Logger.getLogger(WAFPolicy.class.getName());

	/**
	 * Time of the last finished load; -1 until the first, which equals the starting value in
	 * reInitConfiguration, so an empty file list never reloads.
	 */
	private static long lastUpdatedTime = -1L;
	
    private static String configPath;

    private static String config;
    
    public WAFPolicy(Rule parent, Element element) {
		// Every instance made here is a ROOT policy; a null element is accepted, as
		// setOrGetRootConfig passes one.
		super(parent, element, Policy.POLICY_TYPE.ROOT);
		initFlattenedMap();	
	}
	
	public static void init(String identifier, String filePathConfig)
			throws RuleException, WAFPolicyException, SystemConfigurationException {
		init(identifier, "", filePathConfig);
	}
		
	public static void init(String identifier, String serverHome,String filePathConfig ) throws RuleException, WAFPolicyException, SystemConfigurationException {
		configPath = filePathConfig;
		
		// Without a trailing separator, serverHome + path would run the two names together. An
		// empty home is left empty, so relative paths resolve from the working directory.
		if (!serverHome.isEmpty() && !serverHome.endsWith(File.separator)) {
			serverHome += File.separator;
		}
		// Resetting first drops any earlier policy for this identifier, so the files below build a
		// new one instead of merging into the old.
		reset(identifier);
		configurationFiles.clear();
		if (filePathConfig != null) {
			String[] filePaths = filePathConfig.split(",");
			for (String filePath : filePaths) {
				File file = new File(serverHome + filePath.trim());
				if(file.isDirectory()){
					for(File childfile : file.listFiles()){
						// The header policy file goes to index 0 so it loads before the other
						// files found so far; other files need the "security" prefix and ".xml"
						// suffix and are skipped if already listed.
						if(childfile.isFile() && "security-http-headerpolicy.xml".equals(childfile.getName())){
							configurationFiles.add(0, childfile);
						}
						else if(childfile.isFile() && !configurationFiles.contains(childfile) && childfile.getName().startsWith("security") && childfile.getName().endsWith(".xml")){
							configurationFiles.add(childfile);
						}
					}
				}
				else if (file.exists()) {
					// A file named directly must follow the naming rule, or init stops with
					// ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION before anything loads.
					validateFileName(file.getName(), "security",".xml");
					configurationFiles.add(file);
				} else {
					// A missing path is only logged; loading goes on with the remaining paths.
					LOGGER.log(Level.INFO, "The file \"{0}\" not found in , server home : {1}  ", new Object[] {file.getName(),  serverHome });
				}
			}

		}
		/* load configuration files */
		initConfigFiles(identifier, serverHome);
		initTempFolder();
	}
		
	private static void initTempFolder() throws SystemConfigurationException {
		if (FileUtil.TEMPDIR == null) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION,"System property \"java.io.tmpdir\" is null");
		}
		File tmpDir = new File(FileUtil.TEMPDIR);
		// mkdirs also creates missing parents, so the single-level mkdir below can rely on the
		// temp directory existing.
		if(!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION,"Failed to create temp directory :"+FileUtil.TEMPDIR);
		}
		File tempFileUploadDir = new File(FileUtil.TEMPDIR, "waf_fileupload");
		if(!tempFileUploadDir.isDirectory() && !tempFileUploadDir.mkdir()) {
			throw new SystemConfigurationException(SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION,"Failed to create file upload directory \"waf_fileupload\" under temporary directory \""+FileUtil.TEMPDIR+"\"");
		}
		
		
	}

	private static void initConfigFiles(String identifier,String serverHome) throws WAFPolicyException {
		for (File configFile : configurationFiles) {
			try {
				// The first file that fails stops the loop, and its error is reported as
				// ERROR_POLICY_INVALID with only the message logged; files merged before it stay
				// in the map.
				initConfig(identifier,configFile);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while init the file {0}, server home : {1} , Exception {2} ",
						new Object[] {configFile.getName(),serverHome, e.getMessage() });
				throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
			}
		}
		/* resolve policies referred from the loaded configuration */
		if(rootConfig.containsKey(identifier)) {
			doPostProcess(identifier);
		}
		// Taken after loading, so a file changed during the load still counts as newer on the next
		// reInitConfiguration check.
		lastUpdatedTime = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "WAF CONFIGURATIONS LOADED SUCCESSFULLY : {0} ",new Object[] {configPath});
	}

	private static void doPostProcess(String identifier) throws WAFPolicyException {
		rootConfig.get(identifier).handleReferredPolicies();
	}

	public static void initConfig(String identifier, File configFile) throws RuleException, WAFPolicyException  {
		Document document = null;
		try {
			document = XMLUtil.parse(configFile);
		} catch (SAXException | IOException e) {
			Log.severeLog(LOGGER, "The policy file \"{0}\" cannot be read : {1}", new Object[] { configFile.getName(), e.getMessage() });
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID, e);
		}
		Element root=document.getDocumentElement();
		initConfig(identifier,root);
	}

	public static void initConfig(String identifier, Element root) throws RuleException, WAFPolicyException {
		// The first file creates the root policy from its element; every call, the first included,
		// then merges the element through init.
		if(!rootConfig.containsKey(identifier)) {
			WAFPolicy wafpolicy = new WAFPolicy(null, root);
			rootConfig.put(identifier,wafpolicy);
	    }
		if(root!=null) {
		
			rootConfig.get(identifier).init(root);
	    }
	}

	static void validateFileName(String fileName, String prefix,String suffix) throws RuleException, WAFPolicyException {
		if (!(fileName.startsWith(prefix) && fileName.endsWith(suffix))) {
			Log.severeLog(LOGGER,"The name of the {1} file should starts with \"{0}\" and ends with \"{1}\". Hence \"{2}\" is not allowed", new Object[]{prefix,suffix,fileName});
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION);			
		}		
	}
	
	public static WAFPolicy getRootConfig(String identifier){
		// Unknown identifiers give null.
		if(rootConfig.containsKey(identifier)) {
			return rootConfig.get(identifier);
		}
		return null;
	}
	
	public static WAFPolicy setOrGetRootConfig(String identifier){
		WAFPolicy policy = getRootConfig(identifier);
		if(policy != null) {
			return policy;
		}
		// The fallback policy has no element and is set to "learning" validation mode; storing it
		// makes later calls return the same instance.
		WAFPolicy learnPolicy = new WAFPolicy(null, null);
		learnPolicy.setConfiguration(new Configuration(Configuration.VALIDATION_MODE, "learning"));
		rootConfig.put(identifier, learnPolicy);
		return learnPolicy;
	}

	public String toXML() {
		DocumentBuilder docBuilder = DOMParserAPI.getDocumentBuilder();
		Document doc = docBuilder.newDocument();		
		Element waf = doc.createElement("waf");
		toXML(waf, doc);
		doc.appendChild(waf);
		return DOMParserAPI.convertDocumentToString(doc);
	}
	
	public static void reset(String identifier) {
		if(rootConfig.containsKey(identifier)) {
			// The flattened map is cleared before the entry is dropped, so the old policy keeps no
			// entries once removed.
			rootConfig.get(identifier).resetFlattenedMap();
			rootConfig.remove(identifier);
		}
	}
	
	public synchronized static boolean reInitConfiguration(String identifier)throws Exception {
		long lastModifiedTime=-1l;
        for(File f:configurationFiles) {
           // Changes to the learned policy file never trigger a reload.
           if(f.getName().equals(RuleConstants.DEFAULT_LEARNED_POLICY_FILE)) {
        	   continue;
           }
           // Tracks the newest modification time and stops at the first file newer than the last
           // load; with lastUpdatedTime 1000 and files at 900 then 1200, the maximum reaches 1200
           // and the loop breaks.
           if(lastModifiedTime<f.lastModified()) {
              lastModifiedTime=f.lastModified();
            }
            if(lastUpdatedTime<lastModifiedTime) {
            	break;
            }
        }
        if(lastUpdatedTime>=lastModifiedTime) {
        	return false;
        }
    	if(lastUpdatedTime<lastModifiedTime){
    		// Reloads only the stored file list; directories are not scanned again, so a file
    		// added since init is not picked up.
    		reset(identifier);
    		initConfigFiles(identifier,identifier);
    		return true;
    	}
    	return false;
	}
}
