package com.almerix.touchlessdeployment.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a changelog directory into a temporary zip archive that TDClientMain posts and then deletes.
 */
public class ZipUtility {

	/**
	 * Zips every file below directory, with entry names relative to it, into a new archive in the
	 * temporary folder. The directory must exist and contain changeMasterFile.
	 */
	public static File createZipArchive(String directory, String changeMasterFile) throws IOException
	{
		Path root = new File(directory).toPath();
		if (!Files.isDirectory(root)) {
			throw new IOException("Changelog directory " + directory + " does not exist");
		}
		if ((changeMasterFile == null) || !Files.isRegularFile(root.resolve(changeMasterFile))) {
			throw new IOException("Changelog directory " + directory + " does not contain the master file " + changeMasterFile);
		}
		List<Path> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		File zipFile = File.createTempFile("changelog", ".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Path file : files) {
				zos.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zos);
				zos.closeEntry();
			}
		}
		catch (IOException e) {
			zipFile.delete();
			throw e;
		}
		return zipFile;
	}
}
