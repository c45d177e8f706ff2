/*
 * Parses a multipart request body with Commons FileUpload, spooling items to the WAF
 * stream-processing directory, wrapping each FileItem as a WAFApplicationPart and gathering plain
 * form-field values into a name-to-values map. Construct it with the size limits, encoding and
 * request context, call parseParts, then read getParts, getParams and getParseException. Once
 * parseParts has created the parts list or recorded an exception, later calls return at once.
 * Errors from the repository setup and the parse loop are stored, not thrown, and any failed parse
 * logs UNKNOWN.
 */
package com.zoho.waf.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parse the mulitpart content
 */

public class MultipartParser {

    /**
     * Of these values, this parser logs only POST_TOO_LARGE and UNKNOWN.
     */
    public enum FailReason {
        CLIENT_DISCONNECT,
        MULTIPART_CONFIG_INVALID, 
        INVALID_CONTENT_TYPE, 
        IO_ERROR,
        NO_NAME, 
        POST_TOO_LARGE, 
        REQUEST_BODY_INCOMPLETE,
        TOO_MANY_PARAMETERS,
        UNKNOWN, 
        URL_DECODING
        }

    /** Logger object for MultipartParser class. */
    private static final Logger LOGGER=Logger.getLogger(MultipartParser.class.getName());
    /**
     * Holds the failure of the last parse; a non-null value also makes later parseParts calls
     * return without parsing again.
     */
    private Exception partsParseException;
    private int fileMaxSize=-1;
    private int inMemoryThreshold=-1;
    private int maxPostSize=-1;
    /**
     * Used when requestMaxSize is -1: 2*1024*1024 = 2097152 bytes.
     */
    public static final int DEFAULT_POSTSIZE_THRESHOLD = 2*1024*1024;
    private String characterEncoding;
    /**
     * Null until parsing reaches the upload step; if the item loop fails, it keeps the parts added
     * before the failure.
     */
    protected Collection<Part> parts = null;
    /**
     * Field values by field name, in item order; items that have a file name are never added.
     */
    private HashMap<String,List<String>> multiPartParams=new HashMap<>();
    private RequestContext requestContext;
   
    public MultipartParser(
            int inMemThreshold,
            int fileMaxSize,
            int requestMaxSize,
            String characterEncoding,
            RequestContext requestContext) {
        super();
        this.inMemoryThreshold=inMemThreshold;
        this.fileMaxSize=fileMaxSize;
        this.maxPostSize=(requestMaxSize != -1) ? requestMaxSize:DEFAULT_POSTSIZE_THRESHOLD;
        this.characterEncoding=characterEncoding;
        this.requestContext = requestContext;
    }
    
    
    
    public void parseParts(boolean explicit){
        
        File location = null;
         // A parse has already run, so its result is kept rather than reading the request again.
         if(this.parts!=null || this.partsParseException!=null){
             return;
         }
        
       ServletFileUpload upload;
       boolean success = false;
       try {
           
           
         location = FileUtil.getWAFStreamProcessingDirectory();

           DiskFileItemFactory factory = new DiskFileItemFactory();
           try {
               // If the canonical path cannot be resolved, the exception is recorded and parts
               // stays null.
               factory.setRepository(location.getCanonicalFile());
               
           } catch (IOException ioe) {
               this.partsParseException = ioe;
               
               return;
           }
               factory.setSizeThreshold(this.inMemoryThreshold);

           upload = new ServletFileUpload();
           upload.setFileItemFactory(factory);
           
           upload.setFileSizeMax(this.fileMaxSize);
           upload.setSizeMax(this.maxPostSize);
           
      
           // The list is created before parseRequest, so after a failure in the loop getParts
           // returns a partial list rather than null.
           this.parts =new ArrayList<Part>();
           try {
               @SuppressWarnings("unchecked")
               List<FileItem> items = upload.parseRequest(this.requestContext);
               int postSize = 0;
               // An unsupported characterEncoding makes Charset.forName throw here, which the
               // catch below records.
               Charset charset = null;
               if(this.characterEncoding != null) {
                   charset = Charset.forName(this.characterEncoding);
               }else {
                   charset = Charset.defaultCharset();
               }
           for (FileItem item : items) {
               WAFApplicationPart part = new WAFApplicationPart(item, location);
               this.parts.add(part);
               // Only form fields (no file name) count toward postSize and go into
               // multiPartParams.
               if (part.getFileName() == null) {
                   String name = part.getName();
                   // The constructor replaces -1 with the default, so this holds unless another
                   // negative size was given.
                   if (this.maxPostSize >= 0) {
                       // Have to calculate equivalent size. Not completely
                       // accurate but close enough.
                       postSize += name.getBytes(charset).length;
                       // Equals sign
                       postSize ++;
                       // Value length
                       postSize +=  part.getSize();
                       // Value separator
                       postSize ++;
                       // The total runs across all fields as if they were URL-encoded; e.g. field
                       // "a" with value "xyz" adds 1 + 1 + 3 + 1 = 6, like "a=xyz&".
                       if (postSize > this.maxPostSize) {
                           LOGGER.log(Level.SEVERE, "{0}", FailReason.POST_TOO_LARGE);
                           throw new IllegalStateException(
                                   "Request.maxPostSizeExceeded");
                       }
                   }
                   String value = part.getString(charset.name());
                   List<String> values = this.multiPartParams.get(name);
                   // The first value for a name creates its list; repeated names append to it.
                   if(values == null){
                       values = new ArrayList<>();
                       this.multiPartParams.put(name, values);
                   }
                   if(value != null){
                       values.add(value);
                   }else{
                       // A null string is stored as "" both in the part and in the value list.
                       part.setValidatedContent("");
                       values.add("");
                   }
                   
                   
               }
           }

           success = true;
           } catch (Exception e) {
              
               // Holds any exception from parseRequest, the charset lookup, the size check or
               // getString.
               this.partsParseException=e;
            

           }

       } finally {
           // Runs on every path, so a POST_TOO_LARGE failure logs UNKNOWN as well.
           if (this.partsParseException != null || !success) {
               LOGGER.log(Level.SEVERE, "{0}", FailReason.UNKNOWN);
           }
       }
   }

    public Collection<Part> getParts(){
        return this.parts;
    }
    
    public Exception getParseException(){
        return this.partsParseException;
    }
    
    public HashMap<String,List<String>> getParams(){
        return this.multiPartParams;
    }
}
