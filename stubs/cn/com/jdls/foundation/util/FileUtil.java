/*
 * Stand-in for the host framework's FileUtil (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * The whole text of the file, null when it can't be read.
	 */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		} catch (IOException exp) {
			return null;
		}
	}

	/**
	 * Deletes a file or a folder with all it holds; true when it is gone.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFile(children[i].getPath());
			}
		}
		file.delete();
		return !file.exists();
	}

	/**
	 * Copies the file into the folder under the same name.
	 */
	public static void copyFile(String file, String folder) throws IOException {
		File source = new File(file);
		new File(folder).mkdirs();
		Files.copy(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String formatFilePath(String path) {
		if (path.endsWith("/") || path.endsWith("\\")) {
			return path;
		}
		return new StringBuffer().append(path).append("/").toString();
	}
}
