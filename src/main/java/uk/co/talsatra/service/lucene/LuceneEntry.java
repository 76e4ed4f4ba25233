/*
 * Pairs an index text with a payload carried as JSON. One constructor serialises an object with a
 * shared Jackson ObjectMapper, the other takes ready-made JSON, and jsonToData turns stored JSON
 * back into an object of a given class.
 */
package uk.co.talsatra.service.lucene;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class LuceneEntry<T>
{
	private static ObjectMapper mapper = new ObjectMapper();

	private T data;

	private String jsonData;
	private String indexText;

	public LuceneEntry() { }

	public LuceneEntry(T data, String indexText)
	{
		try {
			this.data = data;
			this.jsonData = mapper.writeValueAsString(this.data);
			this.indexText = indexText;
		} catch(Exception e) {
			// Jackson's checked serialisation failure is rethrown unchecked, so callers need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leaves data null, and LuceneIndex.writeEntry skips entries without data, so this entry is
	 * only indexable after setData or jsonToData.
	 */
	public LuceneEntry(String jsonData, String indexText)
	{
		super();
		this.jsonData = jsonData;
		this.indexText = indexText;
	}

	public String getIndexText() {
		return indexText;
	}

	public void setIndexText(String indexText) {
		this.indexText = indexText;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	@SuppressWarnings("unchecked")
	public void jsonToData(Class<?> classType)
		throws JsonParseException, JsonMappingException, IOException
	{
		// The cast is unchecked: whatever class is passed decides the real type, and a mismatch
		// with T only shows later as a ClassCastException.
		data = (T) mapper.readValue(this.jsonData, classType);
	}

	@Override
	public String toString() {
		return "LuceneEntry [data=" + data + ", indexText=" + indexText + "]";
	}
}
