/*
 * Holds a packet or entry as an ordered map from chunk id to bytes. Typed adders store strings as
 * UTF-8, numbers as decimal text and nested TCData as the bytes of its write. Matching getters
 * decode them again. write and read move the whole map to and from a stream, and LinkedHashMap
 * sends chunks in the order they were first added.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

//Data of a TaskCentre packet or store entry: chunks of bytes, each under a four letter id
public class TCData
{
	Map<String, byte[]> m_mapChunks = new LinkedHashMap<String, byte[]>();

	public void AddChunk(String strId, byte[] abyData)
	{
		// A repeated id replaces the earlier bytes but keeps its first position in the order. The
		// array itself is stored, so later changes to it show in the packet.
		m_mapChunks.put(strId, abyData);
	}

	public void AddChunk(String strId, String strText)
	{
		AddChunk(strId, strText.getBytes(StandardCharsets.UTF_8));
	}

	public void AddChunk(String strId, long lValue)
	{
		// 42 is stored as the two bytes of the text "42", which getLongChunk parses back.
		AddChunk(strId, String.valueOf(lValue));
	}

	public void AddChunk(String strId, TCData data) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		data.write(new DataOutputStream(bos));
		AddChunk(strId, bos.toByteArray());
	}

	public byte[] getChunk(String strId)
	{
		// Null for an absent id, which makes the text, long and data getters throw
		// NullPointerException.
		return m_mapChunks.get(strId);
	}

	public String getTextChunk(String strId)
	{
		return new String(getChunk(strId), StandardCharsets.UTF_8);
	}

	public long getLongChunk(String strId)
	{
		return Long.parseLong(getTextChunk(strId));
	}

	public TCData getDataChunk(String strId) throws IOException
	{
		TCData data = new TCData();
		data.read(new DataInputStream(new ByteArrayInputStream(getChunk(strId))));
		return data;
	}

	// wire form, the same at both ends: the chunk count, then each chunk's id, length and bytes
	public void write(DataOutputStream out) throws IOException
	{
		out.writeInt(m_mapChunks.size());
		for(Map.Entry<String, byte[]> chunk : m_mapChunks.entrySet())
		{
			// writeUTF writes a two-byte length and then the id, so an id longer than 65535
			// encoded bytes throws UTFDataFormatException.
			out.writeUTF(chunk.getKey());
			out.writeInt(chunk.getValue().length);
			out.write(chunk.getValue());
		}
	}

	public void read(DataInputStream in) throws IOException
	{
		// Chunks are added to whatever the map already holds, replacing equal ids. readFully
		// throws EOFException if the stream ends before a chunk's bytes.
		int nChunks = in.readInt();
		for(int i = 0; i < nChunks; ++i)
		{
			String strId = in.readUTF();
			byte[] abyData = new byte[in.readInt()];
			in.readFully(abyData);
			m_mapChunks.put(strId, abyData);
		}
	}
}
