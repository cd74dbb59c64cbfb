/*
 * Formats byte counts as short unit strings built from string resources. Also offers file helpers:
 * summing or emptying a directory tree, copying files through FileChannel.transferTo, replacing
 * extensions, and reading filesystem capacity through StatFs. SizeDescription picks a unit once,
 * at construction, and formats its stored value on demand. formatFileSize and formatFileSize2 do
 * the same job without state, using a float threshold chain. Most helpers catch exceptions, print
 * the stack trace and return a default such as 0, false or an empty string, while the two copy
 * methods rethrow IOException to the caller.
 */
package com.lanlenex.enterprise;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Stack;

public class FileUtilities {

	// doth symbol
	private static final String dotMark = ".";
	/**
	 * Holds one size with its chosen unit and scaled value. compute() fixes the unit in the
	 * constructor, and toString only formats the stored result.
	 */
	public static class SizeDescription{
		
		/**
		 * compute() searches values() in declaration order, so entries must stay in ascending
		 * divider order. None has Byte's suffix and divider and also means pick a unit
		 * automatically.
		 */
		public enum SizeValue{
			None(R.string.byteShort, 1),
			Byte(R.string.byteShort, 1),
			KiloByte(R.string.kilobyteShort, 1024),
			MegaByte(R.string.megabyteShort, 1024*1024),
			/**
			 * 1024*1024*1024 = 1,073,741,824 still fits in an int, so GigaByte needs no cast.
			 */
			GigaByte(R.string.gigabyteShort, 1024*1024*1024),
			/**
			 * 1024^4 = 1,099,511,627,776 exceeds Integer.MAX_VALUE (2,147,483,647), so each factor
			 * is cast to long first. In int arithmetic the product would wrap to 0.
			 */
			TeraByte(R.string.terabyteShort, ((long)1024*(long)1024*(long)1024*(long)1024)),
			PetaByte(R.string.petabyteShort, ((long)1024*(long)1024*(long)1024*(long)1024*(long)1024));

			public int getSuffix() {
				return suffix;
			}

			private void setSuffix(int suffix) {
				this.suffix = suffix;
			}

			public long getDivider() {
				return divider;
			}

			private void setDivider(long divider) {
				this.divider = divider;
			}
			
			SizeValue(int _suffix, long _divider){
				setSuffix(_suffix);
				setDivider(_divider);
			}
			private int suffix;
			private long divider;
		}
		
		private float result;
		public long size;
		/**
		 * Overwritten by compute() with the unit actually chosen when None was given.
		 */
		public SizeValue sizeValue = SizeValue.None;
		public int suffix = -1;
		private Context context = null;
		private boolean computed = false;
		
		
		/**
		 * A concrete SizeValue forces that unit, and None lets compute() choose. The context is
		 * used only when toString appends the unit text. A null unit makes compute() fail inside
		 * its try, leaving result 0 and suffix -1.
		 */
		public SizeDescription(Context _context, long _size, SizeValue _sizeValue){
			context = _context;
			size = _size;
			sizeValue = _sizeValue;
			compute();
		}
		
		public SizeDescription(Context _context, long _size){
			this(_context, _size, SizeValue.None);
		}
		
