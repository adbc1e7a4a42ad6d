/*
 * Imports a CSV file's data lines into staging, either all at once or in batches of a configured
 * size, and passes each batch to the staging object service to create subobject instances. The
 * responses from all batches are merged into one result. Afterwards the file is moved to the
 * processed directory.
 */
package de.fenralia.interfaces.shared.io

import de.fenralia.interfaces.io.dto.enums.InterfaceDirectoryEnum
import de.fenralia.interfaces.io.utils.FileUtils
import de.fenralia.interfaces.odf.dto.ConfigInstance
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.utils.rest.dto.RestResponse

class CSVFileImporter extends FileImporter {

	CSVFileImporter(final ConfigInstance configInstance, final log, final Boolean importFromAttachment) {
		super(configInstance, log, importFromAttachment)
	}

	@Override
	RestResponse importFileRecordsIntoStg(final InterfaceContext ctx, final File file) {
		RestResponse restResponse = configInstance.readInBatches ?
				importRecordsIntoStgInBatches(ctx, file, file.name, configInstance.batchSizeToReadSource) :
				importRecordsIntoStg(ctx, file, file.name)
		// The file is moved only after the import returns; fileUtils may be null, in which case
		// the file stays where it is.
		fileUtils?.moveFile(file, InterfaceDirectoryEnum.PROCESSED, configInstance.overwriteFiles)
		return restResponse
	}

	RestResponse importRecordsIntoStg(final InterfaceContext ctx, final File csvFile, final String fileName) {
		// A batch size of 0 makes the batched method read the whole file in one batch.
		return importRecordsIntoStgInBatches(ctx, csvFile, fileName, 0)
	}

	RestResponse importRecordsIntoStgInBatches(final InterfaceContext ctx, final File csvFile, final String fileName, Integer batchSize = 0) {
		RestResponse mergedRestResponse = new RestResponse()

		final Integer numberOfLines = FileUtils.countNumberOfCsvLines(csvFile, configInstance.csvDelimiter as Character, configInstance.numberOfHeaderLines)
		// a missing or non-positive batch size reads the whole file in one batch, of at least one line
		if (!batchSize || batchSize <= 0)
			batchSize = Math.max(numberOfLines, 1)
		// This is the number of digits in the line count; for 250 lines, ceil(log10(251)) = 3.
		final Integer log10OfNumberOfSrcRecords = Math.ceil(Math.log10(numberOfLines + 1)) as Integer
		// For example, 250 lines with a batch size of 100 gives 3 iterations.
		final Integer numberOfIterations = Math.ceil(numberOfLines / batchSize) as Integer

		// A file without data lines has no iteration; 1..0 would count down instead.
		(1..<numberOfIterations + 1).each { Integer iteration ->
			final Integer skipLines = (iteration - 1) * batchSize + configInstance.numberOfHeaderLines
			List csvLines = FileUtils.readCsvLines(csvFile, configInstance.csvDelimiter as Character, skipLines, batchSize)
			RestResponse restResponse = ctx.stagingObjectService.createSubobjectInstances(ctx.srcKeyToSrcToStgInstanceMap,
					log10OfNumberOfSrcRecords, skipLines, csvLines, configInstance.defaultBatchSize)

			// The end line is capped at header lines plus data lines, so the last partial batch
			// logs its real end.
			log?.info("Lines from $fileName file are read from Line #$skipLines to Line #${Math.min(skipLines + batchSize, configInstance.numberOfHeaderLines + numberOfLines)}, Statistics from creation of subobject instances: ${restResponse.toString()}")
			mergedRestResponse = RestResponse.mergeRestResponse(mergedRestResponse, restResponse)
		}
		log?.info("All $numberOfLines lines are read from $fileName file, Statistics from creation of subobject instances: ${mergedRestResponse.toString()}")

		return mergedRestResponse
	}
}
