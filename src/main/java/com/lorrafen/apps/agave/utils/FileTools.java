/*
 * Formats timestamps, writes diagnostic text files to external storage, shares files by email,
 * checks permissions, builds the connection order and handles encrypted zip archives. zipFiles and
 * unzipFile work as a pair. zipFiles writes a plain zip, passes it through encryptFile into a name
 * with "zip" replaced by "a_agv" and deletes the plain copy. unzipFile reverses this through
 * decryptFile into a temporary zip that it extracts and then deletes. Both directions derive the
 * AES key from the plain zip's path, so an archive decrypts only when its temporary zip path
 * equals the path used when it was encrypted.
 */
package com.lorrafen.apps.agave.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileTools {

    /**
     * The pair that hasStoragePermission requests together when write access is missing.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	/**
	 * The parse pattern is chosen by length: 15 characters means a two-digit year ("yyMMdd
	 * HH:mm:ss"), 17 means a four-digit year. Any other length leaves pre null, so parse throws
	 * and the catch returns "N/A". An unparseable string gives "N/A" the same way.
	 */
	public static String formatTimestamp(String timeStamp)
	{
		if (null == timeStamp){
    		return "N/A";
    	}
    	
		SimpleDateFormat pre = null;
		
		if (timeStamp.length() == 15){
			pre = new SimpleDateFormat("yyMMdd HH:mm:ss",Locale.getDefault());
		}
		else if (timeStamp.length() == 17){
			pre = new SimpleDateFormat("yyyyMMdd HH:mm:ss",Locale.getDefault());
		}

		
		try{
			Date d = pre.parse(timeStamp);
			SimpleDateFormat post = new SimpleDateFormat("E MM/dd/yyyy HH:mm:ss",Locale.getDefault());
			timeStamp = post.format(d);
		}
		catch (Exception ex){
			timeStamp =  "N/A";
		}
		
		return timeStamp;

	} 
	

	/**
	 * Writes this app's logcat lines to <external storage>/<name>.txt and returns that path. It
	 * returns null when no process named com.lorrafen.apps.agave is found or when an IOException
	 * occurs.
	 */
	public static String writeLogcatFile(String name, Context c){

        PackageManager manager = c.getPackageManager();
        PackageInfo info = null;
        // A missing package leaves info null, which the header later prints as "(null)".
        try {
            info = manager.getPackageInfo(
            		c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        String model = Build.MODEL;
        // Keeps the manufacturer from being written twice when the model name already starts with
        // it.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

		String folder =  Environment.getExternalStorageDirectory() + "/";
		String filename = folder + name + ".txt";

	    FileWriter out = null;

	    String logFile = null;

		//Get the pid for Agave:
		int pid = 0;
		ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		// The last matching process in the list wins; pid stays 0 when none match, and then no
		// file is written.
		for (int i = 0; i < procInfos.size(); i++) { 
			ActivityManager.RunningAppProcessInfo proc = procInfos.get(i);

			if(proc.processName.equalsIgnoreCase("com.lorrafen.apps.agave")){
				pid = proc.pid;
			}
		}
		
		if (pid > 0){

            InputStreamReader isr = null;

            File log = new File(filename);

            try {

                // Runs through a shell so the pipe works. -d dumps the log and exits, -t 5000
                // keeps the most recent 5000 lines, and grep keeps lines containing the pid
                // digits.
                Process pr = Runtime.getRuntime().exec(new String[]{"sh", "-c", "logcat -d -t 5000 -v time | grep " + pid});
                isr = new InputStreamReader(pr.getInputStream());
                out = new FileWriter(log);

                // The header gives the platform level, device and app version before the log text.
                out.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
                out.write("Device: " +  model + "\n");
                out.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

                char[] buffer = new char[10000];
                // Copies the command output in chunks of up to 10000 chars until read returns -1.
                do
                {
                    int n = isr.read(buffer, 0, buffer.length);
                    if (n == -1)
                        break;
                    out.write(buffer, 0, n);
                } while (true);

                out.close();
                isr.close();

                logFile = filename;

            }

            catch (IOException e)
            {
                // Each stream is closed in its own try, so if one close fails the other is still
                // attempted.
                if ( out != null ) {
                	try {
						out.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
                }

                if ( isr != null )
                	try {
						isr.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}

                e.printStackTrace();

                logFile = null;
            }

		}	
		
        return logFile;
		
	}
	
	/**
	 * Overwrites agave_details.txt on external storage with a header and the given details. The
	 * path is returned even when the write failed, so this value does not show whether it
	 * succeeded.
	 */
	public static String writeDetailsFile(String details, Context c){

        PackageManager manager = c.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
            		c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        String model = Build.MODEL;
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

		String folder =  Environment.getExternalStorageDirectory() + "/";
		String filename = folder + "agave_details.txt";

	    FileWriter out;

	    File log = new File(filename);

	    try {
	
	    	out = new FileWriter(log);

	        out.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
	        out.write("Device: " +  model + "\n");
	        out.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n\n\n");
	        
	        out.write(details);
	
	        out.close();
	        
        }catch (IOException e) {
            e.printStackTrace();
        }
		
        return filename;
		
	}
	/**
	 * Checks only the write permission. When asked, it starts a request for both storage
	 * permissions with request code 1 and still returns false, so the outcome arrives through the
	 * activity's permission-result callback.
	 */
	public static boolean hasStoragePermission(Activity a, boolean requestIfNeeded) {
        int result = ActivityCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (requestIfNeeded)
                ActivityCompat.requestPermissions(a, STORAGE_PERMISSIONS, 1);
            return false;
        }

        return true;
    }

	public static void sendEmail (Context c, String emailAddress, String subject, String emailText, String filePath, String contentType){
	    try {
	    	Intent email = new Intent(Intent.ACTION_SEND);
	    	email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress});   
	
	        email.putExtra(Intent.EXTRA_SUBJECT, subject);
	        email.putExtra(Intent.EXTRA_TEXT, emailText);
	        
	        Uri uri = Uri.parse("file://" + filePath);
	        email.putExtra(Intent.EXTRA_STREAM, uri);
	        
			email.setType(contentType);
	        c.startActivity(Intent.createChooser(email, "Send email..."));
	    }
	    catch (Exception ex){
	    	ex.printStackTrace();
	    }
	}

	/**
	 * Builds a comma-separated order of connection names and returns it split into an array, in
	 * the order to try them.
	 */
	public static String[] getConnectionOrder(Context c){
		String out;

		// When secondary is not allowed but primary is, the order is just "primary". Otherwise the
		// stored preference is used, defaulting to Constants.LEVEL_NAMES joined with commas.
		if (!(FeatureAuthManager.getInstance(c).isSecondaryAllowed(false,false))
                && FeatureAuthManager.getInstance(c).isPrimaryAllowed(false,false)){

            //Only the primary connection is available
            out = "primary";

        }
        else {
            //Use the connection order from preferences
            out = AgavePrefs.getString(c.getString(R.string.pref_connection_order_key), TextUtils.join(",", Constants.LEVEL_NAMES), c);
        }

		//Make sure both primary and secondary are in the order
		if (FeatureAuthManager.getInstance(c).isSecondaryAllowed(false,false)){
			// With secondary allowed, any missing name is appended, so a stored "secondary"
			// becomes "secondary,primary". contains is a substring test on the whole string.
			if (!out.contains("primary")){
				out += ",primary";
			}
			if (!out.contains("secondary")){
				out += ",secondary";
			}
		}

		//The portal is only used when it is allowed and enabled in preferences
		if (FeatureAuthManager.getInstance(c).isPortalAllowed(false,false)
				&& AgavePrefs.getBoolean("pref_key_portal", false, c)){
			// Portal is added only when it is allowed and the pref_key_portal switch is on; for
			// example "primary" becomes "primary,portal".
			if (!out.contains("portal")){
				out += ",portal";
			}
		}
		else if (out.contains("portal")){
			// Otherwise a portal entry is removed together with the comma on either side of it, so
			// "a,portal,b" becomes "a,b".
			out = out.replace(",portal","").replace("portal,","");
		}

		// For example, "secondary,primary,portal" gives three entries in that order.
		return out.split(",");

	}

	/**
	 * Looks at most two levels up, at the parent and then the grandparent, for a TextInputLayout
	 * around the view. Returns null if neither is one.
	 */
	public static TextInputLayout findTextInputLayout(View view) {

        for (int i = 0; i < 2; i++) {
            ViewParent parent = view.getParent();
            if (parent instanceof TextInputLayout) {
                // We've found the TextInputLayout
                return (TextInputLayout) parent;
            }

            view = (View) parent;
        }

        return null;
    }

	/**
	 * Zips each listed file, read from folder plus name, into zipFile under its bare file name. It
	 * then encrypts the zip and removes the plain copy.
	 */
	public static void zipFiles (Vector<String> files, String zipFile, String folder){

		ZipOutputStream out;

		try {

			byte data[] = new byte[2048];

            FileOutputStream dest = new FileOutputStream(zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            for (String file : files)
            {

            	try {

            		String dir = "";
            		// A null folder means each entry in files is used as a full path.
            		if (folder != null){
                		dir = folder;
                	}
            		
					FileInputStream fi = new FileInputStream(dir + file);
					AgaveLogger.debug("Compress", "Adding: " + dir + file);
					
					BufferedInputStream origin = new BufferedInputStream(fi, 2048);
					
					// The entry name is the part after the last '/', so the archive holds no
					// directories.
					ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, 2048)) != -1) {
						out.write(data, 0, count);
					}

					origin.close();

					// A source file is deleted once added unless the folder path contains
					// "shared_". A missing file is logged and skipped without stopping the
					// archive.
					if (!dir.contains("shared_")){
						new File(dir + file).delete();
					}
					
				} catch (FileNotFoundException e) {
					AgaveLogger.debug("Tools", "Not Found: " + file);
					if (AgaveApplication.getInstance().paused){
						e.printStackTrace();
					}
				}

            }

            // The zip must be closed before encryption so that its central directory is written to
            // disk.
            out.close();

            //now encrypt the zip and delete the unencrypted zip
            encryptFile(zipFile, zipFile.replace("zip", "a_agv"));

            // The plain zip is removed only after encryption returns. An exception jumps past this
            // and leaves the file in place.
            new File(zipFile).delete();

		} catch (Exception e) {
			// Errors are printed only while the paused flag is set and are otherwise swallowed.
			if (AgaveApplication.getInstance().paused){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Decrypts the archive into a sibling zip, extracts each entry into targetDirectory and
	 * deletes the temporary zip. The temporary name swaps a trailing "dat" for "zip" (backup.dat
	 * becomes backup.zip) or, for any other archive, replaces "a_agv" with "zip". That name also
	 * keys the decryption.
	 */
	public static void unzipFile(String archive, String targetDirectory) {

		int BUFFER = 4096;

		try {

            FileInputStream fis;

			if (archive.endsWith("dat")){
                decryptFile(archive, archive.substring(0, archive.length() - 3) + "zip");
                fis = new FileInputStream(archive.substring(0, archive.length() - 3) + "zip");
            }
            else{
                decryptFile(archive, archive.replace("a_agv", "zip"));
                fis = new FileInputStream(archive.replace("a_agv", "zip"));
            }

			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));

			ZipEntry ze = null;

			while ((ze = zis.getNextEntry()) != null) {

				try {
					int count;
					byte[] b = new byte[BUFFER];

					String fileName = targetDirectory + "/" + ze.getName();
					// An entry whose canonical path leaves targetDirectory, such as "../x", is
					// skipped instead of being written.
					if (!isInsideDirectory(new File(fileName), targetDirectory + "/")) {
						AgaveLogger.debug("Tools", "Skipping entry outside target directory: " + ze.getName());
						continue;
					}
					AgaveLogger.debug("Tools", "Extracting file to " + fileName);

					// Each entry overwrites any existing file. A directory entry, or a nested path
					// whose parent folders don't exist, fails here and the inner catch skips it.
					FileOutputStream fos = new FileOutputStream(fileName);
					while ((count = zis.read(b)) != -1) {
						fos.write(b, 0, count);
					}

					fos.flush();
					fos.close();

				}
				catch (Exception ex){
					if (AgaveApplication.getInstance().paused) {
						ex.printStackTrace();
					}
				}

			}
			zis.close();

            // Deletes the temporary zip, using the same name rule as above.
            if (archive.endsWith("dat")){
                new File(archive.substring(0, archive.length() - 3) + "zip").delete();
            }
            else{
                new File(archive.replace("a_agv", "zip")).delete();
            }

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

    /**
     * Compares canonical paths after forcing a trailing separator. For target /data/out, a file at
     * /data/outside/f is rejected even though the raw strings share a prefix.
     */
    private static boolean isInsideDirectory(File file, String directory) throws IOException {
        String base = new File(directory).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Encrypts with AES using the first 16 bytes of the SHA-1 digest of the input path in UTF-8 as
     * the key. Closing the cipher stream writes the final block and closes the output file.
     */
    private static void encryptFile(String inputFile, String outputFile) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        FileInputStream in = new FileInputStream(inputFile);
        FileOutputStream out = new FileOutputStream(outputFile);

        byte[] key = inputFile.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        // use only the first 128 bits
        key = Arrays.copyOf(key, 16);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // create an instance of cipher
        Cipher cipher = Cipher.getInstance("AES");

        // initialize the cipher with the key
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        // create a cipher output stream
        CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);

        //read from input stream and write to cipher output stream
        byte[] d = new byte[8];
        int b;
        // Reads 8 bytes at a time; the cipher stream buffers data up to block boundaries on its
        // own.
        while ((b = in.read(d)) != -1) {
            cipherOutputStream.write(d, 0, b);
        }


        cipherOutputStream.flush();
        cipherOutputStream.close();
        in.close();

    }

    /**
     * Reverses encryptFile, but takes the key from the output path, so decryption works only when
     * outputFile equals the path that was originally encrypted.
     */
    private static void decryptFile(String inputFile, String outputFile) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        FileInputStream in = new FileInputStream(inputFile);
        FileOutputStream out = new FileOutputStream(outputFile);

        byte[] key = outputFile.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        // use only the first 128 bits
        key = Arrays.copyOf(key, 16);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // create an instance of cipher
        Cipher cipher = Cipher.getInstance("AES");

        // initialize the cipher with the key
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        // create a cipher input stream
        CipherInputStream cipherInputStream = new CipherInputStream(in, cipher);

        //read from cipher input stream and write to output stream
        byte[] d = new byte[8];
        int b;
        while ((b = cipherInputStream.read(d)) != -1) {
            out.write(d, 0, b);
        }


        out.flush();
        out.close();
        cipherInputStream.close();


    }
}
