/*
 * Holds a validity flag plus frame and byte counts for a stream.
 */
package unnamed;

public final class StreamInfo {
	
	public boolean valid = false;
	
	public int frameCount = 0;
	public int byteCount = 0;
}
