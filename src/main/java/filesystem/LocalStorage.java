package filesystem;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Files in the app's private storage. Reads answer null when the file is missing or unreadable;
 * writes and deletes never throw.
 */
public class LocalStorage {

	public static String getSavePath(Context context, String name) {
		return new File(context.getFilesDir(), name).getPath();
	}

	public static Object readObject(String path) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static void writeObject(String path, Object serializable) {
		try {
			new File(path).getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
			out.writeObject(serializable);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static byte[] read(String path) {
		if (path == null)
			return null;
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			in.close();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void write(String path, byte[] data) {
		if (data == null)
			return;
		try {
			new File(path).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static void delete(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child.getPath());
		file.delete();
	}

	public static long getFolderSize(File folder) {
		File[] children = folder.listFiles();
		if (children == null)
			return folder.length();
		long size = 0;
		for (File child : children)
			size += getFolderSize(child);
		return size;
	}
}
