package unnamed;

/**
 * A pilot map pushed by the server (record 124): placeCount places of 4 bytes (x and y, each a
 * little-endian short), then linkCount links of 2 bytes (the indexes of the two places joined).
 */
public final class PilotMap {
	public String name;
	public byte[] key;
	public short[] places;
	public byte[] links;

	/**
	 * Returns false when the data is too short for the entries it announces.
	 */
	public final boolean load(byte[] data, int placeCount, int linkCount) {
		if (data.length < placeCount * 4 + linkCount * 2)
			return false;
		places = new short[placeCount * 2];
		for (int i = 0; i < places.length; i++) {
			places[i] = (short) ((data[i * 2] & 0xff) + ((data[i * 2 + 1] & 0xff) << 8));
		}
		links = new byte[linkCount * 2];
		System.arraycopy(data, placeCount * 4, links, 0, links.length);
		return true;
	}
}
