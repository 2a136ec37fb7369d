/*
 * Holds a name, score and level, treats two entries as equal when their names match, and converts
 * itself to and from one packed byte array through ByteCodec.
 */
package unnamed;

public final class RecordEntry {

	private String name = null;
	private int score = 0;
	private int level = 0;

	protected RecordEntry() {
		super();
	}

	protected final String getName2() {
		return name;
	}
	protected final void setName(String name) {
		this.name = name;
	}
	protected final int getLevel() {
		return level;
	}
	protected final void setLevel(int level) {
		this.level = level;
	}
	protected final int getScore() {
		return score;
	}
	protected final void setScore(int score) {
		this.score = score;
	}

	/**
	 * Uses only the name, matching equals, so entries with the same name hash alike.
	 */
	public final int hashCode() {
		return 97 * 3 + (
				name != null ? name.hashCode() : 0
		);
	}

	/**
	 * Only objects of the same class compare equal, and an entry with a null name equals nothing,
	 * not even itself.
	 */
	public final boolean equals(Object o) {
		if (
				name != null
				&& o != null
				&& o.getClass().getName().equals(getClass().getName())
		) {
			RecordEntry re = (RecordEntry) o;
			return name.equals(re.name);
		} else {
			return false;
		}
	}

	protected final void copyFrom(RecordEntry re) {
		name = re.name;
		score = re.score;
		level = re.level;
	}

	protected final byte[] toBytes() {
		byte[] nameB = ByteCodec.encodeString(name);
		byte[] scoreB = ByteCodec.intToBytes(score);
		byte[] levelB = ByteCodec.intToBytes(level);
		// Packs the parts in the order name, score, level, which fromBytes reads back by index.
		return ByteCodec.packArrays(new byte[][] {
				nameB, scoreB, levelB
		});
	}

	/**
	 * Expects at least three packed parts, in the order toBytes writes them.
	 */
	protected final void fromBytes(byte[] b) {
		byte[][] b2 = ByteCodec.unpackArrays(b);
		byte[] nameB = b2[0];
		byte[] scoreB = b2[1];
		byte[] levelB = b2[2];
		name = ByteCodec.decodeString(nameB);
		score = ByteCodec.bytesToInt(scoreB);
		level = ByteCodec.bytesToInt(levelB);
	}

}
