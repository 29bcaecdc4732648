// Stand-in for the maker's javautils Serializer, which no registry serves: JSON through Jackson.
package br.com.dalmevan.javautils.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class Serializer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJson(Object value) throws JsonProcessingException {
		return MAPPER.writeValueAsString(value);
	}

	public static <T> T fromJson(String json, Class<T> type) throws JsonParseException, JsonMappingException, IOException {
		return MAPPER.readValue(json, type);
	}

	public static Map<String, Object> mapFromJson(String json) throws IOException {
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
	}
}
