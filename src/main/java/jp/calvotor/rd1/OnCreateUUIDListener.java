package jp.calvotor.rd1;

/**
 * Receives the answer of the UUID server: result 1 is success with the new uuid, 2 is
 * maintenance, anything else an error.
 */
public interface OnCreateUUIDListener {
	void onCreateUUID(int result, String uuid);
}
