package unnamed;

public final class StreamInfo {
	
	public boolean valid = false;
	
	public int bitrate = 0;
	public int frameCount = 0;
}
