/*
 * Imports files into a staging master object, either from a working directory or from an
 * attachment that is already on a staging master instance. In directory mode, processFiles selects
 * either the single latest matching file or all matching files, using a closure or a sorting type,
 * and then processes them one by one. For each file, processFile moves it to the in-progress
 * directory, creates the master instance, stores its ids on the shared InterfaceContext, calls the
 * subclass hook importFileRecordsIntoStg, and marks the master as imported. processAttachment runs
 * the same hook and status update on a temporary copy of the attachment.
 */
package de.fenralia.interfaces.shared.io

import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.io.dto.enums.FileSortingTypeEnum
import de.fenralia.interfaces.io.dto.enums.InterfaceDirectoryEnum
import de.fenralia.interfaces.io.utils.FileUtils
import de.fenralia.interfaces.odf.dto.ConfigInstance
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.utils.rest.dto.RestResponse

import groovy.time.TimeCategory
import groovy.time.TimeDuration

/**
 * 🚀 importer class to define the basic methods for file based data import into staging
 */
abstract class FileImporter {

    FileUtils fileUtils
    ConfigInstance configInstance
    Boolean importFromAttachment
    def log

    /**
     * fileUtils is created, with its subdirectories, only when importFromAttachment is false, and
     * every directory-based method below uses it, so in attachment mode only processAttachment
     * applies.
     */
    FileImporter(ConfigInstance configInstance, def log, Boolean importFromAttachment) {
        this.configInstance = configInstance
        this.log = log
        this.importFromAttachment = importFromAttachment
        if (!importFromAttachment) {
            fileUtils = new FileUtils(configInstance.baseDirectoryPath)
            fileUtils.createSubDirectories()
        }
    }

    /**
     * The processAllRelevantFiles flag chooses between the latest-file path and the all-files
     * path, and the closure is handed to FileUtils as the selection rule.
     */
    List<Integer> processFiles(InterfaceContext ctx, Closure<?> closure) {
        return configInstance.processAllRelevantFiles ? processAllRelevantFiles(ctx, closure)
                : processLatestFile(ctx, closure)
    }

    List<Integer> processLatestFile(InterfaceContext ctx, Closure<?> closure) {
        File file = fileUtils.findRelevantFileAndIgnoreOthers(closure, configInstance.inputFileNamePattern,
                configInstance.overwriteFiles)
        // A null result becomes an empty list, so processFiles only logs and returns [].
        return processFiles(ctx, file ? [file] : [])
    }

    List<Integer> processAllRelevantFiles(InterfaceContext ctx, Closure<?> closure) {
        List<File> files = fileUtils.findRelevantFilesAndIgnoreOthers(closure, configInstance.inputFileNamePattern,
                configInstance.overwriteFiles)
        return processFiles(ctx, files)
    }

    /**
     * This variant orders candidates by a sorting type together with
     * configInstance.dateFormatInFileName instead of a closure.
     */
    List<Integer> processFiles(InterfaceContext ctx, FileSortingTypeEnum fileSortingType) {
        return configInstance.processAllRelevantFiles ? processAllRelevantFiles(ctx, fileSortingType)
                : processLatestFile(ctx, fileSortingType)
    }

    List<Integer> processLatestFile(InterfaceContext ctx, FileSortingTypeEnum fileSortingType) {
        File file = fileUtils.findRelevantFileAndIgnoreOthers(fileSortingType, configInstance.inputFileNamePattern,
                configInstance.dateFormatInFileName, configInstance.overwriteFiles)
        return processFiles(ctx, file ? [file] : [])
    }

    List<Integer> processAllRelevantFiles(InterfaceContext ctx, FileSortingTypeEnum fileSortingType) {
        List<File> files = fileUtils.findRelevantFilesAndIgnoreOthers(fileSortingType,
                configInstance.inputFileNamePattern, configInstance.dateFormatInFileName,
                configInstance.overwriteFiles)
        return processFiles(ctx, files)
    }

