/*
 * Packs a file or directory tree into a sibling .zip archive and unpacks such an archive into its
 * own folder. zip opens the output stream and hands it to addEntry, which walks directories
 * recursively and writes one entry per regular file. unzip reads entries in order, stops at any
 * entry whose resolved path falls outside the archive's folder, and writes each file out. Both
 * paths release streams through closeQuietly. copyBigDataToSD copies a bundled asset to a given
 * path.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {


	private ZipUtil() {}

	public static File zip(String source) {
		File file = new File(source);
		File zip = null;
		if (file.exists()) {
			String zipFileName = file.getName() + ".zip";
			// The archive sits next to the source: /a/b/docs gives /a/b/docs.zip; a trailing slash
			// such as /x/hello/ still yields hello.zip.
			zip = new File(file.getParent(), zipFileName);
			
			if (zip.exists()) {
				zip.delete(); 
			}

			FileOutputStream fos = null;
			ZipOutputStream zos = null;

			try {
				fos = new FileOutputStream(zip);
				zos = new ZipOutputStream(new BufferedOutputStream(fos));

				// Base "/" makes every entry name start with a slash, so file a.txt inside docs is
				// stored as /docs/a.txt.
				addEntry("/", file, zos);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				// zos is closed before fos because closing the zip stream writes its trailing
				// directory into the underlying file.
				closeQuietly(zos, fos);
			}
		}
		return zip;
	}


	/**
	 * Directories add no entry of their own, only their files, so an empty directory leaves
	 * nothing in the archive.
	 */
	private static void addEntry(String base, File source, ZipOutputStream zos) throws IOException {
		String entry = base + source.getName();
		if (source.isDirectory()) {
			for (File file : source.listFiles()) {
				addEntry(entry + "/", file, zos);
			}
		} else {
			BufferedInputStream bis = null;
			FileInputStream fis = null;

			try {
				int count;	
				// One 10 KiB size serves both the BufferedInputStream and each read chunk.
				final int DEFAULT_BUFFER = 10 * 1024;  
				byte data[] = new byte[DEFAULT_BUFFER];
				fis = new FileInputStream(source);
				bis = new BufferedInputStream(fis, DEFAULT_BUFFER);

				zos.putNextEntry(new ZipEntry(entry));
				while ((count = bis.read(data, 0, DEFAULT_BUFFER)) != -1) {
					zos.write(data, 0, count);
				}
				// Each file's entry must be closed before the next putNextEntry; zos itself stays
				// open for the caller.
				zos.closeEntry();
			} finally {
				closeQuietly(bis, fis);
			}
		}
	}

	// Errors while extracting are swallowed; returns true whenever the archive exists
	public static Boolean unzip(String zipFile){
		File source = new File(zipFile);
		if (source.exists()) {
			ZipInputStream zis = null;
			BufferedOutputStream bos = null;
			try {
				zis = new ZipInputStream(new FileInputStream(source));
				// The trailing separator makes the prefix check exact: with base /data/out/, a
				// target /data/out2/x does not pass.
				String basePath = source.getAbsoluteFile().getParentFile().getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				ZipEntry entry = null;
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()) continue;//目录项跳过，文件的上级目录下面会建
					File target = new File(source.getParent(), entry.getName());
					if (!target.getCanonicalPath().startsWith(basePath)) {
						throw new IOException("Entry is outside of the target directory: " + entry.getName());
					}
					// Directory entries are skipped, so missing parent folders are created here
					// from each file's path.
					if (!target.getParentFile().exists()) {
						target.getParentFile().mkdirs();
					}
					// A fresh stream is opened per entry and closed below; the finally closes the
					// last one again.
					bos = new BufferedOutputStream(new FileOutputStream(target));
					byte[] buffer = new byte[10 * 1024];//写出缓存
					int count = 0;
					while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
						bos.write(buffer, 0, count);
					}
					bos.flush();
					bos.close();
				}
				zis.closeEntry();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				closeQuietly(zis, bos);
				return true;
			}
		}
		else {
			return false;
		}

	}

	public static void main(String[] args) {

		ZipUtil.zip(Environment.getExternalStorageDirectory().getAbsolutePath()+"/hello/");//要压缩的文件路径
      String zippath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/";

		ZipUtil.unzip(zippath+".zip");

	}


	/**
	 * Closes in argument order, skipping nulls; the first IOException stops the loop and leaves
	 * later ones unclosed.
	 */
	public static void close(Closeable... closeables) throws IOException {
		if (null != closeables) {
			for(Closeable closeable : closeables) {
				if(closeable != null){
					closeable.close();
				}
			}
		}
	}

	/**
	 * Any IOException is discarded, so a failing close also skips the remaining closeables.
	 */
	public static void closeQuietly(Closeable... closeables){
		try {
			close(closeables);
		}catch (IOException e){

		}
	}
	/**
	 * Copies the asset ocr.zip to strOutFileName in 1 KiB chunks; the loop ends when read returns
	 * 0 or -1.
	 */
	public static void copyBigDataToSD(Context context, String strOutFileName) throws IOException  
	{  
		InputStream myInput;
		OutputStream myOutput = new FileOutputStream(strOutFileName);
		myInput = context.getAssets().open("ocr.zip");
		byte[] buffer = new byte[1024];  
		int length = myInput.read(buffer);
		while(length > 0)
		{
			myOutput.write(buffer, 0, length); 
			length = myInput.read(buffer);
		}

		myOutput.flush();  
		myInput.close();
		myOutput.close();
	}  
}
