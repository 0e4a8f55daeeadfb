/*
 * Lists how a response body is handled: as text, as a plain file, or as a zipped file.
 */
package de.selnoro.freiwerkelearning.api;

public enum APIResponseVDAType {
	ARSPT_STRING,
	ARSPT_FILE,
	ARSPT_ZIPPED_FILE
}
