/*
 * Checks an uploaded part in up to three stages: its file name against the name rule, the media
 * type detected from its bytes against the media-type rule, and its content against an optional
 * content rule. When learning mode is on and a name or media-type rule is missing, one is built
 * from the observed value with EQUALS and stored on the file rule for later requests. A failing
 * name or media check in a learning rule updates that rule, and validation goes on. A static
 * helper writes a string to a file as UTF-8, and a main method runs Tika detection on a local
 * file.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.FileRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.Part;
import com.zoho.waf.util.TikaUtil;
import com.zoho.waf.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

public class FileValidator extends Validator {
	
	private static final Logger LOGGER = Logger.getLogger(FileValidator.class.getName());
	/**
	 * Both fields are the rule and input passed to the superclass, cast once, so any other rule or
	 * input type fails with ClassCastException here.
	 */
	private FileRule fileRule;
	private Part part;
	public FileValidator(Object input, Rule rule , CleanResult result) {
		super(input, rule, result);
		this.fileRule = (FileRule)rule;
		this.part = (Part)input;
	}
	
	@Override
	protected boolean compare(CleanResult cleanResult) throws ValidationException, RuleException, ParseException {
		
		Rule nameRule = fileRule.getNameRule();
		// Without a name rule only learning mode continues, and the rule it stores is reused by
		// every later call on the same file rule.
		if(nameRule == null)
		{
			if(!fileRule.isLearningModeEnabled())
			{
				Log.severeLog(LOGGER, "File name rule is not configured for : {0}",fileRule.getName());
				throw new ValidationException(RuleErrorCode.ERROR_RULE_FILE_NAME_RULE_NOT_FOUND, new Object[]{fileRule.getName()},fileRule.getName(),cleanResult);
			}
			nameRule = Rule.getRule(fileRule, null, part.getFileName(), OPERATOR.EQUALS);
			fileRule.setNameRule(nameRule);
			
		}
		
		// Whether a failure throws depends on the name rule's own learning flag, not the file
		// rule's.
		try {
			CleanResult nameResult = validateObject(part.getFileName(), nameRule);
			handleCleanResult(nameResult, nameRule.isLearningModeEnabled(), COMPONENT.file, ValidatorErrorCode.ERROR_INPUT_FILE_NAME_VALIDATION_EXCEPTION);
		}
		catch(ValidationException | ParseException e)
		{
			Log.severeLog(LOGGER, "Exception occurred while validating file name : {0} Exception : {1}, Message {2} ",new Object[]{fileRule.getName(),e.getErrorCode(),e.getMessage()});
			if(!nameRule.isLearningModeEnabled())
			{
				throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_FILE_NAME_VALIDATION_EXCEPTION, new Object[]{fileRule.getName()},fileRule.getName(),cleanResult).setCause(e);
			}
			// In learning mode the failing name is added to the rule and the media-type check
			// still runs.
			nameRule.update(part.getFileName());
		}
		
		try {
			
			// The type compared is the one Tika detects from the content bytes, not the type the
			// client declared, so a renamed file is judged by what it holds.
			String detectedContentType = TikaUtil.getTikaInstance().detect(part.getContent());
			part.getContentType();
			Rule mediaTypeRule = fileRule.getMediaTypeRule();
			
			// Same pattern as the name rule: a missing rule is an error unless learning, and then
			// it is created from the detected type.
			if(mediaTypeRule == null)
			{
				if(!fileRule.isLearningModeEnabled())
				{
					Log.severeLog(LOGGER, "File media rule is not configured for : {0}",fileRule.getName());
					throw new ValidationException(RuleErrorCode.ERROR_RULE_FILE_MEDIATYPE_RULE_NOT_FOUND, fileRule.getName(),cleanResult);
				}
				mediaTypeRule = Rule.getRule(fileRule, null, detectedContentType, OPERATOR.EQUALS);
				fileRule.setMediaTypeRule(mediaTypeRule);
			}
			
			try
			{
				CleanResult mediaResult = validateObject(detectedContentType, mediaTypeRule);
				handleCleanResult(mediaResult, mediaTypeRule.isLearningModeEnabled(), COMPONENT.file, ValidatorErrorCode.ERROR_INPUT_FILE_MEDIATIYPE_VALIDATION_EXCEPTION);
			}
			catch(ValidationException e)
			{
				Log.severeLog(LOGGER, "Exception occurred while validating file mediatype : {0} Exception : {1}, Message {2} ",new Object[]{fileRule.getName(),e.getErrorCode(),e.getMessage()});
				if(!mediaTypeRule.isLearningModeEnabled())
				{
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_FILE_MEDIATIYPE_VALIDATION_EXCEPTION, fileRule.getName() ,cleanResult).setCause(e);
				}
				mediaTypeRule.update(detectedContentType);
			}
		} catch (IOException e) {
			Log.severeLog(LOGGER, "IO exception while validating the file : {0}, Exception : {1}",new Object[]{fileRule.getName(),e.getMessage()});
			throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_FILE_VALIDATION, fileRule.getName(), cleanResult);
		}
		
		Rule contentRule = fileRule.getContentRule();
		// The content stage is optional: with no content rule, the name and media checks alone
		// decide.
		if(contentRule != null)
		{
			try
			{
				CleanResult contentResult = validateObject(part.getContent(), fileRule.getContentRule());
				handleCleanResult(contentResult,contentRule.isLearningModeEnabled(),  COMPONENT.file, ValidatorErrorCode.ERROR_INPUT_FILE_MEDIATIYPE_VALIDATION_EXCEPTION);
				// On success the part keeps the cleaned content as a string for whoever reads it
				// after validation.
				part.setValidatedContent(contentResult.getResultAsString());
				
			}
			catch(ValidationException e)
			{
				Log.severeLog(LOGGER, "Exception occurred while validating file content : {0} Exception : {1}, Message {2} ",new Object[]{fileRule.getName(),e.getErrorCode(),e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_FILE_CONTENT_VALIDATION_EXCEPTION, fileRule.getName(),cleanResult).setCause(e);
			}
		}
		// Every failure path throws, so reaching here means each configured stage passed or was
		// learned.
		return true;

	}
	
	/**
	 * Encodes the whole string as UTF-8 and copies it through an 8 KB buffer, replacing any
	 * existing file. Both streams are closed in finally, input first. Null content throws before
	 * any stream is opened.
	 */
	public static void writeToFile(File file, String content) throws Exception {
		ByteArrayInputStream in = null;
		OutputStream out = null;
		try {
			in = new ByteArrayInputStream(content.getBytes("UTF8"));
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Detects the type of a fixed local file twice, first by File and then through a
	 * TikaInputStream with empty Metadata. Both results are discarded.
	 */
	public static void main(String[] args) throws IOException
	{
		File storedFile = new File("/Users/sample-user/projects/sample/resources/file/file1.png");
		TikaUtil.getTikaInstance().detect(storedFile);
		TikaInputStream inputStream = TikaInputStream.get(new FileInputStream(storedFile));
		Metadata metadata = new Metadata();
		TikaUtil.getTikaInstance().getDetector().detect(inputStream, metadata);
		inputStream.close();
	}
	
}
