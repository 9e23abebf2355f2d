package it.torrovia.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {
	
	

	/**
	   * Size of the buffer to read/write data
	   */
	  private static final int BUFFER = 2048;

	  private static  String[] _files;
	  private static  String _zipFile;
	
	  /**
	   * Wraps a single path in an array.
	   */
	  public static void compress(String file, String zipFile) throws IOException {
		    compress(new String[] { file }, zipFile);
		  }	  
	  
	  /**
	   * An empty array still writes a valid archive with no entries. Errors are thrown to the
	   * caller, once the files are closed.
	   */
	  public static void compress(String[] files, String zipFile) throws IOException {
		    BufferedInputStream origin = null;
		    ZipOutputStream out = null;
		    try {
			      _files = files;
			      _zipFile = zipFile;
		      FileOutputStream dest = new FileOutputStream(_zipFile);
		      out = new ZipOutputStream(new BufferedOutputStream(
		          dest));
		      byte data[] = new byte[BUFFER];

		      for (int i = 0; i < _files.length; i++) {
		        Log.i("ZipCompress", "Adding: " + _files[i]);
		        FileInputStream fi = new FileInputStream(_files[i]);
		        origin = new BufferedInputStream(fi, BUFFER);

		        // nell'archivio si usa solo il nome del file, senza percorso
		        ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
		        // Entries keep only the text after the last "/", so two inputs with the same file
		        // name clash and putNextEntry throws; the exception reaches the caller.
		        out.putNextEntry(entry);
		        int count;

		        while ((count = origin.read(data, 0, BUFFER)) != -1) {
		          out.write(data, 0, count);
		        }
		        origin.close();
		      }

		      out.close();
		    } catch (Exception e) {
		      e.printStackTrace();
		      if (origin != null) origin.close();
		      if (out != null) out.close();
		      throw e;
		    }

		  }

}
