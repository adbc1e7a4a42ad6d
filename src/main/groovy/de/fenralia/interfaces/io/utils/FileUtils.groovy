/*
 * Manages an interface's file-exchange directory tree: a writable base directory with one
 * subdirectory per InterfaceDirectoryEnum constant, where input files are scanned, sorted and
 * moved either to IN_PROGRESS or to IGNORED. A scan of INPUT by file-name pattern stores its
 * matches in the shared relevantFiles list. Sorting methods reorder that list, and the move
 * methods send a leading count of it to IN_PROGRESS and the rest, plus the non-matching input
 * files, to IGNORED. Because these steps read and replace the same list, a scan must come before
 * any sort or move. Static helpers locate the install directory, parse Groovy config and YAML
 * files, copy streams into temp files and read CSV files into index-to-value maps.
 */
package de.fenralia.interfaces.io.utils

import com.niku.union.config.ConfigurationManager
import com.opencsv.CSVReader
import com.opencsv.CSVReaderBuilder
import com.opencsv.RFC4180Parser
import com.opencsv.RFC4180ParserBuilder

import de.fenralia.interfaces.io.dto.enums.FileSortingTypeEnum
import de.fenralia.interfaces.io.dto.enums.InterfaceDirectoryEnum

import groovy.io.FileType
import groovy.yaml.YamlSlurper

import java.nio.charset.StandardCharsets
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.regex.Pattern

class FileUtils {

    //  todo: check if input directories also exist and sub directories
    //  todo: also search subdirectories?
    //  todo: refactor method names and signatures. always: First parameter is file type or pattern?
    //  todo: base dir path as system property -> no hardcoded credentials <- careful, do not use hardcoded paths bc of windows/linux compatibility

    File baseDirectory
    Path baseDirectoryPath
    /**
     * Shared working list, replaced by each scan and sort and read by the move methods, so its
     * order decides which files reach IN_PROGRESS and which go to IGNORED.
     */
    List<File> relevantFiles = []

    /**
     * Throws unless the path is an existing, writable directory; no subdirectories are created
     * here, so createSubDirectories must run before files are moved into them.
     */
    FileUtils(String baseDirectoryPath) {

        baseDirectory = new File(baseDirectoryPath)
        this.baseDirectoryPath = baseDirectory.toPath()

        if (!Files.exists(this.baseDirectoryPath) || !Files.isDirectory(this.baseDirectoryPath) || !Files.isWritable(this.baseDirectoryPath)) {
            throw new Exception("Error with provided path \"${baseDirectoryPath}\". Check if directory exists at this path, and is really a directory, and is writable too.")
        }
    }

    void createSubDirectories() {
        // the fallback closure is only created, never called, so no exception is thrown
        InterfaceDirectoryEnum.values()
                .collect { InterfaceDirectoryEnum subDirectory -> new File(baseDirectory, subDirectory.name).mkdir() }
                .every() ?: {
            throw new Exception("Could not create all sub-directories in base directory \"${baseDirectory.absolutePath}\"")
        }
    }

    /**
     * Lists only regular files directly inside the directory, with no recursion, whose whole name
     * matches, since ==~ needs a full match; a null pattern accepts every file.
     */
    List<File> findMatchedFiles(Pattern pattern = ~/.*/, File directory = new File(baseDirectory, InterfaceDirectoryEnum.INPUT.name)) {
        List matchedFiles = []
        directory.eachFile(FileType.FILES) { File file ->
            // if no pattern is supplied, treat all files as "found files"
            if (!pattern || (file.name ==~ pattern)) {
                matchedFiles << file
            }
        }
        // This side effect means any later sort or move works on this scan.
        relevantFiles = matchedFiles
        return matchedFiles
    }

    /**
     * Complement of findMatchedFiles, but a null pattern yields an empty list and relevantFiles is
     * left untouched; with ~/.*\.csv/, "a.txt" is unmatched.
     */
    List<File> findUnmatchedFiles(Pattern pattern = ~/.*/, File directory = new File(baseDirectory, InterfaceDirectoryEnum.INPUT.name)) {
        List unmatchedFiles = []
        directory.eachFile(FileType.FILES) { File file ->
            if (pattern && !(file.name ==~ pattern)) {
                unmatchedFiles << file
            }
        }
        return unmatchedFiles
    }

    List<File> findRelevantInputFiles(Pattern pattern) {
        return findMatchedFiles(pattern, new File(baseDirectory, InterfaceDirectoryEnum.INPUT.name))
    }

    List<File> findIrrelevantInputFiles(Pattern pattern) {
        return findUnmatchedFiles(pattern, new File(baseDirectory, InterfaceDirectoryEnum.INPUT.name))
    }

