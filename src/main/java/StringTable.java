/*
 * Holds a string table loaded from one resource: a 16-bit count, then each string as a 16-bit
 * length followed by UTF-8 bytes. The text goes into one byte array, with an offsets table that
 * uses chars when the resource fits in 0xFFFF bytes and ints otherwise. getString finds a string's
 * bytes from the difference between neighbouring offsets and decodes them. The static helpers are
 * shared: HttpFetchTask.addHeader uses equalsIgnoreCase and UrlParser uses lastIndexOf.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StringTable 
{
	private char[]        offsetChars;
	private int[]         offsets;
	private byte[]        data;
	private int           count;

	/**
	 * Reused for strings of up to 128 chars; getString hands out a String built from it, not the
	 * buffer.
	 */
	private static StringBuffer sharedBuffer;

	public StringTable(byte flag){

		this(ResourceLoader.loadData(3072));
	}

	private StringTable(byte[] bytes){
		this(new DataInputStream(new ByteArrayInputStream(bytes)), bytes.length);
	}

	private StringTable(DataInputStream dis, int length){
		try{
			// One extra entry holds the end offset.
			count = 1 + dis.readChar();
			if(length <= 0xFFFF){
				offsetChars = new char[count];
			}else{
				offsets = new int[count];
			}
			// Example: 3 strings take 2 count bytes plus 6 length bytes; count is 4 here, so 8
			// bytes are subtracted.
			data = new byte[length - (count << 1)];

			--count;
			int offset = 0;
			for(int i = 0, size; i < count; ++i){
				if(offsetChars != null) offsetChars[i] = (char) offset;
				else offsets[i] = offset;
				size = dis.readShort();
				if(size > 0) dis.readFully(data, offset, size);
				offset += size;
			}
			// The end entry lets stringLength take differences for the last string too.
			if(offsetChars != null) offsetChars[count] = (char) offset;
			else offsets[count] = offset;
		}catch(Exception e){
		}
	}

	private StringTable(){
	}

	public final String getString(int id){
		StringBuffer buffer;
		int len;

		// Longer strings get their own buffer, sized to fit.
		if((len = stringLength(id)) <= 128){
			if(sharedBuffer == null) sharedBuffer = new StringBuffer();
			buffer = sharedBuffer;
		}else{
			buffer = new StringBuffer(len);
		}

		buffer.setLength(0);
		return appendString(id, buffer).toString();
	}

	private StringBuffer appendString(int id, StringBuffer buffer){
		int offset = offsetChars != null ? offsetChars[id] : offsets[id];
		int length = stringLength(id);
		try{ decodeUtf8(data, offset, length, buffer, 0); }catch(Exception e){ }
		return buffer;
	}

	private int stringLength(int id){
		int size;
		if(offsetChars != null){
			size = offsetChars[id + 1] - offsetChars[id];
			// When the first offset is not zero, 2 is taken off each length.
			if(offsetChars[0] != 0) size -= 2;
		}else{
			size = offsets[id + 1] - offsets[id];
			if(offsets[0] != 0) size -= 2;
		}
		return size;
	}

	// UTF-8 decoding
	public static void decodeUtf8(byte[] buffer, int offset, int length,
			StringBuffer where, int where_offset){
		int c1, cursor = 0;

		// Leading ASCII bytes are copied one per char before the general loop.
		while(cursor < length && (c1 = 0xFF & buffer[offset + cursor]) <= 0x7F){
			++cursor;
			where.insert(where_offset++, (char) c1);
		}

		while(cursor < length){
			char c = 0;
			// The high nibble picks the form: 0-7 one byte, 12-13 two bytes, 14 three bytes; any
			// other nibble inserts char 0. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
			switch((c1 = 0xFF & buffer[offset + cursor++]) >> 4){
				case 0: case 1: case 2: case 3:
				case 4: case 5: case 6: case 7:
					c = (char) c1; break;
				case 12: case 13:
					c = (char)(((c1 & 0x1F) << 6) | (0x3F & buffer[offset + cursor++]));
					break;
				case 14:
					c = (char)(((c1 & 0x0F) << 12) | ((0x3F & buffer[offset + cursor++]) << 6) |
							(0x3F & buffer[offset + cursor++]));
					break;
			}
			where.insert(where_offset++, c);
		}
	}


	// util methods
	public static boolean equalsIgnoreCase(String x, String y){
		if(x == y) return true;
		if(y == null || y.length() != x.length()) return false;
		for(int i = 0, n = x.length(); i < n; ++i){
			char cx = x.charAt(i), cy = y.charAt(i);
			if(cx == cy) continue;
			// ASCII capitals are lowered by adding 32; other chars above 0x7F go through
			// Character.toLowerCase.
			if(cx >= 'A' && cx <= 'Z') cx += 32;
			else if(cx > 0x7F) cx = Character.toLowerCase(cx);
			if(cy >= 'A' && cy <= 'Z') cy += 32;
			else if(cy > 0x7F) cy = Character.toLowerCase(cy);
			if(cx != cy) return false;
		}
		return true;
	}

	public static int lastIndexOf(String text, char ch, int from, int downto){
		// Scans from downto back to from, both inclusive; -1 when ch is absent.
		for(int i = downto; i >= from; --i){
			if(text.charAt(i) == ch) return i;
		}
		return -1;
	}

	public static String[] split(String text, String sep){
		// Example: split("a,b,,c", ",") gives {"a", "b", "", "c"}; an empty sep returns the whole
		// text as one element.
		String[] result = new String[1 + (sep.length() > 0 ? countOf(text, sep) : 0)];
		int start = 0, n = 0;
		if(sep.length() > 0){
			for(int cursor, len = sep.length(); (cursor = text.indexOf(sep, start)) >= 0;
					start = cursor + len) result[n++] = text.substring(start, cursor);
		}
		result[n] = text.substring(start, text.length());
		return result;
	}

    private static int countOf(String text, String sub) {
        // Matches do not overlap: "aaaa" with "aa" counts 2.
        int cur = -sub.length(), cnt = 0;
        while ((cur = text.indexOf(sub, sub.length() + cur)) >= 0) {
            ++cnt;
        }
        return cnt;
    }

}
