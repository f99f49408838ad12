/*
 * Converts a Hashtable of String keys, whose values are Strings or further such tables, to bytes
 * and back. Each table is written as an entry count followed by, per entry, the key, a tag byte
 * and the value, with nested tables written recursively into the same stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class HashtableSerializer {

	public static final byte[] serialize(Hashtable table) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeTable(table, new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	private static void writeTable(Hashtable hashtable, DataOutputStream dos) throws IOException {
		// writeShort keeps only the low 16 bits of the size, and readTable reads it back as a
		// signed short.
		dos.writeShort(hashtable.size());
		for (Enumeration en = hashtable.keys(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			dos.writeUTF(key);
			Object value = hashtable.get(key);
			// 0 marks a nested table, 1 a string value
			if (value instanceof Hashtable) {
				dos.writeByte(0);
				writeTable((Hashtable) value, dos);
			} else {
				dos.writeByte(1);
				dos.writeUTF((String)value);
			}
		}
	}
	
	public static final Hashtable deserialize(byte[] data) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		return readTable(new DataInputStream(bais));
	}
	
	private static Hashtable readTable(DataInputStream dis) throws IOException 
	{
		Hashtable hashtable = new Hashtable();
		Object key = null;
		Object value = null;
		short size = dis.readShort();
		for(int i=0; i<size; i++)
		{
			key = dis.readUTF();
			// Any tag other than 0 is read as a string value, so only the nested-table tag must
			// match exactly.
			if(dis.readByte() == 0)
				value = readTable(dis);
			else
				value = dis.readUTF();
			
			hashtable.put(key, value);
		}
		return hashtable;
	}
}
