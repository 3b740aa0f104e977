/*
 * Holds one money record and converts it to and from the byte array kept in the record store,
 * using a fixed field order: type, date as epoch milliseconds, amount, title, notes, record id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

public final class Transaction {
	public int amount;
	public Date date;
	public String title;
	public String notes;
	public int type;
	public int recordId;
	
	public Transaction() {
	}
	
	public Transaction(int amount, Date date, String title, String notes, int type) {
		this.amount = amount;
		this.date = date;
		this.title = title;
		this.notes = notes;
		this.type = type;
	}
	
	public final String getTitle() {
		if(title != null) {
			return this.title;
		}
		return "";
	}
	
	public final String getNotes() {
		if(notes != null) {
			return this.notes;
		}
		return "";
	}

	public final byte[] toBytes() {
		byte[] rec = null;
		
		try {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			
			dos.writeInt(this.type);
			// date must be set; a null date throws, the catch below takes it, and toBytes then
			// returns null.
			dos.writeLong(this.date.getTime());
			dos.writeInt(this.amount);
			// Null title and notes are written as empty strings. Example: type 0, title "Rent" and
			// empty notes give 4+8+4+(2+4)+(2+0)+4 = 28 bytes.
			dos.writeUTF(this.getTitle());
			dos.writeUTF(this.getNotes());
			dos.writeInt(this.recordId);
			rec = bas.toByteArray();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rec;
	}
	
	public static Transaction fromBytes(byte[] bytes) {
		Transaction t = new Transaction();
		
		try {
			ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bas);
			
			t.type = dis.readInt();
			t.date = new Date(dis.readLong());
			t.amount = dis.readInt();
			t.title = dis.readUTF();
			t.notes = dis.readUTF();
			t.recordId = dis.readInt();
		} catch(Exception e) {
			// Short or malformed input yields null instead of a partly filled object.
			t = null;
		}
		
		return t;
	}
	
	public final String toString() {
		return new StringBuffer(String.valueOf(this.title))
			.append(" : ").append(this.amount)
			.toString();
	}

}
