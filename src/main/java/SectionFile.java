/*
 * Loads a resource text file whose lines are grouped under [name] headers, and serves each group
 * as a String array. load reads the bytes, and decodeUtf8 turns them into a string that starts at
 * the first '['. The loop then splits that string into lines and stores each non-empty group in
 * sections, where getSection looks groups up by name. A second load adds to or replaces the
 * entries of the first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class SectionFile
{
    Hashtable sections = new Hashtable();
    StringBuffer buffer = new StringBuffer();
    String currentSection = null;

    public SectionFile()
    {
    }

    public SectionFile(String filename) throws IOException
    {
        load(filename);
    }

    public void load(String filename) throws IOException
    {
        int index = 0;
        int section_start = 0;
        String str = null;
        String line = null;
        String section = null;
        Vector lines = new Vector();

        str = decodeUtf8(filename);

        // section_start marks where the current line begins and index the newline that ends it, or
        // -1 for the last line; each pass moves both past that newline.
        while(true)
        {
            index = str.indexOf("\n", index);
            // A '\r' before the newline is dropped, so CRLF and LF files read the same.
            line = str.substring(section_start, index == -1 ? str.length() : index > section_start && str.charAt(index - 1) == '\r' ? index - 1 : index);

            // The last line has no newline, so it is added here, before the flush below exits.
            if (index == -1 && section != null && line != null && line.trim().length() > 0)
                lines.addElement(line);

            // A bracketed line closes the previous group and opens a new one. Lines before any
            // header are dropped, blank lines are skipped, a header with no lines leaves no entry,
            // and a repeated name replaces the earlier group.
            if (line.startsWith("[") && line.endsWith("]") || index == -1)
            {
                // save lines

                if(section != null && lines.size() > 0)
                {
                    String[] array = new String[lines.size()];
                    lines.copyInto(array);
                    sections.put(section, array);
                    lines = new Vector();
                }

                // exit at the end of script for last section
                if (index == -1)
                    return;

                // start following section
                section = line.substring(1, line.length() - 1);
            }
            else
            {
                // save line to list
                if (section != null && line != null && line.trim().length() > 0)
                    lines.addElement(line);
            }

            index ++;
            section_start = index;
        }

    }

	// decodes UTF-8; on malformed input falls back to the raw bytes
    String decodeUtf8(String filename) throws IOException
	{
        byte[] bts = readResource(filename);

		if(bts == null)
			throw new IOException("resource not found: " + filename);
		
		char chars[] = new char[bts.length];

		int k = 0,
			i = 0,
			c = 0,
			b1,
			b2,
			b3;

		while (i < chars.length)
		{
			// Decodes one-, two- and three-byte UTF-8 sequences; for example, C3 A9 becomes (0x03
			// << 6) | 0x29 = U+00E9. Four-byte leads, stray or bad continuation bytes and
			// truncated sequences return the bytes decoded with the platform default, without the
			// header trimming below.
			c = ((int)bts[i]) & 0xFF;

			switch(c >> 4)
			{
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
    			chars[k ++] = (char)c;
				i++;
    			break;

				case 12: case 13:
				i += 2; 
					
						if(i > chars.length) 
							return new String(bts, 0, bts.length);

						b1 = (int)bts[i-1];

						if((b1 & 0xC0) != 0x80) 
							return new String(bts, 0, bts.length);

						chars[k++] = (char)(((c & 0x1F) << 6) | (b1 & 0x3F));
						break;

				case 14:
 					i += 3;

						if(i > chars.length) 
							return new String(bts, 0, bts.length);

						b2 = (int)bts[i-2];
 						b1 = (int)bts[i-1];

						if(((b2 & 0xC0) != 0x80) || ((b1 & 0xC0) != 0x80))
							return new String(bts, 0, bts.length);

						chars[k++] = (char)(((c & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (((b1 & 0x3F) << 0)));
						break;

				default:
						return new String(bts, 0, bts.length);
			
			}
		}
 
		 // skip everything before the first section header
		 int posi = 0;
		 
		 while(posi < k && chars[posi] != '[') posi ++;

		return new String(chars, posi, k - posi);
    }

	// NO AUTOCLOSE STREAM CONTRACTS IN MIDP 2.0
    byte[] readResource(String resFileName)
    {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] res = null;    
		
		try 
   		{
            is = this.getClass().getResourceAsStream(resFileName);

		    if (is == null)
				return null;

			baos = new ByteArrayOutputStream();

			// Reads one byte at a time until end of stream; any exception leaves the result null,
			// which decodeUtf8 reports as not found.
			int ch = is.read();

            while (ch >= 0)
            {	
				baos.write(ch);

                ch = is.read();
            }

            res = baos.toByteArray();   
        } 
		catch (Exception ex1) 
		{}
		finally
		{
            if (is != null)
            {		
				try
				{
					is.close();
				}
				catch (Exception ei)
				{
				}
			}

			if (baos != null)
			{
				try 
				{
					baos.close();
				}
				catch (Exception ei)
				{
				}
			}

        }

		return res;
    }

    /**
     * Never returns null: an unknown name yields the single line "null: name", and a null name
     * yields "error: null".
     */
    public String[] getSection(String section)
    {
        try
        {
            if(section == null)
                throw new NullPointerException("key is null");

            if(sections.get(section) == null)
                return new String[] {"null: " + section};

            return (String[])sections.get(section);
        }
        catch(Exception e)
        {
            return new String[] {"error: " + section};
        }
    }

}
