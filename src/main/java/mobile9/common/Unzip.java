/*
 * Extracts a downloaded zip archive into the folder that holds it, then deletes the archive. unzip
 * streams each entry, creates directories, and writes files through writeEntry. It skips entries
 * whose canonical path leaves that folder. Failures to open, read or write are swallowed. The
 * returned Result wraps an UnzipResult with the written file paths and directory paths, and
 * carries the CUSTOM error only when no file was written.
 */
package mobile9.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobile9.core.Result;

public class Unzip {
	private static final String separator = File.separator;

	public static Result unzip(mobile9.backend.model.File file) {
		java.io.File zipFile = FileManager.getDownloadFile(file);
		String parent = zipFile.getParent();
		
		List<String> files = new ArrayList<>();
	    List<String> directories = new ArrayList<>();
	    
	    mobile9.core.Error error = null;
	    
		// A missing archive leaves in null, so no entries are read and the file list stays empty.
		FileInputStream in = null;
		try {
			in = new FileInputStream(zipFile);
		} catch (FileNotFoundException e) {
		}
		
		ZipInputStream zin = null;
		if (in != null) {
			zin = new ZipInputStream(new BufferedInputStream(in));
			try {
				ZipEntry entry;
				while ( (entry = zin.getNextEntry()) != null) {
					String path = parent + separator + entry.getName();
					// Skip entries that would resolve outside the target directory
					if (!new File(path).getCanonicalPath().startsWith(new File(parent).getCanonicalPath() + separator)) {
						continue;
					}
			        if (entry.isDirectory()) {
			        	File dir = new File(path);
			            if (!dir.isDirectory()) {
			            	dir.mkdirs();
			            }
			            // Inserting at index 0 keeps the directory list in reverse of archive
			            // order.
			            directories.add(0, path);
			        } else {
			        	// A failed write drops only that entry from files; the loop goes on to the
			        	// next entry.
			        	try {
					        writeEntry(path, zin);
							files.add(path);
			        	} catch (IOException e) {
			        	}
			        }
				}
			} catch (IOException e) {
			}
		}
		if (zin != null) {
			try {
				zin.close();
			} catch (IOException e) {
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		// The archive is deleted whether or not extraction succeeded.
		zipFile.delete();
		
		UnzipResult result = new UnzipResult();
		result.files = files;
		result.directories = directories;
		// error is never reassigned, so a non-empty file list always yields a null error.
		return new Result(files.isEmpty() ? mobile9.core.Error.CUSTOM : error, result);
	}
	/**
	 * Creates missing parent directories, then copies the current entry from zin in 2048-byte
	 * chunks until read returns -1 at the entry's end. Closing dest closes only the output file,
	 * so zin stays open for the next entry.
	 */
	private static void writeEntry(String path, ZipInputStream zin) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		byte[] buffer = new byte[2048];
		int count;
		FileOutputStream fos = new FileOutputStream(path);
		BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
		try {
			while ( (count = zin.read(buffer, 0, 2048)) != -1) {
				dest.write(buffer, 0, count);
			}
			dest.flush();
		} finally {
			dest.close();
		}
	}
	
	/**
	 * Holder for the path lists that unzip returns inside its Result.
	 */
	public static class UnzipResult {
		public List<String> files;
		public List<String> directories;
	}
}
