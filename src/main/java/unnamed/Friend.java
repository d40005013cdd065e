package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One friend's chat, kept by ChatManager as one record of the "im" store. messages holds
 * String[3] entries: id, text, and "1" for unread or "0" for read.
 */
public final class Friend {
	public String key;
	public String title;
	public String tag;
	public int unread;
	public Vector messages;
	public int recordId;
	public boolean saved;
	public long maxId;
	public long minId;

	/**
	 * Reads a record written by encode. unread, maxId and minId are counted from the messages.
	 */
	public final void load(byte[] record, int id) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		key = in.readUTF();
		title = in.readUTF();
		tag = in.readUTF();
		messages = new Vector();
		unread = 0;
		for (int count = in.readInt(); count > 0; count--) {
			String[] message = new String[3];
			message[0] = in.readUTF();
			message[1] = in.readUTF();
			message[2] = in.readUTF();
			messages.addElement(message);
			if ("1".equals(message[2]))
				unread++;
			long messageId = Long.parseLong(message[0]);
			if (messageId > maxId)
				maxId = messageId;
			if (messageId < minId)
				minId = messageId;
		}
		recordId = id;
		saved = true;
	}

	public final byte[] encode() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(key);
		out.writeUTF(title);
		out.writeUTF(tag);
		out.writeInt(messages.size());
		for (int i = 0; i < messages.size(); i++) {
			String[] message = (String[]) messages.elementAt(i);
			out.writeUTF(message[0]);
			out.writeUTF(message[1]);
			out.writeUTF(message[2]);
		}
		out.close();
		return bytes.toByteArray();
	}
}
