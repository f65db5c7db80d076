package quadazo.transfer.connection;

/**
 * Opaque flag read by TransferTask.loadScriptHeaders; it stays zero, which lets the loop read
 * one header per token and end with the tokens.
 */
class Flags {
	/**
	 * Static and unsynchronized, shared by all code in the package.
	 */
	static int mode;
}
