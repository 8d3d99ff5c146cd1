/*
 * Static file-system helpers for book storage: building the root and per-book folder trees under
 * paths from SystemConfig, recursive deletion, copying a stream to a file, loading a bitmap,
 * listing files by name and writing a placeholder readme. Both tree builders create the same
 * layout of content, data, history and WebSearch subfolders. Deletion is layered: DeleteFolder
 * dispatches to deleteFile or the recursive deleteDirectory. Most errors are caught and reported
 * through boolean or int results rather than thrown.
 */
package com.dorvevo.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dorvevo.IConstDefine;
import com.dorvevo.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class filehelper {

	/**
	 * True only when the external storage state is mounted, meaning it can be read and written.
	 */
	public static boolean isSDCardAvalible()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}
	
	/**
	 * Ensures the media path and zip root exist, then rebuilds the temp tree. Returns true only
	 * when the zip root had to be created in this call, so a second call returns false; it also
	 * returns false if any step throws.
	 */
	public static boolean make_book_rootdir()
	{
		boolean bNewCreate = false;
		try
		{
			// media path.
			File tPath = new File( SystemConfig.getInstance().mediaPath() );
			if ( !tPath.isDirectory() )
			{
				tPath.mkdirs();
			}
			
			// book path.
			File tPathSon = new File( SystemConfig.getInstance().zipRoot() );
			if ( !tPathSon.isDirectory() )
			{
				tPathSon.mkdirs();
				bNewCreate= true;
			}
			
			// zipRoot() is joined directly with temp, so any separator between them must come from
			// the value zipRoot() returns.
			make_temp( SystemConfig.getInstance().zipRoot() + "temp" );
			
			
		}catch(Exception e)
		{
			System.out.println("file create error" );
			bNewCreate = false;
		}	
		
		return bNewCreate;
	}
	
	
	

	/**
	 * Wipes strFile and then recreates it with the fixed book layout. mkdir makes only one level,
	 * so each parent is created before its children, and every call starts from an empty tree.
	 */
	public static void make_temp( String strFile )
	{	
		filehelper.DeleteFolder(strFile);
		File tmpDoc = new File(strFile);
		tmpDoc.mkdir();
		
		File tPath = new File(strFile);
		tPath.mkdir();
		
		File tPath1 = new File(strFile + "/content" );
		tPath1.mkdir();
		
		File tPath2 = new File( strFile + "/content/audios" );
		tPath2.mkdir();
		
		File tPath3 = new File(strFile + "/content/images" );
		tPath3.mkdir();
		
		File tPath4 = new File(strFile + "/content/medium" );
		tPath4.mkdir();
		
		File tPath5 = new File(strFile + "/content/pages" );
		tPath5.mkdir();
		
		File tPath6 = new File(strFile + "/content/thumbs" );
		tPath6.mkdir();
		
		File tPath7 = new File(strFile + "/content/videos" );
		tPath7.mkdir();
		
		File tPath8 = new File(strFile + "/data" );
		tPath8.mkdir();
		
		File tPath9 = new File( strFile + "/data/languages" );
		tPath9.mkdir();	
		
		File tPath10 = new File(strFile + "/history" );
		tPath10.mkdir();
		
		File tPath11 = new File(strFile + "/WebSearch" );
		tPath11.mkdir();
	}
	
	/**
	 * Builds the same layout as make_temp under mediaPath() + name, but only when that folder is
	 * not yet a directory, so an existing book is left untouched. Returns false only when an
	 * exception is thrown.
	 */
	public static boolean make_book_dir(String name)
	{
		boolean bSuccess = true;
		try
		{
			// media path.
			File tPath = new File( SystemConfig.getInstance().mediaPath() + name );
			if ( !tPath.isDirectory() )
			{
				tPath.mkdir();
				File tPath1 = new File( SystemConfig.getInstance().mediaPath() + name + "/content" );
				tPath1.mkdir();
				
				File tPath2 = new File( SystemConfig.getInstance().mediaPath() + name + "/content/audios" );
				tPath2.mkdir();
				
				File tPath3 = new File( SystemConfig.getInstance().mediaPath() + name + "/content/images" );
				tPath3.mkdir();
				
				File tPath4 = new File( SystemConfig.getInstance().mediaPath() + name + "/content/medium" );
				tPath4.mkdir();
				
				File tPath5 = new File( SystemConfig.getInstance().mediaPath() + name + "/content/pages" );
				tPath5.mkdir();
				
				File tPath6 = new File( SystemConfig.getInstance().mediaPath() + name + "/content/thumbs" );
				tPath6.mkdir();
				
				File tPath7 = new File( SystemConfig.getInstance().mediaPath() + name + "/content/videos" );
				tPath7.mkdir();
				
				File tPath8 = new File( SystemConfig.getInstance().mediaPath() + name + "/data" );
				tPath8.mkdir();
				
				File tPath9 = new File ( SystemConfig.getInstance().mediaPath() + name + "/data/languages" );
				tPath9.mkdir();
				
				File tPath10 = new File( SystemConfig.getInstance().mediaPath() + name + "/history" );
				tPath10.mkdir();
				
				File tPath11 = new File( SystemConfig.getInstance().mediaPath() + name + "/WebSearch" );
				tPath11.mkdir();
			}
		}catch(Exception e)
		{
			System.out.println("file create error" );
			bSuccess = false;
		}			
		return bSuccess;
	}
	
	/**
	 * Recursively removes the directory returned by mediaRoot(), with everything inside it.
	 */
	public static void delete_root( )
	{
		filehelper.DeleteFolder( SystemConfig.getInstance().mediaRoot() );
	}
	
	/**
	 * Returns the result of DeleteFolder, which is false when the book folder does not exist or a
	 * deletion fails.
	 */
	public static boolean delete_book_dir(String name)
	{
		boolean bDelete = false;
		try
		{
			// media path.
			bDelete = filehelper.DeleteFolder( SystemConfig.getInstance().mediaPath() + name );
		}catch(Exception e)
		{
			System.out.println("file create error" );
		}			
		return bDelete;
	}
	
	/**
	 * Returns true only when sPath is an existing regular file; true means delete() was called on
	 * it, since its own result is not checked.
	 */
	public static boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}
	
	public static boolean isFileExist( String sPath)
	{
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且存在则返回 true
		if (file.isFile() && file.exists()) {
			flag = true;
		}
		return flag;
		
	}

	/**
	 * Returns false for a missing path; otherwise returns the result of deleting the file or the
	 * whole directory tree.
	 */
	public static boolean DeleteFolder(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) { // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) { // 为文件时调用删除文件方法
				return deleteFile(sPath);
			} else { // 为目录时调用删除目录方法
				return deleteDirectory(sPath);
			}
		}
	}

	/**
	 * Deletes depth-first: every child is removed before the directory itself, because File.delete
	 * only removes empty directories. It stops at the first child that fails and returns false,
	 * leaving the remaining entries in place. For a/b/c.txt the order is c.txt, then b, then a.
	 */
	public static boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Copies the stream to sPath, creating parent folders and overwriting any existing file.
	 * Returns FILE_ERROR_NONE on success, FILE_ERROR_NOSPACE if the file cannot be created, and
	 * FILE_ERROR_NODATA on a write or close error.
	 * inputStream is not closed here.
	 */
	public static int writeToSDfromInput( String sPath,   InputStream inputStream) {  
		int nRet = IConstDefine.FILE_ERROR_NONE;
		File file = new File( sPath);  
		// getParentFile() is null for a bare file name, so sPath needs a directory part.
		file.getParentFile().mkdirs();
		
        try {
            // For an existing file, createNewFile returns false without throwing; the
            // FileOutputStream below then truncates that file, which is how an existing file gets
            // overwritten.
            file.createNewFile();  
        } catch (IOException e) {  
            e.printStackTrace();  
            nRet = IConstDefine.FILE_ERROR_NOSPACE;
            return nRet;
        }  
        OutputStream output = null;  
        try {  
        	output = new FileOutputStream(file);  
            // Copies in 4 KB chunks until read returns -1; only the bytes actually read are
            // written, so a short final read of 1000 of 4096 bytes writes 1000 bytes.
            byte[] buffer = new byte[4 * 1024];
            int resultLen =0;
                
            resultLen = inputStream.read(buffer);
            while (  resultLen != -1 ){  
            // 将输入流的数据写入到输出流  
            	output.write(buffer, 0, resultLen);  
            	resultLen = inputStream.read(buffer);
            }  
            output.flush(); 
        }  
        catch (FileNotFoundException e) {  
            e.printStackTrace();  
            nRet = IConstDefine.FILE_ERROR_NODATA;
        }
        catch (IOException e) {  
            e.printStackTrace();  
            nRet = IConstDefine.FILE_ERROR_NODATA;
        }
        finally {  
            if (output != null) {  
                try {  
                	// A close failure also reports FILE_ERROR_NODATA, even after the whole stream
                	// was copied.
                	output.close();  
                } catch (IOException e) {  
                    System.out.println("Error file: " +sPath);  
                    e.printStackTrace();  
                    nRet = IConstDefine.FILE_ERROR_NODATA;
                }  
            }  
        } 

        return nRet;
    } 
	

    /**
     * Decodes the file at the local path url into a Bitmap. Returns null when the file cannot be
     * opened or closed; otherwise returns what BitmapFactory.decodeStream gives, which is null for
     * data it cannot decode.
     */
    public static Bitmap getLoacalBitmap(String url) {  
    	  Bitmap bitmap = null;  
    	  try {  
    		  
    	   FileInputStream fis = new FileInputStream(url);  
    	   bitmap = BitmapFactory.decodeStream(fis);  
    	   fis.close();
    	   // /把流转化为Bitmap图片  
    	  
    	  } catch (IOException e) {  
    	   e.printStackTrace();  
    	   return null;  
    	  }  
    	  return bitmap;  
    }  
    
	/**
	 * Lists the names, not the paths, of regular files directly inside path whose names contain
	 * type anywhere, so .zip matches both a.zip and a.zip.bak. Subfolders are not searched, and a
	 * path that is not a directory yields an empty list.
	 */
	public static List<String> folderScan(String path, String type) {
		File file = new File(path);
		List<String> records = new ArrayList<String>();
		if (file.isDirectory()) {
			File[] array = file.listFiles();
			for (int i = 0; i < array.length; i++) {
				File f = array[i];
				if (f.isFile()) {

					String name = f.getName();
					if (name.contains(type)) {
						records.add(name);
					}
				}
			}
		}
		return records;
	}

	/**
	 * Places a readme in the zip root, creating the folder first. createNewFile returns false when
	 * the file already exists, so an existing readme is kept unchanged; all errors are swallowed.
	 */
	public static void writeFile() {
		String fileName = "readme.txt";
		String path = SystemConfig.getInstance().zipRoot();
		File appDirectory = new File(path);
		if (!appDirectory.isDirectory()) {
			appDirectory.mkdirs();
		}
		File file = new File(path, fileName);
		try {
			if (file.createNewFile()) {
				try {	
					FileOutputStream fos = new FileOutputStream(file);
					String readString = "Please copy zip files into this folder";
					fos.write(readString.getBytes());
					fos.flush();
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e1) {

		}
	}
	
	
	
}
