/*
 * Opens input streams by path, first from the file system and then from the classpath, retrying
 * each source under a set of registered directory prefixes. The prefix set is static and every
 * access to it holds its lock, so registration and lookups can run from several threads.
 */
package com.av.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;

public class Resource {

	private static final HashSet<String> registeredPaths = new HashSet<String>();
	
	public static boolean registerResource(String path){
		if(path == null)
			return false;
		
		// Appending the separator makes "dir" and "dir/" one entry and lets lookups join prefix
		// and path directly; the result is false for null or for a prefix already registered.
		if(!path.endsWith(File.separator))
			path += File.separator;
		
		synchronized(registeredPaths){
			return registeredPaths.add(path);
		}//synch
	}//registerResource
	
	public static boolean unregisterResource(String path){
		if(path == null)
			return false;
		
		if(!path.endsWith(File.separator))
			path += File.separator;
		
		synchronized(registeredPaths){
			return registeredPaths.remove(path);
		}//synch
	}//unregisterResource
	
	private static InputStream openFileStream(String path) throws FileNotFoundException{
		InputStream finalStream = null;
		
		if(path != null){
			File file = new File(path);
			if(file.exists()){
				finalStream = new FileInputStream(file);
			}else{
				synchronized(registeredPaths){
					// HashSet order is unspecified, so when several registered directories hold
					// the file, it is not fixed which one is opened.
					for(String registeredPath : registeredPaths){
						// try the path below each registered directory
						File absFile = new File(registeredPath + path);
						if(absFile.exists()){
							finalStream = new FileInputStream(absFile);
							break;
						}
					}//for registeredpath
				}//synch
			}
		}//if path !null
		
		return finalStream;
	}//openFileStream
	
	private static InputStream openResourceStream(String path) throws FileNotFoundException{
		InputStream finalStream = null;
		
		if(path == null || path.isEmpty()){
			throw new FileNotFoundException("empty file name");
		}
		
		// A name without a leading slash resolves relative to this class's package, and registered
		// prefixes are retried as resource names too.
		finalStream = Resource.class.getResourceAsStream(path);
		if(finalStream == null){
			synchronized (registeredPaths) {
				for(String registeredPath : registeredPaths){
					finalStream = Resource.class.getResourceAsStream(registeredPath + path);
					if(finalStream != null){
						break;
					}
				}//for registeredpath
			}//synch
		}//if stream==null
		
		if(finalStream == null){
			throw new FileNotFoundException("no resource file named " + path + " found");
		}
		
		return finalStream;
	}//openResourceStream
	
	public static InputStream getInputStream(String path) throws FileNotFoundException{
		InputStream finalStream = null;
		
		// For example, after registerResource("/data"), getInputStream("a.txt") tries a.txt
		// relative to the working directory, then /data/a.txt, then the classpath. A null path
		// finds no file and ends in the "empty file name" exception.
		finalStream = openFileStream(path);
		
		if(finalStream == null){
			finalStream = openResourceStream(path);
		}//if stream==null
		
		return finalStream;
	}//getInputStream
	
}//class Resource
