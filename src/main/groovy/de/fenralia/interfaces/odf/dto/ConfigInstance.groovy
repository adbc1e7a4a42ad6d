/*
 * Holds the settings of one interface source instance as a plain Groovy bean: its identity
 * (internal id, code, name), the source and direction enums, where and how to find input files,
 * CSV parsing, processing flags and page sizes. It has no methods of its own; Groovy generates a
 * getter and setter for each property. Each property carries an @ApiAlias giving the external
 * attribute key it pairs with, and most of these keys are z_-prefixed. Defaults are set in the
 * declarations, so an instance built with the no-argument or named-argument constructor starts
 * with, for example, a semicolon delimiter, one header line, batch reading on, and page sizes of
 * 1000, 50, 200 and 200.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.shared.annotation.ApiAlias
import groovy.transform.ToString

import java.util.regex.Pattern

/**
 * With includeNames each value is printed after its property name, such as code:SRC1, so a logged
 * configuration can be read without knowing the declaration order; the Pattern property is shown
 * as its regex source text.
 */
@ToString(includeNames = true)
class ConfigInstance {

    /**
     * This id has no declared default, so it stays null until assigned. It is a boxed Integer, and
     * the other counts are boxed Integers and the flags boxed Booleans, so any of them can hold
     * null. Passing null for a property to the named-argument constructor, or setting it to null
     * later, replaces the declared default rather than falling back to it. Unlike most of the
     * other aliases, this one matches the property name itself.
     */
    @ApiAlias("_internalId")
    Integer _internalId

    /**
     * ODF Interface source instance code
     */
    @ApiAlias("code")
    String code

    /**
     * ODF Interface source instance name
     */
    @ApiAlias("name")
    String name

    /**
     * ODF Interface source type, OBJECT or FILE_STORE, accepted values are - <br> INITIAL_VALUE_OBJECT/INITIAL_VALUE_FILE/INITIAL_VALUE_SQLTABLE/OBJECT/FILE_STORE
     */
    @ApiAlias("z_src_type")
    InterfaceSourceTypeEnum interfaceSourceType

    /**
     * Interface type, IN or OUT
     */
    @ApiAlias("z_intfc_type")
    InterfaceTypeEnum interfaceType

    /**
     * Base path to read input file, input file should be under this directory
     */
    @ApiAlias("z_base_dir_path")
    String baseDirectoryPath

    /**
     * File regex pattern to be found under base directory path. <br>
     * Use #YYYYMMDD# to specify date in file name which ODF will replace with the current date for file pickup. <br>
     * Use #YYYY#, #MM# AND #DD# for ODF to replace with corresponding current year, month and day respectively. <br>
     * Use #YYYY-#, #MM-# AND #DD-# for ODF to replace with corresponding previous year, month and day respectively. Add #n# after # to subtract n units from the current date value.<br>
     * Use #YYYY+#, #MM+# AND #DD+# for ODF to replace with corresponding next year, month and day respectively. Add #n# after # to add n units to the current date value.
     */
    @ApiAlias("z_rel_file_pattern")
    Pattern inputFileNamePattern

    /**
     * Date format in the file name, set this as null if do not want to replace date pattern in file name.<br>
     * This can be used to dynamically set the name of the object instance. This is not required for the file interface. <br>
     * Use ? instead of this parameter if you want the ODF to infer the date, but be careful of high chances of inference failure and it's implications. <br>
     */
    @ApiAlias("z_dt_fmt_in_filename")
    String dateFormatInFileName

    /**
     * In case of file interfaces to be read, define the CSV delimiter character/sequence of character used to read lines in file
     */
    @ApiAlias("z_csv_delimiter")
    String csvDelimiter = ";"

    /**
     * Set the number of header lines that must be ignored while reading the input file (source) lines
     */
    @ApiAlias("z_no_of_header_lines")
    Integer numberOfHeaderLines = 1

    /**
     * Set this as true if all the relevant files under the base directory should be processed at a time in one invocation. <br>
     * Set this as false if only one file should be processed at a time. This would mean that a file would be picked up by date or use greater than operation on date.
     */
    @ApiAlias("z_process_all_files")
    Boolean processAllRelevantFiles = false

    /**
     * Set this as true if the source file records or staging objects are required to be read in chunks. <br>
     * Set this as false if reading all records at once.
     */
    @ApiAlias("z_read_src_in_batch")
    Boolean readInBatches = true

    /**
     * Set this as true if source file should be moved to staging<br>
     * Set this as false if source file should be process directly from file share
     */
    @ApiAlias("z_upload_file_in_obj")
    Boolean uploadFileInStaging = false

    /**
     * Set this to true to overwrite the currently available files when re-processing
     */
    @ApiAlias("z_overwrite_files")
    Boolean overwriteFiles = false

    /**
     * Set this as true if after reading source page, transactions should be posted.
     */
    @ApiAlias("z_post_txn")
    Boolean postTransactions = true

    /**
     * Set the max number of records to be fetched while reading the source instances
     */
    @ApiAlias("z_limit_source")
    Integer batchSizeToReadSource = 1000

    /**
     * Set the max number of records to be fetched for other pagination needs including the number of records to read the files
     */
    @ApiAlias("z_limit_default")
    Integer defaultBatchSize = 50

    /**
     * Set the max number of records to be fetched while reading the XL source instances
     */
    @ApiAlias("z_limit_get_obj_inst")
    Integer batchSizeToGetInstances = 200

    /**
     * Set the max number of records to be fetched while reading the target from DB
     */
    @ApiAlias("z_limit_get_target")
    Integer batchSizeToGetTarget = 200

    /**
     * Here user can specify any custom business logic
     */
    @ApiAlias("z_custom_settings")
    String customSettings = []
}