    /**
     * Moves the first numberOfRelevantFiles entries and returns them at their new paths; a count
     * above the list size moves all of them.
     */
    List<File> moveRelevantFilesToInProgress(Integer numberOfRelevantFiles, Boolean overwrite) {
        return relevantFiles.stream()
                .limit(numberOfRelevantFiles)
                .collect { File file -> moveFile(file, InterfaceDirectoryEnum.IN_PROGRESS, overwrite) }
    }

    /**
     * Splits the list at the same index as moveRelevantFilesToInProgress, sending every later
     * entry to IGNORED.
     */
    List<File> ignoreOldRelevantFiles(Integer numberOfRelevantFiles, Boolean overwrite) {
        return relevantFiles.stream()
                .skip(numberOfRelevantFiles)
                .collect { File file -> moveFile(file , InterfaceDirectoryEnum.IGNORED, overwrite) }
    }

    /**
     * Rescans INPUT, so files already moved out are not seen again.
     */
    void ignoreIrrelevantFiles(Pattern pattern, Boolean overwrite) {
        findIrrelevantInputFiles(pattern).each { File file ->
            moveFile(file , InterfaceDirectoryEnum.IGNORED, overwrite)
        }
    }

    File findRelevantFileAndIgnoreOthers(Closure closure, Pattern pattern, Boolean overwrite) {
        relevantFiles = findRelevantInputFiles(pattern)
        // The sorted list is reversed so the entry meant to be kept comes first; only that one
        // reaches IN_PROGRESS.
        relevantFiles = FileSortingTypeEnum.sort(relevantFiles, closure)?.reverse()
        // earlier files get ignored, newest file returned
        relevantFiles = findNRelevantFilesAndIgnoreOthers(1, pattern, overwrite)
        // Null when no input file matched the pattern.
        return relevantFiles ? relevantFiles.first() : null
    }

    List<File> findRelevantFilesAndIgnoreOthers(Closure closure, Pattern pattern, Boolean overwrite) {
        relevantFiles = findRelevantInputFiles(pattern)
        relevantFiles = FileSortingTypeEnum.sort(relevantFiles, closure)
        // Passing the full size sends every matching file to IN_PROGRESS; only non-matching files
        // are ignored.
        relevantFiles = findNRelevantFilesAndIgnoreOthers(relevantFiles.size(), pattern, overwrite)
        return relevantFiles
    }

    File findRelevantFileAndIgnoreOthers(FileSortingTypeEnum fileSortingType, Pattern pattern, String dateFormat, Boolean overwrite) {
        relevantFiles = findRelevantInputFiles(pattern)
        // The sort reads the relevantFiles field rather than a parameter, so the scan above must
        // run first.
        relevantFiles = reverseSortRelevantFiles(fileSortingType, pattern, dateFormat)
        // earlier files get ignored, newest file returned
        relevantFiles = findNRelevantFilesAndIgnoreOthers(1, pattern, overwrite)
        return relevantFiles ? relevantFiles.first() : null
    }

    List<File> findRelevantFilesAndIgnoreOthers(FileSortingTypeEnum fileSortingType, Pattern pattern, String dateFormat, Boolean overwrite) {
        relevantFiles = findRelevantInputFiles(pattern)
        // Same ordering dependency, without reversal; matching files are returned in sorted order.
        relevantFiles = sortRelevantFiles(fileSortingType, pattern, dateFormat)
        relevantFiles = findNRelevantFilesAndIgnoreOthers(relevantFiles.size(), pattern, overwrite)
        return relevantFiles

    }

    /**
     * Matching files leave INPUT before ignoreIrrelevantFiles rescans it, so that rescan finds
     * only files failing the pattern. Example: five matches with N = 1 send one file to
     * IN_PROGRESS and four to IGNORED; N = 0 ignores all five.
     */
    List<File> findNRelevantFilesAndIgnoreOthers(Integer numberOfRelevantFiles, Pattern pattern, Boolean overwrite) {

        List inProgressFiles = moveRelevantFilesToInProgress(numberOfRelevantFiles, overwrite)
        ignoreOldRelevantFiles(numberOfRelevantFiles, overwrite)
        ignoreIrrelevantFiles(pattern, overwrite)

        return inProgressFiles
    }

    /**
     * Delegates to the sorting type, stores the result in relevantFiles and returns it.
     */
    List<File> sortRelevantFiles(FileSortingTypeEnum fileSortingType, Pattern pattern = null, String dateFormat = null) {
        relevantFiles = fileSortingType.sort(relevantFiles, pattern, dateFormat)
        return relevantFiles
    }

    List<File> reverseSortRelevantFiles(FileSortingTypeEnum fileSortingType, Pattern pattern = null, String dateFormat = null) {
        relevantFiles = fileSortingType.reverseSort(relevantFiles, pattern, dateFormat)
        return relevantFiles
    }

    /*
    * the moveFile-function can be used
    *
    * 1. to move a file to a distinct directory -> you should consider having created such directories prior to using this function
    * ... or / and ...
    * 2. to only renaming a file in the same directory -> you should consider using this function where you give the same directory as the target file
    * */

