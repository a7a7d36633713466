/*
 * A mutable holder for PDF417 segment and file fields. Setters store values as given, and only
 * lastSegment can be read back. PDF417Reader casts to the library's PDF417ResultMetadata, not to
 * this class.
 */
package pdf417;

@SuppressWarnings("FieldCanBeLocal")
public final class Pdf417ResultMetadata {
	private int segmentIndex;
	private String fileId;
	private int[] optionalData;
	private boolean lastSegment;
	/**
	 * segmentCount, timestamp, fileSize and checksum start at -1 rather than 0 until their setters
	 * run, while segmentIndex starts at 0 and lastSegment at false.
	 */
	private int segmentCount = -1;
	private String sender;
	private String addressee;
	private String fileName;
	private long timestamp = -1;
	private long fileSize = -1;
	private int checksum = -1;

	public Pdf417ResultMetadata() {
	}

	public void setSegmentIndex(int segmentIndex) {
		this.segmentIndex = segmentIndex;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	@SuppressWarnings("squid:S1133")
	@Deprecated
	public void setOptionalData(int[] optionalData) {
		// The array reference is stored as given, so later changes the caller makes to that array
		// show through.
		this.optionalData = optionalData;
	}

	public void setLastSegment(boolean lastSegment) {
		this.lastSegment = lastSegment;
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setAddressee(String addressee) {
		this.addressee = addressee;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public boolean getLastSegment() {
		return lastSegment;
	}
}