		private void compute(){
			computed = true;
			try {
				// Works on the magnitude; toString puts the minus sign back by checking size.
				long number = Math.abs(size);
				
				float res;
				if(sizeValue == SizeValue.None){
					// pick the first unit that brings the value down to 900 or less
					for(SizeValue sizeValueElement: SizeValue.values()){
						// The test uses integer division, so fractions are dropped. 950 bytes
						// stays 950 for None and Byte, then 950/1024 = 0 for KiloByte, which is
						// chosen. If no unit reaches 900, the loop ends on PetaByte.
						res = (number/sizeValueElement.divider);
						sizeValue = sizeValueElement;
						if(res<=900)
							break;
					}
				}
				suffix = sizeValue.suffix;
				// Float division keeps the fraction. 1,536,000 bytes stops at MegaByte (integer
				// test 1,536,000/1,048,576 = 1) and stores 1.4648 here.
				res = ((float)number/(float)sizeValue.divider);
				setResult(res);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		@Override
		public String toString() {
			return toString(true, true);
		}
		
		/**
		 * Integer format is used for byte units, rounded values above 99, or on request. Otherwise
		 * a rounded value up to 9 gets two decimals and up to 99 gets one. So 1.4648 gives '1 ' or
		 * '1.46 ', and 9.96 rounds to 10, giving '10.0 '. String.format uses the default locale's
		 * decimal separator, and the unit text needs a non-null context.
		 */
		public String toString(boolean useValueDescription, boolean useOnlyIntegerFormat) {
			String result = "";

				
			String resultStr = null;
			int intResult = Math.round(getResult());
			if((suffix == R.string.byteShort || intResult > 99) || useOnlyIntegerFormat)
				resultStr = String.format("%d ", intResult);
			else if(intResult <= 9)
				resultStr = String.format("%.2f ", getResult());
			else if(intResult <= 99)
				resultStr = String.format("%.1f ", getResult());
			result = resultStr;
			if(useValueDescription)
				result +=context.getString(suffix);
			if(size < 0)
				result = "-"+result;
			return result;
		}

		public float getResult() {
			return result;
		}

		public void setResult(float result) {
			this.result = result;
		}
	}
	
	/**
	 * Private, so the class is used only through its static members.
	 */
	private FileUtilities(){}
	// get size of folder
		// _path — folder way
		// return size in bytes (long)
		public static long getDirSize(String _path){
			// Walks the tree with an explicit stack instead of recursion, adding file lengths and
			// pushing subfolders. A path that is a plain file, missing or unreadable gives a null
			// listing and a result of 0. An exception stops the walk and returns what was summed
			// so far.
			long result = 0;
			try{
				// buffer folder
				Stack<File> dirlist= new Stack<File>();
				dirlist.clear();
				// add folder
				dirlist.push(new File(_path));
				// run until all folders are walked
				while(!dirlist.isEmpty())
				{
					// get root folder
					File dirCurrent = dirlist.pop();
					// list of files and folderes
					File[] fileList = dirCurrent.listFiles();
					// listFiles() returns null for unreadable folders; those are skipped without
					// ending the walk.
					if(fileList != null)
					for(int i = 0; i < fileList.length; i++) {
						// add folder into stack
						if(fileList[i].isDirectory())
							dirlist.push(fileList [i]);
						else
							result+= fileList[i].length();
					}
				}
	
			}catch(Exception e){ e.printStackTrace(); }
			return result;
		}
	// copy file
		// copy file (get absolute path)
		public static void copyFile(File sourceFileName, File destinationFileName) throws IOException {
			Log.i("copyFile", sourceFileName.getAbsolutePath()+" to "+destinationFileName.getAbsolutePath());
			// Paths are compared before anything is opened, because opening a FileOutputStream on
			// the source would truncate it before it is read.
			if(sourceFileName.getAbsolutePath().equals(destinationFileName.getAbsolutePath()))
				Log.w("copyFile", "source equas to destination");
			else{
				FileInputStream sourceStream = null;
				FileOutputStream destinationStream = null;
				FileChannel source = null;
				FileChannel destination = null;
				try {
					sourceStream = new FileInputStream(sourceFileName);
					// Creates the destination or truncates an existing one. If the parent folder
					// is missing, FileNotFoundException is thrown, then logged and rethrown below.
					destinationStream = new FileOutputStream(destinationFileName);
					if(destinationStream!= null && sourceStream!= null){
						source = sourceStream.getChannel();
						destination = destinationStream.getChannel();
						if(destination!=null && source!=null){
							Log.i("copyFile", "source size "+source.size());
							// Copies the whole source in one call from position 0; the returned
							// count is only logged.
							long copied=source.transferTo(0, source.size(), destination);
							Log.i("copyFile", "copied "+copied);
						}else{
							Log.w("copyFile", "no chanels");
						}
					}
				}
				catch(IOException e){
					Log.w("copyFile", "copy error");
					e.printStackTrace();
					throw e;
				}
				finally {
					// Every channel and stream is null-checked, because an exception can leave any
					// of them unopened.
					if (destination != null) {
						destination.close();
					}
				        if (source != null) {
				            source.close();
				        }
				        if(destinationStream!= null)
				        	destinationStream.close();
				        if(sourceStream!= null)
				        	sourceStream.close();
				}
			}
		}
		/**
		 * Only destinationFileName.getName() is used. The copy goes into the app's private files
		 * directory through openFileOutput with MODE_PRIVATE, replacing any file of that name,
		 * whatever folder the File points to.
		 */
		public static void copyFileInInternalStorage(Context _context, File sourceFileName, File destinationFileName) throws IOException {
			Log.i("copyFileInInternalStorage", sourceFileName.getAbsolutePath()+" to "+destinationFileName.getAbsolutePath());
			FileInputStream sourceStream = null;
			FileOutputStream destinationStream = null;
			FileChannel source = null;
			FileChannel destination = null;
			try {
				// The source is opened first, so a missing source fails before any destination
				// file is created.
				try {
					sourceStream = new FileInputStream(sourceFileName);
				}
				catch(IOException ex){
					Log.w("copyFileInInternalStorage", "no chanels");
					throw ex;
				}
				try {
					destinationStream = _context.openFileOutput(destinationFileName.getName(), Context.MODE_PRIVATE);
					if(destinationStream!= null && sourceStream!= null){
						source = sourceStream.getChannel();
						destination = destinationStream.getChannel();
						if(destination!=null && source!=null){
							Log.i("copyFileInInternalStorage", "source size "+source.size());
							long copied=source.transferTo(0, source.size(), destination);
							Log.i("copyFileInInternalStorage", "copied "+copied);
						}else{
							Log.w("copyFileInInternalStorage", "no chanels");
						}
					}
				}
				catch(IOException e){
					Log.w("copyFileInInternalStorage", "no chanels");
					throw e;
				}
			}
			finally {
				if (destination != null) {
					destination.close();
				}   
				if (source != null) {
					source.close();
				}				
				if(destinationStream != null)
					destinationStream.close();
			        if(sourceStream!= null)
			        	sourceStream.close();
			}
		}
	// deleting all files in folder
		public static void clearDir(File _dir){
			// Empties _dir recursively but keeps _dir itself. Each subfolder is cleared before its
			// own delete(), since File.delete() fails on a non-empty directory. A failed delete is
			// logged and the loop goes on; a null listing returns at once.
			try{
				File[] fileList = _dir.listFiles();
				if(fileList == null)
					return;
				for(int i = 0; i < fileList.length; i++){
					if(fileList[i].isFile()){
						long size = fileList[i].length();
						if(fileList[i].delete())
							Log.i("file delete", fileList[i].getPath() +" "+size);
						else
							Log.e("cannot delete file", fileList[i].getPath() +" "+size);
					}
					else {
						clearDir(fileList[i]);
						if(fileList[i].delete())
							Log.i("folder delete", fileList[i].getPath());
						else
							Log.e("cannot delete folder", fileList[i].getPath());
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	// set file extension
		public static String setFileExtension(String _fileName, String _extension){
			// reference point
			int mark = -1;
			// substring for return
			String nameWithoutExtension = null;
			try{
				// Only the last dot counts: ('a.tar.gz', 'zip') gives 'a.tar.zip', and
				// ('photo.jpeg', 'png') keeps 'photo.' and yields 'photo.png'.
				mark = _fileName.lastIndexOf(dotMark);
				if(mark !=-1){
					nameWithoutExtension = _fileName.substring(0, mark+1);
				}
				else{
					// With no dot, one is appended: ('README', 'txt') gives 'README.txt'.
					// _extension is joined as given, so it should not start with a dot.
					nameWithoutExtension = _fileName + dotMark;
				}
			}catch(Exception e){
				e.printStackTrace();
			}				
			return nameWithoutExtension+_extension;
		}
	// get max file size of folder
		// in bytes (long)
		
		public static long getMaxDirSize(String _stringPath){
			// Reports the capacity of the whole filesystem holding the path, not the size of the
			// folder's contents. Returns 0 if StatFs throws, for instance on a path that does not
			// exist.
			long result = 0;
			try{
				//get size
			    StatFs stat = new StatFs(_stringPath);
			    long blockSize = stat.getBlockSize();
			    long blockCount = stat.getBlockCount();
			    // Both factors are already long, so the product does not overflow: 4096-byte
			    // blocks x 1,000,000 blocks = 4,096,000,000, above Integer.MAX_VALUE.
			    result = blockSize * blockCount;
			    
			}catch(Exception e){
				// return size and log error
				e.printStackTrace();
			}
			return result;
		}
	// get available file size of folder
		// in bytes (long)
		public static long getAvailableDirSize(String _stringPath){
			long result = 0;
			try{
				StatFs stat = new StatFs(_stringPath);
			    long blockSize = stat.getBlockSize();
			    long availableBlocks = stat.getAvailableBlocks();
			    // Counts only the blocks available to the app, which can be fewer than all free
			    // blocks.
			    result = blockSize *availableBlocks;
			}catch(Exception e){
				// return size and log error
				e.printStackTrace();
			}	
			return result;
		}
	// method for formatting file size
		public static String formatFileSize(Context context, long size) {
			// Defaults to keeping decimals for values under 100 in units above bytes.
			return formatFileSize(context, size, false);
		}

		/**
		 * Divides by 1024 in float while the value exceeds 900, up to petabytes. Unlike
		 * SizeDescription, the test keeps fractions: 921,700 bytes is 900.1 kB here, so it moves
		 * on and prints '0.88 ' with the megabyte suffix. SizeDescription's integer test
		 * (921,700/1024 = 900) stops at kilobytes instead. A null context gives an empty string,
		 * and negative input is formatted from its magnitude with '-' in front.
		 */
		public static String formatFileSize(Context _context, long _bytes, boolean _useOnlyIntegerFormat) {
			if(_context == null)
				return "";
			String result = "";
			try {
				float number = Math.abs(_bytes);
				float res = number;
				int suffix = R.string.byteShort;
				if(number > 900) {
					suffix = R.string.kilobyteShort;
					res = (number/1024);
				}
				if(res > 900) {
					suffix = R.string.megabyteShort;
					res = (res/1024);
				}
				if(res > 900) {
					suffix = R.string.gigabyteShort;
					res = (res/1024);
				}
				if(res > 900) {
					suffix = R.string.terabyteShort;
					res = (res/1024);
				}
				if(res > 900) {
					suffix = R.string.petabyteShort;
					res = (res/1024);
				}
					
				String resultStr = null;
				int intResult = Math.round(res);
				if((suffix == R.string.byteShort || intResult > 99) || _useOnlyIntegerFormat)
					resultStr = String.format("%d ", intResult);
				else if(intResult <= 9)
					resultStr = String.format("%.2f ", res);
				else if(intResult <= 99)
					resultStr = String.format("%.1f ", res);
				result = resultStr+_context.getString(suffix);
				if(_bytes < 0)
					result = "-"+result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Same body as the three-argument formatFileSize, so both return identical strings for the
		 * same input.
		 */
		public static String formatFileSize2(Context _context, long _bytes, boolean _useOnlyIntegerFormat) {
			if(_context == null)
				return "";
			String result = "";
			try {
				float number = Math.abs(_bytes);
				float res = number;
				int suffix = R.string.byteShort;
				if(number > 900) {
					suffix = R.string.kilobyteShort;
					res = (number/1024);
				}
				if(res > 900) {
					suffix = R.string.megabyteShort;
					res = (res/1024);
				}
				if(res > 900) {
					suffix = R.string.gigabyteShort;
					res = (res/1024);
				}
				if(res > 900) {
					suffix = R.string.terabyteShort;
					res = (res/1024);
				}
				if(res > 900) {
					suffix = R.string.petabyteShort;
					res = (res/1024);
				}
					
				String resultStr = null;
				int intResult = Math.round(res);
				if((suffix == R.string.byteShort || intResult > 99) || _useOnlyIntegerFormat)
					resultStr = String.format("%d ", intResult);
				else if(intResult <= 9)
					resultStr = String.format("%.2f ", res);
				else if(intResult <= 99)
					resultStr = String.format("%.1f ", res);
				result = resultStr+_context.getString(suffix);
				if(_bytes < 0)
					result = "-"+result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Matches case-insensitively on the ending alone, with no dot required, so 'photo.JPG' and
		 * 'xgif' both return true; null returns false.
		 */
		public static boolean isFilePicture(String fileName){
			boolean result = false;
			try {
				if(fileName!=null){
					if(fileName.toLowerCase().endsWith("png") || 
					    fileName.toLowerCase().endsWith("jpg")|| 
					    fileName.toLowerCase().endsWith("jpeg")|| 
						fileName.toLowerCase().endsWith("bmp")|| 
						fileName.toLowerCase().endsWith("gif"))
						result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Free bytes available to the app on the primary external storage root; 0 when StatFs
		 * fails.
		 */
		public static long getSDCardFreeSpace(){
			return FileUtilities.getAvailableDirSize(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		
		/**
		 * True only when free space is strictly greater than f.length(). A missing file has length
		 * 0, so it passes whenever any space is free.
		 */
		public static boolean isEnoughFreeSpaceInExternalStorage(File f){
			boolean result = false;
			
				if(FileUtilities.getSDCardFreeSpace()> f.length()){
					Log.i("copyFile", FileUtilities.getSDCardFreeSpace()+" > "+f.length());
					result = true;
				}
				else					
					Log.i("copyFile", FileUtilities.getSDCardFreeSpace()+" <= "+f.length());
			return result;
		}
}
