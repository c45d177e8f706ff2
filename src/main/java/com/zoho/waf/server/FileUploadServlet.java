/*
 * Handles requests at /tomcat/multipart/upload. GET always answers SUCCESS. POST takes the
 * multipart part named image and copies its bytes into a waf_download folder under the user's home
 * directory, using the file name the client submitted. It then reads the raw request input stream
 * to its end, counting bytes, and answers with the param parameter and that count. The container
 * allows at most 10 MB per file and 15 MB per request, and keeps parts under 1 MB in memory.
 */
package com.zoho.waf.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

@WebServlet("/tomcat/multipart/upload")
@MultipartConfig(fileSizeThreshold=1024*1024,
maxFileSize=1024*1024*10, // 10,485,760 = 10 mb
maxRequestSize=1024*1024*15)
public class FileUploadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
     	resp.getWriter().println("SUCCESS");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
    	// The request must carry a part named image; its stream is closed by the
    	// try-with-resources block below.
    	Part part = req.getPart("image");

        InputStream imageStream = part.getInputStream();

    	String userHome = System.getProperty("user.home");
    	if(userHome == null) {
    		// Used only when the user.home system property is not set.
    		userHome = "/Users/example-user";
    	}
    	// Makes the path join work, for example "/home/u" becomes "/home/u/waf_download".
    	if(!userHome.endsWith(File.separator)) {
    		userHome += File.separator;
    	}
        String downloadLocationStr = userHome + "waf_download";

		File downloadLocation = new File(downloadLocationStr);
		if (!downloadLocation.isDirectory()) {
			// mkdir creates only this last level, so the home directory itself must already exist.
			downloadLocation.mkdir();
		}

		// keep only the last path segment of the client-supplied name
		File downloadFile = new File(downloadLocation, new File(part.getSubmittedFileName()).getName());

		// Both streams are closed on exit, even on failure; FileOutputStream replaces any file of
		// the same name.
		try (imageStream; FileOutputStream out = new FileOutputStream(downloadFile)) {
			byte[] buf = new byte[1024];
			int bytes = 0;
			while ((bytes = imageStream.read(buf)) != -1) {
				out.write(buf, 0, bytes);
			}
		}

    	// Bytes from the raw body are counted only, never kept; isLen stays 0 when the stream is
    	// null.
    	InputStream is = req.getInputStream();
    	int isLen = 0;
    	if (is != null)
		   {
		      BufferedInputStream bis = null;
		      try {
		         bis = new BufferedInputStream(is);
		         byte[] buf = new byte[1024]; 
		         int len;
		         while ((len = bis.read(buf)) != -1)
		         {
		        	 isLen+= len;
		         }
		      } finally {
		         if (bis != null) {
		            bis.close();
		         }
		      }
		   }

        // A missing param parameter prints as "null".
        resp.getWriter().println("SUCCESS : "+req.getParameter("param") + " IS Length : "+isLen);
    }
}
