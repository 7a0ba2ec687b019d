/*
 * Error kinds carried by Result. Unzip reports CUSTOM when an archive yields no files.
 */
package mobile9.core;

public enum Error {
	DATA,
	NETWORK,
	OFFLINE,
	CUSTOM
}
