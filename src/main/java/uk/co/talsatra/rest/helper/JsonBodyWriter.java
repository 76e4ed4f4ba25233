/*
 * Serializes any response entity to JSON with one shared Jackson ObjectMapper. isWriteable accepts
 * every type, getSize reports an unknown length, and writeTo writes the object straight onto the
 * entity stream.
 */
package uk.co.talsatra.rest.helper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes the object graphs that REST resources return as JSON.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonBodyWriter implements MessageBodyWriter<Object> {
	/**
	 * Shared by all calls. ObjectMapper is thread-safe once configured, and this one is never
	 * reconfigured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return true;
	}

	@Override
	public long getSize(Object object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells JAX-RS that the length is not known in advance, so it does not take a
		// Content-Length from here.
		return -1;
	}

	@Override
	public void writeTo(Object object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		mapper.writeValue(entityStream, object);
	}
}