    /**
     * Returns one master instance DB id per file, in list order, and returns [] for a null or
     * empty list. An exception from one file propagates out of collect, so the files after it are
     * not processed.
     */
    List<Integer> processFiles(InterfaceContext ctx, List<File> files) {
        if (files) {
            return files.collect { File file -> processFile(ctx, file) }
        } else {
            log?.info('No file is found to process.')
        }
        return []
    }

    Integer processFile(InterfaceContext ctx, File file) {
        try {
            log?.info("File to process is ${file.absolutePath}")
            Date importStartDate = new Date()
            log?.info("Import from file \"${file.name}\" into staging object starts at ${importStartDate}")
            // file is reassigned so that the log lines and the ERROR move below use its
            // in-progress location.
            file = fileUtils.moveFile(file, InterfaceDirectoryEnum.IN_PROGRESS, configInstance.overwriteFiles)

            // Both ids are stored on the shared context before the subclass import runs, so that
            // import works against the newly created master instance.
            ctx.masterInstanceDbId = ctx.stagingObjectService.createMasterObjectInstance(ctx.interfaceType,
                    ctx.interfaceSourceType, file, configInstance.uploadFileInStaging)
            ctx.stgMasterInstance = ctx.restUtils.getStgMasterInstance(ctx.stagingObjectService.masterObject.apiAlias,
                    ctx.masterInstanceDbId)

            RestResponse restResponse = importFileRecordsIntoStg(ctx, file)

            ctx.stagingObjectService.setMasterObjectStatusAndMessage(InterfaceStatusEnum.IMPORTED_INTO_STAGING,
                    "Statistics from creation of subobject instances: ${restResponse}")
            Date importFinishDate = new Date()
            // For example, a start at 10:00:00 and a finish at 10:02:30 give a duration of 2
            // minutes, 30 seconds.
            TimeDuration duration = TimeCategory.minus(importFinishDate, importStartDate)
            log?.info("Import from file \"${file.name}\" into staging object finishes at ${importFinishDate}, " +
                    "Total time taken to import from file into staging object is ${duration}.")
            return ctx.masterInstanceDbId
        } catch (Exception exception) {
            fileUtils.moveFile(file, InterfaceDirectoryEnum.ERROR, configInstance.overwriteFiles)
            throw exception
        }
    }

    /**
     * Creates no master instance and moves no files. It reads ctx.stgMasterInstance and returns
     * ctx.masterInstanceDbId, so the caller must have set both beforehand.
     */
    Integer processAttachment(InterfaceContext ctx) {
        String fileName = ctx.stgMasterInstance.attachment.fileName
        log?.info("File to process is ${fileName}")
        Date importStartDate = new Date()
        log?.info("Import from file \"${fileName}\" into staging object starts at ${importStartDate}")
        InputStream inputStreamFromAttachment = ctx.restUtils.getInputStreamFromAttachment(ctx.stgMasterInstance.attachment.url)
        // The stream is copied into a temporary file and closed before the import. The file is
        // deleted even if the import throws; the status update is then not reached.
        File file = FileUtils.createTempFileFromInputStream(inputStreamFromAttachment)
        inputStreamFromAttachment?.close()
        RestResponse restResponse
        try {
            restResponse = importFileRecordsIntoStg(ctx, file)
        } finally {
            file.delete()
        }
        ctx.stagingObjectService.setMasterObjectStatusAndMessage(InterfaceStatusEnum.IMPORTED_INTO_STAGING,
                "Statistics from creation of subobject instances: ${restResponse}")
        Date importFinishDate = new Date()
        TimeDuration duration = TimeCategory.minus(importFinishDate, importStartDate)
        log?.info("Import from file \"${fileName}\" into staging object finishes at ${importFinishDate}, " +
                "Total time taken to import from file into staging object is ${duration}.")
        return ctx.masterInstanceDbId
    }

    /**
     * Each subclass supplies this method, and the text of the RestResponse it returns becomes part
     * of the master object's status message.
     */
    abstract RestResponse importFileRecordsIntoStg(InterfaceContext ctx, File file)

}
