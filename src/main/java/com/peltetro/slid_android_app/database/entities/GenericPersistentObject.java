package com.peltetro.slid_android_app.database.entities;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializes the subclass into an app-private file named after its simple class name. Subclasses
 * must implement Serializable for save to write anything. Saves and reads, which background tasks
 * run too, take turns, so a read never finds a file half written.
 */
public class GenericPersistentObject {
	
	public void save(Context context) {
		synchronized (GenericPersistentObject.class) {
			String filename = getClass().getSimpleName();
			ObjectOutputStream out = null;
		
			try {
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				out = new ObjectOutputStream(fos);
				out.writeObject(this);
				// Hands the buffered bytes to the file, then forces them to disk before the stream
				// closes.
				out.flush();
				fos.getFD().sync();
			}
			catch(IOException e) {
				// Write failures are ignored
		    }
			finally {
				if(out != null) {
					try {
						out.close();
					}
					catch(IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or holds a class that cannot be loaded.
	 */
	public static synchronized Object read(Context context, String filename) {
		Object result = null;
		ObjectInputStream in = null;
		FileInputStream fis = null;
		
		try {
			fis = context.openFileInput(filename);
			in = new ObjectInputStream(fis);
			result = in.readObject();
		}
		catch(FileNotFoundException e) {
			// Nothing saved yet
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
	    }
		catch(IOException e) {
			e.printStackTrace();
	    }
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch(IOException e) {
				}
			} else if(fis != null) {
				// The file held no readable stream header.
				try {
					fis.close();
				}
				catch(IOException e) {
				}
			}
		}
		
		return result;
	}
}
