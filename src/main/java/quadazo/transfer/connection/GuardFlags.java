package quadazo.transfer.connection;

/**
 * Opaque flag toggled by SocketSender only while UploadJob.guard is not zero.
 */
class GuardFlags {
	/**
	 * Static and unsynchronized, shared by every SocketSender.
	 */
	static boolean toggled;
}
