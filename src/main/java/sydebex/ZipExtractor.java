/*
 * Extracts each entry of one zip file under a target directory and checks each file's CRC-32. It
 * exposes progress as a fraction that another thread can poll. extractAll is synchronized, so one
 * extraction runs per instance at a time. It returns false at the first path escape, checksum
 * mismatch or I/O error and leaves files already written in place. It returns true once every
 * entry is processed.
 */
package sydebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipExtractor {

	private File zipfile;
	public ZipExtractor(File file) {
		zipfile = file;
	}
	
	/**
	 * Holds the finished files plus the current file's share, divided by the zip's entry count.
	 */
	private double extractedState =0;
	
	public double getExtractedState(){
		return extractedState;
	}
	
	public synchronized boolean extractAll(File path, ArrayList<String> filelist) {
		try {
			extractedState =0 ;
			ZipFile zip = new ZipFile(zipfile.getAbsolutePath());
			try {
				int total = zip.size();
				int count = 0;
				for (Enumeration<? extends ZipEntry> enu = zip.entries(); enu.hasMoreElements();) {
					ZipEntry entry = enu.nextElement();
					// Backslash separators become '/', so such names form nested paths.
					String name = entry.getName().replaceAll("\\\\", "/");
					File file = new File(path, name);
					// refuse entries that would land outside the target directory
					if (path != null && !(file.getCanonicalPath() + File.separator).startsWith(path.getCanonicalPath() + File.separator)) {
						// Adding File.separator to both sides means target /out rejects /out2/x,
						// which a bare prefix test would accept. Returning false ends the whole
						// extraction, and the check is skipped when path is null.
						return false;
					}
					// The name is recorded before writing, so after a failure the list can hold
					// the failing entry.
					if (filelist != null) filelist.add(name);
					if (entry.isDirectory()) {
						if (!file.exists()) {
							file.mkdirs();
						}
					}
					else {
						File dir = file.getParentFile();
						if (dir != null && !dir.exists()) {
							dir.mkdirs();
						}
						FileOutputStream fostream = new FileOutputStream(file);
						BufferedOutputStream bostream = new BufferedOutputStream(fostream);
						InputStream istream = zip.getInputStream(entry);
						CheckedInputStream cistream = new CheckedInputStream(istream, new CRC32());
						try {
							long totalSize=entry.getSize();
							long currentSize=0;
							byte[] buff = new byte[4096];
							int len;
							while ((len = cistream.read(buff)) > 0) {
								bostream.write(buff, 0, len);
								currentSize+=len;
								// For example, with 4 entries, 2 done and 1000 of 4000 bytes of
								// the third read, this gives (0.25 + 2) / 4 = 0.5625.
								extractedState=((double)currentSize/(double)totalSize+count)/total;
							}
							long crc = entry.getCrc();
							// getCrc returns -1 when the CRC is unknown, so the comparison runs
							// only for known values.
							if (0 <= crc && cistream.getChecksum().getValue() != crc) {
								return false;
							}
							count++;
							extractedState=(double)count/total;
						}
						finally {
							// These run even when the checksum test returns false or a read
							// throws.
							cistream.close();
							istream.close();
							bostream.close();
						}
					}
				}
				return true;
			}
			finally {
				zip.close();
			}
		}	catch (IOException e) {
		}
		// Reached after a swallowed IOException, so callers see it only as false.
		return false;
	}
}
