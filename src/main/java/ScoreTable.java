import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One high score table, best first, kept in the RecordStore of its name. The store holds one
 * record: the entry count, then each entry's name (UTF) and score (int).
 */
public final class ScoreTable {
	private String storeName;
	private String[] names;
	private int[] scores;
	private int count = 0;

	/**
	 * Reads the table back from its store; a missing or unreadable store gives an empty table.
	 */
	public ScoreTable(String storeName, int size) {
		this.storeName = storeName;
		names = new String[size];
		scores = new int[size];

		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);

			if (rs.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				int stored = dis.readInt();

				for (int i = 0; i < stored; i++) {
					add(dis.readUTF(), dis.readInt());
				}
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final int count() {
		return count;
	}

	// Places are 1-based.
	public final String nameAt(int place) {
		return names[place - 1];
	}

	public final int scoreAt(int place) {
		return scores[place - 1];
	}

	/**
	 * The 1-based place that the score would take, after the equal ones already in the table, or
	 * 0 when the table is full of scores it doesn't beat.
	 */
	public final int place(int score) {
		int place = 1;

		while (place <= count && scores[place - 1] >= score) {
			place++;
		}

		return place <= names.length ? place : 0;
	}

	/**
	 * Puts the entry at its place; the last one drops out of a full table.
	 */
	public final void add(String name, int score) {
		int place = place(score);

		if (place == 0) {
			return;
		}

		if (count < names.length) {
			count++;
		}

		for (int i = count - 1; i >= place; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}

		names[place - 1] = name;
		scores[place - 1] = score;
	}

	/**
	 * A player's score from name entry.
	 */
	public final void record(String name, int score) {
		add(name, score);
	}

	public final void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(count);

			for (int i = 0; i < count; i++) {
				dos.writeUTF(names[i]);
				dos.writeInt(scores[i]);
			}

			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(storeName, true);

			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