    File moveFile(File file, InterfaceDirectoryEnum targetDirectory, boolean overwrite = false) {
        // The target keeps the file name inside the subdirectory named after the enum constant,
        // which must already exist.
        return moveFile(
                Paths.get(file.canonicalPath),
                Paths.get(baseDirectory.canonicalPath, targetDirectory.name, file.name),
                overwrite
        )
    }

    File renameFile(File file, String newName, boolean overwrite = false) {
        // resolveSibling keeps the parent directory, so only the name changes.
        return moveFile(
                file.toPath(),
                file.toPath().resolveSibling(newName),
                overwrite
        )
    }

    File moveAndRenameFile(File file, InterfaceDirectoryEnum targetDirectory, String newName, boolean overwrite = false) {
        return moveFile(
                Paths.get(file.canonicalPath),
                Paths.get(baseDirectory.canonicalPath, targetDirectory.name, newName),
                overwrite
        )
    }

    static File moveFile(Path source, Path target, boolean overwrite = false) {
        try {
            // Without overwrite, an existing target makes Files.move throw
            // FileAlreadyExistsException; with it, the target is replaced.
            return overwrite ? Files.move(source, target, StandardCopyOption.REPLACE_EXISTING).toFile() : Files.move(source, target).toFile()
        } catch (FileAlreadyExistsException e) {
            String message = "Could not move file from ${source} to ${target} because file with the same filename already exists at target: ${e.message}"
            throw new FileAlreadyExistsException(message)
        } catch (IOException e) {
            String message = "Could not move file from ${source} to ${target} because I/O error was thrown: ${e.toString()}"
            throw new IOException(message)
        }
    }


    static String findClarityDir(){
        // Falls back from the platform's install directory to the NIKU_HOME environment variable,
        // then to "/opt/clarity/".
        return ConfigurationManager.instance.resourceLocator.installDir ?: System.getenv("NIKU_HOME") ?: "/opt/clarity/"
    }

    static ConfigObject parseConfig(String path = "config", String filename = "itd-interface.config", boolean absolutePath = false) {
            // A relative path is joined by string concatenation, so "/opt/clarity/" plus "config"
            // reads /opt/clarity/config/itd-interface.config; the install directory needs a
            // trailing separator.
            return new ConfigSlurper().parse(
                absolutePath ?
                    new File(path, filename).toURL()
                    : new File(findClarityDir() + path, filename).toURL()
            )
    }

    static Object parseYamlFileContents(String filePath) {
        return parseYamlFileContents(new File(filePath))
    }

    static Object parseYamlFileContents(File file) {
        // YamlSlurper returns nested maps and lists mirroring the YAML.
        return new YamlSlurper().parse(file)
    }

    static File createTempFileFromInputStream(InputStream inputStream) {
        // createTempFile already creates the file, so the copy needs REPLACE_EXISTING; closing the
        // input stream is left to the caller.
        Path tempFile = Files.createTempFile("tempFile", ".tmp")
        Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING)
        return tempFile.toFile()
    }

    //  todo : also check the methods for opencsv lib dependency, if replaceable

    static Integer countNumberOfCsvLines(File csvFile, Character csvFileDelimiter, Integer skipLines) {
        // Counts records left after the skipped lines by reading the whole file.
        return readCsvLines(csvFile, csvFileDelimiter, skipLines).size()
    }

    static List<Map<Integer, String>> readCsvLines(File csvFile, Character csvFileDelimiter, Integer skipLines, Integer numberOfLines) {
        List csvLines = readCsvLines(csvFile, csvFileDelimiter, skipLines)
        // Reads every record, then keeps the first numberOfLines, e.g. 3 of 10.
        return csvLines.take(Math.min(csvLines.size(), numberOfLines))
    }

    static List<Map<Integer, String>> readCsvLines(File csvFile, Character csvFileDelimiter, Integer skipLines = 1) {

        List<Map<Integer, String>> csvLinesWithIndex = []

        CSVReader csvReader
        RFC4180Parser parser
        FileReader fileReader

        try {
            // RFC 4180 rules apply: fields may be double-quoted and an embedded quote is doubled;
            // only the separator is configurable.
            parser = new RFC4180ParserBuilder().withSeparator(csvFileDelimiter).build()

            fileReader = new FileReader(csvFile, StandardCharsets.UTF_8)
            csvReader = new CSVReaderBuilder(fileReader)
                    .withCSVParser(parser)
                    //  skip the first N lines (header)
                    .withSkipLines(skipLines)
                    .build()

            // Each record becomes a map from zero-based column index to value, e.g. "a;b" with ';'
            // gives [0: 'a', 1: 'b']; all records are held in memory.
            csvLinesWithIndex = csvReader.readAll().collect { it.toList().indexed() }
        } finally {
            // Null-safe because either reader may be unassigned if construction failed.
            csvReader?.close()
            fileReader?.close()
        }

        return csvLinesWithIndex
    }
}
