/*
 * Unpacks a downloaded app-content archive from the cache folder into the file folder and reports
 * the outcome through a Handler message whose what field is one of the UNZIP_ constants. Call init
 * before posting the task, because run, doUnzip and inEntries all use the Handler, the application
 * and the entry list it sets up. run picks full.zip over incremental.zip, checks free space,
 * optionally decrypts the archive in place with AES and then calls doUnzip. doUnzip records each
 * written file name, and inEntries lets callers ask afterwards whether a name came from the last
 * archive.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

public class UnZipTask implements Runnable {
	private static final String LOG_TAG = "UnZipTask";
	private AppdialogApplication appdialogApplication;
	private Handler mHandler;
	/**
	 * Expected unpacked size in bytes; null skips the free-space check in run.
	 */
	private Long zipExpandSize;
    /**
     * Names of the files written by doUnzip, exactly as they appear in the archive; created empty
     * by init and only ever added to.
     */
    private ArrayList<String> zipEntries;
	
	public static final int UNZIP_ERROR_DECODEZIP = 4;
	public static final int UNZIP_ERROR_NOZIP = 3;
	public static final int UNZIP_ERROR_UNZIP = 2;
	public static final int UNZIP_NO_SPACE = 1;
	public static final int UNZIP_OK = 0;
	
	public UnZipTask() {
		// nothing to do
	}

	public void init(AppdialogApplication appdialogApplication, Handler handler, Long zipExpandSize) {
		this.appdialogApplication = appdialogApplication;
		mHandler = handler;
		this.zipExpandSize = zipExpandSize;
        this.zipEntries = new ArrayList<String>();
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		
		// A full archive replaces everything, so the file folder is cleared first; an incremental
		// archive is unpacked over the existing files.
		File saveZipFile = new File( appdialogApplication.getOperationFileHelper().getCacheFolder(), "full.zip" );
		if ( saveZipFile.exists() ) {
			appdialogApplication.getOperationFileHelper().clearFileFolder();
			
		} else {
			saveZipFile = new File( appdialogApplication.getOperationFileHelper().getCacheFolder(), "incremental.zip" );
		}
		// Only this case returns without deleting anything, since neither archive exists.
		if ( !saveZipFile.exists() ) {
			msg.what = UNZIP_ERROR_NOZIP;
			mHandler.sendMessage(msg);
			
			return;
		}
		
		if ( zipExpandSize != null && appdialogApplication.getOperationFileHelper().getAvailableBytes() < zipExpandSize ) {
			msg.what = UNZIP_NO_SPACE;
			
		} else {
			// remove old files.txt file
			File filesListOld = new File( appdialogApplication.getOperationFileHelper().getFileFolder(), "files.txt" );
			// Removed up front so that a list from an earlier archive does not remain if the new
			// archive carries none.
			if ( filesListOld.exists() ) {
				filesListOld.delete();
			}
				
			try {
				// decrypt files
				if ( appdialogApplication != null && appdialogApplication.getSyncState() != null 
						&& appdialogApplication.getSyncState().getSecret() != null ) {
					// used by the encryption algorithms
					// has to be exactly 16 chars
					String passwd = "IV_PLACEHOLDER16";
	
					// The archive is passed as both source and target, and the bytes of the
					// 16-character constant above serve as the IV.
					CryptoUtils.doCryptoInAES(Cipher.DECRYPT_MODE, appdialogApplication.getSyncState().getSecret(), saveZipFile, saveZipFile, passwd.getBytes());
				}

				// unzip the archive into the file folder
				int unzipFlag = doUnzip( saveZipFile, appdialogApplication.getOperationFileHelper().getFileFolder() );
				// doUnzip returns 1 only when at least one file was written; an archive holding
				// only directories or skipped entries counts as an unzip error.
				if ( unzipFlag == 1 )
					msg.what = UNZIP_OK;
				else
					msg.what = UNZIP_ERROR_UNZIP;
				
			} catch ( Exception e ) {
				Log.w( LOG_TAG, "Could not decode zip file" );
				msg.what = UNZIP_ERROR_DECODEZIP;
			}
		}

		// The archive is deleted after every outcome that reaches here, including no space and
		// decode failure, so a retry needs a fresh download.
		mHandler.sendMessage( msg );
		saveZipFile.delete();
		
		return;
	}

	/**
	 * unzip zipfile and save zip entries' names into list ( zipEntries )
	 * @param saveZipFile the zip file to extract
	 * @param fileFolder the target folder
	 * @return 1 if at least one file was extracted, otherwise 2
	 */
	public int doUnzip( File saveZipFile, File fileFolder ) {
		try {
			ZipInputStream inZip = new ZipInputStream( new FileInputStream( saveZipFile ) );
			// The trailing separator keeps a sibling such as /data/files2 from passing the prefix
			// test for /data/files.
			String folderPath = fileFolder.getCanonicalPath() + File.separator;
			ZipEntry zipEntry = null;
			boolean isUnzip = false;
			while ( ( zipEntry = inZip.getNextEntry() ) != null ) {
				String szName = zipEntry.getName();

				if ( zipEntry.isDirectory() ) {
					// Drops the trailing slash of a directory entry, so "img/" becomes "img".
					szName = szName.substring( 0, szName.length() - 1 );
					File folder = new File( fileFolder + File.separator + szName );
					folder.mkdirs();
				} else {
					File file = new File( fileFolder + File.separator + szName );
					// skip entries that would be written outside the target folder
					if ( !file.getCanonicalPath().startsWith( folderPath ) ) {
						inZip.closeEntry();
						continue;
					}
					try {
						File parent = file.getParentFile();
						parent.mkdirs();
						
					} catch ( Exception e ) {
					}
					file.createNewFile();
					FileOutputStream out = new FileOutputStream( file, false );
					int len = -1;
					byte[] buffer = new byte[1024];

					// Copies in 1024-byte chunks until read returns -1 at the end of the current
					// entry.
					while ( ( len = inZip.read(buffer) ) != -1 ) {
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
					isUnzip = true;
                    zipEntries.add(szName);
				}
				inZip.closeEntry();
			}

			inZip.close();
			if (isUnzip) {
				Log.d( LOG_TAG, "unzip finish" );
				return 1;
			} else {
				Log.d( LOG_TAG, "can not unzip" );
				return 2;
			}
			
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			return 2;
		} catch ( IOException e ) {
			e.printStackTrace();
			return 2;
		}
	}

    public boolean inEntries(String entry) {
        return this.zipEntries.contains(entry);
    }
}
