package uk.co.talsatra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * METHODS TO UNZIP FILES FROM FILE OR INPUT STREAMS
 */
public class FileUtil {
	
	/**
	 * unzips a zipped file in full to the provided location
	 * 
	 * WARNING: if there is a replica of the filename in the zip, it will be over written, hence call this method sparingly/carefully
	 * 
	 * @param zipFilePath
	 * @param outputPath
	 * @return
	 * @throws IOException
	 */
	
    public static ArrayList<String> unzipFile(String zipFilePath, String outputPath) throws IOException {
        return unzipFile(zipFilePath, null, outputPath);
    }
    
    /**
	 * unzips a zipped file in full to the provided location
	 * 
	 * WARNING: if there is a replica of the filename in the zip, it will be over written, hence call this method sparingly/carefully
	 * 
	 * @param zipFilePath
	 * @param fileExtensionToRead - null all files, or filter .xml for example
	 * @param outputPath
	 * @return
	 * @throws IOException
	 */
    
    public static ArrayList<String> unzipFile(String zipFilePath, String fileExtensionToRead, String outputPath) throws IOException {
        // Blank names are rejected before the extension check.
        if ((zipFilePath == null) || (zipFilePath.trim().equals(""))) {
            throw new IOException("Invalid file name: " + zipFilePath);
        }
        
        
        // Checked case-insensitively, so "A.ZIP" passes.
        if (!zipFilePath.toLowerCase().endsWith(".zip")) {
            throw new IOException("Extension of the file must be ZIP");
        }
        
        File file = new File(zipFilePath);
        if (!file.exists()) {
            throw new IOException("No such file");
        }
        
        // The FileInputStream is closed when the callee closes the zip stream.
        return unzipFileFromInputStream(new FileInputStream(zipFilePath),fileExtensionToRead, outputPath);
        
    }
    
    /**
     * unzips stream content to the provided location
     * @param is
     * @param outputPath
     * @return ArrayList<String> of newly created filenames with paths
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static ArrayList<String> unzipFileFromInputStream(InputStream is, String outputPath) throws FileNotFoundException, IOException {
    	return unzipFileFromInputStream(is, null, outputPath);
    }
    
    /**
     * unzips stream content to the provided location
     * only extracts files meeting the fileExtensionToRead, if not null
     * @param is
     * @param fileExtensionToRead
     * @param outputPath
     * @return ArrayList<String> of newly created filenames with paths
     * @throws FileNotFoundException
     * @throws IOException
     */
    
    public static ArrayList<String> unzipFileFromInputStream(InputStream is, String fileExtensionToRead, String outputPath) throws FileNotFoundException, IOException {
    	if(is!=null && outputPath!=null){
	        ZipInputStream zin = null;
	        FileOutputStream fout = null;
	        zin = new ZipInputStream(is);
	        ZipEntry ze = null;
	        ArrayList<String> retVal = new ArrayList<String>();
	        try {
	            while ((ze = zin.getNextEntry()) != null) {
	            	// Only the entry name is lowercased, so the filter must be lowercase: ".XML"
	            	// never matches.
	            	if(fileExtensionToRead==null || ze.getName().toLowerCase().endsWith(fileExtensionToRead)){
		                try{
		                    // The check below compares canonical paths with a trailing separator,
		                    // so a sibling like /out2 does not pass as inside /out.
		                    String outputFilePath = StringUtil.normalizePath(outputPath)+ze.getName();
		                    // skip entries that would be written outside the output directory
		                    if(!new File(outputFilePath).getCanonicalPath().startsWith(new File(outputPath).getCanonicalPath() + File.separator)){
		                    	// continue still runs the finally block, which closes the entry.
		                    	continue;
		                    }
		                    // a folder entry only makes its folder; a file's folders are made before it
		                    if (ze.isDirectory()) {
		                    	new File(outputFilePath).mkdirs();
		                    	continue;
		                    }
		                    new File(outputFilePath).getParentFile().mkdirs();
		                    fout = new FileOutputStream(outputFilePath);
		                    // read() returns -1 at the end of the current entry, not the end of
		                    // the whole archive.
		                    for (int c = zin.read(); c != -1; c = zin.read()) {
		                        fout.write(c);
		                    }
		                    // Only entries actually written are listed, in archive order.
		                    retVal.add(outputFilePath);
		                }finally{
		                    zin.closeEntry();
		                    if (fout != null)
		                    	fout.close();
		                }
	            	}
	            }
	        }finally {
	            if (zin != null)
	            	zin.close();
	        }
	        return retVal;
   	 }else{
		// Reached when either the stream or the output path is null.
		throw new IllegalArgumentException("Invalid parameters: "+outputPath);
	 }
    }
    
    
    /**
     * The file that a classpath URL names. A file URL is decoded, so a path with spaces (sent as
     * %20) is found; a resource inside an archive keeps its raw path, which names no file.
     */
    public static File toFile(URL resource) {
        return "file".equals(resource.getProtocol()) ? new File(URI.create(resource.toString())) : new File(resource.getPath());
    }

    /**
     * Reads all files from the given directory and returns a list of filenames
     * @param fullPathToDirectory
     * @return the file list found in the specified directory
     * @throws Exception
     */
    public static ArrayList<String> getListOfDirectoryFiles(String fullPathToDirectory, Object thisObject) throws Exception{
    	String path = null;
    	// The name is looked up on the classpath first, then through thisObject's loader. Only if
    	// both miss is it taken as a filesystem path.
    	URL resource = ClassLoader.getSystemResource(fullPathToDirectory);
    	if(resource==null && thisObject!=null){
    		resource = thisObject.getClass().getClassLoader().getResource(fullPathToDirectory);	
    	}
    	
    	if(resource!=null){
			path = toFile(resource).getPath();
		}else{
			path = StringUtil.normalizePath(fullPathToDirectory);
		}
    	
    	ArrayList<String> listOfFiles = new ArrayList<String>();
    	File file = new File(path);
    	if(file.isDirectory()){
    		
    		// Lists subdirectories as well as files, as full paths, in no guaranteed order.
    		for(File name : file.listFiles())
    		    listOfFiles.add(name.toString());
    		
    	}else{
    		// Anything that is not a directory, including a missing path, throws
    		// NullPointerException with the given name.
    		throw new NullPointerException("Not a Valid Directory:"+fullPathToDirectory);
    	}
    	
    	return listOfFiles;
    }
}
